// Stand-in for the Facebook SDK's LoginButton (stubs/: a plain Button whose click signs in a local stand-in account).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A click signs in LoginManager's local account with the stored permissions, unlike the SDK
 * button, which starts Facebook login; the set login behavior goes unused.
 */
public class LoginButton extends Button {
	private List<String> permissions = Collections.singletonList("public_profile");
	private FacebookCallback<LoginResult> callback;
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() == null || getText().length() == 0) {
			setText("Log in with Facebook");
		}
		setOnClickListener(v -> LoginManager.getInstance().logInStandInAccount(permissions, callback));
	}

	public void setPermissions(String... permissions) {
		this.permissions = Arrays.asList(permissions);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		((CallbackManager.StandIn) callbackManager).registerLoginCallback(callback);
	}

	// Kept only; the stand-in login has one behaviour.
	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}
}
