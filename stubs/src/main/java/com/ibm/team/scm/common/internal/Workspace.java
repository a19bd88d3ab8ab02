// Stand-in for the source-control API library: the model side of a workspace or stream.
package com.ibm.team.scm.common.internal;

import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspace;

public interface Workspace extends SimpleItem, WorkspaceHandle, IWorkspace {

    String getName();

    void setRealName(String value);

    String getNormalizedName();

    String getDescription();

    void setDescription(String value);

    boolean isStream();

    void setStream(boolean value);

    IAuditableHandle getOwner();

    void setOwner(IAuditableHandle value);

    long getTime();

    void setTime(long value);

    List<IFlowEntry> getFlows();

    CurrentFlows getCurrentFlows();

    void setCurrentFlows(CurrentFlows value);

    List<ComponentFlow> getCurrentComponentFlows();

    UUID getCustomContext();

    void setCustomContext(UUID value);

    int getReadPermissionMode();

    void setReadPermissionMode(int value);

    Map<String, Object> getCustomAttributes();

    Map<String, String> getProperties();

    String FLOWS_PROPERTY = "flows"; //$NON-NLS-1$
}
