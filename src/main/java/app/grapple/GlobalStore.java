package app.grapple;

import java.util.HashMap;
import java.util.Map;

/**
 * Java-side wrapper for the Javascript-visible global store.  This class represents
 * a map available in the Javascript view layer that can be set and read as long as the
 * application is open.  It allows CMs to store their own values.
 */
public final class GlobalStore implements JsInterfaceHost
{
	/**
	 * The name of the cjs_global interface, as seen from Javascript.
	 */
	private static final String interfaceName = "cjs_global";
	
	/**
	 * The map containing global keys and values.
	 */
	private Map store;
	
	/**
	 * Creates a new, empty GlobalStore.
	 */
	public GlobalStore()
	{
		// Values live only in memory for the life of this object.
		this.store = new HashMap();
	}
	
	/**
	 * BASE-64 encodes the given token for safe transport to JS land.
	 * @param token the value to encode.
	 * @return the result of BASE64 encoding token.
	 */
	public final String base64Encode(String token)
	{
		return Base64Codec.encode(token);
	}
	
	/**
	 * Returns the value associated with the given key, always in the form of a
	 * non-parsed string.
	 * @param key the key.
	 * @return the result of this call.
	 */
	public final String get(String key)
	{
		// An unknown key gives null.
		return (String) this.store.get(key);
	}
	
	/**
	 * Returns the interface name by which to find the bridge object in Javascript.
	 */
	@Override
	public final String getJSInterfaceName()
	{
		return GlobalStore.interfaceName;
	}
	
	/**
	 * Stores a key/value pair in the backing store.
	 * @param key the key.
	 * @param value the value.
	 */
	public final void put(String key, String value)
	{
		// An existing key has its value replaced. HashMap also accepts null keys and values.
		this.store.put(key, value);
	}

}
