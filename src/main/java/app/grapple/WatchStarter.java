package app.grapple;

/**
 * Packs the arguments of showWebView into a Runnable, so the call can be handed to another thread
 * or queue and run later.
 */
final class WatchStarter implements Runnable
{
	private CmBrowser owner;
	private String url;
	private String bgcolor;
	private String text;
	private int[] textImageValues;
	private boolean supportZoom;
	private String username;
	
	WatchStarter(CmBrowser owner, final String url, final String bgcolor, final String text, final int[] textImageValues, final boolean supportZoom, final String username)
	{
		this.owner = owner;
		this.url = url;
		this.bgcolor = bgcolor;
		this.text = text;
		this.textImageValues = textImageValues;
		this.supportZoom = supportZoom;
		this.username = username;
	}
	
	@Override
	public final void run()
	{
		// textImageValues must have at least four entries, or this throws
		// ArrayIndexOutOfBoundsException.
		owner.showWebView(url, bgcolor, text, textImageValues[0], textImageValues[1],
				textImageValues[2], textImageValues[3], supportZoom, username);
	}
}
