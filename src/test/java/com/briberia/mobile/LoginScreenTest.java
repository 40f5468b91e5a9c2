/*
 * Covers job L1 of MainActivity under Robolectric. The guest button stores loginType plain and
 * starts GameActivity as a plain login. The game started from that intent then loads its page URL
 * with screen-size, API-level and locale parameters.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.briberia.zsiros.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login screen's jobs (L1-L12), from MainActivity as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() {
        resetStandIns();
    }

    // L1
    @Test
    public void guestButtonOpensTheGameAsPlainLogin() {
        MainActivity main = startMain(null).get();
        main.findViewById(R.id.guest_login_button).performClick();

        Intent game = nextStarted(main);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("plain", game.getStringExtra("loginType"));
        assertEquals("plain", Prefs.getInstance(main).getSetting("loginType", null));

        // Starts the game from the exact intent the login screen sent, so the URL check sees what
        // the screen passed on.
        GameActivity gameActivity = startGame(game).get();
        String url = shadowOf(webView(gameActivity)).getLastLoadedUrl();
        // For the screen size, only the parameter names are checked, not their values.
        assertTrue(url, url.startsWith("https://www.cardgame.example/mobile/zsiros40/index.html?clientType=ZSIROS&screenWidth="));
        assertTrue(url, url.contains("&screenHeight="));
        assertTrue(url, url.contains("&android_api_level=" + Build.VERSION.SDK_INT));
        assertTrue(url, url.contains("&lang=" + Prefs.getLocale()));
        assertTrue(gameActivity.isPlainLogin());
    }
}
