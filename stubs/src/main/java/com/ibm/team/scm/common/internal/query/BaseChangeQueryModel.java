// Stand-in for the source-control API library: the query model of one change of a change set to
// one versionable.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public interface BaseChangeQueryModel extends IQueryModel {

    IUUIDField after();

    BaseVersionableQueryModel.VersionableQueryModel item();

    interface ChangeQueryModel extends BaseChangeQueryModel {
    }

    interface ManyChangeQueryModel extends BaseChangeQueryModel {
    }
}
