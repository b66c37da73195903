package app.grapple;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBridge implements JsInterfaceHost {

   private static final String JS_INTERFACE_NAME = "cjs_json";
 
     public static JSONObject parse(String f) {
      JSONObject obj2 = null;
      try {
        obj2 = new JSONObject(f);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return obj2;
   }

     public static String stringify(JSONObject json) {
        return json.toString();
     }

   @Override
   public final String getJSInterfaceName() {
      return JS_INTERFACE_NAME;
   }
}
