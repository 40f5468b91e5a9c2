/*
 * Hosts the game's web page in a WebView and gives it native services through a JSBridge: ads and
 * consent, billing, sounds, sharing, SMS, store links, the notifications permission and Facebook
 * data-access reauthorization. onResume either resumes a running page in place or builds the main
 * page URL from screen size, API level, locale and launch extras and loads it. WebClient and the
 * chrome client watch that load, flag failed main-frame requests or a suspect page title, and
 * onLoadError schedules delayed reloads until reload gives up and returns to MainActivity.
 * Lifecycle methods write active, pauseTime, crashed and destroyed, and the WebView callbacks read
 * them to choose between reloading, resuming and returning to login. Results of asynchronous
 * native work go back to the page through jsBridge callbacks.
 */
package com.briberia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.briberia.mobile.billing.BillingManager;
import com.briberia.mobile.consent.ConsentManager;
import com.briberia.mobile.consent.ConsentState;
import com.briberia.zsiros.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.FormError;

import im.delight.android.audio.SoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameActivity extends Activity {

    /**
     * Request code for the share chooser, matched in onActivityResult; the notifications code
     * below is matched in onRequestPermissionsResult. Every activity result is also passed to the
     * Facebook callback manager, so these codes must stay distinct from the codes that manager
     * handles.
     */
    private static final int SHARE_REQUEST_CODE = 38974161;
    private static final int NOTIFICATIONS_REQUEST_CODE = 83205452;

    private WebView webView;
    private Point screenResolution;
    private JSBridge jsBridge;
    private SoundManager soundManager;
    private String loginType;
    private ProgressBar progress;
    private View imageView;
    private TextView statusText;
    private Handler handler;
    /**
     * True between onResume and onPause. The render-crash handler and the delayed reload read it
     * to avoid starting activities or reloading while paused; volatile so those callbacks see the
     * latest value.
     */
    private volatile boolean active = false;
    /**
     * Set in onDestroy before about:blank is loaded, so that onPageFinished destroys the WebView
     * once that last load ends.
     */
    private volatile boolean destroyed = false;
    /**
     * Set when the render process dies while paused; onResume then returns to MainActivity with
     * FORCE_LOGIN set to this value.
     */
    private volatile boolean crashed = false;
    /**
     * Time of the last onPause in milliseconds, reset to 0 whenever onResume finishes; 0 means
     * there is no pause to measure.
     */
    private long pauseTime = 0;
    /**
     * Consecutive reload attempts; reset only on the full-load path of onResume, and reload gives
     * up when it reaches 7.
     */
    private int reloadCount = 0;
    private BillingManager billingManager;
    /**
     * Launch extras taken from the intent in onResume and appended to the main URL; showWebView
     * clears them once the page is visible.
     */
    private String targetQuery = null;
    private String dataUri = null;
    private Bundle androidNotificationBundle = null;
    // time of loading used for logging
    private volatile long loadStartTime = System.currentTimeMillis();
    /**
     * Makes the title check run at most once per main-page load; onPageStarted resets it.
     */
    private volatile boolean titleChecked = false;
    /**
     * Set by the error callbacks or the title check during a main-page load and acted on in
     * onPageFinished.
     */
    private volatile boolean loadError = false;
    /**
     * URL of the game page currently loading, or null when the started page is not the game index;
     * callbacks compare request URLs with it so that errors and titles of other pages are ignored.
     */
    private String mainUrl = null;
    /**
     * Keeps at most one delayed reload pending; cleared when that reload runs.
     */
    private boolean reloadScheduled = false;
    // AdMob fields:
    private final AtomicBoolean adMobInitializeCalled = new AtomicBoolean(false);
    /**
     * Created on the first onResume, so getConsentState, showConsentForm and initializeAdMob need
     * onResume to have run first.
     */
    private ConsentManager consentManager = null;
    /**
     * Loaded ads keyed by ad unit id; a later load for the same unit replaces the earlier entry,
     * and show methods look ads up here by unit id.
     */
    private final Map<String, RewardedAd> adMobLoadedRewardedAds = new ConcurrentHashMap<>();
    private final Map<String, InterstitialAd> adMobLoadedInterstitialAds = new ConcurrentHashMap<>();
    // Facebook data access reauthorization parameters:
    private CallbackManager facebookCallbackManager;
    /**
     * Registered with LoginManager just before each reauthorization; each outcome unregisters it,
     * so it serves one request at a time.
     */
    private FacebookCallback<LoginResult> reauthorizeDataAccessCallback;

    /**
     * Receives the app's share broadcast; registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver pendingShareBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPendingShareIntent(context, intent);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A non-null shareData means no broadcast has reported this share yet. Taking it and
        // nulling it makes sure only one of the broadcast and this result reports it: if the
        // broadcast came first, nothing is sent here.
        if (SHARE_REQUEST_CODE == requestCode && shareData != null) {
            final String shareData = this.shareData;
            this.shareData = null;
            if (resultCode == RESULT_OK) {
                jsBridge.onShareResult(shareData, "link", "ok");
            } else {
                jsBridge.onShareResult(shareData, "android", "cancel");
            }
        }
        // Every result, including share results, goes on to the Facebook callback manager so a
        // reauthorization started by reauthorizeFBDataAccess can complete.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tracks the load of the main game page: it decides which URL counts as the main page,
     * collects errors against it and blocks all in-page navigation.
     */
    private class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("briberia", "Loading started for: " + url);
            // Only URLs under the game path that contain "index" count as the main page; for
            // those, the per-load flags and the progress bar are reset. Any other URL clears
            // mainUrl, so its errors and finish are not treated as results of the game load.
            if (url == null) {
                mainUrl = null;
            } else if (url.startsWith("https://www.cardgame.example/mobile/zsiros40/") && url.contains("index")) {
                titleChecked = false;
                loadError = false;
                mainUrl = url;
                updateProgress(0);
            } else {
                mainUrl = null;
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // loadStartTime is set just before each load starts, so this logs the elapsed
            // milliseconds.
            Log.d("briberia", "Loading finished in " + (System.currentTimeMillis() - loadStartTime));

            super.onPageFinished(view, url);

            // After onDestroy this is the finish of the about:blank load, so the WebView can be
            // destroyed here; the earlier super call keeps the base behaviour.
            if (destroyed) {
                view.destroy();
                return;
            }
            // The title is checked here as well as in onReceivedTitle; titleChecked stops a second
            // evaluation. Any error flagged during the load, for example a main-frame failure set
            // in onReceivedError, is handled only now, through onLoadError.
            if (mainUrl != null && mainUrl.equals(url)) {
                checkWebViewTitle(view.getTitle());

                if (loadError) {
                    onLoadError();
                }
            } else {
                Log.d("briberia", "Page finished but not started for url " + url);
            }
        }

        // for SDK Version >= 23
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("briberia", "Error loading page: " + request.toString() + " error: " + error.toString());

            // The request and error getters need API 23, hence the check. Only a main-frame error
            // on the current mainUrl flags the load; failed subresources are only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame()) {
                    if (mainUrl != null && mainUrl.equals(request.getUrl().toString())) {
                        log(2, "Error loading main page, code " + error.getErrorCode() + ", url: " + request.getUrl()
                                + " description: " + error.getDescription());
                        loadError = true;
                    }
                } else {
                    log(2, "Game subresource load error: code " + error.getErrorCode() + ", url: " + request.getUrl()
                            + " description: " + error.getDescription());
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        // for older SDK versions
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 form: with no request object, the failing URL is compared with mainUrl to
            // decide whether the game page itself failed.
            Log.d("briberia", "Error loading page, code: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mainUrl != null && mainUrl.equals(failingUrl)) {
                log(2, "Error loading main page, code: " + errorCode + ", description: " + description + ", url: " + failingUrl);
                loadError = true;
            } else {
                log(2, "Error loading page, code: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // Lets the user see which certificate problem occurred. Either button cancels the
            // request and hands off to onLoadError, which may schedule a reload; the two choices
            // differ only in the logged outcome.
            final AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
            String message = getString(R.string.ssl_error_msg);

            // Error types not listed keep the generic message set above.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = getString(R.string.ssl_cert_not_valid_yet);
                    break;
                case SslError.SSL_EXPIRED:
                    message = getString(R.string.ssl_cert_expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = getString(R.string.ssl_host_mismatch);
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = getString(R.string.ssl_auth_not_trusted);
                    break;
            }

            message += "\n" + getString(R.string.continue_anyway);
            final String finalMessage = message;

            builder.setTitle(R.string.ssl_error_dialog_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.continue_button_text, (dialog, which) -> {
                handler.cancel();
                onLoadError();
                log(1, "Game SSL error: " + finalMessage + ", url: " + error.getUrl() + ", continued");
            });
            builder.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> {
                handler.cancel();
                onLoadError();
                log(1, "Game SSL error: " + finalMessage + ", url: " + error.getUrl() + ", cancelled");
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true for every request means the WebView never follows links or redirects
            // on its own; the loaded page stays in place.
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.d("briberia", "Webview crashed");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log(1, "Render process gone. Crash:  " + detail.didCrash() + ", url: " + view.getUrl());
            } else {
                log(1, "Render process gone. Crash: unknown, url: " + view.getUrl());
            }
            if (active) {
                handler.post(() -> {
                    Intent intent = new Intent(GameActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("FORCE_LOGIN", true);
                    startActivity(intent);
                });
            } else {
                // activity is not active. Handle crash in onResume.
                crashed = true;
            }
            return true;
        }
    }

    /**
     * Called from onReceivedTitle and onPageFinished; only the first call per load counts. A null
     * or empty title, or one containing any listed fragment in any letter case, flags the load;
     * for example "404 Not Found" contains "found" and fails.
     */
    private void checkWebViewTitle(String title) {
        Log.d("briberia", "checking title: " + title);
        if (!titleChecked) {
            titleChecked = true;
            if (title == null || title.isEmpty() || title.toLowerCase().contains("found") || title.toLowerCase().contains("available")
                    || title.toLowerCase().contains("dostupn") || title.toLowerCase().contains("доступн")) {
                log(2, "Game load title check failed: " + title);
                loadError = true;
            }
        }
    }

    /**
     * Stops the load and shows an error message. When active, a reload is posted 500 ms later, and
     * a second error within that window posts nothing more. active is checked again when the
     * runnable runs because the activity may have paused in the meantime. When paused, no reload
     * is scheduled.
     */
    private void onLoadError() {
        stopLoading();
        updateStatus(getString(R.string.error_loading_game_message));
        if (active) {
            if (!reloadScheduled) {
                reloadScheduled = true;
                handler.postDelayed(() -> {
                    reloadScheduled = false;
                    if (active) {
                        reload();
                    }
                }, 500);
            }
        } else {
            Log.d("briberia", "not reloading because activity paused");
        }
    }

    /**
     * Returns the SDK's current status without waiting for initialization.
     */
    public InitializationStatus getAdMobInitializationStatus() {
        return MobileAds.getInitializationStatus();
    }

    public ConsentState getConsentState() {
        return consentManager.getConsentState();
    }

    /**
     * Whatever the form outcome, the page receives the consent state as it is after dismissal.
     */
    public void showConsentForm() {
        consentManager.showConsentForm(formError -> {
            Log.d("briberia", "Consent form dismissed after showing form");
            jsBridge.onConsentState(consentManager.getConsentState());
        });
    }

    /**
     * Initialization can be reached twice: from the consent callback and at once when ads may
     * already be requested. doInitializeMobileAdsSdk handles the duplicate, and the page gets the
     * consent state from the callback path.
     */
    public void initializeAdMob() {
        Log.d("briberia", "Initializing admob");
        consentManager.showConsentFormIfRequired((FormError error) -> {
            jsBridge.onConsentState(consentManager.getConsentState());
            doInitializeMobileAdsSdk();
        });

        // check if google considers that consent is not required and step above is not needed
        if (consentManager.canRequestAds()) {
            doInitializeMobileAdsSdk();
        }
    }

    private void doInitializeMobileAdsSdk() {
        // here we make sure that only one initialization request will be sent
        if (adMobInitializeCalled.getAndSet(true)) {
            // Later calls report the current status at once, which may still show adapters that
            // are not ready.
            jsBridge.onAdMobInitializationStatus(MobileAds.getInitializationStatus());
        } else {
            MobileAds.initialize(this, initializationStatus -> {
                Log.d("briberia", "MobileAds initialized: " + initializationStatus.getAdapterStatusMap());
                jsBridge.onAdMobInitializationStatus(initializationStatus);
            });
        }
    }

    public Map<String, RewardedAd> getAdMobLoadedRewardedAds() {
        return adMobLoadedRewardedAds;
    }

    /**
     * requestId is passed back in every callback so the page can match results to its request; the
     * ad is kept by unit id for the show method. Metadata changes of a loaded ad are forwarded for
     * as long as the ad lives.
     */
    public void loadAdMobRewardedAd(final String requestId, final String adUnitId) {
        RewardedAd.load(this, adUnitId,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull final RewardedAd ad) {
                        adMobLoadedRewardedAds.put(adUnitId, ad);
                        ad.setOnAdMetadataChangedListener(() -> jsBridge.onAdMobRewardedAdMetadataChanged(ad));
                        jsBridge.onAdMobRewardedAdLoaded(requestId, ad);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull final LoadAdError loadAdError) {
                        Log.d("briberia", loadAdError.getMessage());
                        jsBridge.onAdMobRewardedAdLoadError(requestId, adUnitId, loadAdError);
                    }
                });
    }

    /**
     * Shows the stored ad for the unit. A missing ad is reported as a failure with code -1 right
     * away. The content callback, verification options and paid listener are set on the ad before
     * show so they apply to this showing, and the reward is reported through the show callback.
     */
    public void showAdMobRewardedAd(final String requestId, final String adUnitId, final String ssvUserId, final String ssvCustomData) {
        RewardedAd ad = adMobLoadedRewardedAds.get(adUnitId);
        if (ad == null) {
            jsBridge.onAdMobRewardedAdFailedToShow(requestId, adUnitId, new AdError(-1, "The ad is not loaded", ""));
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                jsBridge.onAdMobRewardedAdShowed(requestId, ad);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                jsBridge.onAdMobRewardedAdFailedToShow(requestId, adUnitId, adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                jsBridge.onAdMobRewardedAdDismissed(requestId, ad);
            }
        });
        // With both values null, any options left on this ad object by an earlier call are
        // cleared; otherwise only the values given are set.
        if (ssvUserId == null && ssvCustomData == null) {
            ad.setServerSideVerificationOptions(null);
        } else {
            ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
            if (ssvUserId != null) {
                builder.setUserId(ssvUserId);
            }
            if (ssvCustomData != null) {
                builder.setCustomData(ssvCustomData);
            }
            ad.setServerSideVerificationOptions(builder.build());
        }
        ad.setOnPaidEventListener(value -> jsBridge.onAdMobRewardedAdPaidEvent(requestId, ad, value));
        ad.show(GameActivity.this, rewardItem -> jsBridge.onAdMobRewardedAdUserRewarded(requestId, ad, rewardItem));
    }

    public Map<String, InterstitialAd> getAdMobLoadedInterstitialAds() {
        return adMobLoadedInterstitialAds;
    }

    /**
     * Same flow as the rewarded load, without a metadata listener.
     */
    public void loadAdMobInterstitialAd(final String requestId, final String adUnitId) {
        InterstitialAd.load(this, adUnitId,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull final InterstitialAd ad) {
                        adMobLoadedInterstitialAds.put(adUnitId, ad);
                        jsBridge.onAdMobInterstitialAdLoaded(requestId, ad);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull final LoadAdError loadAdError) {
                        Log.d("briberia", loadAdError.getMessage());
                        jsBridge.onAdMobInterstitialAdLoadError(requestId, adUnitId, loadAdError);
                    }
                });
    }

    /**
     * Same flow as the rewarded show, without reward or verification options; a missing ad fails
     * with code -1 at once.
     */
    public void showAdMobInterstitialAd(final String requestId, final String adUnitId) {
        InterstitialAd ad = adMobLoadedInterstitialAds.get(adUnitId);
        if (ad == null) {
            jsBridge.onAdMobInterstitialAdFailedToShow(requestId, adUnitId, new AdError(-1, "The ad is not loaded", ""));
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                jsBridge.onAdMobInterstitialAdShowed(requestId, ad);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                jsBridge.onAdMobInterstitialAdFailedToShow(requestId, adUnitId, adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                jsBridge.onAdMobInterstitialAdDismissed(requestId, ad);
            }
        });
        ad.setOnPaidEventListener(value -> jsBridge.onAdMobInterstitialAdPaidEvent(requestId, ad, value));
        ad.show(GameActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("briberia", "game onCreate");

        super.onCreate(savedInstanceState);
        // Views are looked up before updateProgress and hideWebView use them; the first page load
        // happens later, in onResume.
        setContentView(R.layout.activity_game);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        imageView = findViewById(R.id.imageView);
        webView = findViewById(R.id.webView);
        progress = findViewById(R.id.progressBar);
        progress.setMax(100);
        updateProgress(0);
        statusText = findViewById(R.id.statusText);
        handler = new Handler(getMainLooper());

        // clear the cache after a version update
        final Prefs prefs = Prefs.getInstance(getApplicationContext());
        // The stored version is read as an int, and an unparseable value counts as 0. When it is
        // below 54 the cache is cleared and 54 is stored, so this happens once: a fresh install
        // stores "0", clears the cache and saves "54".
        int currentVersion = 0;
        try {
            currentVersion = Integer.parseInt(prefs.getSetting("appVersionCode", "0"));
        } catch (NumberFormatException nfe) {
            Log.d("briberia", "NumberFormatException in reading version code");
        }

        if (54 > currentVersion) {
            Log.d("briberia", "Clearing cache because of version update");
            webView.clearCache(true);
            prefs.saveSetting("appVersionCode", String.valueOf(54));
        }

        // The bridge is registered before any page loads so the page can find it under its
        // Android-side name.
        jsBridge = new JSBridge(this, webView, "AndroidBridge", "JSBridge");
        webView.addJavascriptInterface(jsBridge, jsBridge.getAndroidSideName());
        hideWebView();

        webView.setWebViewClient(new WebClient());
        // Feeds load progress to the bar and sends titles of the main page to the title check;
        // titles of other URLs are ignored.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                updateProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (mainUrl != null && mainUrl.equals(view.getUrl())) {
                    checkWebViewTitle(title);
                }
            }
        });
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        // Read once; used for the screen size query parameters of the main URL.
        screenResolution = Prefs.getScreenResolution(this);

        startSoundManager();

        // Billing results reach the page through the bridge's listener.
        billingManager = new BillingManager(this, jsBridge.getBillingListener());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported; older versions use
            // the two-argument form.
            registerReceiver(pendingShareBroadcastReceiver, new IntentFilter("briberiaPendingShareBroadcastEvent"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pendingShareBroadcastReceiver, new IntentFilter("briberiaPendingShareBroadcastEvent"));
        }

        facebookCallbackManager = CallbackManager.Factory.create();
        // Each outcome unregisters from LoginManager and reports to the page: the result on
        // success, the error on failure and both null on cancel.
        reauthorizeDataAccessCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
                jsBridge.onFBReauthorizeDataAccess(result, null);
            }

            @Override
            public void onCancel() {
                LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
                jsBridge.onFBReauthorizeDataAccess(null, null);
            }

            @Override
            public void onError(FacebookException error) {
                LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
                jsBridge.onFBReauthorizeDataAccess(null, error);
            }
        };
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * Adds the entry to the log kept by Prefs, separate from the system log calls elsewhere.
     */
    public void log(int level, String text) {
        final Prefs prefs = Prefs.getInstance(getApplicationContext());
        prefs.addLog(level, text);
    }

    public void reauthorizeFBDataAccess() {
        // Registers the callback first so the result delivered through onActivityResult reaches
        // it.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, reauthorizeDataAccessCallback);
        LoginManager.getInstance().reauthorizeDataAccess(this);
    }

    private void startSoundManager() {
        // Loads every sound resource up front; playSound maps ids to these resources through
        // Sounds.
        soundManager = new SoundManager(this, 3);
        soundManager.start();
        soundManager.load(R.raw.card0);
        soundManager.load(R.raw.card1);
        soundManager.load(R.raw.card2);
        soundManager.load(R.raw.card3);
        soundManager.load(R.raw.card4);
        soundManager.load(R.raw.card5);
        soundManager.load(R.raw.card6);
        soundManager.load(R.raw.cards_dealing_1);
        soundManager.load(R.raw.cards_dealing_2);
        soundManager.load(R.raw.cards_dealing_3);
        soundManager.load(R.raw.cards_put_on_table);
        soundManager.load(R.raw.challenge_received);
        soundManager.load(R.raw.error);
        soundManager.load(R.raw.table);
        soundManager.load(R.raw.watch_tick);
        soundManager.load(R.raw.loser);
        soundManager.load(R.raw.winner);
    }

    public void showWebView() {
        // Hides the loading screen and clears the launch extras so that a later full load in
        // onResume uses only extras the intent supplies again.
        progress.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        targetQuery = null;
        dataUri = null;
        androidNotificationBundle = null;
    }

    public void hideWebView() {
        // Shows the loading screen; progress updates take effect only while it is visible.
        progress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    public void updateStatus(final String status) {
        statusText.setText(status);
    }

    public void updateProgress(int value) {
        // Ignored while the bar is hidden. A negative value switches to indeterminate mode, so -1
        // shows a spinner and 40 shows 40 of 100.
        if (progress.getVisibility() != View.VISIBLE) {
            return;
        }
        if (value >= 0) {
            progress.setIndeterminate(false);
            progress.setProgress(value);
        } else {
            progress.setIndeterminate(true);
        }
    }

    /**
     * Reloads the current page with an update message, optionally clearing the cache first; unlike
     * reload it does not count toward the reload limit.
     */
    public void reloadClient(final boolean clearCache) {
        hideWebView();
        stopLoading();
        updateStatus(getString(R.string.updating_client_message));
        if (clearCache) {
            webView.clearCache(true);
        }
        loadStartTime = System.currentTimeMillis();
        jsBridge.reset();
        webView.reload();
    }

    public void stopLoading() {
        // Exceptions are logged, not thrown, so callers such as onPause and onLoadError keep
        // going.
        try {
            webView.stopLoading();
        } catch (Exception e) {
            Log.d("briberia", "Error stopping webView", e);
        }
    }

    public void reload() {
        hideWebView();
        // The count is incremented before the test, so calls 1 to 6 reload and the seventh returns
        // to MainActivity with LOG_OFF and a long toast instead. Only a full load in onResume
        // resets the count.
        if (++reloadCount >= 7) {
            Log.d("briberia", "Logging off because of too many reloads");
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOG_OFF", true);
            intent.putExtra("TOAST_LONG_MESSAGE", getString(R.string.unable_to_connect_message));
            startActivity(intent);
        } else {
            loadStartTime = System.currentTimeMillis();
            updateProgress(0);
            jsBridge.reset();
            webView.reload();
        }
    }

    public boolean isFbLogin() {
        // loginType comes from the launch intent in onResume; while it is null all three checks
        // return false.
        return "facebook".equals(loginType);
    }

    public boolean isGoogleLogin() {
        return "google".equals(loginType);
    }

    public boolean isPlainLogin() {
        return "plain".equals(loginType);
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    protected void onStart() {
        Log.d("briberia", "game onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d("briberia", "game onResume start");
        super.onResume();
        active = true;

        // Built only once; both the success and the failure callback push the current consent
        // state to the page.
        if (consentManager == null) {
            consentManager = new ConsentManager(this, () -> {
                Log.d("briberia", "Consent is updated successfully");
                // we send consent state to webview
                jsBridge.onConsentState(consentManager.getConsentState());
            }, formError -> {
                Log.d("briberia", "Updating consent failed");
                // we send consent state to webview
                jsBridge.onConsentState(consentManager.getConsentState());
            });
        }

        webView.onResume();

        long now = System.currentTimeMillis();

        // if app was crashed in background or paused for more than an hour, return to login
        if (crashed || (pauseTime > 0 && now - pauseTime > 3600000)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FORCE_LOGIN", crashed);
            startActivity(intent);
            pauseTime = 0;
            Log.d("briberia", "game onResume end");
            return;
        }

        // in this case we started before, and we can continue without reloading
        if (jsBridge.isStarted() && now - pauseTime < 600000) {
            jsBridge.onResumed();
            pauseTime = 0;
            Log.d("briberia", "game onResume end");
            return;
        }

        // Full-load path: the reload count restarts and the launch extras are read.
        reloadCount = 0;
        if (getIntent().getStringExtra("loginType") != null) {
            loginType = getIntent().getStringExtra("loginType");
        }
        // Extras are removed from the intent after reading so a later full load does not reuse
        // them; loginType stays in the intent.
        if (getIntent().hasExtra("targetQuery")) {
            targetQuery = getIntent().getStringExtra("targetQuery");
            getIntent().removeExtra("targetQuery");
        }
        if (getIntent().hasExtra("dataUri")) {
            dataUri = getIntent().getStringExtra("dataUri");
            getIntent().removeExtra("dataUri");
        }
        if (getIntent().hasExtra("androidNotificationBundle")) {
            androidNotificationBundle = getIntent().getBundleExtra("androidNotificationBundle");
            getIntent().removeExtra("androidNotificationBundle");
        }
        // Fixed query parameters first; for example a 1080x1920 screen on API 33 adds
        // screenWidth=1080, screenHeight=1920 and android_api_level=33.
        StringBuilder mainPageUrl = new StringBuilder("https://www.cardgame.example/mobile/zsiros40/index.html?clientType=ZSIROS");
        mainPageUrl.append("&screenWidth=").append(screenResolution.x);
        mainPageUrl.append("&screenHeight=").append(screenResolution.y);
        mainPageUrl.append("&android_api_level=").append(Build.VERSION.SDK_INT);
        final String locale = Prefs.getLocale();
        if (locale != null) {
            mainPageUrl.append("&lang=").append(locale);
        }

        if (androidNotificationBundle != null) {
            mainPageUrl.append("&android_notification=" + "true");
            // Each notification key and value is URL-encoded as UTF-8 and appended as its own
            // query parameter.
            for (String key : androidNotificationBundle.keySet()) {
                try {
                    mainPageUrl.append("&").append(URLEncoder.encode(key, StandardCharsets.UTF_8.name())).append("=")
                            .append(URLEncoder.encode(androidNotificationBundle.getString(key), StandardCharsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    Log.d("briberia", "Error adding android notification parameter " + key, e);
                }
            }
        }

        // targetQuery and dataUri are appended as is after a marker parameter, so they must
        // already be in query-string form.
        if (targetQuery != null) {
            mainPageUrl.append("&app_links_notification=true&");
            mainPageUrl.append(targetQuery);
        }

        if (dataUri != null) {
            mainPageUrl.append("&data_uri=true&");
            mainPageUrl.append(dataUri);

        }

        // The bridge is reset before loadUrl so it starts this load fresh.
        loadStartTime = System.currentTimeMillis();
        hideWebView();
        updateStatus(getString(R.string.loading_game));
        updateProgress(0);
        jsBridge.reset();
        webView.loadUrl(mainPageUrl.toString());
        pauseTime = 0;
        Log.d("briberia", "game onResume end");
    }

    /**
     * Records the pause time used by onResume, stops any load and pauses the WebView and the page.
     */
    @Override
    protected void onPause() {
        Log.d("briberia", "game onPause start");
        super.onPause();
        active = false;
        pauseTime = System.currentTimeMillis();
        stopLoading();
        webView.onPause();
        jsBridge.onPaused();
        Log.d("briberia", "game onPause end");
    }

    @Override
    protected void onStop() {
        Log.d("briberia", "game onStop");
        super.onStop();
    }

    /**
     * destroyed is set before about:blank is loaded so that onPageFinished destroys the WebView
     * after that load. Sounds, billing and the share receiver are released here.
     */
    @Override
    protected void onDestroy() {
        Log.d("briberia", "game onDestroy start");
        destroyed = true;
        if (soundManager != null) {
            soundManager.cancel();
            soundManager = null;
        }
        if (jsBridge != null) {
            jsBridge.stopBillingListener();
        }
        if (webView != null) {
            loadStartTime = System.currentTimeMillis();
            webView.loadUrl("about:blank");
        }
        if (billingManager != null) {
            billingManager.disconnect();
        }

        unregisterReceiver(pendingShareBroadcastReceiver);

        super.onDestroy();
        Log.d("briberia", "game onDestroy end");
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page; super is not called, so the activity does not finish on its
        // own.
        jsBridge.onBackPressed();
    }

    /**
     * Returns the installer package name, which may be null, or "error" if the lookup throws.
     */
    public String getInstallerPackageName() {
        final PackageManager packageManager = getApplication().getPackageManager();
        String name = null;
        try {
            name = packageManager.getInstallerPackageName(this.getPackageName());
        } catch (Exception e) {
            name = "error";
        }
        return name;
    }

    /**
     * True when the Play Store package is installed.
     */
    public boolean isGooglePlayStoreAvailable() {
        final PackageManager packageManager = getApplication().getPackageManager();
        boolean result = false;
        try {
            packageManager.getPackageInfo("com.android.vending", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Uses the market scheme when the store app is installed and the web store page otherwise.
     */
    public void openGooglePlayStore() {
        final PackageManager packageManager = getApplication().getPackageManager();
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        boolean marketFound = false;

        try {
            packageManager.getPackageInfo("com.android.vending", 0);
            marketFound = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (marketFound) {
            //market with id com.android.vending installed
            marketIntent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        } else {
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
        }
        startActivity(marketIntent);
    }

    public void playSound(int id, float pan, int loops) {
        if (soundManager != null) {
            // The random-card id is replaced by a random id from 0 to 6 before the resource
            // lookup; a negative resource means an unknown id.
            if (id == Sounds.CARD_DROP_RANDOM) {
                // select random sound identifier
                id = new Random(System.currentTimeMillis()).nextInt(7);
            }
            final int resourceId = Sounds.getSoundResource(id);
            if (resourceId >= 0) {
                soundManager.play(resourceId, pan, loops);
            } else {
                Log.d("briberia", "Unknown sound id " + id);
            }
        } else {
            Log.d("briberia", "Tried to play sound " + id + " on closed sound manager");
        }
    }

    /**
     * Stops every sound by cancelling the manager and starting a new one, which reloads all
     * samples; id is used only in the log.
     */
    public void stopSound(int id) {
        if (soundManager != null) {
            soundManager.cancel();
            startSoundManager();
        } else {
            Log.d("briberia", "Tried to stop sound " + id + " on closed sound manager");
        }
    }

    // data of the pending share; cleared once its result has been reported
    private volatile String shareData = null;

    /**
     * The chooser adds the chosen component on API 22 and later; its class name is reported, or
     * "unknown" when it is missing. Taking and clearing shareData stops onActivityResult from
     * reporting the same share again.
     */
    private void onPendingShareIntent(Context context, Intent intent) {
        ComponentName clickedComponent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            clickedComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if (clickedComponent != null) {
                // for logging
                Log.w("briberia", "Share broadcast: " + clickedComponent.flattenToString());
            }
        }

        final String sharedData = shareData;
        if (sharedData != null) {
            shareData = null;
            jsBridge.onShareResult(sharedData, clickedComponent == null ? "unknown" : clickedComponent.getClassName(), "ok");
        }
    }

    /**
     * Builds a send intent from the arguments that are not null and opens a chooser. If the image
     * step fails, the error is logged and the share goes on without the image; any other failure
     * is only logged.
     */
    public void share(String chooserTitle, String mimeType, String subject, String shareText, String htmlText, String imageBase64, String imageFileName, String shareData) {
        Log.d("briberia", "Sharing " + chooserTitle + "," + mimeType + "," + shareText + "," + imageBase64);
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeType);
            if (chooserTitle != null) {
                share.putExtra(Intent.EXTRA_TITLE, chooserTitle);
            }
            if (shareText != null) {
                share.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            if (htmlText != null) {
                share.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
            }
            if (subject != null) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (imageBase64 != null) {
                try {
                    // The image is decoded from Base64 to a bitmap and written as a PNG into the
                    // cache folder "shared", whose older files are deleted first.
                    final byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (bitmap == null) {
                        throw new Exception("Image can not be decoded");
                    }
                    File mediaStorage = new File(getApplicationContext().getCacheDir(), "shared");
                    // mkdirs also returns false when the folder already exists, so this log alone
                    // does not mean failure.
                    if (!mediaStorage.mkdirs()) {
                        Log.d("briberia", "Could not create \"shared\" folder");
                    }
                    try {
                        File[] files = mediaStorage.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                if (f.isFile() && !f.delete()) {
                                    Log.d("briberia", "Shared file not deleted: " + f.getName());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("briberia", "Error deleting shared files", e);
                    }

                    File imageFile = new File(mediaStorage, imageFileName + ".png");
                    // The separator is appended so a sibling such as "shared2" fails the prefix
                    // test; a name like "../x" resolves outside the folder and is rejected.
                    final String storagePath = mediaStorage.getCanonicalPath() + File.separator;
                    if (!imageFile.getCanonicalPath().startsWith(storagePath)) {
                        throw new Exception("Image file name is outside of the shared folder");
                    }
                    try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }
                    // The authority must match the app's FileProvider declaration; read permission
                    // on the content URI is granted to the receiving app.
                    Uri contentUri = FileProvider.getUriForFile(this, "com.briberia.zsiros.fileprovider", imageFile);
                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    share.setDataAndType(contentUri, this.getContentResolver().getType(contentUri));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Log.e("briberia", "Error decoding png image", e);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // shareData is stored before the chooser opens and is reported once, by the
                // broadcast or by onActivityResult, whichever comes first.
                this.shareData = shareData;
                final Intent broadcast = new Intent(this, ShareBroadcastReceiver.class);
                // FLAG_MUTABLE lets the chooser add the chosen component to the broadcast;
                // FLAG_UPDATE_CURRENT reuses one pending intent for every share.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, broadcast, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                final IntentSender receiverIntentSender = pendingIntent.getIntentSender();
                startActivityForResult(Intent.createChooser(share, chooserTitle, receiverIntentSender), SHARE_REQUEST_CODE);
            } else {
                startActivity(Intent.createChooser(share, chooserTitle));
                // Without a chooser callback the outcome is unknown, so it is reported at once.
                jsBridge.onShareResult(shareData, "android", "unknown");
            }
        } catch (final Exception e) {
            Log.d("briberia", "Error sharing image", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATIONS_REQUEST_CODE) {
            // An empty result means the request was interrupted; it is reported as -2, which
            // differs from granted (0) and denied (-1).
            if (grantResults.length == 0) {
                jsBridge.onPostNotificationsPermission(PackageManager.PERMISSION_GRANTED - 2);
            } else {
                jsBridge.onPostNotificationsPermission(grantResults[0]);
            }
        }
    }

    public void requestPostNotificationsPermission() {
        // Below API 33 there is no runtime permission for notifications, so the page is told it is
        // granted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
        } else {
            // consider as granted
            jsBridge.onPostNotificationsPermission(PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean isPostNotificationsPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            // consider as granted
            return true;
        }
    }

    public void composeSmsMessage(String phoneNumber, String smsBody) {
        // Opens an SMS composer addressed to phoneNumber; the body is trimmed and left out when
        // blank, so "  hi " becomes "hi".
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        if (smsBody != null && !smsBody.trim().isEmpty()) {
            intent.putExtra("sms_body", smsBody.trim());
        }
        startActivity(intent);
    }
}
