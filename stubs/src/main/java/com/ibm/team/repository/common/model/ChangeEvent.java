// Stand-in for the host platform: the model side of a change event.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEvent;

public interface ChangeEvent extends UnmanagedItem, ChangeEventHandle, IChangeEvent {

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    String getOwnerNamespace();

    void setOwnerNamespace(String ownerNamespace);

    void setItem(com.ibm.team.repository.common.IItemHandle item);
}
