/*
 * Stand-in for AndroidAutoSize's AutoSizeConfig (me.jessyan:autosize, not served on Maven Central): only the
 * density that the screen had before any adaptation (this stand-in adapts nothing).
 */
package me.jessyan.autosize;

import android.content.res.Resources;

public final class AutoSizeConfig {

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public float getInitDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
