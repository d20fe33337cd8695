package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.torrelia.miaoji.R

/**
 * Leaves marginInfo untouched; only the layout and LEFT gravity set this step apart.
 */
class GuideStarStartStep : w3.f_2(R.layout.guide_home_star, Gravity.LEFT,0) {
    override fun c(
        marginInfo: w3.f_2.a_2,
        viewGroup: ViewGroup,
        view: View
    ) {
    }
}
