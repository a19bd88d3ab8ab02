/*
 * Adapts the server's SCM service to ScmProvider, looking up IScmService once from the service
 * context at construction. Link summaries for all given change sets come from one call, with the
 * two remaining arguments passed as null, and the result array is wrapped as a fixed-size list.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.providers.ScmProvider;
import com.ibm.team.scm.service.internal.IAbstractScmService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmServerProvider implements ScmProvider {

	private IScmService scmService;
	
	public ScmServerProvider(IAbstractScmService context) {
		scmService = context.getService(IScmService.class);
	}

	public List<IChangeSetLinkSummary> getChangeSetLinkSummary(Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		return Arrays.asList(scmService.getChangeSetLinkSummaries(changeSets.toArray(new IChangeSetHandle[0]), null, null));
	}

}
