/*
 * Exposes device and menu controls to page JavaScript and works on the shared maps and menu held
 * by MenuManager. Calls from JavaScript may arrive on another thread, so most public methods first
 * ask isOffUiThread. If it answers yes, they wrap their arguments in a task object and post it to
 * a Handler tied to the constructing thread, and the task later calls the same method again. Items
 * are added with menuAppend, given handlers or text by label, and cleared by menuDismiss or
 * menuClear. The menuReady flag these methods toggle is what MenuManager.prepareMenuItems reports
 * back.
 */
package app.grapple;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

// device level JS routines
public final class JsControlManager implements JsInterfaceHost
{
	private static final String interfaceName = "cjs_controlManager";

	private MenuManager menuManager; // parent item model
	
	private String backScript; // event routine

	private long uiThreadId;
	private Handler handler;
	private boolean pendingUpdate;

	public JsControlManager(MenuManager menuManager)
	{
		this.menuManager = menuManager;
		
		// The constructing thread's id is taken as the UI thread, and Handler() with no Looper
		// argument is tied to this same thread, so the object must be built on the thread that
		// owns the views.
		uiThreadId = Thread.currentThread().getId();
		// handler bound to the creating thread
		handler = new Handler();
		pendingUpdate = false;
	}

	public final void loadWebView(String url, boolean clearMenu)
	{
		if(isOffUiThread())
		{
			handler.post(new LoadWebViewTask(this, url, clearMenu));
		}
		else
		{
			// Script urls keep the menu items (shouldClear false), while any other url closes and
			// clears them. The two soft-key entries are then bound again with fresh items, so
			// handlers set on them before this call no longer apply.
			menuDismiss(!url.startsWith("javascript:"));
			// just prep for the next guys
			menuManager.bindJsControl(MenuManager.LEFT_KEY_ID, MenuManager.leftKeyName);
			menuManager.bindJsControl(MenuManager.RIGHT_KEY_ID, MenuManager.rightKeyName);
			
			if(url.startsWith("javascript:"))
			{
				// short pause before running a script url
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Nothing is loaded when clearMenu is false or the view was released by onDestroy;
			// runScript always passes true.
			if(clearMenu && menuManager.webView != null)
				menuManager.webView.loadUrl(url);
		}
    }
	
	// -- resets the menu onto its initial state

	private void resetMenu(boolean shouldClear)
	{
		// drop all state for GC
		menuDismiss(shouldClear);
		// just prep for the next guys
		menuManager.bindJsControl(MenuManager.LEFT_KEY_ID, MenuManager.leftKeyName);
		menuManager.bindJsControl(MenuManager.RIGHT_KEY_ID, MenuManager.rightKeyName);
	}

	private boolean isOffUiThread()
	{
		// A call counts as off the UI thread when it runs on another thread or when a webview
		// exists but is not shown. Calls made while the view is hidden are therefore queued and
		// checked again when the handler runs them.
		return uiThreadId != Thread.currentThread().getId()
			|| (menuManager.webView != null && !menuManager.webView.isShown());
	}

	/**
	 * Closes the menu and, if asked to, clears all its items and bindings.
	 * Calls made off the UI thread are posted to it.
     */

	public final void menuDismiss(boolean shouldClear)
	{
		if(isOffUiThread())
		{
			handler.post(new MenuDismissTask(this, shouldClear));
			return;
		}
		
		// Clearing both maps also removes the soft-key bindings, so callers that need them bind
		// them again afterwards, as loadWebView does.
		if(shouldClear)
		{
			menuManager.labelToId.clear();
			menuManager.idToItem.clear();
		}
		
		// drop the menu data
		if(menuManager.menu != null) 
		{
			menuManager.menu.close();
			if(shouldClear)
				menuManager.menu.clear();
		}
		
		// With the flag set here, the next prepareMenuItems returns false until menuAppend lowers
		// it again.
		menuManager.menuReady = true;
	}
	
	/**
	 * Adds an entry to the menu system with a given id. (max order is set implicitly)
	 * <p>
	 * There is no protection against duplicate id names or mixing ids across nav
	 * calls.
	 *  
	 * @param menuId label id of the form miN
	 * @param label for the menu item in JavaScript space
	 * @param enabled flag is *initial* start-state
	 */
 
	public final void menuAppend(String menuId, String label, 
		int enabled, String iconPath) {

		// The flag is lowered before the thread check, so it drops even while the insert itself is
		// still queued.
		menuManager.menuReady = false;
		
		if(isOffUiThread())
		{
			handler.post(new MenuAppendTask(this, menuId, label, enabled, iconPath));
		}
		else
		{
			// -- read off in passing
			int id = Integer.parseInt(menuId.substring(2));
			// The label must be two characters followed by a number. For "mi3", the entry goes
			// under key MENU_ID_BASE + 3 = 1103 and the item keeps 3 as its index for runMenuItem.
			// A label without a number throws NumberFormatException from parseInt.
			menuManager.labelToId.put(menuId, (MenuManager.MENU_ID_BASE + id));
			menuManager.idToItem.put(MenuManager.MENU_ID_BASE + id
				, new JsMenuItem(menuManager, label, null, id, enabled != 0, iconPath));
		}
	}
	public final void menuClear() 
	{
		menuDismiss(true);
	}
	
	public final void dispose() {
	}
	
	/** Hides the splash image view, if present. */
	public final void hideSplash() {
		ImageView splash = 
			(ImageView)menuManager.activity.findViewById(menuManager.resourceLookup.resolveId("id", "ImageView01"));
				
		if(splash != null) {
			runOnUIThread(new HideViewRunnable(this, splash));
		}
	}
	
	public final void runOnUIThread(Runnable r) {
		if(isOffUiThread()) {
			handler.post(r);
		}
		else {
			r.run(); // no need to queue it ( let webview sort it out)
		}
	}
	
	/**
	 * For binding a dynamic event handler to a JavaScript menu item.
	 *
	 */
	public final void setControlHandler(String label, String jsBlock) {
		if(isOffUiThread())
		{
			handler.post(new ControlHandlerTask(this, label, jsBlock));
		}
		else
		{
			boolean enabled = false;
			// Unknown labels are ignored. When a label is mapped but has no item, a new entry is
			// created that holds only the handler.
			Object properId = menuManager.labelToId.get(label);

			if(properId == null)
				return;

			int id = ((Integer)properId).intValue();
			JsMenuItem menuItem = ((JsMenuItem)menuManager.idToItem.get(id));
			if(menuItem == null)
				menuManager.idToItem.put(id, new JsMenuItem(menuManager, null, jsBlock, -1, true, null));
			else
				menuItem.setHandler(jsBlock);
			
	    	TextView viewCb = (TextView)menuManager.activity.findViewById(id);
	    	if(viewCb != null)
	    	{
	    		// The on-screen control is found by using the numeric map id as a view id, and it
	    		// stays enabled only while a handler is set; passing null disables it.
	    		enabled = jsBlock != null; 
	    		viewCb.setEnabled(enabled);
	    	}
		}
	}

	/**
	 * For setting the label of a JavaScript menu item or control.
	 *
	 */
	public final void setControlText(String label, String text) {
		if(isOffUiThread())
		{
			handler.post(new ControlTextTask(this, label, text));
		}
		else
		{
			// -- pick up existing handlers for controls
			Object properId = menuManager.labelToId.get(label);
			
			if(properId == null)
				return;
			
			int id = ((Integer)properId).intValue();
			// As in setControlHandler, a known label with no item gets a new entry that holds only
			// the text.
			JsMenuItem menuItem = ((JsMenuItem)menuManager.idToItem.get(id));
			if(menuItem == null)
				menuManager.idToItem.put(id, new JsMenuItem(menuManager, text, null, -1, true, null));
			else
				menuItem.setLabel(text);
			
			// update the on-screen control, if there is one
			TextView viewCb = (TextView)menuManager.activity.findViewById(id);
	    	if(viewCb != null)
	    		viewCb.setText(text);	
		}
	}

	@Override
	public final String getJSInterfaceName()
	{
		return interfaceName;
	}
	
	public final String getRemoteSimulatorName()
	{
		return "";
	}
	
	public final void setSoftInputMode(int softInputMode) {
		
		// Off-thread requests are applied after a 3000 ms delay rather than at the handler's next
		// turn.
		if(isOffUiThread())
			handler.postDelayed(new SoftInputModeTask(this, softInputMode), 3000L);
		else {
			int filteredInputMode;
			
			// Only ADJUST_RESIZE and ADJUST_PAN pass through; any other value, including combined
			// flags, becomes ADJUST_UNSPECIFIED.
			switch(softInputMode) {
				case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE:
					filteredInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
					break;
				case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN:
					filteredInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
					break;
				default:
					filteredInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
					break;
			}
	
			menuManager.activity.getWindow().setSoftInputMode(filteredInputMode);
		}
	}
	
	// clean up and terminate the process
	public final void close()
	{
		// System.exit ends the process, so shutdown must run first for the plugin close hooks to
		// run.
		WebShell.shutdown();
		System.exit(0);
	}
	
	public final int getOrientation()
	{
		return menuManager.activity.getRequestedOrientation();
	}
	
	// values 0-5 pass through as ActivityInfo screen orientations,
	// anything else becomes unspecified (-1)
	public final void setOrientation(int platMode)
	{
		int androidOrientation = -1;
		
		switch (platMode)
		{
			case 0:
				androidOrientation = 0;
				break;
			case 1: 
				androidOrientation = 1;
				break;
			case 2: 
				androidOrientation = 2;
				break;
			case 3: 
				androidOrientation = 3;
				break;
			case 4: 
				androidOrientation = 4;
				break;
			case 5: 
				androidOrientation = 5;
				break;
			default:
				androidOrientation = -1;
				break;
		}
		
		menuManager.activity.setRequestedOrientation(androidOrientation);
	}
	
	public final void setExtendedPromptInfo(String title, int inputMode, boolean pwdField,
			boolean showKeyboardOnFocus, String okText, String cancelText,
			int lines) {
		// This overload passes 0 as the maximum length.
		menuManager.chromeClient.setPromptOptions(title, inputMode, pwdField, showKeyboardOnFocus, okText, cancelText, lines, 0);
	}
	
	public final void setExtendedPromptInfo(String title, int inputMode, boolean pwdField,
			boolean showKeyboardOnFocus, String okText, String cancelText,
			int lines, int maxLength)
	{
		menuManager.chromeClient.setPromptOptions(title, inputMode, pwdField, showKeyboardOnFocus, okText, cancelText, lines, maxLength);
	}
	
	public final void vibrate()
	{
		menuManager.vibrator.vibrate(50);
	}
	
	public final void selectOptions(String prompt, String[] list, int defaultIndex, final String jsCallback)
	{
		// On the UI thread the dialog is shown only when defaultIndex runs from -1 (no item
		// checked) up to list.length - 1; any other value is dropped without notice.
		if(isOffUiThread()) {
			handler.post(new SelectOptionsTask(this, prompt, list, defaultIndex, jsCallback));
		}
		else if(defaultIndex >= -1 && defaultIndex < list.length)
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(menuManager.activity);
			dialogBuilder.setTitle(prompt);
			dialogBuilder.setSingleChoiceItems(list, defaultIndex, new ItemChoiceClickListener(this, list, jsCallback));
			dialogBuilder.create().show();
		}
	} 
	
	public final void setBack(String script)
	{
		// Passing null turns the back hook off, so back() returns false and the system handles the
		// key.
		this.backScript = script;
	}
	
	// fires backScript routine if specified and reports
	// whether the back event was handled
	public final boolean back()
	{
		if(backScript != null)
		{
			WebShell.runScript(backScript, "");
			return true;
		}
		
		return false;
	}
}
