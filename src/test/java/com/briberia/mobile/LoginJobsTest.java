/*
 * Drives MainActivity, the login screen, under Robolectric through the login jobs labelled L2-L12,
 * one test per behaviour. The tests cover Google and Facebook button logins, the automatic login
 * on resume, log-off, the update prompt, toasts handed in with the intent, the two policy dialogs,
 * link and notification data, the install referrer and the back key. Each test builds the screen
 * with startMain and then acts through views, activity results or new intents. It then checks the
 * next started intent, the toasts, the dialogs and the loginType setting read through prefs().
 * setUp calls resetStandIns before every test, and idle is called wherever the next assert reads
 * the effect of posted work.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.briberia.zsiros.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/**
 * The login screen's jobs L2-L12, from MainActivity as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() {
        resetStandIns();
    }

    /**
     * Reads the Prefs singleton of the Robolectric application, which is where the tests look for
     * loginType, externalLog and the install referrer values the screen saves.
     */
    private static Prefs prefs() {
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an intent carrying one boolean extra set to true; the tests use it for the
     * FORCE_LOGIN, LOG_OFF and UPDATE_APP switches.
     */
    private static Intent flag(String name) {
        return new Intent().putExtra(name, true);
    }

    /**
     * Takes the next intent the activity started and asserts that it targets GameActivity with the
     * given loginType extra. It returns that intent so a test can go on to start the game with it.
     * If nothing was started, getComponent is read on null and the test fails there.
     */
    private static Intent game(Activity main, String loginType) {
        Intent game = nextStarted(main);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(loginType, game.getStringExtra("loginType"));
        return game;
    }

    /** A Facebook session and a Google account already on the device. */
    private static void signedInBefore() {
        // Logs in through logInStandInAccount with public_profile as the only permission, then
        // idles so the login has finished before the Google step runs.
        LoginManager.getInstance().logInStandInAccount(Collections.singletonList("public_profile"), null);
        idle();
        // The Google account is put on record by feeding a sign-in result intent through
        // getSignedInAccountFromIntent; the task it returns is not used.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.newSignInResultIntent(account()));
    }

    private static GoogleSignInAccount account() {
        // A single fixed Google account with id 42, used both for sign-in results and for the
        // account that signedInBefore leaves.
        return new GoogleSignInAccount("42", "ann@example.com", "Ann Lee", "Ann", "Lee");
    }

    /** A new intent as Android delivers it to the running login screen. */
    private static void newIntent(ActivityController<MainActivity> c, Intent intent) {
        // Pause, then newIntent, then resume follows the order Android uses for a new intent sent
        // to a running activity. The resume then runs the screen's automatic-login check, and idle
        // lets posted work finish before the asserts.
        c.pause().newIntent(intent).resume();
        idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicks BUTTON_POSITIVE or BUTTON_NEGATIVE and idles, so that a follow-up dialog or
        // started intent is already in place when the test asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    // L2
    @Test
    public void googleButtonSignsInThroughTheSignInResult() throws Exception {
        // a second start reaches the running screen, so the resume's automatic login opens no second game
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Reads launchMode from the manifest through the PackageManager, so the test fails if
        // either screen's declaration stops being singleTask.
        for (Class<?> screen : List.of(MainActivity.class, GameActivity.class)) {
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                    pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), screen), 0).launchMode);
        }
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        main.findViewById(R.id.google_login_button).performClick();
        // The Google button starts the sign-in intent for a result. The test keeps that intent so
        // it can answer the same request several times with receiveResult.
        Intent signIn = nextStarted(main);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // Pausing first puts the screen in the state it has when another activity returns a
        // result, before onActivityResult runs.
        c.pause();
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.newSignInResultIntent(account()));
        game(main, "google");
        assertEquals("google", prefs().getSetting("loginType", null));

        // The same request is answered again with a cancel and then an error, to check the failure
        // paths after a successful login.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("Login canceled", ShadowToast.getTextOfLatestToast());
        // An error result with status 7 must show exactly the toast text "Error 7: 7: " and reset
        // loginType to none.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.newSignInErrorIntent(7));
        assertEquals("Error 7: 7: ", ShadowToast.getTextOfLatestToast());
        assertEquals("none", prefs().getSetting("loginType", null));
        // Neither the cancel nor the error starts anything; only the OK result opened a game.
        assertNull(nextStarted(main));
    }

    // L3
    @Test
    public void facebookButtonOpensTheGameThroughTheTokenTrackerAndACancelSkipsOneLogin() {
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        main.findViewById(R.id.fb_login_button).performClick();
        // The click starts no game at once. The game intent appears only after idle, when the
        // screen has reacted to the new Facebook token.
        assertNull(nextStarted(main));
        idle();
        game(main, "facebook");
        assertEquals("facebook", prefs().getSetting("loginType", null));

        c.pause();
        // Feeds the cancel straight into onActivityResult with request code 64206, as it stands.
        // The test then checks that the next resume skips its automatic login even though
        // loginType is still facebook.
        main.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertEquals("Login canceled", ShadowToast.getTextOfLatestToast());
        c.resume();
        idle();
        assertNull(nextStarted(main));
    }

    // L4
    @Test
    public void resumeLogsInToFacebookWithOrWithoutALiveToken() {
        signedInBefore();
        ActivityController<MainActivity> first = startMain(null);
        // With a live Facebook token, the first start logs in to Facebook on resume and saves
        // loginType facebook.
        game(first.get(), "facebook");
        assertEquals("facebook", prefs().getSetting("loginType", null));
        first.pause().stop();
        // Logging out removes the token before the second start. The saved loginType still makes
        // the screen open the game as facebook, and a token exists again afterwards.
        LoginManager.getInstance().logOut();
        idle();
        game(startMain(null).get(), "facebook");
        assertNotNull(AccessToken.getCurrentAccessToken());
    }

    // L4
    @Test
    public void resumeSignsInToGoogleSilentlyButNotRightAfterACancel() {
        signedInBefore();
        // Storing loginType google selects the silent Google sign-in on resume instead of
        // Facebook, although a Facebook session also exists.
        prefs().saveSetting("loginType", "google");
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        game(main, "google");
        main.findViewById(R.id.google_login_button).performClick();
        c.pause();
        // Cancelling a Google sign-in makes exactly the next resume skip the automatic login; the
        // resume after that signs in and opens the game again.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        c.resume();
        assertNull(nextStarted(main));
        c.pause().resume();
        game(main, "google");
        // After sign-out, the silent sign-in on resume fails with status 4. That failure shows its
        // toast, resets loginType to none and opens no game.
        GoogleSignIn.getClient(main, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        c.pause().resume();
        idle();
        assertEquals("Error 4: 4: ", ShadowToast.getTextOfLatestToast());
        assertEquals("none", prefs().getSetting("loginType", null));
        assertNull(nextStarted(main));
    }

    // L4
    @Test
    public void storedGuestLoginResumesOnlyWhenForcedAtMostOnceIn3s() throws InterruptedException {
        prefs().saveSetting("loginType", "plain");
        // A stored plain loginType on its own does not log in on resume; the screen instead resets
        // the setting to none.
        assertNull(nextStarted(startMain(null).get()));
        assertEquals("none", prefs().getSetting("loginType", null));
        prefs().saveSetting("loginType", "plain");
        // With FORCE_LOGIN the stored plain login is resumed. A second resume within 3 s opens
        // nothing, and after a real 3000 ms sleep the next resume opens the game again, so this
        // test takes at least three seconds.
        ActivityController<MainActivity> c = startMain(flag("FORCE_LOGIN"));
        game(c.get(), "plain");
        c.pause().resume();
        assertNull(nextStarted(c.get()));
        Thread.sleep(3000);
        c.pause().resume();
        game(c.get(), "plain");
    }

    // L5
    @Test
    public void logOffSignsOutOfFacebookAndGoogle() {
        signedInBefore();
        prefs().saveSetting("loginType", "facebook");
        // Starting with LOG_OFF signs out of both services, resets loginType and suppresses the
        // automatic login on this start.
        ActivityController<MainActivity> c = startMain(flag("LOG_OFF"));
        assertNull(nextStarted(c.get()));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(c.get()));
        assertEquals("none", prefs().getSetting("loginType", null));
        // The Facebook button's private loginBehavior field is read by reflection. A LOG_OFF with
        // force true switches it to WEB_ONLY, and a LOG_OFF without force sets it back to
        // NATIVE_WITH_FALLBACK.
        Object button = c.get().findViewById(R.id.fb_login_button);
        newIntent(c, flag("LOG_OFF").putExtra("force", true));
        assertEquals(LoginBehavior.WEB_ONLY, ReflectionHelpers.getField(button, "loginBehavior"));
        newIntent(c, flag("LOG_OFF"));
        assertEquals(LoginBehavior.NATIVE_WITH_FALLBACK, ReflectionHelpers.getField(button, "loginBehavior"));
    }

    // L6
    @Test
    public void updatePromptOpensTheStoreOrTheManualDialogAndCancelSkipsOneLogin() {
        signedInBefore();
        prefs().saveSetting("loginType", "facebook");
        // UPDATE_APP shows the update prompt in place of the automatic Facebook login that the
        // stored loginType would otherwise trigger.
        ActivityController<MainActivity> c = startMain(flag("UPDATE_APP"));
        MainActivity main = c.get();
        assertNull(nextStarted(main));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(prompt).getTitle());
        // With no store package installed, the positive button opens a second dialog asking for a
        // manual update and starts nothing.
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please update the game from your app store.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(nextStarted(main));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(main.getPackageManager()).installPackage(store);
        newIntent(c, flag("UPDATE_APP"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent market = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());

        newIntent(c, flag("UPDATE_APP"));
        // The negative button closes the prompt. The next resume skips the automatic login once,
        // and the resume after that logs in to Facebook.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        c.pause().resume();
        assertNull(nextStarted(main));
        c.pause().resume();
        game(main, "facebook");
    }

    // L7
    @Test
    public void toastsHandedInWithTheIntentShowOnce() {
        ActivityController<MainActivity> c = startMain(new Intent()
                .putExtra("TOAST_LONG_MESSAGE", "long one").putExtra("TOAST_SHORT_MESSAGE", "short one"));
        // Both toast extras are shown at start. The long one is shown first, so the short one,
        // with LENGTH_SHORT, is the latest.
        assertTrue(ShadowToast.showedToast("long one"));
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // Neither a resume nor a recreate with the same intent shows the toasts again, so the
        // count stays at two.
        c.pause().resume();
        c.recreate();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // L8
    @Test
    public void privacyPolicyErrorsCloseItIntoOneErrorDialog() {
        policyDialog(R.id.privacy_policy_button, "privacy_policy", "Privacy Policy",
                "The privacy policy could not be loaded.");
    }

    // L9
    @Test
    public void termsOfServiceErrorsCloseItIntoOneErrorDialog() {
        policyDialog(R.id.terms_of_service_button, "terms_of_service", "Terms of Service",
                "The terms of service could not be loaded.");
    }

    /** Each kind of error in turn comes first and opens the error dialog; the others follow on the same page. */
    private static void policyDialog(int button, String page, String name, String errorMessage) {
        MainActivity main = startMain(null).get();
        // Runs three rounds, and in round number first the error kind equal to first fires first.
        // The other two kinds follow in rotation: for example, first = 1 gives SSL, then title,
        // then load error (kinds 1, 2, 0).
        for (int first = 0; first < 3; first++) {
            main.findViewById(button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            WebView web = (WebView) shadowOf(dialog).getView();
            String url = shadowOf(web).getLastLoadedUrl();
            // Only the prefix up to refresher= is compared; the value after it is not checked.
            assertTrue(url, url.startsWith("https://www.studio.example/mobile/app/en/" + page + ".html?refresher="));
            // Counts the dialogs shown so far, after the policy dialog opened, so the check below
            // can require exactly one new dialog per round.
            int shown = ShadowDialog.getShownDialogs().size();
            // The first failure of any kind must close the policy dialog and show an error dialog
            // with the page's message.
            loadFails(web, first);
            assertFalse(dialog.isShowing());
            assertEquals(errorMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The two later failures on the same WebView must add no further dialog, so shown + 1
            // accounts only for the error dialog.
            loadFails(web, (first + 1) % 3);
            loadFails(web, (first + 2) % 3);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        }
        // Each failure kind must have written an entry to the externalLog setting prefixed with
        // the page name, for example "Privacy Policy SSL error".
        String log = prefs().getSetting("externalLog", "");
        for (String entry : new String[] {" load error: code -2", " SSL error", " load title check failed: Page Not Found"}) {
            assertTrue(log, log.contains(name + entry));
        }
    }

    /**
     * Fires one kind of failure at the WebView's last loaded URL: kind 0 is a load error, kind 1
     * an SSL error, and any other value a page title of "Page Not Found".
     */
    private static void loadFails(WebView web, int kind) {
        String url = shadowOf(web).getLastLoadedUrl();
        if (kind == 0) {
            loadError(web, url);
        } else if (kind == 1) {
            SslErrorHandler handler = new SslErrorHandler();
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                    new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, url));
            // The screen's WebViewClient must cancel the handler, which under the SslErrorHandler
            // contract stops the load instead of proceeding past the certificate error.
            assertTrue(shadowOf(handler).wasCancelCalled());
        } else {
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page Not Found");
        }
    }

    // L10
    @Test
    public void linkAndNotificationDataReachTheGameOnce() {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://www.cardgame.example/t?room=5");
        Bundle push = new Bundle();
        push.putString("type", "GIFT_GOLD");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cardgame.example/mobile/zsiros40/index.html?table=17&seat=2"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the VIEW and BROWSABLE link through the manifest's intent filters, which shows
        // that the game URL opens MainActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit and adds app-link and notification bundles, so that a single
        // start carries all three kinds of data.
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name)
                .putExtra("al_applink_data", appLink).putExtra("android_notification_bundle", push);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idle();
        main.findViewById(R.id.guest_login_button).performClick();
        // The guest login passes the data on to the game. The game's first URL carries the
        // notification fields, the query of the app link's target_url (room=5) and, last, the
        // link's own query, each group preceded by its own marker set to true.
        ActivityController<GameActivity> game = startGame(game(main, "plain"));
        String url = shadowOf(webView(game.get())).getLastLoadedUrl();
        assertTrue(url, url.contains("&android_notification=true&type=GIFT_GOLD&"));
        assertTrue(url, url.contains("&app_links_notification=true&room=5&"));
        assertTrue(url, url.endsWith("&data_uri=true&table=17&seat=2"));

        // once the page has started, a full load after the page's reload carries none of them
        bridge(game.get()).onStarted();
        bridge(game.get()).reloadClient();
        idle();
        game.pause().resume();
        idle();
        url = shadowOf(webView(game.get())).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&lang=en_US"));

        main.findViewById(R.id.guest_login_button).performClick();
        Intent again = game(main, "plain");
        // A second guest login from the same screen sends none of the data extras, so the data
        // reaches the game only once.
        assertFalse(again.hasExtra("targetQuery") || again.hasExtra("dataUri") || again.hasExtra("androidNotificationBundle"));
    }

    // L11
    @Test
    public void installReferrerIsSavedOnceInMilliseconds() {
        // No referrer has been set before the first start, so nothing is stored.
        startMain(null);
        assertNull(prefs().getSetting("installReferrerUrl", null));
        assertNull(prefs().getSetting("installReferrerClickTime", null));
        // The two numbers are stored multiplied by 1000: click time 5 becomes "5000" and install
        // time 7 becomes "7000".
        InstallReferrerClient.setTestReferrer("utm_source=ad", 5, 7);
        startMain(null);
        // A later referrer does not overwrite one that is already saved.
        InstallReferrerClient.setTestReferrer("utm_source=other", 8, 9);
        startMain(null);
        assertEquals("utm_source=ad", prefs().getSetting("installReferrerUrl", null));
        assertEquals("5000", prefs().getSetting("installReferrerClickTime", null));
        assertEquals("7000", prefs().getSetting("installReferrerInstallTime", null));
    }

    // L12
    @Test
    public void backMovesTheTaskToTheBackground() {
        MainActivity main = startMain(null).get();
        // A full back press, key down then key up, moves the task to the background instead of
        // finishing the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
