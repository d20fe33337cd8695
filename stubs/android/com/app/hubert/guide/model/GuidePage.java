/*
 * Stand-in for NewbieGuide's GuidePage (see com.app.hubert.guide.NewbieGuide): one page of a guide.
 */
package com.app.hubert.guide.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuidePage {

    private final List<HighLight> highLights = new ArrayList<>();
    private boolean everywhereCancelable = true;
    private int layoutResId;
    private int[] clickToDismissIds = new int[0];
    private int backgroundColor = 0xb2000000;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    /**
     * @param round   corner radius of a ROUND_RECTANGLE, px
     * @param padding space between the view and the cut-out's edge, px
     */
    public GuidePage addHighLight(View view, HighLight.Shape shape, int round, int padding, RelativeGuide relativeGuide) {
        HighLight highLight = new HighLight(view, shape, round, padding, relativeGuide);
        if (relativeGuide != null) relativeGuide.highLight = highLight;
        highLights.add(highLight);
        return this;
    }

    /** Whether a tap anywhere goes on to the next page (the default), or only the next-ids do. */
    public GuidePage setEverywhereCancelable(boolean cancelable) {
        this.everywhereCancelable = cancelable;
        return this;
    }

    /** The page's layout and the ids of its views that go on to the next page. */
    public GuidePage setLayoutRes(int resId, int... id) {
        this.layoutResId = resId;
        this.clickToDismissIds = id;
        return this;
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int[] getClickToDismissIds() {
        return clickToDismissIds;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public List<HighLight> getHighLights() {
        return highLights;
    }
}
