// Stand-in for the source-control API library: the model side of the record of who owns a component and who may read it.
package com.ibm.team.scm.common.internal;

import java.util.Map;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IReadScope;

public interface ComponentOwner extends SimpleItem, ComponentOwnerHandle {

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    IAuditableHandle getOwner();

    void setOwner(IAuditableHandle value);

    UUID getCustomContext();

    void setCustomContext(UUID value);

    int getReadPermissionMode();

    void setReadPermissionMode(int value);

    Map<String, String> getProperties();

    IReadScope getReadScope();
}
