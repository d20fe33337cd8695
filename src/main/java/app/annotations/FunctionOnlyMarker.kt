/*
 * Documented marker for functions only, kept in binaries, not at runtime.
 */
package app.annotations

@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class FunctionOnlyMarker
