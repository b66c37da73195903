/*
 * Holds the state behind the JavaScript menu. labelToId maps a string label such as "mi2" or
 * "leftSoftKey" to a numeric id, and idToItem maps that id to a JsMenuItem. JsControlManager fills
 * and clears these maps. prepareMenuItems rebuilds the Android options menu from them, and
 * runMenuItem sends a selected id back into page script through WebShell.runScript.
 */
package app.grapple;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import app.resources.ResourceLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Menu and soft-key model used by the JS control manager. */
public final class MenuManager
{
	/** ID base for JS menus */
	static final int MENU_ID_BASE = 1100;
	/**
	 * Soft keys use 1000 and 1001, below MENU_ID_BASE, so appended items with non-negative numbers
	 * never share their keys.
	 */
	static final int LEFT_KEY_ID = 1000;
	static final int RIGHT_KEY_ID = 1001;
	static final String leftKeyName = "leftSoftKey";
	static final String rightKeyName = "rightSoftKey";
	
	private MenuItemClickListener menuItemListener; 
	/**
	 * These are raw maps. labelToId holds String labels mapped to Integer ids, and idToItem is
	 * keyed by the same Integer ids, so autoboxed int keys find the matching entries.
	 */
	Map labelToId, idToItem;
	/**
	 * This flag is false after menuAppend and true after menuDismiss; prepareMenuItems returns its
	 * negation.
	 */
	public boolean menuReady = false;
	Menu menu;

	/**
	 * isOffUiThread reads this field from whatever thread makes a call; volatile makes the null
	 * set by onDestroy visible there.
	 */
	volatile WebView webView;
	Activity activity;
	Vibrator vibrator;
	DialogChromeClient chromeClient;
	
	public JsControlManager controls;
	ResourceLookup resourceLookup;

	public MenuManager(WebView webView, Activity activity, DialogChromeClient chromeClient)
	{
		menuItemListener = new MenuItemClickListener(this);
		controls = new JsControlManager(this);
		
		labelToId = new HashMap();
		idToItem = new HashMap();
		
		this.webView = webView;
		this.activity = activity;
		this.chromeClient = chromeClient;

		// vibrator is used by the JS control manager
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		
		// reusable resource lookup (ids)
		resourceLookup = new ResourceLookup(activity);
	}
	
	/**
	 * Adds a menu item by label-id.
	 * @param menu the menu instance to affect
	 * @param menuId an arbitrary id (eg. mi0)
	 * @param order relative position of insertion
	 */
	private void addMenuItem(Menu menu, String menuId, int order) {
		Object properId = labelToId.get(menuId);
		if(properId == null) return;

		int id = ((Integer)properId).intValue();
		JsMenuItem menuItem = (JsMenuItem)idToItem.get(id); 

		if(menuItem == null) return;
		
		String label = menuItem.getLabel();	
		AssetManager assetMan = activity.getAssets();
		InputStream iconStream = null;
		Drawable iconDrawable = null;
		
		try {
			String iconPath = menuItem.getIconPath();
			if(iconPath != null) {
				iconStream = assetMan.open(iconPath);
				if(iconStream != null)
					iconDrawable = PictureDrawable.createFromStream(iconStream, iconPath);
			}
		}
		catch(IOException ex) { 
			// no icon to draw
		}
		finally {
			if(iconStream != null) {
				try {
					iconStream.close();
				} 
				catch(IOException ex) {
					// ignored
				}
			}
		}
		
		if(label == null || label.length() == 0) return;
		
		MenuItem menuItemCb = menu.add(0, id, order, label)
			.setOnMenuItemClickListener(menuItemListener)
			.setEnabled(menuItem.isEnabled());
		
		if(iconDrawable != null)
			menuItemCb.setIcon(iconDrawable);
	}
	
	boolean runMenuItem(int menuId)
	{
		JsMenuItem menuItem = ((JsMenuItem)idToItem.get(menuId));
		
		if(menuItem == null)
			return false;
		
		// Appended items keep their label number as their index, so selecting id 1103 runs
		// window.menuHolder.execMenuItemWithIndex with argument 3. Soft-key entries carry -1 and
		// run their own handler instead, and they return false when none is bound.
		int index = menuItem.index;
		
		if(index == -1)
		{
			// soft keys carry their own handler script
			String jsBlock = menuItem.getHandler();
			if(jsBlock != null)
			{
				// -- take the literal string
				WebShell.runScript(jsBlock, "");
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// the default menu manager implementation
			// to run the script indirectly
			WebShell.runScript("window.menuHolder.execMenuItemWithIndex", "" + index);
			return true;
		}
	}
		
	/**
	 * Binds a JavaScript menu item with a id.
	 */
	public final void bindJsControl(int id, String label) {
		// Replaces any existing entry for this id with a fresh enabled item that has no label and
		// no handler.
		labelToId.put(label, id);
		idToItem.put(id, new JsMenuItem(this, null, null, -1, true, null));
	}
	
	public final void onDestroy()
	{
		// null out expired refs
		webView = null;
	}

	public final boolean prepareMenuItems(Menu menu)
	{
		// The menu is kept so that menuDismiss can close and clear it later.
		this.menu = menu;

		// -- purge existing items from the menu
		for(Object obj : idToItem.keySet())
		{
			// Every known id is removed first, so repeated calls rebuild the items instead of
			// adding duplicates.
			int existingId = ((Integer)obj).intValue();
			menu.removeItem(existingId);
		}
		
		// -- this is a simple list by increasing order only (acts as array)
		for(int i = 0, t = idToItem.size(); i < t; i++)
		{
			// direct order iteration (hack to sim an array)
			String label = "mi" + i; 
			// Labels are probed as mi0, mi1, and so on up to the map size, and that size counts
			// the two soft keys. With the soft keys and mi0 to mi2, the loop tries mi0 to mi4 and
			// skips the two misses, so numbers must start at 0 and have no gaps for every item to
			// be shown.
			Object properId = labelToId.get(label);
			if(properId == null) continue;
			
			int id = ((Integer)properId).intValue();
			JsMenuItem menuItem = (JsMenuItem)idToItem.get(id); 
			
			if(menuItem == null) continue;
			
			label = menuItem.getLabel();
			
			AssetManager assetMan = activity.getAssets();
			InputStream iconStream = null;
			Drawable iconDrawable = null;
			
			try {
				String iconPath = menuItem.getIconPath();
				if(iconPath != null) {
					iconStream = assetMan.open(iconPath);
					if(iconStream != null)
						iconDrawable = PictureDrawable.createFromStream(iconStream, iconPath);
				}
			} 
			catch(IOException ex)
			{
				// ignored
			}
			finally {
				if(iconStream != null) {
					try {
						iconStream.close();
					} catch(IOException ex) {
						// ignored
					}
				}
			}
			
			// Items without a label, such as soft keys and handler-only entries, are left out of
			// the menu. An icon that fails to open is simply left off its item.
			if(label == null || label.length() == 0) 
				continue;
			
			MenuItem menuItemCb = menu.add(0, id, i, label)
				.setOnMenuItemClickListener(menuItemListener)
				.setEnabled(menuItem.isEnabled());
			
			if(iconDrawable != null)
				menuItemCb.setIcon(iconDrawable);
		}
		
		// Returns true only while menuReady is false, which is after menuAppend and before the
		// next menuDismiss.
		return !menuReady;

	}
}
