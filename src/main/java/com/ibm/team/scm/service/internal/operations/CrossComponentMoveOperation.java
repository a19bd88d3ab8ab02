/*
 * Moves folders, together with everything beneath them, out of one component and into another
 * component of the same workspace, and records each half as its own closed change set. run finds
 * both component entries and opens one change set per component. It then reads the state of the
 * moved folders and their descendants from the source configuration, deletes the topmost moved
 * folders from the source, and saves re-parented working copies plus the unchanged descendants
 * into the target. Afterwards it links the target change set to the source history, copies
 * versionable permissions, and merges the two commit reports into one report with before and after
 * component state summaries. The per-call maps held in fields are overwritten by each call to run.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.CrossComponentMoveOverlapsActiveException;
import com.ibm.team.scm.common.DeleteSubtreeOverlapsException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalRootFolderModificationException;
import com.ibm.team.scm.common.ItemAlreadyInActiveChangeSetException;
import com.ibm.team.scm.common.dto.IItemOverlapData;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the cross-component move operation, which moves folders
 * from a source component into a target component of the same workspace.
 */
public class CrossComponentMoveOperation extends ScmServiceOperation {

    private final IWorkspaceHandle workspaceHandle;
    private final IComponentHandle sourceComponentHandle;
    private final IComponentHandle targetComponentHandle;
    private IChangeSetHandle sourceComponentChangeSet;
    private IChangeSetHandle targetComponentChangeSet;
    /**
     * Folders to move keyed by item id, as built by ConfigUtil.tableForItems from the constructor
     * array; its key set drives the fetch, skip and delete steps in run.
     */
    private final Map<UUID, FolderHandle> foldersToMove;
    /**
     * Requested parent in the target component for each moved folder id; a null value means the
     * folder goes under the target component's root folder.
     */
    private final Map<UUID, FolderHandle> newParentsByChildId;
    /**
     * Names of the moved folders taken from their source state selections, refilled on every run.
     */
    private Map<UUID, String> folderNames;
    /**
     * State-specific handles of the moved folders, used to fetch the exact states that get
     * re-parented.
     */
    private Map<UUID, FolderHandle> foldersToFetch;
    private String sourceComment;
    private String targetComment;
    /**
     * newParents is read position by position alongside foldersToMove, so it must be at least as
     * long; for folders [A, B] and parents [P, null], A goes under P and B under the target root
     * folder.
     */
    public CrossComponentMoveOperation(IWorkspaceHandle workspaceHandle, IComponentHandle sourceComponentHandle,
                                       IComponentHandle targetComponentHandle, IFolderHandle[] foldersToMove, IFolderHandle[] newParents,
                                       ScmTransactionContext rtc, String sourceChangeSetComment, String targetChangeSetComment) {
        super(rtc);
        this.workspaceHandle     = workspaceHandle;
        this.sourceComponentHandle = sourceComponentHandle;
        this.targetComponentHandle = targetComponentHandle;        
        this.foldersToMove = ConfigUtil.tableForItems(Arrays.asList(foldersToMove));
        newParentsByChildId = new HashMap<UUID, FolderHandle>();
        for(int i=0; i< foldersToMove.length; i++)
        {
        	IFolderHandle toMove = foldersToMove[i];
        	IFolderHandle newParent = newParents[i];
        	newParentsByChildId.put(toMove.getItemId(), (FolderHandle)newParent);
        }
        this.sourceComment = sourceChangeSetComment;
        this.targetComment = targetChangeSetComment;
    }

    @Override
    public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        operationStart();
        // Moving a component onto itself does nothing: the report only carries the workspace time
        // as its state before, and no change sets are created.
        if (sourceComponentHandle.sameItemId(targetComponentHandle)) {
            Workspace w = rtc.fetchLatest(workspaceHandle);
            UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
            result.setStateBefore(w.getTime());
            return result;
        }
        Collection<ComponentEntry> ce = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, 
        		Arrays.asList(new IComponentHandle[]{sourceComponentHandle, targetComponentHandle}), rtc);
        ComponentEntry sourceCE = null;
        ComponentEntry targetCE = null;
        // Any entry whose component is not the source is taken as the target; if either component
        // is absent from the workspace, its entry stays null and the state reads below fail.
        for(ComponentEntry wce : ce)
        {
        	if(wce.getComponent().sameItemId(sourceComponentHandle))
        		sourceCE = wce;
        	else
        		targetCE = wce;
        }
        // States are captured before any change set is created so the final report can show both
        // components as they were before the move.
        long sourceConfigBefore = sourceCE.getConfigurationState();
        long sourceCHBefore = sourceCE.getChangeHistoryState();
        long targetConfigBefore = targetCE.getConfigurationState();
        long targetCHBefore = targetCE.getChangeHistoryState();
        
        // The source configuration is the one the folder and descendant states are read from.
        ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(sourceCE);

        // Create the change sets
        WorkspaceItemResult itemResult = (WorkspaceItemResult) new CreateChangeSetOperation(workspaceHandle,
        		sourceComponentHandle,
                sourceComment, false, HistoricEntry.OperationKind.MOVE_WITH_HISTORY, rtc).run(null);
        this.sourceComponentChangeSet = (IChangeSetHandle)itemResult.getItem();
        IComponent fullSourceComponent = rtc.fetchLatest(targetComponentHandle);
        IFolderHandle sourceRootFolder = fullSourceComponent.getRootFolder();

        IComponent fullTargetComponent = rtc.fetchLatest(targetComponentHandle);
        IFolderHandle targetRootFolder = fullTargetComponent.getRootFolder();

        itemResult = (WorkspaceItemResult)new CreateChangeSetOperation(workspaceHandle,
        		targetComponentHandle,
                targetComment, false, HistoricEntry.OperationKind.MOVE_WITH_HISTORY, rtc).run(null);
        this.targetComponentChangeSet = (IChangeSetHandle)itemResult.getItem();

        int numberOfFolders = foldersToMove.size(); 
        // Holds selections for the moved folders and all of their descendants, keyed by item id;
        // later steps pick out the moved folders by their presence in foldersToMove.
        Map<UUID, StateSelection> stateSelections = 
        		rtc.retrieveStateSelectionsForItemsAndDescendants(sourceConfig, foldersToMove.values());
        this.folderNames = new HashMap<UUID, String>(numberOfFolders);
        this.foldersToFetch = new HashMap<UUID, FolderHandle>(numberOfFolders);

        for(UUID itemId : foldersToMove.keySet())
        {
        	StateSelection ss = stateSelections.get(itemId);
        	// A moved folder with no state in the source configuration is not present there, so
        	// the move stops before either commit runs.
        	if (ss.getState() == null) {
        		throw new ItemNotFoundException(Messages.getString("CrossComponentMoveOperation.0")); //$NON-NLS-1$
        	}
        	folderNames.put(itemId, ss.getName());
    		// The handle carries the selected state id so the fetch returns exactly the state
    		// currently in the source configuration.
    		foldersToFetch.put(itemId, 
    				(FolderHandle)ss.getItem().getItemType().createItemHandle(itemId, ss.getState()));
        }       
        
        // Fetch the current states of the folders to move and re-parent them in the target component
        Map<UUID, IFolder> statesToSave = 
        	ConfigUtil.tableForItems(
        			Arrays.asList(
        					rtc.scmItemService().
        					fetchStatesTrusted(foldersToFetch.values().toArray(new IVersionableHandle[numberOfFolders]), null)));
        
        // Each fetched state is replaced in the map by its working copy, so the later save and the
        // cross-component link both use the re-parented copies.
        for(Map.Entry<UUID, IFolder> e: statesToSave.entrySet())
        {
        	UUID itemId = e.getKey();
        	IFolder workingCopy = (IFolder)e.getValue().getWorkingCopy();
        	e.setValue(workingCopy);
        	IFolderHandle newParent = newParentsByChildId.get(itemId);
        	if (newParent == null) {
        		newParent = targetRootFolder;
        	}
        	workingCopy.setParent(newParent);
        }
        
        //
        // Get the folder state selections for the source component
        // and delete those folders
        //
        
        Map<UUID, IVersionableHandle> statesToRevert = new HashMap<UUID, IVersionableHandle>(stateSelections.size());
        // Descendants of moved folders are reverted into the target at their current states so
        // they arrive unchanged; the moved folders themselves are skipped because they are saved
        // with a new parent.
        for(Map.Entry<UUID, StateSelection> e : stateSelections.entrySet())
        {
        	UUID itemId = e.getKey();
        	StateSelection ss = e.getValue();
        	if(foldersToMove.containsKey(itemId)) {
        		continue;
        	}
        	// Every descendant returned for the source configuration is expected to have a state;
        	// a null one is logged and thrown.
        	if(ss.getState() == null) {
                IllegalStateException ise = new IllegalStateException("Unexpected null state selection from retrieveStateSelectionsForItemsAndDescendants"); //$NON-NLS-1$
                rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
        		throw ise;
        	}
        	statesToRevert.put(itemId, (IVersionableHandle)ss.getItem().getItemType().createItemHandle(itemId, ss.getState()));
        }
        
        // Only the topmost moved folders are deleted, because deleting a subtree already removes
        // any moved folder below it. When moving a, a/b and a/b/c, b is dropped once its parent a
        // is found in the map. The walk from c then passes through b, which is still in the
        // selections, reaches a, and drops c as well.
        Map<UUID, IFolderHandle> foldersToDeltree = new HashMap<UUID, IFolderHandle>(foldersToMove);
        Iterator<UUID> it = foldersToDeltree.keySet().iterator();
        while(it.hasNext())
        {
        	UUID itemId = it.next();
        	StateSelection ss = stateSelections.get(itemId);
        	while(true)
        	{
        		// A folder without a parent is a component root and cannot be moved.
        		UUID parent = ss.getParent();
        		if(parent == null)
        			throw new IllegalRootFolderModificationException(Messages.getString("CrossComponentMoveOperation.1")); //$NON-NLS-1$
        		// Reaching the root folder without meeting another moved folder keeps this folder
        		// as a top-level subtree to delete.
        		if(parent.equals(sourceRootFolder.getItemId()))
        			break;
        		if(foldersToDeltree.containsKey(parent))
        		{
        			it.remove();
        			break;
        		}
        		// A parent missing from the selections lies above every moved folder, so the walk
        		// stops and the folder is kept.
        		ss = stateSelections.get(parent);
        		if(ss == null)
        			break;
        	}
        }

        // The deletion goes into the source change set; an overlap with an active change set is
        // reported as a cross-component move overlap carrying the conflicting item.
        ICommitParameter removeParm = ICommitParameter.FACTORY.create(sourceComponentChangeSet);
        removeParm.addFoldersToDeleteSubtree(foldersToDeltree.values());
        CommitOperation removeOp = new CommitOperation(workspaceHandle, new ICommitParameter[]{removeParm}, rtc);
        CommitOperation.Result removeResult = null;
        try {
        	// throwOverlapException always throws, so after this try block removeResult is set.
        	removeResult = removeOp.run(monitor);
        } catch (ItemAlreadyInActiveChangeSetException iaiec) {
        	IItemOverlapData overlap = (IItemOverlapData)iaiec.getData();
        	throwOverlapException(iaiec, overlap.getItem());
        } catch (DeleteSubtreeOverlapsException dsoe) {
        	IVersionableHandle data = (IVersionableHandle)dsoe.getData();
        	throwOverlapException(dsoe, data);
        }
        // The source change set is closed before the target commit runs.
        UpdateReport removeUpdate = removeResult.getReport();
        (new CloseChangeSetsOperation(workspaceHandle, 
        		Collections.singletonList(rtc.fetchLatest(sourceComponentChangeSet)), rtc, true, true, 
        		HistoricEntry.OperationKind.MOVE_WITH_HISTORY)).run(null);

        //
        // Save the states from the old component into the new location
        //
        
        ICommitParameter addParm = ICommitParameter.FACTORY.create(targetComponentChangeSet);
        // The re-parented moved folders are saved and their descendants reverted within the target
        // change set, with the same overlap handling as the deletion.
        addParm.addItemsToSave(statesToSave.values());
        addParm.addItemsToRevert(statesToRevert.values());
        
        CommitOperation addOp = new CommitOperation(workspaceHandle, new ICommitParameter[]{addParm}, rtc);
        CommitOperation.Result addResult = null;
        try {
        	addResult = addOp.run(monitor);
        } catch (ItemAlreadyInActiveChangeSetException iaiec) {
        	IItemOverlapData overlap = (IItemOverlapData)iaiec.getData();
        	throwOverlapException(iaiec, overlap.getItem());
        } catch (DeleteSubtreeOverlapsException dsoe) {
        	IVersionableHandle data = (IVersionableHandle)dsoe.getData();
        	throwOverlapException(dsoe, data);
        }
        UpdateReport addUpdate = addResult.getReport();
        (new CloseChangeSetsOperation(workspaceHandle,
        		Collections.singletonList(rtc.fetchLatest(targetComponentChangeSet)), rtc, true, true,
        		HistoricEntry.OperationKind.MOVE_WITH_HISTORY)).run(null);

        // Entries are fetched again so the report's after summaries reflect both commits.
        sourceCE = rtc.fetchLatest(sourceCE);
        targetCE = rtc.fetchLatest(targetCE);

        // The link ties the target change set to the source component's history graph node and
        // lists every moved item, meaning the moved folders and all of their descendants.
        CrossComponentLink link = ScmFactory.eINSTANCE.createCrossComponentLink();
        link.setHistoryGraphNode(sourceCE.getHistoryGraphNode());
        link.getItemsMoved().addAll(statesToSave.values());
        link.getItemsMoved().addAll(statesToRevert.values());
        // The link is set on a working copy of the target change set obtained through the
        // transaction context after that change set was closed.
        ChangeSet cs = (ChangeSet)rtc.getWorkingCopy(rtc.fetchLatest(targetComponentChangeSet));
        cs.setXComponentLink(link);
        
        //
        // Copy the versionable permissions over.
        //
                
        copyVersionablePermissions(stateSelections);
   
        // The before values captured earlier and the refetched entries become the before and after
        // summaries of the single returned report.
        UpdateReport result = mergeUpdateReports(removeUpdate, addUpdate, sourceConfigBefore, sourceCHBefore,
        		targetConfigBefore, targetCHBefore, sourceCE, targetCE);

        WorkspaceUpdateReportResult workspaceUpdateResult = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		workspaceUpdateResult.setReport(result);
		
        return workspaceUpdateResult;
    }      

    private void copyVersionablePermissions(
            Map<UUID, StateSelection> stateSelections)
            throws TeamRepositoryException {

        // Permissions are read for the moved items in the source component and then saved under
        // the target component.
        IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
        UUID[] itemIds = stateSelections.keySet().toArray(new UUID[stateSelections.keySet().size()]);
        IVersionablePermissionsReport[] reports = vpp.getPermissions(rtc, sourceComponentHandle.getItemId(),
                itemIds, false);
        // Each report groups item ids that share one read context; that same context id and type
        // are saved for those ids in the target component.
        for (IVersionablePermissionsReport report : reports) {
            vpp.savePermissions(rtc, targetComponentHandle.getItemId(), 
                                report.getItemsIds().toArray(new UUID[report.getItemsIds().size()]), 
                                report.getContext().getReadContext().getItemId(), 
                                VersionablePermissionsProvider.getContextType(report.getContext().getReadContext()));
        }
    }
    
    private void throwOverlapException(TeamRepositoryException tre, IVersionableHandle data) throws CrossComponentMoveOverlapsActiveException {
    	// The resulting exception carries the overlapping item as its data so callers can see
    	// which item blocked the move.
    	CrossComponentMoveOverlapsActiveException exception = new CrossComponentMoveOverlapsActiveException(Messages.getString("CrossComponentMoveOperation.2")); //$NON-NLS-1$
    	exception.setData(data);
    	throw exception;
    }
    private UpdateReport mergeUpdateReports(UpdateReport removeUpdate, UpdateReport addUpdate, long sourceConfigBefore,
			long sourceCHBefore, long targetConfigBefore, long targetCHBefore, ComponentEntry sourceCE,
			ComponentEntry targetCE) throws TeamRepositoryException {
    	
        // The merged report starts from the deletion's state before, because the deletion is the
        // first commit of the move.
        UpdateReport result = mergeUpdates(targetComponentHandle, removeUpdate, addUpdate);        
        result.setStateBefore(removeUpdate.getStateBefore());
        // Before summaries come from the values captured at the start of run, so they show both
        // components prior to either commit.
        ComponentStateSummary sourceSummary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        sourceSummary.setComponent(sourceComponentHandle);
        sourceSummary.setChangeHistoryState(sourceCHBefore);
        sourceSummary.setConfigurationState(sourceConfigBefore);
        ComponentStateSummary targetSummary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        targetSummary.setComponent(targetComponentHandle);
        targetSummary.setChangeHistoryState(targetCHBefore);
        targetSummary.setConfigurationState(targetConfigBefore);
        result.getComponentStateSummariesBefore().add(sourceSummary);
        result.getComponentStateSummariesBefore().add(targetSummary);
        // After summaries come from the refetched component entries, so they include the results
        // of both commits.
        ComponentStateSummary sourceSummaryAfter = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        sourceSummaryAfter.setComponent(sourceComponentHandle);
        sourceSummaryAfter.setChangeHistoryState(sourceCE.getChangeHistoryState());
        sourceSummaryAfter.setConfigurationState(sourceCE.getConfigurationState());
        result.getComponentStateSummaries().add(sourceSummaryAfter);
        ComponentStateSummary targetSummaryAfter = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        targetSummaryAfter.setComponent(targetCE.getComponent());
        targetSummaryAfter.setChangeHistoryState(targetCE.getChangeHistoryState());
        targetSummaryAfter.setConfigurationState(targetCE.getConfigurationState());
        result.getComponentStateSummaries().add(targetSummaryAfter);
        return result;
    }
    /**
     * Combine the two component updates into one update.  
     * @param newComponent the target component for the update
     * @param removeUpdate update from removal from the old component
     * @param addUpdate update from addition to the new component
     * @return the combined update report
     */
    public UpdateReport mergeUpdates(final IComponentHandle newComponent, UpdateReport removeUpdate,
    												UpdateReport addUpdate)
    {
        // The store is keyed to the target component, so each item in the merged report ends up
        // attributed to it.
        ItemReportStore store = new ItemReportStore(newComponent, Collections.EMPTY_MAP);
        // Each deleted item is registered under the new component, remembering its previous
        // component and its states around the deletion. An item X at state S1 in the source gets
        // old current S1 and new current null here.
        for (IItemUpdateReport iur : removeUpdate.updates()) {
            VersionableHandle item = (VersionableHandle) iur.item();
            UUID itemId = item.getItemId();
            IComponentHandle ch = iur.getComponent();
            store.addNewItem(item, newComponent);
            UUID prevState = (iur.getPreviousState() == null) ? null : iur.getPreviousState().getStateId();
            store.setPreviousComponent(itemId, ch);            
            store.setOldCurrent(itemId, prevState);
            UUID newState = (iur.getNewCurrentState() == null) ? null : iur.getNewCurrentState().getStateId();
            store.setNewCurrent(itemId, newState);            
        }

        // The add pass overwrites only the new current state, so X becomes S1 in the source moving
        // to state S2 in the target.
        for (IItemUpdateReport iur : addUpdate.updates()) {
            VersionableHandle item = (VersionableHandle) iur.item();
            UUID itemId = item.getItemId();
            UUID newState = (iur.getNewCurrentState() == null) ? null : iur.getNewCurrentState().getStateId();
            store.setNewCurrent(itemId, newState);            
        }
        
        UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // The store writes its per-item entries into a fresh report, so neither input report is
        // changed.
        store.addToUpdateReport(result);
        return result;
    }
}
