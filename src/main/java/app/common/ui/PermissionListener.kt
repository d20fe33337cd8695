package app.common.ui

/** The answer to a permission request. */
interface PermissionListener {
    fun onGranted()

    fun onCancel() {}
}
