/*
 * Ports queued change sets into workspace components when the change sets have gaps. Callers first
 * queue each component's ordered change set handles and its GapException through the public
 * portChangeSets, and run then processes every queued component. For each one, it accepts the
 * leading change sets that do not touch a gap item's beginning state. What is left either goes to
 * the pending-port queue, or its first change set becomes a current port (optionally
 * auto-resolved) and the change sets after it become pending ports. Every component writes its
 * item reports and state summary into the one UpdateReport that run returns.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IGapDescription;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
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

import org.eclipse.osgi.util.NLS;

public class AcceptChangeSetsWithGapsOperation extends AbstractPatchOperation<Object>  {
    
    private final WorkspaceOperationDescriptor operationDescriptor;
	/**
	 * Shared by every component processed in run, so reports from several components accumulate in
	 * the same object.
	 */
	private final UpdateReport updateReport;
	
	/**
	 * Everything queued for one component: its change set handles in the order they should be
	 * applied, and the GapException that names the gap items and their beginning states.
	 */
	private class GapData {
	    IComponentHandle component;
	    List<IChangeSetHandle> entries;
	    GapException exception;
	    public GapData(IComponentHandle component, List<IChangeSetHandle> entries, GapException ge)
	    {
	        this.component = component;
	        this.entries = entries;
	        this.exception = ge;
	    }
	}
	/**
	 * Keyed by component item id, so queueing the same component a second time replaces its
	 * earlier entry.
	 */
	private final Map<UUID,GapData> data = new HashMap<UUID,GapData>();

    /**
     * Compared against 0 and 4 in the private portChangeSets: 0 sends everything not accepted to
     * pending ports, and 4 creates the current port without building auto-resolve operations.
     */
    private final int flags;

    public AcceptChangeSetsWithGapsOperation(ScmTransactionContext rtc,
            IWorkspaceHandle workspaceHandle,
            WorkspaceOperationDescriptor operationDescriptor,
            UpdateReport updateReport, int flags) {
        super(rtc, workspaceHandle);
        this.operationDescriptor = operationDescriptor;
        this.updateReport = updateReport;
        this.flags = flags;
    }

    public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Now apply the entries
        for (IComponentHandle component : getComponents()) {
            // Every component returned by getComponents comes from this map, so gd is always
            // found.
            GapData gd = data.get(component.getItemId());
            List<IChangeSetHandle> changeSetHandles = gd.entries;
            // Each handle must have a fetched counterpart, because the change sets are later
            // looked up by id and dereferenced without a null check.
            List<ChangeSet> csets = rtc.fetchLatest(changeSetHandles);
            portChangeSets(gd.exception, getComponentEntry(component), gd.entries, csets, monitor);
        }
        return updateReport;
    }
        
    protected List<IComponentHandle> getComponents()
    {
        // Components come out in HashMap iteration order, so they are processed in no defined
        // order.
        List<IComponentHandle> components = new ArrayList<IComponentHandle>(data.size());
        for (GapData gd : data.values())
        {
            components.add(gd.component);
        }
        return components;
    }
	
    /**
     * Queue the requested {@link ChangeSet}s for porting.
     */
    public void portChangeSets(IComponentHandle component, List<IChangeSetHandle> entries, GapException ge)
    {
        // Only records the request; no repository work happens until run.
        data.put(component.getItemId(),new GapData(component,entries, ge));
    }
    /**
     * Accepts the change sets of one component that have no gaps, then either
     * creates a current port for the next one or queues the rest as pending ports.
     */
   private void portChangeSets(GapException ge, ComponentEntry workspaceComponentEntry,
           List<IChangeSetHandle> perComponentChangeSets, List<ChangeSet> csets, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {

        // Captured before any change so that the final state summary update can compare against
        // it.
        ComponentStateSummary beforeStateSummary = ScmServiceInternal.getComponentStateSummary(workspaceComponentEntry);
        IComponentHandle component = workspaceComponentEntry.getComponent();
        ICurrentPatch existingCurrentPort = getCurrentPort(component);
        // A component that already has conflicts is rejected before anything is accepted; the
        // message is bound with the component's name.
        if (workspaceComponentEntry.getConflicts().size() > 0) {
       	    Component comp = rtc.fetchLatest(component);            
            throw new TeamRepositoryException(NLS.bind(Messages.getString("PortChangeSetsOperation_0"), comp.getName()));        	            	            
        }
       
        // Index the fetched change sets by id
        Map<UUID,ChangeSet> changeSetMap = new HashMap<UUID,ChangeSet>();
        for (ChangeSet changeSet : csets) {
        	changeSetMap.put(changeSet.getItemId(), changeSet);
        }
        
        Set<UUID> acceptedChangeSets = new HashSet<UUID>();
        // Apply all of the change sets for which there are no gaps
        ItemReportStore itemUpdateReports = null;
        boolean updateChangeHistory = false;
        // When a current port already exists, nothing is accepted here, and all change sets except
        // that port's source are later binned as pending.
        if (existingCurrentPort == null) {
        	// Returns the longest prefix of the ordered list that is free of gap overlaps, so the
        	// order of perComponentChangeSets decides how much is accepted.
        	List<IChangeSetHandle> changeSetsToAccept = getChangeSetsToAccept(perComponentChangeSets, changeSetMap, ge);
        	if (!changeSetsToAccept.isEmpty()) {
                itemUpdateReports = 
                    AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry, changeSetsToAccept, null, Collections.EMPTY_LIST, false, null, rtc, operationDescriptor);
	            for (IChangeSetHandle entry : changeSetsToAccept) {
	            	acceptedChangeSets.add(entry.getItemId());
	            }
	            // The change history is marked for update only when at least one change set was
	            // actually accepted.
	            updateChangeHistory = true;
        	}
        }
        
 
        // Conflicts are checked again here, after the accept step. This branch handles everything
        // that will not become a new current port.
        if(flags == 0 || existingCurrentPort != null || workspaceComponentEntry.getConflicts().size() > 0) {
        	// Bin the rest of the changes as "pending port"
        	List<IChangeSetHandle> pendingPorts = new ArrayList<IChangeSetHandle>();
        	
        	for(IChangeSetHandle changeSetHandle : perComponentChangeSets) {
        		ChangeSet cs = changeSetMap.get(changeSetHandle.getItemId());
        		// Every listed change set must be inactive before it can be binned; a single
        		// active one aborts the whole component.
        		if (cs.isActive()) {
        			throw new TeamRepositoryException(Messages.getString("AcceptChangeSetsWithGapsOperation.0"));
        		}
        		UUID changeSetId = changeSetHandle.getItemId();
                // Skips change sets that were just accepted and the one that is already the
                // current port's source.
                if (!acceptedChangeSets.contains(changeSetId)
                        && (existingCurrentPort == null
                                || !existingCurrentPort.getSourceId().equals(
                                        changeSetId))) {
                    pendingPorts.add(changeSetHandle);
                }
        	}
        	
            long pendingPortsAdded = savePendingPorts(rtc,
                    workspaceComponentEntry, pendingPorts);
            // For example, an accept queue size of 3 plus 2 newly added pending ports gives 5, and
            // a value above zero marks the component as having pending ports.
            long numPendingPorts = workspaceComponentEntry
                    .getAcceptQueueSize() + pendingPortsAdded;

        	if (itemUpdateReports != null) {
                itemUpdateReports.addToUpdateReport(updateReport);
        	}

            ScmServiceInternal.updateComponentStateSummary(updateReport,
                    workspaceComponentEntry, beforeStateSummary, false, false,
                    updateChangeHistory, false, numPendingPorts > 0,
                    numPendingPorts, HistoricEntry.OperationKind.UPDATE_PORT, rtc);
			return;
        }
 
        
        /*
         *  Start analyzing the remainder (the flags are non-zero, no conflicts)
         */
        for(int i=0; i< perComponentChangeSets.size(); i++) {
        	IChangeSetHandle entry = perComponentChangeSets.get(i);
        	if (acceptedChangeSets.contains(entry.getItemId())) {
        		// this one has already been applied
        		continue;
        	}
        	ChangeSet sourceChangeSet = changeSetMap.get(entry.getItemId());
    		if (sourceChangeSet.isActive()) {
    			throw new TeamRepositoryException(Messages.getString("AcceptChangeSetsWithGapsOperation.0"));
    		}
            
        	// A new context is built for each change set that reaches this point, bound to this
        	// component entry and transaction.
        	CurrentPatchContext vpd = new CurrentPatchContext(workspaceComponentEntry, rtc);
            ICurrentPatch cp = vpd.createCurrentPort(entry, sourceChangeSet, null, monitor);
            
            boolean allChangesApplied = false;
        	
            // Builds one auto-resolve descriptor per change in the source change set, in change
            // order, keyed by the changed item's id.
            if(flags != 4) {
                //  We are trying to resolve the rest. 
                IChange change;
                ICurrentPatchOperationDescriptor[] operations = new ICurrentPatchOperationDescriptor[sourceChangeSet.changes().size()];
                for(int j=0; j < operations.length; j++) {
                    change = (IChange)sourceChangeSet.changes().get(j);
                    operations[j] = ICurrentPatchOperationDescriptor.FACTORY.autoResolve(change.item().getItemId(), true);                        
                }
                // Any reports from the accept step are passed in, and the returned store replaces
                // them so both are merged into updateReport below.
                itemUpdateReports = vpd.applyCurrentPortOperations(cp, operations, itemUpdateReports, monitor);
                
            }

            if( allChangesApplied ) {
            	continue;
            }

        	// else ... 
        	
        	// Record this as the current port
            saveCurrentPort(cp);
            
            // Record the remaining "pending ports"
            int numPendingPorts = 0;
            if (i + 1 < perComponentChangeSets.size()) {
            	// subList is a view, so iterator.remove also removes the handle from
            	// perComponentChangeSets, which is the list held in GapData.
            	List<IChangeSetHandle> pendingPorts = perComponentChangeSets.subList(i+1, perComponentChangeSets.size());
            	Iterator<IChangeSetHandle> iterator = pendingPorts.iterator();
            	while (iterator.hasNext()) {
            		IChangeSetHandle handle = iterator.next();
            		ChangeSet cs = changeSetMap.get(handle.getItemId());
            		if (cs.isActive()) {
            			throw new TeamRepositoryException(Messages.getString("AcceptChangeSetsWithGapsOperation.0"));
            		}
            		
                	// remove the pending ports that were already accepted
            		if (acceptedChangeSets.contains(handle.getItemId())) {
            			// Only change sets after the current port are pending, and any that were
            			// already accepted are dropped so they are not queued twice.
            			iterator.remove();
            		}
            	}
                savePendingPorts(rtc , workspaceComponentEntry, pendingPorts);
                numPendingPorts = pendingPorts.size();
            }
            
	        if (itemUpdateReports != null) {
	            itemUpdateReports.addToUpdateReport(updateReport);
	        }
	        // Unlike the pending-only branch, this always marks the change history and the
	        // current-port state, with the count of pending ports saved just above.
	        ScmServiceInternal.updateComponentStateSummary(updateReport,
	                workspaceComponentEntry, beforeStateSummary, false, false,
	                true, true, numPendingPorts > 0, numPendingPorts,
	                HistoricEntry.OperationKind.UPDATE_PORT, rtc);
	        return;
        }
        
        /*
         * Reaching here means every change set was already accepted.
         */
        if (itemUpdateReports != null) {
            itemUpdateReports.addToUpdateReport(updateReport);
        }
        // Reports no pending ports and no current port, and records history only if the accept
        // step applied something.
        ScmServiceInternal.updateComponentStateSummary(updateReport,
                workspaceComponentEntry, beforeStateSummary, false, false,
                updateChangeHistory, false, false, 0,
                HistoricEntry.OperationKind.UPDATE_PORT, rtc);

    }
    
	/**
	 * Example: ordered A, B, C where B changes a gap item from one of that item's beginning
	 * states; the loop stops at B and returns [A], leaving C out even if C has no overlap. Every
	 * handle must have an entry in changeSetMap.
	 */
	protected static List<IChangeSetHandle> getChangeSetsToAccept(List<IChangeSetHandle> orderedChangeSetsToAccept, Map<UUID,ChangeSet> changeSetMap, GapException ge) {
        Set<UUID> withGapSet = new HashSet<UUID>();
        // Without a gap description the gap set stays empty, so no change can overlap and the
        // whole list is returned.
        IGapDescription gapDescription = ge.getData();
        if (gapDescription != null) {
	        for (IVersionableHandle v : gapDescription.getItemsForWhichThereAreGaps()){
	            withGapSet.add(v.getItemId());
	        }
        }
        // Per gap item id, the state ids regarded as its beginning states; hasOverlap treats a
        // null map as no overlap.
        Map<UUID,Set<UUID>> beginningStates = ge.getBeginningStates();
        
        ArrayList<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        for (IChangeSetHandle che : orderedChangeSetsToAccept) {
        	ChangeSet changeSet = changeSetMap.get(che.getItemId());
        	if (hasOverlap(changeSet.getChanges(), withGapSet, beginningStates)) {
        		break;
        	}
        	result.add(che);
        }
        return result;
	}


	/**
	 * True when any change in the list touches a gap item and starts from, or merges, one of that
	 * item's beginning states.
	 */
	private static boolean hasOverlap(List changes, Set<UUID> withGapSet, Map<UUID, Set<UUID>> beginningStates) {
		if (beginningStates == null) {
			return false;
		}
		for (Object o : changes) {
			IChange change = (IChange)o;
			// Changes to items that have no gap are ignored, however their states relate.
			if (withGapSet.contains(change.item().getItemId())) {
				if (hasOverlap(change, beginningStates.get(change.item().getItemId()))) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * A gap item with no recorded beginning states never overlaps.
	 */
	private static boolean hasOverlap(IChange change, Set<UUID> states) {
		if (states == null || states.isEmpty()) {
			return false;
		}
		// A null before state, as for a newly added item, cannot match, and only the merge states
		// are then checked.
		if (change.beforeState() != null && states.contains(change.beforeState().getStateId())) {
			return true;
		}
		// Any single merge state that is a beginning state is enough; null entries in the merge
		// list are skipped.
		if (!change.mergeStates().isEmpty()) {
			for (Object o : change.mergeStates()) {
		    	IVersionableHandle stateHandle = (IVersionableHandle)o;
		    	if (stateHandle != null && states.contains(stateHandle.getStateId())) {
		    		return true;
		    	}
		    	
			}
	    }
		return false;
	}


	/**
	 * Turns the handles into item ids in the same order and hands them to the pending-port helper
	 * under this entry's workspace and component.
	 */
	private long savePendingPorts(ScmTransactionContext rtc,
            ComponentEntry workspaceComponentEntry, List<IChangeSetHandle> changeEntries)
            throws TeamRepositoryException {
            	UUID[] ids = new UUID[changeEntries.size()];
            	for (int i=0; i < changeEntries.size(); i++){
            		ids[i] = changeEntries.get(i).getItemId();
            	}
        UUID[] addedPendingPorts = getPendingPortHelper()
                .addPendingPorts(
                        workspaceComponentEntry.getWorkspace().getItemId(),
                        workspaceComponentEntry.getComponent().getItemId(),
                        ids, 1);
        // The count is the length of the array returned by addPendingPorts, not the number of ids
        // passed in.
        return addedPendingPorts.length;
    }
}
