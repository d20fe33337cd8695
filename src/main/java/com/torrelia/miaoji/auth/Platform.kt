package com.torrelia.miaoji.auth

/** Third-party sign-in platforms. */
enum class Platform {
    WECHAT
}
