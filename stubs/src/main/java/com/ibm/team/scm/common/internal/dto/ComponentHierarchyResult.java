// Stand-in for the source-control API library: data-transfer object ComponentHierarchyResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHierarchyResult;

public interface ComponentHierarchyResult extends IComponentHierarchyResult {
}
