package app.grapple;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * Handler for the OK button on the prompt dialog.
 * Executes JsPromptResult.confirm() with the entered text.
 *
 */
final class PromptOkListener implements DialogInterface.OnClickListener
{
    /**
     * The owning chrome client object to which this
     * listener is attached.
     */
    private DialogChromeClient owner;
    
    /**
     * The view object used to create this dialog.
     */
    private View view;

    /**
     * The JsPromptResult callback object used to execute
     * appropriate result handlers upon dialog button press.
     */
    private JsPromptResult result;
    
    /**
     * Constructor.
     * @param owner the owning DialogChromeClient.
     * @param view the dialog view.
     * @param result the result callback to set after OK.
     */
    PromptOkListener(DialogChromeClient owner, View view, JsPromptResult result)
    {
        this.owner = owner;
        this.view = view;
        this.result = result;
    }
    
    /**
     * Sets the result of the JsPromptResult.
     * @param dialog the dialog invoking the callback.
     * @param which the button that was clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The prompt layout must contain a view named prompt_input. If it does not, findViewById
        // returns null and getText throws.
        EditText input = (EditText) view.findViewById(
                owner.resourceLookup.resolveId("id", "prompt_input"));
        String value = input.getText().toString();
        // The page's prompt() receives exactly the text in the box, which may be an empty string.
        result.confirm(value);
    }
}
