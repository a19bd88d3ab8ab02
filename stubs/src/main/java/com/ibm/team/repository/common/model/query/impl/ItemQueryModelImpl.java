// Stand-in for the host platform: the implementation of the item-level query models (handles,
// items, managed, auditable, simple and unmanaged items). Models of item classes extend it.
package com.ibm.team.repository.common.model.query.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.model.query.BaseUnmanagedItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public class ItemQueryModelImpl extends QueryModelImpl implements BaseItemHandleQueryModel.ItemHandleQueryModel,
        BaseItemHandleQueryModel.ManyItemHandleQueryModel, BaseAuditableQueryModel, BaseSimpleItemQueryModel,
        BaseUnmanagedItemQueryModel {

    public ItemQueryModelImpl(QueryModelImpl parent, String name) {
        this(parent, name, RepositoryPackage.eINSTANCE.getItemHandle());
    }

    protected ItemQueryModelImpl(QueryModelImpl parent, String name, EClass eClass) {
        super(parent, name, eClass);
    }

    public IUUIDField itemId() {
        return field("itemId"); //$NON-NLS-1$
    }

    public IUUIDField stateId() {
        return field("stateId"); //$NON-NLS-1$
    }

    public IDateTimeField modified() {
        return field("modified"); //$NON-NLS-1$
    }

    public BaseContributorQueryModel.ContributorQueryModel modifiedBy() {
        return reference("modifiedBy", ContributorQueryModelImpl.class); //$NON-NLS-1$
    }

    public IUUIDField contextId() {
        return field("contextId"); //$NON-NLS-1$
    }

    public BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel mediumStringExtensions() {
        return reference("mediumStringExtensions", MediumStringExtensionEntryQueryModelImpl.class); //$NON-NLS-1$
    }
}
