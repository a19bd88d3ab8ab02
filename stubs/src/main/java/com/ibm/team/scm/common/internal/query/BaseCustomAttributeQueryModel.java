// Stand-in for the source-control API library: the query model of custom attributes.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.query.impl.CustomAttributeQueryModelImpl;

public interface BaseCustomAttributeQueryModel extends BaseSimpleItemQueryModel {

    IUUIDField versionableStateId();

    interface CustomAttributeQueryModel extends BaseCustomAttributeQueryModel, ISingleItemQueryModel {
        CustomAttributeQueryModel ROOT = new CustomAttributeQueryModelImpl(null, null);
    }

    interface ManyCustomAttributeQueryModel extends BaseCustomAttributeQueryModel {
    }
}
