/*
 * Checks WeightedGraph, a directed graph with integer edge weights and a set of shill vertices.
 * The fixture is the cycle a to b to c to a, plus a heavy edge from the shill into a. The tests
 * follow the incoming and outgoing weight sums as edges change and vertices are removed, and how
 * the minimally weighted vertex is picked.
 */
package com.ibm.team.scm.service.internal.utils.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

import com.ibm.team.scm.service.internal.utils.graph.WeightedGraph.GraphEdge;

/** The weighted graph that orders change sets in the history graph. */
public class WeightedGraphTest {

    private static WeightedGraph<String> graph() {
        // The first set lists every vertex and the second marks the shills among them; edges are
        // accepted only between listed vertices.
        WeightedGraph<String> g = new WeightedGraph<>(Set.of("shill", "a", "b", "c"), Set.of("shill"), LogFactory.getLog(WeightedGraphTest.class));
        g.addEdge(new GraphEdge<>("shill", "a", 1000));
        g.addEdge(new GraphEdge<>("a", "b", 3));
        g.addEdge(new GraphEdge<>("b", "c", 2));
        g.addEdge(new GraphEdge<>("c", "a", 1));
        return g;
    }

    @Test
    public void weightsAddUpPerVertexAndUpdatesMoveThem() {
        WeightedGraph<String> g = graph();
        // The incoming weight of a sums its edges from shill and from c, 1000 + 1 = 1001; its
        // outgoing weight is the single edge to b, 3.
        assertEquals(1001, g.getIncomingWeights("a"));
        assertEquals(3, g.getOutgoingWeights("a"));
        assertNull(g.getEdge("b", "a"));
        // updateWeight replaces the weight rather than adding to it, and the vertex sums follow
        // the new value.
        g.updateWeight("a", "b", 7);
        assertEquals(7, g.getEdge("a", "b").getWeight());
        assertEquals(7, g.getIncomingWeights("b"));
        try {
            // A second edge between the same ordered pair fails, as does an edge to a vertex
            // outside the graph.
            g.addEdge(new GraphEdge<>("a", "b", 1));
            fail("second edge a->b");
        } catch (IllegalArgumentException expected) {
        }
        try {
            g.addEdge(new GraphEdge<>("a", "x", 1));
            fail("unknown vertex");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void minimalVertexSkipsShillsAndBreaksTiesOnTheOtherSide() {
        WeightedGraph<String> g = graph();
        // a: min(1001, 3) = 3; b: min(3, 2) = 2; c: min(2, 1) = 1
        assertEquals("c", g.getMinimallyWeightedVertice());
        // Removing c also drops its edges, so b loses its outgoing 2 and a its incoming 1. Every
        // remaining vertex still has an edge, so islands stays empty.
        g.removeVertice("c");
        assertTrue(g.islands().isEmpty());
        assertEquals(Set.of("shill", "a", "b"), g.vertices());
        assertNull(g.getEdge("b", "a"));
        assertEquals(0, g.getOutgoingWeights("b"));
        // a: min(1000, 3) = 3, b: min(3, 0) = 0
        assertEquals("b", g.getMinimallyWeightedVertice());
        g.updateWeight("a", "b", 5);
        g.addEdge(new GraphEdge<>("b", "a", 5));
        // a: min(1005, 5) = 5 other 1005; b: min(5, 5) = 5 other 5 wins the tie
        assertEquals("b", g.getMinimallyWeightedVertice());
        // With a and b gone the shill has no edges left and is the only island. Since shills are
        // skipped when picking, no vertex is returned.
        g.removeVertice("b");
        g.removeVertice("a");
        assertEquals(Set.of("shill"), g.islands());
        assertNull(g.getMinimallyWeightedVertice());
    }
}
