/*
 * Builds a generic query node with four children of different kinds and checks how
 * QueryArgumentAccessHelper validates them. The constructor compares the child count with the
 * expected count, and each typed getter checks the index and the kind. Every rejection is a
 * TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.QueryArgumentAccessHelper;

/** The argument rules of the generic query operations: counts and kinds of arguments. */
public class ScmQueryOperationLibraryTest {

    /**
     * A functional interface whose method may throw the checked TeamRepositoryException, so
     * rejected can take lambdas that call throwing constructors and getters.
     */
    private interface Access {
        Object get() throws TeamRepositoryException;
    }

    /**
     * Fails the test if the call returns normally. Only a TeamRepositoryException counts as the
     * expected rejection.
     */
    private static void rejected(Access a) {
        try {
            a.get();
            fail();
        } catch (TeamRepositoryException expected) {
        }
    }

    @Test
    public void argumentsAreCountedAndTyped() throws Exception {
        IGenericQueryNode node = IGenericQueryNode.FACTORY.newInstance("op");
        IGenericQueryNode sub = IGenericQueryNode.FACTORY.newInstance("sub");
        node.addChild("name");
        node.addChild(5);
        node.addChild(sub);
        // A null string child; getAsString returns null for it rather than rejecting it.
        node.addChild((String) null);
        List<ISubQueryNode> args = node.getChildren();

        // Expected counts of 3 and 5 are both rejected for four children, so the count must match
        // exactly.
        rejected(() -> new QueryArgumentAccessHelper("op", args, 3));
        rejected(() -> new QueryArgumentAccessHelper("op", args, 5));
        QueryArgumentAccessHelper h = new QueryArgumentAccessHelper("op", args, 4);
        assertEquals("name", h.getAsString(0));
        assertEquals(Integer.valueOf(5), h.getAsInteger(1));
        assertSame(sub, h.getAsGenericQueryNode(2));
        assertNull(h.getAsString(3));
        // An integer read as a string, a string read as a node and a node read as a string are
        // rejected, and so is index 4, which lies past the last child.
        rejected(() -> h.getAsString(1));
        rejected(() -> h.getAsGenericQueryNode(0));
        rejected(() -> h.getAsString(2));
        rejected(() -> h.getAsString(4));
        // -1: any count
        assertEquals("name", new QueryArgumentAccessHelper("op", args, -1).getAsString(0));
    }
}
