// Stand-in for the source-control API library: the baseline hierarchy of a baseline (the baselines of its
// component and of the subcomponents below it).
package com.ibm.team.scm.common;

public interface IBaselineHierarchyResult {
}
