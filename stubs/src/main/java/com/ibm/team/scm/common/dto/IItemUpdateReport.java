// Stand-in for the source-control API library: data-transfer object IItemUpdateReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemUpdateReport {
    IComponentHandle getComponent();
    IVersionableHandle item();
    IVersionableHandle getPreviousState();
    IVersionableHandle getNewCurrentState();
}
