package jp.obtarel.sakasho.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BillingManager;
import unnamed.LoginManager;
import unnamed.PushNotification;
import unnamed.ResponseCallbacks;
import unnamed.ServerApi;

/**
 * The SDK's hub: its settings, threads, current activity, call ids and local storage. The app
 * starts it once with initialize.
 */
public final class SakashoSystem {
  private static final String SETTING = "jp.obtarel.sakasho.";
  private static final String STORE = "sakasho";
  private static final String GAME_STORE = "sakasho.game.";
  private static final String ACTIVE_GAME_ID = "sakasho_active_game_id";
  private static final String GAME_IDS = "sakasho_game_ids";

  private static final AtomicInteger ids = new AtomicInteger();
  private static final Logger logger = Logger.getLogger("Sakasho");
  private static Handler mainHandler;
  private static Handler requestHandler;
  private static Context context;
  private static Activity activity;
  private static String gameId;
  private static String webBaseUrl;
  private static boolean debug;
  private static boolean mobage;
  private static JSONObject deviceData;
  private static JSONObject session;

  private SakashoSystem() {
  }

  /**
   * The app's one start call: reads the SDK's settings from the manifest's meta-data, then starts
   * the request pipeline with the bundled keystore, the web page parameters, billing and, under
   * Mobage, the login manager.
   */
  public static void initialize(final Activity startActivity) {
    activity = startActivity;
    context = startActivity.getApplicationContext();
    mainHandler = new Handler(Looper.getMainLooper());
    if (requestHandler == null || !requestHandler.getLooper().getThread().isAlive()) {
      HandlerThread thread = new HandlerThread("sakasho-request");
      thread.start();
      requestHandler = new Handler(thread.getLooper());
    }
    ApplicationInfo info;
    try {
      info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    Bundle meta = info.metaData == null ? new Bundle() : info.metaData;
    gameId = String.valueOf(meta.get(SETTING + "GAME_ID"));
    webBaseUrl = meta.getString(SETTING + "WEB_URL");
    mobage = meta.getBoolean(SETTING + "DEPENDS_ON_MOBAGE");
    debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    deviceData = new JSONObject();
    try {
      deviceData.put("uiid", uiid());
      deviceData.put("os", "android");
      deviceData.put("os_version", Build.VERSION.RELEASE);
      deviceData.put("model_name", Build.MODEL);
      deviceData.put("app_version", getAppVersionName(startActivity));
      SakashoRequest.initialize(context, gameId, meta.getString(SETTING + "CLIENT_NAME"),
          deviceData, meta.getString(SETTING + "SERVER_URL"), readAsset("sakasho.bks"));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    } catch (IOException e) {
      throw new IllegalStateException("The bundled keystore can't be read", e);
    }
    ServerApi.updateQueryParams(startActivity);
    BillingManager.initialize(context);
    if (mobage) {
      LoginManager.init();
      LoginManager.initPlatform();
    }
  }

  private static String uiid() {
    String value = getSavedValue("sakasho_uiid");
    if (value == null) {
      value = UUID.randomUUID().toString();
      saveValue(context, "sakasho_uiid", value);
    }
    return value;
  }

  private static byte[] readAsset(String name) throws IOException {
    InputStream in = context.getAssets().open(name);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  // ---- build and platform flags ----

  /** Whether the app is a debuggable build. */
  public static boolean isDebugBuild() {
    return debug;
  }

  /** Whether logins and payments go through Mobage, from the DEPENDS_ON_MOBAGE setting. */
  public static boolean dependsOnMobage() {
    return mobage;
  }

  /** Whether the game engine is Unity; this app's engine is not. */
  public static boolean isOnUnity() {
    return false;
  }

  // ---- threads ----

  /** Runs a request's work on the request thread. */
  public static void enqueueRequest(Runnable r) {
    requestHandler.post(r);
  }

  /** Runs r on the main thread, or on the request thread when toMain is false. */
  public static void post(Runnable r, boolean toMain) {
    (toMain ? mainHandler : requestHandler).post(r);
  }

  /** Runs r on the main thread later. */
  public static void postRunnable(Runnable r) {
    mainHandler.post(r);
  }

  /** Hands a result for the game engine over on the engine's thread, here the main thread. */
  public static void dispatchToPlatform(Runnable r, boolean toMain) {
    post(r, toMain);
  }

  /** Runs r on the main thread: now when called there, else later. */
  public static void runOnUiThread(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      mainHandler.post(r);
    }
  }

  /** The main thread's handler. */
  public static Handler getMainHandler() {
    return mainHandler;
  }

  /** The handler that results for Java callbacks are posted to: the main thread's. */
  public static Handler getCallbackHandler() {
    return mainHandler;
  }

  /** The request thread's handler. */
  public static Handler getHandler() {
    return requestHandler;
  }

  // ---- the current activity ----

  /** The activity the SDK was started from. */
  public static Activity getCurrentActivity() {
    return activity;
  }

  // ---- ids ----

  /** A new id for one API call. */
  public static int nextRequestId() {
    return ids.incrementAndGet();
  }

  // ---- local storage: one store per game id, and the active game id ----

  private static SharedPreferences store() {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  private static SharedPreferences gameStore(String game) {
    return context.getSharedPreferences(GAME_STORE + game, Context.MODE_PRIVATE);
  }

  /** The active game id the server last gave, or the app's own game id before that. */
  public static String getGameId() {
    String active = getActiveGameId();
    return active != null ? active : gameId;
  }

  /** The game ids to send tokens of: the given one, or every game id stored when it is "". */
  public static List<String> getGameIds(String game) {
    if (game.length() > 0) {
      return Arrays.asList(game);
    }
    String known = store().getString(GAME_IDS, "");
    return known.length() == 0 ? new ArrayList<String>() : Arrays.asList(known.split(","));
  }

  /** The active game id the server last gave, or null. */
  public static String getActiveGameId() {
    return store().getString(ACTIVE_GAME_ID, null);
  }

  /** Sets the active game id. */
  public static void setActiveGameId(String activeGameId) {
    store().edit().putString(ACTIVE_GAME_ID, activeGameId).commit();
  }

  /** The store of the active game. */
  public static SharedPreferences getGameStore() {
    return gameStore(getGameId());
  }

  /** A value of a game. */
  public static String getSetting(String game, String key) {
    return gameStore(game).getString(key, null);
  }

  /** Stores a value for a game; null removes it. */
  public static boolean putSetting(String game, String key, String value) {
    String known = store().getString(GAME_IDS, "");
    if (!Arrays.asList(known.split(",")).contains(game)) {
      store().edit().putString(GAME_IDS, known.length() == 0 ? game : known + "," + game).commit();
    }
    return gameStore(game).edit().putString(key, value).commit();
  }

  /** Removes a value of a game. */
  public static boolean removeSetting(String game, String key) {
    return gameStore(game).edit().remove(key).commit();
  }

  /** A new device name. */
  public static String newDeviceName() {
    return UUID.randomUUID().toString();
  }

  // ---- saved values (the device's) and settings (the active game's) ----

  public static String getSavedValue(String key) {
    return store().getString(key, null);
  }

  public static boolean saveValue(Context context, String key, String value) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString(key, value)
        .commit();
  }

  public static boolean checkSavedValue(String key) {
    return store().contains(key);
  }

  /** A value of the active game. */
  public static String getSetting(String key) {
    return getSetting(getGameId(), key);
  }

  /** Stores a value for the active game. */
  public static boolean putSetting(String key, String value) {
    return putSetting(getGameId(), key, value);
  }

  /** Removes a value of the active game. */
  public static boolean removeSetting(String key) {
    return removeSetting(getGameId(), key);
  }

  /** Whether a game has the setting. */
  public static boolean checkSetting(String game, String key) {
    return getSetting(game, key) != null;
  }

  // ---- the session ----

  /** Applies a new session's settings: push registration and the billing key take their parts. */
  public static void applySessionSettings(JSONObject settings) throws JSONException {
    setSession(settings);
    ResponseCallbacks.JsonCallback push = PushNotification.createSenderIdCallback();
    if (push != null) {
      push.onSuccess(settings);
    }
    ResponseCallbacks.JsonCallback billing = BillingManager.createPublicKeyCallback();
    if (billing != null) {
      billing.onSuccess(settings);
    }
  }

  /** Keeps the settings of the current session; null when there is none. */
  public static void setSession(JSONObject settings) {
    session = settings;
  }

  /** Drops the responses cached under the session being closed. */
  public static void clearResponseCache() {
    unnamed.ResponseCache.instance.clear();
  }

  /** Notes a call that was cancelled and reports nothing. */
  public static void onApiCallCancelled() {
    logger.fine("API call cancelled");
  }

  public static String getWebBaseUrl() {
    return webBaseUrl;
  }

  public static JSONObject getDeviceData() {
    return deviceData;
  }

  public static String getAppVersionName(Activity activity) {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
