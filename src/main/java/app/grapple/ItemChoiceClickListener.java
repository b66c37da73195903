/*
 * Reports a list choice to a script callback, then closes the dialog.
 */
package app.grapple;

import android.content.DialogInterface;

final class ItemChoiceClickListener implements DialogInterface.OnClickListener {

  private String[] items;

  private String callback;

  private JsControlManager host;

  ItemChoiceClickListener(JsControlManager host, String[] items, String callback) {
     super();

     this.host = host;
     this.items = items;
     this.callback = callback;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The argument is the index plus the single-quoted item text with its quotes escaped: choosing
    // index 2, it's, gives 2,'it\'s'.
    String result = "" + which + ",'" + items[which].replace("'", "\\'") + "'";
    WebShell.runScript(callback, result);

    dialog.dismiss();
  }
}
