/*
 * Connects a game page running in an Android WebView to native services. The page calls the
 * @JavascriptInterface methods. Results go back by running JavaScript that calls named handlers on
 * the page's platform object. Interface methods run off the main thread, so most of them post
 * their work through a main-looper Handler, and every reply is built by prepareJSONArguments and
 * run by execJS. The class covers Facebook and Google sign-in data, a WebSocket link through
 * WSCommunicator, Play Billing through an inner listener, AdMob ads, settings, sharing and
 * notifications. Two volatile flags hold lifecycle state: initialized gates events sent to the
 * page, and started records that the page asked to be shown.
 */
package com.briberia.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.briberia.mobile.billing.BillingListener;
import com.briberia.mobile.consent.ConsentState;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CommunicatorListener so that the WSCommunicator created in the constructor, with this
 * bridge as its listener, reports socket events back through onOpen, onMessage and onError.
 */
public class JSBridge implements CommunicatorListener {

    /**
     * 24*60*60*1000 is 86,400,000 ms. loadFBProfile multiplies it by seven for the profile cache
     * age limit, which gives 604,800,000 ms.
     */
    private static final long MILLISECONDS_PER_DAY = 24*60*60*1000;

    private final GameActivity gameActivity;
    private final Handler handler;
    private final WSCommunicator communicator;
    private final BillingListenerImpl billingListener;

    private final WebView webView;
    private final String androidSideName;
    private final String jsSideName;

    /**
     * reset() runs before the final fields are assigned, so communicator is still null at that
     * point and its disconnect is skipped. The Handler is bound to the activity's main looper,
     * because WebView calls must run on that thread.
     */
    public JSBridge(GameActivity gameActivity, WebView webView, String androidSideName, String jsSideName) {
        reset();
        this.webView = webView;
        this.androidSideName = androidSideName;
        this.jsSideName = jsSideName;
        this.gameActivity = gameActivity;
        this.handler = new Handler(gameActivity.getMainLooper());
        this.communicator = new WSCommunicator(this);
        this.billingListener = new BillingListenerImpl();
    }

    /**
     * Set by onInitialized from the page. While it is false, back presses log off instead of
     * reaching the page, and pause, resume and consent events are dropped. It is volatile because
     * it is written on the JavaScript interface thread and read on the main thread.
     */
    private volatile boolean initialized = false;
    /**
     * Set when the page calls onStarted and read through isStarted. Only reset clears it.
     */
    private volatile boolean started = false;

    /**
     * Returns the bridge to its state before any page has loaded. It clears both flags and the
     * cached Facebook profile, so the next loadFBProfile queries the Graph API again, and it
     * closes any open socket.
     */
    public void reset() {
        initialized = false;
        started = false;
        fbImageUrl = null;
        fbEmail = null;
        fbProfileLoaded = false;
        fbProfileLoadingDate = null;
        if(communicator != null) {
            communicator.disconnect();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * After this call BillingListenerImpl drops every billing callback. No shown code clears the
     * flag again.
     */
    public void stopBillingListener() {
        billingListener.stop();
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public String getJSSideName() {
        return jsSideName;
    }

    /**
     * Posts the call to the main looper. This is for callers on other threads, such as billing
     * callbacks and the JavaScript interface thread.
     */
    private void callJSPlatformFunctionInUIThread(String functionName, String...args) {
        handler.post(() -> callJSPlatformFunction(functionName, args));
    }

    /**
     * Builds an expression that looks up functionName on the page's platform instance by bracket
     * access and calls it with the quoted arguments. It must run on the main thread because it
     * ends in WebView.loadUrl.
     */
    private void callJSPlatformFunction(String functionName, String...args) {
        execJS("cardmaster.Platform.instance[\"" + functionName + "\"](" + prepareJSONArguments(args) + ")");
    }

    /**
     * Turns args into a JavaScript argument list. Each non-null value becomes a single-quoted
     * literal and null becomes the bare word null. For the values it's, null and a\b the result is
     * 'it\'s',null,'a\\b'. A null or empty array gives an empty string, so the handler is called
     * with no arguments.
     */
    private static String prepareJSONArguments(String[] args) {
        final StringBuilder sb = new StringBuilder();
        if(args != null) {
            for (int i = 0; i < args.length; ++i) {
                String arg = args[i];
                if (arg != null) {
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again. replaceAll treats its replacement
                    // specially, so the four source backslashes put one literal backslash before
                    // each quote. Newlines and carriage returns are escaped because a raw line
                    // break would end the string literal.
                    sb.append("'").append(arg.replace("\\", "\\\\").replaceAll("'", "\\\\'")
                            .replace("\n", "\\n").replace("\r", "\\r")).append("'");
                } else {
                    sb.append("null");
                }
                if (i < args.length - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Overload for handlers that take no arguments. The empty array produces an empty argument
     * list.
     */
    private void callJSPlatformServerInterfaceFunction(String functionName) {
        callJSPlatformServerInterfaceFunction(functionName, new String[0]);
    }

    /**
     * Same as callJSPlatformFunction, but it targets the nested server interface object, which
     * receives the socket events.
     */
    private void callJSPlatformServerInterfaceFunction(String functionName, String...args) {
        execJS("cardmaster.Platform.instance.serverInterface.serverInterface[\"" + functionName + "\"](" + prepareJSONArguments(args) + ")");
    }

    /**
     * Holds the most recent script given to the WebView, including its javascript: prefix. The
     * page reads it back with getLastJSCommand.
     */
    private String lastJSCommand = null;

    /**
     * Runs the script by loading a javascript: URL. The command is recorded before loading, so it
     * is available even when loading throws. Any exception is logged and a reload of the activity
     * is posted instead of being rethrown.
     */
    private void execJS(String js) {
        try {
            Log.d("briberia", "executing javascript");
            String command = lastJSCommand = "javascript:" + js;
            webView.loadUrl(command);
        } catch (Exception e) {
            Log.d("briberia", "Error executing js. Reloading", e);
            gameActivity.log(2, "Error executing js: " + js);
            handler.post(gameActivity::reload);
        }
    }

    public String getAndroidSideName() {
        return androidSideName;
    }

    /**
     * Before the page reports initialization there is no page handler to ask, so back leaves the
     * game through logOff without force.
     */
    public void onBackPressed() {
        if (initialized) {
            callJSPlatformFunction("onExitRequested");
        } else {
            logOff(false);
        }
    }

    /**
     * Forwarded only after initialization. Earlier events are dropped, not queued. onResumed
     * follows the same rule.
     */
    public void onPaused() {
        if (initialized) {
            callJSPlatformFunction("onPaused");
        }
    }

    public void onResumed() {
        if (initialized) {
            callJSPlatformFunction("onResumed");
        }
    }

    /**
     * The three game request results are posted to the main thread, so they can be called from any
     * thread. The senderId lets the page match a result to its request.
     */
    public void onGameRequestError(String senderId) {
        handler.post(() -> callJSPlatformFunction("onGameRequestError", senderId));
    }

    /**
     * Recipients are joined into one comma-separated string: the ids 1 and 2 become "1,2", and an
     * empty list gives an empty string.
     */
    public void onGameRequestSuccess(String senderId, List<String> recipients) {
        handler.post(() -> {
            String s = TextUtils.join(",", recipients);
            callJSPlatformFunction("onGameRequestSuccess", senderId, s);
        });
    }

    public void onGameRequestCanceled() {
        handler.post(() -> callJSPlatformFunction("onGameRequestCanceled"));
    }

    /**
     * Extras cached from the last successful Graph request in loadFBProfile. onFBProfileLoaded
     * merges them into the profile JSON.
     */
    private String fbEmail;
    private String fbImageUrl;
    /**
     * Cache validity: the flag marks a completed fetch and the date records when it happened.
     * loadFBProfile reuses the cache for seven days.
     */
    private volatile boolean fbProfileLoaded;
    private volatile Date fbProfileLoadingDate;

    /**
     * Combines the SDK's current Profile with the cached email and picture URL and sends the
     * result to the page on the main thread. If there is no current profile, the resulting
     * exception is caught and reported to the page as a profile load error.
     */
    private void onFBProfileLoaded() {
        try {
            JSONObject jsonObject = new JSONObject();
            Profile profile = Profile.getCurrentProfile();
            jsonObject.put("fbId", profile.getId());
            jsonObject.put("firstName", profile.getFirstName());
            jsonObject.put("middleName", profile.getMiddleName());
            jsonObject.put("lastName", profile.getLastName());
            jsonObject.put("fullName", profile.getName());
            jsonObject.put("eMail", fbEmail);
            jsonObject.put("imageUrl", fbImageUrl);
            jsonObject.put("locale", Prefs.getLocale());
            // Raw UTC offset in whole hours, truncated by integer division. For example, a raw
            // offset of 19,800,000 ms gives 5. Daylight saving is not included. getLoginData and
            // loadGoogleProfile compute it the same way.
            jsonObject.put("timezone", TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
            callJSPlatformFunction("onFBProfileLoaded", jsonObject.toString());
        } catch (Exception e) {
            Log.d("briberia", "Error in onFBProfileLoaded", e);
            handler.post(() -> callJSPlatformFunction("onFBProfileLoadError", e.getMessage()));
        }
    }

    /**
     * On success it sends the data access expiry in epoch milliseconds, plus JSON arrays of the
     * newly granted and newly denied permissions. Without a result, the error text is the
     * exception's message, or "cancelled" when there is no exception. The error branch calls the
     * page directly, so that path expects the main thread.
     */
    public void onFBReauthorizeDataAccess(LoginResult loginResult, FacebookException exception) {
        if(loginResult != null) {
            callJSPlatformFunctionInUIThread("onFBDataAccessReauthorized", String.valueOf(loginResult.getAccessToken().getDataAccessExpirationTime().getTime()), stringsToJsonArray(loginResult.getRecentlyGrantedPermissions()).toString(), stringsToJsonArray(loginResult.getRecentlyDeniedPermissions()).toString());
        } else {
            callJSPlatformFunction("onFBDataAccessReauthorizeError", exception != null ? exception.getMessage() : "cancelled");
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void exit() {
        // Sends the app to the background by starting the home screen in a new task. The activity
        // itself is not finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gameActivity.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logOff(boolean force) {
        // Returns to MainActivity with the LOG_OFF and force extras. CLEAR_TOP removes the
        // activities above an existing MainActivity in the task. stopLoading is posted because
        // this method is also called on the JavaScript interface thread.
        Log.d("briberia", "logging off");
        Intent intent = new Intent(gameActivity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LOG_OFF", true);
        intent.putExtra("force", force);
        handler.post(gameActivity::stopLoading);
        gameActivity.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void log(String message) {
        Log.d("briberia", message);
    }

    @SuppressWarnings("unused")
    @Override
    @JavascriptInterface
    public String toString() {
        // Also exposed to the page, so the page can call it on the bridge object to see which
        // native side it is talking to.
        return "Hello, I am " + getAndroidSideName();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isFBLoggedIn() {
        // Logged in means a current token exists and has not expired. The token and permission
        // getters below apply the same test and return null, or -1, when it fails.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isGoogleLoggedIn() {
        // Only checks that this device has a last signed-in account. The account's tokens are not
        // checked.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(gameActivity.getApplicationContext());
        return account != null;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isFBAvailable() {
        return gameActivity.isFbLogin();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFBAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired() ? accessToken.getToken() : null;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFBUserId() {
        // Returns null when the SDK holds no profile. The access token is not checked here.
        Profile profile = Profile.getCurrentProfile();
        return profile != null ? profile.getId() : null;
    }

    /**
     * Copies the strings into a JSON array in the collection's iteration order. The collection
     * itself must not be null.
     */
    private JSONArray stringsToJsonArray(Collection<String> strings) {
        JSONArray jsonArray = new JSONArray();
        for(String s : strings) {
            jsonArray.put(s);
        }
        return jsonArray;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAllFBPermissions() {
        // Returns one array of permission/status objects listing granted, then declined, then
        // expired permissions. A JSON error stops the filling, and the partial array is still
        // returned. null means there is no valid token.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null && !accessToken.isExpired()) {
            JSONArray jsonArray = new JSONArray();
            try {
                for(String perm : accessToken.getPermissions()) {
                    JSONObject permissionJson = new JSONObject();
                    permissionJson.put("permission", perm);
                    permissionJson.put("status", "granted");
                    jsonArray.put(permissionJson);
                }
                for(String perm : accessToken.getDeclinedPermissions()) {
                    JSONObject permissionJson = new JSONObject();
                    permissionJson.put("permission", perm);
                    permissionJson.put("status", "declined");
                    jsonArray.put(permissionJson);
                }
                for(String perm : accessToken.getExpiredPermissions()) {
                    JSONObject permissionJson = new JSONObject();
                    permissionJson.put("permission", perm);
                    permissionJson.put("status", "expired");
                    jsonArray.put(permissionJson);
                }
            } catch (JSONException e) {
               //ignore
            }
            return jsonArray.toString();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFBPermissions() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null && !accessToken.isExpired()) {
            return stringsToJsonArray(accessToken.getPermissions()).toString();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFBDeclinedPermissions() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null && !accessToken.isExpired()) {
            return stringsToJsonArray(accessToken.getDeclinedPermissions()).toString();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFBExpiredPermissions() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null && !accessToken.isExpired()) {
            return stringsToJsonArray(accessToken.getExpiredPermissions()).toString();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public long getFBDataAccessExpirationTime() {
        // Epoch milliseconds of the data access expiry. It returns -1 when there is no valid
        // token, because a primitive long cannot carry null.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null && !accessToken.isExpired()) {
            return accessToken.getDataAccessExpirationTime().getTime();
        } else {
            return -1;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void reauthorizeFBDataAccess() {
        gameActivity.reauthorizeFBDataAccess();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isGoogleAvailable() {
        return gameActivity.isGoogleLogin();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getClientInfo() {
        // Builds a description of the device for the page. A JSON error leaves out the remaining
        // keys instead of failing. DEVICE_ID is the same value as getDeviceId. SCREEN_RESOLUTION
        // uses the WxH string from getScreenResolution, and OS_VERSION is the API level number.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DEVICE_ID", Prefs.getInstance(gameActivity.getApplicationContext()).getUniqueId());
            jsonObject.put("BRAND", Build.BRAND);
            jsonObject.put("MANUFACTURER", Build.MANUFACTURER);
            jsonObject.put("MODEL", Build.MODEL);
            jsonObject.put("PRODUCT", Build.PRODUCT);
            jsonObject.put("DEVICE", Build.DEVICE);
            jsonObject.put("DISPLAY_MODEL", Build.DISPLAY);
            jsonObject.put("SCREEN_RESOLUTION", getScreenResolution());
            jsonObject.put("OS_VERSION", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            //ignore this
        }
        return jsonObject.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLoginData() {
        // For plain login, the device's unique id is used as both username and password, firstName
        // is fixed, and registerOnLoginFail is sent as true. For other login kinds the result is
        // an empty object, and any failure also returns {}.
        JSONObject jsonObject = new JSONObject();
        try {
            if (gameActivity.isPlainLogin()) {
                String uniqueId = Prefs.getInstance(gameActivity.getApplicationContext()).getUniqueId();
                jsonObject.put("username", uniqueId);
                jsonObject.put("password", uniqueId);
                jsonObject.put("firstName", "Android");
                jsonObject.put("registerOnLoginFail", true);
                jsonObject.put("locale", Prefs.getLocale());
                jsonObject.put("timezone", TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
            }
        } catch (Exception e) {
            Log.d("briberia", "Error getting login data", e);
            gameActivity.log(2, "Error getting login data: " + e.getMessage());
            return "{}";
        }
        return jsonObject.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getDeviceId() {
        return Prefs.getInstance(gameActivity.getApplicationContext()).getUniqueId();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadGoogleProfile() {
        // Reports the last signed-in Google account to the page on the main thread. Without an
        // account, the user is logged off instead. Only fields already stored on the account are
        // read.
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(gameActivity.getApplicationContext());
        if (acct != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("eMail", acct.getEmail());
                jsonObject.put("id", acct.getId());
                jsonObject.put("idToken", acct.getIdToken());
                jsonObject.put("serverAuthCode", acct.getServerAuthCode());
                jsonObject.put("imageUrl", acct.getPhotoUrl());
                jsonObject.put("firstName", acct.getGivenName());
                jsonObject.put("lastName", acct.getFamilyName());
                jsonObject.put("fullName", acct.getDisplayName());
                jsonObject.put("locale", Prefs.getLocale());
                jsonObject.put("timezone", TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
                handler.post(() -> callJSPlatformFunction("onGoogleProfileLoaded", jsonObject.toString()));
            } catch (Exception e) {
                Log.d("briberia", "Error in loadGoogleProfile", e);
                gameActivity.log(2, "Error in loadGoogleProfile: "+e.getMessage());
                handler.post(() -> callJSPlatformFunction("onGoogleProfileLoadError", e.getMessage()));
            }
        } else {
            logOff(false);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadFBProfile(String fields) {
        // There are three outcomes. If not logged in, the user is logged off. A cached profile
        // younger than seven days is replayed without a request; for example, loaded three days
        // ago, 259,200,000 ms is under 604,800,000 ms. Otherwise a Graph "me" request with the
        // caller's fields runs asynchronously, and its callback fills the cache.
        if(!isFBLoggedIn()) {
            logOff(false);
        } else if (fbProfileLoaded && ((new Date().getTime() - fbProfileLoadingDate.getTime()) < 7 * MILLISECONDS_PER_DAY)) {
            handler.post(this::onFBProfileLoaded);
        } else {
            try {
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                    if (response.getError() == null) {
                            try {
                                // The image URL is reset first, so a response without
                                // picture.data.url clears a stale value instead of keeping it.
                                fbImageUrl = null;
                                if(object.has("picture")) {
                                    JSONObject imageJsonObject = object.getJSONObject("picture");
                                    if (imageJsonObject.has("data")) {
                                        imageJsonObject = imageJsonObject.getJSONObject("data");
                                        if (imageJsonObject.has("url")) {
                                            fbImageUrl = imageJsonObject.getString("url");
                                        }
                                    }
                                }

                                if (object.has("email")) {
                                    fbEmail = object.getString("email");
                                } else {
                                    fbEmail = null;
                                }
                                // The date is stored before the loaded flag. Both are volatile, so
                                // a thread that sees the flag as true also sees a non-null date in
                                // the age check.
                                fbProfileLoadingDate = new Date();
                                fbProfileLoaded = true;
                                handler.post(this::onFBProfileLoaded);
                            } catch (JSONException e) {
                                Log.d("briberia", "Exception parsing facebook response ", e);
                                handler.post(() -> callJSPlatformFunction("onFBProfileLoadError", e.getMessage()));
                            }
                    } else {
                        Log.d("briberia", "Error loading facebook profile " + response.getError().getErrorMessage());
                        handler.post(() -> callJSPlatformFunction("onFBProfileLoadError", response.getError().getErrorMessage()));
                    }
                });
                Bundle parameters = new Bundle();
                // fields goes unchanged into the Graph fields parameter, for example
                // id,name,email,picture. Email and picture are only cached when they are requested
                // and returned.
                parameters.putString("fields", fields);
                request.setParameters(parameters);
                request.executeAsync();
            } catch (Exception e) {
                Log.d("briberia", "Error loading facebook profile ", e);
                gameActivity.log(2, "Error loading facebook profile: "+e.getMessage());
                handler.post(() -> callJSPlatformFunction("onFBProfileLoadError", e.getMessage()));
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateApp() {
        Log.d("briberia","updateApp requested");
        Log.d("briberia", "logging off to update app");
        // Works like logOff, but MainActivity receives the UPDATE_APP extra instead of LOG_OFF and
        // force.
        Intent intent = new Intent(gameActivity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("UPDATE_APP", true);
        handler.post(gameActivity::stopLoading);
        gameActivity.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateClient() {
        Log.d("briberia", "updateClient requested");
        // Both reload paths call reloadClient on the main thread. The flag is true for an update
        // and false for a plain reload.
        handler.post(() -> gameActivity.reloadClient(true));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void reloadClient() {
        Log.d("briberia", "reloadClient requested");
        handler.post(() -> gameActivity.reloadClient(false));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getScreenWidth() {
       // Width and height come from the activity's resolution, while getScreenResolution reads its
       // value through Prefs.
       return gameActivity.getScreenResolution().x;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getScreenHeight() {
        return gameActivity.getScreenResolution().y;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getScreenResolution() {
        Point point = Prefs.getScreenResolution(gameActivity);
        // Formatted as width, the letter x, then height with no spaces, for example 1080x1920.
        return point.x + "x" + point.y;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateStatus(String status) {
        log("Status update: " + status);
        // The status is logged through log() and also shown by the activity on the main thread.
        handler.post(() -> gameActivity.updateStatus(status));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateProgress(int progress) {
        handler.post(() -> gameActivity.updateProgress(progress));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onStarted() {
        // Showing the web view is posted to the main thread, but started is set at once, before
        // that post runs.
        handler.post(gameActivity::showWebView);
        started = true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isGooglePlayStoreAvailable() {
        return gameActivity.isGooglePlayStoreAvailable();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openGooglePlayStore() {
        handler.post(gameActivity::openGooglePlayStore);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getInstallerPackageName() {
        return gameActivity.getInstallerPackageName();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onLoadError(String failingUrl) {
        Log.d("briberia", "onLoadError " + failingUrl);
        // A load failure reported by the page triggers a full reload on the main thread. The URL
        // is only logged.
        handler.post(gameActivity::reload);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void saveSetting(String key, String value) {
        // A failure is logged and not reported back, so the page gets no result either way.
        try {
            Prefs.getInstance(gameActivity.getApplicationContext()).saveSetting(key, value);
        } catch (Exception e) {
            Log.d("briberia", "Error saving setting " + key, e);
            gameActivity.log(2, "Error saving setting "+key+"="+value+": "+e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getSetting(String key, String defaultValue) {
        try {
            // Returns defaultValue both when Prefs holds nothing for the key and when reading
            // fails.
            return Prefs.getInstance(gameActivity.getApplicationContext()).getSetting(key, defaultValue);
        } catch (Exception e) {
            Log.d("briberia", "Error getting setting " + key, e);
            gameActivity.log(2, "Error getting setting "+key+": "+e.getMessage());
        }
        return defaultValue;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getTimezoneOffset() {
        // Raw offset in milliseconds without daylight saving, unlike the whole-hour offset placed
        // in the profile and login JSON.
        return TimeZone.getDefault().getRawOffset();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLocale() {
        return Prefs.getLocale();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String fbGraphApiRequest(String path, String parameters, String method) {
        // Starts an asynchronous Graph request and returns a random UUID at once. Every later
        // onFBRequest callback carries this id, so the page can match the results to this call.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Bundle bundleParams = new Bundle();
        // The page sends the parameters as a JSON object, since the bridge passes no script object.
        if(parameters != null) {
            try {
                JSONObject jsonParameters = new JSONObject(parameters);
                for (Iterator<String> keys = jsonParameters.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns non-string values into text, so a number 10 is sent as "10"
                    // and a nested object as its JSON text.
                    bundleParams.putString(key, jsonParameters.getString(key));
                }
            } catch (JSONException e) {
                // On invalid JSON, the keys copied before the failure are kept and the request
                // still goes out.
                Log.d("briberia", "Invalid fbGraphApiRequest parameters", e);
            }
        }

        // The match ignores case, so "POST" and "post" select POST and "delete" selects DELETE.
        // Anything else, including null, stays GET.
        HttpMethod httpMethod = HttpMethod.GET;
        if("post".equalsIgnoreCase(method)) {
            httpMethod = HttpMethod.POST;
        } else if("delete".equalsIgnoreCase(method)){
            httpMethod = HttpMethod.DELETE;
        }

        String senderId = UUID.randomUUID().toString();

        Log.d("briberia", "Executing fbGraphApiRequest: " + path + " params: " + (parameters == null?"":parameters));

        GraphRequest.Callback callback = graphResponse -> onFBRequestDone(senderId, graphResponse);
        GraphRequest graphRequest = new GraphRequest(accessToken, path, bundleParams, httpMethod, callback);
        graphRequest.executeAsync();
        return senderId;
    }

    /**
     * Runs on the main thread for each page of one request. A page with a next link is sent as a
     * paged response, and the next page is then fetched under the same senderId. The chain ends
     * with onFBRequestDone on the last page or with an error at any step. Responses without a body
     * are reported with code -100 while paging, which ends the chain, and -101 on the last page.
     */
    private void onFBRequestDone(String senderId, GraphResponse response) {
        handler.post(() -> {
            if (response.getError() != null) {
                // Error arguments in order: senderId, error code, message, sub-code and type, with
                // the codes as decimal strings.
                callJSPlatformFunction("onFBRequestError", senderId, String.valueOf(response.getError().getErrorCode()), response.getError().getErrorMessage(), String.valueOf(response.getError().getSubErrorCode()), response.getError().getErrorType());
            } else {
                GraphRequest pagedRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                if (pagedRequest != null) {
                    if (response.getJSONObject() != null) {
                        callJSPlatformFunction("onFBRequestPagedResponse", senderId, response.getJSONObject().toString());
                    } else if (response.getJSONArray() != null) {
                        callJSPlatformFunction("onFBRequestPagedResponse", senderId, response.getJSONArray().toString());
                    } else {
                        callJSPlatformFunction("onFBRequestError", senderId, "-100", "Empty response", "-100", "");
                        return;
                    }
                    // The next request gets a callback that leads back into this method, which is
                    // what continues the paging.
                    pagedRequest.setCallback(graphResponse -> onFBRequestDone(senderId, graphResponse));
                    pagedRequest.executeAsync();
                } else {
                    if (response.getJSONObject() != null) {
                        callJSPlatformFunction("onFBRequestDone", senderId, response.getJSONObject().toString());
                    } else if(response.getJSONArray() != null) {
                        callJSPlatformFunction("onFBRequestDone", senderId, response.getJSONArray().toString());
                    } else {
                        callJSPlatformFunction("onFBRequestError", senderId, "-101", "Empty response", "-101", "");
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onInitialized() {
        // Marks the page as ready. From then on, back presses, pause, resume and consent state are
        // forwarded to it.
        log("game initialized");
        initialized = true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void playSound(int resId, float volume, int repeat) {
        // Errors from the activity's sound playback are logged and swallowed, so they never reach
        // the page.
        try {
            gameActivity.playSound(resId, volume, repeat);
        } catch (Exception e) {
            Log.d("briberia", "Exception playing sound " + resId, e);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Deprecated
    public void stopSound(int soundStreamId){
        gameActivity.stopSound(soundStreamId);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void connect(String url, String subProtocol, String extensions, String headers) {
        // Socket calls go straight to WSCommunicator on the calling thread. Its events come back
        // through onOpen, onMessage and onError below.
        communicator.connect(url, subProtocol, extensions, headers);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void disconnect() {
        communicator.disconnect();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isConnected() {
        return communicator.isConnected();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean sendMessage(String message) {
        return communicator.sendMessage(message);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void subscribeToFcmTopic(String topic) {
        // The returned task is not observed, so the page is not told whether subscribing or
        // unsubscribing worked.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void unsubscribeFromFcmTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getDeviceConfiguration() {
        JSONObject json = new JSONObject();
        try {
            // Reads the system-wide configuration. mcc and mnc are included only when non-zero and
            // are zero-padded to three digits, so 5 becomes 005. colorMode needs API level 26 and
            // is left out below it. A failure leaves out the remaining keys, and the object is
            // still returned.
            Configuration conf = Resources.getSystem().getConfiguration();
            if (conf.mcc > 0) {
                json.put("mcc", String.format(Locale.US, "%03d", conf.mcc));
            }
            if (conf.mnc > 0) {
                json.put("mnc", String.format(Locale.US, "%03d", conf.mnc));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                json.put("colorMode", conf.colorMode);
            }
            json.put("densityDpi", conf.densityDpi);
            json.put("orientation", conf.orientation);
            json.put("uiMode", conf.uiMode);
            json.put("keyboard", conf.keyboard);
            json.put("keyboardHidden", conf.keyboardHidden);
            json.put("hardKeyboardHidden", conf.hardKeyboardHidden);
            json.put("navigation", conf.navigation);
            json.put("navigationHidden", conf.navigationHidden);
            json.put("screenHeightDp", conf.screenHeightDp);
            json.put("screenWidthDp", conf.screenWidthDp);
            json.put("screenLayout", conf.screenLayout);
            json.put("fontScale", conf.fontScale);
            json.put("touchscreen", conf.touchscreen);
            json.put("smallestScreenWidthDp", conf.smallestScreenWidthDp);
        } catch (Exception e) {
            Log.d("briberia", "Error getting device configuration", e);
            gameActivity.log(2, "Error getting device configuration: "+e.getMessage());
        }
        return json.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void share(String shareId, String services, String title, String text, String link, String subject, String dialogTitle, String imageUrl) {
        // The page's arguments are reordered for the activity's share call, and the MIME type is
        // fixed to text/plain. services is not passed on. The outcome arrives later through
        // onShareResult.
        handler.post(() -> gameActivity.share(dialogTitle, "text/plain", subject, text, link, imageUrl, title, shareId));
    }

    public void onShareResult(String shareId, String serviceName, String error) {
        // Posted to the main thread, so the activity can report the result from any thread.
        handler.post(() -> callJSPlatformFunction("onShareResult", shareId, serviceName, error));
    }



    /**
     * Each socket callback posts to the main thread before calling the server interface handler,
     * so WSCommunicator can call them from any thread.
     */
    @Override
    public void onMessage(String message) {
        handler.post(() -> callJSPlatformServerInterfaceFunction("onMessage", message));
    }

    @Override
    public void onOpen() {
        handler.post(() -> callJSPlatformServerInterfaceFunction("onOpen"));
    }

    @Override
    public void onError(String error) {
        handler.post(() -> callJSPlatformServerInterfaceFunction("onError", error));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int isGooglePlayServicesAvailable() {
        // Returns the GoogleApiAvailability result code as an int, where 0 is
        // ConnectionResult.SUCCESS.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(gameActivity.getApplicationContext());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int isGooglePlayServicesVersionAvailable(int minApkVersion) {
        // Same check, but it also requires Play services at version minApkVersion or later.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(gameActivity.getApplicationContext(), minApkVersion);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void makeGooglePlayServicesAvailable() {
        // May show a system dialog, so it runs on the main thread with the activity as its host.
        handler.post(() -> GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(gameActivity));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isBillingReady() {
        // Read directly on the calling thread, unlike the billing actions below, which are posted.
        return gameActivity.getBillingManager().isReady();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getBillingStatus() {
        // The status is serialized by the inner listener's toJson.
        return billingListener.toJson(gameActivity.getBillingManager().getStatus());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void connectBillingService() {
        handler.post(() -> gameActivity.getBillingManager().connect());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void disconnectBillingService() {
        handler.post(() -> gameActivity.getBillingManager().disconnect());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Deprecated
    public void acknowledgePurchase(String token, String senderId) {
        // The page passes the token first and BillingManager takes senderId first. consumeAsync
        // below swaps them the same way.
        handler.post(() -> gameActivity.getBillingManager().acknowledgePurchase(senderId, token));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void consumeAsync(String token, String senderId) {
        handler.post(() -> gameActivity.getBillingManager().consumeAsync(senderId, token));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBillingFlowV2(String productId, String billingTypeName, String oldPurchaseToken, String accountId, String profileId, String offerToken, String senderId, Integer replacementModeId) {
        // Arguments are passed on in a different order, with senderId first. The outcome comes
        // back through the billing listener.
        handler.post(() -> gameActivity.getBillingManager().launchBillingFlow(senderId, billingTypeName, productId, offerToken, accountId, profileId, oldPurchaseToken, replacementModeId));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Deprecated
    public void queryPurchaseHistoryAsync(String billingTypeName, String senderId) {
        handler.post(() -> gameActivity.getBillingManager().queryPurchaseHistoryAsync(senderId, billingTypeName));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void queryPurchases(String billingTypeName, String senderId) {
        // Kept as an alias that forwards to queryPurchasesAsync.
        queryPurchasesAsync(billingTypeName, senderId);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void queryPurchasesAsync(String billingTypeName, String senderId) {
        handler.post(() -> gameActivity.getBillingManager().queryPurchasesAsync(senderId, billingTypeName));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void queryProductDetailsAsync(String senderId, String productDetails) {
        // Expects a JSON array of productId/productType objects, for example productId "coins"
        // with productType "inapp". Parsing runs on the calling thread, and only the query is
        // posted. On malformed input the listener reports the exception and then an ERROR result
        // with no details for the same senderId, so the page still gets an
        // onAndroidProductDetailsAsync reply.
        try {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(productDetails);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(jsonObject.getString("productId"))
                                .setProductType(jsonObject.getString("productType"))
                                .build();
                products.add(product);
            }
            handler.post(() -> gameActivity.getBillingManager().queryProductDetailsAsync(senderId, products));
        } catch (JSONException e) {
            billingListener.onBillingException(senderId, e);
            billingListener.onProductDetailsAsync(senderId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLastJSCommand(boolean clear) {
        // Returns the last script passed to execJS. With clear set, a following call returns null
        // until another script runs.
        String lastCommand = lastJSCommand;
        if(clear) {
            lastJSCommand = null;
        }
        return lastCommand;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getConsentState() {
        // The answer arrives asynchronously through onConsentState and is dropped if the page has
        // not initialized.
        handler.post(() -> onConsentState(gameActivity.getConsentState()));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showConsentForm() {
        handler.post(gameActivity::showConsentForm);
    }

    /**
     * Must run on the main thread. Before onInitialized the state is not delivered.
     */
    public void onConsentState(ConsentState consentState) {
        if(initialized) {
            callJSPlatformFunction("onConsentState", consentState.toJsonString(false));
        }
    }

    /**
     * These ad-to-JSON helpers build objects for the page callbacks. A JSON error is logged and
     * the partly filled object is still returned. The RewardedAd and InterstitialAd forms need
     * non-null input, while the other forms return null for null.
     */
    JSONObject toJson(RewardedAd rewardedAd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adUnitId", rewardedAd.getAdUnitId());
            jsonObject.put("rewardedItem", toJson(rewardedAd.getRewardItem()));
            jsonObject.put("adMetadata", toJson(rewardedAd.getAdMetadata()));
            jsonObject.put("responseInfo", toJson(rewardedAd.getResponseInfo()));
        } catch (JSONException e) {
            Log.e("briberia","Error serializing RewardedAd", e);
            gameActivity.log(2, "Error serializing RewardedAd: "+e.getMessage());
        }
        return jsonObject;
    }

    JSONObject toJson(InterstitialAd interstitialAd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adUnitId", interstitialAd.getAdUnitId());
            jsonObject.put("responseInfo", toJson(interstitialAd.getResponseInfo()));
        } catch (JSONException e) {
            Log.e("briberia","Error serializing InterstitialAd", e);
            gameActivity.log(2, "Error serializing InterstitialAd: "+e.getMessage());
        }
        return jsonObject;
    }

    JSONObject toJson(ResponseInfo responseInfo) {
        if(responseInfo == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", responseInfo.getResponseId());
            jsonObject.put("mediationAdapterClassName", responseInfo.getMediationAdapterClassName());
        } catch (JSONException e) {
            Log.e("briberia","Error serializing ResponseInfo", e);
            gameActivity.log(2, "Error serializing ResponseInfo: "+e.getMessage());
        }
        return jsonObject;
    }

    JSONObject toJson(RewardItem rewardItem) {
        if(rewardItem == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", rewardItem.getType());
            jsonObject.put("amount", rewardItem.getAmount());
        } catch (JSONException e) {
            Log.e("briberia","Error serializing RewardedAd", e);
            gameActivity.log(2, "Error serializing RewardedAd: "+e.getMessage());
        }
        return jsonObject;
    }

    /**
     * LoadAdError arguments also resolve here, since it is a subclass of AdError. cause is
     * serialized by recursion, which stops at a null cause.
     */
    JSONObject toJson(AdError adError) {
        if(adError == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", adError.getCode());
            jsonObject.put("cause", toJson(adError.getCause()));
            jsonObject.put("message", adError.getMessage());
            jsonObject.put("domain", adError.getDomain());
        } catch (JSONException e) {
            Log.e("briberia","Error serializing AdError", e);
            gameActivity.log(2, "Error serializing AdError: "+e.getMessage());
        }
        return jsonObject;
    }

    /**
     * valueMicros is the amount in millionths of the currency unit, so 1,500,000 stands for 1.5.
     */
    JSONObject toJson(AdValue adValue) {
        if(adValue == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("precisionType", adValue.getPrecisionType());
            jsonObject.put("currencyCode", adValue.getCurrencyCode());
            jsonObject.put("valueMicros", adValue.getValueMicros());
        } catch (JSONException e) {
            Log.e("briberia","Error serializing AdValue", e);
            gameActivity.log(2, "Error serializing AdValue: "+e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each value goes through JSONObject.wrap, which turns arrays, collections and maps into JSON
     * arrays and objects. A failure on one key is logged, and the remaining keys are still copied.
     */
    JSONObject toJson(Bundle bundle) {
        if(bundle == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        for(String key : bundle.keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Log.e("briberia","Error serializing Bundle", e);
                gameActivity.log(2, "Error serializing Bundle: "+e.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Produces one entry per adapter, with the adapter class name and a status holding the state's
     * enum constant name, description and latency. If building an entry fails, the partial entry
     * is still added.
     */
    JSONArray toJson(InitializationStatus status) {
        JSONArray jsonArray = new JSONArray();
        Map<String, AdapterStatus> adapterStatusMap = status.getAdapterStatusMap();
        for(String adapterClassName : adapterStatusMap.keySet()) {
            JSONObject json = new JSONObject();
            try {
                json.put("adapter", adapterClassName);
                AdapterStatus adapterStatus = adapterStatusMap.get(adapterClassName);
                JSONObject statusJson = new JSONObject();
                statusJson.put("state", adapterStatus.getInitializationState().name());
                statusJson.put("description", adapterStatus.getDescription());
                statusJson.put("latency", adapterStatus.getLatency());
                json.put("status", statusJson);
            } catch (JSONException e) {
                Log.e("briberia","Error assembling mobile ads initialization status", e);
                gameActivity.log(2, "Error assembling mobile ads initialization status: "+e.getMessage());
            }
            jsonArray.put(json);
        }
        return jsonArray;
    }

    @Deprecated
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getAdMobInitializationStatus() {
        // The result arrives through onAdMobInitializationStatus, which is reached through a post
        // because it calls the page directly.
        handler.post(() -> onAdMobInitializationStatus(gameActivity.getAdMobInitializationStatus()));
    }

    /**
     * Calls the page directly, so callers must be on the main thread.
     */
    public void onAdMobInitializationStatus(InitializationStatus status) {
        callJSPlatformFunction("onAdMobInitializationStatus", toJson(status).toString());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void initializeAdMob() {
        handler.post(gameActivity::initializeAdMob);
    }

    @Deprecated
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAdMobLoadedRewardedAds() {
        // Reads the activity's map of loaded ads on the calling thread, unlike the unload methods,
        // which change it on the main thread.
        JSONArray jsonArray = new JSONArray();
        Map<String, RewardedAd> loadedRewardedAds = gameActivity.getAdMobLoadedRewardedAds();
        for(RewardedAd rewardedAd : loadedRewardedAds.values()) {
            jsonArray.put(toJson(rewardedAd));
        }
        return jsonArray.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadAdMobRewardedAd(String senderId, String adUnitId) {
        handler.post(() -> gameActivity.loadAdMobRewardedAd(senderId, adUnitId));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void unloadAdMobRewardedAd(String adUnitId) {
        // Runs on the main thread. Removing an ad unit id that is not loaded does nothing.
        handler.post(() -> gameActivity.getAdMobLoadedRewardedAds().remove(adUnitId));
    }

    /**
     * The ad event callbacks below call the page directly, so the activity must invoke them on the
     * main thread. Each passes the page's senderId back so the page can match events to its load
     * or show request; metadata changes carry no senderId.
     */
    public void onAdMobRewardedAdLoaded(String senderId, RewardedAd rewardedAd) {
        callJSPlatformFunction("onAdMobRewardedAdLoaded", senderId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdLoadError(String senderId, String adUnitId, LoadAdError loadAdError) {
        callJSPlatformFunction("onAdMobRewardedAdLoadError", senderId, adUnitId, toJson(loadAdError).toString());
    }

    public void onAdMobRewardedAdMetadataChanged(RewardedAd rewardedAd) {
        callJSPlatformFunction("onAdMobRewardedAdMetadataChanged", toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdPaidEvent(String senderId, RewardedAd rewardedAd, AdValue adValue) {
        callJSPlatformFunction("onAdMobRewardedAdPaidEvent", senderId, toJson(rewardedAd).toString(), toJson(adValue).toString());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showAdMobRewardedAd(String senderId, String adUnitId, String userId, String customData) {
        handler.post(() -> gameActivity.showAdMobRewardedAd(senderId, adUnitId, userId, customData));
    }

    public void onAdMobRewardedAdShowed(String senderId, RewardedAd rewardedAd) {
        callJSPlatformFunction("onAdMobRewardedAdShowed", senderId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdFailedToShow(String senderId, String adUnitId, AdError adError) {
        callJSPlatformFunction("onAdMobRewardedAdFailedToShow", senderId, adUnitId, toJson(adError).toString());
    }

    public void onAdMobRewardedAdDismissed(String senderId, RewardedAd rewardedAd) {
        callJSPlatformFunction("onAdMobRewardedAdDismissed", senderId, toJson(rewardedAd).toString());
    }

    public void onAdMobRewardedAdUserRewarded(String senderId, RewardedAd rewardedAd, RewardItem rewardItem) {
        // The reward is serialized inline here, so rewardItem must not be null, unlike with
        // toJson(RewardItem).
        JSONObject rewardJson = new JSONObject();
        try {
            rewardJson.put("type", rewardItem.getType());
            rewardJson.put("amount", rewardItem.getAmount());
        } catch (JSONException e) {
            Log.e("briberia","Error assembling rewarded item", e);
            gameActivity.log(2, "Error assembling rewarded item: "+e.getMessage());
        }
        callJSPlatformFunction("onAdMobRewardedAdUserRewarded", senderId, toJson(rewardedAd).toString(), rewardJson.toString());
    }

    @Deprecated
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAdMobLoadedInterstitialAds() {
        JSONArray jsonArray = new JSONArray();
        Map<String, InterstitialAd> loadedInterstitialAds = gameActivity.getAdMobLoadedInterstitialAds();
        for(InterstitialAd interstitialAd : loadedInterstitialAds.values()) {
            jsonArray.put(toJson(interstitialAd));
        }
        return jsonArray.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadAdMobInterstitialAd(String senderId, String adUnitId) {
        handler.post(() -> gameActivity.loadAdMobInterstitialAd(senderId, adUnitId));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void unloadAdMobInterstitialAd(String adUnitId) {
        handler.post(() -> gameActivity.getAdMobLoadedInterstitialAds().remove(adUnitId));
    }

    public void onAdMobInterstitialAdLoaded(String senderId, InterstitialAd interstitialAd) {
        callJSPlatformFunction("onAdMobInterstitialAdLoaded", senderId, toJson(interstitialAd).toString());
    }

    public void onAdMobInterstitialAdLoadError(String senderId, String adUnitId, LoadAdError loadAdError) {
        callJSPlatformFunction("onAdMobInterstitialAdLoadError", senderId, adUnitId, toJson(loadAdError).toString());
    }

    public void onAdMobInterstitialAdPaidEvent(String senderId, InterstitialAd interstitialAd, AdValue adValue) {
        callJSPlatformFunction("onAdMobInterstitialAdPaidEvent", senderId, toJson(interstitialAd).toString(), toJson(adValue).toString());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showAdMobInterstitialAd(String senderId, String adUnitId) {
        handler.post(() -> gameActivity.showAdMobInterstitialAd(senderId, adUnitId));
    }

    public void onAdMobInterstitialAdShowed(String senderId, InterstitialAd interstitialAd) {
        callJSPlatformFunction("onAdMobInterstitialAdShowed", senderId, toJson(interstitialAd).toString());
    }

    public void onAdMobInterstitialAdFailedToShow(String senderId, String adUnitId, AdError adError) {
        callJSPlatformFunction("onAdMobInterstitialAdFailedToShow", senderId, adUnitId, toJson(adError).toString());
    }

    public void onAdMobInterstitialAdDismissed(String senderId, InterstitialAd interstitialAd) {
        callJSPlatformFunction("onAdMobInterstitialAdDismissed", senderId, toJson(interstitialAd).toString());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isPostNotificationsPermissionGranted() {
        return gameActivity.isPostNotificationsPermissionGranted();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestPostNotificationsPermission() {
        // Called on the interface thread without posting. The answer arrives through
        // onPostNotificationsPermission, with the request id as a decimal string.
        gameActivity.requestPostNotificationsPermission();
    }

    public void onPostNotificationsPermission(int requestId) {
        callJSPlatformFunction("onPostNotificationsPermission", String.valueOf(requestId));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void composeSmsMessage(String number, String message) {
        // Runs on the main thread through the handler.
        handler.post(() -> gameActivity.composeSmsMessage(number, message));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getAppVersion() {
        return 54;
    }

    /**
     * Receives BillingManager callbacks and forwards each one to the page's onAndroid handlers on
     * the main thread. Its own toJson methods hide the outer class's toJson forms, so unqualified
     * toJson calls in here resolve only to the purchase list and BillingResult versions.
     */
    private class BillingListenerImpl implements BillingListener {

        /**
         * Once stop sets it, every callback returns at once.
         */
        private boolean stopped = false;

        public void stop() {
            stopped = true;
        }

        @Override
        public void onBillingServiceConnected(BillingResult billingResult) {
            if(stopped) {
                return;
            }
            callJSPlatformFunctionInUIThread("onAndroidBillingServiceConnected", toJson(billingResult));
        }

        @Override
        public void onBillingServiceDisconnected(BillingResult billingResult) {
            if(stopped) {
                return;
            }
            callJSPlatformFunctionInUIThread("onAndroidBillingServiceDisconnected", toJson(billingResult));
        }

        @Override
        public void onBillingException(String senderId, Exception exception) {
            if(stopped) {
                return;
            }
            Log.d("briberia", "Billing exception", exception);
            // The full stack trace is sent as text to the page's billing error handler.
            callJSPlatformFunctionInUIThread("onAndroidBillingError", senderId, Log.getStackTraceString(exception));
        }

        @Override
        public void onBillingResult(String senderId, BillingResult billingResult) {
            if(stopped) {
                return;
            }
            callJSPlatformFunctionInUIThread("onAndroidBillingResult", senderId, toJson(billingResult));
        }

        @Override
        public void onAcknowledgePurchase(String senderId, String token, BillingResult billingResult) {
            if(stopped) {
                return;
            }
            // For acknowledge and consume, the page receives the token before senderId, unlike the
            // other billing callbacks.
            callJSPlatformFunctionInUIThread("onAndroidAcknowledgePurchase", token, senderId, toJson(billingResult));
        }

        @Override
        public void onConsumeAsync(String senderId, String token, BillingResult billingResult) {
            if(stopped) {
                return;
            }
            callJSPlatformFunctionInUIThread("onAndroidConsumeAsync", token, senderId, toJson(billingResult));
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if(stopped) {
                return;
            }
            // Carries no senderId, unlike onPurchases, which answers a specific query.
            callJSPlatformFunctionInUIThread("onAndroidPurchasesUpdated", toJson(billingResult), toJson(purchases));
        }

        @Override
        public void onPurchases(String senderId, BillingResult billingResult, List<Purchase> purchases) {
            if(stopped) {
                return;
            }
            callJSPlatformFunctionInUIThread("onAndroidPurchases", senderId, toJson(billingResult), toJson(purchases));
        }

        @Override
        public void onProductDetailsAsync(String senderId, BillingResult billingResult, List<ProductDetails> productDetails) {
            if(stopped) {
                return;
            }
            // If serializing the details fails, the exception is reported and this method runs
            // again with an ERROR result and no details. productDetailsToJson(null) returns null,
            // so the second pass cannot throw and the recursion stops there.
            try {
                callJSPlatformFunctionInUIThread("onAndroidProductDetailsAsync", senderId, toJson(billingResult), productDetailsToJson(productDetails));
            } catch (JSONException e) {
                billingListener.onBillingException(senderId, e);
                onProductDetailsAsync(senderId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
            }
        }

        @Override
        public void onPurchaseHistoryAsync(String senderId, BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
            if(stopped) {
                return;
            }
            // Each record is added as its original JSON text, so the page gets an array of strings
            // that each need parsing. A null list is sent as null.
            String purchasesJson = null;
            if(purchaseHistoryRecords != null) {
                JSONArray jsonArray = new JSONArray();
                for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                    jsonArray.put(record.getOriginalJson());
                }
                purchasesJson = jsonArray.toString();
            }
            callJSPlatformFunctionInUIThread("onAndroidPurchaseHistoryAsync", senderId, toJson(billingResult), purchasesJson);
        }

        /**
         * Returns null for a null list, which the retry in onProductDetailsAsync relies on.
         */
        public String productDetailsToJson(List<ProductDetails> productDetails) throws JSONException {
            if(productDetails == null) {
                return null;
            }
            JSONArray jsonArray = new JSONArray();
            for (ProductDetails details : productDetails) {
                jsonArray.put(toJsonObject(details));
            }
            return jsonArray.toString();
        }

        /**
         * Copies the basic fields, then adds one-time offer details and subscription offers only
         * when they are present. Each subscription offer keeps its token, tags and pricing phases
         * in order. Prices are in micros, so 990,000 stands for 0.99.
         */
        public JSONObject toJsonObject(ProductDetails productDetails) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productType", productDetails.getProductType());
            jsonObject.put("productId", productDetails.getProductId());
            jsonObject.put("name", productDetails.getName());
            jsonObject.put("title", productDetails.getTitle());
            jsonObject.put("description", productDetails.getDescription());


            if(productDetails.getOneTimePurchaseOfferDetails() != null) {
                JSONObject oneTimePurchaseOfferDetails = new JSONObject();
                oneTimePurchaseOfferDetails.put("formattedPrice", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                oneTimePurchaseOfferDetails.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                oneTimePurchaseOfferDetails.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                jsonObject.put("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetails);
            }

            if(productDetails.getSubscriptionOfferDetails() != null) {
                JSONArray subscriptionOfferDetails = new JSONArray();
                for(ProductDetails.SubscriptionOfferDetails details : productDetails.getSubscriptionOfferDetails()) {
                    JSONObject offerDetailsJson = new JSONObject();
                    offerDetailsJson.put("offerToken", details.getOfferToken());
                    JSONArray offerTags = new JSONArray();
                    for(String tag : details.getOfferTags()) {
                        offerTags.put(tag);
                    }
                    offerDetailsJson.put("offerTags", offerTags);
                    ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
                    JSONObject pricingPhasesJson = new JSONObject();
                    JSONArray pricingPhaseListJson = new JSONArray();
                    for(ProductDetails.PricingPhase phase : pricingPhases.getPricingPhaseList()) {
                        JSONObject phaseJson = new JSONObject();
                        phaseJson.put("billingCycleCount", phase.getBillingCycleCount());
                        phaseJson.put("billingPeriod", phase.getBillingPeriod());
                        phaseJson.put("formattedPrice", phase.getFormattedPrice());
                        phaseJson.put("priceAmountMicros", phase.getPriceAmountMicros());
                        phaseJson.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                        phaseJson.put("recurrenceMode", phase.getRecurrenceMode());
                        pricingPhaseListJson.put(phaseJson);
                    }
                    pricingPhasesJson.put("pricingPhaseList", pricingPhaseListJson);
                    offerDetailsJson.put("pricingPhases", pricingPhasesJson);
                    subscriptionOfferDetails.put(offerDetailsJson);
                }
                jsonObject.put("subscriptionOfferDetails", subscriptionOfferDetails);
            }

            return jsonObject;
        }

        /**
         * Purchases become an array of their original JSON strings, the same as history records;
         * null stays null.
         */
        public String toJson(List<Purchase> purchases) {
            if(purchases == null) {
                return null;
            }
            JSONArray jsonArray = new JSONArray();
            for(Purchase purchase : purchases) {
                jsonArray.put(purchase.getOriginalJson());
            }
            return jsonArray.toString();
        }

        /**
         * A null result gives {}. If building the object fails, the same two fields are written
         * out by hand.
         */
        public String toJson(BillingResult billingResult) {
            if(billingResult == null) {
                return "{}";
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("responseCode", billingResult.getResponseCode());
                jsonObject.put("debugMessage", billingResult.getDebugMessage());
                return jsonObject.toString();
            } catch (JSONException e) {
                return "{\"responseCode\":"+billingResult.getResponseCode()+",\"debugMessage\":\""+billingResult.getDebugMessage()+"\"}";
            }
        }
    }
}
