/*
 * Documented marker for functions, accessors, parameters, fields and locals, itself meta-annotated
 * with androidx Dimension using unit 1.
 */
package app.annotations

import androidx.annotation.Dimension

@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE
)
@Dimension(unit = 1)
annotation class UnitAnnotation
