// Stand-in for the source-control API library: data-transfer object CustomAttributeList.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import java.util.Map;

public interface CustomAttributeList extends ICustomAttributeList {
    void setCustomAttributes(Map<String, Object> value);
    UUID getStateID();
    void setStateID(UUID value);
}
