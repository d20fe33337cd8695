/*
 * Stand-in for the Shape library's ShapeImageView (com.hjq:shape, not served on Maven Central): a plain AppCompatImageView;
 * its shape (radius, solid colour) is drawn from the layout's background.
 */
package com.hjq.shape.view;

import android.content.Context;
import android.util.AttributeSet;

public class ShapeImageView extends androidx.appcompat.widget.AppCompatImageView {

    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
