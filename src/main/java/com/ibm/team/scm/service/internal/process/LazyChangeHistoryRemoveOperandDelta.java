package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.process.IChangeHistoryRemoveOperandDelta;

import java.util.Collections;
import java.util.List;

/**
 * Lazy implementation of the remove change history to workspace delta. This is to be used by clients using the
 * change and compare filtering service. This impl just adapts the LazyReplacementComparisonSource to the interface. It is
 * expected that clients using this interface provide default implementations for change set filtering. In this case there are
 * no modifications by the monitor to the lists.
 */
public class LazyChangeHistoryRemoveOperandDelta implements IChangeHistoryRemoveOperandDelta {

	/**
	 * Adapts a single-component source for removals. The component argument of
	 * getRemovalChangeSets is ignored, so every call returns the source's removal set.
	 */
	private final LazyReplacementComparisonSource source;
	private IWorkspaceHandle targetWs;
	
	public LazyChangeHistoryRemoveOperandDelta(LazyReplacementComparisonSource source, IWorkspaceHandle targetWs) {
		this.source = source;
		this.targetWs = targetWs;
	}
	
	public Iterable<IChangeSetHandle> getRemovalChangeSets(IComponentHandle comp) throws TeamRepositoryException {
		return source.getRemovalChangeSets();
	}

	public List<IComponentHandle> getComponents() {
		return Collections.singletonList(source.getComponent());
	}

	public IWorkspaceHandle getTargetWorkspace() {
		return targetWs;
	}

	public IWorkspaceHandle getSourceWorkspace() {
		return source.getWorkspace();
	}

}
