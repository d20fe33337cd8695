/*
 * Describes one toast: its margins, gravity, x and y offsets, and how its view is created.
 */
package app.toast;

import android.content.Context;
import android.view.View;

public interface ToastConfig<V extends View> {

    float getVerticalMargin();

    float getHorizontalMargin();

    int getGravity();

    int getXOffset();

    int getYOffset();

    V createView(Context context);
}
