package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.torrelia.miaoji.R

/**
 * Like GuideHintSwitchStep but with its own layout; marginInfo.a is zeroed.
 */
class GuideHintSetStep : w3.f_2(R.layout.guide_cp_hint_set, Gravity.BOTTOM,0) {
    override fun c(
        marginInfo: w3.f_2.a_2,
        viewGroup: ViewGroup,
        view: View
    ) {
        marginInfo.a = 0
    }
}
