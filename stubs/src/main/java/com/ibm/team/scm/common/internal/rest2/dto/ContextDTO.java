// Stand-in for the source-control API library: the workspace, stream, snapshot or baseline that a
// REST answer is read in.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.repository.common.UUID;

public interface ContextDTO {

    UUID getItemId();

    void setItemId(UUID itemId);

    String getItemType();

    void setItemType(String itemType);

    String getName();

    void setName(String name);

    boolean isIsStream();

    void setIsStream(boolean isStream);
}
