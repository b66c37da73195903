package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Confirms the JsResult on OK, so confirm() in the page returns true.
 */
final class ConfirmOkListener implements DialogInterface.OnClickListener
{
    /**
     * The owner - an instance of DialogChromeClient.
     */
    private DialogChromeClient owner;

    /**
     * The result to confirm.
     */
    private JsResult result;

    /**
     * Constructor.
     * @param owner the calling object.
     * @param result the result to confirm.
     */
    ConfirmOkListener(DialogChromeClient owner, JsResult result)
    {
        this.owner = owner;
        this.result = result;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        result.confirm();
    }
}
