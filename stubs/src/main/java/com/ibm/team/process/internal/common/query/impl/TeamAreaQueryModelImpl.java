// Stand-in for the host platform: the implementation of the team area query model.
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;

public class TeamAreaQueryModelImpl extends ProcessAreaQueryModelImpl implements BaseTeamAreaQueryModel.TeamAreaQueryModel {

    public TeamAreaQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ProcessPackage.eINSTANCE.getTeamArea());
    }

    public BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea() {
        return reference("projectArea", ProjectAreaQueryModelImpl.class); //$NON-NLS-1$
    }
}
