/*
 * Parses a color string with Color.parseColor and applies it as the background of the shared
 * static WebShell.webView.
 */
package app.grapple;

import android.graphics.Color;

final class BackgroundColorTask implements Runnable
{
	/** 
	 * Sets the background of WebView to the specified color
	 */
	private GrappleBridge controller;
	private String colorString;
	
	BackgroundColorTask(GrappleBridge controller, String colorString)
	{
		this.controller = controller;
		this.colorString = colorString;
	}
	
	@Override
	public final void run() {
		int color;
		try {
			// -- IllegalArgumentException
			color = Color.parseColor(colorString);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Strings that parseColor rejects fall back to white instead of escaping run().
			color = Color.WHITE;
		}

		WebShell.webView.setBackgroundColor(color);
	}
};
