package app.grapple;

final class WebViewReloadTask
  implements Runnable
{
  private CmBrowser owner;
  private boolean hide;

  WebViewReloadTask(CmBrowser owner, boolean hide)
  {
    this.owner = owner;
    this.hide = hide;
  }

  /**
   * Runs owner.closeWebView with the flag fixed at construction, on whichever thread runs this task.
   */
  @Override
  public final void run()
  {
    owner.closeWebView(hide);
  }
}
