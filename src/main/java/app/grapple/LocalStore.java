package app.grapple;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Javascript-visible key/value store backed by SharedPreferences. A value longer than sizeLimit
 * goes into its own preferences file, named store name plus key, and its key is recorded in
 * largeKeys.
 */
public final class LocalStore implements JsInterfaceHost
{
    /**
     * The name of the local store interface, as seen from Javascript.
     */
    private static final String interfaceName = "cjs_CMLocalStore";
    
    /**
     * Contains the set of currently stored large object keys.
     */
    private Vector largeKeys;
    
    /**
     * The maximum value length kept in the shared store; longer values get
     * a store of their own.
     */
    private int sizeLimit;
    
    /**
     * The bridge holding the application properties.
     */
    private GrappleBridge host;
    
    /**
     * The Activity holding the storage object.
     */
    private Activity activity;
    
    /**
     * Creates a new <code>LocalStore</code> bridge to the given host Activity.
     * @param host the bridge holding the application properties.
     * @param activity the Android application's main Activity.
     */
    public LocalStore(GrappleBridge host, Activity activity)
    {
        // exists, getString, get_names and remove only find a large entry while its key is in this
        // list. The list starts empty with every new instance.
        this.largeKeys = new Vector();
        // This is compared with String.length(), so it counts characters, not bytes.
        this.sizeLimit = 1280000;
        this.host = host;
        this.activity = activity;
    }
    
    /**
     * A simple convenience method for getting a reference to a
     * <code>SharedPreferences</code> object.
     * @param prefsName the name of the preferences file.
     * @return a reference to the named <code>SharedPreferences</code>
     * object.
     */
    private SharedPreferences getPrefs(String prefsName)
    {
        // MODE_PRIVATE makes the file accessible only to this application.
        return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns a boolean value indicating whether an entry with the specified
     * name exists.
     * @param name the name of the entry of interest.
     * @return <code>true</code> if <code>name</code> is the name of an existing
     * entry in this storage folder.
     */
    public final boolean exists(String name)
    {
        // A name counts as present if it is a large key or a key in the shared file.
        return largeKeys.contains(name) || getPrefs(getStoreName()).contains(name);
    }
    
    /**
     * Returns the interface name by which Javascript finds this bridge.
     * @return the interface name by which to find the bridge object.
     */
    @Override
    public final String getJSInterfaceName()
    {
        return interfaceName;
    }
    
    /**
     * Obtains storage bucket name from CM properties.
     * @return the name of this application, suitable for use as a local
     * storage bucket ID, e.g. <i>PublisherID.AppID</i>.
     */
    protected final String getStoreName()
    {
        // Gives e.g. "PublisherID.AppID". A missing property becomes the text "null" in the name.
        return host.jadProps.get("CM-Publisher-ID") + "."
                + host.jadProps.get("CM-Application-Content-ID");
    }
    
    /**
     * Return the contents of a resource as a string.
     * @param name the name of the resource to fetch.
     * @return the string representation of the resource. 
     */
    public final String getString(String name)
    {
        String storeName = this.getStoreName();
        // A large key is read from its own file and any other key from the shared file. An absent
        // key gives null.
        return getPrefs(largeKeys.contains(name) ? storeName + name : storeName).getString(name, null);
    }
    
    /**
     * Returns the size of free space available at the selected endpoint.
     * @return the total number of available bytes, as a signed long.
     */
    public final long get_availableSize()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        // getBlockSize is widened to long before the multiply, so big volumes do not overflow int.
        // For example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000.
        return stat.getAvailableBlocks() * blockSize;
    }
    
    /**
     * Returns the names of all the resources in this folder.
     * @return a pipe-delimited list of resource names, or <code>null</code> if
     * there are none.
     */
    public final String get_names()
    {
        SharedPreferences prefs = this.getPrefs(getStoreName());
        Map entries = prefs.getAll();
        String names = null;
        // With no entries at all the result stays null, never an empty string. For shared keys "a"
        // and "b" and large key "c" the result is "a|b|c".
        if (entries.size() != 0 || largeKeys.size() != 0)
        {
            StringBuilder nameBuilder = new StringBuilder();
            for (Iterator it = entries.keySet().iterator(); it.hasNext(); )
                nameBuilder.append(it.next() + "|");
            // Now add the large objects
            for (Iterator it = largeKeys.iterator(); it.hasNext(); )
                nameBuilder.append(it.next() + "|");
            // Remove trailing pipe
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
            // Create string.
            names = nameBuilder.toString();
        }
        return names;
    }
    
    /**
     * Removes the named entry from this storage bucket.
     * @param name the name of the entry to remove.
     */
    public final void remove(String name)
    {
        // Remove from storage
        String storeName = this.getStoreName();
        // A large entry owns a whole file, so that file is cleared and the key is dropped from the
        // list.
        if (largeKeys.contains(name))
        {
            SharedPreferences prefs = this.getPrefs(storeName + name);
            prefs.edit().clear().commit();
            largeKeys.remove(name);
        }
        else
            this.getPrefs(storeName).edit().remove(name).commit();
    }
    
    /**
     * Sets a named entry with a string resource.
     * @param name the name by which to retrieve the resource later.
     * @param data the string data to store.
     */
    public final void setString(String name, String data)
    {
        String storeName = this.getStoreName();
        // A null data value throws here. Longer values are routed to a file named after the key.
        if (data.length() > sizeLimit)
        {
            largeKeys.add(name);
            storeName += name;
        }
        // commit writes synchronously before returning.
        this.getPrefs(storeName).edit().putString(name, data).commit();
    }
}
