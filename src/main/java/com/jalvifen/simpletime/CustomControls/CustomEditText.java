/*
 * Adds a clear button to a text field: a close icon on the end side appears while there is text,
 * and tapping it empties the field. The TextWatcher shows or hides the icon on every change, and
 * the touch listener checks whether a touch falls within the icon's width of the end edge. A press
 * on the icon swaps in the active drawable; a release swaps back to the idle one and clears the
 * text.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.jalvifen.simpletime.R;

public class CustomEditText extends AppCompatEditText {

    /**
     * Drawable placed in the end slot by showClearIcon; the touch handler switches it between the
     * pressed and idle variants.
     */
    Drawable clearIcon;

    public CustomEditText(Context context) {
        super(context);
        setupListeners();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        setupListeners();
    }

    private void setupListeners() {
        clearIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_disabled , null);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only handled while the clear icon is shown.
                if (getCompoundDrawablesRelative()[2] != null) {
                    boolean clearButtonClicked = false;
                    // In right-to-left layouts the end side is on the left, so the hit area is
                    // measured from the left edge instead of the right.
                    if (CustomEditText.this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        // Check if touch was on left button
                        clearButtonClicked = motionEvent.getX() < getPaddingStart() + clearIcon.getIntrinsicWidth();
                    } else {
                        // Check if touch was on right button
                        clearButtonClicked = motionEvent.getX() > getWidth() - getPaddingEnd() - clearIcon.getIntrinsicWidth();
                    }

                    // Touches outside the icon return false so normal cursor and selection
                    // handling continues.
                    if (clearButtonClicked) {
                        // Check for actions if the button is tapped.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // ACTION_DOWN re-applies the icon with the active drawable and then
                            // reaches the final return false, so the field's own handling also
                            // sees the press.
                            clearIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null);
                            showClearIcon();
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Reset to the idle drawable first, so the icon shows in its idle look
                            // the next time text is typed.
                            clearIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_disabled, null);

                            // Clear the text and hide the button.
                            getText().clear();
                            setText("");
                            hideClearIcon();

                            // Returning true keeps the field's own touch handling from also acting
                            // on this release.
                            return true;
                        }
                    } else {
                        return false;
                    }
                }

                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs for typed and programmatic changes alike, so setText also shows or hides
                // the icon.
                if (s.length() == 0) {
                    hideClearIcon();
                } else {
                    showClearIcon();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showClearIcon() {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, clearIcon, null);
    }

    private void hideClearIcon() {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }
}
