/*
 * Stand-in for the TitleBar library's click listener (com.hjq:titlebar, not served on Maven Central).
 * Written from this app's callers only.
 */
package com.hjq.bar;

public interface OnTitleBarListener {

    default void onLeftClick(TitleBar titleBar) {}

    default void onTitleClick(TitleBar titleBar) {}

    default void onRightClick(TitleBar titleBar) {}
}
