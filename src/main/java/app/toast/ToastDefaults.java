/*
 * Supplies fixed fallback layout values for any ToastConfig: centered gravity and zero margins and
 * offsets. Each method ignores the config argument.
 */
package app.toast;

import android.view.Gravity;
import android.view.View;

/**
 * 模块使用时，如果不想自定义 x偏移量、y偏移量、重心、横向边距、纵向边距，直接在这里设置好默认值，使用的时候不需要指定。
 */
public final class ToastDefaults<V extends View> {

    public static float defaultVerticalMargin(ToastConfig config) {
        return 0f;
    }

    public static float defaultHorizontalMargin(ToastConfig config) {
        return 0f;
    }

    public static int defaultGravity(ToastConfig config) {
        return Gravity.CENTER;
    }

    public static int defaultXOffset(ToastConfig config) {
        return 0;
    }

    public static int defaultYOffset(ToastConfig config) {
        return 0;
    }
}
