/*
 * Meta-annotation for annotation classes, carrying a severity that defaults to ERROR.
 */
package app.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class Diagnostic(
    val level: Severity = Severity.ERROR
) {
    enum class Severity {
        WARNING, ERROR
    }
}
