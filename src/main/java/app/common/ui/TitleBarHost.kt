package app.common.ui

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.hjq.bar.TitleBar
import d7.TitleBarCallbacks
import app.annotations.f1_2

interface TitleBarHost : TitleBarCallbacks {
    val titleBar: TitleBar?

    fun setTitle(@f1_2 resId: Int) {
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

    override fun onTitleBarChange(titleBar: TitleBar?) {
        TitleBarHostDefaults.onTitleBarUpdate(this, titleBar)
    }

    override fun onTitleBarAttach(titleBar: TitleBar?) {
        TitleBarHostDefaults.onTitleBarAttach(this, titleBar)
    }

    override fun onTitleBarDetach(titleBar: TitleBar?) {
        TitleBarHostDefaults.onTitleBarDetach(this, titleBar)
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
                    val result: TitleBar? = host.findTitleBar(child)
                    if (result != null) return result
                }
            }
            return null
        }

        fun setLeftIcon(host: TitleBarHost, icon: Drawable?) {
            host.titleBar?.E(icon)
        }

        fun setLeftIconRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.D(resId)
        }

        fun setRightIcon(host: TitleBarHost, icon: Drawable?) {
            host.titleBar?.c0(icon)
        }

        fun setRightIconRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.b0(resId)
        }

        fun setTitleRes(host: TitleBarHost, @f1_2 resId: Int) {
            host.titleBar?.p0(resId)
        }

        fun setTitleText(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.q0(text)
        }

        fun setLeftTitle(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.K(text)
        }

        fun setLeftTitleRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.J(resId)
        }

        fun getLeftIcon(host: TitleBarHost): Drawable? {
            return host.titleBar?.k()
        }

        fun getLeftTitle(host: TitleBarHost): CharSequence? {
            return host.titleBar?.l()
        }

        fun getRightTitle(host: TitleBarHost): CharSequence? {
            return host.titleBar?.p()
        }

        fun getRightIcon(host: TitleBarHost): Drawable? {
            return host.titleBar?.o()
        }

        fun onTitleBarUpdate(host: TitleBarHost, titleBar: TitleBar?) {
            // no-op by default
        }

        fun onTitleBarAttach(host: TitleBarHost, titleBar: TitleBar?) {
        }

        fun onTitleBarDetach(host: TitleBarHost, titleBar: TitleBar?) {
        }

        fun setRightTitle(host: TitleBarHost, text: CharSequence?) {
            host.titleBar?.i0(text)
        }

        fun setRightTitleRes(host: TitleBarHost, resId: Int) {
            host.titleBar?.h0(resId)
        }
    }
}
