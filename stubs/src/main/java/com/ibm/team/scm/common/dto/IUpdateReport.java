// Stand-in for the source-control API library: data-transfer object IUpdateReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface IUpdateReport {
    List<IComponentHandle> getAffectedComponents();
    List<IItemUpdateReport> getUpdatesForComponent(IComponentHandle component);
}
