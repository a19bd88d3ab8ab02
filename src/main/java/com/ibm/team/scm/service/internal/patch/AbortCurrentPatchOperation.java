/*
 * Aborts the in-progress port of each given component in a workspace and records the outcome in
 * one update report. The locking base class takes the workspace and component locks, plus the
 * target change sets that getAffectedChangeSets collects, before internalRun is called. For each
 * component, internalAbortPorts deletes the stored and cached current port and, depending on
 * flags, requeues it or empties the queue. It then discards the port's change set from the
 * workspace, closes that change set if it is still active, and writes the component's state
 * summary.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.DiscardNotInHistoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AbortCurrentPatchOperation extends AbstractPatchOperationWithLocking<WorkspaceUpdateReportResult> {

	private final IComponentHandle[] componentHandles;
	/**
	 * Chooses what happens to the queue: 0 puts the aborted port back into the queue, 2 deletes
	 * every pending port, and any other value, such as 1, does neither and only drops the current
	 * port.
	 */
	private final int flags;

	public AbortCurrentPatchOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, 
			IComponentHandle[] componentHandles, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle, currentState, syncTimes);
		this.componentHandles = componentHandles;
		this.flags = flags;
	}

	@Override
	protected List<IComponentHandle> getAffectedComponents() {
		return Arrays.asList(componentHandles);
	}

	@Override
	protected List<IChangeSetHandle> getAffectedChangeSets() throws TeamRepositoryException {
		// Collects the target change set of each component that has a current port, so those
		// change sets are locked along with the components; a component with no port, or a port
		// with no target change set, adds nothing.
		List<IChangeSetHandle> changeSetsToLock = new ArrayList<IChangeSetHandle>(componentHandles.length);
		for (IComponentHandle handle : componentHandles) {
			ICurrentPatch cp = getCurrentPort(handle);
			if (cp != null && cp.getTargetChangeSet() != null) {
				changeSetsToLock.add(cp.getTargetChangeSet());
			}
		}
		return changeSetsToLock;
	}

	@Override
	protected WorkspaceUpdateReportResult internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// One report is shared by all components, so discards and state changes from every
		// component accumulate in it; its before-state is the workspace time read at this point.
		UpdateReport updateReport = createUpdateReport();
		for (IComponentHandle ch : componentHandles) {
			ComponentEntry ce = getComponentEntry(ch);
			internalAbortPorts(ce, updateReport, rtc, monitor);
		}
		WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(updateReport);
		return result;
	}

	private void internalAbortPorts(ComponentEntry componentEntry, UpdateReport updateReport, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		boolean currentPortChanged = false;
		boolean pendingPortsChanged = false;
		boolean updateChangeHistoryState = false;
		boolean updateConfigurationState = false;
		AcceptQueueHelper pph = getPendingPortHelper();
		// Only the total size of this fetch is used, giving the number of ports currently queued
		// for the component.
		AcceptQueueHelper.PendingPortFetchResult fetchResult = pph.fetchPendingPorts(componentEntry.getWorkspace().getItemId(), componentEntry.getComponent().getItemId(), 0, 1);
		long numPendingPorts = fetchResult.getTotalSize();
		// The queue is flagged as changed when the entry's stored size disagrees with the real
		// count, e.g. stored 3 with 2 queued gives true, even if nothing below touches the queue.
		pendingPortsChanged = componentEntry.getAcceptQueueSize() != numPendingPorts;
		ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(componentEntry);
		
		CurrentPatchHelper.CurrentPortData currentPort = getCurrentPortHelper().fetchCurrentPort(componentEntry.getWorkspace().getItemId(), componentEntry.getComponent().getItemId());
		if (currentPort != null) {
			ChangeSet changeSet = null;
			// A current port may carry no change set id; then nothing is discarded or closed
			// below.
			if (currentPort.changeSetId != null) {
				ChangeSetHandle changeSetHandle = ScmFactory.eINSTANCE.createChangeSetHandle();
				changeSetHandle.setItemId(currentPort.changeSetId);
				changeSet = rtc.fetchLatest(changeSetHandle);
			}
			
			// Both the stored row and the cached value are cleared, so later reads through the
			// transaction context see no current port for this component.
			getCurrentPortHelper().deleteCurrentPort(componentEntry.getWorkspace().getItemId(), componentEntry.getComponent().getItemId());
			rtc.cacheCurrentPort(componentEntry.getWorkspace(), componentEntry.getComponent(), null);
			// flags 0: move the current port back into the queue
			if (flags == 0) {
				// Only a current port of type 1 may be requeued; any other type raises an
				// exception, and this check comes after the port was deleted above.
				if (currentPort.type != 1) {
					throw new TeamRepositoryException(Messages.getString("AbortCurrentPatchOperation_0")); //$NON-NLS-1$
				}
				pph.addPendingPortsAfter(componentEntry.getWorkspace().getItemId(), componentEntry.getComponent().getItemId(), new UUID[] { currentPort.id }, null, currentPort.type);
				pendingPortsChanged = true;
				// Keeps the count passed to the summary in step with the requeued port, e.g. 2
				// queued becomes 3.
				numPendingPorts++;
			}
			
			currentPortChanged = true;
			if (changeSet != null) {
				List<ChangeSet> singleton = Collections.singletonList(changeSet);
				
				try {
					// A change set missing from the workspace history raises
					// DiscardNotInHistoryException, which is caught and ignored so the abort
					// continues.
					DiscardImpl.internalDiscardComponentChangeSets(componentEntry.getWorkspace(), false,
							singleton, updateReport, HistoricEntry.OperationKind.PORT_ABORT, rtc);
				} catch (DiscardNotInHistoryException e) {
				}				
				updateChangeHistoryState = true;
				// Configuration state only needs updating when the discarded change set held
				// changes; an empty change set leaves it false.
				updateConfigurationState = !changeSet.changes().isEmpty();
				// Dropped once the discard has altered the component, so the summary taken before
				// the discard is not passed on.
				beforeStateSummary = null;

				if (changeSet.isActive()) {
					CloseChangeSetsOperation op = new CloseChangeSetsOperation(componentEntry.getWorkspace(), singleton, rtc, false, false, HistoricEntry.OperationKind.PORT_ABORT);
					op.setCheckPorts(false); // don't start a new port
					op.run(monitor);
					// Gives the monitor a chance to cancel right after the close, before the queue
					// step and the summary update.
					rtc.checkCancelled(monitor);
				}	
			}
		}
		
		// flags 2: clear the remaining queue
		if (flags == 2) {
			// Runs whether or not a current port existed, so flags 2 empties the queue even for a
			// component with no port in progress.
			pph = getPendingPortHelper();
			pph.deletePendingPorts(componentEntry.getWorkspace().getItemId(), componentEntry.getComponent().getItemId());
			pendingPortsChanged = true;
			numPendingPorts = 0;
		}
		
		// Called for every component, even when no port was aborted, so a queue size mismatch
		// found above is still written back.
		ScmServiceInternal.updateComponentStateSummary(updateReport, componentEntry, beforeStateSummary, false, updateConfigurationState,  updateChangeHistoryState, currentPortChanged, pendingPortsChanged, numPendingPorts, HistoricEntry.OperationKind.UPDATE_PORT, rtc);
	}

}
