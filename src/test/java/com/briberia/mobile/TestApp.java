package com.briberia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.briberia.zsiros.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        js();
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

    /** A main-frame load error of url (host not found), as the WebView reports it to its client. */
    static void loadError(WebView web, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? Boolean.TRUE : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "host not found";
            }
        });
    }

    /**
     * Runs what is posted to the main thread and returns each JS command sent to the page meanwhile,
     * as the WebView loads it (one posted task may send several).
     */
    static List<String> js() {
        idle();
        synchronized (ShadowPageWebView.commands) {
            List<String> commands = new ArrayList<>(ShadowPageWebView.commands);
            ShadowPageWebView.commands.clear();
            return commands;
        }
    }

    /** js(), each command as its function name followed by its arguments as the page receives them. */
    static List<List<String>> calls() {
        List<List<String>> calls = new ArrayList<>();
        for (String command : js()) {
            Matcher m = COMMAND.matcher(command);
            assertTrue(command, m.matches());
            List<String> call = new ArrayList<>(List.of(m.group(1)));
            Matcher arg = ARGUMENT.matcher(m.group(2));
            while (arg.find()) {
                call.add(arg.group(1) == null ? null : unescape(arg.group(1)));
            }
            calls.add(call);
        }
        return calls;
    }

    private static final Pattern COMMAND = Pattern.compile("javascript:cardmaster\\.Platform\\.instance[.\\w]*\\[\"(\\w+)\"\\]\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern ARGUMENT = Pattern.compile("null|'((?:[^'\\\\]++|\\\\.)*+)'");

    private static String unescape(String arg) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '\\') {
                c = arg.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            out.append(c);
        }
        return out.toString();
    }
}
