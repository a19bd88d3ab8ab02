// Stand-in for the source-control API library: the result of a change to the subcomponents of a
// component (the change set that holds it, the updated children, the update report).
package com.ibm.team.scm.common;

public interface IComponentHierarchyUpdateResult {
}
