/*
 * Applies a supplied ICurrentPatchInput as a new current patch on one component of a workspace. It
 * builds on the locking base class, which receives the refresh state and sync times. assertCanRun
 * refuses to start when the component already has a current patch. internalRun then creates the
 * patch and, unless flags is 4, auto-resolves every change in the input. It saves the result as
 * the current port, merges the item reports into a fresh UpdateReport and updates the component
 * state summary. The report is returned wrapped in a WorkspaceUpdateReportResult.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableChangeInput;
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
import java.util.List;

public class ApplyAsCurrentPatchOperation extends AbstractPatchOperationWithLocking<WorkspaceUpdateReportResult> {
	private final IComponentHandle component;
    private final ICurrentPatchInput input;
	private final int flags;

	public ApplyAsCurrentPatchOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchInput input, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle, currentState, syncTimes);
		this.component = component;
		this.input = input;
		this.flags = flags;
	}

    /**
     * Only this single component is reported as affected to the base class.
     */
    protected List<IComponentHandle> getAffectedComponents() {
    	return Collections.singletonList(component);
    }

    protected void assertCanRun() throws TeamRepositoryException {
    	// Runs the base checks first, then rejects a component that already has a current patch,
    	// so an existing patch is never replaced.
    	super.assertCanRun();
    	ICurrentPatch cp = getCurrentPort(component);
        if( cp != null) {
			throw new TeamRepositoryException(new IllegalArgumentException("The provided workspace and component already has a current patch"));
        }
    }

    protected WorkspaceUpdateReportResult internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        UpdateReport updateReport = applyAsCurrentPatch(monitor);
        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE
                .createWorkspaceUpdateReportResult();
        result.setReport(updateReport);
        return result;
    }

    private UpdateReport applyAsCurrentPatch(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
    	ComponentEntry componentEntry = getComponentEntry(component);
        // Taken before the patch is created so that the summary update at the end compares against
        // it.
        ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(componentEntry);
        
    	UpdateReport updateReport = createUpdateReport();
    	
        CurrentPatchContext patchContext = new CurrentPatchContext(componentEntry, rtc);
        ICurrentPatch cp = patchContext.createCurrentPatch(input, monitor);
        
        ItemReportStore itemUpdateReports = null;
        if(flags != 4) {
            //  We are trying to resolve the rest. 
            IVersionableChangeInput change;
            // Builds one auto-resolve descriptor per input change, in input order, keyed by the
            // versionable's item id.
            ICurrentPatchOperationDescriptor[] operations = new ICurrentPatchOperationDescriptor[input.getChanges().size()];
            for(int j=0; j < operations.length; j++) {
                change = input.getChanges().get(j);
                operations[j] = ICurrentPatchOperationDescriptor.FACTORY.autoResolve(change.getVersionable().getItemId(), true);                        
            }
            // itemUpdateReports starts as null here, so the returned store holds only the reports
            // from these operations.
            itemUpdateReports = patchContext.applyCurrentPortOperations(cp, operations, itemUpdateReports, monitor);
            
        }

    	// Record this as the current port
    	saveCurrentPort(cp);
        
        if (itemUpdateReports != null) {
            itemUpdateReports.addToUpdateReport(updateReport);
        }
        
        // The component's existing accept queue size is what gets reported as pending ports,
        // because this operation queues none of its own.
        long acceptQueueSize = componentEntry.getAcceptQueueSize();
        ScmServiceInternal.updateComponentStateSummary(updateReport,
                componentEntry, beforeStateSummary, false, false,
                true, true, acceptQueueSize > 0, acceptQueueSize,
                HistoricEntry.OperationKind.UPDATE_PORT, rtc);
        return updateReport;
    }
}
