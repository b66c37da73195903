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

  BrowserWebViewClient(CmBrowser arg1, String arg2, String arg3, String arg4, boolean arg5, int arg6, int arg7, ProgressBar arg8)
  {
    this.browser = arg1;
    this.urlFilter = arg2;
    this.appendQuery = arg3;
    this.callbackName = arg4;
    this.centerOnLoad = arg5;

    this.offsetX = arg6;
    this.offsetY = arg7;

    this.progressBar = arg8;
  }

  /**
   * Also escapes line breaks, because a raw newline would end a script string literal.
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
      this.browser.hostView.controls.runOnUIThread(new HideOverlayTask(this));
  }

  @Override
  public final void onPageStarted(WebView arg1, String arg2, Bitmap arg3)
  {
    super.onPageStarted(arg1, arg2, arg3);

    if (this.centerOnLoad) {
      // Center of the view plus offsets. Example: a 400x600 view with offsetX 10 and offsetY 20
      // gives top 320 and left 210.
      int top = this.offsetY + arg1.getHeight() / 2;
      int left = this.offsetX + arg1.getWidth() / 2;

      this.browser.hostView.controls.runOnUIThread(new PaddingTask(this, left, top));
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView arg1, String arg2)
  {
    String query;
    if (arg2.startsWith("tel:")){
      Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(arg2));
      try {
        this.browser.activity.startActivity(intent);
      }
      catch (ActivityNotFoundException e) {
      }
    }
    else {
      if (arg2.contains(this.urlFilter) && !arg2.contains(this.appendQuery)) {
        query = this.appendQuery;
        if (arg2.contains("?") && this.appendQuery.contains("?"))
          query = query.replace("?", "&");

        arg2 = arg2 + query;
      }

      // lasturl is read before currentUrl is overwritten below.
      query = "{lasturl:\"" + escapeScript(this.browser.currentUrl) + "\", currenturl:\"" + escapeScript(arg2) + "\"}";

      CmBrowser.fireCallback(this.callbackName, query);
      this.browser.currentUrl = arg2;
      arg1.loadUrl(arg2);
    }
    // Always true, so the WebView never navigates by itself. tel: links open the dialer, and other
    // links are loaded explicitly after the callback.
    return true;
  }
}
