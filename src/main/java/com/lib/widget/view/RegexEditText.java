package com.lib.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * An input field; what it accepts is set in the layout (inputType, maxLength).
 */
public class RegexEditText extends AppCompatEditText {

    public RegexEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
