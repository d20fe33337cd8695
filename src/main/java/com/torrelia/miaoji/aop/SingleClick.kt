package com.torrelia.miaoji.aop

/**
 * Marks a click handler that ignores repeated taps within [value] ms. No weaver runs: the handler itself
 * starts with the DebounceUtil check.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SingleClick(val value: Long = 1000)
