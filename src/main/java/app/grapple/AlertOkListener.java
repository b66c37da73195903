package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Sets the proper result on the JsResult sent over with the
 * original call to onJsAlert
 */
final class AlertOkListener implements DialogInterface.OnClickListener
{
    /**
     * The current chrome client object.
     */
    private DialogChromeClient owner;

    /**
     * The callback object from WebView.
     */
    private JsResult result;

    /**
     * Constructor.
     * @param owner the owning DialogChromeClient.
     * @param result the result callback to set after OK.
     */
    AlertOkListener(DialogChromeClient owner, JsResult result)
    {
        this.owner = owner;
        this.result = result;
    }
    
    /**
     * Confirms the JsResult.
     * @param dialog the dialog invoking the callback.
     * @param which the button that was clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The page stays waiting on this JsResult until it is resolved. The alert is not
        // cancelable and ignores Back, so OK is its only exit.
        result.confirm();
    }
}
