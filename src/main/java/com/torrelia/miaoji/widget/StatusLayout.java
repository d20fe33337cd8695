/*
 * Covers a screen's content with a status view of an icon and a text. The view is inflated on the
 * first reset and reused after that. reset shows the status view cleared, so callers set the icon,
 * text and retry listener after each reset. hide makes it invisible and stops any icon animation.
 * Icon and text setters do nothing until the first reset has created the views.
 */
package com.torrelia.miaoji.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.torrelia.miaoji.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * A frame around a screen's content that can cover it with a status (loading, empty, error): an icon and a text.
 * A tap on a shown status calls its retry listener.
 */
public final class StatusLayout extends FrameLayout {

    public interface OnRetryListener {
        /**
         * Gets the layout itself, so the listener can reset it and show the next status.
         */
        void onRetry(@NonNull StatusLayout layout);
    }

    @Nullable
    private View statusView;
    private ImageView iconView;
    private TextView textView;
    @Nullable
    private OnRetryListener retryListener;

    public StatusLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the status view, cleared. */
    public void reset() {
        if (statusView == null) {
            // Inflated without attaching, then added once just below, so repeated resets reuse the
            // same view.
            statusView = LayoutInflater.from(getContext()).inflate(R.layout.ui_status_layout, this, false);
            iconView = statusView.findViewById(R.id.iv_status_icon);
            textView = statusView.findViewById(R.id.tv_status_text);
            statusView.setOnClickListener(v -> {
                if (retryListener != null) {
                    retryListener.onRetry(this);
                }
            });
            addView(statusView);
        }
        // Raised above the content children, so the status covers them whichever was added first.
        statusView.bringToFront();
        statusView.setVisibility(VISIBLE);
        // Clearing icon, text and listener means a status from an earlier reset never leaks into
        // the new one.
        setIcon(null);
        setText(null);
        setOnRetryListener(null);
    }

    public void hide() {
        if (statusView != null) {
            // Stops the spin that setIconRes may have started. INVISIBLE keeps the view's place in
            // the layout.
            iconView.clearAnimation();
            statusView.setVisibility(INVISIBLE);
        }
    }

    public boolean isShowing() {
        return statusView != null && statusView.getVisibility() == VISIBLE;
    }

    public void setIcon(@Nullable Drawable drawable) {
        // Before the first reset there is no icon view, and the call is ignored.
        if (iconView == null) {
            return;
        }
        iconView.clearAnimation();
        iconView.setImageDrawable(drawable);
    }

    /** Shows a raw image as a spinning icon (the loading state). */
    public void setIconRes(@RawRes int id) {
        if (iconView == null) {
            return;
        }
        // The stream is closed either way. On an IOException the icon is blank but the spin below
        // still starts.
        try (InputStream stream = getResources().openRawResource(id)) {
            iconView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            iconView.setImageDrawable(null);
        }
        // Pivots at half the view's own width and height, so it turns about its centre: one full
        // turn per second, endlessly, at a steady linear speed.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        iconView.startAnimation(spin);
    }

    public void setText(@Nullable CharSequence text) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
        // Null or empty text collapses the text view, e.g. "" hides it entirely.
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setOnRetryListener(@Nullable OnRetryListener listener) {
        retryListener = listener;
        if (statusView != null) {
            // The view stays clickable even with a null listener, and a tap then does nothing.
            statusView.setClickable(true);
        }
    }
}
