/*
 * Stand-in for the TitleBar library's view (com.hjq:titlebar, not served on Maven Central): a bar with a left
 * icon/title, a centre title and a right icon/title, whose clicks go to an OnTitleBarListener. Only the members
 * this app calls. The layout's android:title gives the first title, app:rightTitle the right one.
 */
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Three TextViews sit in a FrameLayout, and their clicks go to the listener. Of the layout
 * attributes, this stub reads only android:title and app:rightTitle. Other attributes the library
 * takes, such as a left or right icon or a title colour set in XML, have no effect here, while the
 * library applies them.
 */
public class TitleBar extends FrameLayout {

    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private OnTitleBarListener listener;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        leftView = addText(Gravity.START | Gravity.CENTER_VERTICAL, padding);
        titleView = addText(Gravity.CENTER, 0);
        rightView = addText(Gravity.END | Gravity.CENTER_VERTICAL, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        leftView.setText("返回");
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        titleView.setText(array.getText(0));
        array.recycle();
        // the library's app:rightTitle attribute (declared in res/values/attrs.xml) gives the right title
        array = context.obtainStyledAttributes(attrs, com.torrelia.miaoji.R.styleable.TitleBar);
        rightView.setText(array.getText(com.torrelia.miaoji.R.styleable.TitleBar_rightTitle));
        array.recycle();
        leftView.setOnClickListener(v -> { if (listener != null) listener.onLeftClick(this); });
        titleView.setOnClickListener(v -> { if (listener != null) listener.onTitleClick(this); });
        rightView.setOnClickListener(v -> { if (listener != null) listener.onRightClick(this); });
    }

    private TextView addText(int gravity, int padding) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(0xFF333333);
        view.setCompoundDrawablePadding(padding / 2);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
        return this;
    }

    public TitleBar setTitle(int id) {
        return setTitle(getResources().getString(id));
    }

    public TitleBar setTitle(CharSequence text) {
        titleView.setText(text);
        return this;
    }

    public TitleBar setLeftTitle(int id) {
        return setLeftTitle(getResources().getString(id));
    }

    public TitleBar setLeftTitle(CharSequence text) {
        leftView.setText(text);
        return this;
    }

    public CharSequence getLeftTitle() {
        return leftView.getText();
    }

    public TitleBar setRightTitle(int id) {
        return setRightTitle(getResources().getString(id));
    }

    public TitleBar setRightTitle(CharSequence text) {
        rightView.setText(text);
        return this;
    }

    public CharSequence getRightTitle() {
        return rightView.getText();
    }

    public TitleBar setLeftIcon(int id) {
        return setLeftIcon(ContextCompat.getDrawable(getContext(), id));
    }

    public TitleBar setLeftIcon(Drawable drawable) {
        setIcon(leftView, drawable);
        return this;
    }

    public Drawable getLeftIcon() {
        return leftView.getCompoundDrawables()[0];
    }

    public TitleBar setRightIcon(int id) {
        return setRightIcon(ContextCompat.getDrawable(getContext(), id));
    }

    public TitleBar setRightIcon(Drawable drawable) {
        setIcon(rightView, drawable);
        return this;
    }

    public Drawable getRightIcon() {
        return rightView.getCompoundDrawables()[0];
    }

    private static void setIcon(TextView view, Drawable drawable) {
        if (drawable != null) {
            int size = (int) (24 * view.getResources().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(drawable, null, null, null);
    }
}
