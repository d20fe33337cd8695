package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.app.hubert.guide.model.RelativeGuide
import com.torrelia.miaoji.R

/**
 * Zeroes marginInfo.leftMargin; all other fields keep the values they were given.
 */
class GuideHintSwitchStep : RelativeGuide(R.layout.guide_cp_hint_switch, Gravity.BOTTOM,0) {
    override fun offsetMargin(
        marginInfo: RelativeGuide.MarginInfo,
        viewGroup: ViewGroup,
        view: View
    ) {
        marginInfo.leftMargin = 0
    }
}
