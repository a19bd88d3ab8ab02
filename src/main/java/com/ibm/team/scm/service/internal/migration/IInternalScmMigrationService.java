/*
 * Extends the base SCM service contract with access to the ScmHistoryMigrationHelper used by the
 * migration type handlers.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.service.internal.IAbstractScmService;

public interface IInternalScmMigrationService
	extends IAbstractScmService
{

	ScmHistoryMigrationHelper getHelper()
		throws TeamRepositoryException;
}
