// Stand-in for the source-control API library: the query model of progress monitors.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.RepositoryProgressMonitorQueryModelImpl;

public interface BaseRepositoryProgressMonitorQueryModel extends BaseSimpleItemQueryModel {

    interface RepositoryProgressMonitorQueryModel extends BaseRepositoryProgressMonitorQueryModel, ISingleItemQueryModel {
        RepositoryProgressMonitorQueryModel ROOT = new RepositoryProgressMonitorQueryModelImpl(null, null);
    }

    interface ManyRepositoryProgressMonitorQueryModel extends BaseRepositoryProgressMonitorQueryModel {
    }
}
