/*
 * Stand-in for Google Sign-In's button, a sign-in service that can't be reached here: a plain
 * Button labelled "Sign in with Google"; it takes no XML attributes of its own.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Sign in with Google");
    }

    /** Only the standard size exists here. */
    public void setSize(int size) {
    }
}
