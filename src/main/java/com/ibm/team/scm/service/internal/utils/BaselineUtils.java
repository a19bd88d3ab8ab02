/*
 * Creates baselines and baseline sets for workspace components through the ScmTransactionContext
 * passed in, and reads back baseline, snapshot and subcomponent-hierarchy data. Creation runs from
 * the public entry points through a recursive walk that marks which components of a subcomponent
 * tree need a new baseline. It then goes through createBaseline, which closes active change sets,
 * takes a per-component id from computeMaxid and, for end-of-era baselines, makes the new baseline
 * the entry's basis. Once the per-component baselines exist, hierarchy baselines link each new
 * parent baseline to its subcomponents' baselines. Closed change sets and newly baselined
 * components are reported by filling collections the caller supplies. The reduction and analysis
 * classes fetch long handle lists in chunks of 2048 and keep only the handle, component and
 * history graph node of each matching baseline.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.BaselineHierarchyResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All helpers are static and keep no state of their own; persistent data lives behind the rtc, and
 * the nested analysis classes hold only what the reduce methods put into them.
 */
public class BaselineUtils {

	/**
	 * Starts the recursive walk with a fresh seen-set, so one call visits each component of the
	 * hierarchy at most once. componentsToBeBaselined is both input (components already forced in
	 * by the caller) and output, and the walk only ever adds ids to it.
	 */
	private static void getComponentsToBeBaselined(IWorkspaceHandle workspaceHandle,
                                                ComponentEntry rootComponentEntry,
			Map<UUID, Collection<IComponentHandle>> subcomponentMap,
			ScmTransactionContext rtc,
			Set<UUID> componentsToBeBaselined)
	throws  TeamRepositoryException {
		Set<UUID> componentsSeen = new HashSet<UUID>();
		getComponentsToBeBaselinedRecursive(workspaceHandle,
						rootComponentEntry,
				subcomponentMap,
				componentsSeen,
				rtc,
				componentsToBeBaselined);
	}
	
	/**
	 * Decides whether rootComponentEntry needs a new baseline, then recurses into its children. A
	 * component is marked when it is already in the set, when its workspace state differs from its
	 * basis, when its basis records a subcomponent baseline that is no longer that subcomponent's
	 * basis, or when any child ends up marked.
	 */
	private static void getComponentsToBeBaselinedRecursive(IWorkspaceHandle workspaceHandle,
                                                                ComponentEntry rootComponentEntry,
								Map<UUID, Collection<IComponentHandle>> subcomponentMap,
								Set<UUID> componentsSeen,
								ScmTransactionContext rtc,
								Set<UUID> componentsToBeBaselined)
							throws  TeamRepositoryException {
		// A null entry means the component is not in this workspace; it is skipped and by itself
		// does not mark its parent.
		if (rootComponentEntry == null) {
			return;
		}
		
		UUID rootUUID = rootComponentEntry.getComponent().getItemId();
		// componentsSeen stops the walk from revisiting a component reachable along several paths,
		// and from looping if the hierarchy contains a cycle.
		if (componentsSeen.contains(rootUUID)) {
			return;
		}
		
		componentsSeen.add(rootUUID);
		
		// The basis is the baseline the workspace entry currently builds on; it serves both for
		// the configuration comparison and for reading the subcomponent baselines recorded under
		// it.
		Baseline rootBaseline =
			rtc.fetchLatest(rootComponentEntry.getBasis());
		// is this component already in the set of components to be baselined:
   		Boolean baselineTheRoot = componentsToBeBaselined.contains(rootUUID);

		if (!baselineTheRoot) {

			// compareComponentEntryToBaseline only tells equal history graph nodes apart from
			// everything else, so any change since the basis marks the component.
			CompareAnswer compareAnswer = compareComponentEntryToBaseline(rootComponentEntry,
							rootBaseline);
			if (compareAnswer != CA_SAME_CONFIGURATION) {
				baselineTheRoot = true;
				componentsToBeBaselined.add(rootUUID);
			}
		}

		// An unchanged component still needs a new baseline if its basis records a subcomponent
		// baseline that differs from what the workspace now holds. Example: basis B1 lists child
		// baseline C1, but the child's workspace basis is now C2; C1 differs from C2, so the root
		// is marked. A recorded child missing from the workspace also marks it.
		if (!baselineTheRoot) {

			List<IBaseline> subcomponentBaselines =
				getSubcomponentBaselines(rtc, rootBaseline);

			boolean differentBaseline;
			for (IBaseline subcomponentBaseline:subcomponentBaselines) {
				IComponentHandle subcomponentHandle = subcomponentBaseline.getComponent();
				// A mismatch is assumed until the child's current basis proves to be the very
				// baseline recorded in the hierarchy.
				differentBaseline=true;
				ComponentEntry subcomponentEntry =
                                    WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, subcomponentHandle, rtc);
				if (subcomponentEntry != null) {
					Baseline basisFetched = rtc.fetchLatest(subcomponentEntry.getBasis());
					if (subcomponentBaseline.getItemId().equals(basisFetched.getItemId())) {
						differentBaseline=false;
					}
				}
				// One mismatch is enough to mark the root, so the scan stops there.
				if (differentBaseline) {
					baselineTheRoot = true;
		   			componentsToBeBaselined.add(rootUUID);
					break;
				}
			}
		}

		// Children come from the subcomponent map built for this hierarchy, keyed by parent
		// component id.
		Collection<IComponentHandle> children  = subcomponentMap.get(rootUUID);
		for (IComponentHandle nextChild:children) {
			UUID nextChildUUID = nextChild.getItemId();
			// A child that is already marked forces the root to be marked; the loop then moves on
			// to the next child without descending into this one.
			if ((!baselineTheRoot) &&
					(componentsToBeBaselined.contains(nextChildUUID))) {
				baselineTheRoot=true;
		   		componentsToBeBaselined.add(rootUUID);
				continue;
			}
                        // The child's entry is null when the child is not in this workspace; the
                        // recursive call then returns at once.
                        ComponentEntry childEntry =
                            WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, nextChild, rtc);
			// The set only grows, so comparing its size before and after the recursion tells
			// whether anything in the child's subtree was newly marked. Example: size 3 before and
			// 4 after means a descendant changed, so this parent must be baselined too to
			// reference the descendant's new baseline.
			Integer oldSize = componentsToBeBaselined.size();
			getComponentsToBeBaselinedRecursive(workspaceHandle,
								childEntry,
					subcomponentMap,
					componentsSeen,
					rtc,
					componentsToBeBaselined);
			if ((componentsToBeBaselined.size() > oldSize) &&
					!baselineTheRoot) {
				baselineTheRoot = true;
		   		componentsToBeBaselined.add(rootUUID);
			}
		}
		
	}
	
	/**
	 * Returns the full baselines recorded as children of the given baseline's hierarchy record. A
	 * baseline without a hierarchy record yields an empty list; otherwise the fetched list is
	 * wrapped as unmodifiable, so callers must not try to add to it.
	 */
	public static List<IBaseline> getSubcomponentBaselines(ScmTransactionContext rtc,
							IBaselineHandle baseline)
	throws TeamRepositoryException {
		HierarchyBaseline hierarchyBaseline = rtc.getHierarchyBaseline(baseline);
		if (hierarchyBaseline==null) {
			return new LinkedList<IBaseline>();
		}
		
		List<? extends IBaseline> baselines = rtc.<Baseline>fetchLatest(hierarchyBaseline.getChildren());
		return Collections.unmodifiableList(baselines);
	}

	/**
	 * Links a parent baseline to its subcomponent baselines through the transaction context; both
	 * callers invoke it only after every per-component baseline has been created or fetched.
	 */
	private static void createHierarchyBaseline(ScmTransactionContext rtc,
                                                IBaselineHandle baseline,
                                                List<IBaselineHandle> children)
                        throws  TeamRepositoryException {
		rtc.createHierarchyBaseline(baseline,children);
    }
	
	/** Create a baseline */
	public static Baseline createBaseline(IWorkspaceHandle workspace, IComponentHandle componentHandle, 
			String baselineName, String baselineComment, 
			boolean endOfEra, boolean buildConfigurationForBaseline, 
			List<IChangeSet> changeSetsClosed,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		
		// A component missing from the workspace is reported through throwNotInWorkspaceException;
		// otherwise the overload below runs with read access checked and the CREATE_BASELINE
		// operation kind.
		ComponentEntry ce =
                    WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);
		if (ce == null)
			ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
		return createBaseline(ce, baselineName, baselineComment, 
				endOfEra, buildConfigurationForBaseline, true, changeSetsClosed,
                                                      HistoricEntry.OperationKind.CREATE_BASELINE,
				rtc);
	}
	
	/**
	 * Creates one baseline for a component entry. The entry must have no unresolved conflicts.
	 * Active change sets in its history are closed first and appended to changeSetsClosed, so the
	 * caller learns which ones were closed. When endOfEra is true the new baseline also becomes
	 * the entry's basis.
	 */
	public static Baseline createBaseline(ComponentEntry ce, String baselineName, String baselineComment, 
			boolean endOfEra, boolean buildConfigurationForBaseline, boolean checkReadAccess,
                                              List<IChangeSet> changeSetsClosed, HistoricEntry.OperationKind operation, ScmTransactionContext rtc) throws TeamRepositoryException{
		ComponentHandle component = (ComponentHandle) ce.getComponent();

		// Baselining a component with pending conflicts is refused with the conflict exception
		// built for that component.
		if (!ce.getConflicts().isEmpty()) {
			String message = NLS.bind(Messages.getString("BaselineUtils.0"),
					ComponentUtils.nameTag(component, rtc)
					);
			throw WorkspaceUtils.getConflictExceptionFactory().createException(message, component);
		}
		
		// check for active changesets and close if found
		List<ChangeSet> changeSets = rtc.fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc, ce.getHistoryGraphNode()));
		// Closing goes through CloseChangeSetsOperation under the given operation kind, with its
		// read-access check controlled by checkReadAccess.
		if (!changeSets.isEmpty()) {
			changeSetsClosed.addAll(changeSets);
                
                        CloseChangeSetsOperation op = new CloseChangeSetsOperation(ce.getWorkspace(), changeSets, rtc, true, true, checkReadAccess, operation);
                        op.run(null);
		}
		
		// Closing change sets can change the entry, so it is refetched before its history graph
		// node is read; the baseline then records the state after the close.
		ce = rtc.fetchLatest(ce);
		
		String hgn = ce.getHistoryGraphNode();
		
		// The baseline captures the entry's current history graph node twice: as the node string
		// and as a change-history handle whose item id is the fetched node's id.
		Baseline baseline = ScmFactory.eINSTANCE.createBaseline();
		rtc.initAndAddNewItem(baseline); 
		ChangeHistoryHandle ch = ScmFactory.eINSTANCE.createChangeHistoryHandle();
		HistoryGraphNode hgnFetched = rtc.fetchHistoryGraphNode(hgn);
		ch.setItemId(hgnFetched.getId());
		baseline.setHistory(ch);
		baseline.setHistoryGraphNode(hgn);
		// A null name or comment is stored as an empty string.
		baseline.setRealName(baselineName==null? "" : baselineName);
		baseline.setComment(baselineComment==null?"":baselineComment);
		// The component serves as both owner and component of the baseline.
		baseline.setOwner(component);  
		baseline.setComponent(component);
		baseline.setCreator(rtc.getLoggedInContributorHandle());
		baseline.setCreationDate(rtc.getTransactionTime());
		// The per-component sequence number comes from computeMaxid, so successive baselines of
		// one component get increasing ids within the cache's counter.
		baseline.setId(computeMaxid(component, rtc));
		
		
		// For end-of-era baselines the entry is taken as a working copy, its basis is replaced by
		// the new baseline, and its change-history state advances to the next time value. Later
		// comparisons then find the entry equal to this baseline, and later basis reads return it.
		if (endOfEra){
			ce = rtc.getWorkingCopy(ce, operation);
			WorkspaceUtils.replaceComponentBasis(ce, baseline, false, rtc, HistoricEntry.OperationKind.CREATE_BASELINE);
			ce.setChangeHistoryState(ScmTransactionContext.getNextTime(ce.getChangeHistoryState()));
		}  
		// Property constraints are checked only after every field is set; a violation throws after
		// the baseline was already added to the transaction.
		ValidationUtils.checkPropertyConstraints(baseline);
		
		return baseline;
	}
	
	/**
	 * Baselines a component and its subcomponent hierarchy in one workspace. Returns the root's
	 * entry from the baseline map, or null when no component needs a new baseline.
	 * componentsForBaselines receives each component that gets a new baseline.
	 * forceCreateRootBaseline seeds the root into the marked set, so the root is baselined
	 * whatever its state.
	 */
	private static Baseline createBaselineHierarchyPrivate(IWorkspaceHandle workspaceHandle,
							IComponentHandle componentHandle, 
			String baselineName, String baselineComment, 
			List<IChangeSet> changeSetsClosed,
			HistoricEntry.OperationKind opKind,
			ScmTransactionContext rtc,
			boolean forceCreateRootBaseline,
			Map<UUID, IComponentHandle> componentsForBaselines) 
	throws TeamRepositoryException {

		// Clients older than the 6.0 client configuration can't baseline components with subcomponents
                if (CompatibilityUtil.isKnownPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_600)) {
			// For such clients a request is refused, naming the component, as soon as the
			// component has any subcomponent.
			if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc)) {
				Component component = rtc.fetchLatest(componentHandle);
				throw new TeamRepositoryException(
					NLS.bind(Messages.getString("BaselineUtils.6"),
								component.getName()));
			}
		}

		// Create a list of in use _this_ workspace components 
		// so we test to see if a component has any subcomponets
		Map<UUID, Collection<IComponentHandle>> subcomponentMap =
			SubcomponentUtils.readSubcomponentHierarchyOf(workspaceHandle, componentHandle, rtc);

		// Ids of hierarchy components that have at least one subcomponent; these are the only
		// candidates for hierarchy baselines below.
		List<UUID> parentComponentIds = new ArrayList<UUID>();

		// Hierarchy members absent from this workspace are left out, so they get no baseline, no
		// read-access check and no place in the new hierarchy.
		Set<UUID> allComponentIds = new HashSet<UUID>();
		for (UUID nextID:subcomponentMap.keySet()) {
			IComponentHandle ch = 
				(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(nextID, null);
			ComponentEntry ce =
                            WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, ch, rtc);
			if (ce != null) {
				allComponentIds.add(nextID);
			}
		}

		ComponentEntry rootEntry =
                    WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		// The root itself must be in the workspace before anything is marked or created.
		if (rootEntry == null) {
			ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
		}

		Set<UUID> componentsToBeBaselined = new HashSet<UUID>();

		// Seeding the root makes the walk treat it as already marked, which also stops further
		// checks of its own state.
		if (forceCreateRootBaseline) {
			UUID rootUUID = componentHandle.getItemId();
			componentsToBeBaselined.add(rootUUID);
		}

		getComponentsToBeBaselined(workspaceHandle, rootEntry, subcomponentMap, rtc, 
								componentsToBeBaselined);

		// With no forced root and no change anywhere in the hierarchy, nothing is created and the
		// caller gets null.
		if (componentsToBeBaselined.size() == 0) {
			// No component needs a new baseline
			return null;
		}

		// One pass over the in-workspace ids builds the handle array for the read-access check,
		// records the parents, and reports the components that will get new baselines.
		IComponentHandle[] allComponentHandles =
			new IComponentHandle[allComponentIds.size()];
		int nextIndex=0;
		for (UUID nextId:allComponentIds) {
			IComponentHandle nextComponent =
				(IComponentHandle)
					IComponent.ITEM_TYPE.createItemHandle(nextId, null);
			allComponentHandles[nextIndex++] = nextComponent;
			// nextId comes from the map's key set, so the lookup always finds a collection.
			if (subcomponentMap.get(nextId).size() > 0) {
				parentComponentIds.add(nextId);
			}
			if (componentsToBeBaselined.contains(nextId)) {
				componentsForBaselines.put(nextId, nextComponent);
			}
		}

		// Ensure ALL subcomponents are readable
		ReadAccessUtils.getFactory().
			getValidator(rtc).checkReadAccess(workspaceHandle,
				allComponentHandles);
		
		// Maps each in-workspace component id to the baseline that stands for it in the new
		// hierarchy: a freshly created one for marked components, otherwise its current basis.
		Map<UUID, Baseline> componentBaselineMap =
			new HashMap<UUID, Baseline>();

		for (UUID nextComponentId:allComponentIds) {
			IComponentHandle nextComponentHandle = 
				(IComponentHandle)
					IComponent.ITEM_TYPE.createItemHandle(nextComponentId, null);
			Baseline nextBaseline = null;
			if (componentsToBeBaselined.contains(nextComponentId)) {
                            ComponentEntry ce =
                                WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, nextComponentHandle, rtc);
				if (ce == null) {
					ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
				}
				// endOfEra is true, so each new baseline becomes its entry's basis immediately;
				// buildConfigurationForBaseline is false and read access is checked.
				nextBaseline =
						createBaseline(ce,
                                                               baselineName,
                                                               baselineComment,
                                                               true, false, true,
                                                               changeSetsClosed,
                                                               opKind,
                                                               rtc);
			}
			else {
				
				ComponentEntry nextComponentEntry =
                            WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, nextComponentHandle, rtc);
				if (nextComponentEntry != null) {
					nextBaseline = 
						rtc.fetchLatest(
								nextComponentEntry.getBasis());
				}
			}
			if (nextBaseline != null) {
				componentBaselineMap.put(nextComponentId, nextBaseline);
			}
		}

		// Hierarchy baselines are created only for parents that received a new baseline; unmarked
		// parents keep their basis and the hierarchy already recorded for it.
		for(UUID nextParentComponentId:parentComponentIds) {
			List<IBaselineHandle> subcomponentBaselines =
				new ArrayList<IBaselineHandle>();
				Baseline nextParentBaseline;
			if (componentsToBeBaselined.contains(nextParentComponentId)) {
				nextParentBaseline =
					componentBaselineMap.get(nextParentComponentId);
				// Children with no entry in componentBaselineMap, being absent from the workspace,
				// are left out of the parent's hierarchy.
				for (IComponentHandle nextComponentHandle:
							subcomponentMap.get(nextParentComponentId)) {
					Baseline nextSubBaseline =
						componentBaselineMap.get(nextComponentHandle.getItemId());
					if (nextSubBaseline != null) {
						subcomponentBaselines.add(nextSubBaseline);
					}
				}
				createHierarchyBaseline(rtc, nextParentBaseline,
						subcomponentBaselines);
			}
		}
		// The result is the root's entry in componentBaselineMap, or null if the root is not among
		// the mapped ids.
		return componentBaselineMap.get(componentHandle.getItemId());
	}
	
	/** Create a hierarchical baseline */
	public static Baseline createBaselineHierarchy(
			IWorkspaceHandle workspaceHandle, 
			IComponentHandle componentHandle, 
			String baselineName, String baselineComment, 
			WorkspaceRefreshParameter currentState,
			IRepositoryProgressMonitorHandle monitor,
			List<IChangeSet> changeSetsClosed,
			HistoricEntry.OperationKind opKind,
			ScmTransactionContext rtc,
			Map<UUID, IComponentHandle> componentsForBaselines)
	throws TeamRepositoryException {
		// Passes forceCreateRootBaseline as true, so the root gets a new baseline even when
		// unchanged, while subcomponents still get one only when changed or when a descendant
		// changed.
		return createBaselineHierarchyPrivate(workspaceHandle, componentHandle, 
					baselineName, baselineComment,
                                              changeSetsClosed, opKind, rtc,
                                              true, componentsForBaselines);
	}
		
        /**
         * Create a hierarchical baseline for multiple components, returning a collection of component baselines
         */
	public static Collection<IBaseline> createMultipleBaselineHierarchies(IWorkspaceHandle workspaceHandle,
			Collection<IComponentHandle> componentHandles, 
			String baselineName, String baselineComment, 
			WorkspaceRefreshParameter currentState,
			IRepositoryProgressMonitorHandle monitor,
			List<IChangeSet> changeSetsClosed,
			HistoricEntry.OperationKind opKind,
			ScmTransactionContext rtc,
			 Map<UUID, IComponentHandle> componentsForBaselines)
	        throws TeamRepositoryException {
            // Resolves entries for the given components and runs the hierarchical baseline-set
            // path with forced creation, so each given component gets a new baseline. The returned
            // collection holds only newly created baselines, in no particular order.
            Collection<ComponentEntry> componentEntries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, componentHandles, rtc);
            return createBaselinesForBaselineSetHierarchical(
                workspaceHandle, baselineName, baselineComment,
                true, changeSetsClosed, componentEntries,
                opKind,
                rtc, monitor, componentsForBaselines);
        }
	
	// Only important to detect whether any has subcomponents or not
	private static boolean anyComponentHasSubcomponents(
			IWorkspaceHandle workspaceHandle,
			Collection<ComponentEntry> entries,
			ScmTransactionContext rtc)
	throws TeamRepositoryException {
		// Stops at the first component that has subcomponents; an empty collection yields false.
		boolean hasSubcomponents = false;
		for (ComponentEntry entry:entries) {
			IComponentHandle component = entry.getComponent();
			if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, component, rtc)) {
				hasSubcomponents = true;
				break;
			}
		}
		return hasSubcomponents;
	}
	
	/** Create all required baselines for a baseline set */
	private static void createBaselinesForBaselineSetLegacy(String name,
			String comment,
			boolean createNewBaselines,
			boolean forceBaselineCreation,
			List<IChangeSet> changeSetsClosed,
			Collection<ComponentEntry> components,
			ScmTransactionContext rtc)
	
	throws TeamRepositoryException {
		// create a baseline for every component, or only for each component that has changed
		if (forceBaselineCreation) {
			// Forced mode baselines every given entry and ignores createNewBaselines. Example:
			// flags 3 sets both bits, and this branch runs.
			for (ComponentEntry componentEntry : components ) {
				createBaseline(componentEntry,
                                               name, comment, true, false, true,
                                               changeSetsClosed,
                                               HistoricEntry.OperationKind.CREATE_BASELINE_SET,
                                               rtc);
			}
			
		} else {
			// Without force and without createNewBaselines no baseline is created, and the set
			// reuses current bases. With createNewBaselines only entries whose history graph node
			// differs from their basis get a new baseline.
			if (createNewBaselines) {
				for (ComponentEntry componentEntry : components ) {
					
					Baseline basis = rtc.fetchLatest(componentEntry.getBasis());
										
					CompareAnswer compareAnswer =
						compareComponentEntryToBaseline(componentEntry,
										basis);
					if (compareAnswer != CA_SAME_CONFIGURATION) {
						createBaseline(componentEntry,
                                                               name, comment, true
                                                               , false,
                                                               true,
                                                               changeSetsClosed,
                                                               HistoricEntry.OperationKind.CREATE_BASELINE_SET,
                                                               rtc);
					}
				}
			}
		}
	}
	
	/**
	 * Baseline-set path for hierarchies: expands the given components into their full subcomponent
	 * hierarchy, checks read access on each member present in the workspace, and marks the
	 * components that need new baselines root by root. It then creates those baselines and links
	 * each new parent baseline to its children's bases. The new baselines are returned, and their
	 * components recorded in componentsForBaselines.
	 */
	private static Collection<IBaseline> createBaselinesForBaselineSetHierarchical(
			IWorkspaceHandle workspaceHandle,
			String name,
			String comment,
			boolean forceBaselineCreation,
			List<IChangeSet> changeSetsClosed,
			Collection<ComponentEntry> components,
			HistoricEntry.OperationKind opKind,
			ScmTransactionContext rtc,
			IRepositoryProgressMonitorHandle monitor,
			Map<UUID, IComponentHandle> componentsForBaselines)

	throws TeamRepositoryException {
		List<IComponentHandle> componentHandles=
			new ArrayList<IComponentHandle>();
		Set<UUID> componentsToBeBaselined =
			new HashSet<UUID>();
		Collection<IBaseline> returnBaselines = new ArrayList<IBaseline>();
		
		for (ComponentEntry ce : components ) {
			IComponentHandle componentHandle = ce.getComponent();
			componentHandles.add(componentHandle);
			// When baseline creation is forced, every given component
			// gets a new baseline
			if (forceBaselineCreation) {
				// Forced ids seed the marked set before the walk, which then also marks their
				// ancestors.
				componentsToBeBaselined.add(componentHandle.getItemId());
			}
                }
		
		// Compute the entire hierarchies so duplicate components
		// will be captured too.
		IComponentHierarchyResult rootSubcomponentResult =
			SubcomponentUtils.getComponentHierarchy(workspaceHandle, componentHandles,
                                                        rtc, monitor);

		// The flattened map holds every component reachable through the hierarchies, keyed by id,
		// so a component shared by several roots appears once.
		Map<UUID, IComponentHandle> flattenedComponentMap =
			rootSubcomponentResult.getFlattenedElementsMap();
   
                Collection<ComponentEntry> componentEntriesInWorkspace =
                    WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, flattenedComponentMap.values(), rtc);
		
		// The array is sized to the entries found in the workspace; hierarchy members outside it
		// are not checked.
		IComponentHandle[] componentsInWorkspace =
			new IComponentHandle[componentEntriesInWorkspace.size()];
		int nextIndex = 0;
		for (ComponentEntry componentEntry:componentEntriesInWorkspace) {
			componentsInWorkspace[nextIndex++] =
				componentEntry.getComponent();
		}
				
		// Ensure ALL subcomponents are readable
		ReadAccessUtils.getFactory().
			getValidator(rtc).checkReadAccess(workspaceHandle,
				componentsInWorkspace);

		Collection<IComponentHierarchyNode> rootNodes =
			rootSubcomponentResult.getRoots();
		Map<UUID, Collection<IComponentHandle>> rootSubcomponentMap =
			rootSubcomponentResult.getParentToChildrenMap();
		// Each root of the combined hierarchy is walked with the same marked set, so a component
		// marked under one root already counts as marked when another root reaches it.
		for (IComponentHierarchyNode nextRootNode:rootNodes) {
			IComponentHandle rootHandle = nextRootNode.getComponentHandle();
			ComponentEntry rootEntry =
				WorkspaceUtils.findComponentEntryForComponentInWorkspace(
					workspaceHandle, rootHandle, rtc);	
			// Collect the components of this hierarchy that need new baselines
			getComponentsToBeBaselined(workspaceHandle,
					rootEntry, rootSubcomponentMap, rtc, componentsToBeBaselined);
		}

		// Older clients may only create a baseline set that includes
		// every component of the workspace
		if (opKind.equals(HistoricEntry.OperationKind.CREATE_BASELINE_SET)
			&& !componentsToBeBaselined.isEmpty()) {
			// Applies only to baseline-set creation that yields at least one new baseline.
			// Example: the workspace has 5 components and 3 were given; 3 < 5 makes such a
			// client's request fail.
			if (CompatibilityUtil.isKnownPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_600)) {
                            Collection<IComponentHandle> allComponents = WorkspaceUtils.findComponentsInWorkspace(workspaceHandle, rtc);
                            if (components.size() < allComponents.size()) {
                                throw new TeamRepositoryException(Messages.getString("BaselineUtils.5"));
                            }
                        }
		}
		
		// Marked component id to its new baseline, used to find each parent baseline in the
		// hierarchy pass.
		Map<UUID, Baseline> componentIdToBaselineMap =
			new HashMap<UUID, Baseline>();

		// On second pass the components have to be baselined
		// The new baselines are used for building the subcomponent graph
		for (UUID nextId:componentsToBeBaselined){
			// Each marked component gets an end-of-era baseline, so createBaseline makes it the
			// entry's basis before the hierarchy pass reads bases.
			IComponentHandle componentHandle =
				(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(nextId, null);
			ComponentEntry componentEntry =
				WorkspaceUtils.findComponentEntryForComponentInWorkspace(
					workspaceHandle, componentHandle, rtc);
			Baseline newBaseline =
                            createBaseline(componentEntry, name, comment, true, false, true, changeSetsClosed, opKind, rtc);
			componentIdToBaselineMap.put(nextId, newBaseline);
			componentsForBaselines.put(nextId, componentHandle);
			returnBaselines.add(newBaseline);
		}

		// Add subcomponent baselines
		for (UUID nextId:componentsToBeBaselined){
			IComponentHandle componentHandle =
				(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(nextId, null);
			// The hierarchy is reread for each marked component to get its direct children.
			Map<UUID, Collection<IComponentHandle>> subcomponentMap =
				SubcomponentUtils.readSubcomponentHierarchyOf(workspaceHandle,
					componentHandle, rtc);
			Collection<IComponentHandle> nextChildren =
				subcomponentMap.get(nextId);
			// Marked components without children need no hierarchy baseline.
			if (nextChildren.size() > 0) {
				List<IBaselineHandle> subcomponentBaselines =
					new ArrayList<IBaselineHandle>();
				Baseline nextParentBaseline =
					componentIdToBaselineMap.get(nextId);
				for (IComponentHandle nextChildComponentHandle:nextChildren) {
					ComponentEntry nextChildComponentEntry =
                                            WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, nextChildComponentHandle, rtc);
					// Each child in the workspace contributes its current basis; for a child
					// marked above, createBaseline already made the new baseline that basis.
					// Children outside the workspace are skipped.
					if (nextChildComponentEntry != null) {
						Baseline nextSubBaseline =
							rtc.fetchLatest(
								nextChildComponentEntry.getBasis());
						subcomponentBaselines.add(nextSubBaseline);
					}
				}
				createHierarchyBaseline(rtc, nextParentBaseline,
						subcomponentBaselines);
			}
		}
		return returnBaselines;
	}
	
	/** Create a baseline set */
	public static BaselineSet createBaselineSet(IWorkspaceHandle workspaceHandle, 
			String name, String comment, int flags,
										List<IChangeSet> changeSetsClosed,
										Collection<ComponentEntry> components,
										ScmTransactionContext rtc,
										IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		// An empty component collection is rejected with a message naming the workspace.
		if (components.size() == 0)
			throw new TeamRepositoryException(
                                    NLS.bind(Messages.getString("BaselineUtils.1"), WorkspaceUtils.nameTag(workspaceHandle, rtc)));
		
		// Bit 1 asks for baselines of changed components, bit 2 forces a baseline for every given
		// component. Example: flags 2 gives createNewBaselines false and forceBaselineCreation
		// true; flags 0 only records current bases.
		boolean createNewBaselines = (flags & 1) != 0;
		boolean forceBaselineCreation = (flags & 2) != 0;
                
                if (createNewBaselines || forceBaselineCreation) {
			// If any given component has subcomponents the hierarchical path runs for all of them
			// with only the force flag; without force it still baselines changed components, so
			// bit 1 alone gives that result there. The map filled here is not used afterwards.
			if (anyComponentHasSubcomponents(workspaceHandle, components, rtc)) {
				Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<>();
                                createBaselinesForBaselineSetHierarchical(
                                    workspaceHandle, name, comment,
                                    forceBaselineCreation, changeSetsClosed, components,
                                    HistoricEntry.OperationKind.CREATE_BASELINE_SET,
                                    rtc, monitor, componentsForBaselines);
			}
			else {
				createBaselinesForBaselineSetLegacy(
					name, comment, createNewBaselines, forceBaselineCreation, changeSetsClosed, components, rtc);
			}
			
			// Refetch components so we pick up revised baselines
			components = rtc.fetchLatest(new ArrayList<ComponentEntry>(components));
		}
		
		// The set takes the bases of the entries, refetched above whenever baselines could have
		// been created, so new baselines are included and untouched components contribute their
		// existing basis.
		BaselineSet baselineSet = createEmptyBaselineSet(workspaceHandle, name, comment, rtc);
		
		ArrayList<BaselineHandle> baselinesToAdd =
                    new ArrayList<BaselineHandle>();
		for (ComponentEntry componentEntry : components) {
			baselinesToAdd.add((BaselineHandle) componentEntry.getBasis());
		}
		baselineSet.getBaselines().addAll(baselinesToAdd);
		return baselineSet;
	}
	
	/**
	 * Opaque comparison result; the private constructor limits values to the constants below, so
	 * results are compared by identity.
	 */
	public static class CompareAnswer {
		private CompareAnswer() {
			// Do nothing
		}
	}
	
	// No baseline for component is in the baseline set
	public static final CompareAnswer CA_NOT_PRESENT = new CompareAnswer();
	// The workspace component is the same as the baseline
	public static final CompareAnswer CA_SAME_CONFIGURATION = new CompareAnswer();
	// The workspace is a successor of baseline (i.e., more up to date)
	public static final CompareAnswer CA_WORKSPACE_ADDS_CHANGES = new CompareAnswer();
	// Don't know how closely ordered the two states are
	public static final CompareAnswer CA_UNKNOWN_DIFFERENCE = new CompareAnswer();
	
	/** Compare a component entry in a workspace to a baseline */
	public static CompareAnswer compareComponentEntryToBaseline(ComponentEntry componentEntry,
			Baseline baseline)
	throws TeamRepositoryException {

		// Both arguments must refer to the same component, otherwise IllegalArgumentException is
		// thrown.
		ComponentHandle component = (ComponentHandle) baseline.getComponent();
		if (!component.sameItemId(componentEntry.getComponent()))
			throw new IllegalArgumentException();
		
		String wkspcGraphNode = componentEntry.getHistoryGraphNode();
		String blGraphNode = baseline.getHistoryGraphNode();

		// Equal history graph node strings are the only test: equal gives CA_SAME_CONFIGURATION,
		// anything else CA_UNKNOWN_DIFFERENCE. CA_NOT_PRESENT and CA_WORKSPACE_ADDS_CHANGES are
		// not produced here.
		if (wkspcGraphNode.equals(blGraphNode)) {
			return CA_SAME_CONFIGURATION;
		}
	    	
		return CA_UNKNOWN_DIFFERENCE;
	  }
	  
	  /**
	   * Builds a baseline label for messages: a full Baseline is used as given, a plain handle is
	   * fetched, and if fetching throws any exception the item id is shown instead of the name.
	   */
	  public static String nameTag(BaselineHandle baselineHandle, ScmTransactionContext rtc) {
		  String msg = Messages.getString("BaselineUtils.2");
		  if (baselineHandle instanceof Baseline)
			  return NLS.bind(msg, ((Baseline)baselineHandle).getName());
		  try {
			  Baseline baseline = rtc.fetchLatest(baselineHandle);
			  return NLS.bind(msg, baseline.getName());
		  } catch (Exception e) {
			  return NLS.bind(msg, baselineHandle.getItemId());
		  }
	  }

	/**
	 * Compute the next 'maxid' value for the component from an AtomicInteger
	 * retrieved from the accelerated maxIdsCache.
	 */
	public static int computeMaxid(ComponentHandle componentHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
		// The transaction status ties the cache read and the cache update to the current
		// transaction.
		ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();
                // The baseline-id cache comes from the metadata provider registered for the scm
                // package; it maps a component id to an AtomicInteger holding the highest id
                // issued.
                ScmVerticalMetadataProvider2 mp = (ScmVerticalMetadataProvider2)
                rtc.service(IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.scm");
		ITransactionalCache<UUID, AtomicInteger, IServerQueryService> maxIdsCache =
				mp.getBaselineIdsCache();

		// The loop repeats only after a cancelled load; every other outcome returns or throws on
		// that pass.
		while (true) {
			// reload the maxid for the component and let the queryservice get fulfilled if the accelerated cache
			// is inaccessible; a cancelled load is retried
			Future<AtomicInteger> fv = maxIdsCache.get(componentHandle.getItemId(),
					rtc.service(IServerQueryService.class), txnStatus);
			AtomicInteger maxId;

			try {
				  maxId = fv.get();
			} catch (CancellationException e) {
			  continue;
			} catch (InterruptedException e) {
			 // Interruption is wrapped as is; for a failed load the underlying cause is wrapped
			 // rather than the ExecutionException.
			 throw new TeamRepositoryException(e);
			} catch (ExecutionException e) {
				throw new TeamRepositoryException(e.getCause());
			}

			// Maxid that will be returned is maxid +1 from the AtomicInteger
			int incrementAndGet = maxId.incrementAndGet();
			// replace the accelerated cache entry whether it was reloaded or not
			maxIdsCache.replaceInTxn(componentHandle.getItemId(), maxId, txnStatus);
			// Example: if the cache holds 41 for the component, the counter becomes 42, the entry
			// is replaced within the transaction, and 42 is returned as the new baseline id.
			return incrementAndGet; // return the maxid
		}
	}
	  
	  /** Make a workspace the owner of a baseline set */
	  public static BaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, 
			  IBaselineSetHandle baselineSet,
			  ScmTransactionContext rtc) throws TeamRepositoryException, PermissionDeniedException, PropertyConstraintException {

                // Read access is checked on the target workspace before the baseline set is
                // touched.
                ReadAccessUtils.getFactory().
                    getValidator(rtc).checkReadAccess(workspaceHandle);

		// The set is changed through a working copy, and that copy is what the method returns.
		BaselineSet copy =
			(BaselineSet) rtc.getWorkingCopy(rtc.fetchLatest(baselineSet));
		IWorkspaceHandle previousOwner = copy.getOwner();
		// Ownership counts as changed only when the item ids differ; this gates both notifications
		// below.
		boolean ownerChanged = !workspaceHandle.sameItemId(previousOwner);

		// A previous owner that no longer exists is tolerated: previous stays null and no removal
		// notification is sent.
		IWorkspace previous = null;
		try {
			previous = (IWorkspace) rtc.fetchLatest(previousOwner);
		} catch (ItemNotFoundException ex) {
		}

		copy.setOwner(workspaceHandle);
		ValidationUtils.checkPropertyConstraints(copy);

		IWorkspace workspace = (IWorkspace) rtc.fetchLatest(workspaceHandle);

		// Notifications go out only when ownership actually moves: removal to the old owner if it
		// is a stream, addition to the new owner if it is a stream. Reassigning to the same
		// workspace sends neither.
		if (ownerChanged && previous != null && previous.isStream()) {
			ScmChangeEventUtils.notifyPostRemoveBaselineSet(rtc, previous, copy);
		}
		if (ownerChanged && workspace.isStream()) {
			ScmChangeEventUtils.notifyPostAddBaselineSet(rtc, workspace, copy);
		}
		
		return copy;
	  }
	  
	  /** Get history of a baseline */
	  public static ChangeHistoryHandle getHistory(IBaselineHandle baseline, 
			  ScmTransactionContext rtc)
			  throws TeamRepositoryException {
		Baseline b = rtc.fetchLatest(baseline);
		return b.getHistory();
	  }
	  
	  /** Get history of the baseline for a component in a baseline set */
	  public static ChangeHistoryHandle getHistory(IBaselineSetHandle context,
			  IComponentHandle componentHandle,
			  ScmTransactionContext rtc)
		throws TeamRepositoryException {
		// Fetches every baseline of the set and returns the history of the first whose component
		// matches, or null when the set holds no baseline for that component.
		IBaselineSet bs = (IBaselineSet) rtc.fetchLatest(context);
		List<IBaselineHandle> baselines = bs.getBaselines();
		for (Item bl : FetchUtil.fetchAllLatest(baselines, rtc)) {
			Baseline b = (Baseline) bl;
			if (b.getComponent().sameItemId(componentHandle))
				return b.getHistory();
		}
		return null;
	  }
	  
	  public static BaselineSet createEmptyBaselineSet(IWorkspaceHandle workspaceHandle, String name, String comment, 
									ScmTransactionContext rtc) 
	  throws TeamRepositoryException {
		// The set starts without baselines; createBaselineSet adds them after this returns.
		BaselineSet baselineSet = ScmFactory.eINSTANCE.createBaselineSet();
		rtc.initAndAddNewItem(baselineSet);
		baselineSet.setRealName(name);
		baselineSet.setComment(comment);
		baselineSet.setOwner(workspaceHandle);
		baselineSet.setCreator(rtc.getLoggedInContributorHandle());
		baselineSet.setCreationDate(rtc.getTransactionTime());
		
		return baselineSet;
	  }
	  
	  /*
	   * A reduction keeps only what is needed about a baseline (its handle,
	   * component and history graph node) so the full items need not be kept.
	   */
	  /* used in the 'reductions' */
	  private static class BaselineReduction {
		  /**
		   * Filled only by the reduce methods below, which set all three fields together.
		   */
		  public IBaselineHandle baseline;
		  public IComponentHandle component;
		  public String historyGraphNode;
	  }
	   
	  /**
	   * Per-snapshot reduction: the snapshot handle plus reductions of only those baselines whose
	   * component was requested. Every query below scans that list.
	   */
	  @SuppressWarnings("unused") // reduction fields
	  public static class SnapshotReduction {
		  private IBaselineSetHandle snapshot;
		  private List<BaselineReduction> baselines;
		  
		  public IBaselineSetHandle getSnapshot() {
			  return snapshot;
		  }
		  
		  public Set<UUID> getBaselineIds() {
			  Set<UUID> result = new HashSet<UUID>();
			  for (BaselineReduction br : baselines) {
				  result.add(br.baseline.getItemId());
			  }
			  return result;
		  }

		  public Set<UUID> getComponentIds() {
			  Set<UUID> result = new HashSet<UUID>();
			  for (BaselineReduction br : baselines) {
				  result.add(br.component.getItemId());
			  }
			  return result;
		  }
		  
		  /**
		   * True when some kept baseline belongs to the component; relies on kept graph nodes
		   * being non-null.
		   */
		  public boolean referencesComponent(UUID componentId) {
			  if (getGraphNodeForComponentId(componentId) != null) {
				  return true;
			  }
			  return false;
		  }
		  
		  /**
		   * If a snapshot held two baselines of one component, the later one in the list wins
		   * here, while getGraphNodeForComponentId returns the first.
		   */
		  public Map<UUID, UUID> getBaselineIdsByComponentId() {
			  Map<UUID, UUID> result = new HashMap<UUID, UUID>();
			  for (BaselineReduction br : baselines) {
				  result.put(br.component.getItemId(), br.baseline.getItemId());
			  }
			  return result;
		  }
		  
		  public String getGraphNodeForComponentId(UUID componentId) {
			  for (BaselineReduction br : baselines) {
				  if (br.component.getItemId().equals(componentId)) {
					  return br.historyGraphNode;
				  }
			  }
			  return null;
		  }

	  }

	  /**
	   * Snapshot id to reduction; snapshots without any matching baseline are absent.
	   */
	  @SuppressWarnings("unused") // reduction field access
	  public static class SnapshotAnalysis {
		  private Map<UUID, SnapshotReduction> reductions;

		  /**
		   * Returns the map's key view, not a copy.
		   */
		  public Set<UUID> getSnapshotIds() {
			  return reductions.keySet();
		  }

		  public SnapshotReduction getAnalysisForSnapshot(UUID snapshotId) {
			  return reductions.get(snapshotId);
		  }

		  /**
		   * The new analysis shares the same SnapshotReduction objects, restricted to those that
		   * reference the component.
		   */
		  public SnapshotAnalysis getSubAnalysisReferencingComponent(UUID componentId) {
			  Map<UUID, SnapshotReduction> result = new HashMap<UUID, SnapshotReduction>();
			  for (SnapshotReduction sr : reductions.values()) {
				  if (sr.referencesComponent(componentId)) {
					  result.put(sr.snapshot.getItemId(), sr);
				  }
			  }
			  SnapshotAnalysis analysis = new SnapshotAnalysis();
			  analysis.reductions = result;
			  return analysis;
		  }
		  
		  public Map<UUID, String> getGraphNodesForComponent(UUID componentId) {
			  Map<UUID, String> result = new HashMap<UUID, String>();
			  for (SnapshotReduction sr : reductions.values()) {
				  if (sr.referencesComponent(componentId)) {
					  result.put(sr.snapshot.getItemId(), sr.getGraphNodeForComponentId(componentId));
				  }
			  }
			  
			  return result;
		  }
	  }
	  
	  /**
	   * Baseline id to reduction, filtered by component in the same way as the snapshot analysis.
	   */
	  @SuppressWarnings("unused") // reduction field access
	  public static class BaselineAnalysis {
		  private Map<UUID, BaselineReduction> reductions;

		  public Set<UUID> getBaselineIds() {
			  return reductions.keySet();
		  }
		  
		  public BaselineReduction getAnalysisForBaseline(UUID id) {
			  return reductions.get(id);
		  }

		  public BaselineAnalysis getBaselinesReferencingComponent(UUID componentId) {
			  Map<UUID, BaselineReduction> result = new HashMap<UUID, BaselineReduction>();
			  for (BaselineReduction br : reductions.values()) {
				  if (br.component.getItemId().equals(componentId)) {
					  result.put(br.baseline.getItemId(), br);
				  }
			  }
			  BaselineAnalysis analysis = new BaselineAnalysis();
			  analysis.reductions = result;
			  return analysis;
		  }

		  public Map<UUID, String> getGraphNodesForComponent(UUID componentId) {
			  Map<UUID, String> result = new HashMap<UUID, String>();
			  for (BaselineReduction br : reductions.values()) {
				  if (br.component.getItemId().equals(componentId)) {
					  result.put(br.baseline.getItemId(), br.historyGraphNode);
				  }
			  }
			  return result;
		  }
	  }
	  
	  /**
	   * Fetches snapshots in chunks of at most 2048 handles and, inside each snapshot, its
	   * baselines in chunks of 2048, keeping only baselines whose component is in componentIds.
	   * Example: 5000 snapshot handles are fetched as 2048, 2048 and 904. A snapshot with no
	   * matching baseline is dropped; an empty universe yields an empty analysis.
	   */
	  @SuppressWarnings("unused") // reduction field access
	  public static SnapshotAnalysis reduceSnapshotsWhichContainComponents(
			List<IBaselineSetHandle> universe,
			Set<UUID> componentIds, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		  int size = universe.size();
		  int left = size;
		  int from = 0;
		  Map<UUID, SnapshotReduction> reductions =
			  new HashMap<UUID, SnapshotReduction>(universe.size());
		  // left counts handles not yet fetched and from marks the start of the next sublist, so
		  // subList(from, from + toFetch) stays within bounds.
		  while (left != 0) {
			  final int maxFetchSize = 2048;
			  int toFetch = Math.min(maxFetchSize, left);
                          List<BaselineSet> snapshots = rtc.fetchLatest(universe.subList(from, from + toFetch));
			  for (BaselineSet snapshot : snapshots) {
				  List<IBaselineHandle> baselines = snapshot.getBaselines();
				  int size2 = baselines.size();
				  int left2 = size2;
				  int from2 = 0;
				  List<BaselineReduction> baselineRedux = new ArrayList<BaselineReduction>();
				  while (left2 != 0) {
					  int toFetch2 = Math.min(maxFetchSize, left2);
					  List<Baseline> fullBaselines = rtc.fetchLatest(baselines.subList(from2, from2 + toFetch2));
					  for (Baseline full : fullBaselines) {
						  if (componentIds.contains(full.getComponent().getItemId())) {
							  BaselineReduction bl = new BaselineReduction();
							  bl.baseline = (IBaselineHandle)full.getItemHandle();
							  bl.component = full.getComponent();
							  bl.historyGraphNode = full.getHistoryGraphNode();
							  baselineRedux.add(bl);
						  }
					  }
					  left2 -= toFetch2;
					  from2 += toFetch2;
				  }
				  if (!baselineRedux.isEmpty()) {
					  SnapshotReduction sr = new SnapshotReduction();
					  sr.baselines = baselineRedux;
					  sr.snapshot = (IBaselineSetHandle) snapshot.getItemHandle();
					  reductions.put(snapshot.getItemId(), sr);
				  }
				  
			  }
			  left -= toFetch;
			  from += toFetch;
		  }

		  SnapshotAnalysis result = new SnapshotAnalysis();
		  result.reductions = reductions;
		  
		  return result;
	  }
	  
	  /**
	   * Same chunking as the snapshot reduction, over a flat baseline list. Non-matching baselines
	   * are dropped, and results are keyed by baseline id, so duplicates in the universe collapse
	   * into one entry.
	   */
	  @SuppressWarnings("unused") // reduction field access
	  public static BaselineAnalysis reduceBaselinesWhichContainComponents(
			List<IBaselineHandle> universe, Set<UUID> componentIds,
			ScmTransactionContext rtc)
			throws TeamRepositoryException {
		  int size = universe.size();
		  int left = size;
		  int from = 0;
		  Map<UUID, BaselineReduction> reductions =
			  new HashMap<UUID, BaselineReduction>(universe.size());
		  while (left != 0) {
			  final int maxFetchSize = 2048;
			  int toFetch = Math.min(maxFetchSize, left);
			  List<Baseline> baselines =
				  rtc.fetchLatest(universe.subList(from, from + toFetch));
			  for (Baseline baseline : baselines) {
					  if (componentIds.contains(baseline.getComponent().getItemId())) {
						  BaselineReduction bl = new BaselineReduction();
						  bl.baseline = (IBaselineHandle)baseline.getItemHandle();
						  bl.component = baseline.getComponent();
						  bl.historyGraphNode = baseline.getHistoryGraphNode();
						  reductions.put(baseline.getItemId(), bl);
					  }
			  }
			  left -= toFetch;
			  from += toFetch;
		  }
		  
		  BaselineAnalysis result = new BaselineAnalysis();
		  result.reductions = reductions;
		  return result;
	  }
	  
	  /**
	   * Returns the full Baseline of the first baseline in the set whose component matches, typed
	   * as a handle, or null if the set has none for it.
	   */
	  public static IBaselineHandle getBaselineForComponent(
			  IBaselineSetHandle baselineSet, IComponentHandle componentHandle,
			  ScmTransactionContext rtc)
			  throws TeamRepositoryException {
		  IBaselineSet bs = (IBaselineSet) rtc.fetchLatest(baselineSet);
		  List<IBaselineHandle> baselines = bs.getBaselines();
		  for (Item bl : FetchUtil.fetchAllLatest(baselines, rtc)) {
			  Baseline b = (Baseline) bl;
			  if (b.getComponent().sameItemId(componentHandle)) {
				  return b;
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * Fetches all the subcomponent baselines in the hierarchy into subbaselinesMap
	   */
	  private static void getAllBaselinesInHierarchyRecursive(ScmTransactionContext rtc,
			  IBaseline baselineRoot, Map<UUID, Collection<IBaseline>> subbaselinesMap)
			  throws TeamRepositoryException {
		  
		  // The root is recorded before its children are visited, so a path back to an already
		  // recorded baseline stops there instead of recursing forever, and a baseline shared by
		  // several parents is expanded once.
		  List<IBaseline> subcomponentBaselines =
                      getSubcomponentBaselines(rtc, baselineRoot);
		  subbaselinesMap.put(baselineRoot.getItemId(), subcomponentBaselines);
		  
		  for (IBaseline nextSubcomponentBaseline:subcomponentBaselines) {
			  UUID nextUuid = nextSubcomponentBaseline.getItemId();
			  if (subbaselinesMap.containsKey(nextUuid)) {
				  continue;
			  }

			  getAllBaselinesInHierarchyRecursive(rtc,
					  nextSubcomponentBaseline, subbaselinesMap);
		  }
	  }
	  
	  
	  /**
	   * Fetches all the subcomponent baselines in the hierarchy and returns them as a tree
	   */
	  public static IBaselineHierarchyResult getBaselineHierarchy(ScmTransactionContext rtc, IBaselineHandle baselineHandle, IRepositoryProgressMonitorHandle repoMonitor)
	  throws TeamRepositoryException {
		  // Maps each baseline id in the hierarchy to its direct subcomponent baselines; leaf
		  // baselines map to empty lists.
		  Map<UUID, Collection<IBaseline>> subcomponentStructure =
			  new HashMap<UUID, Collection<IBaseline>>();

		  IBaseline rootBaseline = (IBaseline) rtc.fetchLatest(baselineHandle);
		  getAllBaselinesInHierarchyRecursive(rtc, rootBaseline, subcomponentStructure);
		  Set<UUID> visited = Collections.emptySet();
		  List<UUID> ancestorPath = Collections.emptyList();
		  // Tree building starts at the root with no parent, an empty ancestor path and visited
		  // set, and the cycle marker set to Integer.MAX_VALUE.
		  int[] topOfCycleResult = {Integer.MAX_VALUE};
		   IBaselineHierarchyNode rootNode =
		   (IBaselineHierarchyNode) (Object)
			SubcomponentCommonUtils.createHierarchyNode(null, rootBaseline, ancestorPath,
				subcomponentStructure, visited, topOfCycleResult);
		   BaselineHierarchyResult result = ScmDtoFactory.eINSTANCE.createBaselineHierarchyResult();
		   result.setRoot(rootNode);
		   return result;
	  }
}
