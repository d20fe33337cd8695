package com.torrelia.miaoji.aop

/**
 * Marks a method that needs these permissions. No weaver runs: the method itself checks them
 * (PermissionUtils) or is only reached once they are granted.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Permissions(vararg val value: String)
