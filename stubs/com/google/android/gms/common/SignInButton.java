package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

/** Stand-in for Google Play services' SignInButton: a plain Button labelled for Google sign-in, light or dark. */
public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    public SignInButton(Context context) {
        super(context);
        setStyle(SIZE_STANDARD, COLOR_LIGHT);
    }

    public void setStyle(int buttonSize, int colorScheme) {
        // The wide button has room for the whole phrase; the standard one says less.
        setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
        boolean dark = colorScheme == COLOR_DARK;
        setBackgroundColor(dark ? Color.rgb(0x42, 0x85, 0xF4) : Color.WHITE);
        setTextColor(dark ? Color.WHITE : Color.DKGRAY);
    }

    /** The button looks the same whatever it asks for; the scopes only travel with the client. */
    public void setScopes(Scope[] scopes) {
    }
}
