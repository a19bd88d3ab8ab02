// Stand-in for the host platform: query model of item handles: the item and state id of a referenced (or queried) item.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public interface BaseItemHandleQueryModel extends IQueryModel {

    IUUIDField itemId();

    IUUIDField stateId();

    interface ItemHandleQueryModel extends BaseItemHandleQueryModel, ISingleItemQueryModel {
        ItemHandleQueryModel ROOT = new ItemQueryModelImpl(null, null);
    }

    interface ManyItemHandleQueryModel extends BaseItemHandleQueryModel {
    }
}
