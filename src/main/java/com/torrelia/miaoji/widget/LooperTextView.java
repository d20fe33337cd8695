/*
 * Cycles a one-line text through a list of strings, showing the next one every INTERVAL
 * milliseconds. It does this by posting itself as a Runnable on its own view. setData replaces the
 * list and restarts the cycle, and the cycle only runs with two or more strings. Detaching removes
 * the pending post and attaching posts it again.
 */
package com.torrelia.miaoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line text that shows its texts (the user's notices) in turn, one every few seconds.
 */
public final class LooperTextView extends AppCompatTextView implements Runnable {

    private static final long INTERVAL = 3000;

    private final List<String> data = new ArrayList<>();
    private int index;

    public LooperTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public void setData(List<String> list) {
        // Drops any pending step first, so replacing the data never leaves two cycles running at
        // twice the pace.
        removeCallbacks(this);
        data.clear();
        data.addAll(list);
        index = 0;
        setText(data.isEmpty() ? null : data.get(0));
        if (data.size() > 1) {
            postDelayed(this, INTERVAL);
        }
    }

    @Override
    public void run() {
        if (data.size() < 2) {
            return;
        }
        // Wraps at the end, e.g. with 3 texts index 2 becomes (2 + 1) % 3 = 0.
        index = (index + 1) % data.size();
        setText(data.get(index));
        postDelayed(this, INTERVAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a post queued by setData and this one from both running.
        removeCallbacks(this);
        if (data.size() > 1) {
            postDelayed(this, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
