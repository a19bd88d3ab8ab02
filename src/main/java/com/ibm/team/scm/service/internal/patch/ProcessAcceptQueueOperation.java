/*
 * Empties a workspace component's accept queue, holding the lock on that one component. It loads
 * every queued entry with its latest change set and accepts the run of leading entries that belong
 * to this component. If acceptance hits a gap, it retries with the subset that can be accepted
 * around the gap. If an entry is left over and the component has no conflicts, that entry becomes
 * the current patch, which is auto-resolved when flags is 1 or 2. Finally it deletes the handled
 * queue entries and refreshes the component's state summary in the returned update report.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accepts all change sets in the accept queue for a
 * given component into the configuration.
 */
public class ProcessAcceptQueueOperation extends AbstractPatchOperationWithLocking<WorkspaceUpdateReportResult> {

	private final IComponentHandle component;
	/**
	 * Only the values 1 and 2 change behaviour: they auto-resolve every change of a newly started
	 * current patch.
	 */
	private int flags;

	public ProcessAcceptQueueOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IComponentHandle component, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle, currentState, syncTimes);
		this.component = component;
		this.flags = flags;
	}

	@Override
	protected WorkspaceUpdateReportResult internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		UpdateReport updateReport = processPendingPorts(monitor);
		WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(updateReport);
		return result;
	}

	@Override
    protected List<IComponentHandle> getAffectedComponents() {
		return Collections.singletonList(component);
	}
	
	@Override
	protected void assertCanRun() throws TeamRepositoryException {
		// The superclass checks run first, and then the check that refuses to run while a current
		// patch already exists, so that a second patch is never started on top of one.
		super.assertCanRun();
		// Not allowed while the component has a current patch
		ICurrentPatch cp = getCurrentPort(component);
		if (cp != null) {
			throw new TeamRepositoryException(Messages.getString("ScmServiceInternal.34")); //$NON-NLS-1$
		}
	}

	private UpdateReport processPendingPorts(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The range from 0 to Integer.MAX_VALUE asks for the whole queue in one call.
		List<IChangeSetSource> pendingPorts = getPendingPortHelper().fetchPendingPorts(getWorkspaceHandle().getItemId(), component.getItemId(), 0, Integer.MAX_VALUE).getSources();
        if(pendingPorts.isEmpty()) throw new TeamRepositoryException(Messages.getString("PortImpl_0")); //$NON-NLS-1$
		List<IChangeSetHandle> changeSets = getChangeSets(pendingPorts);

		// The change sets are fetched in queue order, and the prefix count below depends on that
		// order.
		List<ChangeSet> csets = rtc.fetchLatest(changeSets);

		// Counts the leading queue entries from this component and stops at the first foreign one.
		// For example, entries from this, this, other and this give a count of 2 and set
		// otherComponent.
		boolean otherComponent = false;
		int leadingChangeSetsFromThisComponent = 0;

        for (Iterator<ChangeSet> it = csets.iterator(); it.hasNext();) {
			ChangeSet changeSet = it.next();

			if (!changeSet.getComponent().sameItemId(component)) {
				otherComponent = true;
				break;
			}
			leadingChangeSetsFromThisComponent++;
        }

		ItemReportStore itemUpdateReports = null;
		{
			GapException ge = null;
			Set<UUID> pendingPortsToDelete = new HashSet<UUID>();
			boolean updateChangeHistory = false;
			// Fast path: every entry belongs to this component, so the whole queue is accepted at
			// once.
			if (!otherComponent) {
				try {
					itemUpdateReports = accept(changeSets);
					// No ids are passed here, and on this path the whole queue for the component
					// is removed.
					getPendingPortHelper().deletePendingPorts(getWorkspaceHandle().getItemId(), component.getItemId());
					UpdateReport updateReport = createUpdateReport();
					itemUpdateReports.addToUpdateReport(updateReport);
					ComponentEntry ce = getComponentEntry(component);
					ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(ce);
					// The pending port count is 0 because the queue was emptied just above.
					ScmServiceInternal.updateComponentStateSummary(
							updateReport,
							ce,
							beforeStateSummary,
							false, // ALWAYS_UPDATE_CURRENT_PATCH_STATE,
							false, // UPDATE_LIFECYCLE_STATE,
							true, // UPDATE_CHANGE_HISTORY
							true, // UPDATE_INCOMING_CHANGES_STATE
							true, // UPDATE_PENDING_PORTS_STATE
							0, // pendingPortsSize
							HistoricEntry.OperationKind.UPDATE_PORT,
							rtc);
					return updateReport;
				} catch (GapException e) {
					// A gap stops the fast path and falls through to the gap handling below, with
					// nothing deleted yet.
					ge = e;
				}
			} else if (leadingChangeSetsFromThisComponent > 0) {
				List<IChangeSetHandle> changeSetsToAccept = changeSets.subList(0, leadingChangeSetsFromThisComponent);
				try {
					itemUpdateReports = accept(changeSetsToAccept);
					for (IChangeSetHandle csh : changeSetsToAccept) {
						pendingPortsToDelete.add(csh.getItemId());
					}
					updateChangeHistory = true;
				} catch (GapException e) {
					ge = e;
				}
			}

			if (ge != null) {
				Map<UUID, ChangeSet> changeSetMap = new HashMap<UUID, ChangeSet>();
                for (Iterator<ChangeSet> i = csets.iterator(); i.hasNext();) {
					ChangeSet changeSet = i.next();
					changeSetMap.put(changeSet.getItemId(), changeSet);
                }

				// Picks the part of the leading entries that can still be accepted despite the
				// reported gap. The map supplies the latest change set for each id. On the fast
				// path the count equals the queue length, so the whole list is considered.
				List<IChangeSetHandle> changeSetsToAccept = AcceptChangeSetsWithGapsOperation.getChangeSetsToAccept(changeSets.subList(0, leadingChangeSetsFromThisComponent), changeSetMap, ge);
				if (!changeSetsToAccept.isEmpty()) {
					// Replaces any earlier report store. This point is reached only when the
					// earlier accept threw, so that store is null at this step.
					itemUpdateReports = accept(changeSetsToAccept);
					for (IChangeSetHandle csh : changeSetsToAccept) {
						pendingPortsToDelete.add(csh.getItemId());
					}
					updateChangeHistory = true;
				}
			}

			// first pending port that was not accepted above
			IChangeSetSource pp = null;
			for (IChangeSetSource candidate : pendingPorts) {
				if (!pendingPortsToDelete.contains(candidate.getSourceId())) {
					pp = candidate;
					break;
				}
			}
			// An entry that has no change set cannot become a current patch, so the whole
			// operation fails.
			if (pp != null && pp.getChangeSet() == null) throw new TeamRepositoryException(new IllegalStateException());
			ComponentEntry ce = getComponentEntry(component);
			// A current patch is only started for an entry left in the queue and when the component
			// has no conflicts; otherwise the entry stays in the queue.
			if (pp != null && ce.getConflicts().isEmpty()) {
				// The entry that becomes the current patch leaves the queue together with the
				// accepted ones.
				pendingPortsToDelete.add(pp.getSourceId());
				IChangeSetHandle sourceChangeSetHandle = pp.getChangeSet();
				ChangeSet sourceChangeSet = rtc.fetchLatest(sourceChangeSetHandle);
				CurrentPatchContext vpd = new CurrentPatchContext(ce, rtc);
				ICurrentPatch cp = vpd.createCurrentPort(sourceChangeSetHandle, sourceChangeSet, null, monitor);
				if (flags == 1 || flags == 2) {
					// Builds one auto-resolve descriptor per change, by index, for the item each
					// change touches.
					ICurrentPatchOperationDescriptor[] operations = new ICurrentPatchOperationDescriptor[sourceChangeSet.changes().size()];
					for (int j = 0; j < operations.length; j++) {
						IChange change = (IChange) sourceChangeSet.changes().get(j);
						operations[j] = ICurrentPatchOperationDescriptor.FACTORY.autoResolve(change.item().getItemId(), true);		
					}
					// The current patch results are merged into the store from any earlier accept,
					// which may be null.
					itemUpdateReports = vpd.applyCurrentPortOperations(cp, operations, itemUpdateReports, monitor);

				}						
				saveCurrentPort(cp);
			}

			// Deletes only the entries whose ids were collected above, and leaves the rest queued.
			getPendingPortHelper().deletePendingPorts(
				getWorkspaceHandle().getItemId(),
				component.getItemId(),
				pendingPortsToDelete.toArray(new UUID[pendingPortsToDelete.size()]));
			UpdateReport updateReport = createUpdateReport();
			// Null when nothing was accepted and no auto-resolve ran, so the report then carries
			// only the component summary.
			if (itemUpdateReports != null) {
				itemUpdateReports.addToUpdateReport(updateReport);
			}
			ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(ce);
			ScmServiceInternal.updateComponentStateSummary(
					updateReport,
					ce,
					beforeStateSummary,
					false, // ALWAYS_UPDATE_CURRENT_PATCH_STATE,
					false, // UPDATE_LIFECYCLE_STATE,
					updateChangeHistory, // UPDATE_CHANGE_HISTORY
					true, // UPDATE_INCOMING_CHANGES_STATE
					true, // UPDATE_PENDING_PORTS_STATE
					ce.getAcceptQueueSize() - pendingPortsToDelete.size(),
					HistoricEntry.OperationKind.UPDATE_PORT,
					rtc);
			return updateReport;
		}
	}

	/**
	 * Maps each queue entry to its change set handle in order. One entry without a change set
	 * stops the whole run.
	 */
	private List<IChangeSetHandle> getChangeSets(List<IChangeSetSource> pendingPorts) {
		List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(pendingPorts.size());
        for (Iterator<IChangeSetSource> it = pendingPorts.iterator(); it.hasNext();) {
			IChangeSetSource pp = it.next();
			if (pp.getChangeSet() == null) throw new IllegalStateException();
			result.add(pp.getChangeSet());
        }
		return result;
	}

	/**
	 * Uses the freshly loaded component entry. The descriptor names the workspace, the component
	 * and the change sets for the accept, with no incoming baseline.
	 */
	private ItemReportStore accept(List<IChangeSetHandle> changeSets) throws TeamRepositoryException {
		ComponentEntry ce = getComponentEntry(component);
		final AcceptOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
		operation.setWorkspace(ce.getWorkspace());
		operation.setComponents(ce.getComponent());
		operation.getChangeSets().addAll(changeSets);
		return AcceptImpl.acceptIntoComponentSilo(ce, changeSets, null/*incomingBaseline*/, Collections.EMPTY_LIST, false, null, rtc, operation);
	}


}
