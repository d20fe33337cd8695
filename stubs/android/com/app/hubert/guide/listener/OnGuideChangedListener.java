/*
 * Stand-in for NewbieGuide's OnGuideChangedListener (see com.app.hubert.guide.NewbieGuide).
 */
package com.app.hubert.guide.listener;

import com.app.hubert.guide.core.Controller;

public interface OnGuideChangedListener {

    /** The guide has been put over the screen. */
    void onShowed(Controller controller);

    /** The guide has gone, after its last page. */
    void onRemoved(Controller controller);
}
