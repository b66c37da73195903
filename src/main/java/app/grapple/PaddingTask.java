package app.grapple;

// -- positions the overlay and brings it in front of the webview

final class PaddingTask implements Runnable
{
	private BrowserWebViewClient overlay;
	private int paddingLeft, paddingTop;
	
	PaddingTask(BrowserWebViewClient overlay, int left, int top)
	{
		this.overlay = overlay;
		this.paddingLeft = left;
		this.paddingTop = top;
	}
	
	@Override
	public final void run() {
		overlay.progressBar.setPadding(paddingLeft, paddingTop, 0, 0);
		overlay.progressBar.bringToFront();
		overlay.progressBar.setVisibility(android.view.View.VISIBLE);
	}
}
