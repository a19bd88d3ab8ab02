// Stand-in for the source-control API library: a baseline in a baseline hierarchy (the baselines of
// a component and its subcomponents).
package com.ibm.team.scm.common;

public interface IBaselineHierarchyNode {
}
