/*
 * Focus listener for a view inside an alert dialog.
 */
package app.grapple;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class SoftInputFocusListener implements View.OnFocusChangeListener {

         private DialogChromeClient host;

         private AlertDialog dialog;

         SoftInputFocusListener(DialogChromeClient host, AlertDialog dialog) {
            super();
            this.host = host;
            this.dialog = dialog;
         }

         @Override
         public final void onFocusChange(View view, boolean hasFocus) {
               // When the view gains focus, the dialog window's soft input mode is switched to
               // always visible, so the keyboard appears; losing focus changes nothing.
               if (hasFocus) {
                  dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) ;
               }               
         }
}
