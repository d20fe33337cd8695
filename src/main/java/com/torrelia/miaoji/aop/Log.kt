package com.torrelia.miaoji.aop

/**
 * Marks a method whose calls are worth logging (debug aid; no weaver runs).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Log(val value: String = "")
