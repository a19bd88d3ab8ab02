package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;

/**
 * This class is a utility used to parse the versionable path of the parameters for getVersionablePlus.
 */
public class ParsedVersionablePlusParms{
	public final IScmRestService2.ParmsGetVersionablePlus parms;
	private ScmParserState finalState = null;

	public ParsedVersionablePlusParms(IScmRestService2.ParmsGetVersionablePlus parms) throws TeamRepositoryException {
		this.parms = parms;
		// Parsing runs eagerly in the constructor, so a malformed versionablePath fails
		// construction with a TeamRepositoryException instead of producing a partly built object.
		parse();
	}

	private void parse() throws TeamRepositoryException 
	{	
		// A fresh parser per call keeps parser state out of this object.
		ScmUrlPathParserStateTransitionMap parser = new ScmUrlPathParserStateTransitionMap();
		finalState = parser.parse(this.parms.versionablePath);
	}
}
