/*
 * Declares a mediator service that also reports whether an item id is recorded as deleted, checked
 * on a given connection.
 */
package com.ibm.team.scm.service.internal.db.metadata.repositoryprogressmonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

import java.sql.Connection;

public interface IRepositoryProgressMonitorMediatorService extends
        IMediatorService {

    boolean isDeleted(Connection c, UUID u) throws TeamRepositoryException;

}
