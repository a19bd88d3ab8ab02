// Stand-in for the source-control API library: the query model of a component.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.ComponentQueryModelImpl;

public interface BaseComponentQueryModel extends BaseAuditableQueryModel {

    IStringField name();

    IStringField normalizedName();

    interface ComponentQueryModel extends BaseComponentQueryModel, ISingleItemQueryModel {
        ComponentQueryModel ROOT = new ComponentQueryModelImpl(null, null);
    }

    interface ManyComponentQueryModel extends BaseComponentQueryModel {
    }
}
