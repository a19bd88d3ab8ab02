/*
 * Applies a batch of current-patch operation descriptors to one component's current patch in a
 * workspace, and reports what changed. The overridden hooks tie this to the locking base class.
 * assertCanRun rejects a component with no current patch or no target change set. The affected
 * component and change set lists name just that component and the patch's target change set.
 * internalRun wraps the UpdateReport from updateCurrentPort in a WorkspaceUpdateReportResult.
 * updateCurrentPort loads a CurrentPatchContext limited to the change ids the descriptors name,
 * snapshots the component state, applies the operations, saves the patch and records the update as
 * an UPDATE_PORT historic entry.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operation to update an existing current patch
 */
public class UpdateCurrentPatchOperation extends AbstractPatchOperationWithLocking<WorkspaceUpdateReportResult> {

	private final IComponentHandle component;
	/**
	 * Descriptors to apply; each one's change id also selects which changes of the current patch
	 * the context loads.
	 */
	private ICurrentPatchOperationDescriptor[] operations;
	
	public UpdateCurrentPatchOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchOperationDescriptor[] operations, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle, currentState, syncTimes);
		this.component = component;
		this.operations = operations;
	}

	@Override
	protected WorkspaceUpdateReportResult internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		UpdateReport updateReport = updateCurrentPort(monitor);
		WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(updateReport);
		return result;
	}
	
	@Override
	protected List<IComponentHandle> getAffectedComponents() {
		return Collections.singletonList(component);
	}

	@Override
	protected List<IChangeSetHandle> getAffectedChangeSets() throws TeamRepositoryException {
		// getCurrentPort must not return null here, because the target change set is read straight
		// from it; assertCanRun rejects the null case.
		return Collections.singletonList(getCurrentPort(component).getTargetChangeSet());
	}

	@Override
	protected void assertCanRun() throws TeamRepositoryException {
		super.assertCanRun();
        // Check current patch
		ICurrentPatch cp = getCurrentPort(component);
		// No current patch for this workspace and component means there is nothing to update, so
		// the run is refused.
		if (cp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("The provided workspace and component is not currently accepting a change set with a gap"));
		}
		// A patch without a target change set is refused too, since getAffectedChangeSets reports
		// that change set.
		if (cp.getTargetChangeSet() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("The provided workspace and component is missing a resulting change set for the accepted change set with a gap"));
		}
	}
	
	private UpdateReport updateCurrentPort(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ICurrentPatch currentPort = getCurrentPort(component);
		//
		// Perform the merge
		//
		CurrentPatchContext portingData = createPortingData(currentPort);
		ComponentEntry ce = getComponentEntry(component);
		// The summary is taken before the operations are applied so it can be passed, together
		// with the new report, to updateComponentStateSummary afterwards.
		ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(ce);
		
		// A null store means there is no item report; it is then left out of the update report,
		// and the two flags passed below are false.
		ItemReportStore itemReportStore = portingData.applyCurrentPortOperations(currentPort, operations, null, monitor);

		UpdateReport report = createUpdateReport();
		if (itemReportStore != null) {
			itemReportStore.addToUpdateReport(report);
		}

		// The patch is saved whether or not the store is null.
		saveUpdatedCurrentPort(currentPort);
		
		ScmServiceInternal.updateComponentStateSummary(report, ce, beforeStateSummary, 
				false, itemReportStore != null, itemReportStore != null , true, false, ce.getAcceptQueueSize(), HistoricEntry.OperationKind.UPDATE_PORT, rtc);
		return report;
		
	}



	private CurrentPatchContext createPortingData(ICurrentPatch currentPort) throws TeamRepositoryException {
		// Duplicate change ids among the descriptors collapse into one entry, so the context is
		// initialized with each change once.
		Set<UUID> affectedPortChanges = new HashSet<UUID>();
		for (ICurrentPatchOperationDescriptor opDesc : operations) {
			affectedPortChanges.add(opDesc.getChangeId());
		}
		CurrentPatchContext portingData = new CurrentPatchContext(getComponentEntry(component), rtc);
		portingData.initialize(currentPort, affectedPortChanges);
		return portingData;
	}

}
