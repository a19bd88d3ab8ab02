// Stand-in for the source-control API library: the implementation of the query model of
// configurations.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeHistoryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseConfigurationQueryModel;

public class ConfigurationQueryModelImpl extends ItemQueryModelImpl implements BaseConfigurationQueryModel.ConfigurationQueryModel,
        BaseConfigurationQueryModel.ManyConfigurationQueryModel {

    public ConfigurationQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getConfiguration());
    }

    public BaseChangeHistoryQueryModel.ChangeHistoryQueryModel changeHistory() {
        return reference("changeHistory", ChangeHistoryQueryModelImpl.class); //$NON-NLS-1$
    }

    public IStringField historyGraphNode() {
        return field("historyGraphNode"); //$NON-NLS-1$
    }
}
