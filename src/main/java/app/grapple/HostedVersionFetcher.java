/*
 * Runs on its own thread and, once started, passes the callback a fixed argument list with no
 * fetched values.
 */
package app.grapple;

final class HostedVersionFetcher extends Thread
{
  private GrappleBridge owner;
  private String callbackName;

  HostedVersionFetcher(GrappleBridge owner, String callbackName)
  {
    this.owner = owner;
    this.callbackName = callbackName;
  }

  @Override
  public final void run()
  {
    WebShell.runScript(this.callbackName, "null,0,'','',''");
  }
}
