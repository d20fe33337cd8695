/*
 * Stand-in for the Shape library's ShapeTextView (com.hjq:shape, not served on Maven Central): a plain AppCompatTextView;
 * its shape (radius, solid colour) is drawn from the layout's background.
 */
package com.hjq.shape.view;

import android.content.Context;
import android.util.AttributeSet;

public class ShapeTextView extends androidx.appcompat.widget.AppCompatTextView {

    public ShapeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
