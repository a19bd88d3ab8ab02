/*
 * Declares a mediator service that also lists the suspended items belonging to one contributor.
 * The list combines what is committed in the database, read through the transaction's connection,
 * with the changes gathered so far by a pending-changes collector.
 */
package com.ibm.team.scm.service.internal.db.metadata.suspended;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

import java.sql.Connection;
import java.util.List;

public interface ISuspendedMediatorService extends IMediatorService {
	
	List<SuspendedHandle> getSuspendedSet(IContributorHandle contributor, Connection txConnection,
			PendingChangesCollector<SuspendedHandle> collector) throws InternalRepositoryException, TeamRepositoryException;
	
}
