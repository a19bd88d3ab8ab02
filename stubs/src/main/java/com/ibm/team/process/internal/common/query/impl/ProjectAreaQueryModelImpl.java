// Stand-in for the host platform: the implementation of the project area query model.
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;

public class ProjectAreaQueryModelImpl extends ProcessAreaQueryModelImpl implements BaseProjectAreaQueryModel.ProjectAreaQueryModel {

    public ProjectAreaQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ProcessPackage.eINSTANCE.getProjectArea());
    }
}
