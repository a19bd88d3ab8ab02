// Stand-in for the source-control API library: the query model of component owner records.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.ComponentOwnerQueryModelImpl;

public interface BaseComponentOwnerQueryModel extends BaseSimpleItemQueryModel, BaseReadScopeQueryModel {

    BaseComponentQueryModel.ComponentQueryModel component();

    interface ComponentOwnerQueryModel extends BaseComponentOwnerQueryModel, ISingleItemQueryModel {
        ComponentOwnerQueryModel ROOT = new ComponentOwnerQueryModelImpl(null, null);
    }

    interface ManyComponentOwnerQueryModel extends BaseComponentOwnerQueryModel {
    }
}
