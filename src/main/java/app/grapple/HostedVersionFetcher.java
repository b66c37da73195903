package app.grapple;

final class HostedVersionFetcher extends Thread
{
  private GrappleBridge owner;
  private String callbackName;

  HostedVersionFetcher(GrappleBridge arg1, String arg2)
  {
    this.owner = arg1;
    this.callbackName = arg2;
  }

  @Override
  public final void run()
  {
    // Replies on this separate thread with a fixed argument list; owner is not read.
    String str = "null,0,'','',''";
    WebShell.runScript(this.callbackName, str);
  }
}
