/*
 * Plays the page's side of JSBridge under Robolectric for jobs G17-G24. These cover Facebook
 * session getters and reauthorization, the Facebook profile and Graph requests, the Google
 * profile, consent state, and rewarded and interstitial ads. Each test reaches a GameActivity
 * through a real login on MainActivity (fbGame, a Google sign-in, or guestGame) and calls bridge
 * methods as the page would. It then reads the answers sent back through calls(), each a list of
 * the callback name followed by its arguments. clearGraph resets the test Graph responses after
 * every test.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.briberia.zsiros.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The game page's Facebook, Google, consent and ads jobs (G17-G24), played through JSBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {

    @Before
    public void setUp() {
        resetStandIns();
    }

    /**
     * Sets each Graph path these tests answer to null after every test, so a response set in one
     * test cannot answer a request in another.
     */
    @After
    public void clearGraph() {
        for (String path : asList("me", "me/friends", "me/friends?page=2")) {
            GraphRequest.putTestGraphResponse(path, null);
        }
    }

    // G17
    @Test
    public void facebookSessionFactsAndDataAccessReauthorization() {
        JSBridge page = bridge(fbGame());
        AccessToken token = AccessToken.getCurrentAccessToken();
        // With the token from fbGame, the getters report that token's own values. Permissions come
        // back as JSON arrays, and getAllFBPermissions returns objects that each carry a granted
        // status.
        assertTrue(page.isFBLoggedIn());
        assertTrue(page.isFBAvailable());
        assertEquals(token.getToken(), page.getFBAccessToken());
        assertEquals("100000000000001", page.getFBUserId());
        assertEquals("[\"public_profile\",\"email\"]", page.getFBPermissions());
        assertEquals("[{\"permission\":\"public_profile\",\"status\":\"granted\"},"
                + "{\"permission\":\"email\",\"status\":\"granted\"}]", page.getAllFBPermissions());
        assertEquals("[][]", page.getFBDeclinedPermissions() + page.getFBExpiredPermissions());
        // The data-access expiry is the token's expiry time in epoch milliseconds.
        assertEquals(token.getDataAccessExpirationTime().getTime(), page.getFBDataAccessExpirationTime());

        // Reauthorizing replaces the current token. It answers onFBDataAccessReauthorized with the
        // new expiry, the granted permissions and an empty declined list.
        page.reauthorizeFBDataAccess();
        List<List<String>> answers = calls();
        assertNotSame(token, AccessToken.getCurrentAccessToken());
        assertEquals(asList(asList("onFBDataAccessReauthorized", String.valueOf(page.getFBDataAccessExpirationTime()),
                "[\"public_profile\",\"email\"]", "[]")), answers);
    }

    // G17
    @Test
    public void withoutFacebookTokenGettersAnswerNothingAndReauthorizationFails() {
        JSBridge page = bridge(fbGame());
        // After logOut, every getter answers null, the expiry answers -1, and reauthorization
        // reports an error instead of creating a token.
        LoginManager.getInstance().logOut();
        assertFalse(page.isFBLoggedIn());
        assertNull(page.getFBAccessToken());
        assertNull(page.getFBUserId());
        assertNull(page.getFBPermissions());
        assertNull(page.getAllFBPermissions());
        assertNull(page.getFBDeclinedPermissions());
        assertNull(page.getFBExpiredPermissions());
        assertEquals(-1, page.getFBDataAccessExpirationTime());
        page.reauthorizeFBDataAccess();
        assertEquals(asList(asList("onFBDataAccessReauthorizeError", "No current Facebook access token to reauthorize")),
                calls());
    }

    // G18
    @Test
    public void facebookProfileLoadsFromTheGraphThenFromTheCache() throws Exception {
        JSBridge page = bridge(fbGame());
        // The profile answer combines this Graph response (id, email and picture URL) with the
        // name fields it does not contain and with Prefs.getLocale().
        GraphRequest.putTestGraphResponse("me", new JSONObject("{\"id\":\"100000000000001\",\"email\":\"fb@example.com\","
                + "\"picture\":{\"data\":{\"url\":\"https://img.example/p.png\"}}}"));
        page.loadFBProfile("id,first_name,last_name,email,picture");
        List<List<String>> answers = calls();
        assertEquals("onFBProfileLoaded", answers.get(0).get(0));
        assertEquals("fbId=100000000000001 firstName=Stand-in lastName=User fullName=Stand-in User "
                + "eMail=fb@example.com imageUrl=https://img.example/p.png locale=" + Prefs.getLocale(),
                pick(answers.get(0).get(1), "fbId", "firstName", "lastName", "fullName", "eMail", "imageUrl", "locale"));

        // The changed Graph response is never read: the second load answers exactly as the first,
        // from the profile already loaded.
        GraphRequest.putTestGraphResponse("me", new JSONObject("{\"email\":\"new@example.com\"}"));
        page.loadFBProfile("id,first_name,last_name,email,picture");
        assertEquals(answers, calls());
    }

    // G18
    @Test
    public void facebookProfileGraphErrorAnswersLoadErrorAndNoTokenLogsOff() {
        GameActivity game = fbGame();
        JSBridge page = bridge(game);
        // With no test response set for "me", the Graph request fails, and the page gets
        // onFBProfileLoadError with the Graph message.
        page.loadFBProfile("id");
        LoginManager.getInstance().logOut();
        assertEquals(asList(asList("onFBProfileLoadError", "Invalid OAuth access token.")), calls());

        // Once the token is gone, loading the profile sends the app back to MainActivity with
        // LOG_OFF, which assertLoggedOff checks.
        page.loadFBProfile("id");
        assertLoggedOff(game);
    }

    // G19
    @Test
    public void graphRequestSendsItsParametersAndAnswersEachPageUnderItsIdAndErrorsWithTheirCode() throws Exception {
        JSBridge page = bridge(fbGame());
        JSONObject first = new JSONObject("{\"data\":[{\"id\":\"1\"}],\"paging\":{\"next\":\"me/friends?page=2\"}}");
        JSONObject last = new JSONObject("{\"data\":[{\"id\":\"2\"}]}");
        GraphRequest.putTestGraphResponse("me/friends", first);
        GraphRequest.putTestGraphResponse("me/friends?page=2", last);
        // fbGraphApiRequest returns a request id at once and sends the JSON parameter string as
        // request parameters, here limit 1. A page that has a next link answers
        // onFBRequestPagedResponse, and the last page answers onFBRequestDone, both under that id.
        String id = page.fbGraphApiRequest("me/friends", "{\"limit\":\"1\"}", "GET");
        assertEquals("1", GraphRequest.getLastTestParameters().getString("limit"));
        assertEquals(asList(asList("onFBRequestPagedResponse", id, first.toString()),
                asList("onFBRequestDone", id, last.toString())), calls());

        // An unknown path answers onFBRequestError with the request id, code 803, the message, "0"
        // and the error type.
        String bad = page.fbGraphApiRequest("no/such/path", null, "GET");
        assertEquals(asList(asList("onFBRequestError", bad, "803", "(#803) Unknown graph path: no/such/path", "0",
                "OAuthException")), calls());
    }

    // G20
    @Test
    public void googleProfileComesFromTheSignedInAccountAndNoAccountLogsOff() throws Exception {
        MainActivity main = startMain(null).get();
        main.findViewById(R.id.google_login_button).performClick();
        // A Google sign-in result on the login screen opens the game with that account signed in.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, GoogleSignIn.newSignInResultIntent(
                new GoogleSignInAccount("g-42", "ann@example.com", "Ann Lee", "Ann", "Lee")));
        GameActivity game = startGame(nextStarted(main)).get();
        JSBridge page = bridge(game);
        assertTrue(page.isGoogleLoggedIn());
        assertTrue(page.isGoogleAvailable());
        page.loadGoogleProfile();
        List<String> answer = calls().get(0);
        assertEquals("onGoogleProfileLoaded", answer.get(0));
        // No log line may contain the account's email address, even though the profile answer does
        // carry it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ann@example.com"));
        }
        assertEquals("id=g-42 eMail=ann@example.com firstName=Ann lastName=Lee fullName=Ann Lee locale=" + Prefs.getLocale(),
                pick(answer.get(1), "id", "eMail", "firstName", "lastName", "fullName", "locale"));

        // After sign-out the page sees no Google login, and loading the profile sends the app back
        // to the login screen with LOG_OFF.
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        assertFalse(page.isGoogleLoggedIn());
        page.loadGoogleProfile();
        assertLoggedOff(game);
    }

    // G21
    @Test
    public void consentStateAnswersOnceThePageIsInitializedAndAgainAfterTheForm() throws Exception {
        GameActivity game = guestGame().get();
        // Writes two IAB TCF keys into the default shared preferences; the consent state answered
        // below must report both of them.
        PreferenceManager.getDefaultSharedPreferences(game).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc").commit();
        JSBridge page = bridge(game);
        // Before onInitialized, the consent request sends no callback.
        page.getConsentState();
        assertEquals(0, calls().size());

        page.onInitialized();
        page.getConsentState();
        List<List<String>> answers = calls();
        assertEquals("onConsentState", answers.get(0).get(0));
        String state = answers.get(0).get(1);
        assertEquals("loadingState=READY requirementStatus=NOT_REQUIRED status=1 canRequestAds=true",
                pick(state, "loadingState", "requirementStatus", "status", "canRequestAds"));
        // iabTcfStrings always lists 16 keys, including ones never written, such as
        // IABTCF_CmpSdkID, which reads -1.
        JSONObject tcf = new JSONObject(state).getJSONObject("iabTcfStrings");
        assertEquals(16, tcf.length());
        assertEquals("IABTCF_gdprApplies=1 IABTCF_TCString=CPtc IABTCF_CmpSdkID=-1 IABTCF_PublisherCC=",
                pick(tcf.toString(), "IABTCF_gdprApplies", "IABTCF_TCString", "IABTCF_CmpSdkID", "IABTCF_PublisherCC"));

        // Each showConsentForm answers onConsentState again with the same state as the first
        // answer.
        page.showConsentForm();
        assertEquals(answers, calls());
        page.showConsentForm();
        page.showConsentForm();
        assertEquals(asList(answers.get(0), answers.get(0)), calls());
    }

    // G22
    @Test
    public void adMobStartsOnceAfterTheConsentFormAndAnswersItsStatus() {
        JSBridge page = bridge(guestGame().get());
        page.onInitialized();
        // Keeps the status object from before the start, so the test can show that a new status
        // exists afterwards.
        InitializationStatus before = MobileAds.getInitializationStatus();
        page.initializeAdMob();
        page.showConsentForm();
        List<List<String>> answers = calls();
        // The four callbacks must arrive in this order, and the third must carry an empty status
        // list "[]".
        assertEquals(asList("onConsentState", "onAdMobInitializationStatus", "onAdMobInitializationStatus", "onConsentState"), names(answers));
        assertEquals(asList("onAdMobInitializationStatus", "[]"), answers.get(2));
        InitializationStatus status = MobileAds.getInitializationStatus();
        assertNotSame(before, status);

        // A second initializeAdMob starts nothing new: the same status object remains current.
        page.initializeAdMob();
        assertEquals(answers.get(2), calls().get(2));
        assertSame(status, MobileAds.getInitializationStatus());
    }

    // G23
    @Test
    public void rewardedAdLoadsShowsRewardsAndUnloads() throws Exception {
        GameActivity game = guestGame().get();
        JSBridge page = bridge(game);
        // Loading answers onAdMobRewardedAdLoaded with request id r1 and a JSON description
        // holding the ad unit and its reward item. getAdMobLoadedRewardedAds lists these
        // descriptions as a JSON array.
        page.loadAdMobRewardedAd("r1", "unit-r");
        List<String> loaded = calls().get(0);
        assertEquals(asList("onAdMobRewardedAdLoaded", "r1"), loaded.subList(0, 2));
        assertEquals("adUnitId=unit-r rewardedItem={\"type\":\"coins\",\"amount\":1}",
                pick(loaded.get(2), "adUnitId", "rewardedItem"));
        assertEquals("[" + loaded.get(2) + "]", page.getAdMobLoadedRewardedAds());

        // Showing answers five callbacks in order; all except the metadata one are checked to
        // carry r2. The reward JSON is the fourth item of the onAdMobRewardedAdUserRewarded call.
        // The user id and custom data end up in the ad's server-side verification options.
        page.showAdMobRewardedAd("r2", "unit-r", "player-7", "bonus");
        List<List<String>> shown = calls();
        assertEquals(asList("onAdMobRewardedAdShowed", "onAdMobRewardedAdPaidEvent", "onAdMobRewardedAdMetadataChanged",
                "onAdMobRewardedAdUserRewarded", "onAdMobRewardedAdDismissed"), names(shown));
        assertEquals(asList("r2", "r2", "r2", "r2"), asList(shown.get(0).get(1), shown.get(1).get(1),
                shown.get(3).get(1), shown.get(4).get(1)));
        assertEquals("{\"type\":\"coins\",\"amount\":1}", shown.get(3).get(3));
        ServerSideVerificationOptions ssv = game.getAdMobLoadedRewardedAds().get("unit-r").getServerSideVerificationOptions();
        assertEquals("player-7 bonus", ssv.getUserId() + " " + ssv.getCustomData());

        // Unloading by unit id empties the loaded list; the callbacks it sends are read but not
        // checked.
        page.unloadAdMobRewardedAd("unit-r");
        calls();
        assertEquals("[]", page.getAdMobLoadedRewardedAds());
    }

    // G24
    @Test
    public void interstitialAdLoadsShowsAndUnloads() throws Exception {
        JSBridge page = bridge(guestGame().get());
        // Interstitials follow the same pattern as rewarded ads, but showing one answers three
        // callbacks, each carrying i2.
        page.loadAdMobInterstitialAd("i1", "unit-i");
        List<String> loaded = calls().get(0);
        assertEquals(asList("onAdMobInterstitialAdLoaded", "i1"), loaded.subList(0, 2));
        assertEquals("unit-i", new JSONObject(loaded.get(2)).getString("adUnitId"));
        assertEquals("[" + loaded.get(2) + "]", page.getAdMobLoadedInterstitialAds());

        page.showAdMobInterstitialAd("i2", "unit-i");
        List<List<String>> shown = calls();
        assertEquals(asList("onAdMobInterstitialAdShowed", "onAdMobInterstitialAdPaidEvent", "onAdMobInterstitialAdDismissed"),
                names(shown));
        assertEquals(asList("i2", "i2", "i2"), asList(shown.get(0).get(1), shown.get(1).get(1), shown.get(2).get(1)));

        page.unloadAdMobInterstitialAd("unit-i");
        calls();
        assertEquals("[]", page.getAdMobLoadedInterstitialAds());
    }

    // G23, G24
    @Test
    public void adsNotLoadedFailToShowAndEmptyUnitsFailToLoad() {
        JSBridge page = bridge(guestGame().get());
        // Showing a unit that was never loaded answers a FailedToShow callback with code -1, and
        // loading with an empty unit id answers a LoadError with code 1. Each echoes its request
        // id and unit.
        String notLoaded = "{\"code\":-1,\"message\":\"The ad is not loaded\",\"domain\":\"\"}";
        String empty = "{\"code\":1,\"message\":\"Invalid request: the ad unit ID is empty\",\"domain\":\"com.google.android.gms.ads\"}";
        page.showAdMobRewardedAd("r3", "unit-x", null, null);
        page.showAdMobInterstitialAd("i3", "unit-x");
        page.loadAdMobRewardedAd("r4", "");
        page.loadAdMobInterstitialAd("i4", "");
        assertEquals(asList(asList("onAdMobRewardedAdFailedToShow", "r3", "unit-x", notLoaded),
                asList("onAdMobInterstitialAdFailedToShow", "i3", "unit-x", notLoaded),
                asList("onAdMobRewardedAdLoadError", "r4", "", empty),
                asList("onAdMobInterstitialAdLoadError", "i4", "", empty)), calls());
    }

    /** The game screen a Facebook login on the login screen opens. */
    private static GameActivity fbGame() {
        MainActivity main = startMain(null).get();
        // idle lets the screen react to the new Facebook token, so that the game intent has been
        // started before nextStarted reads it.
        main.findViewById(R.id.fb_login_button).performClick();
        idle();
        return startGame(nextStarted(main)).get();
    }

    /**
     * Requires a MainActivity intent with LOG_OFF true and force explicitly false. force is read
     * with a default of true, so a missing extra fails the check.
     */
    private static void assertLoggedOff(GameActivity game) {
        Intent intent = nextStarted(game);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("LOG_OFF", false));
        assertFalse(intent.getBooleanExtra("force", true));
    }

    /**
     * Reduces each call to its callback name, so tests can check the order of callbacks alone.
     */
    private static List<String> names(List<List<String>> calls) {
        List<String> names = new ArrayList<>();
        calls.forEach(call -> names.add(call.get(0)));
        return names;
    }

    /**
     * Renders the chosen keys as key=value pairs separated by single spaces, and opt gives null
     * for an absent key. substring(1) drops the leading space, so keys a and b of {"a":1,"b":2}
     * give "a=1 b=2".
     */
    private static String pick(String json, String... keys) throws Exception {
        JSONObject object = new JSONObject(json);
        StringBuilder s = new StringBuilder();
        for (String key : keys) {
            s.append(' ').append(key).append('=').append(object.opt(key));
        }
        return s.substring(1);
    }
}
