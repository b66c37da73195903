/*
 * Lets an implementer supply the name of its JavaScript interface.
 */
package app.grapple;

public interface JsInterfaceHost {

    public String getJSInterfaceName();

}
