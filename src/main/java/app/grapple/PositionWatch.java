package app.grapple;

import java.util.Timer;

/**
 * Holds the callbacks and timeout of a single position request.
 */
public final class PositionWatch
{
    /**
     * The value used to tag success-related callbacks.
     */
    static final int TYPE_SUCCESS = 1;

    /**
     * The value used to tag error-related callbacks.
     */
    static final int TYPE_ERROR = 2;

    /**
     * The time of the last reset call, with which to calculate a timeout.
     */
    private long lastResetTime;

    /**
     * The callback to be used on a successful update.
     */
    private String successCallback;

    /**
     * The callback to be used upon an update failure.
     */
    private String errorCallback;

    /**
     * The timeout in ms after the last reset, or a negative value for none.
     */
    private long timeoutMs;

    /**
     * The containing object.
     */
    final GeolocationPlugin owner;

    /**
     * Creates a new position watch.
     * @param owner the containing geolocation plugin.
     * @param successCallback the Javascript callback to raise on success.
     * @param errorCallback the Javascript callback to raise on error.
     * @param timeoutMs the interval in ms after which to raise an error if no update has occurred.
     */
    public PositionWatch(GeolocationPlugin owner, String successCallback, String errorCallback, long timeoutMs)
    {
        this.owner = owner;
        // Initialize negative timeout values and initial reset date.
        this.timeoutMs = -1;
        // -1 marks "no timeout" and "never reset".
        this.lastResetTime = -1;
        // Save callback fields.
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        // Always reset the timeout value to get the current timestamp.
        this.timeoutMs = timeoutMs;
        // timeoutMs must be set before this call. Otherwise the -1 above would skip recording the
        // start time.
        this.resetTimeout();
        // Start timer if manual timeout has a positive value.
        if (timeoutMs > 0)
        {
            Timer keeper = new Timer();
            // The task runs once, timeoutMs from now, on the Timer's own thread rather than the
            // caller's.
            keeper.schedule(new CheckTimeoutsTask(this), timeoutMs);
        }
    }

    /**
     * Returns the callback function of the given type.
     * @param type indicates whether to return the success callback or error callback.
     * @return the callback used for the given callback type.
     */
    public final String getCallback(int type)
    {
        String result = null;
        switch (type)
        {
            // Any other type gives null.
            case TYPE_SUCCESS:
                result = this.successCallback;
                break;
            case TYPE_ERROR:
                result = this.errorCallback;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns a boolean value indicating whether this item is past the timeout
     * period used on creation.
     * @return <code>true</code> if more than the timeout has passed since the
     * last reset.
     */
    public final boolean isPastTimeout()
    {
        // Negative timeouts never expire. With a 5000 ms timeout and a reset at 1000 ms, the watch
        // is past its timeout after 6000 ms. A zero timeout expires after the first millisecond.
        return this.timeoutMs >= 0 && (System.currentTimeMillis() - this.lastResetTime) > this.timeoutMs;
    }

    /**
     * Resets this watch's timeout to start from now.
     */
    public final void resetTimeout()
    {
        // Watches without a timeout never record a reset time. A timeout of 0 still records one.
        if (this.timeoutMs > -1)
        {
            this.lastResetTime = System.currentTimeMillis();
        }
    }
}
