package com.lib.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "send code" button: {@link #start()} disables it and counts down 60 seconds in its text, then it is
 * enabled again with its first text.
 */
public class CountdownView extends AppCompatTextView implements Runnable {

    private static final int TOTAL_SECONDS = 60;

    private CharSequence idleText;
    private int seconds;

    public CountdownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        idleText = getText();
        setEnabled(false);
        seconds = TOTAL_SECONDS;
        run();
    }

    public void stop() {
        removeCallbacks(this);
        seconds = 0;
        setText(idleText);
        setEnabled(true);
    }

    @Override
    public void run() {
        if (seconds <= 0) {
            stop();
            return;
        }
        setText(seconds + " 秒");
        seconds--;
        postDelayed(this, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
