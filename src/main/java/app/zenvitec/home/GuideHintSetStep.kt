package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.app.hubert.guide.model.RelativeGuide
import com.torrelia.miaoji.R

/**
 * Like GuideHintSwitchStep but with its own layout; marginInfo.leftMargin is zeroed.
 */
class GuideHintSetStep : RelativeGuide(R.layout.guide_cp_hint_set, Gravity.BOTTOM,0) {
    override fun offsetMargin(
        marginInfo: RelativeGuide.MarginInfo,
        viewGroup: ViewGroup,
        view: View
    ) {
        marginInfo.leftMargin = 0
    }
}
