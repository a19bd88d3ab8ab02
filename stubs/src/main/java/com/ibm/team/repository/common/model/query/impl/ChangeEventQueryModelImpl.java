// Stand-in for the host platform: the implementation of the change event query model.
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

public class ChangeEventQueryModelImpl extends ItemQueryModelImpl implements BaseChangeEventQueryModel.ChangeEventQueryModel {

    public ChangeEventQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, RepositoryPackage.eINSTANCE.getChangeEvent());
    }

    public BaseItemHandleQueryModel.ItemHandleQueryModel item() {
        return reference("item", ItemQueryModelImpl.class); //$NON-NLS-1$
    }

    public IStringField eventCategory() {
        return field("eventCategory"); //$NON-NLS-1$
    }

    public IDateTimeField eventTime() {
        return field("eventTime"); //$NON-NLS-1$
    }

    public BaseContributorQueryModel.ContributorQueryModel author() {
        return reference("author", ContributorQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseItemHandleQueryModel.ItemHandleQueryModel processArea() {
        return reference("processArea", ItemQueryModelImpl.class); //$NON-NLS-1$
    }
}
