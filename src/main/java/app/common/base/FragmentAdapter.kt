package app.common.base

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of fragments for a ViewPager; only the page on screen is resumed. Every page's view is kept (the
 * fragments hold their views in `by lazy` fields, so a view built anew would leave them on the old one).
 */
@Suppress("DEPRECATION")
class FragmentAdapter<F : Fragment>(activity: FragmentActivity) :
    FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<F>()
    private val titles = ArrayList<CharSequence?>()

    fun addFragment(fragment: F, title: CharSequence? = null) {
        fragments.add(fragment)
        titles.add(title)
        notifyDataSetChanged()
    }

    /** The page of the first fragment of this class, or -1. */
    fun indexOf(fragmentClass: Class<*>?): Int = fragments.indexOfFirst { it.javaClass == fragmentClass }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
        (container as? androidx.viewpager.widget.ViewPager)?.offscreenPageLimit = count.coerceAtLeast(1)
    }

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
