/*
 * Acts as a bridge object reported under the name cjs_CMApplication. It answers device, network,
 * locale, preference and asset queries directly, and delivers slower or user-driven results later
 * by passing a callback name and an argument string to WebShell.runScript. pause and resume set
 * the static appState, tell the state callback, and release or register the shake listener built
 * by setShakeListener; updateShakeType and notifyShake turn an axis reading into a direction word
 * and report it. Resource calls share one lazily built ResourceCache, and showResource reports its
 * outcome through process using lastResult. appState, menuManager and urlLaunchCallback are static
 * and shared by all instances.
 */
package app.grapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eldelin.android.shell.CMBpremierinn.GrappleActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class GrappleBridge
  implements PluginLifecycle, ActivityResultHandler, JsInterfaceHost
{
  private static final String JS_INTERFACE_NAME = "cjs_CMApplication";
  /**
   * This is the only request code returned by getIntentRequestCodes, and showResource both
   * launches viewers with it and passes it to process.
   */
  private static final int INTENT_REQUEST_CODE = 13;
  private SharedPreferences prefs;
  private SharedPreferences.Editor prefsEditor;
  private ResourceCache cache;
  private static final String NETWORK_WIFI = "WIFI";
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  private static final String WEBVIEW_CACHE_DB = "webviewCache.db";
  private static final String STATE_STARTED = "STARTED";
  private static final String STATE_PAUSED = "PAUSED";
  /**
   * This holds STARTED or PAUSED once pause or resume has run, and null before that.
   */
  private static String appState;
  private String stateCallback;
  private SensorEventListener shakeListener;
  String datePickerCallback;
  String timePickerCallback;
  String shakeCallback;
  private final String DIR_NONE = "none";
  private final String DIR_LEFT = "left";
  private final String DIR_RIGHT = "right";
  private final String DIR_UP = "up";
  private final String DIR_DOWN = "down";
  private final String DIR_IN = "in";
  private final String DIR_OUT = "out";
  private final String SHAKE_NONE = "none";
  private final String AXIS_X = "xaxis";
  private final String AXIS_Y = "yaxis";
  private final String AXIS_Z = "zaxis";
  final float SHAKE_LOW_THRESHOLD = 4.0F;
  private final float SHAKE_THRESHOLD = 6.0F;
  /**
   * Because this is static, the callback set through any instance applies to every instance.
   */
  private static String urlLaunchCallback = null;
  /**
   * Paired with lastResult, which process sends to this callback as a quoted string.
   */
  private String resultCallback;
  private String lastResult;
  /**
   * Each constructor call replaces this shared value for all existing instances.
   */
  private static MenuManager menuManager;
  public String flurryApiKey = null;
  /**
   * Holds string keys and values; getCache reads "Cache-Control" from it, and setJadProp also
   * watches for the analytics key.
   */
  public Map jadProps = new HashMap();
  /**
   * Collects parameters from flurryEventParamAdd until the next flurryEvent sends and clears them.
   */
  private Map flurryParams = new HashMap();
  DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
  TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerListener(this);
  Context context;

  float initialAccel;
  float currentAccel;
  float previousAccel;
  /**
   * Holds the direction word last worked out by updateShakeType; it starts as "none".
   */
  String shakeType;
  /**
   * Holds the axis chosen by setDetectShakeType, or "none".
   */
  String detectShakeType;

  public GrappleBridge(Context context, MenuManager menuManager)
  {
    this.context = context;
    GrappleBridge.menuManager = menuManager;

    // Standard gravity, so the first readings match a device at rest.
    this.initialAccel = 0.0F;

    this.currentAccel = SensorManager.GRAVITY_EARTH;

    this.previousAccel = SensorManager.GRAVITY_EARTH;

    this.shakeType = DIR_NONE; this.detectShakeType = SHAKE_NONE;
  }

  /**
   * Builds a 32-character lowercase hex string, drawing each character from a new Random; it uses
   * the same loop as getID.
   */
  private static String generateRandomId() {
    String str = "";
    int i = 0;
    for (i = 0; i < 32; i++) {
      str = str + HEX_DIGITS[new Random().nextInt(HEX_DIGITS.length)];
    }
    return str;
  }

  /**
   * Only the axis named by detectShakeType is tested, and only against the upper threshold: a
   * reading above 6.0 gives the positive direction and anything else gives the opposite one. For
   * example, on xaxis 7.2 gives right and exactly 6.0 gives left. An unrecognised axis gives
   * "none".
   */
  void updateShakeType(float xAccel, float yAccel, float zAccel)
  {
    if (this.detectShakeType.equals(AXIS_X)) {
      if (xAccel > SHAKE_THRESHOLD)
        this.shakeType = DIR_RIGHT;
      else
        this.shakeType = DIR_LEFT;
    }
    else if (this.detectShakeType.equals(AXIS_Y)) {
      if (yAccel > SHAKE_THRESHOLD)
        this.shakeType = DIR_UP;
      else
        this.shakeType = DIR_DOWN;
    }
    else if (this.detectShakeType.equals(AXIS_Z)) {
      if (zAccel > SHAKE_THRESHOLD)
        this.shakeType = DIR_OUT;
      else
        this.shakeType = DIR_IN;
    }
    else this.shakeType = DIR_NONE;
  }

  /**
   * Empties the tree: files are deleted, but directories, including dir itself, are kept.
   */
  private void deleteRecursively(File dir)
  {
    if (dir.exists()) {
      for (File f : dir.listFiles()) {
        if (f.isDirectory())
          deleteRecursively(f);
        else f.delete();
      }
    }
  }

  private static void setAppState(String state)
  {
    appState = state;
  }

  /**
   * Cache-Control is read only when the cache is first built, so a value set afterwards through
   * setJadProp does not reach an existing cache. A value that is not an integer makes parseInt
   * throw.
   */
  private ResourceCache getCache()
  {
    if (this.cache == null) {
      this.cache = new ResourceCache(context, menuManager);
      if (this.jadProps.containsKey("Cache-Control")) {
        int s = Integer.parseInt((String)this.jadProps.get("Cache-Control"));
        this.cache.setCacheTimeSeconds(s);
      }
    }
    return this.cache;
  }

  private static String getMimeType(String url)

  {
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));


    return (mimeType == null) ? "media/*" : mimeType;
  }

  private void notifyStateChanged() {
    // The state goes to the callback as a quoted string, for example "PAUSED". Nothing is sent
    // when no callback is set or the callback name is empty.
    if (this.stateCallback != null && this.stateCallback.length() > 0) {
      String argument = "\"" + getAppState() + "\"";
      WebShell.runScript(this.stateCallback, argument);
    }
  }

  private void setShakeType(String shakeType)
  {
    this.shakeType = shakeType;
  }

  private String getDetectShakeType()
  {
    return this.detectShakeType;
  }

  /**
   * The pressed button's position goes to the script as plain number text, for example 1.
   */
  public static void displayAlertCallback(String callback, int position) {
    WebShell.runScript(callback, "" + position);
  }

  /**
   * Does nothing until setShakeListener has created the listener.
   */
  private void registerShakeSensor()
  {
    if (this.shakeListener == null) {
      return;
    }
    SensorManager senMgr = (SensorManager) context
      .getSystemService(Context.SENSOR_SERVICE);
    Sensor sen = senMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    senMgr.registerListener(this.shakeListener, sen, 
      SensorManager.SENSOR_DELAY_NORMAL);
  }

  private void unregisterShakeSensor()
  {
    if (this.shakeListener == null) {
      return;
    }
    SensorManager senMgr = (SensorManager) context
      .getSystemService(Context.SENSOR_SERVICE);
    senMgr.unregisterListener(this.shakeListener);
  }

  void notifyShake()
  {
    if (this.shakeCallback != null && this.shakeCallback.length() > 0) {
      // The current direction word goes to the callback in quotes, for example "right".
      String argument = "\"" + getShakeType() + "\"";
      WebShell.runScript(this.shakeCallback, argument);
    }
  }

  // Escapes a value taken from the launch URL so it cannot break out of the script's string literals
  private static String escapeScript(String value) {
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
  }

  public final void abortCaching() {
    getCache().cancel(); }

  public final void clearResources(String urls) {
    getCache().startCleanup(urls);
  }

  public final void clearSessionCookie() {
    CookieManager.getInstance().removeSessionCookie();
  }

  public final void clearWebViewCache()
  {
    // Build.VERSION.SDK is a string, so it is parsed before being compared with the Honeycomb
    // level.
    int buildVersion = Integer.parseInt(Build.VERSION.SDK);

    if (buildVersion < Build.VERSION_CODES.HONEYCOMB)
    {
      SQLiteDatabase db = null;
      try {
        // On older releases the WebView's cache database is opened so that every row of its cache
        // table can be deleted.
        db = this.context.openOrCreateDatabase(WEBVIEW_CACHE_DB, Context.MODE_PRIVATE, null);
      } catch (SQLiteException e) {
        e.printStackTrace();
      }

      // If the database could not be opened, the method returns here, so the cache directory and
      // the UI task below are skipped as well.
      if (db == null) return;
      db.delete("cache", null, null);
      db.close();
    }

    File cacheDir = this.context.getCacheDir();
    if (cacheDir.exists()) {
      int v = Integer.parseInt(Build.VERSION.SDK);
      // Older releases only have the webviewCache subdirectory emptied; later releases have the
      // whole app cache directory emptied. In both cases deleteRecursively removes files and keeps
      // directories.
      if (v < Build.VERSION_CODES.HONEYCOMB) {
        File file = new File(cacheDir, "webviewCache");
        if (file.exists()) {
          if (file.isDirectory())
            deleteRecursively(file);
        }
      }
      else {
        deleteRecursively(cacheDir);
      }
    }

    // ClearCacheRunnable is handed to the UI-thread runner after the file work is done.
    menuManager.controls.runOnUIThread(new ClearCacheRunnable(this));
  }
  @Override
  public final void close() {
  }
  @Override
  public final void configChange() {
  }

  public final int connectedToNetwork() {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
    // Returns 1 only when there is an active network that is both available and connected;
    // otherwise it returns 0. The result is an int, not a boolean.
    return ((activeNetworkInfo != null) && (activeNetworkInfo.isAvailable()) && 
      (activeNetworkInfo.isConnected())) ? 1 : 0;
  }

  public final void dial(String number) {
    context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
  }

  public final int displayAlert(String title, String message, String labels, String callback)

  {
    // Labels are separated by ";;" and at most three are used; for example
    // "OK;;Cancel;;Later;;More" makes three buttons and drops More.
    String[] choices = labels.split(";;");

    int i = 0;
    int buttons = (choices.length <= 3) ? choices.length : 3;

    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    builder.setTitle(title).setMessage(message);

    for (i = 0; i < buttons; ++i) {
      // Label order decides the button role: the first label becomes the positive button, the
      // second the negative button and the third the neutral button. Each button gets its own
      // listener carrying the same callback.
      switch (i) {
      case 0:
        builder.setPositiveButton(choices[i], new PositiveButtonListener(this, callback));
        break;
      case 1:
        builder.setNegativeButton(choices[i], new NegativeButtonListener(this, callback));
        break;
      case 2:
        builder.setNeutralButton(choices[i], new NeutralButtonListener(this, callback));
      }

    }

    builder.show();

    // Always returns 0 at once; the chosen button reaches callback later through the listeners.
    return 0;
  }

  public final void displayDatePicker(String callback, String date) {
    menuManager.controls.runOnUIThread(new DatePickerStarter(this, callback, date));
  }

  public final void displayTimePicker(String callback, String time) {
    menuManager.controls.runOnUIThread(new ShowTimePickerTask(this, callback, time));
  }
  public final void flurryEvent(String event) {
    // Nothing is sent until setJadProp has stored an analytics key; collected parameters stay in
    // the map until then. When parameters are present, they go with the event in one call and are
    // then cleared, so each batch belongs to a single event. Otherwise only the event name is
    // passed.
    if (this.flurryApiKey != null) {
      if (this.flurryParams.size() > 0) {
        FlurryAgent.a(event, this.flurryParams);
        this.flurryParams.clear();
      } else {
        FlurryAgent.d(event);
      }
    }
  }

  public final void flurryEventParamAdd(String key, String value) {
    this.flurryParams.put(key, value);
  }

  public final void flurryEventParamReset() {
    this.flurryParams.clear();
  }

  public final boolean garbageCollect() {
    // Only asks the runtime to collect garbage; the result is always true.
    Runtime.getRuntime().gc();
    return true;
  }

  public final String getAppState() {
    return appState;
  }

  public final String getDeviceID() {
    return ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
  }

  public final void getHostedVersion(String callback)  {
    new HostedVersionFetcher(this, callback).start();
  }

  public final String getID() {
    String id = null;
    // The prefs and editor fields are looked up again on every call.
    this.prefs = this.context.getSharedPreferences("Grapple", Context.MODE_PRIVATE);
    this.prefsEditor = this.prefs.edit();
    id = this.prefs.getString("id", "none");
    // When no id is stored yet, a 32-character hex id is made and committed synchronously, so
    // later calls return the same value. A stored value equal to the sentinel "none" would also be
    // replaced.
    if (id.compareTo("none") == 0) {
      id = "";
      for (int i = 0; i < 32; ++i) {
        id = id + HEX_DIGITS[new Random().nextInt(HEX_DIGITS.length)];
      }
      this.prefsEditor.putString("id", id);
      this.prefsEditor.commit();
    }
    return id;
  }

  public final String getImageDimensions(String asset)  {
    InputStream stream = null;

    BitmapFactory.Options options = new BitmapFactory.Options();

    // Decoding with inJustDecodeBounds fills in only the size, without loading pixels.
    options.inJustDecodeBounds = true;
    try {
      stream = this.context.getAssets().open(asset);
      BitmapFactory.decodeStream(stream, null, options); } catch (IOException e) {
      // If the asset cannot be opened or read, the size is reported as 0 by 0.
      options.outWidth = 0;
      options.outHeight = 0;
    }
    if (stream != null)
      try {
        stream.close();
      }
      catch (IOException e) {
      }
    // Returns object text for the script; for example, a 640x480 image gives {width:640,
    // height:480}.
    return "{width:" + options.outWidth + ", height:" + options.outHeight + "}"; }

  @Override
  public final int[] getIntentRequestCodes() {
    return new int[] { INTENT_REQUEST_CODE };
  }

  @Override
  public final String getJSInterfaceName() {
    return JS_INTERFACE_NAME;
  }

  public final String getJadProp(String key)  {
    // Returns null for a key that was never set. Keys are matched by exact case.
    return ((String)this.jadProps.get(key));
  }

  public final String getLanguage() {
    // The language and region names are given in the default locale's own language, for example
    // English.
    return Locale.getDefault().getDisplayLanguage(); }

  public final String getRegion() {
    return Locale.getDefault().getDisplayCountry();
  }

  public final int getResourceURL(String url, String id, String onComplete)
  {
    ResourceCache cache = getCache();

    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    int index = url.indexOf(path);
    if (!((path.equals("")) || (index == -1))) {
      url = url.substring(0, index) + Uri.encode(path, "/") + url.substring(path.length() + index);
    }

    cache.requestResource(url, id, onComplete);

    // Returns 0 at once; the outcome reaches onComplete through the cache.
    return 0;
  }

  public final int getResourceURLSize(String url, String id, String onComplete) {
    getCache().reportCachedSize(url, id, onComplete);
    // Returns 0 at once; the size is reported to onComplete by the cache.
    return 0;
  }

  public final String getShakeType() {
    return this.shakeType; }

  public final long get_freeMemory() {
    // A collection is requested first, so the figure, in bytes, is taken after it.
    Runtime.getRuntime().gc();
    return Runtime.getRuntime().freeMemory();
  }

  public final long get_totalMemory() {
    Runtime.getRuntime().gc();
    return Runtime.getRuntime().totalMemory();
  }

  public final void invokeUrlLaunchAppCallback(Uri uri)
  {
    // Nothing is built unless a launch callback name has been set.
    if ((urlLaunchCallback == null) || (urlLaunchCallback.length() <= 0))
      return;
    String host = escapeScript(uri.getHost());
    List pathSegments = uri.getPathSegments();
    String query = uri.getQuery();
    String[] keyValuePairs = (query == null) ? new String[0] : query.split("&");
    query = "{";
    for (int n = 0; n < keyValuePairs.length; n++) {
      // Each pair is split at "="; only the first two pieces are used, so "a=b=c" yields 'a':"b",
      // and a pair without a value, such as "a" or "a=", yields 'a':"".
      String[] keyAndValue = keyValuePairs[n].split("=");
      query = query + "'" + escapeScript(keyAndValue[0]) + "':\"" + escapeScript(keyAndValue.length > 1 ? keyAndValue[1] : "") + "\",";
    }
    // The comma after the last pair is removed; a URL with no query gives {}.
    if (query.endsWith(",")) {
      query = query.substring(0, query.length() - 1);
    }
    query = query + "}";
    String url = escapeScript(uri.toString());
    String data = "{'host':\"" + host + "\",'path':\"" + escapeScript(String.valueOf(pathSegments)) + "\",'query':" + query + ",'url':\"" + url + "\"}";
    WebShell.runScript(urlLaunchCallback, data);
  }

  public final boolean isConnected(String type) {
    ConnectivityManager manager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Any string other than "WIFI" (case-sensitive) checks mobile.
    NetworkInfo info = type.equals(NETWORK_WIFI) ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    // Only a fully CONNECTED state counts, so a connection that is still being set up reports
    // false.
    return ((info != null) && (info.getState() == NetworkInfo.State.CONNECTED)); }

  public final boolean isDataRoaming() {
    ConnectivityManager manager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo info = manager.getActiveNetworkInfo();
    // With no active network, this reports false rather than throwing.
    return ((info == null) ? false : info.isRoaming());
  }

  public final boolean isVoiceRoaming() {
    TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager.isNetworkRoaming();
  }

  @Override
  public final void pause() {
    // The state is set before the callback runs, so a callback that calls getAppState sees PAUSED.
    setAppState(STATE_PAUSED);
    notifyStateChanged();

    unregisterShakeSensor();
  }

  @Override
  public final void process(int requestCode, int resultCode, Intent data) {
    // requestCode, resultCode and data are not read; the callback receives whatever lastResult
    // holds. showResource sets it to the URL on launch, or to "No viewer" or "Invalid Url", and
    // calls this method directly in the last two cases.
    if (this.resultCallback != null) {
      WebShell.runScript(this.resultCallback, "\"" + this.lastResult + "\"");
    }
  }

  public final void requestRepaint() {
  }

  @Override
  public final void resume() {
    setAppState(STATE_STARTED);
    notifyStateChanged();

    // This only registers when setShakeListener has already created a listener.
    registerShakeSensor();
  }

  public final void setBackgroundColor(String color) {
    menuManager.controls.runOnUIThread(new BackgroundColorTask(this, color));
  }

  public final void setDetectShakeType(String type)
  {
    // The string "none" releases the sensor, and any other string registers it. For an axis name
    // that updateShakeType does not recognise, the sensor stays on but the direction stays "none".
    if (type.equals(SHAKE_NONE))
      unregisterShakeSensor();
    else {
      registerShakeSensor();
    }

    this.detectShakeType = type;
  }

  public final void setJadProp(String key, String value)
  {
    // The key is matched without regard to case here, but it is stored under the exact key given,
    // so getJadProp must use the same case.
    if (key.equalsIgnoreCase("Flurry-API-Key")) {
      FlurryAgent.b(false);
      FlurryAgent.b(this.context, value);

      this.flurryApiKey = value;
    }

    this.jadProps.put(key, value);
  }

  public final void setShakeListener(String callback) {
    // This only creates the listener; it starts receiving readings on the next resume or on a
    // setDetectShakeType call with an axis.
    this.shakeCallback = callback;
    this.shakeListener = new ShakeSensorListener(this);
  }

  public final void setStateListener(String callback) {
    this.stateCallback = callback;
  }

  public final void setUrlLaunchCallback(String callback)  {
    urlLaunchCallback = callback;
  }

  public final void showResource(String url, String id, String onComplete, String mimeType)
  {
    // The callback is stored first, so the "No viewer" and "Invalid Url" outcomes below reach it
    // through process.
    this.resultCallback = onComplete;
    ResourceCache cache = getCache();

    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    int index = url.indexOf(path);
    if (!((path.equals("")) || (index == -1))) {
      url = url.substring(0, index) + Uri.encode(path, "/") + url.substring(path.length() + index);
    }

    if (mimeType.equals("")) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
      mimeType = (mimeType == null) ? "media/*" : mimeType;

    }

    Uri resolvedUri = cache.resolveUri(url, id, onComplete);
    // The cache returns null when it cannot give a Uri for the URL; that case is reported as
    // Invalid Url.
    if (resolvedUri != null)
    {
      this.lastResult = url;

      PackageManager packageManager = this.context.getPackageManager();

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setType(mimeType);
      // Queries by type alone, before the data Uri is attached. The launch uses the request code
      // listed by getIntentRequestCodes.
      List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      if (list.size() > 0) {
        intent.setDataAndType(resolvedUri, mimeType);
        try {
          ((Activity)this.context).startActivityForResult(intent, INTENT_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e) {
          // In this case only a toast is shown; process is not called from here.
          Toast.makeText(this.context, "There are no viewer supported for type: " + mimeType + " installed.", Toast.LENGTH_SHORT).show();
        }

      }
      else
      {
        this.lastResult = "No viewer";
        process(INTENT_REQUEST_CODE, Activity.RESULT_CANCELED, null);
      }
    } else {
      this.lastResult = "Invalid Url";

      process(INTENT_REQUEST_CODE, Activity.RESULT_CANCELED, null);
    }
  }

  public final void toConsole(String message) {
    // Logs at debug level, tagged with the activity class's name.
    Log.d(GrappleActivity.class.getName(), message);
  }
}
