// Stand-in for the source-control API library: the implementation of the query model of progress
// monitors.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseRepositoryProgressMonitorQueryModel;

public class RepositoryProgressMonitorQueryModelImpl extends ItemQueryModelImpl implements BaseRepositoryProgressMonitorQueryModel.RepositoryProgressMonitorQueryModel,
        BaseRepositoryProgressMonitorQueryModel.ManyRepositoryProgressMonitorQueryModel {

    public RepositoryProgressMonitorQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getRepositoryProgressMonitor());
    }
}
