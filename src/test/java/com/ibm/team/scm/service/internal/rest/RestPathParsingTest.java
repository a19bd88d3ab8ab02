/*
 * Drives two parsers. The SCM URL path parser turns alternating key and value segments into a
 * chain of states linked through getPreviousState. The OSLC property request parser turns a nested
 * brace syntax into a tree of identifiers. The tests check the kind of the final state, the
 * decoded data each state keeps, and that malformed input raises the exception type that belongs
 * to each parser.
 */
package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.ScmParserStateKind;

/** The REST path parser (JazzProxy lookups) and the OSLC property request parser. */
public class RestPathParsingTest {

    /**
     * Builds a new transition map for every path and returns only the last state reached; earlier
     * states are reached from it through getPreviousState.
     */
    private static ScmParserState parse(String path) throws TeamRepositoryException {
        return new ScmUrlPathParserStateTransitionMap().parse(path);
    }

    @Test
    public void pathChainsStatesAndDecodesTheFilePath() throws Exception {
        UUID ws = UUID.generate();
        // The final state is PATH, whose entries are the URL-decoded segments after the path key,
        // so a%20b.txt becomes "a b.txt". Walking back gives CONFIGURATION, which holds the
        // component Comp as a name rather than an id, then WORKSPACE, which holds the UUID and the
        // compare request type, then START.
        ScmParserState s = parse("workspaceId/" + ws + "/requestType/compare/component/Comp/path/src/a%20b.txt");
        assertEquals(ScmParserStateKind.PATH, s.getKind());
        assertArrayEquals(new String[] { "src", "a b.txt" }, s.getPathEntries());
        ScmParserState config = s.getPreviousState();
        assertEquals(ScmParserStateKind.CONFIGURATION, config.getKind());
        assertEquals("Comp", config.getInfo());
        assertFalse(config.infoIsIdString());
        ScmParserState workspace = config.getPreviousState();
        assertEquals(ScmParserStateKind.WORKSPACE, workspace.getKind());
        assertEquals(ws, workspace.getUuid());
        assertEquals(RequestType.compare, workspace.getRequestType());
        assertEquals(ScmParserStateKind.START, workspace.getPreviousState().getKind());

        // A path key with nothing after it yields an empty entries array rather than a failure.
        assertEquals(0, parse("stream/S/component/C/path").getPathEntries().length);
        assertEquals(ScmParserStateKind.CHANGE, parse("changeSetId/x/id/y").getKind());
        assertEquals(ScmParserStateKind.CONFIGURATION, parse("baselineId/x/component/c").getKind());
        assertEquals(ScmParserStateKind.VERSIONABLE, parse("componentId/x/id/y").getKind());
        assertEquals(ScmParserStateKind.VERSION, parse("verStateId/x").getKind());
        // a malformed id is no id
        assertNull(parse("workspaceId/nonsense").getUuid());
    }

    @Test
    public void badPathsAreRejected() throws Exception {
        // Each string must fail inside the parser with ParserException, among them a component key
        // given twice and a postHint key given twice.
        for (String bad : new String[] { "/workspace/w", "pathId/x", "streamId/x", "component/c/component/d",
                "workspace/w/id/y", "ws/w/postHint/a/postHint/b/component/c" }) {
            try {
                parse(bad);
                fail(bad);
            } catch (ScmParserState.ParserException expected) {
            }
        }
        try {
            // A lone key with no value also fails, but with a TeamRepositoryException that is not
            // a ParserException, so a catch of ParserException alone would not stop it.
            parse("workspace");
            fail();
        } catch (TeamRepositoryException expected) {
            assertFalse(expected instanceof ScmParserState.ParserException);
        }
    }

    @Test
    public void oslcRequestNestsIdentifiers() throws Exception {
        // Commas separate identifiers on one level and braces open the children of the identifier
        // before them. So in "a{b,c{d}},e" the top level holds a and e, a holds b and c, and c
        // holds d; b has no braces, so its nested request is empty.
        OslcRequest r = OslcRequest.parse("a{b,c{d}},e");
        assertEquals(2, r.getIdentifiers().size());
        assertTrue(r.contains("a") && r.contains("e") && !r.contains("b"));
        OslcRequest a = r.getOslcRequest("a");
        assertTrue(a.contains("b") && a.contains("c") && !a.contains("d"));
        assertTrue(a.getOslcRequest("c").contains("d"));
        assertTrue(a.getOslcRequest("b").isEmpty());

        // An asterisk matches any identifier, and its braces give the nested request for whatever
        // name is asked.
        OslcRequest all = OslcRequest.parse("*{x}");
        assertTrue(all.contains("anything"));
        assertTrue(all.getOslcRequest("anything").contains("x"));
        assertTrue(OslcRequest.parse("").isEmpty());

        // Each input breaks the grammar with a leading, trailing or doubled comma, a brace with no
        // identifier before it, or an unbalanced closing brace.
        for (String bad : new String[] { ",a", "{a}", "a}", "a{b}}", "a,,b", "a,", "a{,b}" }) {
            try {
                OslcRequest.parse(bad);
                fail(bad);
            } catch (OslcRequest.OslcRequestParseException expected) {
            }
        }
    }
}
