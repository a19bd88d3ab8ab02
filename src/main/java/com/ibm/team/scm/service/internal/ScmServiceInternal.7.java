package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SCM service entry points that work on workspaces and configurations through a single transaction
 * context.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService{
    
    /**
     * This transaction context serves every lookup, lock, permission check and time dependency in
     * this class.
     */
    private final ScmTransactionContext rtc;
    
	/**
	 * Create a new baseline in a workspace for each of the given components.
	 * 
	 * If any of the components has subcomponents, baselines are created for the
	 * whole component hierarchies instead.
	 * 
	 * @return (a WorkspaceItemListResult containing the newly created baselines
	 *         and closed changesets) & the updated parameters for refreshing the local
	 *         workspace
	 */
	@Override
	public WorkspaceItemListResult createMultipleBaselines(IWorkspaceHandle workspaceHandle,
            final IComponentHandle[] componentHandles, String baselineName, String baselineComment,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The array is copied into a collection so it can be swapped for the hierarchy's
        // components below.
        Collection<IComponentHandle> componentList = new ArrayList<IComponentHandle>();
        for (IComponentHandle c : componentHandles) {
            componentList.add(c);
        }
        // lock the workspace to make sure we have the latest state
        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(
                workspaceHandle, (Collection<IComponentHandle>) null);
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);
     
        // The refresh parameter is built after the lock is held, so it starts from the locked
        // state.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;
        // At least validate that we have READ access to the workspace.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
		// Sync times are checked only after the lock and the read check have passed.
		validateSyncTimes(syncTimes);

        Collection<IBaseline> newBaselines;
        List<IChangeSet> changeSetsClosed = new ArrayList<IChangeSet>();        
        // If any one component has subcomponents, the hierarchy path is used for the whole
        // request, not only for that component.
        if (!anyComponentHasSubcomponents(workspaceHandle, componentList, rtc)) {
            // default operation (traditional): iterate over each component and create a baseline.
        	newBaselines = new ArrayList<IBaseline>(componentList.size());
        	for (IComponentHandle nextComponent : componentList) {
                newBaselines.add(BaselineUtils.createBaseline(
                		workspaceHandle, nextComponent, baselineName, baselineComment, true,
                		false, changeSetsClosed, rtc));
        	}
        } else {
            // otherwise we need to create baselines for the hierarchies so that the components track each
            // other correctly.
            Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<>();
            newBaselines = BaselineUtils.createMultipleBaselineHierarchies(workspaceHandle, componentList, baselineName, baselineComment,
                    currentState, monitor, changeSetsClosed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);
            // After hierarchy creation, the refresh covers every component that got a baseline,
            // including subcomponents that were not asked for.
            componentList = componentsForBaselines.values();
        }

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().addAll(newBaselines);
        result.getItems().addAll(changeSetsClosed);

        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentList);

        // refresh the local copy and return the baselines & changesets
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm,
                baselineComponentsList, true, rtc));

        return result;
    }

	/**
	 * Returns true at the first component with subcomponents. An empty collection gives false.
	 */
	private static boolean anyComponentHasSubcomponents(IWorkspaceHandle workspaceHandle,
	        Collection<IComponentHandle> componentHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
	    boolean hasSubcomponents = false;
	    for (IComponentHandle ch : componentHandles) {
	        if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, ch, rtc)) {
	            hasSubcomponents = true;
	            break;
	        }
	    }
	    return hasSubcomponents;
	}

    @Override
    public WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspaceHandle,
    		IComponentHandle[] excludedComponents, String name, String comment, int flags,
    		WorkspaceRefreshParameter currentState, 
    		ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// Turn the excluded component array into a Set
    	Set<UUID> toExclude = new HashSet<UUID>();
    	// Exclusions are matched by item id, so duplicate handles collapse into one.
    	for (IComponentHandle c: excludedComponents) {
    		toExclude.add(c.getItemId());
    	}
        
        Collection<ComponentEntry> entries;

        WorkspaceRefreshParameter parm = null;
        
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

		// Bit 1 of flags asks for new baselines and bit 2 forces baseline creation. For example,
		// flags 3 sets both, and flags 0 only records the current baselines.
		boolean createNewBaselines = (flags & 1) != 0;
        boolean forceBaselineCreation = (flags & 2) != 0;

        // Only the paths that may create baselines lock the workspace. The read-only path below
        // takes no lock and still reads the entries.
        if (createNewBaselines || forceBaselineCreation) {
        	// lock the workspace
            Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(
                    workspaceHandle, (Collection<IComponentHandle>) null);
            rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);

            // At least validate that we have READ access to the workspace.
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false, rtc);

            // filter locked components on access permissions
            List<IComponentHandle> components = new ArrayList<IComponentHandle>();
            // The components come from what the lock reports as locked for the workspace, not from
            // the caller. Unreadable ones are dropped first, then the excluded ones.
            for (Collection<IComponentHandle> lockedComponentHandles : locked.values()) {
                ArrayList<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(
                        lockedComponentHandles);
                List<IComponentHandle> filteredComponentHandles = validator
                        .filterForReadAccess(componentHandles);
                for (IComponentHandle componentHandle : filteredComponentHandles) {
                    if (! toExclude.contains(componentHandle.getItemId())) {
                        components.add(componentHandle);
                    }
                }
            }

            // get all the target entries, plus any entries of this workspace
            // modified within the current transaction
            entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle,
                    components, rtc);
            IItemType setType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
            // Component entries changed earlier in this transaction may not show up in the lookup
            // above, so they are merged in here.
            Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(setType);
            if (!modified.isEmpty()) {
                Set<UUID> existing = new HashSet<UUID>();
                for (ComponentEntry e : entries) {
                    existing.add(e.getItemId());
                }
                for (IItemHandle h : modified.values()) {
                    // The modified-item map can hold null handles; they are skipped.
                    if (h == null) {
                        continue;
                    }
                    ComponentEntry e = (ComponentEntry) h;
                    // A modified entry is kept only if it belongs to this workspace and its
                    // component is not excluded. existing.add returns false for an item id already
                    // present, so no entry is added twice.
                    if (e.getWorkspace().sameItemId(workspaceHandle)
                            && !toExclude.contains(e.getComponent().getItemId())
                            && existing.add(e.getItemId())) {
                        entries.add(e);
                    }
                }
            }
        } else {
       		// At least validate that we have READ access to the workspace.
            // Detailed permission checks are done on each entry below.
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState,
                    null, false, rtc);

        	// retrieve all the component entries of the workspace
        	List<ComponentEntry> all = rtc.fetchLatest(
        	        new ArrayList(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc)));
        	entries = new ArrayList<ComponentEntry>(all.size());
        	// filter based on read access permissions *and* exclusions
        	for (ComponentEntry e : all) {
        		// The history time dependency is recorded for every entry, even one that is then
        		// dropped as excluded or unreadable.
        		rtc.addChangeHistoryTimeDependency(e);
        		boolean read = validator.validateManagedItem(rtc.fetchLatest(e.getComponent()));
				// The read check runs even for excluded components. An entry is kept only if it is
				// both readable and not excluded.
				if (!toExclude.contains(e.getComponent().getItemId()) && read) {
        			entries.add(e);
        		}
        	}
        }
        // no longer need this, allow it to be cleared
        toExclude = null;
        
        validateSyncTimes(syncTimes);

        // create baseline set
		List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
		BaselineSet newBaselineSet = BaselineUtils.createBaselineSet(workspaceHandle, 
				name, comment, flags, closedChangeSets, entries, rtc, monitor);

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().add(newBaselineSet);
        result.getItems().addAll(closedChangeSets);

        // refresh the local copy and return baselineSet along with
        // changesets
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, null, true, rtc));
        
        // change events are only sent for streams
        if (result.getRefreshResult().getWorkspace().isStream()) {
        	ScmChangeEventUtils.notifyPostAddBaselineSet(rtc, result.getRefreshResult().getWorkspace(),
        			newBaselineSet);
        }
        return result;
    }
    
    public WorkspaceItemListResult createBaselineSet(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment,
            boolean createNewBaselines, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// A true flag maps to bit 1 only, so this entry point never sets the force bit.
    	return createBaselineSet2(workspaceHandle, excludedComponents, name, comment,
                (createNewBaselines ? 1 : 0),
		currentState, syncTimes, monitor);
    }

    @Override
	public IFolderHandle configurationRootFolderHandle(ServiceConfigurationProvider configProvider,
		ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		IFolderHandle root = getRootFolderFromConfig(configHandle);
		return root;
	}

	@Override
	public IAncestorReport[] configurationFindByName(ServiceConfigurationProvider configurationProvider, String exactName, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
        return ConfigurationUtils.locateAncestorsByName(configHandle, exactName, rtc);
	}

	@Override
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(IWorkspaceHandle workspace, String exactName,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspace);

		final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
		WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc,
				new WorkspaceUtils.IVisitComponentEntry() {

					@Override
					public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
						if (!validator.validateManagedItem(component)) {
							return true;
						}
						// A time dependency is recorded only for components that pass the read
						// check.
						rtc.addConfigurationTimeDependency(wce);
						componentIdToConfigurationMap.put(wce.getComponent().getItemId(),
								rtc.getConfigForComponentEntry(wce));

						return true;
					}
				});

		// There is one report per readable component. The order follows HashMap iteration, so it
		// is not tied to the workspace order.
		int size = componentIdToConfigurationMap.size();
		IComponentizedAncestorList[] result = new IComponentizedAncestorList[size];
		int i = 0;
		for (Map.Entry<UUID, ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
			ComponentizedAncestorReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedAncestorReport();
			perComp.setComponent(
					(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
			perComp.getReports().addAll(
					Arrays.asList(
							ConfigurationUtils.locateAncestorsByName(entry.getValue(), exactName, rtc)));
			result[i++] = perComp;
		}

		return result;
	}

	private IFolderHandle getRootFolderFromConfig(ConfigurationHandle configHandle) throws TeamRepositoryException,
			InternalRepositoryException {
		IVersionableHandle[] allParentlessItems = internalRetrieveChildHandlesFromConfig(configHandle, 
				null, rtc);
		// The root folder must be the single item in the parentless list
		if (allParentlessItems.length > 1 || !allParentlessItems[0].getItemType().equals(IFolder.ITEM_TYPE)) {
			InternalRepositoryException ire = new InternalRepositoryException("Multiple or invalid root for component in workspace");
			rtc.getLog().error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		}
		IFolderHandle root = (IFolderHandle) allParentlessItems[0];
		return root;
	}
    
	/**
	 * Get the direct children of each of the given folders in the configuration.
	 * 
	 * The returned array holds one report per folder, in the order of the folders.
	 * A folder that is not readable, or that has no state in the configuration,
	 * gets a null report. Children that are not readable are left out of the entries.
	 */
	private FolderEntryReport[] internalBasicChildEntries(
			ConfigurationHandle configHandle, List<? extends IFolderHandle> folderHandles) 
			throws TeamRepositoryException {

		IComponentHandle component;
		Collection<StateSelection> selections;
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
		// initialize the structure that will be the return value
		boolean[] accessible = vpp.validateForRead(rtc, component, folderHandles.toArray(new IVersionableHandle[folderHandles.size()]));
		// The capacity is sized so all folders fit under the default load factor without a rehash.
		// For example, 3 folders give (int) 4.0, which is 4.
		Map<UUID, Map<String, IVersionableHandle>> childMap = new HashMap<UUID, Map<String, IVersionableHandle>>((int)(folderHandles.size() / 0.75));
		for (int i=0; i < folderHandles.size(); i++) {
			IFolderHandle folder = folderHandles.get(i);
			// An unreadable folder gets no map, so its children are ignored and its report stays
			// null.
			if (accessible[i]) {
				childMap.put(folder.getItemId(), new HashMap<String, IVersionableHandle>());
			}
		}
		
		// catalog the child entries of the readable folders
		selections = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
				configHandle, folderHandles, rtc);
		List<IVersionableHandle> children = new ArrayList<IVersionableHandle>(selections.size());
		for (StateSelection selection : selections) {
			// Only children of readable requested folders are kept.
			Map<String, IVersionableHandle> map = childMap.get(selection.getParent());
			if (map != null) {
				children.add(selection.getItem());
				// keep the state id selected by the configuration in the handle
				VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
				// The handle carries the state id that the configuration selected, not just the
				// item id.
				h.setStateId(selection.getState());
				map.put(selection.getName(), h);
			}
		}
		CompatibilityUtil.checkItems(children.toArray(new IVersionableHandle[children.size()]));
		// The flags line up with the children list by index, so both lists must stay in the same
		// order.
		boolean[] accessibleChildren = vpp.validateForRead(rtc, component, children.toArray(new IVersionableHandle[children.size()]));
		Set<UUID> inaccessible = new HashSet<UUID>();
		for (int i=0; i < accessibleChildren.length; i++) {
			boolean isAccessible = accessibleChildren[i];
			if (!isAccessible) {
				inaccessible.add(children.get(i).getItemId());
			}
		}
		// gather the readable folders without children (empty dirs)
		List toFetch = new ArrayList();
		for (IFolderHandle folder : folderHandles) {
			if (childMap.get(folder.getItemId()) != null && childMap.get(folder.getItemId()).isEmpty()) {
				toFetch.add(folder);
			}
		}
		// check these also for the state  
		if (!toFetch.isEmpty()) {
			selections = internalRetrieveStateSelectionsForItems(configHandle,
					toFetch, rtc).values();
			for (StateSelection selection : selections) {
				// A folder with no selected state loses its map, so its report below is null
				// instead of an empty report.
				if (selection.getState() == null) {
					childMap.put(selection.getItem().getItemId(), null);
				}
			}
		}
		// The result lines up with folderHandles by index. A folder that is unreadable or has no
		// state gets a null slot.
		FolderEntryReport[] result = new FolderEntryReport[folderHandles.size()];
		int i=0;
		for (IFolderHandle folder : folderHandles) {
			Map<String, IVersionableHandle> folderChildMap = childMap.get(folder.getItemId());
			if (folderChildMap != null) {
				result[i] = ScmDtoFactory.eINSTANCE.createFolderEntryReport();
				// copy all the elements of the child map, filtering out unreadable items
				Map<String, IVersionableHandle> accessibleChildMap = new HashMap<String, IVersionableHandle>();
				for (Map.Entry<String, IVersionableHandle> entry : folderChildMap.entrySet()) {
					// Unreadable children are filtered by item id. A name that maps to an
					// unreadable item is simply absent from the report.
					if (! inaccessible.contains(entry.getValue().getItemId())) {
						accessibleChildMap.put(entry.getKey(), entry.getValue());
					}
				}
				result[i].getEntries().putAll(accessibleChildMap);
			}
			i++;
		}
		return result;
	}

	/**
	 * Retrieve the state of a versionable item selected by a configuration.
	 * 
	 * @return the fetched item state, or null if the configuration selects no state for the item
	 */
	public static final Versionable internalRetrieveItemFromConfig(ConfigurationHandle configHandle, VersionableHandle versionableItemHandle,
			String[] properties, ScmTransactionContext rtc) throws TeamRepositoryException {

		Map<UUID, StateSelection> stateSelections = internalRetrieveStateSelectionsForItems(configHandle, 
				Collections.singletonList(versionableItemHandle), rtc);
		UUID itemId = versionableItemHandle.getItemId();
		StateSelection sel = stateSelections.get(itemId);
		// Returns null when the configuration has no selection for the item, or has a selection
		// with no state.
		if (sel != null && sel.getState() != null) {
			UUID itemStateId = sel.getState();
			// The handle keeps the item's identity and takes the state id chosen by the
			// configuration, so that exact state is fetched.
			VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandle, true);
			stateHandle.setStateId(itemStateId);
			Versionable result = (Versionable) rtc.scmItemService().fetchStateTrusted(stateHandle, properties);
			return result;
		}
		return null;
	}

	/**
     * Retrieve all ancestors for a list of versionable items from a configuration.
	 */
	@Override
	public IAncestorReport[] configurationLocateAncestors(
	        ServiceConfigurationProvider configProvider, 
			IVersionableHandle[] versionableItemHandles, 
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        // The array must be an IAncestorReport array at runtime, or the cast throws
        // ClassCastException.
        return (IAncestorReport[]) (Object) ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
	}

	@Override
	public IVersionableHandle configurationResolvePath(
	        ServiceConfigurationProvider configProvider,
			IFolderHandle folderHandle, String[] nameSegments, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		return internalBasicResolvePath(configHandle, folderHandle, nameSegments, rtc);
	}
}
