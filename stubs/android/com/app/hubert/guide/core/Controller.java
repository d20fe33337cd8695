/*
 * Stand-in for NewbieGuide's Controller (see com.app.hubert.guide.NewbieGuide): shows the pages of a guide
 * one after another over the activity's content, each a dimmed layer with its highlighted views cut out,
 * its own layout and the layouts placed beside its highlights. A page's next-ids (or any tap, when it is
 * cancelable everywhere) go on to the next page; after the last one the guide is removed.
 */
package com.app.hubert.guide.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;

public class Controller {

    private final Builder builder;
    private final SharedPreferences preferences;
    private FrameLayout content;
    private GuideLayout guideLayout;
    private int current = -1;

    Controller(Builder builder) {
        this.builder = builder;
        this.preferences = builder.activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
    }

    public void show() {
        // The label is read here without any check, so a guide with no label still goes ahead
        // under a null key; the NewbieGuide library instead throws IllegalArgumentException from
        // show() when no label has been set.
        int shown = preferences.getInt(builder.label, 0);
        if ((!builder.alwaysShow && shown >= 1) || builder.guidePages.isEmpty()) return;
        content = builder.activity.findViewById(android.R.id.content);
        // Posted, so the highlighted views have been laid out.
        content.post(() -> {
            if (guideLayout != null || builder.activity.isFinishing()) return;
            preferences.edit().putInt(builder.label, shown + 1).apply();
            guideLayout = new GuideLayout(builder.activity);
            content.addView(guideLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (builder.onGuideChangedListener != null) builder.onGuideChangedListener.onShowed(this);
            // The first page is placed beside its highlights once the layer has its size.
            guideLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    showPage(0);
                }
            });
        });
    }

    public void showPage(int position) {
        if (guideLayout == null || position < 0 || position >= builder.guidePages.size()) return;
        current = position;
        GuidePage page = builder.guidePages.get(position);
        guideLayout.removeAllViews();
        guideLayout.page = page;
        guideLayout.setOnClickListener(page.isEverywhereCancelable() ? v -> showNextPage() : null);
        guideLayout.setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(guideLayout.getContext());
        if (page.getLayoutResId() != 0) {
            View view = inflater.inflate(page.getLayoutResId(), guideLayout, false);
            guideLayout.addView(view);
            for (int id : page.getClickToDismissIds()) {
                View next = view.findViewById(id);
                if (next != null) next.setOnClickListener(v -> showNextPage());
            }
        }
        for (HighLight highLight : page.getHighLights()) {
            RelativeGuide relativeGuide = highLight.getRelativeGuide();
            if (relativeGuide != null) guideLayout.addView(relativeGuide.getGuideLayout(guideLayout));
        }
        guideLayout.invalidate();
    }

    public void showNextPage() {
        if (current < builder.guidePages.size() - 1) showPage(current + 1);
        else remove();
    }

    public void remove() {
        if (guideLayout == null) return;
        content.removeView(guideLayout);
        guideLayout = null;
        if (builder.onGuideChangedListener != null) builder.onGuideChangedListener.onRemoved(this);
    }

    /** The dimmed layer: the page's background with its highlights cut out. */
    static final class GuideLayout extends FrameLayout {

        GuidePage page;
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GuideLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (page == null) return;
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(page.getBackgroundColor());
            for (HighLight highLight : page.getHighLights()) {
                RectF rect = highLight.getRectF(this);
                switch (highLight.getShape()) {
                    case CIRCLE:
                        canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, clearPaint);
                        break;
                    case OVAL:
                        canvas.drawOval(rect, clearPaint);
                        break;
                    case ROUND_RECTANGLE:
                        canvas.drawRoundRect(rect, highLight.getRound(), highLight.getRound(), clearPaint);
                        break;
                    default:
                        canvas.drawRect(rect, clearPaint);
                }
            }
            canvas.restoreToCount(layer);
        }
    }
}
