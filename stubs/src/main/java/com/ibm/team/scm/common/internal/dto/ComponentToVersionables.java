// Stand-in for the source-control API library: data-transfer object ComponentToVersionables.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface ComponentToVersionables {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List getItems();
}
