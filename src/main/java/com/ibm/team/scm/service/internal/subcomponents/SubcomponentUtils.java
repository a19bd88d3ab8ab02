package com.ibm.team.scm.service.internal.subcomponents;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Service utility for dealing with subcomponent information.
 */
public final class SubcomponentUtils {

	private enum UpdateReason {
		CheckIn, Merge
	}

	private static final String CHARSET_NAME = "US-ASCII"; //$NON-NLS-1$

	private SubcomponentUtils() {
		// Prevents utility class from being instantiated
		throw new RuntimeException(new StringBuilder().append("Do not create instances of ").append(getClass().getName()).toString()); //$NON-NLS-1$
	}

	/**
	 * Returns the subcomponent hierarchy present in the workspace for the given
	 * components. If <code>parentComponents</code> is null or empty, the hierarchy
	 * for all components present in the workspace will be returned. Otherwise the
	 * hierarchy for only the given set of components will be returned.
	 */
	public static IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace, Collection<? extends IComponentHandle> parentComponents,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new IllegalArgumentException("workspace is required"); //$NON-NLS-1$
		}
		if (rtc == null) {
			throw new IllegalArgumentException("rtc is required"); //$NON-NLS-1$
		}

		Collection<IComponentHandle> toRead;
		// A non-empty collection is used as given, without the read access filter applied to the
		// full workspace list below.
		if (parentComponents != null && !parentComponents.isEmpty()) {
			toRead = (Collection<IComponentHandle>)parentComponents;
		} else {
			toRead = NewCollection.arrayList();
			final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
				@Override
				public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
					// Components the caller may not read are left out of the starting set entirely
					// rather than failing the request.
					if (validator.validateManagedItem(component)) {
						toRead.add(wce.getComponent());
					}
					return true; // continue to the next item
				}
			});
		}

		Map<UUID, IComponentHandle> componentMap = NewCollection.hashMap();
		Map<UUID, Collection<IComponentHandle>> subcomponentStructure = NewCollection.hashMap();
		readSubcomponents(workspace, toRead, rtc, repoMonitor, componentMap, subcomponentStructure);

		// Now collect the roots
		Collection<UUID> roots = SubcomponentCommonUtils.determineRoots(subcomponentStructure);

		// Collect the results
		IComponentHierarchyResult result = ScmDtoFactory.eINSTANCE.createComponentHierarchyResult();
		Collection<IComponentHierarchyNode> rootNodes = result.getRoots();
		// Each root starts with empty visited and ancestor sets; the one-element array lets the
		// node builder report the top of any cycle back out.
		for (UUID root: roots) {
			Set<UUID> visited = Collections.emptySet();
			List<UUID> ancestorPath = Collections.emptyList();
			int[] topOfCycleResult = {Integer.MAX_VALUE};
			IComponentHierarchyNode rootNode = (IComponentHierarchyNode)SubcomponentCommonUtils.createHierarchyNode(workspace, componentMap.get(root), ancestorPath, subcomponentStructure, visited, topOfCycleResult);
			rootNodes.add(rootNode);
		}

		return result;
	}

	/**
	 * Updates the subcomponent data in a workspace and commits the change.
	 */
	public static IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        Collection<IComponentHandle> subcomponentsToAdd, Collection<IComponentHandle> subcomponentsToRemove,
	        IChangeSetHandle requestedChangeSet, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
	        throws TeamRepositoryException {
		if (rtc == null) {
			throw new IllegalArgumentException("rtc is required"); //$NON-NLS-1$
		}

		// An id present in both collections is rejected because the removal would silently cancel
		// the addition.
		if (subcomponentsToAdd != null && subcomponentsToRemove != null) {
			// Test for no component in both sets!
			Collection<IComponentHandle> overlapTest = new HashSet<IComponentHandle>(subcomponentsToAdd);
			overlapTest.retainAll(subcomponentsToRemove);
			if (!overlapTest.isEmpty()) {
				throw new IllegalArgumentException("Cannot add and remove same component"); //$NON-NLS-1$
			}
		}

		/*
		 * Verify that the user owns the workspace or is an administrator.
		 */
		assertWorkspaceOwnershipOrAdmin(workspace, rtc);

		ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
		IContentProvider provider = registry.getContentProvider();

		IVersionable infoFile = getDataFile(workspace, parentComponent, rtc, repoMonitor);

		final Collection<IComponentHandle> originalSubcomponents;
		final Map<UUID, IComponentHandle> updatedComponents;

		// A missing data file is created in the component root with a fixed item id derived from
		// the parent component, so later lookups by id find it.
		if (infoFile == null) {
			// Create data file
			originalSubcomponents = Collections.emptySet();
			// The original set is empty here, so updateComponents keeps only the additions, and
			// removals have no effect.
			IComponent component = rtc.fetchLatest(parentComponent);
			IFolderHandle rootFolder = component.getRootFolder();
			updatedComponents = updateComponents(Collections.<IComponentHandle>emptySet(), subcomponentsToAdd, subcomponentsToRemove);
			byte[] updatedValue = createContentValue(updatedComponents.keySet());
			infoFile = provider.createFile(SubcomponentCommonUtils.infoFileName(), rootFolder,
			        CHARSET_NAME, SubcomponentCommonUtils.contentType(), updatedValue);

			UUID fileId = SubcomponentCommonUtils.getDataFileID(parentComponent);

			((ItemHandle) infoFile).setItemId(fileId);
		} else {
			// Update existing data file
			originalSubcomponents = readSubcomponentsUnverified(workspace, parentComponent, rtc, repoMonitor);
			// Additions are applied before removals, though overlap was already rejected above.
			updatedComponents = updateComponents(originalSubcomponents, subcomponentsToAdd, subcomponentsToRemove);
			byte[] updatedValue = createContentValue(updatedComponents.keySet());
			infoFile = provider.updateContent(infoFile, CHARSET_NAME, updatedValue);
		}

		IChangeSetHandle changeSet = null;
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		// A commit happens only when the set of ids actually changes; adding an existing child or
		// removing an absent one leaves the workspace untouched and reports no affected change
		// set.
		if (!sameComponents(originalSubcomponents, updatedComponents.values())) {
			rtc.checkCancelled(repoMonitor);
			changeSet = getBestChangeSet(workspace, parentComponent, requestedChangeSet, UpdateReason.CheckIn, rtc, repoMonitor);
			updateReport = doCommit(workspace, infoFile, changeSet, rtc, repoMonitor);
		}

		ComponentHierarchyUpdateResult result = ScmDtoFactory.eINSTANCE
		        .createComponentHierarchyUpdateResult();
		if (changeSet != null) {
			result.setAffectedChangeSet(changeSet);
		}
		result.getUpdatedChildren().addAll(updatedComponents.values());
		result.setReport(updateReport);
		return result;
	}

	/**
	 * Returns true if and only if the given components represent the same set of
	 * components regardless of order.
	 * 
	 * @param before the list of subcomponents before an update
	 * @param after the list of subcomponents after an update
	 * @return true if and only if the given two sets of components identify the same
	 *         set of components regardless of order.
	 */
	private static boolean sameComponents(Collection<IComponentHandle> before, Collection<IComponentHandle> after) {
		return ConfigUtil.getItemIds(before).equals(ConfigUtil.getItemIds(after));
	}

	/**
	 * Returns a change set to receive a subcomponent data file update for the
	 * parentComponent in the workspace.
	 * 
	 * The selection of the target change set is done by the following selection
	 * rules:
	 * <ol>
	 * <li>An active change set of the component which contains the
	 * subcomponent data file, if any is identified. The first one found is
	 * accepted.
	 * <li>If not found, the parentComponent's current change set is returned
	 * <li>If there is no current change set, a new one is created and returned
	 * </ol>
	 * 
	 * @param workspace          the workspace in which the component is to be found
	 * @param parentComponent    the component for which the subcomponent data file
	 *                           is being updated
	 * @param preferredChangeSet the preferred change set on which to place the
	 *                           change set <code>null</code> if none supplied
	 * @param reason             the reason why the result of this method is being
	 *                           used
	 * @param rtc                the transaction context
	 * @param repoMonitor        the monitor to check for cancellation
	 * @return the change set to append a subcomponent data file update on behalf of
	 *         the update request
	 * @throws TeamRepositoryException if an error occurs
	 */
	private static IChangeSetHandle getBestChangeSet(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        IChangeSetHandle preferredChangeSet, UpdateReason reason, ScmTransactionContext rtc,
	        IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, parentComponent, rtc);
		// Throws when the component is absent from the workspace, so entry is not null past this
		// point.
		if (entry == null) {
			ComponentUtils.throwNotInWorkspaceException(parentComponent, rtc);
		}
		// A caller-supplied change set always wins; the active change set scan and the current
		// change set are only fallbacks.
		IChangeSetHandle best = preferredChangeSet;
		if (best == null) {
			// Now scan the active change sets for any existing change set
			// which contains the data file
			UUID dataFileId = SubcomponentCommonUtils.getDataFileID(parentComponent);
			String node = WorkspaceUtils.getHistoryGraphNode(workspace, parentComponent, rtc);
			ChangeSet[] activeChangeSets = ScmServiceInternal.internalRetrieveActiveChangeSets(node, rtc);
			// The first active change set that already touches the data file is reused so all
			// edits to the file gather in one change set; the labelled break stops both loops at
			// that first match.
			scan: for (IChangeSet cs: activeChangeSets) {
				Collection<? extends IChange> changes = cs.changes();
				for (IChange c: changes) {
					if (c.item().getItemId().equals(dataFileId)) {
						best = cs;
						break scan;
					}
				}
			}
		}

		// Having found no produced change set, get the current change set from entry
		if (best == null) {
			best = entry.getCurrentChangeSet();
		}

		// Ensure that we own the current/new change set on the target component
		acquireLocks(workspace, parentComponent, best, rtc);

		// Raw change set has been found. If it is null then we need to create one.
		if (best == null) {
			// A new change set is created only when no preferred, active or current change set
			// exists; its comment depends on whether this is a check-in or a merge.
			CreateChangeSetOperation createCsOp = new CreateChangeSetOperation(
			        entry.getWorkspace(), entry.getComponent(), getNewChangeSetComment(reason),
			        true, HistoricEntry.OperationKind.COMMIT_SUBCOMPONENT_DATA, rtc);
			best = (IChangeSetHandle)((WorkspaceItemResult)createCsOp.run(repoMonitor)).getItem();
		}
		return best;
	}

	private static String getNewChangeSetComment(UpdateReason reason) {
		switch (reason) {
		case CheckIn:
			return Messages.SubcomponentUtils_SubcomponentChangeComment;
		case Merge:
			return Messages.SubcomponentUtils_DefaultMergeComment;
		default:
			throw new RuntimeException(new StringBuilder().append("Unexpected update reason: ").append(reason).toString()); //$NON-NLS-1$
		}
	}

	private static IVersionable mergeSubcomponentData(IVersionableHandle commonAncestorStateHandle,
	        IVersionableHandle selectedStateHandle, IVersionableHandle proposedStateHandle,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
		IContentProvider provider = registry.getContentProvider();

		// Read selected contributor's value
		IVersionable selectedState = rtc.scmItemService().fetchStateTrusted(selectedStateHandle, IScmItemService.COMPLETE);
		IVersionedContent selectedContent = provider.getContent(selectedState);
		byte[] data = readContent(selectedStateHandle, selectedContent, rtc);
		Collection<UUID> selectedComponents = asIds(SubcomponentCommonUtils.readSubcomponentData(data));

		// Read proposed contributor's value
		IVersionable proposedState = rtc.scmItemService().fetchStateTrusted(proposedStateHandle, IScmItemService.COMPLETE);
		IVersionedContent proposedContent = provider.getContent(proposedState);
		data = readContent(proposedStateHandle, proposedContent, rtc);
		Collection<UUID> proposedComponents = asIds(SubcomponentCommonUtils.readSubcomponentData(data));

		Collection<UUID> mergedComponents = new HashSet<UUID>(selectedComponents);
		mergedComponents.addAll(proposedComponents);

		// If there was a common ancestor handle, compare the resolved
		// components with the ancestor and remove any components that were deleted
		if (commonAncestorStateHandle != null) {
			IVersionable commonAncestorState = rtc.scmItemService().fetchStateTrusted(commonAncestorStateHandle, IScmItemService.COMPLETE);
			IVersionedContent commonAncestorContent = provider.getContent(commonAncestorState);
			data = readContent(commonAncestorStateHandle, commonAncestorContent, rtc);
			Collection<UUID> commonAncestorComponents = asIds(SubcomponentCommonUtils.readSubcomponentData(data));
			// Three-way merge of id sets: start from the union of both sides, then drop any id
			// present in the ancestor but missing from either side. Example: ancestor {A,B},
			// selected {A,C}, proposed {A,B,D} gives union {A,B,C,D}, B was removed by selected,
			// result {A,C,D}.
			Collection<UUID> removedSelected = new HashSet<UUID>(commonAncestorComponents);
			Collection<UUID> removedProposed = new HashSet<UUID>(commonAncestorComponents);
			removedSelected.removeAll(selectedComponents);
			removedProposed.removeAll(proposedComponents);
			mergedComponents.removeAll(removedSelected);
			mergedComponents.removeAll(removedProposed);
		}

		// Merge proposed contributor's content with our own
		byte[] updatedValue = createContentValue(mergedComponents);
		// The merged content is written as a new state of the selected contributor's file, so the
		// result keeps that item id.
		return provider.updateContent(selectedState, CHARSET_NAME, updatedValue);
	}

	public static Map<UUID, Collection<IComponentHandle>> readSubcomponentHierarchyOf(IWorkspaceHandle workspace, IComponentHandle rootComponent,
	        ScmTransactionContext rtc) throws TeamRepositoryException {
		Queue<UUID> componentsToRead = new ArrayDeque<UUID>();
		componentsToRead.add(rootComponent.getItemId());

		Map<UUID, Collection<IComponentHandle>> result = new HashMap<UUID, Collection<IComponentHandle>>();
		Map<UUID, IComponentHandle> componentsById = new HashMap<UUID, IComponentHandle>();

		while (!componentsToRead.isEmpty()) {
			UUID component = componentsToRead.remove();
			// Ids already read are skipped, so a cycle in the subcomponent graph ends the walk
			// instead of looping.
			if (result.containsKey(component)) {
				continue;
			}

			Collection<IComponentHandle> subcomponents =
			        readSubcomponents(workspace, (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(component, null), rtc, null);
			addToComponentsById(componentsById, subcomponents);
			Collection<UUID> subcomponentIds = asIds(subcomponents);
			// Every child id was just added to the map from the same read, so the lookup cannot
			// miss here.
			result.put(component, componentsForIds(componentsById, subcomponentIds));
			componentsToRead.addAll(subcomponentIds);
		}

		return result;
	}

	public static AbstractScmService.IScmTransactionContextRunnable resolveIfSubcomponentDataFile(final IWorkspaceHandle workspace,
	        final IItemConflictReport conflict, final UpdateReport acceptUpdateReport, ScmTransactionContext rtc)
	        throws TeamRepositoryException {
		// See if it is one of the two conflict states and in that case, handle processing of it ourselves
		IComponentHandle component = conflict.getComponent();
		UUID dataFileId = SubcomponentCommonUtils.getDataFileID(component);
		final IVersionableHandle commonAncestorStateHandle = conflict.getCommonAncestorState();
		final IVersionableHandle selectedStateHandle = conflict.getSelectedContributorState();
		final IVersionableHandle proposedStateHandle = conflict.getProposedContributorState();
		// The proposed state is preferred for identification; the selected state is used only when
		// the proposed side no longer has the item.
		IVersionableHandle handle = proposedStateHandle == null ? selectedStateHandle : proposedStateHandle;

		// Cannot resolve a conflict where neither state exists
		if (handle == null) {
			return null;
		}

		// The item id match is the fast path; a different id with the same file name still
		// qualifies, so a user file that happens to share the name is caught and handled below.
		if (!handle.getItemId().equals(dataFileId)) {
			// At least check the name of the file to see whether or not it might be of interest.
			IVersionable item = rtc.scmItemService().fetchStateTrusted(handle, IScmItemService.COMPLETE);
			String itemName = item.getName();
			if (!itemName.equals(SubcomponentCommonUtils.infoFileName())) {
				return null;
			}
		}

		return new AbstractScmService.IScmTransactionContextRunnable<Object>() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
			        throws TeamRepositoryException {
				IChangeSetHandle cset = getBestChangeSet(workspace, conflict.getComponent(), null, UpdateReason.Merge, rtc, monitorHandle);
				ICommitParameter instruction = ICommitParameter.FACTORY.create(cset);

				IVersionable resolutionItem;
				// Only when both sides have the file is a content merge needed; otherwise the item
				// was removed on one side.
				if (selectedStateHandle != null && proposedStateHandle != null) {
					// Have to file merge:
					resolutionItem = mergeSubcomponentData(commonAncestorStateHandle, selectedStateHandle, proposedStateHandle, rtc, monitorHandle);
				} else {
					// A null resolution item means nothing is saved; the commit may still delete a
					// misnamed file and record merge markings.
					resolutionItem = null;
					// Here the selected side lacks the file but the proposed side has a same-named
					// file with a foreign id; it is marked as merged without being saved, and the
					// predecessor info keeps it from being dropped later as unmodified.
					if (proposedStateHandle != null && // Target was removed
					        !dataFileId.equals(proposedStateHandle.getItemId())) {
						// Not our internal subcomponent data file - it is a user file with the same name
						// which we must ignore but still mark as merged
						instruction.addItemToMarkAsMerged(proposedStateHandle);
						// Since we are marking it on the target as being merged, we need to indicate
						// that we have a successor and hence that it must survive a merge even if
						// not modified.
						PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
						info.setItemId(conflict.item().getItemId());
						info.setPredecessor(selectedStateHandle);
						info.setMergePredecessor(proposedStateHandle);
						instruction.addPredecessorInformation(info);
					}
				}
				doCommit(instruction, workspace, resolutionItem, conflict, cset, acceptUpdateReport, rtc, monitorHandle);

				return null;
			}
		};
	}

	public static boolean componentHasSubcomponents(IWorkspaceHandle workspaceHandle, IComponentHandle component, ScmTransactionContext rtc)
	        throws TeamRepositoryException {
		boolean result;
		try {
			// Only children the caller can read are counted, so a component whose every child is
			// unreadable reports false.
			Collection<IComponentHandle> subcomponents = readSubcomponents(workspaceHandle, component, rtc, null);
			result = !subcomponents.isEmpty();
		} catch (ComponentNotInWorkspaceException e) {
			// Component not in workspace - assume no subcomponents
			result = false;
		}
		return result;
	}

	public static boolean hasSubcomponentFile(IWorkspaceHandle workspace, IComponentHandle component,
	        List<? extends IVersionableHandle> toCheck, ScmTransactionContext rtc) throws TeamRepositoryException {
		UUID dataFileID = SubcomponentCommonUtils.getDataFileID(component);
		for (IVersionableHandle v: toCheck) {
			if (v.getItemId().equals(dataFileID)) {
				return true;
			}
		}
		return false;
	}

	// Utilities

	private static Collection<IComponentHandle> readSubcomponents(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		Collection<IComponentHandle> unverifiedResult = readSubcomponentsUnverified(workspace, parentComponent, rtc, repoMonitor);
		Collection<IComponentHandle> result = NewCollection.arrayList(unverifiedResult.size());

		// Verify that we have read access to each sub-component
		for (IComponentHandle component: unverifiedResult) {
			try {
				// fetchLatest will apply the READ component ACLs on the component
				rtc.fetchLatest(component);
				result.add(component);
			} catch (TeamRepositoryException e) {
				// User cannot read the component. Don't return it because
				// only authorized information should be returned.
			}
		}

		return result;
	}

	private static Collection<IComponentHandle> readSubcomponentsUnverified(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		try {
			IVersionable infoFile = getDataFile(workspace, parentComponent, rtc, repoMonitor);
			if (infoFile == null) {
				return Collections.emptySet();
			}
			IVersionedContent infoContent = getContent(infoFile);
			byte[] data = readContent(infoFile, infoContent, rtc);
			return SubcomponentCommonUtils.readSubcomponentData(data);
		} catch (PermissionDeniedException e) {
			// TODO - permission issues on first read almost certainly because we are not in the workspace.
			return Collections.emptySet();
		}
	}

	private static IVersionable getDataFile(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, parentComponent, rtc);
		// A component not in the workspace has no data file and reads as having no subcomponents.
		if (entry == null) {
			return null;
		}

		ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
		IContentProvider provider = registry.getContentProvider();

		// Determine and retrieve the subcomponent data file state
		UUID fileId = SubcomponentCommonUtils.getDataFileID(parentComponent);
		if (fileId == null) {
			return null;
		}
		IVersionableHandle handle = provider.createHandle(fileId, null);
		if (handle == null) {
			return null;
		}
		// Asks for the data file's selected state in the component's configuration; a missing
		// selection or null state means the file does not exist there.
		Map<UUID, StateSelection> stateSelections = rtc.retrieveStateSelections(
		        rtc.getConfigForComponentEntry(entry), Collections.<IVersionableHandle>singleton(handle), null,
		        2);
		StateSelection selection = stateSelections.get(handle.getItemId());
		if (selection == null) {
			return null;
		}
		UUID state = selection.getState();
		if (state == null) {
			return null;
		}
		handle = provider.createHandle(handle.getItemId(), state);
		IScmItemService itemService = rtc.service(IScmItemService.class);
		// Unlike the merge path, this fetch goes through the normal item service rather than the
		// trusted fetch.
		return itemService.fetchState(handle, IScmItemService.COMPLETE);
	}

	private static void acquireLocks(IWorkspaceHandle workspace, IComponentHandle parentComponent,
	        IChangeSetHandle changeSet, ScmTransactionContext rtc) throws TeamRepositoryException {
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = NewCollection.hashMap();
		toLock.put(workspace, Collections.singleton(parentComponent));

		rtc.lock(Collections.singleton(workspace),
		        toLock,
		        null,
		        changeSet == null ? null : Collections.singleton(changeSet),
		        null, null);
	}

	private static UpdateReport doCommit(IWorkspaceHandle workspace, IVersionable infoFile, IChangeSetHandle changeSet,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

		// Commit the change
		return doCommit(workspace, infoFile, null, changeSet, null, rtc, repoMonitor);
	}

	private static UpdateReport doCommit(IWorkspaceHandle workspace,
	        IVersionable infoFile,
	        IItemConflictReport conflict,
	        IChangeSetHandle changeSet,
	        UpdateReport originalUpdateReport,
	        ScmTransactionContext rtc,
	        IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		ICommitParameter instruction = ICommitParameter.FACTORY.create(changeSet);
		return doCommit(instruction, workspace, infoFile, conflict, changeSet, originalUpdateReport, rtc, repoMonitor);
	}

	private static UpdateReport doCommit(ICommitParameter instruction,
	        IWorkspaceHandle workspace,
	        IVersionable infoFile,
	        IItemConflictReport conflict,
	        IChangeSetHandle changeSet,
	        UpdateReport originalUpdateReport,
	        ScmTransactionContext rtc,
	        IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

		// Commit the change
		ICommitParameter[] instructions = new ICommitParameter [] {instruction};

		if (infoFile != null) {
			instruction.addItemToSave(infoFile);

			if (conflict != null) {
				IVersionableHandle selectedStateHandle;
				selectedStateHandle = conflict.getOriginalSelectedContributorState();
				IVersionableHandle proposedStateHandle;
				proposedStateHandle = conflict.getProposedContributorState();

				// Since we are marking it on the target as being merged, we need to indicate
				// that we have a successor and hence that it must survive a merge even if
				// not modified.
				PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
				info.setItemId(conflict.item().getItemId());
				info.setPredecessor(selectedStateHandle);
				info.setMergePredecessor(proposedStateHandle);
				instruction.addPredecessorInformation(info);
			}
		}

		// A file with the subcomponent data file's name but a different item id
		// is deleted as part of the same commit.
		IVersionableHandle infoFileByName = getSubcomponentFileByName(workspace, changeSet, rtc, repoMonitor);
		// The expected id comes from the change set's component, which may differ from the
		// component of the caller's arguments only if the change set belongs elsewhere.
		UUID infoFileId = SubcomponentCommonUtils.getDataFileID(rtc.fetchLatest(changeSet).getComponent());
		if (infoFileByName != null && !infoFileByName.getItemId().equals(infoFileId)) {
			instruction.addItemToDelete(infoFileByName);
		}

		return performCommit(workspace, conflict, originalUpdateReport, rtc, instructions, repoMonitor);
	}

	private static UpdateReport performCommit(IWorkspaceHandle workspace, IItemConflictReport conflict,
	        UpdateReport originalUpdateReport, ScmTransactionContext rtc,
	        ICommitParameter[] instructions, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (originalUpdateReport == null) {
			// With no original report the commit updates the configuration state summaries itself
			// and its own report is returned as is.
			CommitOperation op = new CommitOperation(workspace, instructions, rtc, EnumSet.of(CommitOperation.Option.AllowSubcomponentChanges));
			CommitOperation.Result commitResult = op.run(repoMonitor);
			return commitResult.getReport();
		}

		// Merged into a caller's accept report, so the summary refresh is suppressed here; the
		// commit's item changes are folded into that report below instead, which keeps the
		// caller's report the single record of the accept.
		CommitOperation op = new CommitOperation(workspace, instructions, rtc, EnumSet.of(CommitOperation.Option.AllowSubcomponentChanges)) {
			@Override
			protected void updateConfigurationStateSummaries(UpdateReport report, IRepositoryProgressMonitorHandle monitor)
			        throws TeamRepositoryException {
				// Do nothing
			}
		};

		CommitOperation.Result commitResult = op.run(repoMonitor);

		// the commit operation does not update the configuration state summaries,
		// so the commit's updates are added to the original update report through
		// a fabricated Item Report Store
		UpdateReport commitUpdateReport = commitResult.getReport();
		// This path is reached only from conflict resolution, where a report is always passed
		// together with a conflict, so the conflict is not null here.
		IComponentHandle component = conflict.getComponent();
		ItemReportStore itemReportStore = new ItemReportStore(component, Collections.EMPTY_MAP);
		for (Object obj: commitUpdateReport.getUpdates()) {
			IItemUpdateReport commitItemUpdateReport = (IItemUpdateReport)obj;
			UUID commitItemId = commitItemUpdateReport.item().getItemId();
			// null is interpreted as invalidate the entry
			itemReportStore.addNewItem((VersionableHandle)commitItemUpdateReport.item(), component);
			if (commitItemUpdateReport.getPreviousState() == null) {
				itemReportStore.setOldCurrent(commitItemId, null);
			} else {
				itemReportStore.setOldCurrent(commitItemId, commitItemUpdateReport.getPreviousState().getStateId());
			}
			if (commitItemUpdateReport.getNewCurrentState() == null) {
				itemReportStore.setNewCurrent(commitItemId, null);
			} else {
				itemReportStore.setNewCurrent(commitItemId, commitItemUpdateReport.getNewCurrentState().getStateId());
			}
			itemReportStore.setProposedCurrent(commitItemId, null);
			itemReportStore.setMergeState(commitItemId, null);
			itemReportStore.setCommonAncestor(commitItemId, null);
		}

		// now update the given update report with this commit update report
		itemReportStore.addToUpdateReport(originalUpdateReport);

		return originalUpdateReport;
	}

	private static IVersionableHandle getSubcomponentFileByName(IWorkspaceHandle workspace, IChangeSetHandle changeSet,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		IChangeSet fullChangeSet = rtc.fetchLatest(changeSet);
		IComponent component = rtc.fetchLatest(fullChangeSet.getComponent());
		IFolderHandle rootFolder = component.getRootFolder();
		ServiceConfigurationProvider provider = ServiceConfigurationProvider.FACTORY.create(workspace, component);
		IScmService scm = rtc.service(IScmService.class);

		return scm.configurationResolvePath(provider, rootFolder, new String[] {SubcomponentCommonUtils.infoFileName()}, null, repoMonitor);
	}

	private static void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
		        (AbstractScmService)rtc.getServiceCalled(),
		        workspaceHandle,
		        rtc.getServiceCalled().getAuthenticatedContributor());
		override.validateAndThrow();
	}

	///
	/// Internal Utilities
	///

	private static Map<UUID, IComponentHandle> createComponentMap(Collection<IComponentHandle> components) {
		Map<UUID, IComponentHandle> result = NewCollection.hashMap(components.size() * 2);
		for (IComponentHandle c: components) {
			result.put(c.getItemId(), c);
		}
		return result;
	}

	private static void readSubcomponents(IWorkspaceHandle workspace, Collection<IComponentHandle> parentComponents,
	        ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor,
	        Map<UUID, IComponentHandle> componentMapResult, Map<UUID, Collection<IComponentHandle>> subcomponentStructureResult)
	        throws TeamRepositoryException {
		componentMapResult.putAll(createComponentMap(parentComponents));
		Set<UUID> visited = NewCollection.hashSet();

		Queue<IComponentHandle> toVisit = NewCollection.arrayQueue();
		toVisit.addAll(parentComponents);
		while (!toVisit.isEmpty()) {
			IComponentHandle parent = toVisit.remove();
			// The visited set makes each component read once even when several parents share it or
			// the graph has a cycle.
			if (visited.add(parent.getItemId())) {
				Collection<IComponentHandle> subcomponents = SubcomponentUtils.readSubcomponents(workspace, parent, rtc, repoMonitor);
				toVisit.addAll(subcomponents);
				componentMapResult.putAll(createComponentMap(subcomponents));
				// A child that is never reached as a parent has no entry in the structure map.
				subcomponentStructureResult.put(parent.getItemId(), subcomponents);
			}
		}
	}

	// FIXME reuse createComponentMap()
	private static Map<UUID, IComponentHandle> makeComponentMap(Collection<? extends IComponentHandle> components) {
		Map<UUID, IComponentHandle> result = NewCollection.hashMap();
		for (IComponentHandle c: components) {
			result.put(c.getItemId(), c);
		}
		return result;
	}

	private static Map<UUID, IComponentHandle> updateComponents(Collection<? extends IComponentHandle> originalSubcomponents,
	        Collection<? extends IComponentHandle> subcomponentsToAdd,
	        Collection<? extends IComponentHandle> subcomponentsToRemove) {
		// The result is keyed by item id, so a handle added twice or already present appears once.
		Map<UUID, IComponentHandle> result = makeComponentMap(originalSubcomponents);

		if (subcomponentsToAdd != null) {
			result.putAll(makeComponentMap(subcomponentsToAdd));
		}

		if (subcomponentsToRemove != null) {
			for (IComponentHandle c: subcomponentsToRemove) {
				result.remove(c.getItemId());
			}
		}

		return result;
	}

	private static byte[] createContentValue(Collection<UUID> componentIds) {
		StringBuilder result = new StringBuilder();
		// Ids are joined by a newline with none trailing, so an empty set gives zero bytes and one
		// id gives that id alone.
		String delimiter = ""; //$NON-NLS-1$
		for (String id: toOrderedUUIDList(componentIds)) {
			result.append(delimiter);
			result.append(id);
			delimiter = "\n"; //$NON-NLS-1$
		}
		try {
			// The file is written as US-ASCII, which matches the charset passed to the content
			// provider.
			return result.toString().getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is a charset every Java platform must support, so this is not expected in
			// practice.
			throw new RuntimeException("Missing required charset", e); //$NON-NLS-1$
		}
	}

	private static List<String> toOrderedUUIDList(Collection<UUID> handles) {
		// sort the ids to get a consistent content order
		Set<String> ids = new HashSet<String>(handles.size() * 2);
		for (UUID id: handles) {
			ids.add(id.getUuidValue());
		}
		List<String> result = new ArrayList<String>(ids);
		Collections.sort(result, Collator.getInstance(Locale.US));
		return result;
	}

	private static byte[] readContent(IVersionableHandle versionable, IVersionedContent content, ScmTransactionContext rtc)
	        throws TeamRepositoryException {
		IScmInternalServerSideContentService cs = rtc.service(IScmInternalServerSideContentService.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The content is read by its hash through the trusted service, so no read check is applied
		// at this step.
		cs.fetchContentTrusted(versionable, content.getHash(), out);
		return out.toByteArray();
	}

	private static IVersionedContent getContent(IVersionable owner) throws TeamRepositoryException {
		ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
		IContentProvider provider = registry.getContentProvider();
		return provider.getContent(owner);
	}

	private static Collection<IComponentHandle> componentsForIds(Map<UUID, IComponentHandle> componentsById,
	        Collection<UUID> ids) {
		Collection<IComponentHandle> result = new ArrayList<IComponentHandle>(ids.size());

		for (UUID id: ids) {
			IComponentHandle component = componentsById.get(id);
			if (component == null) {
				// An id without a known handle is treated as a broken caller contract rather than
				// skipped.
				throw new IllegalArgumentException(new StringBuilder().append("No component for ").append(id).toString()); //$NON-NLS-1$
			}
			result.add(component);
		}

		return result;
	}

	private static void addToComponentsById(Map<UUID, IComponentHandle> componentsById, Collection<? extends IComponentHandle> components) {
		for (IComponentHandle c: components) {
			componentsById.put(c.getItemId(), c);
		}
	}

	private static Collection<UUID> asIds(Collection<? extends IItemHandle> handles) {
		// Returns a set, so duplicate handles count once and order is lost.
		Collection<UUID> result = new HashSet<UUID>(handles.size() * 2);

		for (IItemHandle h: handles) {
			result.add(h.getItemId());
		}

		return result;
	}
}
