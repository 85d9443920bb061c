// Stand-in for Google Play services (com.google.android.gms), which is not served: the Google sign-in
// button, a plain Button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
	public static final int SIZE_STANDARD = 0;
	public static final int SIZE_WIDE = 1;
	public static final int SIZE_ICON_ONLY = 2;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Sign in with Google");
	}

	public void setSize(int size) {
		// Only the label changes here; the real button restyles its whole view for the size.
		setText(size == SIZE_ICON_ONLY ? "G" : "Sign in with Google");
	}
}
