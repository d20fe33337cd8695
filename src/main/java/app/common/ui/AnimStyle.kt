package app.common.ui

import com.torrelia.miaoji.R

/** Window animation styles of the dialogs. */
object AnimStyle {
    /** Slides in from the bottom. */
    @JvmField
    val BOTTOM: Int = R.style.BottomAnimStyle

    /** Grows from the centre. */
    @JvmField
    val DIALOG: Int = R.style.UiDialogAnimStyle
}
