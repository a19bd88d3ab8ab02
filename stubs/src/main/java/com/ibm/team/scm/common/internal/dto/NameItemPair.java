// Stand-in for the source-control API library: data-transfer object NameItemPair.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

public interface NameItemPair extends INameItemPair {
    void setItem(IVersionableHandle value);
    void setName(String value);
}
