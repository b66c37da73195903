/*
 * Sets the client's progressBar to GONE, so it also stops taking layout space until PaddingTask
 * shows it again.
 */
package app.grapple;

//-- hides the overlay shown by PaddingTask

final class HideOverlayTask implements Runnable
{
	private BrowserWebViewClient overlay;
	
	HideOverlayTask(BrowserWebViewClient overlay)
	{
		this.overlay = overlay;
	}
	
	@Override
	public final void run() {
		overlay.progressBar.setVisibility(android.view.View.GONE);
	}
}
