package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.torrelia.miaoji.R

/**
 * Zeroes marginInfo.a; all other fields keep the values they were given.
 */
class GuideHintSwitchStep : w3.f_2(R.layout.guide_cp_hint_switch, Gravity.BOTTOM,0) {
    override fun c(
        marginInfo: w3.f_2.a_2,
        viewGroup: ViewGroup,
        view: View
    ) {
        marginInfo.a = 0
    }
}
