package app.common.ui

import com.torrelia.miaoji.R

/** The app's shared look. */
object ThemeConfig {
    /** The background of a dialog's content (for BaseDialogBuilder.setBackground). */
    fun dialogBackground(): Int = R.drawable.ui_dialog_bg
}
