/*
 * Walks a list of URL path segments one step at a time, building a chain of parser states in which
 * each new state links back to the one it came from. transition consumes tokens from the front of
 * the caller's list. Modifier tokens such as "requestType", "hint" and "postHint" are recorded,
 * and the first kind token then moves the parser through ScmUrlPathParserStateTransitionMap to a
 * new state. A path token instead swallows all remaining segments, decoded, as path entries.
 * Callers call transition repeatedly on each returned state until it returns null.
 */
package com.ibm.team.scm.service.internal.rest;

import static com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.stateTransitionTable;
import static com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.TokenKind.KIND_PATH;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.ScmParserStateKind;
import com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.TokenKind;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScmParserState
{
	/**
	 * A TeamRepositoryException subtype, so callers that catch repository exceptions also catch
	 * parse errors.
	 */
	public static class ParserException extends TeamRepositoryException {
		private static final long serialVersionUID = 5720047222603051490L;

		public ParserException(String s) {
			super(s);
		}
		
	}

    private final static String WORD_REQUEST_TYPE = "requestType";  //$NON-NLS-1$

	/**
	 * The segment that followed the kind token, such as an id string; it is null for path states.
	 */
	private String info;
	/**
	 * Values collected from "hint" tokens while this state consumed segments; each state has its
	 * own list.
	 */
	List<String> globalHints = new ArrayList<String>();
	String preHint;		// hint associated with this particular transition
    String postHint;

    /** token that drove the transition to this particular state */
    String token;
    TokenKind tokenKind;
    
	/**
	 * Link to the state that produced this one; following it back walks the parsed chain in
	 * reverse.
	 */
	private ScmParserState previousState;
    private ScmParserStateKind myKind;

    /**
     * Set only on states reached by a path token.
     */
    private String[] pathEntries;

    private RequestType requestType;

    public ScmParserState( ScmParserStateKind stateKind, String info, String preHint, ScmParserState previousState, TokenKind tokenKind, String token ) {
		setMyKind(stateKind);
		setInfo(info);
		this.preHint = preHint;
		setPreviousState(previousState);
        this.token = token;
        this.tokenKind = tokenKind;
    }

	public ScmParserState(ScmParserStateKind state) {
		this(state, null, null, null, null, null );
	}

	/**
	 * Consumes segments from the front of the given list, so the caller's list shrinks. At most
	 * one kind token is handled per call. For example, ["requestType","R","K","V"] sets this
	 * state's request type from "R", then moves on kind token K to a new state whose info is "V",
	 * leaving the list empty. It returns null if only modifiers were left.
	 */
	public ScmParserState transition(List<String> segments) throws TeamRepositoryException {
		ScmParserState result = null;
		String preHintForNextState = null;
		while (segments.size() > 0) {
			String token = segments.remove(0);
			if (token.equals(WORD_REQUEST_TYPE))
			{
			    // The request type is stored on the current state, not on the state being created.
			    requestType = RequestType.lookup(getNext(segments, token));
			    continue;
			}
			else if (token.equals("hint")) { //$NON-NLS-1$
				globalHints.add(getNext(segments, token));
				continue;
			}
			else if (token.equals("postHint")) //$NON-NLS-1$
			{
			    // A second "postHint" before the next kind token is rejected.
			    if (preHintForNextState != null) 
                    throw new ParserException("only one preHint per chunk is allowed");
                preHintForNextState = getNext(segments, token);
			    continue;
			}
			TokenKind tokenKind = TokenKind.lookup(token);
			if( tokenKind == null ) {
				if(token.length()==0)
					token = "<empty string>";
				throw new ParserException(NLS.bind("unrecognized token: {0}",token));
			}
			// The transition table is keyed first by the current state kind and then by token
			// kind; a missing entry means the grammar forbids this step.
			ScmParserStateKind kind = getKind();
			Map<TokenKind, ScmParserStateKind> map = stateTransitionTable.get(kind);
			ScmParserStateKind nextStateKind = map.get(tokenKind);
			if (nextStateKind == null) {
				throw new ParserException(NLS.bind("unsupported transition from state {0} on token {1}", kind.toString(), token));
			}
            boolean isPath = KIND_PATH.equals(tokenKind);
            // a path token takes all remaining segments, decoded, as path entries
			result = new ScmParserState(nextStateKind, isPath ? null: getNext(segments, token), preHintForNextState, this, tokenKind, token);
			
            // The list is cleared afterwards, so a following "preHint" check never fires for a
            // path state.
            if (isPath) {
                List<String> decodedSegments = new ArrayList<String>(segments.size());
                for (int i = 0; i < segments.size(); i++) {
                    try {
                        String decoded = LocationUtil.decode(segments.get(i));
                        decodedSegments.add(decoded);
                    } catch (UnsupportedEncodingException e) {
                        throw new TeamRepositoryException(e.getMessage(), e);
                    }
                }
                result.setSegments(decodedSegments.toArray(new String[decodedSegments.size()]));
                segments.clear();
            }
			// A "preHint" token directly after the new state's value stores the next segment as
			// that state's postHint.
			if (segments.size() > 0 && "preHint".equals( segments.get(0) ) ) { //$NON-NLS-1$
				token = getNext(segments, token);
				result.postHint = getNext(segments, token);
			}
			break;
		}
		return result;
	}

	private void setSegments(String[] strings) {
	    pathEntries = strings;
    }

	/**
	 * Removes and returns the head segment, failing with a message naming the token that needed a
	 * value.
	 */
	private String getNext(List<String> segments, final String currentSegment) throws TeamRepositoryException {
	    if (segments.size() < 1)
			throw new TeamRepositoryException(NLS.bind("expected another segment after: {0}", currentSegment));
		return segments.remove(0);
	}

	/**
	 * Decided by the kind token's spelling, not by the content of info.
	 */
	public boolean infoIsIdString() {
		return token.endsWith("Id");
	}

	/**
	 * Returns null when the token is not an id kind; a non-UUID info string makes UUID.valueOf
	 * throw IllegalArgumentException.
	 */
	public UUID lookupUuid() {
		UUID result = null;
		if (infoIsIdString()) 
            result = UUID.valueOf(getInfo());
		return result;
	}

	/**
	 * Unlike lookupUuid, a non-id token is an IllegalStateException, while malformed UUID text
	 * yields null.
	 */
	public UUID getUuid() {
		UUID result = null;
		if (!infoIsIdString())
			throw new IllegalStateException(NLS.bind("cannot get UUID when info is not an ID string (id: {0})", getInfo()));
        try {
            result = UUID.valueOf(getInfo());
        }
        catch( IllegalArgumentException e ) {
            // info is not a valid UUID
            result = null;
        }
		return result;
	}

	public void setMyKind(ScmParserStateKind myKind) {
		this.myKind = myKind;
	}

	public ScmParserStateKind getKind() {
		return myKind;
	}

	public void setPreviousState(ScmParserState previousState) {
		this.previousState = previousState;
	}

	public ScmParserState getPreviousState() {
		return previousState;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

    public String[] getPathEntries() {
        return pathEntries;
    }

    public RequestType getRequestType() {
        return requestType;
    }

}
