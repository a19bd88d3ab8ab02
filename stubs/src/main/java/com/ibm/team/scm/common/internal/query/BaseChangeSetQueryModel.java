// Stand-in for the source-control API library: the query model of a change set.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.query.impl.ChangeSetQueryModelImpl;

public interface BaseChangeSetQueryModel extends BaseAuditableQueryModel {

    BaseChangeQueryModel.ManyChangeQueryModel changes();

    BaseComponentQueryModel.ComponentQueryModel component();

    IUUIDField originalSourceId();

    INumericField originalSourceType();

    IUUIDField sourceId();

    interface ChangeSetQueryModel extends BaseChangeSetQueryModel, ISingleItemQueryModel {
        ChangeSetQueryModel ROOT = new ChangeSetQueryModelImpl(null, null);
    }

    interface ManyChangeSetQueryModel extends BaseChangeSetQueryModel {
    }
}
