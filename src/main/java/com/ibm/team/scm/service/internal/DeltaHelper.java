package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.IScmDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.providers.ProcessProvider;
import com.ibm.team.scm.service.internal.process.ChangeHistoryAddOperandDelta;
import com.ibm.team.scm.service.internal.process.ChangeHistoryModificationDelta;
import com.ibm.team.scm.service.internal.process.LazyChangeHistoryAddOperandDelta;
import com.ibm.team.scm.service.internal.process.LazyChangeHistoryRemoveOperandDelta;
import com.ibm.team.scm.service.internal.process.LazyReplacementComparisonSource;
import com.ibm.team.scm.service.internal.process.LegacyDeliverOperationData;
import com.ibm.team.scm.service.internal.utils.LazyChangeModificationHistoryDelta;
import com.ibm.team.scm.service.internal.utils.LightWeightCompareReport;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to help build the delta sources for the changeHistoryModificationsDelta,
 * the changeHistoryOperandsDelta,
 * the conditional replace deltas & the changeHistoryAddOperandDelta.
 *
 */
public abstract class DeltaHelper {

	/**
	 * Always returns an empty list, whatever arguments are passed; none of them are read.
	 */
	public static List<? extends IScmDelta> getChangeHistoryOperandsDeltas(IRepositoryItemService repositoryItemServiceForScm, IWorkspace sourceWorkspace, IWorkspace targetWorkspace, IBaselineHandle[] baselineHandles, IChangeSetHandle[] outgoingChangeSetHandles){
		//TODO create change history operands delta
		return Collections.emptyList();
	}

	/**
	 * Creates an IScmDeltaSource that contains a change history modification delta. If an existing delta source is given its deltas are included ahead of the change history modification delta.
	 *  changeHistoryModificationsDelta
     * ETagStateVersionObject (with the corresponding ETag values for the
     *  collection before having the updates applied): ChangeSets<IDataChangeSet>, Baselines<IDataBaseline> ,
     *  UnaccountedWorkItems<IDataWorkItem>, Components<IDataComponent>?.
    
	 * @param workspace the workspace being updated.
	 * @param source the "newer" state that the workspace is being updated to
	 * @param updateReport the result of an update 
	 * @param operationIds the operation Ids the delta needs to be visible in
	 * @param rtc the transaction context performed within
	 * @param operandDeltas an existing delta source whose deltas are included along with the change history modification delta. May be <code>null</code>.
	 * @return an IScmDeltaSource object. Never <code>null</code>
	 * @throws TeamRepositoryException
	 */
	public static IScmDeltaSource getChangeHistoryModificationDeltas(Workspace workspace, IContextHandle source, UpdateReport updateReport, Collection<String> operationIds,
			ScmTransactionContext rtc, IScmDeltaSource operandDeltas) throws TeamRepositoryException {
		// The modification delta is built before any operand deltas are gathered, but it is added
		// to the list after them.
		ChangeHistoryModificationDelta delta = new ChangeHistoryModificationDelta(workspace, source, updateReport);
		Collection<IScmDelta> deltas;
		if (operandDeltas == null) {
			// With no operand deltas, a single-element immutable list is passed to createSource.
			deltas = Collections.singletonList((IScmDelta)delta);
		} else {
			@SuppressWarnings("unchecked")
			Collection<IScmDelta> ops = operandDeltas.getDeltas();
			// The list is sized for the existing deltas plus the one modification delta. For
			// example, three operand deltas give a capacity of 4.
			deltas = new ArrayList<IScmDelta>(ops.size() + 1);
			deltas.addAll(ops);
			// The order matters here: operand deltas come first and the modification delta comes
			// last. The lazy overload uses the opposite order.
			deltas.add(delta);
		}
		return createSource(deltas, operationIds, rtc);
	}
	
	/**
	 * Creates an IScmDeltaSource that contains a change history modification
	 * delta with a lazy loaded history.
	 * <p>
	 * changeHistoryModificationsDelta
	 * ETagStateVersionObject (with the corresponding ETag values for the
	 * collection before having the updates applied): ChangeSets<IDataChangeSet>, Baselines<IDataBaseline> ,
	 * UnaccountedWorkItems<IDataWorkItem>, Components<IDataComponent>?.
	 * 
	 * @param modDelta
	 *            the base modification delta
	 * @param operationIds
	 *            the operation Ids the delta needs to be visible in
	 * @param rtc
	 *            the transaction context performed within
	 * @param operands
	 *            an existing delta source whose deltas are included after the
	 *            change history modification delta. May be
	 *            <code>null</code>.
	 * @return an IScmDeltaSource object. Never <code>null</code>
	 * @throws TeamRepositoryException
	 */
	public static IScmDeltaSource getChangeHistoryModificationDeltas(LazyChangeModificationHistoryDelta modDelta,
			Collection<String> operationIds, ScmTransactionContext rtc, IScmDeltaSource operands)
			throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		Collection deltas = new ArrayList(2);
		// Unlike the eager overload, the modification delta goes first and any operand deltas
		// follow it.
		deltas.add(modDelta);
		if (operands != null) {
			deltas.addAll(operands.getDeltas());
		}
		return createSource(deltas, operationIds, rtc);
	}

	/**
	 * changeHistoryAddOperandDelta
	 * 
	 * Collects the components, their baselines, the pre-baseline changes and the
	 * requested post-baseline change sets per component id and wraps them in a
	 * single change history add operand delta. If legacy transform data is given,
	 * the resulting source is handed to it and the legacy data is returned instead.
	 *
	 * @param legacyProcessData the transform operation data or null
	 * @param workspace the target workspace
	 * @param sourceWs the source workspace (could be a target if this 
	 * is a history transform run)
	 * @param perComponentRequestedEntries the set of entries to get history for
	 * @param blComponents the components 
	 * @param baselineHandles the baseline handle corresponding to the components
	 * @param perComponentLocalVsBaseline entries specific to the workspace/componentpair to set
	 * as requesting prebaseline changes
	 * @param operationIds the operations ids to associate the delta with
	 * @param rtc the transaction context
	 * @return an IScmDeltaSource object. Never <code>null</code>
	 * @throws TeamRepositoryException 
	 */
	public static IScmDeltaSource getChangeHistoryAddOperandDelta(LegacyDeliverOperationData legacyProcessData, 
			Workspace workspace, IWorkspaceHandle sourceWs, 
			Map<ComponentHandle, List<IChangeSetHandle>> perComponentRequestedEntries,
			ComponentHandle[] blComponents, IBaselineHandle[] baselineHandles, 
			Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline, 
			Collection<String> operationIds, ScmTransactionContext rtc) 
					throws TeamRepositoryException {

		// All three maps are keyed by component item id, so different handle objects for the same
		// component collapse into one entry.
		HashMap<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		HashMap<UUID, IBaselineHandle> baselines = new HashMap<UUID, IBaselineHandle>();
		HashMap<UUID, List<IChangeSetHandle>> postBaselineChanges = new HashMap<UUID, List<IChangeSetHandle>>();
		// baselineHandles is indexed in parallel with blComponents. It must be at least as long,
		// or an ArrayIndexOutOfBoundsException is thrown.
		for (int i=0;i<blComponents.length;i++) {
			IComponentHandle comp = blComponents[i];
			IBaselineHandle bl = baselineHandles[i];
			components.put(comp.getItemId(), comp);
			baselines.put(comp.getItemId(), bl);
		}
		// Components that only have pre-baseline changes are still registered, but they get no
		// baseline entry.
		for (ComponentHandle comp: perComponentLocalVsBaseline.keySet()) {
			components.put(comp.getItemId(), comp);
		}
		// A later put for the same item id replaces the earlier handle. The requested change set
		// list is stored as given, not copied here.
		for (Map.Entry<ComponentHandle, List<IChangeSetHandle>> entry: perComponentRequestedEntries.entrySet()) {
			IComponentHandle comp = (IComponentHandle)entry.getKey();
			components.put(comp.getItemId(), comp);
			postBaselineChanges.put(comp.getItemId(), entry.getValue());
		}

		// Pre-baseline reports are re-keyed from handle to item id, to match the other maps.
		HashMap<UUID, LightWeightCompareReport> preBaselinesChanges = new HashMap<UUID, LightWeightCompareReport>();
		for (Map.Entry<ComponentHandle, LightWeightCompareReport> entry: perComponentLocalVsBaseline.entrySet()) {
			preBaselinesChanges.put(entry.getKey().getItemId(), entry.getValue());
		}
		
		Collection<?> deltas = Collections.singletonList(
                new ChangeHistoryAddOperandDelta(sourceWs, workspace, components, baselines,
                        preBaselinesChanges, postBaselineChanges, rtc));
		IScmDeltaSource source = createSource(deltas, operationIds, rtc);
		// When legacy data is present, the caller receives that object wrapping the source rather
		// than the source itself.
		if (legacyProcessData == null) {
			return source;
		} else {
			legacyProcessData.setDeltaSource(source);
			return legacyProcessData;
		}
	}



	/**
	 * conditionalDeltaForReplace
	 * 
	 * Creates a delta source holding a lazy change history remove operand delta
	 * and a lazy change history add operand delta for the replaced workspace.
	 * 
	 * @param targetWs the workspace the handle refers to 
	 * @param component the component being replaced (not used when building the deltas)
	 * @param lazy A class for lazily loading raw replacement data
	 * @param operationIds the operation Ids to associate the delta with
	 * @param rtc the transaction context
	 * @return an IScmDeltaSource object. Never <code>null</code>
	 * @throws TeamRepositoryException 
	 */
	public static IScmDeltaSource getConditionalDeltaForReplace(IWorkspaceHandle targetWs, IComponentHandle component, LazyReplacementComparisonSource lazy, Collection<String> operationIds, ScmTransactionContext rtc) 
	throws TeamRepositoryException {
		
		// Both deltas share the same lazy source, so the raw replacement data can be loaded once
		// for both. The remove delta is added before the add delta.
		ArrayList<IScmDelta> toReturn= new ArrayList<IScmDelta>(2);
		
		// The component argument is not used anywhere in building these deltas.
		toReturn.add(new LazyChangeHistoryRemoveOperandDelta(lazy, targetWs));
		toReturn.add(new LazyChangeHistoryAddOperandDelta(lazy, targetWs));
		return createSource(toReturn, operationIds, rtc);
	}
	
	@SuppressWarnings("unchecked")
	private static IScmDeltaSource createSource(Collection deltas, Collection<String> operationIds, ScmTransactionContext rtc) throws TeamRepositoryException {

		// A new process provider is built from the transaction's service and item service on every
		// call.
		ProcessProvider provider = new ServerProviderFactory(rtc.getServiceCalled(), rtc.repositoryItemService()).getProcessProvider();
		return new ScmDeltaSource(provider, deltas, operationIds);
	}
}
