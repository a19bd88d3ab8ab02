// Stand-in for the source-control API library: the component operations (add, remove, replace) of a
// stream modification.
package com.ibm.team.scm.common.process;

import java.util.List;

import com.ibm.team.scm.common.dto.IComponentOpDescriptor;

public interface IStreamComponentChanges extends IStreamChange {

    List<IComponentOpDescriptor> getComponentOperations();
}
