/*
 * Steers navigation in the CmBrowser's WebView. A tel: link opens the dialer. Any other link gets
 * appendQuery added when it matches urlFilter, is reported to the named script callback with the
 * previous and new URL, and is then loaded by this client itself. When centerOnLoad is set, page
 * start and page finish hand PaddingTask and HideOverlayTask to
 * menuManager.controls.runOnUIThread.
 */
package app.grapple;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

final class BrowserWebViewClient extends WebViewClient
{
  private CmBrowser browser;
  private String urlFilter;
  private String appendQuery;
  private String callbackName;
  private boolean centerOnLoad;
  private int offsetY;
  private int offsetX;
  final ProgressBar progressBar;

  BrowserWebViewClient(CmBrowser browser, String urlFilter, String appendQuery, String callbackName, boolean centerOnLoad, int offsetX, int offsetY, ProgressBar progressBar)
  {
    this.browser = browser;
    this.urlFilter = urlFilter;
    this.appendQuery = appendQuery;
    this.callbackName = callbackName;
    this.centerOnLoad = centerOnLoad;

    this.offsetX = offsetX;
    this.offsetY = offsetY;

    this.progressBar = progressBar;
  }

  /**
   * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
   * doubled again; for example a"b becomes a\"b. A null value comes back as null, which the
   * caller's concatenation prints as the text null.
   */
  private static String escapeScript(String value) {
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
      .replace("\n", "\\n").replace("\r", "\\r");
  }

  @Override
  public final void onPageFinished(WebView view, String url)  {
    super.onPageFinished(view, url);

    if (this.centerOnLoad)
      this.browser.menuManager.controls.runOnUIThread(new HideOverlayTask(this));
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    super.onPageStarted(view, url, favicon);

    if (this.centerOnLoad) {
      // The point is the view's centre shifted by the offsets; for example offsetX 10 on a view
      // 480 wide gives left 250.
      int top = this.offsetY + view.getHeight() / 2;
      int left = this.offsetX + view.getWidth() / 2;

      this.browser.menuManager.controls.runOnUIThread(new PaddingTask(this, left, top));
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    String query;
    if (url.startsWith("tel:")){
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
      try {
        // If no activity can dial, the exception is dropped and nothing else happens, but true is
        // still returned.
        this.browser.activity.startActivity(intent);
      }
      catch (ActivityNotFoundException e) {
      }
    }
    else {
      if (url.contains(this.urlFilter) && !url.contains(this.appendQuery)) {
        query = this.appendQuery;
        if (url.contains("?") && this.appendQuery.contains("?"))
          query = query.replace("?", "&");

        url = url + query;
      }

      query = "{lasturl:\"" + escapeScript(this.browser.currentUrl) + "\", currenturl:\"" + escapeScript(url) + "\"}";

      // The callback fires before currentUrl is replaced, so lasturl still holds the previous
      // page.
      CmBrowser.fireCallback(this.callbackName, query);
      this.browser.currentUrl = url;
      view.loadUrl(url);
    }
    // Returning true stops the WebView's own handling; the tel: branch and the loadUrl call above
    // are the only actions taken.
    return true;
  }
}
