package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.process.EmptyIterable;
import com.ibm.team.scm.common.process.IChangeHistoryAddOperandDelta;

import java.util.Collections;
import java.util.List;

/**
 * Lazy implementation of the add change history to workspace delta. This is to be used by clients using the
 * change and compare filtering service. This impl just adapts the LazyReplacementComparisonSource to the interface. It is
 * expected that clients using this interface provide default implementations for change set filtering. In this case there are
 * no modifications by the monitor to the lists.
 */
public class LazyChangeHistoryAddOperandDelta implements IChangeHistoryAddOperandDelta {

	/**
	 * Every query is answered from this single-component source, and the component argument is
	 * mostly ignored.
	 */
	private final LazyReplacementComparisonSource source;
	private final IWorkspaceHandle targetWs;
	
	public LazyChangeHistoryAddOperandDelta(LazyReplacementComparisonSource source, IWorkspaceHandle targetWorkspace) {
		this.source = source;
		this.targetWs = targetWorkspace; 
	}
	
	public List<IComponentHandle> getComponents() {
		return Collections.singletonList(source.getComponent());
	}

	public IBaselineHandle getBaseline(IComponentHandle component) throws TeamRepositoryException {
		return source.getBaseline();
	}

	/**
	 * Change sets count as "baseline" additions when a source baseline exists, and as plain
	 * additions otherwise. Exactly one of these two methods returns the source's change sets.
	 */
	public Iterable<IChangeSetHandle> getAdditionalBaselineChangeSets(IComponentHandle component) throws TeamRepositoryException {
		if (source.getBaseline() != null) {
			return source.getAdditionalChangeSets();
		} 
		return EmptyIterable.INSTANCE;  
	}
	
	public Iterable<IChangeSetHandle> getAdditionalChangeSets(IComponentHandle component) throws TeamRepositoryException {
		if (source.getBaseline() == null) {
			return source.getAdditionalChangeSets();
		}
		return EmptyIterable.INSTANCE;  
	}

	public ServiceHistoryProvider getSource(IComponentHandle component) throws TeamRepositoryException {
		boolean componentKnown = false;
		// Unlike the other getters, this one rejects components not held by the source.
		for (IComponentHandle known : getComponents()) {
			if (known.sameItemId(component)) {
				componentKnown = true;
				break;
			}
		}
		if (!componentKnown)
			throw new IllegalArgumentException("Unknown component");
		// Without a baseline, history comes from the source workspace. With one, it comes from the
		// baseline.
		if (source.getBaseline() == null) {
			return ServiceHistoryProvider.FACTORY.create(source.getWorkspace(), component);
		}
		return ServiceHistoryProvider.FACTORY.create(source.getBaseline());
	}

	public IBaselineHandle getSourceBaseline() {
		return source.getBaseline();
	}
	
	public IWorkspaceHandle getSourceWorkspace() {
		return source.getWorkspace();
	}

	public IWorkspaceHandle getTargetWorkspace() {
		return targetWs;
	}

}
