/*
 * Exercises the game screen through its WebView and JSBridge under Robolectric. Each test opens a
 * guest GameActivity through TestApp helpers and drives WebViewClient or WebChromeClient callbacks
 * or bridge methods. It then checks view state, the next started intent, or the JS commands
 * collected by js(). Delays are checked by idling the main looper for exact millisecond spans, and
 * the pause rules by advancing the system clock. Some checks read private fields by reflection
 * (the sound pool, FileProvider's cache), so renaming those fields breaks the tests. The socket
 * test runs a real local WebSocket server on a free port and polls for the bridge's callbacks.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static org.junit.Assert.*;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.briberia.zsiros.R;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The game screen's jobs (G1-G16): GameActivity as MainActivity opens it, the page played through JSBridge. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Base64 image data passed to share; the first share test expects it to be written out as
     * shared/score.png.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Before
    public void setUp() {
        resetStandIns();
    }

    /**
     * Builds the exact javascript: URL the bridge evaluates: the function indexed on
     * cardmaster.Platform.instance, with arguments as single-quoted strings joined by "','". For
     * example, cmd("onShareResult", "s1", "x", "ok") gives
     * ...instance["onShareResult"]('s1','x','ok'), and no arguments give "()". Arguments are not
     * escaped.
     */
    private static String cmd(String function, String... args) {
        return "javascript:cardmaster.Platform.instance[\"" + function + "\"]("
                + (args.length == 0 ? "" : "'" + String.join("','", args) + "'") + ")";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent and fails unless it targets MainActivity. A later nextStarted
     * returning null shows that each intent is taken only once.
     */
    private static Intent toMain(GameActivity game) {
        Intent intent = nextStarted(game);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Advances the main looper clock by exactly this much, running delayed work that has come due;
     * this lets tests check a 500 ms delay at 499 and at 500.
     */
    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks the field up only on the runtime class, so fields declared in a superclass are not
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Replays a failed main-frame load in the order WebView reports it: page started, error, page
     * finished.
     */
    private static void failLoad(GameActivity game, String url) {
        WebView view = webView(game);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        loadError(view, url);
        client.onPageFinished(view, url);
    }

    // G1
    @Test
    public void gameStartsWithItsUrlAndShowsThePageOnStarted() {
        // The URL carries the client type, the screen size from Prefs, the API level and the
        // locale. The WebView stays GONE until the bridge reports onStarted.
        GameActivity game = guestGame().get();
        WebView view = webView(game);
        Point screen = Prefs.getScreenResolution(game);
        assertEquals("https://www.cardgame.example/mobile/zsiros40/index.html?clientType=ZSIROS&screenWidth=" + screen.x
                + "&screenHeight=" + screen.y + "&android_api_level=" + Build.VERSION.SDK_INT + "&lang=en_US",
                shadowOf(view).getLastLoadedUrl());
        assertEquals(game.getString(R.string.loading_game), text(game, R.id.statusText));
        assertEquals(View.GONE, view.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, ((ProgressBar) game.findViewById(R.id.progressBar)).getProgress());
        // A first launch clears the cache and stores appVersionCode 54; the second game at the end
        // finds the code saved and loads without clearing.
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertEquals("54", Prefs.getInstance(game).getSetting("appVersionCode", null));

        bridge(game).onStarted();
        js();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.progressBar).getVisibility());

        assertFalse(shadowOf(webView(guestGame().get())).wasClearCacheCalled());
    }

    // G2
    @Test
    public void mainFrameErrorReloadsAndTheSeventhReloadLogsOff() {
        GameActivity game = guestGame().get();
        String url = shadowOf(webView(game)).getLastLoadedUrl();
        // Each failure shows the error message and reloads 500 ms later: at 499 ms the count is
        // still reload - 1. The seventh failure reloads no more, so the count stays at 6 and the
        // game goes to login with LOG_OFF, where a toast says it could not connect.
        for (int reload = 1; reload <= 7; reload++) {
            failLoad(game, url);
            assertEquals(game.getString(R.string.error_loading_game_message), text(game, R.id.statusText));
            after(499);
            assertEquals(reload - 1, shadowOf(webView(game)).getReloadInvocations());
            after(1);
        }
        assertEquals(6, shadowOf(webView(game)).getReloadInvocations());
        Intent login = toMain(game);
        assertTrue(login.getBooleanExtra("LOG_OFF", false));
        startMain(login);
        assertEquals(game.getString(R.string.unable_to_connect_message), ShadowToast.getTextOfLatestToast());
    }

    // G2
    @Test
    public void errorPageTitleAndEitherSslDialogButtonReloadWithoutProceeding() {
        GameActivity game = guestGame().get();
        WebView view = webView(game);
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // An error-like title such as "404 Not Found" counts as a failed load even without an
        // error callback, so one reload follows after 500 ms.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "404 Not Found");
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(game.getString(R.string.error_loading_game_message), text(game, R.id.statusText));
        after(500);
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // For SSL_EXPIRED the dialog message starts with the expired-certificate text. Either
        // button cancels the handler rather than proceeding and leads to a reload, taking the
        // count from 1 to 3.
        SslError error = new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), url);
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        SslErrorHandler[] handlers = {Shadow.newInstanceOf(SslErrorHandler.class), Shadow.newInstanceOf(SslErrorHandler.class)};
        for (int i = 0; i < 2; i++) {
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handlers[i], error);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith(game.getString(R.string.ssl_cert_expired)));
            dialog.getButton(buttons[i]).performClick();
            idle();
            after(500);
        }
        for (SslErrorHandler handler : handlers) {
            assertFalse(((ShadowSslErrorHandler) Shadow.extract(handler)).wasProceedCalled());
            assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        }
        assertEquals(3, shadowOf(view).getReloadInvocations());
    }

    // G3
    @Test
    public void rendererGoneReturnsToLoginAtOnceOrOnTheNextResume() {
        ActivityController<GameActivity> controller = guestGame();
        GameActivity game = controller.get();
        // Reports a renderer crash; returning true from onRenderProcessGone tells WebView the app
        // handled it and should not be killed.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }

            public int rendererPriorityAtExit() { return 0; }
        };
        assertTrue(shadowOf(webView(game)).getWebViewClient().onRenderProcessGone(webView(game), detail));
        idle();
        Intent login = toMain(game);
        assertTrue(login.getBooleanExtra("FORCE_LOGIN", false));

        // While paused, a lost renderer starts nothing; the return to login with FORCE_LOGIN waits
        // for the next resume.
        controller.pause();
        shadowOf(webView(game)).getWebViewClient().onRenderProcessGone(webView(game), detail);
        idle();
        assertNull(nextStarted(game));
        controller.resume();
        assertTrue(toMain(game).getBooleanExtra("FORCE_LOGIN", false));
    }

    // G4: app code instrumented, so that its System.currentTimeMillis() follows the fake clock
    @Test
    @Config(instrumentedPackages = "com.briberia.mobile")
    public void pauseAndResumeTellThePageThenReloadAfterTenMinutesAndLogInAfterAnHour() {
        ActivityController<GameActivity> controller = guestGame();
        GameActivity game = controller.get();
        JSBridge bridge = bridge(game);
        String url = shadowOf(webView(game)).getLastLoadedUrl();
        // After onInitialized and onStarted, each pause and resume sends exactly one command. An
        // 11-minute pause reloads the same URL and clears the started flag without going to login.
        // A 61-minute pause goes back to MainActivity.
        bridge.onInitialized();
        bridge.onStarted();
        js();
        controller.pause();
        assertEquals(List.of(cmd("onPaused")), js());
        controller.resume();
        assertEquals(List.of(cmd("onResumed")), js());

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        controller.resume();
        js();
        assertEquals(url, shadowOf(webView(game)).getLastLoadedUrl());
        assertFalse(bridge.isStarted());
        assertNull(nextStarted(game));

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        controller.resume();
        toMain(game);
    }

    // G5
    @Test
    public void backAsksThePageOnceInitializedElseLogsOff() {
        GameActivity game = guestGame().get();
        // Before onInitialized, Back logs off without force. Afterwards it is passed to the page
        // as onExitRequested and nothing is started.
        game.onBackPressed();
        idle();
        Intent login = toMain(game);
        assertTrue(login.getBooleanExtra("LOG_OFF", false));
        assertFalse(login.getBooleanExtra("force", true));

        bridge(game).onInitialized();
        game.onBackPressed();
        assertEquals(List.of(cmd("onExitRequested")), js());
        assertNull(nextStarted(game));
    }

    // G6
    @Test
    public void clientFactsForThePage() throws Exception {
        // Set before the game starts so the bridge can report the Play Store as installer.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.briberia.zsiros", "com.android.vending");
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        // The device id is stable across calls and reappears in the client info and as the guest
        // login username; a google login yields "{}" login data.
        String deviceId = bridge.getDeviceId();
        assertEquals(deviceId, bridge.getDeviceId());
        assertEquals("Hello, I am AndroidBridge", bridge.toString());
        Point screen = Prefs.getScreenResolution(game);
        assertEquals(screen.x + "x" + screen.y, bridge.getScreenWidth() + "x" + bridge.getScreenHeight());
        assertEquals(screen.x + "x" + screen.y, bridge.getScreenResolution());
        JSONObject info = new JSONObject(bridge.getClientInfo());
        assertEquals(deviceId, info.getString("DEVICE_ID"));
        assertEquals(bridge.getScreenResolution(), info.getString("SCREEN_RESOLUTION"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("OS_VERSION"));
        JSONObject login = new JSONObject(bridge.getLoginData());
        assertEquals(deviceId, login.getString("username"));
        assertEquals("en_US", bridge.getLocale());
        // The expected value is the raw zone offset in milliseconds, without daylight saving.
        assertEquals(TimeZone.getDefault().getRawOffset(), bridge.getTimezoneOffset());
        assertEquals(Resources.getSystem().getConfiguration().densityDpi,
                new JSONObject(bridge.getDeviceConfiguration()).getInt("densityDpi"));
        assertEquals(54, bridge.getAppVersion());
        assertEquals("com.android.vending", bridge.getInstallerPackageName());

        bridge.onInitialized();
        game.onBackPressed();
        // getLastJSCommand(false) only peeks, while true also removes, so a peek after the removal
        // gives null.
        assertEquals(cmd("onExitRequested"), bridge.getLastJSCommand(false));
        assertEquals(cmd("onExitRequested"), bridge.getLastJSCommand(true));
        assertNull(bridge.getLastJSCommand(false));

        GameActivity google = startGame(new Intent(game, GameActivity.class).putExtra("loginType", "google")).get();
        assertEquals("{}", bridge(google).getLoginData());
    }

    // G7
    @Test
    public void settingsAreSavedAndReadBackWithDefaultWhenMissing() {
        JSBridge bridge = bridge(guestGame().get());
        bridge.saveSetting("sound", "off");
        assertEquals("off", bridge.getSetting("sound", "on"));
        assertEquals("on", bridge.getSetting("music", "on"));
    }

    // G8
    @Test
    public void statusAndProgressFromThePageReachTheScreen() {
        GameActivity game = guestGame().get();
        ProgressBar progress = game.findViewById(R.id.progressBar);
        // A progress of -1 switches the bar to indeterminate rather than setting a value.
        bridge(game).updateStatus("Connecting");
        bridge(game).updateProgress(42);
        js();
        assertEquals("Connecting", text(game, R.id.statusText));
        assertEquals(42, progress.getProgress());
        bridge(game).updateProgress(-1);
        js();
        assertTrue(progress.isIndeterminate());
    }

    // G9
    @Test
    public void pageCommandsLogOffExitUpdateAndReload() {
        // The saved version code keeps the start from clearing the cache, so wasClearCacheCalled
        // later reflects only updateClient.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).saveSetting("appVersionCode", "54");
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        ShadowWebView web = shadowOf(webView(game));
        bridge.logOff(true);
        Intent login = toMain(game);
        assertTrue(login.getBooleanExtra("LOG_OFF", false));
        assertTrue(login.getBooleanExtra("force", false));
        // exit starts the home screen, and updateApp starts an intent carrying UPDATE_APP.
        bridge.exit();
        assertTrue(nextStarted(game).hasCategory(Intent.CATEGORY_HOME));
        bridge.updateApp();
        assertTrue(nextStarted(game).getBooleanExtra("UPDATE_APP", false));

        // reloadClient reloads and keeps the cache; updateClient clears it, reloads and shows the
        // updating message; onLoadError for the current URL adds a third reload.
        bridge.reloadClient();
        js();
        assertEquals(1, web.getReloadInvocations());
        assertFalse(web.wasClearCacheCalled());
        bridge.updateClient();
        js();
        assertEquals(2, web.getReloadInvocations());
        assertTrue(web.wasClearCacheCalled());
        assertEquals(game.getString(R.string.updating_client_message), text(game, R.id.statusText));
        bridge.onLoadError(web.getLastLoadedUrl());
        js();
        assertEquals(3, web.getReloadInvocations());
    }

    // G10
    @Test
    public void soundsPlayByIdAndStop() throws Exception {
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        // The SoundPool is reached through the private soundManager field.
        ShadowSoundPool pool = shadowOf((SoundPool) field(field(game, "soundManager"), "pool"));
        // Id 17 plays R.raw.winner. Id 7 plays exactly one resource that one of ids 0-6 also uses.
        bridge.playSound(17, 0.5f, 0);
        assertTrue(pool.wasResourcePlayed(R.raw.winner));
        bridge.playSound(7, 1f, 0);
        int played = 0;
        for (int id = 0; id < 7; id++) {
            played += pool.getResourcePlaybacks(Sounds.getSoundResource(id)).size();
        }
        assertEquals(1, played);
        pool.clearPlayed();
        bridge.playSound(18, 1f, 0);
        bridge.stopSound(0);
        // The pool is read again after stopSound. Among ids 0-17, only id 0's resource has
        // playbacks; id 7 is skipped because its resource is shared with a lower id.
        pool = shadowOf((SoundPool) field(field(game, "soundManager"), "pool"));
        bridge.playSound(0, 1f, 0);
        for (int id = 0; id <= 17; id++) {
            assertTrue(id == 7 || pool.getResourcePlaybacks(Sounds.getSoundResource(id)).isEmpty() == (id != 0));
        }
    }

    /**
     * Socket callbacks go to instance.serverInterface.serverInterface. This polls js() every 20 ms
     * up to 500 times (about 10 s) and gathers everything into seen, so a command caught by an
     * earlier poll still counts.
     */
    private static void await(JSBridge bridge, List<String> seen, String function, String... args) throws Exception {
        String command = cmd(function, args).replace("instance[", "instance.serverInterface.serverInterface[");
        for (int i = 0; i < 500 && !seen.contains(command); i++) {
            Thread.sleep(20);
            seen.addAll(js());
        }
        assertTrue(command, seen.contains(command));
    }

    // G11
    @Test
    public void socketTalksWithTheGameServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 binds a free port. onOpen records the request path before replying, so the first
        // item received is "/game" and the page then gets "welcome".
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                received.add(handshake.getResourceDescriptor());
                conn.send("welcome");
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

            public void onMessage(WebSocket conn, String message) {
                received.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {}

            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            JSBridge bridge = bridge(guestGame().get());
            List<String> seen = new ArrayList<>();
            String port = String.valueOf(server.getPort());
            // sendMessage returns false before connect and after disconnect, and true while
            // connected.
            assertFalse(bridge.sendMessage("early"));
            bridge.connect("ws", "127.0.0.1", port, "game");
            await(bridge, seen, "onOpen");
            await(bridge, seen, "onMessage", "welcome");
            assertEquals("/game", received.poll(10, TimeUnit.SECONDS));
            assertTrue(bridge.isConnected());
            assertTrue(bridge.sendMessage("hello"));
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
            bridge.disconnect();
            assertFalse(bridge.isConnected());
            assertFalse(bridge.sendMessage("late"));

            // When the server closes with reason "bye", the page receives onError with
            // {"error":"bye"}.
            bridge.connect("ws", "127.0.0.1", port, "game");
            seen.clear();
            await(bridge, seen, "onOpen");
            for (WebSocket conn : server.getConnections()) {
                conn.close(1000, "bye");
            }
            await(bridge, seen, "onError", "{\"error\":\"bye\"}");
        } finally {
            server.stop(1000);
        }
    }

    /** FileProvider keeps its roots in a static cache, which outlives the data dir of one test. */
    private static GameActivity shareGame() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With invalid image data disallowed, undecodable bytes fail to decode, so the share
        // fallback without an image is really exercised.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        return guestGame().get();
    }

    // G12
    @Test
    public void shareSendsTextAndImageAndReportsTheResultWithTheShareId() throws Exception {
        GameActivity game = shareGame();
        JSBridge bridge = bridge(game);
        // The image is written to the cache's shared folder and offered as a content URI under the
        // fileprovider authority. The chooser title, text, HTML text and subject are passed
        // through unchanged.
        bridge.share("s1", "facebook,whatsapp,email", "score", "Play with me", "<b>Play</b>", "Zsiros", "Share via", PNG);
        js();
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("<b>Play</b>", share.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals("Zsiros", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://com.briberia.zsiros.fileprovider/shared/score.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(game.getCacheDir(), "shared/score.png").isFile());

        // Sending the chooser's result sender with a chosen component reports onShareResult with
        // the share id, that component's class name and "ok".
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        sender.sendIntent(game, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat", "com.chat.ShareActivity")), null, null);
        assertEquals(List.of(cmd("onShareResult", "s1", "com.chat.ShareActivity", "ok")), js());

        // Without an image, the share type is text/plain. A RESULT_OK with no chosen component is
        // reported as "link".
        bridge.share("s2", "facebook,whatsapp,email", null, "Play with me", null, null, "Share via", null);
        js();
        chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(List.of(cmd("onShareResult", "s2", "link", "ok")), js());
    }

    // G12
    @Test
    public void shareKeepsTheTextWhenTheImageIsUndecodableOrNamedOutsideShared() throws Exception {
        GameActivity game = shareGame();
        JSBridge bridge = bridge(game);
        // Both undecodable data and a name containing "../" still share the text, but with no
        // stream, and nothing is written outside the shared folder.
        bridge.share("s1", "image/png", "score", "Play", null, null, "Share via", "bm90IGFuIGltYWdl");
        bridge.share("s2", "image/png", "../evil", "Play", null, null, "Share via", PNG);
        js();
        for (int i = 0; i < 2; i++) {
            Intent share = shadowOf(game).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Play", share.getStringExtra(Intent.EXTRA_TEXT));
            assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertFalse(new File(game.getCacheDir(), "evil.png").exists());
    }

    // G13
    @Test
    public void smsComposerOpensWithNumberAndTrimmedBody() {
        GameActivity game = guestGame().get();
        // Opens SENDTO with an smsto: URI for the number, and the body is trimmed of surrounding
        // spaces.
        bridge(game).composeSmsMessage("+36201234567", "  Come and play!  ");
        js();
        Intent sms = nextStarted(game);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+36201234567"), sms.getData());
        assertEquals("Come and play!", sms.getStringExtra("sms_body"));
    }

    // G14
    @Test
    public void notificationPermissionIsCheckedAndRequested() {
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        // The permission is checked against the application, so granting it there flips the
        // answer.
        assertFalse(bridge.isPostNotificationsPermissionGranted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(bridge.isPostNotificationsPermissionGranted());

        bridge.requestPostNotificationsPermission();
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        // A granted result is reported as "0"; an empty results array, as from a cancelled
        // request, is reported as "-2".
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(cmd("onPostNotificationsPermission", "0")), js());
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(List.of(cmd("onPostNotificationsPermission", "-2")), js());
    }

    // G15
    @Test
    public void storeOpensWithTheStoreAppOrOnTheWeb() {
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        assertFalse(bridge.isGooglePlayStoreAvailable());
        bridge.openGooglePlayStore();
        js();
        Intent web = nextStarted(game);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.briberia.zsiros"), web.getData());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).installPackage(store);
        assertTrue(bridge.isGooglePlayStoreAvailable());
        bridge.openGooglePlayStore();
        js();
        assertEquals(Uri.parse("market://details?id=com.briberia.zsiros"), nextStarted(game).getData());
    }

    // G16
    @Test
    public void playServicesAvailabilityFollowsTheInstalledPackage() {
        GameActivity game = guestGame().get();
        JSBridge bridge = bridge(game);
        // With no Google Play services package installed the answer is 1. Version 200 installed
        // gives 0, for a minimum of 100 as well, while a minimum of 300 gives 2.
        assertEquals(1, bridge.isGooglePlayServicesAvailable());
        assertEquals(1, bridge.isGooglePlayServicesVersionAvailable(100));

        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.setLongVersionCode(200);
        shadowOf(game.getPackageManager()).installPackage(services);
        assertEquals(0, bridge.isGooglePlayServicesAvailable());
        assertEquals(0, bridge.isGooglePlayServicesVersionAvailable(100));
        assertEquals(2, bridge.isGooglePlayServicesVersionAvailable(300));
        // The test only checks that making services available can be called here without throwing.
        bridge.makeGooglePlayServicesAvailable();
        js();
    }
}
