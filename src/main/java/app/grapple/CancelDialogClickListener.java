/*
 * Click listener that answers a pending JavaScript dialog by calling cancel on its JsResult,
 * whichever button index is passed, so the script sees the dialog as dismissed.
 */
package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {

      private DialogChromeClient host;

      private JsResult result;

      CancelDialogClickListener(DialogChromeClient host, JsResult result) {
         super();
         
         this.host = host;
         this.result = result;
      }

      @Override
      public final void onClick(DialogInterface dialog, int which) {
         result.cancel();
      }
}
