/*
 * Drives the page dialogs and the cjs_controlManager bridge through the WebChromeClient and bridge
 * object that the activity registered. It then checks the dialogs shown, the JsResult each one
 * answers, and the script URLs loaded back into the web view. Each test gets a fresh activity from
 * ShellTestBase. Dialogs are looked up as the most recent AlertDialog, so every check must follow
 * the call that shows its dialog. Button clicks idle the main looper so that posted work runs
 * before any result is read.
 */
package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** cjs_controlManager and the page dialogs, driven as the page and the web view drive them. */
public class ControlTest extends ShellTestBase {

    /**
     * Set by the receiver when any JsResult built with it completes. One flag serves every result
     * in a test, so it shows that something completed, not which result did.
     */
    private final boolean[] completed = new boolean[1];
    private final JsResult.ResultReceiver receiver = result -> completed[0] = true;

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets any work posted to the main looper run before the caller
     * asserts, such as the answer to the page.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The input is found in the app's layout through id, by resource name, so a renamed view id
     * makes this return null.
     */
    private EditText promptInput(AlertDialog dialog) {
        return dialog.findViewById(id("prompt_input"));
    }

    @Test
    public void pageDialogsAnswerThePage() {
        JsResult alert = new JsResult(receiver);
        chrome().onJsAlert(webView, "file:///android_asset/index.html", "Hello", alert);
        AlertDialog dialog = latest();
        assertEquals("Alert", shadowOf(dialog).getTitle());
        assertEquals("Hello", shadowOf(dialog).getMessage());
        // A full down-and-up back press is sent. The alert must stay open and leave its JsResult
        // unanswered, so the page resumes only through the button.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("Back leaves the alert open", dialog.isShowing());
        assertFalse(completed[0]);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(completed[0] && alert.getResult());

        JsResult confirmed = new JsResult(receiver);
        chrome().onJsConfirm(webView, "", "Sure?", confirmed);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.getResult());
        JsResult cancelled = new JsResult(receiver);
        chrome().onJsConfirm(webView, "", "Sure?", cancelled);
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancelled.getResult());

        JsPromptResult typed = new JsPromptResult(receiver);
        // The default value is empty here, and the text typed into the field comes back as the
        // string result.
        chrome().onJsPrompt(webView, "", "Name?", "", typed);
        TextView message = latest().findViewById(id("prompt_message"));
        assertEquals("Name?", message.getText().toString());
        promptInput(latest()).setText("Ada");
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ada", typed.getStringResult());
        JsPromptResult dropped = new JsPromptResult(receiver);
        // Here the default is x, yet cancel gives a null string and a false result, so the default
        // is not returned on cancel.
        chrome().onJsPrompt(webView, "", "Name?", "x", dropped);
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dropped.getStringResult());
        assertFalse(dropped.getResult());
    }

    @Test
    public void extendedPromptInfoShapesOnlyTheNextPrompt() {
        JsControlManager controls = bridge("cjs_controlManager");
        // This sets the title, the input options, the two button labels, 3 maximum lines and a
        // 4-character limit. The checks below show where each value lands on the next prompt.
        controls.setExtendedPromptInfo("PIN", 1, true, true, "Go", "Stop", 3, 4);
        chrome().onJsPrompt(webView, "", "Enter", "", new JsPromptResult(receiver));
        AlertDialog dialog = latest();
        EditText input = promptInput(dialog);
        assertEquals("PIN", shadowOf(dialog).getTitle());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input.getInputType());
        assertEquals(3, input.getMaxLines());
        // The length filter is expected first among the input's filters.
        assertEquals(4, ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        assertTrue(input.getOnFocusChangeListener() instanceof SoftInputFocusListener);
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Stop", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // A second prompt with no new extended info falls back to the default title, plain text
        // input, no 4-character limit and the platform OK label. This shows that the info is used
        // up by a single prompt.
        chrome().onJsPrompt(webView, "", "Enter", "", new JsPromptResult(receiver));
        dialog = latest();
        input = promptInput(dialog);
        assertEquals("Prompt", shadowOf(dialog).getTitle());
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        for (InputFilter filter : input.getFilters()) {
            assertFalse(filter instanceof InputFilter.LengthFilter && ((InputFilter.LengthFilter) filter).getMax() == 4);
        }
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void selectOptionsReportsTheChosenItem() {
        JsControlManager controls = bridge("cjs_controlManager");
        // The third argument must index into the options. With two options, 1 is valid. With the
        // single option below, 1 is out of range.
        controls.selectOptions("Pick", new String[] {"a", "b'c"}, 1, "onPick");
        AlertDialog dialog = latest();
        assertEquals("Pick", shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(1);
        // Picking item 1 passes the index and its text to the callback. The text is single-quoted
        // with its own quote escaped as \', so b'c becomes 'b\'c' and the script still parses.
        assertEquals("javascript: (function(){ (onPick)(1,'b\\'c'); })();", lastUrl());
        assertFalse(dialog.isShowing());

        controls.selectOptions("Pick", new String[] {"a"}, 1, "onPick");
        // The latest dialog is still the same object, so no new dialog was created.
        assertTrue("an index out of range shows nothing", dialog == latest());
    }

    @Test
    public void screenControls() throws Exception {
        JsControlManager controls = bridge("cjs_controlManager");
        controls.setOrientation(1);
        assertEquals(1, controls.getOrientation());
        // After 7 the bridge reports -1 rather than the value it was given.
        controls.setOrientation(7);
        assertEquals(-1, controls.getOrientation());

        // 0x10 is the value of SOFT_INPUT_ADJUST_RESIZE, so only the adjust bits of the window's
        // mode are compared.
        controls.setSoftInputMode(0x10);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        controls.vibrate();
        // A single fixed vibration of 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        controls.hideSplash();
        assertEquals(View.GONE, view("ImageView01").getVisibility());

        // The call is made from a separate thread, as bridge calls are not made on the main
        // thread. The join, and then the idle inside lastUrl, show that the load was posted to the
        // main looper.
        Thread page = new Thread(() -> controls.loadWebView("file:///android_asset/next.html", true));
        page.start();
        page.join();
        assertEquals("file:///android_asset/next.html", lastUrl());
        // With no remote simulator the name is empty, not null.
        assertEquals("", controls.getRemoteSimulatorName());
    }
}
