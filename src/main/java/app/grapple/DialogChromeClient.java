package app.grapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.ResourceLookup;

/**
* Handles various events received from the WebView client by creating and
* displaying the respective Dialogs.
*/
public final class DialogChromeClient extends WebChromeClient
{
   /**
    * Constant for input mode that indicates no explicit input type has been set.
    */
   private static final int INPUT_NONE = 0;

   /**
    * Constant for input mode that indicates a number input.
    */
   private static final int INPUT_NUMBER = 1;

   /**
    * Constant for input mode that indicates a decimal number input.
    */
   private static final int INPUT_DECIMAL = 2;

   /**
    * Constant for input mode that indicates a phone input.
    */
   private static final int INPUT_PHONE = 3;

   /**
    * Constant for input mode that indicates an email input.
    */
   private static final int INPUT_EMAIL = 4;

   /**
    * Constant for input mode that indicates a URL input.
    */
   private static final int INPUT_URL = 5;

   /**
    * Constant for input mode that indicates an all-capitals text input.
    */
   private static final int INPUT_UPPERCASE = 6;

   /**
    * Whether Javascript dialogs are suppressed.
    */
   private boolean silent;

   /**
    * Whether or not the next prompt is an API-driven prompt.
    */
   private boolean hasPendingPrompt;

   /**
    * The prompt dialog title.
    */
   private String promptTitle;

   /**
    * The prompt dialog input mode.
    */
   private int inputMode;

   /**
    * Whether or not the prompt input is in password mode.
    */
   private boolean passwordMode;

   /**
    * Whether or not to present the soft keyboard when the
    * input box gets focus.
    */
   private boolean showKeyboardOnFocus;

   /**
    * Null or empty means the platform OK text is used.
    */
   private String okLabel;

   /**
    * Null or empty means the platform Cancel text is used.
    */
   private String cancelLabel;

   /**
    * Values above 1 give a fixed-height, top-aligned box with that many lines.
    */
   private int lines;

   /**
    * A value of 0 or less means no length limit.
    */
   private int maxLength;

   /**
    * The host context.
    */
   private Context context;
   
   /**
    * The host activity.
    */
   private Activity activity;
   
   /**
    * Resolves the application's resources by name.
    */
   ResourceLookup resourceLookup;

   /**
    * Implements the Javascript alert(), confirm() and prompt() dialogs,
    * optionally suppressing their display.
    *
    */
   public DialogChromeClient(Context context, Activity activity)
   {
       super();
       this.context = context;
       this.activity = activity;
       // Initialize ResourceLookup utility.
       resourceLookup = new ResourceLookup(context);
       // Reset prompt options
       this.resetPrompt();
   }

   /**
    * Resets prompt options to the settings desired for all system prompt dialogs.
    */
   private void resetPrompt()
   {
       // Set default values
       this.setPromptOptions(null, DialogChromeClient.INPUT_NONE, false, false,
               null, null, 1, 0);
       // No API-driven prompt is pending any more
       this.hasPendingPrompt = false;
   }

   /**
    * Sets the prompt options.
    */
   public final void setPromptOptions(String title, int inputMode, boolean
           passwordMode, boolean showKeyboardOnFocus, String okLabel, String
           cancelLabel, int lines, int maxLength)
   {
       // Every call sets the flag, including the one inside resetPrompt, so resetPrompt must clear
       // it again afterwards.
       this.hasPendingPrompt = true;
       this.promptTitle = title;
       this.inputMode = inputMode;
       this.passwordMode = passwordMode;
       this.showKeyboardOnFocus = showKeyboardOnFocus;
       this.okLabel = okLabel;
       this.cancelLabel = cancelLabel;
       this.lines = lines;
       this.maxLength = maxLength;
   }

   /**
    * Sets the global silent property.
    * @param silent the new value of the global silent property.
    */
   public final void setSilent(boolean silent)
   {
       this.silent = silent;
   }

   /**
    * Displays a Javascript alert unless dialogs are suppressed.
    * @param view the browser window.
    * @param url the URL of the calling page.
    * @param message the message to display on the dialog.
    * @param result the object that will be notified when the alert is closed.
    */
   @Override
   public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
   {
       if (! silent)
       {
    	   // The dialog is not cancelable and Back is consumed, so only OK closes it, and OK
    	   // always confirms the result.
    	   new AlertDialog.Builder(context)
    	       .setTitle(resourceLookup.resolveId("string", "alert_title"))
    	       .setMessage(message)
    	       .setPositiveButton(android.R.string.ok, new AlertOkListener(this, result))
    	       .setCancelable(false)
    	       .setOnKeyListener(new BackKeyListener(this))
    	       .show();
       }

       // Returning true tells WebView this client handles the dialog, so WebView shows none of its
       // own.
       return true;
   }

   /**
    * Displays the message with cancel/confirm and lets the user choose
    * an action to take.
    * @param view the browser window.
    * @param url the URL of the calling page.
    * @param message the message to display on the dialog.
    * @param result the object that will be notified of the choice.
    */
   @Override
   public final boolean onJsConfirm(WebView view, String url, String message, JsResult result)
   {
       if (! silent)
       {
    	   // OK confirms the result; the negative button and key handling are done by their own
    	   // listeners.
    	   new AlertDialog.Builder(context)
    	       .setTitle("Confirm")
    	       .setMessage(message)
    	       .setPositiveButton(android.R.string.ok, new ConfirmOkListener(this, result))
    	       .setNegativeButton(android.R.string.cancel, new CancelDialogClickListener(this, result))
    	       .setOnKeyListener(new BackKeyDialogListener(this)).show();
       }

       return true;
   }

   /**
    * Displays the message with an input prompt and lets the user choose
    * an action to take.  Applies any extra options that were set using
    * {@link #setPromptOptions}.
    * @param view the browser window.
    * @param url the URL of the calling page.
    * @param message the message to display on the dialog.
    * @param value the default input value.
    * @param result the object that will be notified of the choice.
    */
   @Override
   public final boolean onJsPrompt(WebView view, String url, String message, String value,
           JsPromptResult result)
   {
       if (! silent)
       {
    	   LayoutInflater layoutInflater = LayoutInflater.from(this.context);
    	   // The "prompt" layout must hold the prompt_message and prompt_input views. A missing
    	   // one makes findViewById return null and the next call throw.
    	   View dialogView = layoutInflater.inflate(
    			   this.resourceLookup.resolveId("layout", "prompt"), null);
    	   
    	   // Set alert message to custom label.
    	   TextView messageView = (TextView) dialogView.findViewById(
    			   this.resourceLookup.resolveId("id", "prompt_message"));
    	   messageView.setText(message);

           // Set the prompt input value to the default value.
    	   EditText input = (EditText) dialogView.findViewById(
    			   this.resourceLookup.resolveId("id", "prompt_input"));
    	   input.setText(value);
           // Set up the editor according to options
           int type = InputType.TYPE_CLASS_NUMBER;
           // A plain number mode keeps the default numeric class. Phone, email and URL modes
           // ignore passwordMode.
           if (DialogChromeClient.INPUT_NUMBER == this.inputMode)
           {
               if (this.passwordMode)
               {
                   type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
               }
           }
           else if (DialogChromeClient.INPUT_DECIMAL == this.inputMode)
           {
               type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
               if (this.passwordMode)
               {
                   type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
               }
           }
           else if (DialogChromeClient.INPUT_PHONE == this.inputMode)
           {
               type = InputType.TYPE_CLASS_PHONE;
           }
           else if (DialogChromeClient.INPUT_EMAIL == this.inputMode)
           {
               type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
           }
           else if (DialogChromeClient.INPUT_URL == this.inputMode)
           {
               type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
           }
           else
           {
               // This branch covers INPUT_NONE, INPUT_UPPERCASE and any unknown mode: plain text,
               // hidden if passwordMode is set.
               type = this.passwordMode ?
                   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                   InputType.TYPE_CLASS_TEXT;
               if (DialogChromeClient.INPUT_UPPERCASE == this.inputMode)
               {
                   type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
               }
           }
           input.setInputType(type);
           // Handle multiple input lines
           if (this.lines > 1)
           {
               // Equal minimum and maximum lines fix the height, and top gravity starts the text
               // at the first line.
               input.setLines(this.lines);
               input.setMaxLines(this.lines);
               input.setGravity(Gravity.TOP);
           }
           // Handle maximum length
           if (this.maxLength > 0)
           {
               InputFilter.LengthFilter filter =
           	       new InputFilter.LengthFilter(this.maxLength);
               // setFilters replaces any filters already on the field. The default value was set
               // before this, so it is not shortened.
               input.setFilters(new InputFilter[] { filter });
           }
           // Only a null title falls back to "Prompt"; an empty title is kept as is.
           String finalTitle = this.promptTitle == null ? "Prompt" : this.promptTitle;
           String finalOkLabel = this.okLabel != null && 0 != this.okLabel.length() ?
                   this.okLabel : context.getResources().getString(android.R.string.ok);
           String finalCancelLabel = this.cancelLabel != null && 0 !=
                   this.cancelLabel.length() ? this.cancelLabel :
                       context.getResources().getString(android.R.string.cancel);

           // The dialog is created but not yet shown, so the focus listener can be given the
           // dialog before it appears.
           AlertDialog dialog = new AlertDialog.Builder(context)
           .setView(dialogView)
           .setTitle(finalTitle)
    	   .setPositiveButton(finalOkLabel, new PromptOkListener(this, dialogView, result))
    	   .setNegativeButton(finalCancelLabel, new PromptNegativeListener(this,
    			   result))
    	   .setOnCancelListener(new PromptCancelListener(this, result))
           .setOnKeyListener(new PromptBackKeyListener(this)).create();

           // If it's API-driven, handle extra options.
           if (this.hasPendingPrompt)
           {
               if (this.showKeyboardOnFocus)
               {
                   input.setOnFocusChangeListener(new SoftInputFocusListener(this, dialog));
               }
               // The options apply to this one prompt, then return to the defaults for later
               // prompts.
               this.resetPrompt();
           }

           dialog.show();
       }

       return true;
   }
   
   /**
    * Sets the activity indicator.
    * @param view the owning WebView.
    * @param progress the current 100%-granular state of load.
    */
   @Override
   public final void onProgressChanged(WebView view, int progress)
   {
       // WebView reports progress as 0 to 100, while the Activity uses 0 to 10000, so 50 becomes
       // 5000.
       activity.setProgress(progress * 100);
       super.onProgressChanged(view, progress);
   }
}
