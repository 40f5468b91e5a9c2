/*
 * Serves as the login screen and sends the user on to GameActivity. onCreate wires up Facebook and
 * Google sign-in, reads the launching Intent into flag fields and fetches the install referrer
 * once. onNewIntent refreshes those same fields. onResume then acts on the flags: it shows an
 * update prompt, logs off, or signs in again automatically from the "loginType" setting kept in
 * Prefs. Every successful login goes through onLoggedIn, which forwards any pending link and
 * notification data to GameActivity. Privacy policy and terms dialogs load remote pages in a
 * WebView and replace themselves with an error dialog when loading fails.
 */
package com.briberia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.bolts.AppLinks;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.briberia.zsiros.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class MainActivity extends Activity {
	/**
	 * Matched in onActivityResult to pick out the result of the Google sign-in screen.
	 */
	private static final int GOOGLE_LOGIN_REQUEST_CODE = 39874;
	/**
	 * Set true in onResume and false in onPause; onLoggedIn ignores calls made while this is false
	 * unless the caller passes activityActiveIsKnown.
	 */
	private boolean activityActive = false;
	/**
	 * Flags and messages read from the Intent by readIntent; onResume consumes them and resets
	 * each one after using it.
	 */
	private boolean updateApp = false;
	private boolean logOff = false;
	private boolean forceLogOff = false;
	private boolean forceLogin = false;
	private String longToastMessage = null;
	private String shortToastMessage = null;
	private AccessTokenTracker accessTokenTracker;
	private CallbackManager callbackManager;
	private LoginButton fbLoginButton;
	private GoogleSignInClient googleSignInClient;
	/**
	 * Time of the last forced login handled in onResume, used to ignore a second forced resume
	 * within 3000 ms.
	 */
	private long lastForcedLoginTime = 0;
	/**
	 * Set when a login is cancelled or the update prompt is declined, so the next onResume skips
	 * automatic login once.
	 */
	private boolean doNotAutoLogin = false;
	/**
	 * Link and notification data waiting to be forwarded to GameActivity; onLoggedIn clears them
	 * after sending, so each is delivered only once.
	 */
	private Uri targetUri;
	private Uri dataUri;
	private Bundle androidNotificationBundle;
	/**
	 * Per-dialog state: the shown dialog, whether its error dialog is already up, and whether the
	 * page title was already checked.
	 */
	private AlertDialog ppAlertDialog;
	private boolean ppErrorDialogOpened;
	private boolean ppTitleChecked;
	private AlertDialog tosAlertDialog;
	private boolean tosErrorDialogOpened;
	private boolean tosTitleChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("mobileapp", "main onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		fbLoginButton = findViewById(R.id.fb_login_button);
		// Facebook token changes drive login: a new token routes through onLoggedIn, which only
		// acts while the activity is active.
		accessTokenTracker = new AccessTokenTracker() {
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				if (currentAccessToken == null) { // User logged out
					MainActivity.this.onLoggedOut();
				} else { // User logged in
					MainActivity.this.onLoggedIn("facebook", false);
				}
			}
		};
		if (!accessTokenTracker.isTracking()) {
			accessTokenTracker.startTracking();
		}
		callbackManager = CallbackManager.Factory.create();
		fbLoginButton.setPermissions("public_profile", "email");
		fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Successful Facebook login starts no activity here; the access token tracker
				// above reacts to the new token.
				fbLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
				// Stops itself after the first profile change, so it only stores the profile
				// delivered after this login.
				ProfileTracker profileTracker = new ProfileTracker() {
					@Override
					protected void onCurrentProfileChanged(
							Profile oldProfile,
							Profile currentProfile) {
						stopTracking();
						Profile.setCurrentProfile(currentProfile);
					}
				};
				profileTracker.startTracking();
			}

			@Override
			public void onCancel() {
				MainActivity.this.onLoginCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				// Facebook errors carry no numeric code, so 0 is shown in the toast.
				MainActivity.this.onLoginError(error.getMessage(), 0, error);
			}
		});

		SignInButton signInButton = findViewById(R.id.google_login_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setColorScheme(SignInButton.COLOR_AUTO);
		// Restyles only the first TextView inside the Google button; the break ends the loop
		// there.
		for (int i = 0; i < signInButton.getChildCount(); i++) {
			View v = signInButton.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				tv.setTypeface(null, Typeface.NORMAL);
				// Sets top and bottom padding to 15dp and widens right padding by the change in
				// top padding; e.g. at density 2, padPx is 30, so an old top of 10 adds 20 to the
				// right.
				int padPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
				int verticalOffset = padPx - tv.getPaddingTop();
				tv.setPadding(tv.getPaddingLeft(), padPx,
						tv.getPaddingRight() + verticalOffset, padPx);
				break;
			}
		}
		signInButton.setOnClickListener(this::onGoogleLoginButtonClicked);

		// Requests the email and an ID token issued for the server's OAuth client id.
		googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
													.requestEmail()
													.requestIdToken(getString(R.string.server_oauth_client_id))
													.build());

		// Flags read here are acted on in the onResume that follows creation.
		readIntent(getIntent());
		checkInstallReferrer();
	}

	/**
	 * Stores a message with the given level in the Prefs log.
	 */
	private void log(int level, String message) {
		Prefs prefs = Prefs.getInstance(getApplicationContext());
		prefs.addLog(level, message);
	}

	/**
	 * Each call overwrites every field below, so a flag missing from the new Intent clears any
	 * earlier value. Extras are removed once read, so a later read of the same Intent object does
	 * not trigger them again.
	 */
	private void readIntent(Intent intent) {
		targetUri = null;
		// App Link data, when present, supplies a "target_url" that is kept as targetUri.
		Bundle bundle = AppLinks.getAppLinkData(intent);
		if (bundle != null) {
			String target = bundle.getString("target_url");
			if (target != null) {
				targetUri = Uri.parse(target);
			}
		}

		dataUri = intent.getData();
		if (dataUri != null) {
			Log.d("mobileapp", "data uri: " + dataUri);
		}
		if (targetUri != null) {
			Log.d("mobileapp", "App Link Target URI: " + targetUri);
		}
		androidNotificationBundle = intent.getBundleExtra("android_notification_bundle");
		if (updateApp = intent.getBooleanExtra("UPDATE_APP", false)) {
			intent.removeExtra("UPDATE_APP");
		}

		if (logOff = intent.getBooleanExtra("LOG_OFF", false)) {
			intent.removeExtra("LOG_OFF");
		}

		if (forceLogOff = intent.getBooleanExtra("force", false)) {
			intent.removeExtra("force");
		}
		if (forceLogin = intent.getBooleanExtra("FORCE_LOGIN", false)) {
			intent.removeExtra("FORCE_LOGIN");
		}
		if ((longToastMessage = intent.getStringExtra("TOAST_LONG_MESSAGE")) != null) {
			intent.removeExtra("TOAST_LONG_MESSAGE");
		}
		if ((shortToastMessage = intent.getStringExtra("TOAST_SHORT_MESSAGE")) != null) {
			intent.removeExtra("TOAST_SHORT_MESSAGE");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is brought back with a new Intent, onResume runs after this and acts
		// on the fresh flags.
		readIntent(intent);

		Log.d("mobileapp", "Main activity onNewIntent");
	}

	private void checkInstallReferrer() {
		Prefs prefs = Prefs.getInstance(getApplicationContext());
		// The referrer is fetched only until a URL has been saved. The connection is ended once its
		// setup has finished, whatever the response.
		String url = prefs.getSetting("installReferrerUrl", null);
		// On success the setting is saved, so later launches skip the lookup; if reading the
		// details throws, nothing is saved and the next onCreate tries again.
		if (url == null) {
			InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(MainActivity.this).build();
			try {
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								try {
									ReferrerDetails response = referrerClient.getInstallReferrer();
									String url = response.getInstallReferrer();
									long clickTimestampSeconds = response.getReferrerClickTimestampSeconds();
									long installTimestampSeconds = response.getInstallBeginTimestampSeconds();
									Log.d("mobileapp", "Install referrer URL: " + url);

									Prefs prefs = Prefs.getInstance(getApplicationContext());
									prefs.saveSetting("installReferrerUrl", url);
									// Timestamps arrive in seconds and are stored in milliseconds;
									// e.g. 120 becomes "120000".
									prefs.saveSetting("installReferrerClickTime", String.valueOf(clickTimestampSeconds * 1000L));
									prefs.saveSetting("installReferrerInstallTime", String.valueOf(installTimestampSeconds * 1000L));
								} catch (Exception e) {
									Log.e("mobileapp", "Error getting install referrer", e);
									log(1, "Error reading install referrer: " + e.getMessage());
								}
								break;
							case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								Log.w("mobileapp", "Install referrer not supported");
								break;
							case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								Log.w("mobileapp", "Install referrer service unavailable");
								break;
						}
						// Response codes not listed in the switch do nothing, but they still reach
						// this line and end the connection.
						referrerClient.endConnection();
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {
						Log.w("mobileapp", "Install referrer service disconnected");
					}
				});
			} catch (Exception e) {
				// Catches failures raised while starting the connection itself.
				Log.e("mobileapp", "Error connecting InstallReferrerClient", e);
			}
		}
	}

	public void onGoogleLoginButtonClicked(View view) {
		// The result comes back through onActivityResult with GOOGLE_LOGIN_REQUEST_CODE.
		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, GOOGLE_LOGIN_REQUEST_CODE);
	}

	public void onGuestLoginButtonClicked(View view) {
		// Guest login uses the "plain" type and proceeds only while the activity is active.
		onLoggedIn("plain", false);
	}

	public void onPrivacyPolicyButtonClicked(View view) {
		log(5, "Privacy Policy open");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.privacy_policy_title);
		// Resets both flags so each opening of the dialog gets one title check and at most one
		// error dialog.
		ppTitleChecked = false;
		ppErrorDialogOpened = false;
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads followed links inside this WebView instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				checkPrivacyPolicyWebTitle(view.getTitle());
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// On API 23 and newer, any reported resource error closes the dialog; older
				// versions are handled by the deprecated overload below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					onPrivacyPolicyLoadingError();
					log(2, "Privacy Policy load error: code " + error.getErrorCode() +
							", url: " + request.getUrl() + " description: " + error.getDescription());
				} else {
					super.onReceivedError(view, request, error);
				}
			}

			@Override
			public void onReceivedSslError(WebView webView, final SslErrorHandler handler, final SslError error) {
				String alertMessage = getString(R.string.ssl_error_msg);
				// Picks a specific message by primary error, with the generic SSL message as the
				// fallback; the message is only logged.
				switch (error.getPrimaryError()) {
					case SslError.SSL_NOTYETVALID:
						alertMessage = getString(R.string.ssl_cert_not_valid_yet);
						break;
					case SslError.SSL_EXPIRED:
						alertMessage = getString(R.string.ssl_cert_expired);
						break;
					case SslError.SSL_IDMISMATCH:
						alertMessage = getString(R.string.ssl_host_mismatch);
						break;
					case SslError.SSL_UNTRUSTED:
						alertMessage = getString(R.string.ssl_auth_not_trusted);
						break;
				}
				// Cancelling stops the load, and the user sees the error dialog instead of the
				// page.
				handler.cancel();
				log(1, "Privacy Policy SSL error: " + alertMessage + ", url: " + error.getUrl() + ", cancelled");
				onPrivacyPolicyLoadingError();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				onPrivacyPolicyLoadingError();
				log(2, "Privacy Policy load error: code: " + errorCode +
						", description: " + description + ", url: " + failingUrl);
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Titles are checked here and again in onPageFinished; the ppTitleChecked flag
				// makes only the first one count.
				checkPrivacyPolicyWebTitle(title);
			}
		});
		alertDialog.setView(web);
		alertDialog.setNegativeButton(R.string.close_button_text, (dialog, which) -> {
			dialog.dismiss();
		});
		// The current time in the query makes each URL differ, so a cached copy is not reused.
		web.loadUrl("https://www.studio.example/mobile/app/" + getString(R.string.locale_folder) + "/privacy_policy.html?refresher=" + System.currentTimeMillis());
		// Load callbacks run later on the main thread, so ppAlertDialog is set before
		// onPrivacyPolicyLoadingError can dismiss it.
		ppAlertDialog = alertDialog.show();
	}

	private void checkPrivacyPolicyWebTitle(String title) {
		if (!ppTitleChecked) {
			ppTitleChecked = true;
			// Treats a title as an error page when, ignoring case, it contains "found" or
			// "available"; e.g. "404 Not Found" lowers to "404 not found" and matches.
			if (title.toLowerCase().contains("found") || title.toLowerCase().contains("available")) {
				// Error loading content
				onPrivacyPolicyLoadingError();
				log(2, "Privacy Policy load title check failed: " + title);
			}
		}
	}

	private void onPrivacyPolicyLoadingError() {
		// Several failure paths can fire for one load; this flag keeps it to one error dialog.
		if (ppErrorDialogOpened) {
			return;
		}
		ppErrorDialogOpened = true;
		// Replaces the page dialog with a message-only error dialog.
		ppAlertDialog.dismiss();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.error_loading_privacy_dialog_message);
		alertDialog.setNegativeButton(R.string.close_button_text, (dialog, which) -> {
			dialog.dismiss();
		});
		alertDialog.show();
	}

	public void onTermsOfServiceButtonClicked(View view) {
		// Mirrors onPrivacyPolicyButtonClicked, using the tos fields and the terms page.
		log(5, "Terms of Service open");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.terms_of_service_title);
		tosTitleChecked = false;
		tosErrorDialogOpened = false;
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				checkTermsOfServiceWebTitle(view.getTitle());
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					onTermsOfServiceLoadingError();
					log(2, "Terms of Service load error: code " + error.getErrorCode() +
							", url: " + request.getUrl() + " description: " + error.getDescription());
				} else {
					super.onReceivedError(view, request, error);
				}
			}

			@Override
			public void onReceivedSslError(WebView webView, final SslErrorHandler handler, final SslError error) {
				String alertMessage = getString(R.string.ssl_error_msg);
				switch (error.getPrimaryError()) {
					case SslError.SSL_NOTYETVALID:
						alertMessage = getString(R.string.ssl_cert_not_valid_yet);
						break;
					case SslError.SSL_EXPIRED:
						alertMessage = getString(R.string.ssl_cert_expired);
						break;
					case SslError.SSL_IDMISMATCH:
						alertMessage = getString(R.string.ssl_host_mismatch);
						break;
					case SslError.SSL_UNTRUSTED:
						alertMessage = getString(R.string.ssl_auth_not_trusted);
						break;
				}
				handler.cancel();
				log(1, "Terms of Service SSL error: " + alertMessage + ", url: " + error.getUrl() + ", cancelled");
				onTermsOfServiceLoadingError();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				onTermsOfServiceLoadingError();
				log(2, "Terms of Service load error: code: " + errorCode +
						", description: " + description + ", url: " + failingUrl);
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				checkTermsOfServiceWebTitle(title);
			}
		});

		alertDialog.setView(web);
		alertDialog.setNegativeButton(R.string.close_button_text, (dialog, which) -> {
			dialog.dismiss();
		});
		web.loadUrl("https://www.studio.example/mobile/app/" + getString(R.string.locale_folder) + "/terms_of_service.html?refresher=" + System.currentTimeMillis());
		// Set after loadUrl, before any callback can call onTermsOfServiceLoadingError.
		tosAlertDialog = alertDialog.show();
	}

	private void checkTermsOfServiceWebTitle(String title) {
		// Only the first title received counts, using the same "found"/"available" test as the
		// privacy policy.
		if (!tosTitleChecked) {
			tosTitleChecked = true;
			if (title.toLowerCase().contains("found") || title.toLowerCase().contains("available")) {
				// Error loading content
				onTermsOfServiceLoadingError();
				log(2, "Terms of Service load title check failed: " + title);
			}
		}
	}

	private void onTermsOfServiceLoadingError() {
		// Ensures that only one terms error dialog is shown for each opening.
		if (tosErrorDialogOpened) {
			return;
		}
		tosErrorDialogOpened = true;
		tosAlertDialog.dismiss();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.error_loading_terms_of_service_dialog_message);
		alertDialog.setNegativeButton(R.string.close_button_text, (dialog, which) -> {
			dialog.dismiss();
		});
		alertDialog.show();
	}

	public void updateApp() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(R.string.update_dialog_title);
		alertDialog.setMessage(R.string.update_dialog_message);
		// Accepting opens the store; declining makes the next onResume skip automatic login.
		// Dismissing the dialog another way does neither.
		alertDialog.setPositiveButton(R.string.update_button_text, (dialog, which) -> {
			openGooglePlayStore();
		});
		alertDialog.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> {
			doNotAutoLogin = true;
		});
		alertDialog.show();
	}

	private void openGooglePlayStore() {
		PackageManager pm = getApplication().getPackageManager();
		try {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Throws NameNotFoundException when the Play Store app is not installed, which leads
			// to the manual-update dialog.
			pm.getPackageInfo("com.android.vending", 0);
			// Opens the store page for this app's own package name.
			goToMarket.setData(Uri.parse("market://details?id="
					+ getPackageName()));
			startActivity(goToMarket);
		} catch (PackageManager.NameNotFoundException e) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.update_manually_title);
			alertDialog.setMessage(R.string.update_manually_message);
			alertDialog.setNeutralButton(R.string.ok_button_text, null);
			alertDialog.show();
		}
	}

	private void onLoggedIn(String loginType, boolean activityActiveIsKnown) {
		// onActivityResult passes true because it runs before onResume sets activityActive back to
		// true.
		if (!activityActive && !activityActiveIsKnown) {
			return;
		}
		Prefs prefs = Prefs.getInstance(getApplicationContext());
		String alreadyLoggedIn = prefs.getSetting("loginType", "none");
		// Proceeds only if no login type is stored or the stored one matches; e.g. with "google"
		// stored, a new Facebook token starts nothing.
		if (alreadyLoggedIn.equals(loginType) || "none".equals(alreadyLoggedIn)) {
			prefs.saveSetting("loginType", loginType);
			Intent intent = new Intent(getApplicationContext(), GameActivity.class);
			intent.putExtra("loginType", loginType);
			if (targetUri != null) {
				// Only the encoded query part is forwarded; e.g. "...?a=1&b=2" sends "a=1&b=2".
				intent.putExtra("targetQuery", targetUri.getEncodedQuery());
			}
			if (dataUri != null) {
				intent.putExtra("dataUri", dataUri.getEncodedQuery());
			}
			if (androidNotificationBundle != null) {
				intent.putExtra("androidNotificationBundle", androidNotificationBundle);
			}
			targetUri = null;
			dataUri = null;
			androidNotificationBundle = null;
			startActivity(intent);
		}
	}

	private void onLoggedOut() {

	}

	private void onGoogleLoginResult(Task<GoogleSignInAccount> completedTask, boolean activityActiveIsKnown) {
		try {
			// getResult throws ApiException when sign-in failed; a null account is treated as a
			// cancel.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			if (account == null) {
				onLoginCancelled();
				return;
			}

			// Signed in successfully
			Log.d("mobileapp", "Google sign in successful:" + account.getDisplayName());
			onLoggedIn("google", activityActiveIsKnown);
		} catch (ApiException e) {
			// A user cancel only shows a toast; other status codes become login errors carrying
			// that code.
			if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == e.getStatusCode()) {
				onLoginCancelled();
			} else {
				onLoginError(e.getMessage(), e.getStatusCode(), e);
			}
		}
	}

	private void onLoginError(String message, int code, Throwable e) {
		Prefs prefs = Prefs.getInstance(getApplicationContext());
		// Resetting the type to "none" means the next onResume does not retry the failed method
		// automatically.
		prefs.saveSetting("loginType", "none");
		Log.w("mobileapp", "login error: code " + code + ": " + message, e);
		Toast.makeText(this, getString(R.string.error) + " " + code + ": " + message, Toast.LENGTH_LONG).show();
	}

	private void onLoginCancelled() {
		// After the sign-in screen returns, onActivityResult runs before onResume, so this flag
		// stops that onResume from retrying at once.
		doNotAutoLogin = true;
		Log.d("mobileapp", "Login canceled");
		Toast.makeText(this, R.string.login_canceled, Toast.LENGTH_SHORT).show();
	}

	private boolean isFBLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Counts as logged in only with a current token that has not expired.
		return accessToken != null && !accessToken.isExpired();
	}

	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook callback manager first, which dispatches Facebook
		// login results to the callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			onGoogleLoginResult(task, true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops token callbacks once the activity is destroyed.
		if (accessTokenTracker.isTracking()) {
			accessTokenTracker.stopTracking();
		}
	}

	@Override
	protected void onResume() {
		Log.d("mobileapp", "main onResume");
		super.onResume();
		activityActive = true;
		Prefs prefs = Prefs.getInstance(getApplicationContext());

		// Precedence is: update prompt first, then log off, and otherwise automatic login.
		if (updateApp) {
			updateApp = false;
			updateApp();
		} else if (logOff) {
			logOff = false;
			LoginManager.getInstance().logOut();
			// A forced log off makes the next Facebook login use the web flow only; otherwise
			// native with fallback.
			if (forceLogOff) {
				forceLogOff = false;
				fbLoginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);
			} else {
				fbLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			}
			googleSignInClient.signOut();
			prefs.saveSetting("loginType","none");
		} else {
			if (forceLogin) {
				// Prevent second call (first onResume)
				long ts = System.currentTimeMillis();
				// E.g. a forced resume at 10000 ms stores that time; another at 11500 ms is only
				// 1500 ms later and returns early. That early return also leaves the pending
				// toasts for a later resume.
				if (ts - lastForcedLoginTime < 3000) {
					return;
				} else {
					lastForcedLoginTime = ts;
				}
			} else {
				lastForcedLoginTime = 0;
			}

			// "unknown" appears only when no type is stored; a valid Facebook token then fills it
			// in as "facebook".
			String loginType = prefs.getSetting("loginType", "unknown");
			if ("unknown".equals(loginType)) {
				if (isFBLoggedIn()) {
					loginType = "facebook";
					prefs.saveSetting("loginType", loginType);
				}
			}
			if (doNotAutoLogin) {
				doNotAutoLogin = false;
			} else if ("google".equals(loginType)) {
				// silentSignIn may already be complete; otherwise the listener is tied to this
				// activity and handles the result once it finishes.
				Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
				if (task.isSuccessful()) {
					onGoogleLoginResult(task, false);
				} else {
					task.addOnCompleteListener(this, completedTask -> onGoogleLoginResult(completedTask, false));
				}
			} else if ("facebook".equals(loginType)) {
				if (isFBLoggedIn()) {
					onLoggedIn("facebook", false);
				} else {
					// Without a valid token, simulates a tap on the Facebook button to start its
					// login flow.
					fbLoginButton.callOnClick();
				}
			} else if ("plain".equals(loginType)) {
				// Guest sessions resume automatically only on a forced login; otherwise the type
				// is reset and the user must choose again.
				if (forceLogin) {
					// Already previously logged in as guest
					onLoggedIn("plain", false);
				} else {
					prefs.saveSetting("loginType", "none");
				}
			} else {
				prefs.saveSetting("loginType", "none");
			}
		}
		// Each message is shown once and then cleared.
		String mes = longToastMessage;
		if (mes != null) {
			longToastMessage = null;
			Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_LONG).show();
		}
		mes = shortToastMessage;
		if (mes != null) {
			shortToastMessage = null;
			Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so that login callbacks arriving while the activity is in
		// the background are ignored by onLoggedIn.
		activityActive = false;
		Log.d("mobileapp", "main onPause");
		super.onPause();
	}
}
