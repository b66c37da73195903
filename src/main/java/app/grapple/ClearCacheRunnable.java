/*
 * Runnable that clears the shared WebShell web view's cache, including disk files, when run.
 */
package app.grapple;

final class ClearCacheRunnable implements Runnable {
 
  private GrappleBridge host;

  ClearCacheRunnable(GrappleBridge host) {
     super();

     this.host = host;
  }

  @Override
  public final void run() {
    WebShell.webView.clearCache(true);
  }
}
