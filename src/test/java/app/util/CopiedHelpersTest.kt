/*
 * Checks four helpers under Robolectric, which supplies real Android views for the rect test. The
 * first is a directed graph's ordering, its predecessors and its refusal of unknown nodes and
 * cycles. The others map a descendant view's bounds into an ancestor's coordinates, find a regex
 * group by name, and check how an abstract entry set answers elements that are not entries. Each
 * test builds its own inputs and asserts exact results.
 */
package app.util

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import app.entryset.AbstractEntrySet
import app.groups.getGroupByName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopiedHelpersTest {

    @Test
    fun directedGraphSortsTargetsFirstAndRejectsUnknownNodesAndCycles() {
        val graph = DirectedGraph<String>()
        listOf("a", "b", "c").forEach { graph.addNode(it) }
        graph.addEdge("a", "b")
        graph.addEdge("b", "c")
        // With edges a→b and b→c the order puts each edge's target before its source, so c comes
        // first and a last; b's only predecessor is a.
        assertEquals(listOf("c", "b", "a"), graph.topologicalSort())
        assertEquals(listOf("a"), graph.getPredecessors("b"))

        // "x" was never added as a node, so the edge is refused.
        assertTrue(runCatching { graph.addEdge("a", "x") }.exceptionOrNull() is IllegalArgumentException)
        // c→a closes the loop a→b→c→a, so sorting must then fail.
        graph.addEdge("c", "a")
        assertTrue(runCatching { graph.topologicalSort() }.exceptionOrNull() is RuntimeException)
    }

    @Test
    fun descendantRectIsMappedThroughOffsetsAndScroll() {
        val context = RuntimeEnvironment.getApplication()
        val root = FrameLayout(context)
        val inner = FrameLayout(context)
        val child = View(context)
        root.addView(inner)
        inner.addView(child)
        inner.layout(10, 20, 110, 220)
        child.layout(5, 6, 25, 36)
        // Worked numbers: the child's left 5 plus inner's left 10 gives 15. Its top 6 plus 20
        // minus the 4 scrolled gives 22. Right and bottom follow the same way as 35 and 52.
        inner.scrollTo(0, 4)
        val rect = Rect()
        DescendantRects.getDescendantRect(root, child, rect)
        assertEquals(Rect(15, 22, 35, 52), rect)
    }

    @Test
    fun groupByNameIsFoundOnNamedMatchesOnly() {
        val match = Regex("(?<word>[a-z]+)-(\\d+)").find("abc-42")!!
        assertEquals("abc", match.groups.getGroupByName("word")?.value)
        // A group collection that no regex match produced, so looking up a name there is
        // unsupported.
        val plain = object : MatchGroupCollection, AbstractList<MatchGroup?>() {
            override val size = 0
            override fun get(index: Int): MatchGroup? = null
        }
        assertTrue(runCatching { plain.getGroupByName("word") }.exceptionOrNull() is UnsupportedOperationException)
    }

    @Test
    fun entrySetAnswersFalseForElementsThatAreNotEntries() {
        val backing = mutableMapOf("k" to 1)
        val set = object : AbstractEntrySet<MutableMap.MutableEntry<String, Int>, String, Int>() {
            override val size get() = backing.size
            override fun iterator() = backing.entries.iterator()
            override fun add(element: MutableMap.MutableEntry<String, Int>) = false
            override fun matchesEntry(element: MutableMap.MutableEntry<out String, out Int>) =
                backing[element.key] == element.value
            override fun removeEntry(entry: MutableMap.MutableEntry<*, *>) = backing.remove(entry.key) != null
        }
        val entry = backing.entries.first()
        // The unchecked cast lets a plain String reach contains and remove, which the typed set
        // would not accept at compile time. Both calls must answer false rather than throw.
        @Suppress("UNCHECKED_CAST")
        val raw = set as MutableCollection<Any>
        assertFalse(raw.contains("k"))
        assertFalse(raw.remove("k"))
        assertTrue(set.contains(entry))
        // Removing a real entry goes through removeEntry and empties the backing map.
        assertTrue(set.remove(entry))
        assertTrue(backing.isEmpty())
    }
}
