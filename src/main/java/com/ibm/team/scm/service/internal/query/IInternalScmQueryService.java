/*
 * Declares a lookup that turns versionable state handles into query records, one result per
 * handle.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

public interface IInternalScmQueryService {

    public VersionableQueryRecord[] findQueryRecordsByState(
            IVersionableHandle[] stateHandles) throws TeamRepositoryException;

}
