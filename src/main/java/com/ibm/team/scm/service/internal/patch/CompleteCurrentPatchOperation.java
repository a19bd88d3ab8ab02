/*
 * Finishes the current patch that a workspace component is partway through accepting. It closes
 * the target change set that the patch produced, removes the patch record and its cached copy, and
 * advances the component's current-patch state. When asked, it also stamps the target change set
 * with its source. assertCanRun rejects a component that has no current patch, or whose patch has
 * no target change set. internalRun returns the latest target change set and, when there is one,
 * the source change set, which are the same change sets that getAffectedChangeSets names.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompleteCurrentPatchOperation extends AbstractPatchOperationWithLocking<WorkspaceItemListResult> {

	/**
	 * The one component whose current patch is completed. It is also the only entry that
	 * getAffectedComponents returns.
	 */
	private final IComponentHandle component;
	/**
	 * Bit flags. Only the lowest bit is read, and it decides whether the target change set gets
	 * source ids after completion.
	 */
	private int flags;

	public CompleteCurrentPatchOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IComponentHandle component, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle, currentState, syncTimes);
		this.component = component;
		this.flags = flags;
	}

	@Override
    protected WorkspaceItemListResult internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The patch object is returned after its record has been deleted, so its target and source
		// handles can still be read here.
		ICurrentPatch completedPort = completeCurrentPort(monitor);
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		// The target change set comes first, then the source change set if the patch has one. This
		// is the same order that getAffectedChangeSets uses.
		result.getItems().add(rtc.fetchLatest(completedPort.getTargetChangeSet()));
		IChangeSetSource source = completedPort.getSource();
		if (source.getChangeSet() != null) {
			result.getItems().add(rtc.fetchLatest(source.getChangeSet()));
		}
	    return result;
    }

	private ICurrentPatch completeCurrentPort(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ICurrentPatch currentPort = getCurrentPort(component);
		// Wrapped in a one-element list because CloseChangeSetsOperation takes a list. A list from
		// singletonList cannot be changed.
		List<ChangeSet> csets = Collections.singletonList(rtc.fetchLatest(currentPort.getTargetChangeSet()));
		IChangeSet cs = csets.get(0);
		// A target with no changes cannot be completed, so the operation fails before anything is
		// closed or deleted.
		if(cs.changes().isEmpty()) throw new TeamRepositoryException(Messages.getString("CompleteCurrentPortOperation_0")); //$NON-NLS-1$
		
		// Closes the target change set and records the history entry under COMPLETE_PORT.
		CloseChangeSetsOperation op = new CloseChangeSetsOperation(
				getWorkspaceHandle(),
				csets,
				rtc,
				true,
				true,
				HistoricEntry.OperationKind.COMPLETE_PORT);
		// Port checks are turned off for this close. The component still has its current patch at
		// this point, because the patch is deleted only after the close.
		op.setCheckPorts(false);
		// A cancellation is honoured here, before the close, which is the first step that writes
		// anything.
		rtc.checkCancelled(monitor);
		op.run(monitor);
		
		// Both the stored patch record and the transaction's cached copy for this workspace and
		// component are cleared, so neither one still points at the finished patch.
		getCurrentPortHelper().deleteCurrentPort(getWorkspaceHandle().getItemId(), component.getItemId());
		rtc.cacheCurrentPort(getWorkspaceHandle(), component, null);
		ComponentEntry ce = rtc.getWorkingCopy(getComponentEntry(component), HistoricEntry.OperationKind.COMPLETE_PORT);
		// Moves the current-patch state to the next time value after its present one, which marks
		// a change in the component's patch status.
		ce.setCurrentPatchState(ScmTransactionContext.getNextTime(ce.getCurrentPatchState()));

        IChangeSetSource source = currentPort.getSource();
        
        // The target is stamped only when the source type is 1 and the lowest flag bit is set. For
        // example, flags 3 passes the bit test and flags 2 does not.
        if (source.getSourceType() == 1 && (flags & 1) != 0) {
            // A working copy is needed before the source fields can be written to the target.
            ChangeSet targetChangeSet = (ChangeSet) rtc.getWorkingCopy(rtc.fetchLatest(currentPort.getTargetChangeSet()));
            targetChangeSet.setSourceId(source.getSourceId());
            targetChangeSet.setSourceType(1);
            ChangeSet sourceChangeSet = rtc.fetchLatest(source.getChangeSet());
            // A null original source id on the source change set decides which branch below runs.
            if (sourceChangeSet.getOriginalSourceId() == null) {
                // the source is an original ChangeSet
                targetChangeSet.setOriginalSourceId(source.getSourceId());
                targetChangeSet.setOriginalSourceType(1);
                // The source change set also gets a working copy and is marked as its own source
                // and original. That way, change sets derived from it later find an original id on
                // it.
                sourceChangeSet = (ChangeSet) rtc.getWorkingCopy(sourceChangeSet);
                sourceChangeSet.setSourceId(sourceChangeSet.getItemId());
                sourceChangeSet.setSourceType(1);
                sourceChangeSet.setOriginalSourceId(sourceChangeSet.getItemId());
                sourceChangeSet.setOriginalSourceType(1);
            } else {
                // the source is derived from another ChangeSet
                targetChangeSet.setOriginalSourceId(sourceChangeSet.getOriginalSourceId());
                targetChangeSet.setOriginalSourceType(1);
            }
        }
        	
		return currentPort;
	}

	@Override
    protected List<IComponentHandle> getAffectedComponents() {
		return Collections.singletonList(component);
	}

	@Override
    protected List<IChangeSetHandle> getAffectedChangeSets() throws TeamRepositoryException {
		// The capacity is 2: the target change set plus at most one source change set.
		List<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>(2);
		ICurrentPatch currentPort = getCurrentPort(component);
		changeSets.add(currentPort.getTargetChangeSet());
		IChangeSetSource source = currentPort.getSource();
		if (source.getChangeSet() != null) {
			changeSets.add(source.getChangeSet());
		}
		return changeSets;
	}

	@Override
    protected void assertCanRun() throws TeamRepositoryException {
		super.assertCanRun();
		ICurrentPatch cp = getCurrentPort(component);
		// With no current patch there is nothing to complete.
		if (cp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("The provided workspace and component is not currently accepting a change set with a gap")); //$NON-NLS-1$
		}
		if (cp.getTargetChangeSet() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("The provided workspace and component is missing a resulting change set for the accepted change set with a gap")); //$NON-NLS-1$
		}
    }
}
