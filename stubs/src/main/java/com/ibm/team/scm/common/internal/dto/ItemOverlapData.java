// Stand-in for the source-control API library: data-transfer object ItemOverlapData.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemOverlapData;

/**
 * Setters for the item, other change set and path.
 */
public interface ItemOverlapData extends IItemOverlapData {
    void setItem(IVersionableHandle value);
    void setOtherChangeSet(IChangeSetHandle value);
    IChangeSetHandle getTargetChangeSet();
    void setTargetChangeSet(IChangeSetHandle value);
    String getPath();
    void setPath(String value);
}
