/*
 * Parses a nested identifier list such as "a{b,c},d" into a tree of requests, each mapping
 * identifiers to the nested request beneath them. parse keeps a stack whose top is the request
 * being filled. An opening brace pushes the child of the identifier before it, and a closing brace
 * pops back. Lookups fall back to the "*" entry, so a wildcard answers for any identifier at its
 * level.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.util.NLS;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * An OSLC request object model, parsed from a nested identifier list such as
 * "a{b,c},d". The ALL_IDENTIFIERS value "*" matches any identifier.
 */
public class OslcRequest {
    public static class OslcRequestParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public OslcRequestParseException(final String message) {
            super(message);
        }

    }

    public static OslcRequest createWildcardOslcRequest() {
        final OslcRequest profile = new OslcRequest();
        profile.addIdentifier(ALL_IDENTIFIERS);
        return profile;
    }

    /**
     * For "a{b},c" the tokens are a, {, b, }, comma and c. The brace adds a and pushes its child,
     * the closing brace adds b there and pops, and the marker left in identifier makes the comma
     * add nothing before c is added to the root. A null or empty string gives an empty root.
     */
    public static OslcRequest parse(final String profileString) throws OslcRequestParseException {
        final Stack<OslcRequest> profiles = new Stack<OslcRequest>();
        profiles.push(new OslcRequest());
        if (profileString != null && profileString.length() > 0) {
            String identifier = null;
            final StringTokenizer tokenizer = new StringTokenizer(profileString, DELIMITERS, /* returnDelims= */true);
            while (tokenizer.hasMoreElements()) {
                final String token = (String) tokenizer.nextElement();
                if (START_SUB.equals(token)) {
                    checkLegalIdentifier(identifier);
                    final OslcRequest subOslcRequest = profiles.peek().addIdentifier(identifier);
                    profiles.push(subOslcRequest);
                    identifier = null;
                } else if (END_SUB_PROFILE.equals(token)) {
                    addIdentifier(profiles, identifier);
                    checkLegalPop(profiles);
                    profiles.pop();
                    // Setting identifier to the closing brace marks that the last identifier was
                    // already added, so a following comma or the end of input adds nothing.
                    identifier = END_SUB_PROFILE;
                } else if (NEXT_IDENTIFIER.equals(token)) {
                    addIdentifier(profiles, identifier);
                    identifier = null;
                } else /* identifier */{
                    identifier = token;
                }
            }
            addIdentifier(profiles, identifier); // last identifier
        }
        return profiles.firstElement();
    }

    private static void addIdentifier(final Stack<OslcRequest> profiles, String identifier) throws OslcRequestParseException {
        if (!END_SUB_PROFILE.equals(identifier)) {
            checkLegalIdentifier(identifier);
            profiles.peek().addIdentifier(identifier);
        }
    }

    private static void checkLegalPop(final Stack<OslcRequest> profiles) throws OslcRequestParseException {
        // the root request must never be popped
        if (profiles.size() <= 1)
            throw new OslcRequestParseException("ILLEGAL_NESTING");
    }

    /**
     * Rejects a missing identifier, as in "a,,b" or a leading brace, and any lone delimiter.
     */
    private static void checkLegalIdentifier(final String identifier) throws OslcRequestParseException {
        if (identifier == null || (DELIMITERS).contains(identifier))
            throw new OslcRequestParseException(NLS.bind("ILLEGAL_ID: {0}", identifier));
    }

    private final static String ALL_IDENTIFIERS = "*"; //$NON-NLS-1$
    private final static String START_SUB = "{"; //$NON-NLS-1$
    private final static String END_SUB_PROFILE = "}"; //$NON-NLS-1$
    private final static String NEXT_IDENTIFIER = ","; //$NON-NLS-1$
    private final static String DELIMITERS = START_SUB + NEXT_IDENTIFIER + END_SUB_PROFILE;

    private Map<String, OslcRequest> fOslcRequests = new HashMap<String, OslcRequest>();

    private OslcRequest() {
    }

    public boolean isEmpty() {
        return fOslcRequests.isEmpty();
    }

    /**
     * True when the identifier or the wildcard is present, matching the fallback in
     * getOslcRequest.
     */
    public boolean contains(final String identifier) {
        if (!fOslcRequests.containsKey(identifier) && !fOslcRequests.containsKey(ALL_IDENTIFIERS))
            return false;
        return true;
    }

    /**
     * Returns the map's live key set for this level, not a copy.
     */
    public Set<String> getIdentifiers() {
        return fOslcRequests.keySet();
    }

    public OslcRequest getOslcRequest(final String identifier) {
        OslcRequest profile = fOslcRequests.get(identifier);
        if (profile == null)
            profile = fOslcRequests.get(ALL_IDENTIFIERS);
        return profile;
    }

    /**
     * A repeated identifier replaces its earlier entry, so "a{b},a" keeps only the later, empty
     * child for a.
     */
    private OslcRequest addIdentifier(final String identifier) {
        final OslcRequest profile = new OslcRequest();
        fOslcRequests.put(identifier, profile);
        return profile;
    }
}
