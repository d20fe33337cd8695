/*
 * Stand-in for NewbieGuide's RelativeGuide (see com.app.hubert.guide.NewbieGuide): a layout placed on one
 * side of a highlight. Subclasses adjust its margins in offsetMargin.
 */
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RelativeGuide {

    public static class MarginInfo {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;
        public int gravity;
    }

    public HighLight highLight;
    public int layout;
    public int padding;
    public int gravity;

    /**
     * @param gravity the side of the highlight: Gravity.LEFT, TOP, RIGHT or BOTTOM
     * @param padding distance from the highlight, px
     */
    public RelativeGuide(int layout, int gravity, int padding) {
        this.layout = layout;
        this.gravity = gravity;
        this.padding = padding;
    }

    /** Inflates the layout and places it beside the highlight, on the side given by the gravity. */
    public final View getGuideLayout(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        RectF bounds = highLight.getRectF(viewGroup);
        MarginInfo info = new MarginInfo();
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            info.topMargin = (int) bounds.top;
            if (gravity == Gravity.LEFT) {
                // Anchored to the right edge, ending where the highlight starts.
                info.gravity = Gravity.RIGHT;
                info.rightMargin = (int) (viewGroup.getWidth() - bounds.left + padding);
            } else {
                info.leftMargin = (int) (bounds.right + padding);
            }
        } else {
            info.leftMargin = (int) bounds.left;
            if (gravity == Gravity.TOP) {
                // Anchored to the bottom edge, ending where the highlight starts.
                info.gravity = Gravity.BOTTOM;
                info.bottomMargin = (int) (viewGroup.getHeight() - bounds.top + padding);
            } else {
                info.topMargin = (int) (bounds.bottom + padding);
            }
        }
        offsetMargin(info, viewGroup, view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = info.gravity;
        params.setMargins(params.leftMargin + info.leftMargin, params.topMargin + info.topMargin,
                params.rightMargin + info.rightMargin, params.bottomMargin + info.bottomMargin);
        view.setLayoutParams(params);
        return view;
    }

    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
    }
}
