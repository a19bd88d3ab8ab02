// Stand-in for the source-control API library: IComponentHierarchyUpdateResult.
package com.ibm.team.scm.common;

public interface IComponentHierarchyUpdateResult {
}
