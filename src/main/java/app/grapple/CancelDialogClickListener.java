package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {

      private DialogChromeClient host;

      private JsResult result;

      CancelDialogClickListener(DialogChromeClient host, JsResult result2) {
         super();
         
         this.host = host;
         result = result2;
      }

      @Override
      public final void onClick(DialogInterface dialog, int which) {
         result.cancel();
      }
}
