package com.briberia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.briberia.zsiros.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part in tests: starts the activities as Android does, clears the stand-ins'
 * shared state and reads the JS commands the bridge sends to the page.
 */
final class TestApp {

    private TestApp() {
    }

    /** The stand-ins keep their state in statics, which outlive one test. */
    static void resetStandIns() {
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        BillingClient.resetTestStore();
        InstallReferrerClient.setTestReferrer(null, 0, 0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity started through the manifest's launcher intent, with the given extras. */
    static ActivityController<MainActivity> startMain(Intent extras) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launch.fillIn(extras, Intent.FILL_IN_DATA);
            launch.putExtras(extras);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return main;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** GameActivity started with the intent that MainActivity sent. */
    static ActivityController<GameActivity> startGame(Intent fromMain) {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, fromMain).setup();
        idle();
        return game;
    }

    /** A guest login from the login screen, then the game screen it opens. */
    static ActivityController<GameActivity> guestGame() {
        MainActivity main = startMain(null).get();
        main.findViewById(R.id.guest_login_button).performClick();
        return startGame(nextStarted(main));
    }

    static WebView webView(GameActivity game) {
        return game.findViewById(R.id.webView);
    }

    /** The bridge as the page sees it: the interface the WebView exposes as AndroidBridge. */
    static JSBridge bridge(GameActivity game) {
        return (JSBridge) shadowOf(webView(game)).getJavascriptInterface("AndroidBridge");
    }

    /** Runs what is posted to the main thread and returns each JS command sent to the page meanwhile. */
    static List<String> js(JSBridge bridge) {
        List<String> commands = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String command = bridge.getLastJSCommand(true);
            if (command != null) {
                commands.add(command);
            }
            if (looper.isIdle()) {
                return commands;
            }
            looper.runOneTask();
        }
    }
}
