/*
 * Supplies the shared star layout placed to the left of its highlighted view; the empty
 * offsetMargin leaves the library's computed margins unchanged.
 */
package app.zenvitec.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.app.hubert.guide.model.RelativeGuide
import com.torrelia.miaoji.R

class GuideStarMineStep : RelativeGuide(R.layout.guide_home_star, Gravity.LEFT,0) {
    override fun offsetMargin(
        marginInfo: RelativeGuide.MarginInfo,
        viewGroup: ViewGroup,
        view: View
    ) {
    }
}
