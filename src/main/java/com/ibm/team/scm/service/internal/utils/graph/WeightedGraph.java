/*
 * Keeps a directed graph over a fixed vertex set, with at most one integer-weighted edge per
 * ordered vertex pair, and indexes each edge four ways: by source, by target, by id and by weight.
 * Every mutator updates all four indexes together and, while debug is on (the default), ends with
 * validate to confirm they still agree. edgesByWeight reads the weight index heaviest first.
 * getMinimallyWeightedVertice picks the non-shill vertex whose lighter side, incoming or outgoing
 * weight sum, is smallest.
 */
package com.ibm.team.scm.service.internal.utils.graph;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * Represent a weighted directed graph
 */
public class WeightedGraph<V> {

    /**
     * An edge with fixed endpoints and a changeable weight; the graph's id and weight indexes key
     * it by its id, not by its endpoints.
     */
    public static class GraphEdge<V> {
        private final V from;
        private final V to;
        private int weight;

        private final UUID id;

        /**
         * Copies the id as well, so the copy and the original share one key in a graph's indexes.
         */
        public GraphEdge(GraphEdge<V> e) {
            from = e.from;
            to = e.to;
            weight = e.weight;
            id = e.id;
        }

        public GraphEdge(V from, V to, int weight) {
            this.from = from;
            this.to = to;
            this.weight = weight;
            // Each new edge gets a fresh id, so two edges with equal endpoints and weight still
            // have distinct keys.
            id = UUID.generate();
        }

        public V getFrom() {
            return from;
        }

        public V getTo() {
            return to;
        }

        public int getWeight() {
            return weight;
        }

        UUID id() {
            return id;
        }

        /**
         * This does not move the id between the graph's weight buckets; updateWeight moves it
         * before calling this.
         */
        public void setWeight(int newWeight) {
            this.weight = newWeight;
        }
    }

    /**
     * When true, every mutation ends with a full validate pass, whose cost grows with the number
     * of edges and vertices.
     */
    private boolean debug = true;


    private Set<V> vertices = new HashSet<>();

    /**
     * Vertices skipped by getMinimallyWeightedVertice; the constructor and validate require it to
     * stay a subset of vertices.
     */
    private Set<V> shills = new HashSet<>();

    // from -> to -> GraphEdge<V>
    private Map<V, Map<V, GraphEdge<V>>> from = new HashMap<>();

    // to -> from -> GraphEdge<V>
    private Map<V, Map<V, GraphEdge<V>>> to = new HashMap<>();

    private Map<UUID, GraphEdge<V>> edges = new HashMap<>();

    /**
     * Maps a weight to the ids of edges with that weight; the reversed comparator keeps keys
     * descending, so iteration visits the heaviest weight first, and mutators drop a bucket once
     * it is empty.
     */
    private Map<Integer, Set<UUID>> weights = new TreeMap<>(Collections.reverseOrder());

    private final Log log;

    /**
     * Gives every vertex an empty outgoing map and an empty incoming map up front, so later
     * from.get and to.get calls on a known vertex never return null.
     */
    public WeightedGraph(Set<V> v, Log l) {
        vertices.addAll(v);
        this.log = l;
        for (V f : v) {
            from.put(f, new HashMap<>());
            to.put(f, new HashMap<>());
        }
    }

    /**
     * Throws IllegalArgumentException if any shill is not among the vertices.
     */
    public WeightedGraph(Set<V> v, Set<V> shills, Log l) {
        this(v, l);
        if (!vertices.containsAll(shills)) {
            throw new IllegalArgumentException();
        }
        this.shills.addAll(shills);
    }

    public void setDebug(boolean d) {
        this.debug = d;
    }

    /**
     * Adds the source graph's edge objects themselves, so both graphs hold the same instances.
     * Shills are not carried over, and with debug at its default each added edge triggers a
     * validate pass.
     */
    public WeightedGraph(WeightedGraph<V> graph, Log l) {
        this(graph.vertices, l);
        for (GraphEdge<V> e : graph.edges.values()) {
            addEdge(e);
        }
    }

    /**
     * Throws IllegalArgumentException if either endpoint is unknown or an edge from f to t already
     * exists; an edge in the opposite direction is allowed. Otherwise the edge goes into the
     * source map, the target map, the id map and its weight bucket, which is created on first use.
     */
    public void addEdge(GraphEdge<V> edge) {
        V f = edge.getFrom();
        V t = edge.getTo();
        checkVertices(f,t);

        Map<V,GraphEdge<V>> from_f = from.get(f);
        GraphEdge<V> from_f_to_t = from_f.get(t);
        Map<V, GraphEdge<V>> to_t = to.get(t);
        GraphEdge<V> to_t_from_f = from_f.get(t);

        if (from_f_to_t != null) {
            throw new IllegalArgumentException();
        }

        if (from_f_to_t != to_t_from_f) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        from_f.put(t, edge);
        to_t.put(f, edge);
        edges.put(edge.id(), edge);

        Set<UUID> ids = weights.get(edge.getWeight());
        if (ids == null) {
            ids = new HashSet<>();
            weights.put(edge.getWeight(), ids);
        }
        ids.add(edge.id());

        if (debug) validate();
    }

    private void checkVertices(V f, V t) {
        checkVertex(f);
        checkVertex(t);
    }

    private void checkVertex(V v) {
        if (!vertices.contains(v)) {
            throw new IllegalArgumentException();
        }
    }

    public GraphEdge<V> getEdge(V f, V t) {
        checkVertices(f,t);
        Map<V,GraphEdge<V>> from_f = from.get(f);
        Map<V,GraphEdge<V>> to_t = to.get(t);
        GraphEdge<V> from_f_to_t = from_f.get(t);
        GraphEdge<V> to_t_from_f = to_t.get(f);
        if (from_f_to_t != to_t_from_f) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        return from_f_to_t;
    }


    public Collection<GraphEdge<V>> edgesByWeight() {
        ArrayList<GraphEdge<V>> result = new ArrayList<>(edges.size());
        // Keys come in descending order, so for weights 5, 2, 5 the two weight-5 edges come first,
        // in HashSet order, and the weight-2 edge comes last.
        for (Integer i : weights.keySet()) {
            Set<UUID> ids = weights.get(i);
            for (UUID id : ids) {
                result.add(edges.get(id));
            }
        }
        if (result.size() != edges.size()) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        return result;
    }

    /**
     * Returns null when there is no edge from f to t and throws IllegalArgumentException for an
     * unknown vertex. Otherwise the id leaves its weight bucket, the bucket is dropped if that
     * empties it, and the edge leaves the id, source and target maps.
     */
    public GraphEdge<V> removeEdge(V f, V t) {
        checkVertices(f,t);
        GraphEdge<V> e = getEdge(f,t);
        if (e == null) {
            return null;
        }

        int weight = e.getWeight();
        UUID id = e.id();

        Set<UUID> atWeight = weights.get(weight);
        atWeight.remove(id);
        if (atWeight.isEmpty()) {
            weights.remove(weight);
        }

        edges.remove(id);
        from.get(f).remove(t);
        to.get(t).remove(f);

        if (debug) validate();

        return e;
    }

    public void removeVertice(V v) {
        if (!vertices.contains(v)) {
            throw new IllegalArgumentException();
        }
        // Matching edges are gathered first because removeEdge deletes from edges, which would
        // break iteration over edges.values() if done inside the same loop.
        Set<GraphEdge<V>> toScrub = new HashSet<>(edges.size());

        for (GraphEdge<V> edge : edges.values()) {
            if (edge.from.equals(v) || edge.to.equals(v)) {
                toScrub.add(edge);
            }
        }
        for (GraphEdge<V> e : toScrub) {
            removeEdge(e.from, e.to);
        }
        // Once all incident edges are gone, v must be an island; the second check confirms it has
        // left the vertex set entirely.
        if (!islands().contains(v)) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        from.remove(v);
        to.remove(v);
        vertices.remove(v);
        if (shills.contains(v)) shills.remove(v);
        if (islands().contains(v)) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (debug) validate();
    }


    public Set<V> islands() {
        Set<V> result = new HashSet<>(vertices.size());
        for (V v : vertices) {
            if (from.get(v).isEmpty() && to.get(v).isEmpty()) {
                result.add(v);
            }
        }
        return result;
    }

    public Set<V> vertices() {
        return Collections.unmodifiableSet(vertices);
    }

    /**
     * Throws IllegalArgumentException when no edge from f to t exists. The id moves from the
     * bucket of the current weight to the bucket of newWeight before setWeight runs, because the
     * old bucket is found through e.getWeight(); setting the weight first would search the wrong
     * bucket.
     */
    public void updateWeight(V f, V t, int newWeight) {
        checkVertices(f,t);
        GraphEdge<V> e = getEdge(f,t);
        if (e == null) {
            throw new IllegalArgumentException();
        }

        int weight = e.getWeight();
        UUID id = e.id();

        Set<UUID> atWeight = weights.get(weight);
        atWeight.remove(id);
        if (atWeight.isEmpty()) {
            weights.remove(weight);
        }

        Set<UUID> ids = weights.get(newWeight);
        if (ids == null) {
            ids = new HashSet<>();
            weights.put(newWeight, ids);
        }
        ids.add(id);
        e.setWeight(newWeight);

        if (debug) validate();
    }

    public int getIncomingWeights(V v) {
        checkVertex(v);
        Map<V,GraphEdge<V>> toMap = to.get(v);
        int result = 0;
        for (GraphEdge<V> e : toMap.values()) {
            result += e.getWeight();
        }
        return result;
    }

    public int getOutgoingWeights(V v) {
        checkVertex(v);
        Map<V,GraphEdge<V>> fromMap = from.get(v);
        int result = 0;
        for (GraphEdge<V> e : fromMap.values()) {
            result += e.getWeight();
        }
        return result;
    }

    /**
     * Returns null when there are no vertices or all are shills. For each other vertex, minimum is
     * the lighter of its incoming and outgoing sums and other is the heavier; the lowest minimum
     * wins and a tie goes to the smaller other. Example: A with in 3 and out 5 gives (3, 5), B
     * with in 4 and out 3 gives (3, 4), so B replaces A because 5 > 4.
     */
    public V getMinimallyWeightedVertice() {
        if (vertices.isEmpty()) {
            return null;
        }

        V minimalVertext = null;
        int minimalWeight = Integer.MAX_VALUE;
        int maximalOther = Integer.MIN_VALUE;

        for(V v : vertices) {
            if (shills.contains(v)) continue;
            int in = getIncomingWeights(v);
            int out = getOutgoingWeights(v);

            int minimum = out < in ? out :  in;
            int other = out < in ? in : out;

            if (minimum < minimalWeight) {
                minimalVertext = v;
                minimalWeight = minimum;
                maximalOther = other;
            } else if (minimum == minimalWeight && maximalOther > other) {
                minimalVertext = v;
                minimalWeight = minimum;
                maximalOther = other;
            }
        }

        return minimalVertext;
    }


    /**
     * Checks that each edge's endpoints are vertices and that its id sits in the bucket for its
     * current weight, that the vertices touched by no edge are exactly islands(), and that shills
     * are a subset of vertices. Any breach is logged and thrown as IllegalStateException.
     */
    public void validate() {
        Set<V> seen = new HashSet<>();

        for (GraphEdge<V> e : edges.values()) {
            UUID id = e.id();

            if (!edges.containsKey(id)) {
                IllegalStateException ise = new IllegalStateException();
                log.error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }

            V f = e.getFrom();
            V t = e.getTo();
            seen.add(f);
            seen.add(t);


            checkVertices(f,t);

            Set<UUID> atWeight = weights.get(e.getWeight());
            if (!atWeight.contains(id)) {
                IllegalStateException ise = new IllegalStateException();
                log.error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
        Set<V> all = new HashSet<>(vertices);
        all.removeAll(seen);

        if (!all.equals(islands())) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        if (!vertices.containsAll(shills)) {
            IllegalStateException ise = new IllegalStateException();
            log.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }
}
