package app.resources;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves resource IDs by name at runtime through Resources.getIdentifier, so callers can refer
 * to layouts, strings and views by their names.
 */
public final class ResourceLookup 
{
    /**
     * The outer context for the current application.
     */
    private Context context;
    
    /**
     * The host's Resources object, for quick access.
     */
    private Resources resources;
    
    /**
     * Constructor.
     * @param context the Context holding the calling application.
     */
    public ResourceLookup(Context context)
    {
        this.context = context;
        // The Resources object is taken once here, and every later resolveId call resolves against
        // it.
        resources = this.context.getResources();
    }
    
    /**
     * Returns the integer id for a named resource of the given type in the
     * given context.
     * @param resourceContext the context within which to resolve the ID.
     * @param identifierType the type of the identifier <code>id</code> to get.
     * Can be one of: "string", "layout", etc.
     * @param identifier the identifier for which to retrieve the integer id.
     * @return the integer ID of the named resource, or <code>0</code>.
     */
    private static int lookupId(Context resourceContext, String identifierType,
            String identifier)
    {
        // The name is resolved in the given context's own package, and the result is 0 when no
        // resource matches.
        return resourceContext.getResources().getIdentifier(identifier,
                identifierType, resourceContext.getPackageName());
    }
    
    /**
     * Resolves the integer id for the named resource of the given type, using
     * this object's host context and a fully qualified resource name.
     * @param type the type of the resource whose ID will be fetched.
     * @param name the name of the resource whose ID will be fetched, e.g. 
     * <i>ok_button</i> to fetch the ID for <i>package:id/ok_button</i>.
     * @return the ID of the specified resource, or <code>0</code> on failure.
     */
    public final int resolveId(String type, String name)
    {
        StringBuilder descriptor = new StringBuilder();
        descriptor.append(context.getPackageName());
        descriptor.append(":");
        descriptor.append(type);
        descriptor.append("/");
        descriptor.append(name);
        // The descriptor is fully qualified as "package:type/name", so the type and package
        // arguments can be null. An unknown name gives 0.
        return resources.getIdentifier(descriptor.toString(), null, null);
    }
}
