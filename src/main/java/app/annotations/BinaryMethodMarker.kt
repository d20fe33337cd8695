/*
 * Marks functions and property accessors; it is kept in binaries but not visible to reflection.
 */
package app.annotations

@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
annotation class BinaryMethodMarker
