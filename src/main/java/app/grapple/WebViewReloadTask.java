package app.grapple;

final class WebViewReloadTask
  implements Runnable
{
  private CmBrowser owner;
  private boolean reload;

  WebViewReloadTask(CmBrowser ohm, boolean lawl)
  {
    owner = ohm;
    reload = lawl;
  }

  /**
   * Runs owner.closeWebView with the flag fixed at construction, on whichever thread runs this task.
   */
  @Override
  public final void run()
  {
    owner.closeWebView(reload);
  }
}
