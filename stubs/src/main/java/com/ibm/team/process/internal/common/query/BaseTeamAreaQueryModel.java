// Stand-in for the host platform: query model of team areas, with the project area they belong
// to.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.TeamAreaQueryModelImpl;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

public interface BaseTeamAreaQueryModel extends BaseProcessAreaQueryModel {

    BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea();

    interface TeamAreaQueryModel extends BaseTeamAreaQueryModel, ISingleItemQueryModel {
        TeamAreaQueryModel ROOT = new TeamAreaQueryModelImpl(null, null);
    }
}
