/*
 * Runnable that sets the given image view to GONE, so it is hidden and takes up no layout space.
 */
package app.grapple;

import android.view.View;
import android.widget.ImageView;

final class HideViewRunnable implements Runnable {
  
  private  ImageView view;

  private JsControlManager host;

  HideViewRunnable(JsControlManager host, ImageView iv) {
     super();

     this.host = host;
     view = iv;
  }

  @Override
  public final void run() {
    view.setVisibility(View.GONE);
  }
}
