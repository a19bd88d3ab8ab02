// Stand-in for the source-control API library: the implementation of the query model of
// versionables.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseVersionableQueryModel;

public class VersionableQueryModelImpl extends ItemQueryModelImpl implements BaseVersionableQueryModel.VersionableQueryModel,
        BaseVersionableQueryModel.ManyVersionableQueryModel {

    public VersionableQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getVersionable());
    }
}
