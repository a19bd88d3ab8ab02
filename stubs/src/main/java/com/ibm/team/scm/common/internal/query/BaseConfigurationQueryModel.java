// Stand-in for the source-control API library: the query model of configurations.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.ConfigurationQueryModelImpl;

public interface BaseConfigurationQueryModel extends BaseSimpleItemQueryModel {

    BaseChangeHistoryQueryModel.ChangeHistoryQueryModel changeHistory();

    IStringField historyGraphNode();

    interface ConfigurationQueryModel extends BaseConfigurationQueryModel, ISingleItemQueryModel {
        ConfigurationQueryModel ROOT = new ConfigurationQueryModelImpl(null, null);
    }

    interface ManyConfigurationQueryModel extends BaseConfigurationQueryModel {
    }
}
