package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.torrelia.miaoji.R

/**
 * Mirrors GuideStarStartStep with RIGHT gravity; marginInfo is left unchanged.
 */
class GuideStarEndStep : w3.f_2(R.layout.guide_home_star, Gravity.RIGHT,0) {
    override fun c(
        marginInfo: w3.f_2.a_2,
        viewGroup: ViewGroup,
        view: View
    ) {
    }
}
