// Stand-in for Play services' SignInButton (stubs/: the real Play services library is not here).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A frame holding one TextView with the button's words; size and colour scheme are only kept. */
public class SignInButton extends FrameLayout {
	public static final int SIZE_WIDE = 1;
	public static final int COLOR_AUTO = 2;

	private int size;
	private int colorScheme = COLOR_AUTO;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView text = new TextView(context);
		text.setText("Sign in with Google");
		addView(text);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColorScheme(int colorScheme) {
		this.colorScheme = colorScheme;
	}
}
