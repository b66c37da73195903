/*
 * Keeps a URL and a flag for clearing the menu, then hands both to JsControlManager.loadWebView
 * when the UI thread runs it.
 */
package app.grapple;

// -- posts a loadWebView call onto the UI thread
final class LoadWebViewTask implements Runnable
{
	private JsControlManager owner;
	private String url;
	private boolean clearMenu;

	LoadWebViewTask(JsControlManager owner, String url, boolean clearMenu)
	{
		this.owner = owner;
		this.url = url;
		this.clearMenu = clearMenu;
	}

	@Override
	public final void run() {
		owner.loadWebView(url, clearMenu);
	}
}
