/*
 * Stand-in for the Shape library's ShapeButton (com.hjq:shape, not served on Maven Central): a plain AppCompatButton;
 * its shape (radius, solid colour) is drawn from the layout's background.
 */
package com.hjq.shape.view;

import android.content.Context;
import android.util.AttributeSet;

public class ShapeButton extends androidx.appcompat.widget.AppCompatButton {

    public ShapeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
