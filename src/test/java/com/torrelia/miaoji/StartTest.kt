package com.torrelia.miaoji

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start job, and README's start command: `mvn -B test -Dtest=StartTest`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherReachesHomeWithThreeTabs() {
        val screen = AppRun.launch()
        println("Reached: ${screen.javaClass.simpleName}")
        AppRun.screenshot(screen, File(System.getProperty("screenshot", "target/screenshot.png")))

        assertEquals(HomeActivity::class.java, screen.javaClass)
        assertEquals(3, screen.findViewById<ViewPager>(R.id.vp_home_pager).adapter!!.count)
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.rv_home_navigation).adapter!!.itemCount)
        // Home's splash-ad request was answered: the ads are cached for the next start.
        assertFalse(PrefsStore.getString("splashAdData").isNullOrEmpty())
    }
}
