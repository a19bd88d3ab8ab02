// Stand-in for the host platform: query model of change events.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ChangeEventQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseChangeEventQueryModel extends BaseUnmanagedItemQueryModel {

    BaseItemHandleQueryModel.ItemHandleQueryModel item();

    IStringField eventCategory();

    IDateTimeField eventTime();

    BaseContributorQueryModel.ContributorQueryModel author();

    BaseItemHandleQueryModel.ItemHandleQueryModel processArea();

    interface ChangeEventQueryModel extends BaseChangeEventQueryModel, ISingleItemQueryModel {
        ChangeEventQueryModel ROOT = new ChangeEventQueryModelImpl(null, null);
    }
}
