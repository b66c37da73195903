/*
 * Lets an object name the request codes it handles and process their results.
 */
package app.grapple;

import android.content.Intent;

public interface ActivityResultHandler {
   
   public int[] getIntentRequestCodes();
   
   public void process(int requestCode, int resultCode, Intent data);
}
