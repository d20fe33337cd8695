package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.collection.SimpleArrayMap;


import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DirectedGraph<T> {

    public final Pools.Pool<ArrayList<T>> listPool = new Pools.SimplePool<>(10);
    public final SimpleArrayMap<T, ArrayList<T>> graph = new SimpleArrayMap<>();
    public final ArrayList<T> sortedResult = new ArrayList<>();
    public final HashSet<T> visited = new HashSet<>();

    /**
     * Adds a new node to the graph.
     */
    public void addNode(@NonNull final T node) {
        // Adding an existing node again keeps its edges.
        if (!graph.containsKey(node)) {
            graph.put(node, null);
        }
    }

    /**
     * Adds a directed edge from {@param source} to {@param target}
     * Both items must be present in the graph.
     */
    public void addEdge(@NonNull final T source, @NonNull final T target) {
        // Both ends must be added as nodes first, or this throws IllegalArgumentException.
        if (!graph.containsKey(source) || !graph.containsKey(target)) {
            throw new IllegalArgumentException("All nodes must be present in the graph before"
                    + " being added as an edge");
        }

        ArrayList<T> edges = graph.get(source);
        // The list is created on the first outgoing edge. Duplicate edges are not filtered.
        if (edges == null) {
            edges = obtainList();
            graph.put(source, edges);
        }
        edges.add(target);
    }

    /**
     * Clears the graph.
     */
    public void clear() {
        // recycle edge lists
        for (int i = 0, size = graph.size(); i < size; i++) {
            final ArrayList<T> set = graph.valueAt(i);
            // Nodes added without edges hold null and are skipped.
            if (set != null) {
                recycleList(set);
            }
        }
        graph.clear();
    }

    @NonNull
    public final ArrayList<T> obtainList() {
        ArrayList<T> list = listPool.acquire();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Checks if the graph contains the given node.
     */
    public boolean containsNode(@NonNull final T node) {
        return graph.containsKey(node);
    }

    /**
     * Returns a list of Nodes that has an edge to the given node.
     */
    @Nullable
    public List<T> getPredecessors(@NonNull final T node) {
        final int size = graph.size();
        // Returns null, not an empty list, when no node points here. Every edge list is scanned.
        ArrayList<T> result = null;
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edge = graph.valueAt(i);
            if (edge != null && edge.contains(node)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(graph.keyAt(i));
            }
        }
        return result;
    }

    /**
     * Returns the list of Nodes where there is an edge from the given node.
     */
    @Nullable
    public List<T> getAdjacent(@NonNull final T node) {
        // Null for a missing node or one without edges. This is the live internal list, so
        // changing it changes the graph.
        return this.graph.get(node);
    }

    /**
     * Returns the number of nodes in the graph.
     */
    public int getNodeCount() {
        return this.graph.size();
    }

    /**
     * Returns true if any node has an edge to the given node.
     */
    public boolean isReferenced(@NonNull final T node) {
        final int size = graph.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edges = graph.valueAt(i);
            if (edges != null && edges.contains(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the list and returns it to the pool.
     */
    public final void recycleList(@NonNull final ArrayList<T> list) {
        // Emptied first so a reused list carries no old edges.
        list.clear();
        listPool.release(list);
    }

    /**
     * Returns the nodes sorted so that each node comes after the nodes it has edges to.
     * Throws if the graph contains a cycle.
     */
    @NonNull
    public ArrayList<T> topologicalSort() {
        // The shared sortedResult field is returned, so the next call overwrites a list a caller
        // may still hold.
        sortedResult.clear();
        visited.clear();
        for (int index = 0, size = graph.size(); index < size; index++) {
            visit(graph.keyAt(index), sortedResult, visited);
        }
        return sortedResult;
    }

    /**
     * Depth-first search where visited holds only the current path, so meeting a node on it again
     * means a cycle. A node is added after all its targets: edges a->b and b->c give [c, b, a].
     */
    public final void visit(final T node,
                       final ArrayList<T> sortedResult,
                       final HashSet<T> visited) {
        // contains on an ArrayList is linear, so the whole sort grows quadratically with node
        // count.
        final boolean containedInResult = sortedResult.contains(node);
        if (containedInResult) {
            return;
        }
        final boolean containedInVisited = visited.contains(node);
        if (containedInVisited) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visited.add(node);
        final ArrayList<T> outgoingEdges = graph.get(node);
        if (outgoingEdges != null) {
            for (int i = 0, size = outgoingEdges.size(); i < size; i++) {
                final T edge = outgoingEdges.get(i);
                visit(edge, sortedResult, visited);
            }
        }
        visited.remove(node);
        sortedResult.add(node);
    }
}
