/*
 * Describes an allowed numeric interval whose bounds default to the infinities, both inclusive, so
 * leaving out from or to leaves that side unbounded; for example ValueRange(from = 0.0,
 * fromInclusive = false) means greater than zero.
 */
package app.annotations

/**
 * ValueRange multi-target annotation.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.ANNOTATION_CLASS
)
annotation class ValueRange(
    val from: Double = Double.NEGATIVE_INFINITY,
    val fromInclusive: Boolean = true,
    val to: Double = Double.POSITIVE_INFINITY,
    val toInclusive: Boolean = true
)
