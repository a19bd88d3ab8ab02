// Stand-in for the source-control API library: data-transfer object ConfigurationProvider.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;

public interface ConfigurationProvider extends ServiceConfigurationProvider {
    WorkspaceComponentPair getWorkspaceComponentPair();
    void setWorkspaceComponentPair(WorkspaceComponentPair value);
    IBaselineHandle getBaseline();
    void setBaseline(IBaselineHandle value);
    ChangeHistoryHandle getChangeHistory();
    void setChangeHistory(ChangeHistoryHandle value);
    ConfigurationHandle getConfiguration();
    void setConfiguration(ConfigurationHandle value);
    String getGraphNodeId();
    void setGraphNodeId(String value);
    /** @return whether exactly one source of the configuration is given */
    boolean isValid();
}
