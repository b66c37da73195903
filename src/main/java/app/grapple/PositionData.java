/*
 * Collects one fix's coordinates, accuracy, speed and timestamp in package-visible fields, filled
 * in before toString renders them as a script literal.
 */
package app.grapple;

/**
 * The position sent to success callbacks. toString gives a script object literal in the shape of
 * the W3C Geolocation Position.
 */
final class PositionData
{
    private GeolocationPlugin owner;

    double latitude;
    double longitude;
    double altitude;
    float accuracy;
    float speed;
    /**
     * Milliseconds since the epoch.
     */
    long timestamp;

    PositionData(GeolocationPlugin owner)
    {
        this.owner = owner;
    }

    @Override
    public final String toString()
    {
        // Numbers use Java's default formatting, e.g. latitude 51.5 gives latitude:51.5, so no
        // quoting is needed.
        return "{coords:{latitude:" + latitude + ",longitude:" + longitude + ",altitude:" + altitude
                + ",accuracy:" + accuracy + ",speed:" + speed + "},timestamp:" + timestamp + "}";
    }
}
