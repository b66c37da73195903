/*
 * Binds an alert callback name to a button position and reports that position through
 * GrappleBridge.displayAlertCallback on click.
 */
package app.grapple;

import android.content.DialogInterface;

/**
 * Reports the first alert button, position 0 in the label list, to the alert's callback.
 */
class PositiveButtonListener implements DialogInterface.OnClickListener {

  private String callback;

  private int position;

  PositiveButtonListener(GrappleBridge host, String callback) {
     this(callback, 0);
  }

  PositiveButtonListener(String callback, int position) {
     super();

     this.callback = callback;
     this.position = position;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The dialog's which argument is not used; the position was set when the listener was built.
    GrappleBridge.displayAlertCallback(callback, position);
  }
}
