package app.grapple;

/**
 * Lifecycle contract for the device feature plugins.
 */
public interface PluginLifecycle 
{
    /**
     * In GeolocationPlugin, close drops every outstanding request and stops location updates.
     */
    void close();
    void configChange();
    void pause();
    void resume();
}
