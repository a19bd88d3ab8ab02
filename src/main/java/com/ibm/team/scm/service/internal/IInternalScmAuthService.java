/*
 * Extends the SCM auth service with a lookup that resolves a token string to an ScmAuthToken.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IScmAuthService;

public interface IInternalScmAuthService extends IScmAuthService {

	public ScmAuthToken getAuthToken(String authTokenString) throws TeamRepositoryException;
}
