// Stand-in for the source-control API library: IBaselineHierarchyResult.
package com.ibm.team.scm.common;

public interface IBaselineHierarchyResult {
}
