/*
 * Parses an SCM REST URL path by splitting it on "/" and walking a table-driven state machine that
 * starts at START. Words in the path map to TokenKind values through a shared spelling map, which
 * the enum constants fill as they are constructed. A static table maps each state and token to the
 * next state. parse hands the segment list to ScmParserState.transition until no segments remain
 * and returns the state it ends in.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table-driven state machine to parse the SCM REST API URL path
 */
public class ScmUrlPathParserStateTransitionMap {
    /**
     * Appended to a spelling to register a second spelling, so "baseline" also matches as
     * "baselineId".
     */
    public static final String SUFFIX_ID = "Id";

    public enum ScmParserStateKind {
        START,
        BASELINE,
        CHANGE,
        CHANGE_SET,
        COMPONENT,
        CONFIGURATION,
        PATH,
        STREAM,
        VERSION,
        VERSIONABLE,
        WORKSPACE,
        WS
    }

    /**
     * Each constant registers its spellings in WordToToken from its constructor, so the spelling
     * map is filled once this enum has been initialized.
     */
    public enum TokenKind {
        KIND_BASELINE("baseline"),
        KIND_CHANGE_SET("changeSet"),
        KIND_COMPONENT("component"),
        KIND_ID(false, "id"),
        KIND_PATH(false, "path"),
        KIND_STREAM(false, "stream"),
        KIND_VERSTATE_ID("verStateId"),
        KIND_WORKSPACE("workspace"),
        KIND_WS(false, "ws");

        /**
         * Registers every spelling both bare and with SUFFIX_ID, for example "changeSet" and
         * "changeSetId"; for "verStateId" this also adds "verStateIdId".
         */
        TokenKind(String... spellings) {
            for (String spelling: spellings) {
                WordToToken.put(spelling, this);
                WordToToken.put(spelling + SUFFIX_ID, this);
            }
        }

        /**
         * When allowSuffixId is false only the bare spelling is registered, so "id", "path",
         * "stream" and "ws" match only exactly and never as "idId" or "streamId".
         */
        TokenKind(boolean allowSuffixId, String... spellings) {
            for (String spelling: spellings) {
                WordToToken.put(spelling, this);
                if (allowSuffixId) {
                    WordToToken.put(spelling + SUFFIX_ID, this);
                }
            }
        }


        /**
         * Returns null for any word with no registered spelling, and the match is case-sensitive
         * because it is a plain HashMap lookup.
         */
        public static TokenKind lookup(String input) {
            return WordToToken.get(input);
        }
    }

    /**
     * Must stay declared before the static block: when this class is initialized first, the
     * block's first use of TokenKind runs the enum constructors, which write into this map.
     */
    static Map<String, TokenKind> WordToToken = new HashMap<>();
    /**
     * The outer key is the current state and the inner key is the token read. CHANGE, PATH,
     * VERSION and VERSIONABLE have no outer entry, so no transitions are listed out of them here.
     */
    static Map<ScmParserStateKind, Map<TokenKind, ScmParserStateKind>> stateTransitionTable = new HashMap<>();

    static {
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_BASELINE, ScmParserStateKind.BASELINE);
            tmap.put(TokenKind.KIND_CHANGE_SET, ScmParserStateKind.CHANGE_SET);
            tmap.put(TokenKind.KIND_COMPONENT, ScmParserStateKind.COMPONENT);
            tmap.put(TokenKind.KIND_STREAM, ScmParserStateKind.STREAM);
            tmap.put(TokenKind.KIND_VERSTATE_ID, ScmParserStateKind.VERSION);
            tmap.put(TokenKind.KIND_WORKSPACE, ScmParserStateKind.WORKSPACE);
            tmap.put(TokenKind.KIND_WS, ScmParserStateKind.WS);
            stateTransitionTable.put(ScmParserStateKind.START, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            // After a baseline, "component" leads to CONFIGURATION rather than COMPONENT, and
            // stream, workspace and ws do the same; COMPONENT is reached only straight from START.
            tmap.put(TokenKind.KIND_COMPONENT, ScmParserStateKind.CONFIGURATION);
            tmap.put(TokenKind.KIND_CHANGE_SET, ScmParserStateKind.CHANGE_SET);
            tmap.put(TokenKind.KIND_PATH, ScmParserStateKind.PATH);
            tmap.put(TokenKind.KIND_ID, ScmParserStateKind.VERSIONABLE);
            stateTransitionTable.put(ScmParserStateKind.BASELINE, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_PATH, ScmParserStateKind.PATH);
            tmap.put(TokenKind.KIND_ID, ScmParserStateKind.CHANGE);
            stateTransitionTable.put(ScmParserStateKind.CHANGE_SET, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_ID, ScmParserStateKind.VERSIONABLE);
            stateTransitionTable.put(ScmParserStateKind.COMPONENT, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_PATH, ScmParserStateKind.PATH);
            tmap.put(TokenKind.KIND_ID, ScmParserStateKind.VERSIONABLE);
            stateTransitionTable.put(ScmParserStateKind.CONFIGURATION, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_COMPONENT, ScmParserStateKind.CONFIGURATION);
            tmap.put(TokenKind.KIND_CHANGE_SET, ScmParserStateKind.CHANGE_SET);
            stateTransitionTable.put(ScmParserStateKind.STREAM, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_COMPONENT, ScmParserStateKind.CONFIGURATION);
            tmap.put(TokenKind.KIND_CHANGE_SET, ScmParserStateKind.CHANGE_SET);
            stateTransitionTable.put(ScmParserStateKind.WORKSPACE, tmap);
        }
        {
            Map<TokenKind, ScmParserStateKind> tmap = new HashMap<>();
            tmap.put(TokenKind.KIND_COMPONENT, ScmParserStateKind.CONFIGURATION);
            tmap.put(TokenKind.KIND_CHANGE_SET, ScmParserStateKind.CHANGE_SET);
            stateTransitionTable.put(ScmParserStateKind.WS, tmap);
        }
    }



    public ScmUrlPathParserStateTransitionMap() {
        super();
    }

    public ScmParserState parse(String path) throws TeamRepositoryException {
        // A leading "/" gives an empty first segment, so "/baseline/_abc" splits into "",
        // "baseline" and "_abc"; String.split drops trailing empty segments.
        String[] segments = path.split("/");

        ScmParserState currentState = new ScmParserState(ScmParserStateKind.START);

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject removals.
        List<String> segmentList = new ArrayList<>(Arrays.asList(segments));

        // The loop ends only when transition removes segments from the list, so every transition
        // must consume at least one segment.
        while (segmentList.size() > 0) {
            currentState = currentState.transition(segmentList);
        }

        return currentState;
    }

}
