/*
 * Base for sets of map entries: membership and removal both check for a map entry first, then hand
 * off to matchesEntry and removeEntry, which subclasses supply or override.
 */
package app.entryset

abstract class AbstractEntrySet<E: MutableMap.MutableEntry<out K, out V>, K, V>: AbstractMutableSet<E>() {
    fun containsEntry(element: E): Boolean = matchesEntry(element)
    abstract fun matchesEntry(element: MutableMap.MutableEntry<out K, out V>): Boolean
    final override operator fun contains(element: E): Boolean = when (element) {
        is MutableMap.MutableEntry<*, *> -> containsEntry(element)
        else -> false
    }

    final override fun remove(element: E): Boolean = when (element) {
        is MutableMap.MutableEntry<*, *> -> removeEntry(element)
        else -> false
    }

    /**
     * By default, removal falls back to the inherited set removal.
     */
    open fun removeEntry(entry: MutableMap.MutableEntry<*, *>): Boolean = super.remove(entry as E)
}
