// Stand-in for the host platform: query model of project areas.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProjectAreaQueryModelImpl;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

public interface BaseProjectAreaQueryModel extends BaseProcessAreaQueryModel {

    interface ProjectAreaQueryModel extends BaseProjectAreaQueryModel, ISingleItemQueryModel {
        ProjectAreaQueryModel ROOT = new ProjectAreaQueryModelImpl(null, null);
    }
}
