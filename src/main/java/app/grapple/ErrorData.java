/*
 * Turns a numeric code and a message into an object literal for error callbacks.
 */
package app.grapple;

/**
 * The error sent to error callbacks. toString gives a script object literal in the shape of the
 * W3C Geolocation PositionError.
 */
final class ErrorData
{
    private GeolocationPlugin owner;

    int code;
    String message;

    ErrorData(GeolocationPlugin owner)
    {
        this.owner = owner;
    }

    @Override
    public final String toString()
    {
        // The message is escaped so it stays inside its double-quoted script string.
        String text = String.valueOf(message).replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes were doubled before quotes got theirs, since the reverse order would double
        // the backslash added to each quote; a null message prints as null.
        return "{code:" + code + ",message:\"" + text + "\"}";
    }
}
