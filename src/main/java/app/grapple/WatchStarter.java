/*
 * Holds the arguments for one web view display and, when run, hands them to the owner's
 * showWebView, unpacking the margins array into four separate values.
 */
package app.grapple;

final class WatchStarter implements Runnable
{
	private CmBrowser owner;
	private String url;
	private String urlFilter;
	private String appendQuery;
	/**
	 * Only the first four entries are read, passed in index order after appendQuery; any further
	 * entries are ignored.
	 */
	private int[] margins;
	private boolean centerOnLoad;
	private String callbackName;
	
	/**
	 * The margins array is stored by reference, so caller changes made before run executes are
	 * seen by it.
	 */
	WatchStarter(CmBrowser owner, final String url, final String urlFilter, final String appendQuery, final int[] margins, final boolean centerOnLoad, final String callbackName)
	{
		this.owner = owner;
		this.url = url;
		this.urlFilter = urlFilter;
		this.appendQuery = appendQuery;
		this.margins = margins;
		this.centerOnLoad = centerOnLoad;
		this.callbackName = callbackName;
	}
	
	@Override
	public final void run()
	{
		// margins must have at least four entries, or this throws
		// ArrayIndexOutOfBoundsException.
		owner.showWebView(url, urlFilter, appendQuery, margins[0], margins[1],
				margins[2], margins[3], centerOnLoad, callbackName);
	}
}
