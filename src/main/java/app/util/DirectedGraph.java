package app.util;

import androidx.collection.i_2;

import app.annotations.b1_2;
import app.annotations.p0_2;
import app.annotations.r0_2;

import e1.h_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@b1_2(b1_2.a_2.LIBRARY)
public final class DirectedGraph<T> {

    public final h_2.a_2<ArrayList<T>> listPool = new h_2.b_2<>(10);
    public final i_2<T, ArrayList<T>> graph = new i_2<>();
    public final ArrayList<T> sortedResult = new ArrayList<>();
    public final HashSet<T> visited = new HashSet<>();

    /**
     * Adds a new node to the graph.
     */
    public void addNode(@p0_2 final T node) {
        // Adding an existing node again keeps its edges.
        if (!graph.containsKey(node)) {
            graph.put(node, null);
        }
    }

    /**
     * Adds a directed edge from {@param source} to {@param target}
     * Both items must be present in the graph.
     */
    public void addEdge(@p0_2 final T source, @p0_2 final T target) {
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
            final ArrayList<T> set = graph.o(i);
            // Nodes added without edges hold null and are skipped.
            if (set != null) {
                recycleList(set);
            }
        }
        graph.clear();
    }

    @p0_2
    public final ArrayList<T> obtainList() {
        ArrayList<T> list = listPool.b();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Checks if the graph contains the given node.
     */
    public boolean containsNode(@p0_2 final T node) {
        return graph.containsKey(node);
    }

    /**
     * Returns a list of Nodes that has an edge to the given node.
     */
    @r0_2
    public List<T> getPredecessors(@p0_2 final T node) {
        final int size = graph.size();
        // Returns null, not an empty list, when no node points here. Every edge list is scanned.
        ArrayList<T> result = null;
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edge = graph.o(i);
            if (edge != null && edge.contains(node)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(graph.k(i));
            }
        }
        return result;
    }

    /**
     * Returns the list of Nodes where there is an edge from the given node.
     */
    @r0_2
    public List getAdjacent(@p0_2 final T node) {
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
    public boolean isReferenced(@p0_2 final T node) {
        final int size = graph.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edges = graph.o(i);
            if (edges != null && edges.contains(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the list and returns it to the pool.
     */
    public final void recycleList(@p0_2 final ArrayList<T> list) {
        // Emptied first so a reused list carries no old edges.
        list.clear();
        listPool.a(list);
    }

    /**
     * Returns the nodes sorted so that each node comes after the nodes it has edges to.
     * Throws if the graph contains a cycle.
     */
    @p0_2
    public ArrayList<T> topologicalSort() {
        // The shared sortedResult field is returned, so the next call overwrites a list a caller
        // may still hold.
        sortedResult.clear();
        visited.clear();
        for (int index = 0, size = graph.size(); index < size; index++) {
            visit(graph.k(index), sortedResult, visited);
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
