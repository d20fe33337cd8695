package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.torrelia.miaoji.R

/**
 * Same layout and gravity as GuideStarStartStep; marginInfo is left unchanged.
 */
class GuideStarMineStep : w3.f_2(R.layout.guide_home_star, Gravity.LEFT,0) {
    override fun c(
        marginInfo: w3.f_2.a_2,
        viewGroup: ViewGroup,
        view: View
    ) {
    }
}
