// Stand-in for the host platform: the implementation of the query model of string extensions.
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;

public class MediumStringExtensionEntryQueryModelImpl extends QueryModelImpl implements
        BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel {

    public MediumStringExtensionEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, RepositoryPackage.eINSTANCE.getMediumStringExtensionEntry());
    }

    public IStringField key() {
        return field("key"); //$NON-NLS-1$
    }

    public IStringField value() {
        return field("value"); //$NON-NLS-1$
    }

    public IPredicate _eqKeyValue(String key, Object value) {
        return new Predicate("_eqKeyValue", this, key, value); //$NON-NLS-1$
    }

    public IPredicate _keyExists(String key) {
        return new Predicate("_keyExists", this, key); //$NON-NLS-1$
    }

    public IPredicate _like(String key, Object pattern) {
        return new Predicate("_likeKeyValue", this, key, pattern); //$NON-NLS-1$
    }
}
