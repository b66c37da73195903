/*
 * Dialog key listener that returns true only for the back key, marking it as handled; every other
 * key returns false and gets the dialog's normal processing.
 */
package app.grapple;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyDialogListener implements DialogInterface.OnKeyListener {

   private DialogChromeClient host;

   BackKeyDialogListener(DialogChromeClient host) {
      super();
      
      this.host = host;
   }

   // Consumes the back key so the dialog stays open
   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      return KeyEvent.KEYCODE_BACK == keyCode;
   }
}
