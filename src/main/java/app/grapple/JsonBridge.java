/*
 * Provides static JSON parse and stringify helpers, with cjs_json as the interface name.
 */
package app.grapple;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBridge implements JsInterfaceHost {

   private static final String JS_INTERFACE_NAME = "cjs_json";
 
     /**
      * Returns null, after printing the stack trace, when the text is not a valid JSON object.
      */
     public static JSONObject parse(String json) {
      JSONObject object = null;
      try {
        object = new JSONObject(json);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

     /**
      * A null argument throws NullPointerException.
      */
     public static String stringify(JSONObject json) {
        return json.toString();
     }

   @Override
   public final String getJSInterfaceName() {
      return JS_INTERFACE_NAME;
   }
}
