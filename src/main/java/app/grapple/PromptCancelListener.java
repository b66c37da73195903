package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * Handles a prompt cancel to ensure the js interface
 * doesn't block.
 */
final class PromptCancelListener implements DialogInterface.OnCancelListener
{
    /**
     * The owning chrome client object to which this
     * listener is attached.
     */
    private DialogChromeClient owner;
    
    /**
     * The JsPromptResult callback object used to execute
     * appropriate result handlers upon dialog button press.
     */
    private JsPromptResult result;
    
    /**
     * Constructor.
     * @param owner the owning DialogChromeClient.
     * @param result the result callback to cancel.
     */
    PromptCancelListener(DialogChromeClient owner, JsPromptResult result)
    {
        this.owner = owner;
        this.result = result;
    }
    
    /**
     * Resolves request on cancel.  No data is passed for the
     * prompt.
     * @param dialog the dialog invoking the callback.
     */
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancelling makes prompt() in the page return null. Without this, the page would keep
        // waiting for a result.
        result.cancel();
    }
}
