/*
 * A RegexEditText that hides what is typed by forcing the password input type.
 */
package com.lib.widget.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * A password input field (the text is hidden).
 */
public class PasswordEditText extends RegexEditText {

    public PasswordEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This runs after super, so it overrides any inputType set in the layout.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
