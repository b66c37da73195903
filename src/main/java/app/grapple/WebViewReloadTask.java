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
   * Runs owner.reloadPage with the flag fixed at construction, on whichever thread runs this task.
   */
  @Override
  public final void run()
  {
    owner.reloadPage(reload);
  }
}
