/*
 * Ties the app's WebView to its native JavaScript interfaces through static state. init must run
 * first, with webView already assigned. It configures the view, builds MenuManager, GrappleBridge
 * and the other plugins, registers each one with the view, and loads the bundled index.html. The
 * activity then forwards lifecycle events here, and each is passed on to every plugin implementing
 * PluginLifecycle. runScript is the common path by which native code calls back into page script,
 * and shutdown tears the shared state down and leaves it null.
 */
package app.grapple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eldelin.android.shell.appname.BreezeApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class WebShell {
	public static WebView webView;
	private static MenuManager menuManager; // menu manager
	private static GrappleBridge jsHost;
	private static LocationManager locationManager;
	private static Activity activity;
	private static DialogChromeClient chromeClient;
	
	/**
	 * Holds only the PluginLifecycle plugins registered in init; the raw list is cast back to that
	 * type in each lifecycle loop.
	 */
	private static ArrayList jsInterfaces;
	
	// STATIC utility methods
	// -- blocking read of a stream into a string
	private static String readStream(InputStream instr) 
	{
		StringBuilder buf = new StringBuilder();
		
		try {
			int b;
			while((b = instr.read()) != -1)
			{
				buf.append((char)b);
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		
		return buf.toString();
	}
	
	private static String joinWithEncodedSpaces(String s)
	{
		StringBuilder escaped = new StringBuilder();
		
		String[] parts = (s.trim().split(" "));
		String spaceReplacement = Uri.encode(" "); // %20
		
		for(int i = 0; i < parts.length; i++)
		{
			escaped.append(parts[i]);
			escaped.append(spaceReplacement);
		}
		
		// -- strip the trailing separator
		int last = escaped.lastIndexOf(spaceReplacement);
		
		return escaped.substring(0, last);

	}
	
	// START PUBLIC API
	
	public static void applyIntent(Intent intent)
	{
		activity.setIntent(intent);
	}
	
	public static void reportSessionStart() {
	if (jsHost.flurryApiKey != null)
			com.flurry.android.y.b(activity, jsHost.flurryApiKey);
	}

	/**
	 * Deletion is best effort: any failure while deleting the cache directory is swallowed.
	 */
	private static void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteRecursive(dir);
			}
		} catch (Exception e) {
			
		}
	}
	
	public static void prepareMenu(Menu menu)
	{
		menuManager.prepareMenuItems(menu);
	}
	
	
	/**
	 * This initialization instantiates and registers all the native
	 * interfaces with the webview that give our javascript direct
	 * access to the device and platform.
	 * 
	 * Interfaces that handle activity results or lifecycle events
	 * are also registered for those.
	 */

	public static void init(final BreezeApp activity)
	{
		// webView is read before anything else here, so it must be set before init is called.
		WebSettings wset = webView.getSettings();
		wset.setJavaScriptEnabled(true);
		wset.setJavaScriptCanOpenWindowsAutomatically(true);
		wset.setSavePassword(false); // turn off webview password manager
		wset.setSaveFormData(false);	
		
		// always load from the network
		wset.setCacheMode(WebSettings.LOAD_NO_CACHE);	
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
	
		// -- construct the native modules
		
		WebShell.activity = activity;
		
		// MenuManager takes the chrome client and GrappleBridge takes MenuManager, so the three
		// are built in this order.
		chromeClient = new DialogChromeClient(activity, activity);
		menuManager = new MenuManager(webView, activity, chromeClient);
		
		locationManager = (LocationManager)activity.getSystemService(Activity.LOCATION_SERVICE);
		jsHost = new GrappleBridge(activity, menuManager);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		
		webView.setWebChromeClient(chromeClient);
		
		// The loop below skips the trailing null, so entries can be added or removed without
		// touching it.
		JsInterfaceHost pluginArray[] = {
			// core plugin
			jsHost,
			menuManager.controls, // menu related JS
			new GlobalStore(),
			new CmBrowser(activity, menuManager),
			new GeolocationPlugin(activity, menuManager, locationManager),
			new JsonBridge(),
			new LocalStore(jsHost, activity),
			null
		};
		
		jsInterfaces = new ArrayList();
		
		for(int i = 0, m = pluginArray.length; i < m; i++)
		{
			JsInterfaceHost jhost = pluginArray[i]; 
			if(jhost != null) 
			{
				webView.addJavascriptInterface(jhost
					, jhost.getJSInterfaceName());
				
				// One plugin may fill both roles: it can be registered with the activity as a
				// result handler and also collected as a lifecycle listener.
				if(jhost instanceof ActivityResultHandler)
					activity.registerHandler((ActivityResultHandler)jhost);					
				
				if(jhost instanceof PluginLifecycle)
					jsInterfaces.add((PluginLifecycle)jhost);
			}
		}
		
		// bind the soft keys
		menuManager.bindJsControl(MenuManager.LEFT_KEY_ID, MenuManager.leftKeyName);
		menuManager.bindJsControl(MenuManager.RIGHT_KEY_ID, MenuManager.rightKeyName);

		webView.loadUrl("file:///android_asset/index.html");
	}
	
	// runs a script through a javascript: url. plain statements are
	// wrapped in a function body, function expressions are called
	// with the given argument.
	public static void runScript(String jscript, String arg) {

		if(jscript == null || jscript.length() == 0)
			return;
		
		if(arg == null)
			arg = "";

		final String url;
		// Anything that is not a function expression but contains a space, '=', '(' or ';' is
		// treated as statements. For example, "doBack()" becomes "javascript:
		// (function(){doBack()})();". A bare name "onBack" with arg "1" becomes "javascript:
		// (function(){ (onBack)(1); })();".
		if (!(jscript.startsWith("function") || jscript
			.startsWith("(function")) && (jscript.contains(" ")
			|| jscript.contains("=") || jscript.contains("(") || jscript
				.contains(";"))) {

			// -- statements: wrap them as the body of a function
			url = "javascript: (function(){" + jscript + "})(" + arg + ");";
		} else {

			// -- function expression or name: call it with the arg
			url = "javascript: (function(){ (" + jscript + ")(" + arg + "); })();";
		}
		
		// Because the url is a javascript: url, loadWebView closes the menu without clearing its
		// items and binds the soft keys again before loading it.
		menuManager.controls.loadWebView(url, true);
	}

	public static boolean onKeyBack(int keyCode, KeyEvent event)
	{
	    // Check if the key event was the Back button and a back script handles it
		if ((KeyEvent.KEYCODE_BACK == keyCode) && menuManager != null) {
			// After shutdown menuManager is null, so the key falls through to the system.
			return menuManager.controls.back();
		}
		// Otherwise bubble up to the default system behavior
		return false;
	}
	
	/**
	 * Children are deleted depth first, and the walk stops at the first failure. The directory
	 * itself goes last, because a non-empty directory cannot be deleted.
	 */
	private static boolean deleteRecursive(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return file.delete();
	}

	private static File createOutputFile(String appName, String suffix) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalPath = Environment.getExternalStorageDirectory();
			File appDir = new File(externalPath, appName);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
			String filenameComponent = sdf.format(new Date());

			return new File(appDir, filenameComponent + suffix);
		}

		return null;
	}
	
	public static void onPause()
	{
		if(chromeClient != null)
			chromeClient.setSilent(true);
		
		// -- no webview lifecycle functions
		for(final PluginLifecycle lcb : (ArrayList<PluginLifecycle>) jsInterfaces)
		{
			lcb.pause();
		}
	}
	
	/** Notifies the plugins that the activity has resumed.
	 * 
	 */
	public static void onResume()
	{
		if(chromeClient != null)
			chromeClient.setSilent(false);
		
		for(final PluginLifecycle lcb : (ArrayList<PluginLifecycle>) jsInterfaces)
		{
			lcb.resume();
		}
		
		// The launching intent's data URI is delivered on every resume for as long as it stays
		// set. applyIntent replaces that intent, so a newer one takes its place.
		Intent intent = activity.getIntent();
		Uri data = intent.getData();
		if(data != null)
		{
			jsHost.invokeUrlLaunchAppCallback(data);
		}
	}
	
	public static void onConfigChange()
	{
		for(final PluginLifecycle lcb : (ArrayList<PluginLifecycle>) jsInterfaces)
		{
			lcb.configChange();
		}
	}
	
	public static void reportSessionEnd() {
		// Flurry
		if (jsHost.flurryApiKey != null)
			com.flurry.android.y.a(activity);
	}
	
	public static void shutdown()
	{
		// Cache clearing uses activity, which is never nulled here, and it runs before the plugins
		// close.
		clearCache(activity);
		
		for(final PluginLifecycle lcb : (ArrayList<PluginLifecycle>) jsInterfaces)
		{
			lcb.close();
		}
		
		jsInterfaces.clear();
		
		locationManager = null;
		
		if(menuManager != null)
			menuManager.onDestroy();
		
		if(webView != null)
		{
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
		
		chromeClient = null;
		menuManager = null;
		jsHost = null;
	}
}
