/*
 * Stand-in for the Shape library's ShapeLinearLayout (com.hjq:shape, not served on Maven Central): a plain LinearLayout;
 * its shape (radius, solid colour) is drawn from the layout's background.
 */
package com.hjq.shape.layout;

import android.content.Context;
import android.util.AttributeSet;

public class ShapeLinearLayout extends android.widget.LinearLayout {

    public ShapeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
