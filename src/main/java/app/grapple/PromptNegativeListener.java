package app.grapple;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * Handles the user's negative button press.
 */
final class PromptNegativeListener implements DialogInterface.OnClickListener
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
    PromptNegativeListener(DialogChromeClient owner, JsPromptResult result)
    {
        this.owner = owner;
        this.result = result;
    }
    
    /**
     * Resolves request on cancel.  No data is passed for the
     * prompt.
     * @param dialog the dialog invoking the callback.
     * @param button the button pressed as an integer value.
     */
    @Override
    public final void onClick(DialogInterface dialog, int button)
    {
        // The negative button resolves the prompt like a cancel: the page gets null, even if text
        // was typed.
        result.cancel();
    }
}
