/*
 * Lets a screen drive a TitleBar that it exposes through the titleBar property, with setters and
 * getters for titles and icons. Every call uses a null-safe access, so while titleBar is null the
 * setters do nothing and the getters return null. The interface also extends OnTitleBarListener
 * with empty click handlers, which a host overrides to react to taps. findTitleBar can locate a
 * bar by searching a view tree.
 */
package app.common.ui

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.hjq.bar.TitleBar
import com.hjq.bar.OnTitleBarListener
import androidx.annotation.StringRes

interface TitleBarHost : OnTitleBarListener {
    val titleBar: TitleBar?

    fun setTitle(@StringRes resId: Int) {
        TitleBarHostDefaults.setTitleRes(this, resId)
    }

    fun setTitle(text: CharSequence?) {
        TitleBarHostDefaults.setTitleText(this, text)
    }

    fun setLeftTitle(text: CharSequence?) {
        TitleBarHostDefaults.setLeftTitle(this, text)
    }

    fun setLeftTitleRes(resId: Int) {
        TitleBarHostDefaults.setLeftTitleRes(this, resId)
    }

    val leftTitle: CharSequence? get() {
        return TitleBarHostDefaults.getLeftTitle(this)
    }

    val rightTitle: CharSequence? get() {
        return TitleBarHostDefaults.getRightTitle(this)
    }

    fun setLeftIcon(icon: Drawable?) {
        TitleBarHostDefaults.setLeftIcon(this, icon)
    }

    fun setLeftIconRes(resId: Int) {
        TitleBarHostDefaults.setLeftIconRes(this, resId)
    }

    /**
     * The getters read the bar's current value on each access and keep no copy.
     */
    val leftIcon: Drawable? get() {
        return TitleBarHostDefaults.getLeftIcon(this)
    }

    fun setRightIcon(icon: Drawable?) {
        TitleBarHostDefaults.setRightIcon(this, icon)
    }

    fun setRightIconRes(resId: Int) {
        TitleBarHostDefaults.setRightIconRes(this, resId)
    }

    val rightIcon: Drawable? get() {
        return TitleBarHostDefaults.getRightIcon(this)
    }

    override fun onLeftClick(titleBar: TitleBar?) {
        TitleBarHostDefaults.onLeftClick(this, titleBar)
    }

    override fun onTitleClick(titleBar: TitleBar?) {
        TitleBarHostDefaults.onTitleClick(this, titleBar)
    }

    override fun onRightClick(titleBar: TitleBar?) {
        TitleBarHostDefaults.onRightClick(this, titleBar)
    }

    fun setRightTitle(text: CharSequence?) {
        TitleBarHostDefaults.setRightTitle(this, text)
    }

    fun setRightTitleRes(resId: Int) {
        TitleBarHostDefaults.setRightTitleRes(this, resId)
    }

    fun findTitleBar(group: ViewGroup?): TitleBar? {
        return if (group == null) {
            null
        } else {
            TitleBarHostDefaults.findTitleBar(this, group)
        }
    }

    object TitleBarHostDefaults {
        /**
         * Searches depth-first in child order. Each child is tested as a TitleBar before its
         * subtree is searched, and a subtree is finished before the next sibling is looked at. For
         * children [FrameLayout holding a TitleBar, TitleBar], the nested bar is returned.
         */
        fun findTitleBar(host: TitleBarHost, group: ViewGroup?): TitleBar? {
            if (group == null) {
                return null
            }
            val count = group.childCount
            for (index in 0 until count) {
                val child = group.getChildAt(index)
                if (child is TitleBar) {
                    return child
                }
                if (child is ViewGroup) {
                    // Recursion goes through host.findTitleBar, so an override of that method
                    // applies at every nested level.
                    val result: TitleBar? = host.findTitleBar(child)
                    if (result != null) return result
                }
            }
            return null
        }

        fun setLeftIcon(host: TitleBarHost, icon: Drawable?) {
            host.titleBar?.setLeftIcon(icon)
        }

        fun setLeftIconRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.setLeftIcon(resId)
        }

        fun setRightIcon(host: TitleBarHost, icon: Drawable?) {
            host.titleBar?.setRightIcon(icon)
        }

        fun setRightIconRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.setRightIcon(resId)
        }

        fun setTitleRes(host: TitleBarHost, @StringRes resId: Int) {
            host.titleBar?.setTitle(resId)
        }

        fun setTitleText(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.setTitle(text)
        }

        fun setLeftTitle(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.setLeftTitle(text)
        }

        fun setLeftTitleRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.setLeftTitle(resId)
        }

        fun getLeftIcon(host: TitleBarHost): Drawable? {
            return host.titleBar?.leftIcon
        }

        fun getLeftTitle(host: TitleBarHost): CharSequence? {
            return host.titleBar?.leftTitle
        }

        fun getRightTitle(host: TitleBarHost): CharSequence? {
            return host.titleBar?.rightTitle
        }

        fun getRightIcon(host: TitleBarHost): Drawable? {
            return host.titleBar?.rightIcon
        }

        /**
         * The three click handlers are empty. A host must override onLeftClick, onTitleClick or
         * onRightClick on the interface to respond to taps.
         */
        fun onLeftClick(host: TitleBarHost, titleBar: TitleBar?) {
            // no-op by default
        }

        fun onTitleClick(host: TitleBarHost, titleBar: TitleBar?) {
        }

        fun onRightClick(host: TitleBarHost, titleBar: TitleBar?) {
        }

        fun setRightTitle(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.setRightTitle(text)
        }

        fun setRightTitleRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.setRightTitle(resId)
        }
    }
}
