/*
 * Holds precomputed change history that is being added to a target workspace, keyed by component
 * item id: a baseline, the compare report of changes against that baseline, and the change sets
 * after it. Most accessors first check that the component belongs to this delta, throwing
 * IllegalArgumentException if it does not, and refresh handles through the transaction context's
 * fetchLatest. The change-set iterables fetch lazily, one element at a time, on each iteration.
 * They wrap TeamRepositoryException in RuntimeException because Iterator methods cannot throw
 * checked exceptions. The maps are stored as passed in, not copied.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.process.ConvertingIterator;
import com.ibm.team.scm.common.process.EmptyIterable;
import com.ibm.team.scm.common.process.IChangeHistoryAddOperandDelta;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.LightWeightCompareReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChangeHistoryAddOperandDelta implements IChangeHistoryAddOperandDelta {

	private final IWorkspaceHandle sourceWs;
	private final IWorkspaceHandle targetWs;
	private final HashMap<UUID, IComponentHandle> components;
	private final HashMap<UUID, IBaselineHandle> baselines;
	private final HashMap<UUID, LightWeightCompareReport> preBaselinesChanges;
	private final HashMap<UUID, List<IChangeSetHandle>> postBaselineChanges;
	private final ScmTransactionContext rtc;
	/**
	 * Built on the first getComponents call from a snapshot of the map's values, so later changes
	 * to the components map are not reflected.
	 */
	private List<IComponentHandle> componentList = null;

	public ChangeHistoryAddOperandDelta(IWorkspaceHandle sourceWs,
										IWorkspaceHandle targetWs,
										HashMap<UUID, IComponentHandle> components,
										HashMap<UUID, IBaselineHandle> baselines,
										HashMap<UUID, LightWeightCompareReport> preBaselinesChanges,
										HashMap<UUID, List<IChangeSetHandle>> postBaselineChanges,
										ScmTransactionContext rtc) {
		this.sourceWs = sourceWs;
		this.targetWs = targetWs;
		this.components = components;
		this.baselines = baselines;
		this.preBaselinesChanges = preBaselinesChanges;
		this.postBaselineChanges = postBaselineChanges;
		this.rtc = rtc;
	}

	public List<IComponentHandle> getComponents() {
		if (componentList == null)
			componentList = Collections.unmodifiableList(new ArrayList<IComponentHandle>(components.values()));
		return componentList;
	}

	public IBaselineHandle getBaseline(IComponentHandle component) throws TeamRepositoryException {
		if (!components.containsKey(component.getItemId()))
			throw new IllegalArgumentException();
		IBaselineHandle blHandle = baselines.get(component.getItemId());
		// A known component with no baseline entry yields null rather than an exception.
		if (blHandle == null)
			return null;
		return (IBaselineHandle) rtc.fetchLatest(blHandle);
	}

	public Iterable<IChangeSetHandle> getAdditionalBaselineChangeSets(IComponentHandle component) {
		if (!components.containsKey(component.getItemId()))
			throw new IllegalArgumentException();
		LightWeightCompareReport report = preBaselinesChanges.get(component.getItemId());
		// With no compare report for the component, an empty iterable is returned.
		if (report == null)
			return EmptyIterable.INSTANCE;
		
		final ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle> converter = new ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle>() {
			public IChangeSetHandle convert(IChangeSetHandle toConvert) {
				try {
					return (IChangeSetHandle) rtc.fetchLatest(toConvert);
				}catch (TeamRepositoryException e){
					throw new RuntimeException(e);
				}
			}
		};
		
		// The anonymous Iterable must capture a final variable, hence this copy.
		final LightWeightCompareReport fReport = report;
		return new Iterable<IChangeSetHandle>() {
			public Iterator<IChangeSetHandle> iterator() {
				// Each iterator() call walks incomingEntries afresh and refetches every change
				// set.
				return new ConvertingIterator<IChangeSetHandle, IChangeSetHandle>(fReport.incomingEntries().iterator(), converter);
			}
		};
		
	}

	public Iterable<IChangeSetHandle> getAdditionalChangeSets(IComponentHandle component) {
		if (!components.containsKey(component.getItemId()))
			throw new IllegalArgumentException();

		// The list is read live at iteration time, so changes to it after this call are seen by
		// later iterations.
		final List<IChangeSetHandle> changes = postBaselineChanges.get(component.getItemId());
		if (changes == null)
			return EmptyIterable.INSTANCE;

		final ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle> converter = new ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle>() {
			public IChangeSetHandle convert(IChangeSetHandle toConvert) {
				try {
					return (IChangeSetHandle) rtc.fetchLatest(toConvert);
				}catch (TeamRepositoryException e){
					throw new RuntimeException(e);
				}
			}
		};

		return new Iterable<IChangeSetHandle>() {
			public Iterator<IChangeSetHandle> iterator() {
				return new ConvertingIterator<IChangeSetHandle, IChangeSetHandle>(changes.iterator(), converter);
			}
		};
	}

	/**
	 * Unlike the other per-component accessors, this does not check membership; it returns null
	 * when there is no source workspace.
	 */
	public ServiceHistoryProvider getSource(IComponentHandle component) {
		if (sourceWs == null)
			return null;
		return ServiceHistoryProvider.FACTORY.create(sourceWs, component);
	}

	public IWorkspaceHandle getTargetWorkspace() {
		return targetWs;
	}

	public IWorkspaceHandle getSourceWorkspace() {
		return sourceWs;
	}

}
