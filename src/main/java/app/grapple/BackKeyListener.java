package app.grapple;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Handles a back key press by filtering it out.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener
{
    /**
     * The chrome client owning the dialog.
     */
    private DialogChromeClient owner;
    
    /**
     * Constructor.
     * @param owner the owner chrome client which will own the resultant
     * dialog.
     */
    BackKeyListener(DialogChromeClient owner)
    {
        this.owner = owner;
    }
    
    /**
     * Handles a key press on the dialog.
     * @param dialog the <code>DialogInterface</code> object listening for
     * key presses.
     * @param keyCode the integer key code, where 4 == Back.
     * @param keyEvent the original event that led to this call.
     * @return true if the key code was Back and the event was consumed,
     * otherwise false.
     */
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
    {
        // Returning true consumes Back on both key down and key up, so Back never dismisses the
        // dialog. Every other key is passed on.
        return KeyEvent.KEYCODE_BACK == keyCode;
    }
}
