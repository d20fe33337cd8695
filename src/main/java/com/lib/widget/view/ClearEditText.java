/*
 * Adds a clear button to a RegexEditText. The constructor sizes the system clear icon to 1.2 times
 * the text size and hooks both text and focus changes to updateClearButton. That method puts the
 * icon in the end compound-drawable slot only while the field is focused and holds text.
 * onTouchEvent treats a finger lift over that slot as a tap on the button and empties the field.
 */
package com.lib.widget.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * An input field with a clear button at its end, shown while it has focus and text.
 */
public class ClearEditText extends RegexEditText implements TextWatcher {

    private final Drawable clearDrawable;

    public ClearEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        if (clearDrawable != null) {
            // For 40 px text the icon becomes 48 by 48 px; the bounds must be set here because
            // setCompoundDrawablesRelative draws each drawable at its own bounds.
            int size = (int) (getTextSize() * 1.2f);
            clearDrawable.setBounds(0, 0, size, size);
        }
        addTextChangedListener(this);
        setOnFocusChangeListener((view, hasFocus) -> updateClearButton());
    }

    private void updateClearButton() {
        boolean visible = isFocused() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawablesRelative();
        // The start, top and bottom drawables are kept; only the end slot changes.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingEnd() - end.getBounds().width()) {
            // Clearing the text triggers afterTextChanged, which hides the button again.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        updateClearButton();
    }
}
