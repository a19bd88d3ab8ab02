package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.query.BaseFolderLastModifiedInWorkspaceEntryQueryModel.FolderLastModifiedInWorkspaceEntryQueryModel;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for the folder baseline map
 */
public class FoldersBaselineMapUtility {
	
	/** 
	 * @return Returns the FoldersBaselineEntry identified by the workspace handle, the component handle and the folder if present.
	 *         Otherwise returns null. 
	 * @throws TeamRepositoryException
	 */
	public static FolderLastModifiedInWorkspaceEntry fetchPreviousBaseline(ScmTransactionContext rtc,
			IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle folder) throws TeamRepositoryException {
		FolderLastModifiedInWorkspaceEntryQueryModel model = FolderLastModifiedInWorkspaceEntryQueryModel.ROOT;
		IItemQuery q =  IItemQuery.FACTORY.newInstance(model);
		q.filter(model.workspace()._eq(q.newItemHandleArg())._and(
				model.component()._eq(q.newItemHandleArg()))._and(
				model.folder()._eq(q.newItemHandleArg())));
		List<FolderLastModifiedInWorkspaceEntry> items = QueryUtils.queryItems(rtc, q, new Object[] {workspace, component, folder});
		// No entry exists yet for this workspace, component and folder. Callers such as addEntry
		// treat null as the signal to create one.
		if(items.size() == 0) {
			return null;
		}
		// Each workspace, component and folder combination is expected to have at most one entry.
		// A duplicate is logged and raised instead of picking one of them.
		if(items.size() > 1) {
			IllegalStateException ise = new IllegalStateException("There should only be one entry for a workspace/component/folder"); //$NON-NLS-1$
			rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		return items.get(0);
	}

	/**
	 * 
	 * @param rtc
	 * @param configurationHandle
	 * @param scmServiceInternal
	 * @param workspace
	 * @param component
	 * @param folderHandle
	 * @return The first parent on this folder that has an associated FoldersBaselineMapEntry if any otherwise null.
	 * @throws TeamRepositoryException
	 */
	public static FolderLastModifiedInWorkspaceEntry fetchParentPreviousBaseline(ScmTransactionContext rtc, ConfigurationHandle configurationHandle,
			ScmServiceInternal scmServiceInternal, IWorkspaceHandle workspace,
			IComponentHandle component, IFolderHandle folderHandle)
			throws TeamRepositoryException {
		IAncestorReport[] ancestors = scmServiceInternal.locateAncestors(configurationHandle, new IVersionableHandle[] {folderHandle});
		FolderLastModifiedInWorkspaceEntry entry;
		// Only a single ancestor report is used. Any other count returns null, as if no parent had
		// an entry.
		if (ancestors.length != 1) {
			return null;
		}
		IAncestorReport report = ancestors[0];

		// The ancestor pairs are searched in the order the report gives them, and the first parent
		// that has an entry wins.
		for (Iterator it = report.getNameItemPairs().iterator(); it.hasNext();) {
			NameItemPair pair = (NameItemPair)it.next();
			IFolderHandle parent = (IFolderHandle)pair.getItem();
			entry = fetchPreviousBaseline(rtc, workspace, component, parent);
			if (entry != null) {
				return entry;
			}
		}
	
		return null;
}

	/**
	 * Creates a new FoldersBaselineMapEntry
	 * @param workspace
	 * @param component
	 * @param folderHandle
	 * @param historicBasisIndex
	 * @param lastComparedHistoricBasisIndex
	 * @throws TeamRepositoryException
	 */
	public static FolderLastModifiedInWorkspaceEntry addEntry(ScmTransactionContext rtc, IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle folderHandle, long historicBasisIndex, long lastComparedHistoricBasisIndex) throws TeamRepositoryException {
		// If an entry already exists it is updated through a working copy, so repeated calls never
		// create a second entry for the same key.
		FolderLastModifiedInWorkspaceEntry newEntry = fetchPreviousBaseline(rtc, workspace, component, folderHandle);
		if (newEntry == null) {
			newEntry = ScmFactory.eINSTANCE.createFolderLastModifiedInWorkspaceEntry();
			rtc.initAndAddNewItem(newEntry);
		} else {
			newEntry = (FolderLastModifiedInWorkspaceEntry)rtc.getWorkingCopy(newEntry);
		}
		newEntry.setWorkspace(workspace);
		newEntry.setComponent(component);
		newEntry.setFolder(folderHandle);
		newEntry.setHistoricBasisIndex(historicBasisIndex);
		newEntry.setLastComparedHistoricBasisIndex(lastComparedHistoricBasisIndex);
		
		return newEntry;
	}
	
	public static void deleteAllEntries(ScmTransactionContext rtc,
			IWorkspaceHandle workspace) throws TeamRepositoryException {
		FolderLastModifiedInWorkspaceEntryQueryModel model = FolderLastModifiedInWorkspaceEntryQueryModel.ROOT;
		IItemQuery q =  IItemQuery.FACTORY.newInstance(model);
		q.filter(model.workspace().itemId()._eq(q.newUUIDArg()));
		IServerQueryService querySvc = rtc.service(IServerQueryService.class);
		IItemQueryResult page = querySvc.queryItems(q, new Object[] {workspace.getItemId()});
		// The result page is closed in finally, so it is released even if a delete throws.
		try {
			while(page.hasNext()) {
				rtc.delete(page.nextHandle());
			}
		} finally {
			page.close();
		}
	}
	/**
	 * It assumes the parent's workspace entries were added using HistoricBasisIndex, 
	 * but the clone workspace entries need to use the basis for the clone workspace.
	 * 
	 * Therefore, after fetching the entries from the parent workspace, find the 
	 * basis entries used by the parent workspace and add the basisId for the
	 * clone workspace.
	 * 
	 * @param rtc
	 * @param scmServiceInternal
	 * @param source
	 * @param target
	 * @throws TeamRepositoryException
	 */
	public static void clone(ScmTransactionContext rtc, ScmServiceInternal scmServiceInternal, IWorkspaceHandle source,
			IWorkspaceHandle target) throws TeamRepositoryException {
		FolderLastModifiedInWorkspaceEntryQueryModel model = FolderLastModifiedInWorkspaceEntryQueryModel.ROOT;
		IItemQuery q =  IItemQuery.FACTORY.newInstance(model);
		q.filter(model.workspace().itemId()._eq(q.newUUIDArg()));
		IServerQueryService querySvc = rtc.service(IServerQueryService.class);
		IItemQueryResult page = querySvc.queryItems(q, new Object[] {source.getItemId()});
		try {
			HashMap<List<Object>, UUID> indexToBaselineUUID = new HashMap<List<Object>, UUID>(); // cache of component and basisIndex to baselineUUID mapping
			while(page.hasNext()) {
				FolderLastModifiedInWorkspaceEntryHandle entryHandle = (FolderLastModifiedInWorkspaceEntryHandle) page.nextHandle();
				FolderLastModifiedInWorkspaceEntry entry = (FolderLastModifiedInWorkspaceEntry)rtc.fetchLatest(entryHandle);
				// The new target entry is created with both indexes at 0, and only the baseline id
				// is set below, because the source workspace's indexes have no meaning in the
				// target.
				FolderLastModifiedInWorkspaceEntry newEntry = FoldersBaselineMapUtility.addEntry(rtc, target, entry.getComponent(), entry.getFolder(), 0, 0);
				// Entries of the same component that share a historic basis index resolve to the
				// same baseline. Caching the result avoids looking up the component entry and
				// historic entry again for every folder.
				List<Object> cacheKey = Arrays.<Object>asList(entry.getComponent().getItemId(), entry.getHistoricBasisIndex());
				UUID baselineUUID = indexToBaselineUUID.get(cacheKey);
				if(baselineUUID == null) {
					ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(source, entry.getComponent(), rtc);
					if (currentComponentEntry == null) {
						// This reloads the source workspace before the not-in-workspace exception
						// is raised.
						WorkspaceUtils.retrieve(source, rtc);
						ComponentUtils.throwNotInWorkspaceException(entry.getComponent(), rtc);
					}
					HistoricEntry currentBasisEntry = rtc.fetchHistoricBasisEntry(currentComponentEntry, currentComponentEntry.getIndex());
					// When there is no historic basis entry, the component entry's own historic
					// index stands in as the current basis index.
					long currentBasisIndex = currentBasisEntry != null ? currentBasisEntry.getIndex(): currentComponentEntry.getHistoricEntryIndex();
					// An entry recorded against the current basis takes the basis baseline
					// directly. Any other index is resolved through the historic entry at that
					// index.
					if(entry.getHistoricBasisIndex() == currentBasisIndex) {
						baselineUUID = currentComponentEntry.getBasis().getItemId();
					} else {
						HistoricEntry historicBasisForEntry = rtc.fetchHistoricEntry(currentComponentEntry, entry.getHistoricBasisIndex());
						baselineUUID = historicBasisForEntry.getBasisId();
					}
					indexToBaselineUUID.put(cacheKey, baselineUUID);
				}
				newEntry.setHistoricBasisId(baselineUUID);
			}
		} finally {
			page.close();
		}
	}

	/**
	 * Initializes the component with the mapping between the added baseline and each folder.
	 * @param rtc
	 * @param scmServiceInternal
	 * @param target
	 * @param component
	 * @param baselineHandles
	 * @param folders
	 * @throws TeamRepositoryException
	 */
	public static void initialize(ScmTransactionContext rtc, ScmServiceInternal scmServiceInternal, IWorkspace target,
			IComponentHandle component, IBaselineHandle[] baselineHandles, IFolderHandle[] folders) throws TeamRepositoryException {
		
		List baselines = rtc.fetchLatest(Arrays.asList(baselineHandles));
		ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(target, component, rtc);
		if (currentComponentEntry == null) {
			ComponentUtils.throwNotInWorkspaceException(component, rtc);
			return;
		}
		rtc.addChangeHistoryTimeDependency(currentComponentEntry);

		IBaseline currentEntryBaseline = (IBaseline)rtc.fetchLatest(currentComponentEntry.getBasis());
		for(int i=0; i<baselines.size(); i++) {
			final IBaseline baseline = (IBaseline) baselines.get(i);
			if(!baseline.getComponent().sameItemId(component)) {
				continue;
			}
			// If the current basis is older than an added baseline, this throws and stops the
			// loop. Entries added earlier in the loop remain in the transaction.
			if(currentEntryBaseline.getCreationDate().compareTo(baseline.getCreationDate()) < 0) {
				// Error: Adding older baselines when the current basis of the workspace component is newer
				throw new TeamRepositoryException(NLS.bind(Messages.getString("FoldersBaselineMapUtility.ERROR_OLDER_BASELINES_INITIALIZE"), baseline.getId(), currentEntryBaseline.getId())); //$NON-NLS-1$
			}
				
			// The folders array is indexed in step with baselineHandles, so folders must be at
			// least as long as baselineHandles. Baselines from other components are skipped, but
			// they still use up their index.
			IFolderHandle folderHandle = folders[i];
			
			FolderLastModifiedInWorkspaceEntry newEntry = FoldersBaselineMapUtility.addEntry(rtc, target, component, folderHandle, 0, 0);
			newEntry.setHistoricBasisId(baseline.getItemId());
		}
	}

	/**
	 * 
	 * @param rtc
	 * @param scmServiceInternal
	 * @param workspace
	 * @param component
	 * @param currentComponentEntry
	 * @param lastComparedBaseline
	 * @param folder
	 * @param monitor
	 * 
	 * @return Returns whether or not the folder has changed.
	 */
	public static boolean hasFolderChanged(ScmTransactionContext rtc, ScmServiceInternal scmServiceInternal,
			IWorkspaceHandle workspace, IComponentHandle component,
			ComponentEntry currentComponentEntry,
			Baseline lastComparedBaseline,
			IFolderHandle folder, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		Baseline currentBaseline = rtc.fetchLatest(currentComponentEntry.getBasis());
		ConfigurationHandle currentConfig = scmServiceInternal.retrieveConfigHandleFromBaseline(currentBaseline);
		ConfigurationHandle lastComparedConfig = scmServiceInternal.retrieveConfigHandleFromBaseline(lastComparedBaseline);
		// Cancellation is polled only once every 128 passes of the loop below, so each level of
		// the tree does not pay for a cancel check. The counter is reset to 128 after each check.
		int checkCancelled = 128;
		
		// algorithm:
		//    start with the versionables consisting only of the folder being asked about
		//    
		//    repeat
		//        if the versionables in current config and last compared config differ in item or state
		//            return true (changed)
		//        retrieve the children of the folders in current config
		//        retrieve the children of the folders in last compared config
		//        if no children are left, return false (unchanged)
		//        continue with the children as the versionables
		
		IVersionable[] currentItems = scmServiceInternal.retrieveItemsFromConfig(currentConfig, new IVersionableHandle[] { folder }, null, null);
		IVersionable[] lastComparedItems = scmServiceInternal.retrieveItemsFromConfig(lastComparedConfig, new IVersionableHandle[] { folder }, null, null);

		boolean changed = false;
		while(true) {
			if (checkCancelled == 0) {
				rtc.checkCancelled(monitor);
				checkCancelled = 128;
			}
			checkCancelled--;
			
			// The first level compares only the requested folder. Each later level compares all
			// children of the folders at the previous level, so this is a breadth-first walk that
			// stops at the first difference.
			if (!allSameStates(currentItems, lastComparedItems)) {
				changed = true;
				break;
			}

			List<IFolderHandle> toFetch = new ArrayList<IFolderHandle>(currentItems.length);
			for (IVersionable fsItem : currentItems) {
				if (fsItem instanceof IFolder) {
					toFetch.add((IFolderHandle)fsItem);
				}
			}
			FolderEntryReport[] cp = scmServiceInternal.retrieveChildrenOfItemsFromConfig(currentConfig, toFetch.toArray(new IFolderHandle[toFetch.size()]), null);
			FolderEntryReport[] lp = scmServiceInternal.retrieveChildrenOfItemsFromConfig(lastComparedConfig, toFetch.toArray(new IFolderHandle[toFetch.size()]), null);
			// Both child queries use the same folder list taken from the current configuration. A
			// different number of reports means the two configurations disagree about which
			// folders exist at this level.
			if (cp.length != lp.length) {
				changed = true;
				break;
			}
			// When no folders were fetched at this level there are no deeper levels to compare,
			// and every level so far matched, so the folder is reported unchanged.
			if (cp.length == 0) {
				break;
			}
			
			List<IVersionableHandle> childCpHandles = new ArrayList<IVersionableHandle>();
			List<IVersionableHandle> childLpHandles = new ArrayList<IVersionableHandle>();
			// Null reports are skipped, so a folder with no children entry contributes nothing. A
			// folder that was removed shows up instead as a length mismatch in allSameStates at
			// the next level.
			for (FolderEntryReport r : cp) {
				if (r != null) {
					childCpHandles.addAll(r.getEntries().values());
				}
			}
			for (FolderEntryReport r : lp) {
				if (r != null) {
					childLpHandles.addAll(r.getEntries().values());
				}
			}
			
			currentItems = scmServiceInternal.retrieveItemsFromConfig(currentConfig, childCpHandles.toArray(new IVersionableHandle[childCpHandles.size()]), null, null);
			lastComparedItems = scmServiceInternal.retrieveItemsFromConfig(lastComparedConfig, childLpHandles.toArray(new IVersionableHandle[childLpHandles.size()]), null, null);
		}
			
		return changed;
	}

	static private Comparator<IVersionable> versionableComparator = new Comparator<IVersionable>() {
		public int compare(IVersionable o1, IVersionable o2) {
			return o1.getItemId().compareTo(o2.getItemId());
		}
	};
	
	private static boolean allSameStates(IVersionable[] currentItems, IVersionable[] lastComparedItems)
	{
		// A different count means an item was added to or removed from this level, so the subtree
		// has changed without any pairwise comparison.
		if (currentItems.length != lastComparedItems.length) {
			return false;
		}
		
		// Sorting both arrays by item id lets items be paired by position, so the order in which
		// the configurations returned them does not matter. Both arrays are sorted in place, and
		// callers see the new order.
		Arrays.sort(currentItems, versionableComparator);
		Arrays.sort(lastComparedItems, versionableComparator);
		
		for (int i = 0; i < lastComparedItems.length; i++) {
			if (!lastComparedItems[i].sameItemId(currentItems[i])) {
				return false;
			}
			if (!lastComparedItems[i].sameStateId(currentItems[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Update the given folder last modifed entry
	 * @param rtc
	 * @param entry
	 * @param historicBasisIndex
	 * @param lastComparedHistoricBasisIndex
	 * @throws TeamRepositoryException
	 */
	public static void updateEntry(ScmTransactionContext rtc, FolderLastModifiedInWorkspaceEntry entry,
			long historicBasisIndex, long lastComparedHistoricBasisIndex) throws TeamRepositoryException {
		// Edits are made on a working copy of the entry. The caller's reference is left unchanged.
		entry = (FolderLastModifiedInWorkspaceEntry)rtc.getWorkingCopy(entry);
		entry.setHistoricBasisIndex(historicBasisIndex);
		entry.setLastComparedHistoricBasisIndex(lastComparedHistoricBasisIndex);
		// The baseline id is cleared because the entry is now described by indexes, which take the
		// place of the id set by clone or initialize.
		entry.setHistoricBasisId(null);
	}

	/**
	 * Clean up entries with a state of 'None'.  This clean up code is a defense
	 * that ensures such entries are actually removed.
	 * 
	 * @param rtc
	 * @param configurationHandle
	 * @param workspace
	 * @param component
	 * @param folders
	 * @throws TeamRepositoryException
	 */
	public static void cleanupPhantoms(ScmTransactionContext rtc, ConfigurationHandle configurationHandle,
			IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle[] folders) 
		throws TeamRepositoryException {

		FolderLastModifiedInWorkspaceEntryQueryModel model = FolderLastModifiedInWorkspaceEntryQueryModel.ROOT;
		IItemQuery q =  IItemQuery.FACTORY.newInstance(model);
		q.filter(model.workspace()._eq(q.newItemHandleArg())._and(model.component()._eq(q.newItemHandleArg())));
		List<FolderLastModifiedInWorkspaceEntry> items = QueryUtils.queryItems(rtc, q, new Object[] {workspace, component});
		
		Collection<IVersionableHandle> allEntries = new ArrayList<IVersionableHandle>();
		for(FolderLastModifiedInWorkspaceEntry entry: items) {
			allEntries.add(entry.getFolder());
		}

		// Each folder's state is looked up in the given configuration in a single batch call.
		Map<UUID, StateSelection> stateSelections = rtc.retrieveStateSelections(configurationHandle, allEntries, null, 2);
		for(FolderLastModifiedInWorkspaceEntry entry: items) {
			StateSelection sel = stateSelections.get(entry.getFolder().getItemId());
			// A folder with no selection, or with a null state, is not present in the
			// configuration, so its entry is deleted.
			if(sel == null || sel.getState() == null) {
				rtc.delete(entry);
			}
		}
	}

}
