/*
 * Stand-in for NewbieGuide's HighLight (see com.app.hubert.guide.NewbieGuide): a view cut out of a guide page.
 */
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

public class HighLight {

    public enum Shape {
        CIRCLE, RECTANGLE, OVAL, ROUND_RECTANGLE
    }

    private final View view;
    private final Shape shape;
    private final int round;
    private final int padding;
    private final RelativeGuide relativeGuide;

    HighLight(View view, Shape shape, int round, int padding, RelativeGuide relativeGuide) {
        this.view = view;
        this.shape = shape == null ? Shape.RECTANGLE : shape;
        this.round = round;
        this.padding = padding;
        this.relativeGuide = relativeGuide;
    }

    /** The view's bounds, widened by the padding, in the coordinates of [target]. */
    public RectF getRectF(View target) {
        if (view == null) return new RectF();
        int[] location = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(location);
        target.getLocationInWindow(origin);
        float left = location[0] - origin[0];
        float top = location[1] - origin[1];
        return new RectF(left - padding, top - padding, left + view.getWidth() + padding, top + view.getHeight() + padding);
    }

    public Shape getShape() {
        return shape;
    }

    public int getRound() {
        return round;
    }

    public RelativeGuide getRelativeGuide() {
        return relativeGuide;
    }
}
