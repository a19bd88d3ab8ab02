/*
 * Serves read-only rich-client SCM queries over REST: change sets and their link reasons, item and
 * component histories, paths and children of versionables, components, contributors, process
 * areas, snapshots, workspaces, access groups and version identifiers. Each public method first
 * checks its parameter object and turns string ids into item handles, mostly through extractUuid,
 * extractHandle and asComponentHandle, so malformed input fails before any repository work. The
 * lookup then runs inside runInTransaction through an anonymous runnable or one of the two nested
 * history runnables. Inside it, results are built as DTOs from RichRestDTOFactory, with item
 * references flattened by createHandle. Workspace, baseline and baseline-set contexts are turned
 * into configurations or history data through getHistoryHash and HashPlus, or through createSCP.
 */
package com.ibm.team.scm.service.internal.rest.rich;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.changenodes.ChangeSetStatesUtil;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroup;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroupList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChange;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSet;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry3;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributorList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmLocateChangeSetResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmNewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmOslcLink;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPortInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmReason;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmServerInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshot;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshotList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;
import com.ibm.team.scm.service.internal.rest.search.SearchRestUtil;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.ScmConsolidatedChangesUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.utils.history.MergeGraphUtil;
import com.ibm.team.scm.service.internal.utils.history.VersionableHistoryImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Declares no instance fields of its own. Per-request state travels only through final locals
 * captured by the runnables, or through the nested runnable objects, so calls on one instance do
 * not share data.
 */
public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

	/**
	 * Shared limit of 512 entries. It caps the ids accepted for process areas, components,
	 * contributors, change sets and access groups, the component search page size, the default
	 * workspace search size and the access group listing size.
	 */
	private static final int FIVE_TWELVE = 512;

	/**
	 * Builds an ScmItemHistory for one versionable in one component. The fields are fixed at
	 * construction. run picks the history-graph path when a context is set, and otherwise a
	 * repository-wide change set query; each path then has its own processResult overload.
	 */
	private static final class ItemHistoryRunnable implements IScmTransactionContextRunnable<ScmItemHistory> {
		private final String componentId;
		private final IVersionableHandle vh;
		private final boolean calculateGraph;
		private final boolean includeStateData;
		private final IComponentHandle componentHandle;
		private final int pageSize;
		private final IVersionableHandle item;
		private final IManagedItemHandle context;
		private final boolean showUndone;
		private final boolean includeVersionIdentifiers;

		/**
		 * Convenience constructor that delegates with includeVersionIdentifiers set to false, so
		 * history entries carry state ids only when includeStateData is requested.
		 */
		private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
				boolean includeStateData, boolean showUndone, IComponentHandle componentHandle, int pageSize,
				IVersionableHandle item, IManagedItemHandle context) {
			this(componentId, vh, calculateGraph, includeStateData, showUndone, false, componentHandle, pageSize, item,
					context);
		}

		private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
				boolean includeStateData, boolean showUndone, boolean includeVersionIdentifiers,
				IComponentHandle componentHandle, int pageSize, IVersionableHandle item, IManagedItemHandle context) {
			this.componentId = componentId;
			this.vh = vh;
			this.calculateGraph = calculateGraph;
			this.includeStateData = includeStateData;
			this.componentHandle = componentHandle;
			this.pageSize = pageSize;
			this.item = item;
			this.context = context;
			this.showUndone = showUndone;
			this.includeVersionIdentifiers = includeVersionIdentifiers;
		}

		/**
		 * Runs inside the caller's transaction. A non-null context means the history is walked
		 * from the context's history graph hash, limited to pageSize nodes. A null context means
		 * every change set in the component that touches the item is queried, and pageSize plays
		 * no part.
		 */
		public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
				throws TeamRepositoryException {
			if (context != null) {
				HashPlus history = getHistoryHash(rtc, context, componentHandle);
				Conflict conflict = null;
				// A conflict is looked up only when state data is wanted and the context is a
				// workspace; baseline and baseline-set contexts never mark conflict points.
				if (this.includeStateData && this.context instanceof IWorkspaceHandle) {
					ComponentEntry ce = WorkspaceUtils
							.findComponentEntryForComponentInWorkspace((IWorkspaceHandle) context, componentHandle,
									rtc);
					// When the component has no entry in the workspace, the workspace is retrieved
					// before throwNotInWorkspaceException is called for the component.
					if (ce == null) {
						WorkspaceUtils.retrieve((IWorkspaceHandle) context, rtc);
						ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
					}
					// Scans every conflict of the component entry. If more than one matches the
					// item, the last match is kept.
					for (Object o : ce.getConflicts()) {
						Conflict c = (Conflict) o;
						if (c.getVersionable().sameItemId(item)) {
							conflict = c;
						}
					}
				}
				// Collects history graph nodes for vh starting from the context's hash, at most
				// pageSize of them, into result. A fresh empty string set is passed on each call.
				ArrayList<HistoryGraphNode> result = new ArrayList<HistoryGraphNode>();
				VersionableHistoryImpl.internalGetHistoryGraphNodes(history.getHash(), this.vh, this.pageSize, result,
						new HashSet<String>(), rtc);
				return processResult(history, result, conflict, rtc);
			}
			// Repository-wide branch, used when no context was given, as
			// getAllInRepositoryItemHistory does.
			IScmQueryService queryService = rtc.service(IScmQueryService.class);
			IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
			criteria.setItem(this.item);
			criteria.setComponent(this.componentHandle);
			// showUndone asks the query to include change sets that hold only intermediate states
			// of the item.
			criteria.setSearchIntermediatesForItem(this.showUndone);
			// Integer.MAX_VALUE removes the result cap, so every matching change set becomes a
			// history entry regardless of pageSize.
			IChangeSetHandle[] queryResult = //
			queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
			// The query returns IChangeSetHandle, but FetchUtil and the predecessor map work with
			// ChangeSetHandle, so each element is cast into a new array of the same length.
			ChangeSetHandle[] other = new ChangeSetHandle[queryResult.length];
			int i = 0;
			for (IChangeSetHandle cs : queryResult) {
				other[i++] = (ChangeSetHandle) cs;
			}
			return processResult(other, rtc);
		}

		/**
		 * Turns query results into history entries in query order. Change sets are fetched at most
		 * once, and only if the merge graph, state ids or version identifiers are requested. With
		 * none of these flags each entry carries just the change set id.
		 */
		private ScmItemHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
				throws TeamRepositoryException {
			ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
			setConstData(null, componentId, item, null, rtc, methodResult);

			Map<UUID, Set<UUID>> predecessors = new HashMap<UUID, Set<UUID>>();
			List<ChangeSet> csets = null;
			// calculateGraph fills predecessors with, for each change set id, the ids of change
			// sets that precede it in the item's merge graph. Without it every entry gets an empty
			// predecessor list.
			if (calculateGraph) {
				List<ChangeSetHandle> handles2 = Arrays.asList(handles);
				csets = FetchUtil.fetchAllLatest(handles2, rtc);
				MergeGraphUtil.calculateGraph(this.item, csets, predecessors, rtc);
			}
			Map<UUID, ChangeSet> changeSetMap = null;
			Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
			List<UUID> itemStates = null;
			// State data and version identifiers both need the full change sets; the list fetched
			// for the graph is reused when present.
			if (includeStateData || includeVersionIdentifiers) {
				if (includeVersionIdentifiers) {
					identifierStatesMap = new HashMap<UUID, IVersionableIdentifier>();
					itemStates = new ArrayList<UUID>();
				}
				if (csets == null) {
					List<ChangeSetHandle> handles2 = Arrays.asList(handles);
					csets = FetchUtil.fetchAllLatest(handles2, rtc);
				}
				changeSetMap = new HashMap<UUID, ChangeSet>();
				for (ChangeSet changeSet : csets) {
					changeSetMap.put(changeSet.getItemId(), changeSet);
					if (includeVersionIdentifiers) {
						// Only change sets that have a change to this item with an after state add
						// to itemStates, so the identifier lookup stays one-to-one with real
						// states.
						Change change = ConfigUtil.findChange(changeSet, item);
						if (change != null && change.afterState() != null) {
							itemStates.add(change.getAfter());
						}
					}
				}
				// getVersionableIdentifiers answers by position. For itemStates [s1, s2] with
				// answers [v1, null], the map holds s1 to v1 and s2 to null, and s2's entry later
				// gets no version identifier.
				if (includeVersionIdentifiers) {
					UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
					IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
					for (int i = 0; i < versionableIdentifiers.length; i++) {
						IVersionableIdentifier vi = versionableIdentifiers[i];
						identifierStatesMap.put(itemStatesArray[i], vi);
					}
				}
			}
			// Entries follow the order of handles, not the order of csets.
			for (ChangeSetHandle cs : handles) {
				UUID csId = cs.getItemId();
				Set<UUID> pred = predecessors.get(csId);

				Object o;
				// With neither state data nor identifiers the plain ScmHistoryEntry is used;
				// otherwise ScmHistoryEntry2, which adds before, after and merge state fields.
				if (!includeStateData && !includeVersionIdentifiers) {
					o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
				} else {
					o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
					ChangeSet changeSet = changeSetMap.get(csId);
					if (changeSet != null) {
						Change change = ConfigUtil.findChange(changeSet, this.item);
						if (change != null) {
							UUID before = change.getBefore();
							if (before != null) {
								((ScmHistoryEntry2) o).setBeforeStateId(before.getUuidValue());
							}
							// A merge with no state id cannot be listed as an id, so it is flagged
							// once through setIncludesNullMergeStateId instead.
							List<MergeState> merges = change.getMerges();
							for (MergeState merge : merges) {
								UUID ms = merge.getState();
								if (ms == null) {
									((ScmHistoryEntry2) o).setIncludesNullMergeStateId(true);
								} else {
									((ScmHistoryEntry2) o).getMergeStateIds().add(ms.getUuidValue());
								}
							}
							UUID after = change.getAfter();
							if (after != null) {
								// The identifier is attached only when identifiers were requested
								// and the lookup found one for this after state; the after state
								// id itself is always set.
								if (includeVersionIdentifiers) {
									IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
									if (versionableIdentifier != null) {
										ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE
												.createScmVersionableIdentifier();
										scmVersionableIdentifier.setShortVersionId(versionableIdentifier
												.getShortVersionId());
										scmVersionableIdentifier.setStateId(after.getUuidValue());
										scmVersionableIdentifier.setLongVersionId(versionableIdentifier
												.getLongVersionId());
										((ScmHistoryEntry2) o).setVersionIdentifier(scmVersionableIdentifier);
									}
								}
								((ScmHistoryEntry2) o).setAfterStateId(after.getUuidValue());
							}
						}
					}
				}
				((ScmHistoryEntry) o).setChangeSetItemId(csId.getUuidValue());

				// Null ids in a predecessor set are dropped rather than written as empty entries.
				if (pred != null) {
					for (UUID predecessor : pred) {
						if (predecessor != null) {
							((ScmHistoryEntry) o).getPredecessorChangeSetIds().add(predecessor.getUuidValue());
						}
					}
				}

				methodResult.getHistoryEntries().add(o);
			}
			return methodResult;
		}

		/**
		 * Builds entries from history graph nodes for a context-based history. It works like the
		 * repository-wide overload, and additionally records author, date and conflict points.
		 * setConstData here also receives the context and hashPlus, so the current path is filled.
		 */
		private ScmItemHistory processResult(HashPlus hashPlus, ArrayList<HistoryGraphNode> result, Conflict conflict,
				ScmTransactionContext rtc) throws TeamRepositoryException {
			ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
			setConstData(context, componentId, item, hashPlus, rtc, methodResult);

			Map<UUID, Set<UUID>> predecessors = new HashMap<UUID, Set<UUID>>();
			List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>(result.size());
			// Handles are gathered only when a fetch will follow; otherwise the list stays empty
			// and nothing is fetched in bulk.
			if (calculateGraph || includeStateData || includeVersionIdentifiers) {
				for (HistoryGraphNode e : result) {
					handles.add(e.getChangeSetHandle());
				}
			}
			List<ChangeSet> csets = null;
			if (calculateGraph) {
				csets = FetchUtil.fetchAllLatest(handles, rtc);
				MergeGraphUtil.calculateGraph(this.item, csets, predecessors, rtc);
			}
			Map<UUID, ChangeSet> changeSetMap = null;
			Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
			List<UUID> itemStates = null;
			if (includeStateData || includeVersionIdentifiers) {
				if (includeVersionIdentifiers) {
					identifierStatesMap = new HashMap<UUID, IVersionableIdentifier>();
					itemStates = new ArrayList<UUID>();
				}
				if (csets == null) {
					csets = FetchUtil.fetchAllLatest(handles, rtc);
				}
				changeSetMap = new HashMap<UUID, ChangeSet>();
				for (ChangeSet changeSet : csets) {
					changeSetMap.put(changeSet.getItemId(), changeSet);
					if (includeVersionIdentifiers) {
						Change change = ConfigUtil.findChange(changeSet, this.item);
						if (change.afterState() != null) {
							itemStates.add(change.getAfter());
						}
					}
				}
				if (includeVersionIdentifiers) {
					UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
					IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
					for (int i = 0; i < versionableIdentifiers.length; i++) {
						IVersionableIdentifier vi = versionableIdentifiers[i];
						identifierStatesMap.put(itemStatesArray[i], vi);
					}
				}
			}
			// Entries follow the order of the history graph nodes produced by the walk.
			for (HistoryGraphNode e : result) {
				IChangeSetHandle cs = e.getChangeSetHandle();
				UUID csId = cs.getItemId();
				// Each change set is fetched once more for its author and last-updated date,
				// whatever flags are set.
				ChangeSet cset = rtc.fetchLatest(cs);
				Set<UUID> pred = predecessors.get(csId);

				Object o;
				if (!includeStateData && !includeVersionIdentifiers) {
					o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
				} else {
					o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
					ChangeSet changeSet = changeSetMap.get(csId);
					if (changeSet != null) {
						Change change = ConfigUtil.findChange(changeSet, this.item);
						UUID before = change.getBefore();
						if (before != null) {
							((ScmHistoryEntry2) o).setBeforeStateId(before.getUuidValue());
						}
						List<MergeState> merges = change.getMerges();
						for (MergeState merge : merges) {
							UUID ms = merge.getState();
							if (ms == null) {
								((ScmHistoryEntry2) o).setIncludesNullMergeStateId(true);
							} else {
								((ScmHistoryEntry2) o).getMergeStateIds().add(ms.getUuidValue());
							}
						}
						UUID after = change.getAfter();
						if (after != null) {
							if (includeVersionIdentifiers) {
								IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
								if (versionableIdentifier != null) {
									ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE
											.createScmVersionableIdentifier();
									scmVersionableIdentifier.setShortVersionId(versionableIdentifier
											.getShortVersionId());
									scmVersionableIdentifier.setStateId(after.getUuidValue());
									scmVersionableIdentifier.setLongVersionId(versionableIdentifier.getLongVersionId());
									((ScmHistoryEntry2) o).setVersionIdentifier(scmVersionableIdentifier);
								}
							}
							((ScmHistoryEntry2) o).setAfterStateId(after.getUuidValue());
							// Marks the entry as a conflict point when its after state equals the
							// conflict's common ancestor, proposed or selected state. Each
							// comparison first checks that the conflict state is not null.
							if (conflict != null) {
								((ScmHistoryEntry2) o).setConflictPoint(conflict.getCommonAncestorStateId() != null
										&& conflict.getCommonAncestorStateId().equals(after)
										|| //
										conflict.getProposedContributorStateId() != null
										&& conflict.getProposedContributorStateId().equals(after)
										|| //
										conflict.getSelectedContributorStateId() != null
										&& conflict.getSelectedContributorStateId().equals(after));
							}
						}
					}
				}
				((ScmHistoryEntry) o).setChangeSetItemId(csId.getUuidValue());
				((ScmHistoryEntry) o).setAddedById(cset.getAuthor().getItemId().getUuidValue());
				((ScmHistoryEntry) o).setDateAdded(cset.getLastUpdatedDate());

				if (pred != null) {
					for (UUID predecessor : pred) {
						if (predecessor != null) {
							((ScmHistoryEntry) o).getPredecessorChangeSetIds().add(predecessor.getUuidValue());
						}
					}
				}

				methodResult.getHistoryEntries().add(o);
			}
			return methodResult;
		}

		/**
		 * Fills the fields shared by both result shapes: context handle if present, component id
		 * and the versionable's handle. With hashPlus it also resolves the item's current path in
		 * that configuration.
		 */
		private void setConstData(IManagedItemHandle context, String componentId, IItemHandle item, HashPlus hashPlus,
				ScmTransactionContext rtc, ScmItemHistory methodResult) throws TeamRepositoryException {
			if (context != null) {
				methodResult.setContext(createHandle(context));
			}
			methodResult.setComponentItemId(componentId);
			methodResult.setVersionableItem(createHandle(item));
			// hashPlus is null in the repository-wide case, so currentPath stays empty there.
			if (hashPlus != null) {
				ConfigurationHandle configHandle = getConfiguration(rtc, hashPlus);
				AncestorReport ancestors = ConfigurationUtils.basicLocateAncestors(configHandle,
						new IVersionableHandle[] { (IVersionableHandle) item }, rtc)[0];
				// Ancestor name pairs run along the path to the item. Pairs without a name are
				// skipped, so for pairs (null, "src", "a.txt") currentPath becomes ["src",
				// "a.txt"].
				for (INameItemPair pair : ancestors.getNameItemPairs()) {
					if (pair.getName() == null) {
						continue;
					}
					methodResult.getCurrentPath().add(pair.getName());
				}
			}
		}
	}

	/**
	 * Builds an ScmComponentHistory for a whole component. With a context it reads recent entries
	 * from the context's history graph node, capped at pageSize. Without one it lists every change
	 * set found for the component.
	 */
	private static final class ComponentHistoryRunnable implements IScmTransactionContextRunnable<ScmComponentHistory> {
		private final String componentId;
		private final IComponentHandle componentHandle;
		private final int pageSize;
		private final IManagedItemHandle context;
		private final boolean showUndone;

		private ComponentHistoryRunnable(String componentId, IComponentHandle componentHandle, boolean showUndone,
				int pageSize, IManagedItemHandle context) {
			this.componentId = componentId;
			this.componentHandle = componentHandle;
			this.showUndone = showUndone;
			this.pageSize = pageSize;
			this.context = context;
		}

		public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
				throws TeamRepositoryException {
			// Only the branch for the context's type sets hgnHash, and each branch checks read
			// access on that context before anything is fetched.
			if (context != null) {
				ComponentEntry ce = null;
				// The validator comes from ReadAccessUtils for this transaction; each
				// checkReadAccess call is expected to throw when access is denied.
				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				String hgnHash = null;
				if (context instanceof IWorkspaceHandle) {
					IWorkspaceHandle handle = (IWorkspaceHandle) context;
					validator.checkReadAccess(handle, this.componentHandle);
					Workspace ws = rtc.fetchLatest(handle);
					hgnHash = WorkspaceUtils.getHistoryGraphNode(ws, componentHandle, rtc);
					ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, componentHandle, rtc);
				}
				// For a baseline set, baselines are fetched one by one until the baseline whose
				// component matches is found. Its history graph node becomes the hash, and the
				// scan stops at that first match.
				if (context instanceof IBaselineSetHandle) {
					IBaselineSetHandle handle = (IBaselineSetHandle) context;
					validator.checkReadAccess(handle);
					BaselineSet baselineSet = rtc.fetchLatest(handle);
					List<IBaselineHandle> baselines = baselineSet.getBaselines();
					Iterator<IBaselineHandle> iter = baselines.iterator();
					while (hgnHash == null && iter.hasNext()) {
						IBaselineHandle baselineHandle = iter.next();
						Baseline baseline = rtc.fetchLatest(baselineHandle);
						if (this.componentHandle.sameItemId(baseline.getComponent())) {
							hgnHash = baseline.getHistoryGraphNode();
						}
					}
				}
				// A baseline context carries its own history graph node, and no component match is
				// checked.
				if (context instanceof IBaselineHandle) {
					IBaselineHandle handle = (IBaselineHandle) context;
					validator.checkReadAccess(handle);
					Baseline baseline = rtc.fetchLatest(handle);
					hgnHash = baseline.getHistoryGraphNode();
				}
				// A null hash covers both an unsupported context type and a baseline set that has
				// no baseline for the component.
				if (hgnHash == null) {
					throw new IllegalStateException("Unknown context");
				}
				HistoryGraphNode graphNode = rtc.fetchHistoryGraphNode(hgnHash);
				// Only the workspace branch sets ce; baseline contexts pass null.
				List<ChangeHistory> changeHistories = ChangeHistoryUtils.createChangeHistories(graphNode, null,
						pageSize, ce, rtc);
				// Each history's recent entries are read from the end backwards, and collection
				// stops at pageSize. With pageSize 3 and histories [e1, e2] then [e3, e4], entries
				// become e2, e1, e4.
				List<ChangeHistoryEntry> entries = new ArrayList<ChangeHistoryEntry>();
				for (ChangeHistory ch : changeHistories) {
					List<ChangeHistoryEntry> current = ch.getRecentEntries();
					ListIterator<ChangeHistoryEntry> iterator = current.listIterator(current.size());
					while (iterator.hasPrevious() && entries.size() < pageSize) {
						entries.add(iterator.previous());
					}
					if (entries.size() == pageSize) {
						break;
					}
				}
				return processResult(entries, rtc);
			}
			// Repository-wide branch: all change sets of the component, with no page limit. Only
			// getComponentHistory builds this runnable, and it always passes a context.
			IScmQueryService queryService = rtc.service(IScmQueryService.class);
			IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
			criteria.setComponent(componentHandle);
			criteria.setSearchIntermediatesForItem(this.showUndone);
			IChangeSetHandle[] queryResult = //
			queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
			ChangeSetHandle[] other = new ChangeSetHandle[queryResult.length];
			int i = 0;
			for (IChangeSetHandle cs : queryResult) {
				other[i++] = (ChangeSetHandle) cs;
			}
			return processResult(other, rtc);
		}

		/**
		 * Produces one entry per handle in query order, carrying only the change set id.
		 */
		private ScmComponentHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
				throws TeamRepositoryException {
			ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
			setConstData(this.context, this.componentId, rtc, methodResult);

			Map<UUID, Set<UUID>> predecessors = new HashMap<UUID, Set<UUID>>();
			for (ChangeSetHandle cs : handles) {
				UUID csId = cs.getItemId();
				Set<UUID> pred = predecessors.get(csId);

				ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
				entry.setChangeSetItemId(csId.getUuidValue());
				if (pred != null) {
					for (UUID predecessor : pred) {
						if (predecessor != null) {
							entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
						}
					}
				}

				methodResult.getHistoryEntries().add(entry);
			}
			return methodResult;

		}

		/**
		 * Produces one entry per collected history entry, in the order gathered by run, with
		 * change set id, creator id and creation date.
		 */
		private ScmComponentHistory processResult(List<ChangeHistoryEntry> result, ScmTransactionContext rtc)
				throws TeamRepositoryException {
			ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
			setConstData(this.context, this.componentId, rtc, methodResult);

			Map<UUID, Set<UUID>> predecessors = new HashMap<UUID, Set<UUID>>();
			for (ChangeHistoryEntry e : result) {
				IChangeSetHandle cs = e.getChangeSet();
				UUID csId = cs.getItemId();
				Set<UUID> pred = predecessors.get(csId);

				ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
				entry.setChangeSetItemId(csId.getUuidValue());
				// The creator and creation date come from the history entry itself, not from the
				// change set.
				entry.setAddedById(e.getCreatedBy().getItemId().getUuidValue());
				entry.setDateAdded(e.getCreationDate());

				if (pred != null) {
					for (UUID predecessor : pred) {
						if (predecessor != null) {
							entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
						}
					}
				}

				methodResult.getHistoryEntries().add(entry);
			}
			return methodResult;
		}

		/**
		 * Sets the context handle when present and the component id; unlike the item history, no
		 * path is computed.
		 */
		private void setConstData(IManagedItemHandle context, String componentId, ScmTransactionContext rtc,
				ScmComponentHistory methodResult) throws TeamRepositoryException {
			if (context != null) {
				methodResult.setContext(createHandle(context));
			}
			methodResult.setComponentItemId(componentId);
		}
	}

	/**
	 * Returns process areas in request order. Any area that cannot be fetched or read is listed by
	 * id in the unreadable list instead of failing the call. Parameters are checked and turned
	 * into handles before the transaction starts.
	 */
	public ScmProcessAreaResult getProcessAreas2(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = new ArrayList<UUID>(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = new HashMap<ItemType, List<ProcessAreaHandle>>();
		// Fills ordered with the ids in request order and byType with handles grouped by item
		// type; both are captured by the runnable.
		createProcessAreaMaps(parms, length, ordered, byType);

		return (ScmProcessAreaResult) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = new HashMap<UUID, ScmProcessArea>();
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					List<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle : value) {
						ProcessArea area = null;
						// A permission failure leaves area null, and the id later lands in the
						// unreadable list.
						try {
							area = (ProcessArea) rtc.fetchLatest(areaHandle);
						} catch (PermissionDeniedException e) {
							// reported as unreadable below
						}
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());
							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaResult result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaResult();
				// Rebuilds request order from ordered. For ids [a, b, c] with b unreadable,
				// processAreas becomes [A, C] and unreadableProcessAreas becomes [b].
				for (UUID id : ordered) {
					ScmProcessArea processArea = areas.get(id);
					if (processArea == null) {
						result.getUnreadableProcessAreas().add(id.getUuidValue());
					} else {
						result.getProcessAreas().add(processArea);
					}
				}
				return result;
			}
		}, null);
	}

	/**
	 * Same as getProcessAreas2 but without catching permission failures, so a denied fetch fails
	 * the whole call. Results are a plain list.
	 */
	public ScmProcessAreaList getProcessAreas(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = new ArrayList<UUID>(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = new HashMap<ItemType, List<ProcessAreaHandle>>();
		createProcessAreaMaps(parms, length, ordered, byType);

		return (ScmProcessAreaList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = new HashMap<UUID, ScmProcessArea>();
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					List<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle : value) {
						ProcessArea area = null;
						area = (ProcessArea) rtc.fetchLatest(areaHandle);
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());
							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaList result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaList();
				// An id whose area was not put in the map adds a null entry at its position, so
				// the list keeps the request length.
				for (UUID id : ordered) {
					ScmProcessArea processArea = areas.get(id);
					result.getProcessAreas().add(processArea);
				}
				return result;
			}
		}, null);
	}

	/**
	 * Reads the three parallel arrays position by position. A null id, type or namespace, an
	 * unknown type or a malformed UUID each fail with a TeamRepositoryException. The resulting
	 * handles carry no state.
	 */
	private void createProcessAreaMaps(ParmsGetProcessAreas parms, int length, List<UUID> ordered,
			Map<ItemType, List<ProcessAreaHandle>> byType) throws TeamRepositoryException {
		for (int i = 0; i < length; i++) {
			String id = parms.processAreaItemIds[i];
			String type = parms.processAreaItemName[i];
			String namespace = parms.processAreaItemNamespace[i];
			if (id == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (type == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (namespace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			UUID itemId = extractUuid(id);
			ItemType itemType = ItemUtil.itemTypeFor(type, namespace);
			if (itemType == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			// Duplicates are kept. A repeated id appears twice in ordered and its handle twice in
			// the type list, so the area is reported twice.
			IProcessAreaHandle handle = (IProcessAreaHandle) itemType.createItemHandle(itemId, null);
			ordered.add(itemId);
			List<ProcessAreaHandle> typed = byType.get(itemType);
			if (typed == null) {
				typed = new ArrayList<ProcessAreaHandle>();
				byType.put(itemType, typed);
			}
			typed.add((ProcessAreaHandle) handle);
		}
	}

	/**
	 * Requires non-null parms and three non-null arrays of equal length, at most 512 long; for
	 * example 513 ids are rejected. Returns that length.
	 */
	private int checkGetProcessAreaParms(ParmsGetProcessAreas parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		int length = parms.processAreaItemIds.length;
		if (length > FIVE_TWELVE) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemName == null || parms.processAreaItemNamespace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (length != parms.processAreaItemName.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (length != parms.processAreaItemNamespace.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return length;
	}

	/**
	 * Reports whether one change set is in a workspace, baseline or baseline set. For a workspace
	 * it can instead report the workspaces the change set has flowed to.
	 */
	public ScmLocateChangeSetResult getLocateChangeSet(final ParmsGetLocateChangeSet parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.changeSetItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IChangeSetHandle cs = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
				extractUuid(parms.changeSetItemId), null);
		final IItemHandle contextHandle = extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		// Only workspace, baseline set and baseline contexts are accepted; any other item type is
		// rejected before the transaction.
		boolean workspace = false;
		if (contextHandle instanceof IWorkspaceHandle) {
			workspace = true;
		} else if (!(contextHandle instanceof IBaselineSetHandle) && !(contextHandle instanceof IBaselineHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Flow search needs a workspace context, so findInWorkspaceFlows with a baseline or
		// baseline set is rejected.
		final boolean inFlows = parms.findInWorkspaceFlows;
		if (inFlows && !workspace) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		return (ScmLocateChangeSetResult) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				ScmLocateChangeSetResult result = RichRestDTOFactory.eINSTANCE.createScmLocateChangeSetResult();
				// The services take arrays, so the single change set is wrapped in a one-element
				// array; read access on it is checked first in every branch.
				IChangeSetHandle[] csetArray = { cs };
				validator.checkReadAccess(csetArray);
				if (inFlows) {
					IWorkspaceHandle ws = (IWorkspaceHandle) contextHandle;
					validator.checkReadAccess(ws);
					IScmQueryService query = rtc.service(IScmQueryService.class);
					// One change set is asked about, so the first report is the one for it.
					IChangeSetFlowReport response = query.findWhereChangeSetsHaveFlowed(ws, 3, csetArray, null, null)[0];
					Collection<IWorkspaceHandle> workspaces = response.getWorkspaces();
					// With no flowed-to workspaces the method falls through and returns a result
					// whose contains flag was never set.
					if (!workspaces.isEmpty()) {
						result.setContains(true);
						for (IWorkspaceHandle w : workspaces) {
							result.getFoundInFlowWorkspaceItemIds().add(w.getItemId().getUuidValue());
						}
						return result;
					}
				} else {
					IScmService scm = rtc.service(IScmService.class);
					IChangeSetHandle[] found = null;
					if (contextHandle instanceof IWorkspaceHandle) {
						IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) contextHandle;
						validator.checkReadAccess(workspaceHandle);
						found = scm.changeSetsInWorkspace(workspaceHandle, csetArray, null, null);
					} else if (contextHandle instanceof IBaselineSetHandle) {
						IBaselineSetHandle bsetHandle = (IBaselineSetHandle) contextHandle;
						validator.checkReadAccess(bsetHandle);
						IBaselineSet bset = rtc.fetchLatest(bsetHandle);
						List<IBaselineHandle> baselines = bset.getBaselines();
						int size = baselines.size();
						int left = size;
						int from = 0;
						// The change set's component selects which baseline of the set to search.
						IComponentHandle component = rtc.fetchLatest(cs).getComponent();
						IBaselineHandle finalBaseline = null;
						// fetch the baselines in chunks until the one for the change set's component is found
						while (left != 0 && finalBaseline == null) {
							// Baselines are fetched in chunks of at most 2048 until a match is
							// found. For 5000 baselines the chunks are 2048, 2048 and 904, and the
							// loop stops early on a match.
							int toFetch = Math.min(2048, left);
							List<Baseline> bl = rtc.fetchLatest(baselines.subList(from, from + toFetch));
							for (Baseline b : bl) {
								if (b.getComponent().sameItemId(component)) {
									finalBaseline = (IBaselineHandle) b.getItemHandle();
									break;
								}
							}
							left -= toFetch;
							from += toFetch;
						}
						baselines = null;
						// When no baseline in the set belongs to the component, found stays null
						// and contains stays unset.
						if (finalBaseline != null) {
							found = scm.changeSetsInBaseline(finalBaseline, csetArray, null);
						}
					} else if (contextHandle instanceof IBaselineHandle) {
						IBaselineHandle baseline = (IBaselineHandle) contextHandle;
						validator.checkReadAccess(baseline);
						found = scm.changeSetsInBaseline(baseline, csetArray, null);
					} else {
						throw new TeamRepositoryException(new IllegalStateException());
					}
					// contains is set only when the service returned at least one matching change
					// set.
					if (found != null && found.length > 0) {
						result.setContains(true);
					}
				}
				return result;
			}
		}, null);
	}

	/**
	 * For each change set, lists the given workspaces, snapshots and baselines that contain it,
	 * optionally with port information. All ids are parsed before the transaction, and read access
	 * is checked on every input before the query.
	 */
	public ScmChangeSetLocationsResult getChangeSetLocations(final ParmsGetChangeSetLocations parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Null parms"));
		}
		if (parms.changeSetItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Null parms.changeSetItemIds"));
		}
		// Change set ids are required, and at least one of the three location arrays must be
		// given; the others may be null and become empty lists.
		if (parms.workspaceItemIds == null && parms.snapshotItemIds == null && parms.baselineItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException(
					"The following parms were null: parms.workspaceItemIds, parms.snapshotItemIds, parms.baselineItemIds"));
		}
		final List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		for (String changeSetItemId : parms.changeSetItemIds) {
			IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
					extractUuid(changeSetItemId), null);
			changeSetHandles.add(changeSetHandle);
		}
		final List<IWorkspaceHandle> workspaceHandles = new ArrayList<IWorkspaceHandle>();
		if (parms.workspaceItemIds != null) {
			for (String workspaceItemId : parms.workspaceItemIds) {
				IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
						extractUuid(workspaceItemId), null);
				workspaceHandles.add(workspaceHandle);
			}
		}
		final List<IBaselineSetHandle> snapshotHandles = new ArrayList<IBaselineSetHandle>();
		if (parms.snapshotItemIds != null) {
			for (String snapshotItemId : parms.snapshotItemIds) {
				IBaselineSetHandle snapshotHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(
						extractUuid(snapshotItemId), null);
				snapshotHandles.add(snapshotHandle);
			}
		}
		final List<IBaselineHandle> baselineHandles = new ArrayList<IBaselineHandle>();
		if (parms.baselineItemIds != null) {
			for (String baselineItemId : parms.baselineItemIds) {
				IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(
						extractUuid(baselineItemId), null);
				baselineHandles.add(baselineHandle);
			}
		}
		final boolean includePorts = parms.includePorts;

		return (ScmChangeSetLocationsResult) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				// All four handle lists go into one criteria object, so the query answers every
				// change set in a single call.
				ILocateChangeSetsSearchCriteria scope = ILocateChangeSetsSearchCriteria.FACTORY.create(
						changeSetHandles, workspaceHandles, snapshotHandles, baselineHandles, includePorts);
				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				validator.checkReadAccess(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
				for (IWorkspaceHandle workspaceHandle : workspaceHandles) {
					validator.checkReadAccess(workspaceHandle);
				}
				for (IBaselineSetHandle baselineSetHandle : snapshotHandles) {
					validator.checkReadAccess(baselineSetHandle);
				}
				for (IBaselineHandle baselineHandle : baselineHandles) {
					validator.checkReadAccess(baselineHandle);
				}
				IScmQueryService query = rtc.service(IScmQueryService.class);
				ILocateChangeSetsSearchResult[] responses = query.findLocateChangeSets(scope, monitorHandle);
				ScmChangeSetLocationsResult result = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsResult();
				for (ILocateChangeSetsSearchResult response : responses) {
					Object o;
					// The entry type depends on the request. Any baseline ids give
					// ScmChangeSetLocationsEntry3 with a baseline list; otherwise includePorts
					// gives ScmChangeSetLocationsEntry2; otherwise the plain entry is used.
					if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
						o = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry3();
					} else if (includePorts) {
						o = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry2();
					} else {
						o = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry();
					}
					((ScmChangeSetLocationsEntry) o).setChangeSetItemId(response.getChangeSet().getItemId()
							.getUuidValue());
					for (IWorkspaceHandle workspaceHandle : response.getWorkspaces()) {
						((ScmChangeSetLocationsEntry) o).getWorkspaceItemIds().add(
								workspaceHandle.getItemId().getUuidValue());
					}
					for (IBaselineSetHandle baselineSetHandle : response.getSnapshots()) {
						((ScmChangeSetLocationsEntry) o).getSnapshotItemIds().add(
								baselineSetHandle.getItemId().getUuidValue());
					}
					if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
						for (IBaselineHandle baselineHandle : response.getBaselines()) {
							((ScmChangeSetLocationsEntry3) o).getBaselineItemIds().add(
									baselineHandle.getItemId().getUuidValue());
						}
					}
					// Port info is attached only when ports were requested and the response
					// carries copy data; its type id is always the change set item type name.
					if (includePorts) {
						IChangeSetCopyData portData = response.getCopyData();
						if (portData != null) {
							ScmPortInfo portInfo = RichRestDTOFactory.eINSTANCE.createScmPortInfo();
							portInfo.setSourcePortId(portData.getSourceChangeSet().getItemId().getUuidValue());
							portInfo.setOriginalPortId(portData.getOriginalChangeSet().getItemId().getUuidValue());
							portInfo.setPortTypeId(IChangeSet.ITEM_TYPE.getName());
							((ScmChangeSetLocationsEntry2) o).setPortInfo(portInfo);
						}
					}
					result.getEntries().add(o);
				}
				return result;
			}
		}, null);
	}

	/**
	 * Parses a UUID string and wraps the IllegalArgumentException from a malformed value in a
	 * TeamRepositoryException, so callers see a single exception type.
	 */
	private UUID extractUuid(String id) throws TeamRepositoryException {
		try {
			return UUID.valueOf(id);
		} catch (IllegalArgumentException iae) {
			throw new TeamRepositoryException(iae);
		}
	}

	/**
	 * Requires non-null parms and ids, at most 512 of them, each a valid UUID. Returns component
	 * handles in request order.
	 */
	private List<IComponentHandle> validateParmsGetComponents(ParmsGetComponents parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.componentItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.componentItemIds.length > FIVE_TWELVE) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		List<IComponentHandle> handles = new ArrayList<IComponentHandle>();
		for (String s : parms.componentItemIds) {
			try {
				UUID itemId = UUID.valueOf(s);
				handles.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null));
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		return handles;
	}

	/**
	 * Returns components in the basic DTO form through getComponentListFromHandles.
	 */
	public ScmComponentList getComponents(ParmsGetComponents parms) throws TeamRepositoryException {
		final List<IComponentHandle> handles = validateParmsGetComponents(parms);
		return (ScmComponentList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getComponentListFromHandles(handles, rtc);
			}
		}, null);
	}

	/**
	 * Same validation as getComponents, but each DTO also carries read scope data through
	 * getComponentListFromHandles2.
	 */
	public ScmComponent2List getComponents2(ParmsGetComponents parms) throws TeamRepositoryException {
		final List<IComponentHandle> handles = validateParmsGetComponents(parms);
		return (ScmComponent2List) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getComponentListFromHandles2(handles, rtc);
			}
		}, null);
	}

	/**
	 * Fetches up to 512 contributors by id and returns them in the order fetchLatest returns them;
	 * a malformed id fails before the transaction.
	 */
	public ScmContributorList getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.contributorItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.contributorItemIds.length > FIVE_TWELVE) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final List<ContributorHandle> handles = new ArrayList<ContributorHandle>();
		for (String s : parms.contributorItemIds) {
			try {
				UUID itemId = UUID.valueOf(s);
				handles.add((ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(itemId, null));
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		return (ScmContributorList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmContributorList result = RichRestDTOFactory.eINSTANCE.createScmContributorList();
				List<Contributor> items = rtc.fetchLatest(handles);
				for (Contributor c : items) {
					result.getContributors().add(createContributor(c));
				}
				return result;
			}
		}, null);
	}

	/**
	 * Copies email, id, name, user id and modification date into a new contributor DTO.
	 */
	private ScmContributor createContributor(Contributor c) {
		ScmContributor contrib = RichRestDTOFactory.eINSTANCE.createScmContributor();
		contrib.setEmailAddress(c.getEmailAddress());
		contrib.setItemId(c.getItemId().getUuidValue());
		contrib.setName(c.getName());
		contrib.setUserId(c.getUserId());
		contrib.setDateModified(c.getModified());
		return contrib;
	}

	/**
	 * Item history across the whole repository: the runnable gets a null context, so the query
	 * branch is used and every change set touching the item is returned.
	 */
	public ScmItemHistory getAllInRepositoryItemHistory(ParmsGetAllInRepositoryItemHistory parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		String componentId = parms.componentItemId;
		// A null component id yields a null handle, and the query then carries no component.
		IComponentHandle componentHandle = asComponentHandle(componentId);
		IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace,
				parms.versionableItemId);
		// The versionable handle must report isUnmanaged() and be an IVersionableHandle; otherwise
		// the request is rejected.
		if (!item.isUnmanaged()) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (!(item instanceof IVersionableHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		IVersionableHandle vh = (IVersionableHandle) item;
		if (parms.desiredPageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// A negative size is rejected above. Zero means 100, and larger values are capped at 100,
		// so 0 gives 100, 40 gives 40 and 250 gives 100.
		int pageSize = parms.desiredPageSize == 0 ? 100 : Math.min(parms.desiredPageSize, 100);
		boolean calculateGraph = parms.requireMergeGraph;
		boolean includeStateData = parms.includeVersionableStateIds;
		boolean showUndone = parms.showUndoneChanges;
		boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;

		// vh is passed both as the history start and as the item, with no context.
		return this.runInTransaction(true, new ItemHistoryRunnable(componentId, vh, calculateGraph,
				includeStateData, showUndone, includeVersionableIdentifiers, componentHandle, pageSize, vh, null), null);
	}

	/**
	 * Item history as seen from a workspace, baseline or baseline set: the history graph branch of
	 * ItemHistoryRunnable, limited by page size and never including undone changes.
	 */
	public ScmItemHistory getItemHistory(ParmsGetItemHistory parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType,
				parms.contextItemNamespace, parms.contextItemId);
		String componentId = parms.componentItemId;
		IComponentHandle componentHandle = asComponentHandle(componentId);
		// isValidContext accepts a baseline alone, but requires a component for a workspace or
		// baseline set.
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace,
				parms.versionableItemId);
		if (!item.isUnmanaged()) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (!(item instanceof IVersionableHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		IVersionableHandle vh = (IVersionableHandle) item;
		if (parms.desiredPageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Zero means 100 and the cap is 1024, so 0 gives 100, 40 gives 40 and 2000 gives 1024.
		int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, 1024);
		boolean calculateGraph = parms.requireMergeGraph;
		boolean includeStateData = parms.includeVersionableStateIds;
		boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;

		return this.runInTransaction(true, new ItemHistoryRunnable(componentId, vh, calculateGraph,
				includeStateData, false, includeVersionableIdentifiers, componentHandle, pageSize, vh, context), null);
	}

	/**
	 * Resolves type name and namespace to an item type and builds a stateless handle. A null type
	 * or namespace, an unknown type, a null id or a malformed UUID each become a
	 * TeamRepositoryException.
	 */
	private static IItemHandle extractHandle(String itemType, String itemNamespace, String itemId)
			throws TeamRepositoryException {
		if (itemType == null || itemNamespace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ItemType type = ItemUtil.itemTypeFor(itemType, itemNamespace);
		if (type == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (itemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		try {
			UUID id = UUID.valueOf(itemId);
			return type.createItemHandle(id, null);
		} catch (IllegalArgumentException iae) {
			throw new TeamRepositoryException(iae);
		}
	}

	/**
	 * Flattens any item handle to id, type name and namespace; any state id is not carried.
	 */
	private static ScmHandle createHandle(IItemHandle item) {
		ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
		handle.setItemId(item.getItemId().getUuidValue());
		IItemType itemType = item.getItemType();
		handle.setItemType(itemType.getName());
		handle.setItemNamespace(itemType.getNamespaceURI());
		return handle;
	}

	/**
	 * Converts a state UUID to its string form and keeps null as null, as a change's before or
	 * after state may be null.
	 */
	private static String getState(UUID s) {
		return s == null ? null : s.getUuidValue();
	}

	/**
	 * Returns up to 512 change sets with optional changes, work item reasons and OSLC links. The
	 * output follows the order of the fetched list.
	 */
	public ScmChangeSetList getChangeSets(final ParmsGetChangeSets parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.changeSetItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.changeSetItemIds.length > FIVE_TWELVE) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
		for (String s : parms.changeSetItemIds) {
			try {
				UUID itemId = UUID.valueOf(s);
				handles.add((ChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(itemId, null));
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}

		final boolean excludeChanges = parms.excludeChanges;
		final boolean includeReasons = parms.includeReasons;
		final boolean includeOslcLinks = parms.includeOslcLinks;

		return (ScmChangeSetList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();

				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				List<ChangeSet> items = rtc.fetchLatest(handles);
				// Read access is checked after the fetch, on the fetched change sets, before any
				// DTO is built.
				validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));

				Map<UUID, ScmChangeSet> changeSets = new HashMap<UUID, ScmChangeSet>();

				// Each fetched change set is paired with the handle at the same index, so this
				// relies on fetchLatest returning items in request order.
				for (int i = 0; i < items.size(); i++) {
					UUID id = handles.get(i).getItemId();
					ChangeSet c = items.get(i);
					ScmChangeSet cs = createScmChangeSet(rtc, c, excludeChanges);
					changeSets.put(id, cs);
				}
				// Link summaries are fetched only when reasons or OSLC links are wanted, since
				// they cost extra fetches of links and their targets.
				if (includeReasons || includeOslcLinks) {
					addLinkInformation(handles, changeSets, rtc, includeReasons, includeOslcLinks);
				}
				for (ChangeSet c : items) {
					result.getChangeSets().add(changeSets.get(c.getItemId()));
				}

				return result;
			}

			// Adds reasons and OSLC links to the change set DTOs already built. It goes from link
			// summaries to link ids per change set, then to fetched links, then to fetched work
			// item targets, and writes per change set in handle order.
			private void addLinkInformation(List<ChangeSetHandle> handles, Map<UUID, ScmChangeSet> changeSets,
					ScmTransactionContext rtc, boolean includeReasons, boolean includeOslcLinks)
			    throws TeamRepositoryException {
				IChangeSetLinkSummary[] linkSummaries = ChangeSetLinkUtils.getLinkSummaries(rtc, handles
						.toArray(new IChangeSetHandle[handles.size()]));

				List<AuditableLinkHandle> linkHandles = new ArrayList<AuditableLinkHandle>();
				Map<UUID, Set<UUID>> csToLink = new HashMap<UUID, Set<UUID>>();
				// csToLink maps each change set id to the set of its link ids; a link listed twice
				// for one change set is recorded once.
				for (IChangeSetLinkSummary summary : linkSummaries) {
					UUID csId = summary.getChangeSet().getItemId();
					for (ILinkHandle lh : summary.getLinks()) {
						linkHandles.add((AuditableLinkHandle) lh);
						Set<UUID> set = csToLink.get(csId);
						if (set == null) {
							set = new HashSet<UUID>();
							csToLink.put(csId, set);
						}
						set.add(lh.getItemId());
					}
				}
				List<AuditableLink> links = FetchUtil.fetchAllLatest(linkHandles, rtc);

				List<IManagedItemHandle> targetHandles = new ArrayList<IManagedItemHandle>();
				Map<UUID, UUID> linkToTarget = new HashMap<UUID, UUID>();
				Map<UUID, ILink> linkUUID2Link = new HashMap<UUID, ILink>();
				// Entries of the fetched list may be null and are skipped, so those links
				// contribute nothing.
				for (IItem item : links) {
					ILink link = (ILink) item;
					if (link != null) {
						linkUUID2Link.put(link.getItemId(), link);
                        if (includeReasons) {
		                    // Only links of the work item change set type whose target is an item
		                    // reference are resolved; their targets are gathered for one bulk
		                    // fetch.
		                    if (link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
	                            if (link.getTargetRef().isItemReference()) {
	                                IManagedItemHandle h = (IManagedItemHandle) link.getTargetRef().resolve();
	                                linkToTarget.put(link.getItemId(), h.getItemId());
	                                targetHandles.add(h);
	                            }
	                        }
                        }
					}
				}
				List<ManagedItem> targets = FetchUtil.fetchAllLatest(targetHandles, rtc, false, true);

				Map<UUID, IManagedItem> targetMap = new HashMap<UUID, IManagedItem>();
				// Targets that came back null are left out of the map, so their links later
				// produce no reason.
				for (IManagedItem target : targets) {
					if (target != null) {
						targetMap.put(target.getItemId(), target);
					}
				}
				for (ChangeSetHandle cs : handles) {
					UUID csId = cs.getItemId();
					Set<UUID> linkIds = csToLink.get(csId);
					if (linkIds == null) {
						continue;
					}
					ScmChangeSet dto = changeSets.get(csId);
					for (UUID linkId : linkIds) {
						ILink link = linkUUID2Link.get(linkId);
						if (link == null) {
							continue;
						}
						// A reason needs both a recorded target id and a fetched target; it gets
						// the target's description and location string.
						if (includeReasons) {
	                        if (link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
	                            UUID targetId = linkToTarget.get(linkId);
	                            if (targetId == null) {
	                                continue;
	                            }
	                            IItem target = (IItem) targetMap.get(targetId);
	                            if (target == null) {
	                                continue;
	                            }
	                            String description = ChangeSetLinks.describe(target);
	                            String location = getLocationString(target);
	                            ScmReason reason = RichRestDTOFactory.eINSTANCE.createScmReason();
	                            reason.setLabel(description);
	                            reason.setLocation(location);
	                            dto.getReasons().add(reason);
	                        }
                        }
                        // OSLC links are copied from the link's URI reference: type id, comment,
                        // URI, extra info and content type.
                        if (includeOslcLinks) {
	                        if (link.getLinkTypeId().equals(
	                                "com.ibm.team.filesystem.oslc_cm.change_request.change_set")) {
	                            IURIReference targetReference = (IURIReference) link.getTargetRef();
	                            ScmOslcLink oslcLink = RichRestDTOFactory.eINSTANCE.createScmOslcLink();
                                oslcLink.setLinkTypeId(link.getLinkTypeId());
                                oslcLink.setTargetComment(targetReference.getComment());
                                oslcLink.setTargetUri(targetReference.getURI().toString());
                                oslcLink.setTargetExtraInfo(targetReference.getExtraInfo());
                                oslcLink.setTargetContentType(targetReference.getContentType());
	                            dto.getOslcLinks().add(oslcLink);
	                        }
                        }
					}
				}
			}

		}, null);
	}

	/**
	 * Prefers the item's named location. When that throws IllegalArgumentException or
	 * IllegalStateException, the plain item location is used instead.
	 */
	private static String getLocationString(IItem item) {
		try {
			return Location.namedLocation(item, null).toString();
		} catch (IllegalArgumentException e) {
			// fall back to the item location
		} catch (IllegalStateException e) {
			// fall back to the item location
		}
		return Location.itemLocation(item, null).toString();
	}

	/**
	 * Wraps one gap report: the component DTO, its read access checked by
	 * getComponentListFromHandles, and the gap change sets without their changes.
	 */
	private ScmGapFillingChangeSetsReport createScmGapFillingChangeSetsReport(ScmTransactionContext rtc,
			IGapFillingChangeSetsReport report) throws TeamRepositoryException {
		ScmGapFillingChangeSetsReport result = RichRestDTOFactory.eINSTANCE.createScmGapFillingChangeSetsReport();
		ScmComponentList list = getComponentListFromHandles(Collections.singletonList(report.getComponent()), rtc);
		result.setComponent(list.getComponents().get(0));
		result.setChanges(createScmChangeSetList(rtc, report.getChangeSets()));
		return result;
	}

	/**
	 * Fetches the change sets, checks read access on all of them, then builds DTOs in fetched
	 * order with changes left out.
	 */
	private static ScmChangeSetList createScmChangeSetList(ScmTransactionContext rtc, List<IChangeSetHandle> changes)
			throws TeamRepositoryException {
		ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		List<ChangeSet> items = rtc.fetchLatest(changes);
		validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));

		for (ChangeSet c : items) {
			result.getChangeSets().add(createScmChangeSet(rtc, c, true));
		}

		return result;
	}

	/**
	 * Copies author, comment, component, date and id. Unless excludeChanges is set, each change is
	 * added with its item handle, before and after state ids, which may be null, and its kind.
	 */
	private static ScmChangeSet createScmChangeSet(ScmTransactionContext rtc, ChangeSet changeSet, boolean excludeChanges)
			throws TeamRepositoryException {
		ScmChangeSet scmCS = RichRestDTOFactory.eINSTANCE.createScmChangeSet();
		scmCS.setAuthorId(changeSet.getAuthor().getItemId().getUuidValue());
		scmCS.setComment(changeSet.getComment());
		scmCS.setComponentItemId(changeSet.getComponent().getItemId().getUuidValue());
		scmCS.setDateModified(changeSet.getLastUpdatedDate());
		scmCS.setItemId(changeSet.getItemId().getUuidValue());
		if(! excludeChanges) {
			for (Change change: changeSet.changes()) {
				ScmChange scmChange = RichRestDTOFactory.eINSTANCE.createScmChange();
				scmChange.setItem(createHandle(change.item()));
				scmChange.setBeforeStateId(getState(change.getBefore()));
				scmChange.setAfterStateId(getState(change.getAfter()));
				scmChange.setChangeType(change.getKind());
				scmCS.getChanges().add(scmChange);
            }
		}
		return scmCS;
	}

	/**
	 * Checks read access on the context, then returns the change history handle for the component
	 * in that workspace, baseline set or baseline. A workspace check also covers the component.
	 * Other context types throw IllegalStateException.
	 */
	private static ChangeHistoryHandle narrowHistory(ScmTransactionContext rtc, IManagedItemHandle context,
			IComponentHandle componentHandle) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		if (context instanceof IWorkspaceHandle) {
			validator.checkReadAccess((IWorkspaceHandle) context, componentHandle);
			return WorkspaceUtils.getHistory((IWorkspaceHandle) context, componentHandle, rtc);
		}
		if (context instanceof IBaselineSetHandle) {
			validator.checkReadAccess((IBaselineSetHandle) context);
			return BaselineUtils.getHistory((IBaselineSetHandle) context, componentHandle, rtc);
		}
		if (context instanceof IBaselineHandle) {
			validator.checkReadAccess((IBaselineHandle) context);
			return BaselineUtils.getHistory((IBaselineHandle) context, rtc);
		}
		throw new IllegalStateException("Unknown context");
	}

	/**
	 * Pairs a history graph hash with its origin: a workspace component entry, a baseline found
	 * inside a baseline set, or neither for a bare baseline. getConfiguration and getHistorySource
	 * choose their path from which field is set.
	 */
	protected static class HashPlus {
		private final String hash;
		private final ComponentEntry entry;
		private final IBaselineHandle baseline;

		public String getHash() {
			return this.hash;
		}

		protected ComponentEntry getEntry() {
			return this.entry;
		}

		protected IBaselineHandle getBaseline() {
			return this.baseline;
		}

		/**
		 * Live means the hash came from a workspace component entry.
		 */
		public boolean isLive() {
			if (getEntry() != null) {
				return true;
			}
			return false;
		}

		/**
		 * Sane is false only when neither entry nor baseline is set, which is the bare baseline
		 * case in getHistoryHash.
		 */
		public boolean isSane() {
			if ((getEntry() == null) && (getBaseline() == null))
				return false;
			return true;
		}

		public HashPlus(String h, ComponentEntry e, IBaselineHandle b) {
			this.hash = h;
			this.entry = e;
			this.baseline = b;
		}
	}

	/**
	 * Returns each versionable's path, as name segments, within the component's configuration for
	 * the given context. Segments come from the ancestor report computed by
	 * DetermineAncestorHintsOperation.
	 */
	public ScmPathList getPaths(final ParmsGetPaths parms) throws TeamRepositoryException {
		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		final IComponentHandle ch = asComponentHandle(parms.componentItemId);
		final IComponentHandle componentHandle = ch;
		if (!isValidContext(context, ch)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
				parms.versionableItemNamespaces, parms.versionableItemIds);
		final IManagedItemHandle finalcontext = context;

		return (ScmPathList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmPathList result = RichRestDTOFactory.eINSTANCE.createScmPathList();
				HashPlus hashPlus = getHistoryHash(rtc, finalcontext, componentHandle);
				ConfigurationHandle config = getConfiguration(rtc, hashPlus);
				// The triple bundles the hash, its source kind and the configuration;
				// createHistoryTriple computes the configuration again from hashPlus.
				DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
				final DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple,
						versionHandles);
				// One ancestor report comes back per requested versionable, in the same order,
				// which the index loop below relies on.
				IAncestorReport[] ancestors = op.run(null);

				for (int index = 0; index < ancestors.length; index++) {
					IAncestorReport ar = ancestors[index];
					List nameItemPairs = ar.getNameItemPairs();
					final int pairSize = nameItemPairs.size();

					// The first name pair is dropped. With four pairs the path holds the names of
					// pairs 1 to 3; with zero or one pair it is empty.
					String[] path = null;
					if (pairSize == 0) {
						path = new String[0];
					} else {
						path = new String[pairSize - 1];
					}

					for (int i = 1; i < pairSize; i++) {
						INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
						path[i - 1] = pair.getName();
					}

					IVersionableHandle vh = versionHandles[index];
					ScmPath scmPath = RichRestDTOFactory.eINSTANCE.createScmPath();
					ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
					handle.setItemId(vh.getItemId().getUuidValue());
					handle.setItemNamespace(vh.getItemType().getNamespaceURI());
					handle.setItemType(vh.getItemType().getName());
					scmPath.setVersionable(handle);
					// Segments are added only for a non-empty report, so an item with no ancestors
					// gets a path with no segments.
					if (pairSize > 0) {
						scmPath.getSegments().addAll(Arrays.asList(path));
					}
					result.getPaths().add(scmPath);
				}

				return result;
			}
		}, null, null);
	}

	/**
	 * Like getPaths, but each result carries the versionable handle with the state selected in the
	 * configuration, or null when no state is selected.
	 */
	public ScmVersionablePathList getVersionablePaths(final ParmsGetPaths parms) throws TeamRepositoryException {
		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		final IComponentHandle ch = asComponentHandle(parms.componentItemId);
		final IComponentHandle componentHandle = ch;
		if (!isValidContext(context, ch)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
				parms.versionableItemNamespaces, parms.versionableItemIds);
		final IManagedItemHandle finalcontext = context;

		return (ScmVersionablePathList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
				HashPlus hashPlus = getHistoryHash(rtc, finalcontext, componentHandle);
				ConfigurationHandle config = getConfiguration(rtc, hashPlus);
				DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
				final DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple,
						versionHandles);
				IAncestorReport[] ancestors = op.run(null);
				// State selections are looked up by item id in the same configuration used for the
				// ancestor reports.
				Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, Arrays.asList(versionHandles),
						null, 2);
				for (int index = 0; index < ancestors.length; index++) {
					IAncestorReport ar = ancestors[index];
					List nameItemPairs = ar.getNameItemPairs();
					final int pairSize = nameItemPairs.size();

					String[] path = null;
					if (pairSize == 0) {
						path = new String[0];
					} else {
						path = new String[pairSize - 1];
					}

					for (int i = 1; i < pairSize; i++) {
						INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
						path[i - 1] = pair.getName();
					}
					// items without a selected state are mapped to null

					 IVersionableHandle orig = versionHandles[index];
					 StateSelection ss = selections.get(orig.getItemId());

					 IVersionableHandle vh;
					 // A handle is built with the selected state only when a selection exists and
					 // has a state; otherwise the path gets a null versionable.
					 if(ss != null && ss.getState() != null) {
						 vh = (IVersionableHandle) ss.getItem()
								 .getItemType().createItemHandle(
										 ss.getItem().getItemId(),
										 ss.getState());
					 } else {
						 vh = null;
					 }

					 ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
					 scmPath.setVersionable(vh);
					 if (pairSize > 0) {
						 scmPath.getSegments().addAll(Arrays.asList(path));
					 }
					 result.getPaths().add(scmPath);
				}

				return result;
			}
		}, null, null);
	}

	/**
	 * Returns null for a null id; a malformed id becomes a TeamRepositoryException.
	 */
	private IComponentHandle asComponentHandle(String componentItemId) throws TeamRepositoryException {
		IComponentHandle ch = null;
		String componentId = componentItemId;
		if (componentId != null) {
			try {
				UUID id = UUID.valueOf(componentId);
				ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		return ch;
	}

	/**
	 * Requires three non-null arrays of equal length. Every entry must resolve through
	 * extractHandle to a handle that is unmanaged and versionable. Handles keep the input order.
	 */
	private IVersionableHandle[] processVersionableItems(String[] itemTypes, String[] itemNamespaces, String[] itemIds)
			throws TeamRepositoryException {

		if ((itemIds == null) || (itemNamespaces == null) || (itemTypes == null)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		int length = itemIds.length;

		if (length != itemNamespaces.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (length != itemTypes.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		IVersionableHandle[] versionHandles = new IVersionableHandle[length];
		for (int i = 0; i < length; i++) {
			IItemHandle item = extractHandle(itemTypes[i], itemNamespaces[i], itemIds[i]);
			if (!item.isUnmanaged()) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (!(item instanceof IVersionableHandle)) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}

			versionHandles[i] = (IVersionableHandle) item;
		}
		return versionHandles;
	}

	/**
	 * Component search with optional owner, modification date, read scope and name filters,
	 * returning basic DTOs for at most pageSize components.
	 */
	public ScmComponentList getSearchComponents(final ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
		// The owner filter applies only when an owner type is given; the owner id and namespace
		// are then required by extractHandle.
		final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(
				parms.ownerItemType, parms.ownerItemNamespace, parms.ownerItemId));
		// A date of 0 means no modified-before filter.
		final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(
				parms.lastComponentModifiedDate);
		// 0 means 512 and values are capped at 512, so 0 gives 512, 50 gives 50 and 1000 gives
		// 512.
		final int pageSize = Math.min(FIVE_TWELVE, parms.pageSize == 0 ? FIVE_TWELVE : parms.pageSize);
		final String searchText = parms.namePattern;
		final String readScopeType = parms.readScopeType;
		final String readScopeContext = parms.readScopeContextId;
		final boolean exact = parms.exact;
		final boolean ignoreCase = parms.ignoreCase;

		return (ScmComponentList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
						readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
				return getComponentListFromHandles(componentHandles, rtc);
			}
		}, null);
	}

	/**
	 * Same search as getSearchComponents, but returns ScmComponent2 DTOs with read scope data.
	 */
	public ScmComponent2List getSearchComponents2(final ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
		final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(
				parms.ownerItemType, parms.ownerItemNamespace, parms.ownerItemId));
		final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(
				parms.lastComponentModifiedDate);
		final int pageSize = Math.min(FIVE_TWELVE, parms.pageSize == 0 ? FIVE_TWELVE : parms.pageSize);
		final String searchText = parms.namePattern;
		final boolean exact = parms.exact;
		final boolean ignoreCase = parms.ignoreCase;
		final String readScopeType = parms.readScopeType;
		final String readScopeContext = parms.readScopeContextId;

		return (ScmComponent2List) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
						readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
				return getComponentListFromHandles2(componentHandles, rtc);
			}
		}, null);
	}

	/**
	 * Copies initial baseline, id, name, root folder, date and owner handle; the owner record must
	 * belong to the same component.
	 */
	private void copyComponentInfo(Component c, ComponentOwner owner, ScmComponent component) {
		component.setInitialBaselineId(c.getInitialBaseline().getItemId().getUuidValue());
		component.setItemId(c.getItemId().getUuidValue());
		component.setName(c.getName());
		component.setRootFolderId(c.getRootFolder().getItemId().getUuidValue());
		component.setDateModified(c.getModified());
		component.setOwner(createHandle(owner.getOwner()));
	}

	/**
	 * Adds the read scope label and, for deferring scopes, the item the read access defers to.
	 * readPermMode 1 and 2 are handled first; every other mode is decided from the owner's custom
	 * context and owner type.
	 */
	private void copyComponentInfo2(Component c, ComponentOwner owner, ScmComponent2 component) {
		copyComponentInfo(c, owner, component);

		int readPermMode = owner.getReadPermissionMode();
		if (readPermMode == 1) {
			component.setReadScope("team_area_private_scope");
		} else if (readPermMode == 2) {
			// Clients below the 6.0.1 level get unknown_scope instead of access_group_scope and no
			// access group handle.
			if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
				component.setReadScope("unknown_scope");
			} else {
				component.setReadScope("access_group_scope");
				ScmHandle accessHandle = createHandle(IAccessGroup.ITEM_TYPE.createItemHandle(
						owner.getCustomContext(), null));
				component.setReadDefersTo(accessHandle);
			}
		} else {
			// For other modes the order is: the private marker context, then a process area owner,
			// then no custom context meaning public, else deferring to the project area given by
			// the custom context.
			UUID customContext = owner.getCustomContext();
			if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
				component.setReadScope("private_scope");
			} else {
				if (owner.getOwner() instanceof IProcessAreaHandle) {
					component.setReadScope("process_area_scope");
				} else {
					if (customContext == null) {
						component.setReadScope("public_scope");
					} else {
						component.setReadScope("contributor_deferring_scope");
						ScmHandle projectAreaHandle = createHandle(IProjectArea.ITEM_TYPE.createItemHandle(
								customContext, null));
						component.setReadDefersTo(projectAreaHandle);
					}
				}
			}
		}
	}

	/**
	 * Finds and fetches component owners and components, checks read access on every component,
	 * and then pairs them by index; this relies on both fetches keeping the order of handles.
	 */
	private ScmComponentList getComponentListFromHandles(List<IComponentHandle> handles, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		ScmComponentList result = RichRestDTOFactory.eINSTANCE.createScmComponentList();
		List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(
				handles.toArray(new IComponentHandle[handles.size()]), rtc);
		List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);
		List<Component> items = rtc.fetchLatest(handles);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Read access is checked for all components before any DTO is built, so one unreadable
		// component fails the whole list.
		for (Component c : items) {
			validator.checkReadAccess(c);
		}
		int size = items.size();

		for (int i = 0; i < size; i++) {
			ComponentOwner owner = owners.get(i);
			Component c = items.get(i);
			ScmComponent component = RichRestDTOFactory.eINSTANCE.createScmComponent();
			copyComponentInfo(c, owner, component);
			result.getComponents().add(component);
		}
		return result;
	}

	private ScmComponent2List getComponentListFromHandles2(List<IComponentHandle> handles, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		ScmComponent2List result = RichRestDTOFactory.eINSTANCE.createScmComponent2List();
		List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(
				handles.toArray(new IComponentHandle[handles.size()]), rtc);
		List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);
		List<Component> items = rtc.fetchLatest(handles);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (Component c : items) {
			validator.checkReadAccess(c);
		}
		int size = items.size();

		for (int i = 0; i < size; i++) {
			ComponentOwner owner = owners.get(i);
			Component c = items.get(i);
			ScmComponent2 component = RichRestDTOFactory.eINSTANCE.createScmComponent2();
			copyComponentInfo2(c, owner, component);
			result.getComponents().add(component);
		}
		return result;

	}

	/**
	 * Builds component search criteria from the optional filters; a null or empty name pattern
	 * adds no name filter.
	 */
	private IComponentSearchCriteria createCompSearchCriteria(IAuditableHandle owner, Timestamp lastModified,
			String readScopeType, String readScopeContext, String namePattern, boolean exact, boolean ignoreCase)
			throws TeamRepositoryException {
		IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY.newInstance();
		if (owner != null) {
			criteria.getFilterByOwnerOptional().add(owner);
		}
		if (lastModified != null) {
			criteria.setModifiedBeforeOptional(lastModified);
		}

		// Read scope strings are turned into IReadScope objects through a helper bound to this
		// service and the client locale.
		if (readScopeType != null) {
			ServiceHelperForScm helperForScm = new ServiceHelperForScm(this, getClientLocale());
			List<IReadScope> readScope = SearchRestUtil.getReadScopes(new String[] { readScopeType },
					new String[] { readScopeContext }, helperForScm);
			criteria.getFilterByReadScopeOptional().addAll(readScope);
		}
		// exact takes precedence over ignoreCase; ignoreCase applies only to partial matches.
		if (namePattern != null && namePattern.length() > 0) {
			if (exact) {
				criteria.setExactName(namePattern);
			} else {
				if (ignoreCase) {
					criteria.setPartialNameIgnoreCase(namePattern);
				} else {
					criteria.setPartialName(namePattern);
				}
			}
		}
		return criteria;
	}

	/**
	 * Common part of getSearchComponents and getSearchComponents2
	 */
	private List<IComponentHandle> searchTheComponents(IAuditableHandle owner, Timestamp lastModified,
			String readScopeType, String readScopeContext, int pageSize, String searchText, boolean exact,
			boolean ignoreCase, ScmTransactionContext rtc) throws TeamRepositoryException {
		if (owner != null) {
			rtc.fetchLatest(owner);
		}
		IComponentSearchCriteria criteria = createCompSearchCriteria(owner, lastModified, readScopeType,
				readScopeContext, searchText, exact, ignoreCase);
		IScmQueryService scmQuery = getService(IScmQueryService.class);

		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
		// The query is unbounded, and pageSize is applied below while copying handles.
		ItemQueryResult result = scmQuery.findComponents(criteria, Integer.MAX_VALUE, null);
		do {
			// Handles beyond the page are cut off. With pageSize 512 and 600 handles, only the
			// first 512 are kept.
			int free = pageSize - componentHandles.size();
			List<IComponentHandle> handles = result.getItemHandles();
			if (handles.size() > free) {
				componentHandles.addAll(handles.subList(0, free));
				break;
			} else {
				componentHandles.addAll(handles);
			}
		} while (result.getLastTimestamp() != null);

		return componentHandles;
	}

	/**
	 * Returns the intermediate change nodes of one versionable within one change set, with numeric
	 * ids linking each node to its predecessors and successors. Version identifiers are included
	 * on request.
	 */
	public ScmIntermediateHistory getChangeSetHistory(final ParmsGetIntermediateHistory parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (parms.changeSetItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		// The change set id is parsed directly with UUID.valueOf here, not through extractUuid.
		final IChangeSetHandle cs = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
				UUID.valueOf(parms.changeSetItemId), null);

		final IVersionableHandle versionedItem = (IVersionableHandle) extractHandle(parms.versionableItemType,
				parms.versionableItemNamespace, parms.versionableItemId);

		final boolean includeVersionIdentifiers = parms.includeVersionableIdentifiers;
		return (ScmIntermediateHistory) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				ItemProvider provider = new STCItemProvider(rtc);
				ArrayList<? extends IChangeNode> nodes = ChangeSetStatesUtil.getChangeNodes(cs, versionedItem, provider,
						null);
				List<UUID> states = new ArrayList<UUID>();
				// Every node gets a numeric id from this map, and predecessor and successor lists
				// refer to nodes by these ids.
				HashMap<IChangeNode, Integer> idMap = RestServiceUtil.createChangeNodeIdMap(nodes);
				ScmIntermediateHistory r = RichRestDTOFactory.eINSTANCE.createScmIntermediateHistory();
				Map<UUID, IVersionableIdentifier> versionIdMap = new HashMap<UUID, IVersionableIdentifier>();
				// States are gathered only when identifiers are wanted; otherwise an empty array
				// is passed to the lookup below.
				if (includeVersionIdentifiers) {
					for (IChangeNode node : nodes) {
						IVersionableHandle stateHandle = node.getState();
						if ((stateHandle != null)) {
							states.add(stateHandle.getStateId());
						}
					}
				}
				IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(states
						.toArray(new UUID[states.size()]));
				// Answers match states by position; null answers are not put in the map.
				for (int i = 0; i < versionableIdentifiers.length; i++) {
					if (versionableIdentifiers[i] != null) {
						versionIdMap.put(states.get(i), versionableIdentifiers[i]);
					}
				}
				for (IChangeNode node : nodes) {
					Object o;
					if (includeVersionIdentifiers) {
						o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode2();
					} else {
						o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode();
					}

					((ScmIntermediateChangeNode) o).setChangeSetId(node.getChangeSet().getStateId().getUuidValue());
					((ScmIntermediateChangeNode) o).setDate(node.getDate());
					IVersionableHandle stateHandle = node.getState();
					// A node without a state gets a null state id and, even with identifiers on,
					// no version identifier.
					if (stateHandle == null) {
						// Indicates that no state is available
						((ScmIntermediateChangeNode) o).setStateId(null);
					} else {
						((ScmIntermediateChangeNode) o).setStateId(stateHandle.getStateId().getUuidValue());
						if (includeVersionIdentifiers) {
							IVersionableIdentifier identifier = versionIdMap.get(stateHandle.getStateId());
							ScmVersionableIdentifier scmIdentifier = RichRestDTOFactory.eINSTANCE
									.createScmVersionableIdentifier();
							// When the lookup found nothing, an empty identifier DTO is still
							// attached.
							if (identifier != null) {
								scmIdentifier.setShortVersionId(identifier.getShortVersionId());
								scmIdentifier.setStateId(stateHandle.getStateId().getUuidValue());
								scmIdentifier.setLongVersionId(identifier.getLongVersionId());
							}
							((ScmIntermediateChangeNode2) o).setVersionIdentifier(scmIdentifier);
						}
					}
					((ScmIntermediateChangeNode) o).setType(node.getType().ordinal());

					// Neighbours are written as node ids from idMap, not as change set ids.
					List predecessors = ((ScmIntermediateChangeNode) o).getPredecessors();
					for (IChangeNode pred : node.getPredecessors()) {
						predecessors.add(RestServiceUtil.getChangeNodeId(pred, idMap));
					}

					List successors = ((ScmIntermediateChangeNode) o).getSuccessors();
					for (IChangeNode succ : node.getSuccessors()) {
						successors.add(RestServiceUtil.getChangeNodeId(succ, idMap));
					}

					r.getHistory().add(o);
				}
				return r;
			}
		}, null);
	}

	/**
	 * Builds versionable handles from three parallel arrays indexed by versionableItemId; the
	 * other two must be at least as long. It then reports read permissions inside a transaction.
	 */
	public ScmVersionablePermissionsResult getVersionablePermissions(final ParmsGetVersionablePermissions parms)
			throws TeamRepositoryException {
		final IComponentHandle component = asComponentHandle(parms.componentId);
		final List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();
		for (int i = 0; i < parms.versionableItemId.length; i++) {
			handles
					.add((IVersionableHandle) ScmRestServiceUtil.createHandle(parms.versionableItemId[i],
							parms.versionableItemType[i], parms.versionableItemTypeNamespace[i]));
		}
		return (ScmVersionablePermissionsResult) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getVersionablePermissions(component, handles.toArray(new IVersionableHandle[handles.size()]), rtc);
			}
		}, null);
	}

	/**
	 * Converts each permission report into a DTO, then labels the accessible ones with the name of
	 * their read context. The result keeps the order of the service's reports.
	 */
	private ScmVersionablePermissionsResult getVersionablePermissions(IComponentHandle componentHandle,
			IVersionableHandle[] versionables, ScmTransactionContext rtc) throws TeamRepositoryException {
		ScmVersionablePermissionsResult result = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsResult();
		IScmService scm = rtc.service(IScmService.class);
		IAccessGroupService accessGroupService= rtc.service(IAccessGroupService.class);
		IVersionablePermissionsReport[] permissions = scm.getPermissions(versionables, componentHandle, null);
		List<IItemHandle> contexts = new ArrayList<IItemHandle>();
		List<ScmVersionablePermissionsReport> contextReports = new ArrayList<ScmVersionablePermissionsReport>();
		for (IVersionablePermissionsReport vpr : permissions) {
			ScmVersionablePermissionsReport scmReport = asScmVersionablePermissionsReport(vpr);
			result.getReports().add(scmReport);
			// Inaccessible reports contribute no read context, so contexts can be shorter than the
			// report list; contextReports keeps the report for each context at the same index.
			if (!vpr.isReportOfInaccessible()) {
				contexts.add(vpr.getContext().getReadContext());
				contextReports.add(scmReport);
			}
		}
		// Compute labels for the read contexts; access groups are looked up by their group context id
		if (!contexts.isEmpty()) {
			// Contexts are fetched in bulk; an entry may come back null, and that case is handled
			// below.
			List<Item> items = rtc.fetchLatest(contexts, true, false);
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				// A missing access group is looked up by its group context id; any other missing
				// context fails the call with ItemNotFoundException.
				if (item == null) {
					if (!(contexts.get(i) instanceof IAccessGroupHandle)) {
						throw new ItemNotFoundException(contexts.get(i));
					}
					IAccessGroupHandle handle = (IAccessGroupHandle) contexts.get(i);
					item = (Item) accessGroupService.getAccessGroupForGroupContextId(handle.getItemId());
				}
				String label = getLabel(item);
				if (label != null) {
					// The label is written to the report that the context came from.
					ScmVersionablePermissionsReport report = contextReports.get(i);
					report.setReadContextLabel(label); // set the label
				}
			}
		}
		return result;
	}

	/**
	 * Process areas and access groups are labelled by name and contributors by user id; other item
	 * types get no label.
	 */
	private String getLabel(Item item) {
		if (item instanceof IProcessArea) {
			IProcessArea pa = (IProcessArea) item;
			return pa.getName();
		} else if (item instanceof IContributor) {
			IContributor c = (IContributor) item;
			return c.getUserId();
		} else if (item instanceof IAccessGroup) {
			IAccessGroup group = (IAccessGroup) item;
			return group.getName();
		}
		return null;
	}

	/**
	 * An inaccessible report gets the flag string "true" and no read context; an accessible one
	 * gets its read context handle. Both list their item ids.
	 */
	private ScmVersionablePermissionsReport asScmVersionablePermissionsReport(IVersionablePermissionsReport vpr) {
		ScmVersionablePermissionsReport report = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsReport();
		if (vpr.isReportOfInaccessible()) {
			report.setIsReportOfInaccessible(Boolean.toString(true));
		} else {
			ScmHandle readContext = createHandle(vpr.getContext().getReadContext());
			report.setReadContext(readContext);
		}
		for (Object o : vpr.getItemsIds()) {
			UUID uuid = (UUID) o;
			report.getItems().add(uuid.getUuidValue());
		}
		return report;
	}

	/**
	 * Returns the children of each requested versionable in the context's configuration, one
	 * report per input; entries stay empty for items that are not live folders.
	 */
	public ScmFolderEntryReportList getVersionableChildren(final ParmsGetVersionableChildren parms)
			throws TeamRepositoryException {
		// A null parms throws IllegalArgumentException directly, not wrapped in a
		// TeamRepositoryException.
		if (parms == null) {
			throw new IllegalArgumentException();
		}

		IComponentHandle ch = null;
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId),
						null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		final IComponentHandle componentHandle = ch;

		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		// Component and context are checked together by isValidContext before the transaction.
		if (!isValidContext(context, ch)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IManagedItemHandle finalCtx = context;
		final IVersionableHandle[] versionableItems = processVersionableItems(parms.versionableItemTypes,
				parms.versionableItemNamespaces, parms.versionableItemIds);

		return (ScmFolderEntryReportList) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				ServiceConfigurationProvider scp = createSCP(finalCtx, componentHandle, rtc);
				return getVersionableChildren(scp, componentHandle, versionableItems, rtc);
			}
		}, null);
	}

	/**
	 * Resolves each path, such as "/src/a.txt", to a versionable in the context's configuration.
	 * Paths must be non-empty and start with a slash; violations throw IllegalArgumentException
	 * before the transaction.
	 */
	public ScmVersionablePathList getVersionables(final ParmsGetVersionables parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < parms.paths.length; i++) {
			if (parms.paths[i].isEmpty()) {
				throw new IllegalArgumentException("path must not be empty");
			} else if (!parms.paths[i].startsWith("/")) {
				throw new IllegalArgumentException("path must have a leading slash");
			}
		}
		IComponentHandle ch = null;
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId),
						null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}

		final IComponentHandle componentHandle = ch;
		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		if (!isValidContext(context, ch)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		final IManagedItemHandle finalCtx = context;

		return (ScmVersionablePathList) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				ServiceConfigurationProvider scp = createSCP(finalCtx, componentHandle, rtc);
				return getVersionables(scp, componentHandle, parms.paths, rtc);
			}
		}, null);

	}

	/**
	 * Builds a configuration provider for the context. A baseline set uses its baseline for the
	 * component, a baseline is used directly, and a workspace needs the component. No match and
	 * any other type throw IllegalStateException.
	 */
	private ServiceConfigurationProvider createSCP(IManagedItemHandle context, IComponentHandle component,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		if (context.getItemType().equals(IBaselineSet.ITEM_TYPE)) {
			IBaselineSet baselineSet = (IBaselineSet) rtc.fetchLatest(context);
			IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
			List<IBaselineHandle> baselines = baselineSet.getBaselines();
			IItem[] items = repoItemService.fetchItems(baselines.toArray(new IBaselineHandle[baselines.size()]), null);
			IBaseline baseline = null;
			// Baselines are checked in set order and the first one whose component matches wins;
			// with no match the loop ends and the exception below is thrown.
			for (int i = 0; i < items.length; i++) {
				baseline = (IBaseline) items[i];
				if (baseline.getComponent().sameItemId(component)) {
					return ServiceConfigurationProvider.FACTORY.create(baseline);
				}
			}
		} else if (context.getItemType().equals(IBaseline.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IBaselineHandle) context);
		} else if (context.getItemType().equals(IWorkspace.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IWorkspaceHandle) context, component);
		}
		throw new IllegalStateException();
	}

	/**
	 * Fetches the requested versionables, asks for child entries of the live folders only, and
	 * maps results back by position, so the output has one report per input.
	 */
	private ScmFolderEntryReportList getVersionableChildren(ServiceConfigurationProvider scp,
			IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		// configurationFetch has same order in the result as in the original
		// array
		IVersionable[] items = scmService.configurationFetch(scp, versionableHandles, null, null, null);

		Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>(); // maps
		// index
		// in
		// items
		// array
		// to
		// index
		// in
		// 'folders'
		List<IFolder> folders = new ArrayList<IFolder>();
		// Null fetch results, non-folders and deleted states are skipped. For items [folder A,
		// file, null, folder B], indexMap becomes {0 to 0, 3 to 1}.
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			if (!(items[i] instanceof IFolder) || items[i].getStateId().equals(ItemUtil.DELETED_UUID)) {
				continue;
			}
			indexMap.put(i, folders.size());
			folders.add((IFolder) items[i]);
		}

		// The first client locale is used when building the child versionables.
		Locale locale = getClientLocales().nextElement(); // This
		// should be the
		// client
		// locale
		FolderEntryReport[] entryReport = scmService.configurationChildEntriesMultiple(scp, folders
				.toArray(new IFolder[folders.size()]), null, null);

		ScmFolderEntryReportList result = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReportList();
		// Each input gets a report, filled only when its index is in indexMap; in the example
		// above, reports 0 and 3 have entries and reports 1 and 2 are empty.
		for (int i = 0; i < items.length; i++) {
			ScmFolderEntryReport resultEntry = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReport();
			result.getFolderEntryReports().add(resultEntry);
			if (indexMap.containsKey(i)) {
				int resultIndex = indexMap.get(i);
				List<IVersionable> children = RestServiceUtil.getChildrenFromFolderEntryReport(entryReport[resultIndex],
						scmService, locale);
				Map<String, IVersionable> entryMap = resultEntry.getEntries();
				// Children are keyed by name, so two children with the same name leave only the
				// later one.
				for (IVersionable versionable : children) {
					entryMap.put(versionable.getName(), versionable);
				}
			}
		}
		return result;
	}

	/**
	 * Resolves each path from the component's root folder. A path that does not resolve still
	 * yields an entry, holding its decoded segments and no versionable.
	 */
	private ScmVersionablePathList getVersionables(ServiceConfigurationProvider scp, IComponentHandle componentHandle,
			String[] paths, ScmTransactionContext rtc) throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
		IComponent component = (IComponent) repoItemService.fetchItem(componentHandle, null);

		ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
		IFolderHandle rootFolderHandle = component.getRootFolder();
		for (int i = 0; i < paths.length; i++) {
			IPath path = new Path(paths[i]);
			String[] segments = path.segments();
			// Segments are URL-decoded as UTF-8 in place before resolution, and the decoded forms
			// are what the result reports.
			for (int j = 0; j < segments.length; j++) {
				String s = segments[j];
				segments[j] = RestServiceUtil.urlDecodeUtf8(s);
			}
			IVersionableHandle vh = scmService.configurationResolvePath(scp, rootFolderHandle, segments, null, null);
			ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
			if (vh != null) {
				scmPath.setVersionable(vh);
			}
			scmPath.getSegments().addAll(Arrays.asList(segments));
			result.getPaths().add(scmPath);
		}
		return result;
	}

	/**
	 * Returns consolidated changes across the given change sets, one page at a time, using the
	 * page size and the next-page descriptor from the request.
	 */
	public ScmConsolidatedChangesReport postGetConsolidatedChanges(final ParmsGetConsolidatedChanges parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return (ScmConsolidatedChangesReport) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				// A null id array stays null and is passed to the service as is.
				IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
				IPagedFetchDescriptor pageDescriptor = ScmConsolidatedChangesUtil.createPagedFetchDescriptor(
						parms.pageSize, parms.nextPageDescriptor);
				IConsolidatedChangesReport componentReport = scmService.getConsolidatedChanges(changeSets,
						pageDescriptor, monitorHandle);
				return ScmConsolidatedChangesUtil.fillConsolidatedResults(componentReport);
			}

		}, null);
	}

	/**
	 * Computes parent paths for consolidated changes. The workspace context is optional and null
	 * when no context id is given; missing changed parent ids mean an empty array.
	 */
	public ScmConsolidatedChangeSetsPathReport postGetConsolidatedParentPaths(final ParmsConsolidatedParentPaths parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.parentIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		IWorkspaceHandle workspaceHandle;
		if (parms.contextItemId != null) {
			workspaceHandle = (IWorkspaceHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
					parms.contextItemId);
		} else {
			workspaceHandle = null;
		}

		final UUID[] parentIds = new UUID[parms.parentIds.length];
		for (int i = 0; i < parms.parentIds.length; i++) {
			parentIds[i] = extractUuid(parms.parentIds[i]);
		}
		final IVersionableHandle[] changedParents = new IVersionableHandle[parms.changedParentIds == null ? 0 : parms.changedParentIds.length];
		for (int i = 0; i < changedParents.length; i++) {
			// Changed parents are always built as folder handles without state.
			changedParents[i] = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(
					extractUuid(parms.changedParentIds[i]), null);
		}
		final IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
		final IWorkspaceHandle finalWorkspace = workspaceHandle;
		return (ScmConsolidatedChangeSetsPathReport) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				IConsolidatedChangeSetsPathReport pathReport = scmService.calculateParentPaths(finalWorkspace,
						changeSets, parentIds, changedParents, monitorHandle);
				return ScmConsolidatedChangesUtil
						.fillConsolidatedPathReport(pathReport);
			}
		}, null);
	}

	/**
	 * Returns null for a null array; otherwise one stateless change set handle per id, in order,
	 * with a malformed id wrapped in a TeamRepositoryException.
	 */
	private IChangeSetHandle[] asChangeSetHandles(String[] changeSetIds) throws TeamRepositoryException {
		IChangeSetHandle[] handles = null;
		if (changeSetIds != null) {
			try {
				handles = new IChangeSetHandle[changeSetIds.length];
				for (int i = 0; i < handles.length; i++) {
					UUID id = UUID.valueOf(changeSetIds[i]);
					handles[i] = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
				}
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		return handles;
	}

	/**
	 * Component history for a workspace, baseline or baseline set context, newest entries first,
	 * at most pageSize entries, with undone changes never shown.
	 */
	public ScmComponentHistory getComponentHistory(final ParmsGetComponentHistory parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace,
				parms.contextItemId);
		String componentId = parms.componentItemId;
		IComponentHandle componentHandle = asComponentHandle(componentId);

		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (parms.desiredPageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Zero means 100 and the cap is 1024, so 0 gives 100 and 5000 gives 1024.
		int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, 1024);

		return this.runInTransaction(true, new ComponentHistoryRunnable(componentId,
				componentHandle, false, pageSize, context), null);
	}

	/**
	 * Compares item types by identity. A baseline is valid with or without a component; a
	 * workspace or baseline set needs one; every other type is invalid.
	 */
	private boolean isValidContext(IItemHandle context, IComponentHandle component) {
		IItemType type = context.getItemType();
		if (type == IWorkspace.ITEM_TYPE && component != null) {
			return true;
		}
		if (type == IBaseline.ITEM_TYPE) {
			return true;
		}
		if (type == IBaselineSet.ITEM_TYPE && component != null) {
			return true;
		}
		return false;
	}

	/**
	 * A workspace component entry supplies its configuration directly; otherwise one is built from
	 * the hash with the live and sane flags. A bare baseline passes sane false.
	 */
	protected static ConfigurationHandle getConfiguration(ScmTransactionContext rtc, HashPlus hashPlus)
			throws TeamRepositoryException {
		if (hashPlus.getEntry() != null) {
			return rtc.getConfigForComponentEntry(hashPlus.getEntry());
		}
		return HistoryGraphUtil
				.buildConfiguration(hashPlus.isLive(), hashPlus.getHash(), hashPlus.isSane(), rtc);
	}

	/**
	 * Builds the triple for DetermineAncestorHintsOperation from the hash, its source kind and its
	 * configuration.
	 */
	private DetermineAncestorHintsOperation.HistoryTriple createHistoryTriple(ScmTransactionContext rtc,
			HashPlus hashPlus) throws TeamRepositoryException {
		ConfigurationHandle config = getConfiguration(rtc, hashPlus);

		return new DetermineAncestorHintsOperation.HistoryTriple(hashPlus.getHash(), getHistorySource(hashPlus),
				config);
	}

	/**
	 * A component entry marks a workspace source; baselines and baseline sets both count as
	 * history graph node sources.
	 */
	private DetermineAncestorHintsOperation.HistorySource getHistorySource(HashPlus hashPlus) {
		if (hashPlus.getEntry() != null) {
			return DetermineAncestorHintsOperation.HistorySource.COMPONENT_ENTRY;
		}
		return DetermineAncestorHintsOperation.HistorySource.HISTORY_GRAPH_NODE;
	}

	/**
	 * Checks read access on the context and returns the history graph hash for the component. A
	 * workspace keeps its component entry, a baseline set keeps the matching baseline, and a bare
	 * baseline keeps neither. Other context types throw IllegalStateException.
	 */
	private static HashPlus getHistoryHash(ScmTransactionContext rtc, IManagedItemHandle context,
			IComponentHandle componentHandle) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		if (context instanceof IWorkspaceHandle) {
			validator.checkReadAccess((IWorkspaceHandle) context, componentHandle);
			ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(
					(IWorkspaceHandle) context, componentHandle, rtc);
			if (entry == null) {
				// When the component has no entry in the workspace, the workspace is retrieved
				// before throwNotInWorkspaceException is called.
				WorkspaceUtils.retrieve((IWorkspaceHandle) context, rtc);
				ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
			}
			return new HashPlus(entry.getHistoryGraphNode(), entry, null);
		}
		if (context instanceof IBaselineSetHandle) {
			validator.checkReadAccess((IBaselineSetHandle) context);
			IBaselineHandle baseline = BaselineUtils
					.getBaselineForComponent((IBaselineSetHandle) context, componentHandle, rtc);
			return new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash(baseline, rtc), null, baseline);
		}
		if (context instanceof IBaselineHandle) {
			validator.checkReadAccess((IBaselineHandle) context);
			return new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash((IBaselineHandle) context, rtc), null, null);
		}

		throw new IllegalStateException("Unknown context");
	}

	/**
	 * Finds change sets that fill gaps for the given change sets in a workspace, and returns per
	 * component the component DTO and the gap change sets.
	 */
	public ScmGapFillingChangeSetsReportList getChangeSetsFillingGap(final ParmsFillGapChangeSets parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("null argument is illegal"));
		}
		if (parms.workspaceItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no workspace item id specified"));
		}
		final String[] changeSetItemIds = parms.changeSetItemIds;
		if (changeSetItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no change set item ids specified"));
		}
		// A null id in the array is rejected with a message; ids are otherwise parsed directly
		// with UUID.valueOf.
		final IChangeSetHandle[] changeSetHandles = new IChangeSetHandle[changeSetItemIds.length];
		int index = 0;
		for (String changeSetItemId : changeSetItemIds) {
			if (changeSetItemId == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("invalid change set item id"));
			}
			changeSetHandles[index++] = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID
					.valueOf(changeSetItemId), null);
		}
		final IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID
				.valueOf(parms.workspaceItemId), null);
		return (ScmGapFillingChangeSetsReportList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmGapFillingChangeSetsReportList result = RichRestDTOFactory.eINSTANCE
						.createScmGapFillingChangeSetsReportList();
				// The operation runs with this transaction and monitor; each of its reports
				// becomes one DTO, in report order.
				IGapFillingChangeSetsReportList reports = new FindGapFillingChangeSetsOperation(rtc, workspaceHandle,
						changeSetHandles).run(monitor);
				for (IGapFillingChangeSetsReport report : reports.getReports()) {
					result.getReports().add(createScmGapFillingChangeSetsReport(rtc, report));
				}
				return result;
			}
		}, null);
	}

	/**
	 * Looks up version identifiers for state ids and answers one DTO per input state, in input
	 * order; a state without an identifier gets only its state id.
	 */
	public ScmVersionableIdentifierList postGetVersionableIdentifiers(final ParmsGetVersionableIdentifiers parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		}
		if (parms.versionableStateIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("state ids cannot be null"));
		}

		final UUID[] states = new UUID[parms.versionableStateIds.length];

		// Null entries are rejected before the transaction; each entry is parsed directly with
		// UUID.valueOf.
		for (int i = 0; i < states.length; i++) {
			if (parms.versionableStateIds[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException(
						"states array cannot contain null elements"));
			}
			states[i] = UUID.valueOf(parms.versionableStateIds[i]);
		}

		return (ScmVersionableIdentifierList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IVersionableIdentifier[] identifiers = rtc.getVersionableIdentifiers(states);
				ScmVersionableIdentifierList result = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifierList();
				List versionableIdentifiers = result.getVersionableIdentifiers();
				for (int i = 0; i < identifiers.length; i++) {
					ScmVersionableIdentifier svi = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
					svi.setStateId(states[i].getUuidValue());
					if (identifiers[i] != null) {
						svi.setShortVersionId(identifiers[i].getShortVersionId());
						svi.setLongVersionId(identifiers[i].getLongVersionId());
					}
					versionableIdentifiers.add(svi);
				}

				return result;
			}
		}, null);
	}

	/**
	 * Finds the state of a versionable for a version number. Without a repository id every
	 * matching state is asked for and the first is reported; with one, a single state is looked up
	 * and a long version id is built.
	 */
	public ScmVersionableIdentifier getVersionableIdentifierState(final ParmsVersionableIdentifierState parms)
			throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		}
		if (parms.versionableItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("item id cannot be null"));
		}
		if (parms.versionNumber == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("version number cannot be null"));
		}

		return (ScmVersionableIdentifier) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				final UUID[] states;
				UUID versionItemId = UUID.valueOf(parms.versionableItemId);
				ScmVersionableIdentifier result = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
				if (parms.repositoryId == null) {
					states = rtc.getStates(versionItemId, parms.versionNumber);
				} else {
					UUID repoId = UUID.valueOf(parms.repositoryId);
					states = new UUID[] { rtc.getState(versionItemId, parms.versionNumber, repoId) };
					VersionableIdentifier versionIdentifier = VersionableIdentifierUtil.createVersionIdentifier(
							parms.versionNumber, repoId);
					result.setLongVersionId(versionIdentifier.getLongVersionId());
				}
				// The state id and short version are set only when a state was found; otherwise
				// the result carries at most the long version id.
				if (states.length > 0 && states[0] != null) {
					result.setStateId((states[0]).getUuidValue());
					result.setShortVersionId(parms.versionNumber);
				}
				return result;
			}
		}, null);
	}

	/**
	 * Fetches one versionable in a context, found either by path or by id, type and optional
	 * state. Returns it with path, creator, component and context handles, and, for folders,
	 * sorted children.
	 */
	public ScmVersionable getVersionable(final ParmsGetVersionable parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.contextItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace id cannot be null"));
		}
		if (parms.componentItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component id cannot be null"));
		}
		// Either a path or both item id and type must be given; when both are present the path
		// wins.
		if (parms.path == null && (parms.itemId == null || parms.itemType == null)) {
			throw new TeamRepositoryException(new IllegalArgumentException(
					"must specify either path or the item's id and its item type"));
		}
		if (parms.path != null) {
			if (parms.path.equals("")) {
				throw new TeamRepositoryException(new IllegalArgumentException("path must not be empty"));
			} else if (!parms.path.startsWith("/")) {
				throw new TeamRepositoryException(new IllegalArgumentException("path must have a leading slash"));
			}
		}

		return (ScmVersionable) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				// Context and component handles are parsed inside the transaction, so malformed
				// ids fail there.
				IManagedItemHandle contextHandle = (IManagedItemHandle) extractHandle(parms.contextItemType,
						parms.contextItemNamespace, parms.contextItemId);
				IComponentHandle componentHandle = (IComponentHandle) extractHandle(IComponent.ITEM_TYPE.getName(),
						IComponent.ITEM_TYPE.getNamespaceURI(), parms.componentItemId);
				IScmService scm = rtc.service(IScmService.class);
				ServiceConfigurationProvider scp = createSCP(contextHandle, componentHandle, rtc);

				IVersionableHandle versionableHandle;
				if (parms.path != null) {
					IPath path = new Path(parms.path);
					String[] segments = path.segments();
					for (int i = 0; i < segments.length; i++) {
						String s = segments[i];
						segments[i] = RestServiceUtil.urlDecodeUtf8(s);
					}
					IComponent component = (IComponent) rtc.fetchLatest(componentHandle);

					versionableHandle = scm.configurationResolvePath(scp, component.getRootFolder(), segments, null,
							monitorHandle);

					// An unresolved path fails with ItemNotFoundException and a message naming the
					// path.
					if (versionableHandle == null) {
						throw new ItemNotFoundException(NLS.bind(Messages
								.getString("ScmRichClientRestService.VersionableItemNotFoundPath"), path));
					}
				} else {
					// The handle carries the given state id when one is provided, otherwise no
					// state.
					ItemType itemType = ItemUtil.itemTypeFor(parms.itemType, parms.itemNamespace);
					versionableHandle = (IVersionableHandle) ItemUtil.createItemHandle(itemType, UUID
							.valueOf(parms.itemId), parms.stateId == null ? null : UUID.valueOf(parms.stateId));
				}

				// Get the versionable
				ScmVersionable result = RichRestDTOFactory.eINSTANCE.createScmVersionable();
				IVersionable versionable;
				// A versionable found by path is fetched at the state that resolution returned,
				// and the path from the request is reported as is.
				if (parms.path != null) {
					result.setPath(parms.path);
					versionable = scm.fetchState(versionableHandle, IScmService.COMPLETE,
							monitorHandle);
				} else {
					// With no state id, the versionable is fetched as selected in the context's
					// configuration. A deleted state is reported as not found. With a state id,
					// that exact state is fetched and the path is computed.
					if (versionableHandle.getStateId() == null) {
						versionable = scm.configurationFetch(scp,
								new IVersionableHandle[] { versionableHandle }, IScmService.COMPLETE, null, null)[0];
						if (versionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
							throw new ItemNotFoundException(NLS.bind(Messages
									.getString("ScmRichClientRestService.VersionableItemNotFound"), versionableHandle));
						}
					} else {
						versionable = scm.fetchState(versionableHandle,
								IScmService.COMPLETE, monitorHandle);
					}
					result.setPath(RestServiceUtil.computePathname(versionable, scp, scm));
				}

				// Get and set creator info.
				Contributor contributor = (Contributor) rtc.repositoryItemService().fetchItem(
						versionable.getModifiedBy(), IRepositoryItemService.COMPLETE);
				ScmContributor contributorDTO = createContributor(contributor);
				result.setCreator(contributorDTO);
				result.setLabel(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableCreator"), contributor
						.getUserId(), contributor.getModified()));

				ScmHandle componentScmHandle = createHandle(componentHandle);
				result.setComponent(componentScmHandle);

				ScmHandle contextScmHandle = createHandle(contextHandle);
				result.setContext(contextScmHandle);

				result.setVersionable(versionable);

				if (versionable instanceof IFolder) {
					FolderEntryReport folderEntryReport = (scm.configurationChildEntriesMultiple(scp,
							new IFolderHandle[] { (IFolderHandle) versionable }, null, monitorHandle))[0];
					if (folderEntryReport == null) {
						throw new IllegalArgumentException("folder is missing");
					}
					Locale locale = getClientLocales().nextElement(); // This
					// should
					// be
					// the
					// client
					// locale
					List<IVersionable> children = RestServiceUtil.getChildrenFromFolderEntryReport(folderEntryReport, scm,
							locale);
					// Children are sorted before identifiers are requested, so identifiers[i]
					// belongs to the sorted child at position i.
					RestServiceUtil.sortVersionables(children, locale);
					result.getChildren().addAll(children);

					if (parms.includeVersionIdentifier) {
						IVersionableIdentifier[] identifiers = scm.getVersionableIdentifiers(children
								.toArray(new IVersionableHandle[children.size()]), monitorHandle);
						for (int i = 0; i < identifiers.length; i++) {
							IVersionable child = children.get(i);
							ScmVersionableIdentifier identifier = RichRestDTOFactory.eINSTANCE
									.createScmVersionableIdentifier();
							identifier.setStateId(child.getStateId().getUuidValue());
							// Folder children get only a state id; other children get long and
							// short version ids when the lookup found any.
							if (!(child instanceof IFolderHandle) && identifiers[i] != null) {
								identifier.setLongVersionId(identifiers[i].getLongVersionId());
								identifier.setShortVersionId(identifiers[i].getShortVersionId());
							}
							result.getChildrenVersionIdentifiers().add(identifier);
						}
					}
				} else {
					// A non-folder gets a version identifier only when requested and found.
					if (parms.includeVersionIdentifier) {
						IVersionableIdentifier[] identifierResults = scm.getVersionableIdentifiers(
								new IVersionableHandle[] { versionable }, monitorHandle);
						if (identifierResults[0] != null) {
							ScmVersionableIdentifier identifier = RichRestDTOFactory.eINSTANCE
									.createScmVersionableIdentifier();
							identifier.setLongVersionId(identifierResults[0].getLongVersionId());
							identifier.setShortVersionId(identifierResults[0].getShortVersionId());
							identifier.setStateId(versionable.getStateId().getUuidValue());
							result.setVersionIdentifier(identifier);
						}
					}
				}
				return result;
			}
		}, null);
	}

	/**
	 * Runs the workspace search in a transaction; doGetSearchWorkspaces uses services looked up
	 * from this class, not the transaction context.
	 */
	public ScmWorkspaceList getSearchWorkspaces(final ParmsSearchWorkspaces parms) throws TeamRepositoryException {
		return (ScmWorkspaceList) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return doGetSearchWorkspaces(parms);
			}
		}, null);
	}

	/**
	 * Builds workspace search criteria from the optional request fields, runs the query, fetches
	 * the workspaces and returns them in query order.
	 */
	private ScmWorkspaceList doGetSearchWorkspaces(ParmsSearchWorkspaces parms) throws TeamRepositoryException {
		// Collect parameters into a criteria for the query service
		IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();

		// A null kind and "both" set kind 3, "streams" sets 1 and "workspaces" sets 2; any other
		// value leaves the kind unset.
		if (parms.workspaceKind == null) {
			criteria.setKind(3);
		} else if (parms.workspaceKind.equals("both")) {
			criteria.setKind(3);
		} else if (parms.workspaceKind.equals("streams")) {
			criteria.setKind(1);
		} else if (parms.workspaceKind.equals("workspaces")) {
			criteria.setKind(2);
		}

		// ownerNameKind must be given whenever ownerName is; "partial ignorecase", "partial" and
		// "exact" select the match, and any other value adds no owner name filter.
		if (parms.ownerName != null) {
			if (parms.ownerNameKind.equals("partial ignorecase")) {
				criteria.setPartialOwnerNameIgnoreCase(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("partial")) {
				criteria.setPartialOwnerName(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("exact")) {
				criteria.setExactOwnerName(parms.ownerName);
			}
		}
		// workspaceNameKind follows the same rules for the workspace name.
		if (parms.workspaceName != null) {
			if (parms.workspaceNameKind.equals("partial ignorecase")) {
				criteria.setPartialNameIgnoreCase(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("partial")) {
				criteria.setPartialName(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("exact")) {
				criteria.setExactName(parms.workspaceName);
			}
		}

		if (parms.unionOwnerAndWorkspaceName) {
			criteria.setRequireNameFilterUnion(true);
		}

		// ownerType is read in parallel with ownerItemId and must be at least as long; each entry
		// becomes an owner filter through itemTypeFor.
		if (parms.ownerItemId != null) {
			for (int i = 0; i < parms.ownerItemId.length; i++) {
				IItemType itemType = itemTypeFor(parms.ownerType[i]);
				IAuditableHandle h = (IAuditableHandle) itemType.createItemHandle(UUID.valueOf(parms.ownerItemId[i]),
						null);
				criteria.getFilterByOwnerOptional().add(h);
			}
		}

		if (parms.readScopeType != null) {
			List<IReadScope> readScope = SearchRestUtil.getReadScopes(parms.readScopeType, parms.readScopeContextId,
					new ServiceHelperForScm(this, getClientLocale()));
			criteria.getFilterByReadScopeOptional().addAll(readScope);
		}

		// "accept" gives flow type 1, "deliver" gives 2, and any other value gives 0; flowType
		// must be set whenever a flow filter item id is.
		if (parms.flowFilterItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID
					.valueOf(parms.flowFilterItemId), null);
			int flowType = 0;
			if (parms.flowType.equals("accept")) {
				flowType = 1;
			} else if (parms.flowType.equals("deliver")) {
				flowType = 2;
			}
			criteria.setFlowFilter(ws, flowType);
		}

		// Zero or negative times add no date filter.
		if (parms.modifiedAfter > 0) {
			criteria.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}
		if (parms.modifiedBefore > 0) {
			criteria.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}

		// A size of zero or less means 512.
		int maxResultSize = parms.maxResultSize;
		if (maxResultSize <= 0) {
			maxResultSize = FIVE_TWELVE;
		}
		ItemQueryResult queryResult = getService(IScmQueryService.class).findWorkspaces(criteria,
				maxResultSize, null);
		IRepositoryItemService iris = getService(IRepositoryItemService.class);
		List handleList = queryResult.getItemHandles();
		IItemHandle[] itemHandles = (IItemHandle[]) handleList.toArray(new IItemHandle[handleList.size()]);
		IItem[] workspaces = iris.fetchItems(itemHandles, IRepositoryItemService.COMPLETE);
		ScmWorkspaceList list = RichRestDTOFactory.eINSTANCE.createScmWorkspaceList();
		for (IItem workspaceAsItem : workspaces) {
			IWorkspace ws = (IWorkspace) workspaceAsItem;
			ScmWorkspace out = asScmWorkspaceDTO(ws);
			list.getWorkspaces().add(out);
		}

		return list;
	}

	private ScmWorkspace asScmWorkspaceDTO(IWorkspace ws) {
		ScmWorkspace out = RichRestDTOFactory.eINSTANCE.createScmWorkspace();
		out.setName(ws.getName());
		out.setDescription(ws.getDescription());
		out.setItemId(ws.getItemId().getUuidValue());
		out.setOwner(createHandle(ws.getOwner()));
		// Converts the workspace's modification date to a Timestamp for the DTO.
		out.setDateModified(new Timestamp(ws.modified().getTime()));
		out.setStream(ws.isStream());
		return out;
	}

	/**
	 * Maps "contributor", "projectarea" and "teamarea" to their item types; anything else,
	 * including null, throws IllegalArgumentException.
	 */
	private IItemType itemTypeFor(String ownerType) {
		if ("contributor".equals(ownerType)) {
			return IContributor.ITEM_TYPE;
		}
		if ("projectarea".equals(ownerType)) {
			return IProjectArea.ITEM_TYPE;
		}
		if ("teamarea".equals(ownerType)) {
			return ITeamArea.ITEM_TYPE;
		}
		throw new IllegalArgumentException("Unknown owner type: " + ownerType);
	}

	/**
	 * Reads the stream handle from the parameters and returns the proposed configuration for a new
	 * workspace based on that stream.
	 */
	public ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(
			final ParmsNewWorkspaceConfigurationData parms) throws TeamRepositoryException {
		final IWorkspaceHandle stream = parms.getStreamHandle();
		return (ScmNewWorkspaceConfigurationData) this.runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getNewWorkspaceConfigurationData(stream, rtc);
			}
		}, null);
	}

	/**
	 * Copies the proposed name and, when the read scope flags are valid, the read scope. A null
	 * stream gives an empty result.
	 */
	protected ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle stream,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		ScmNewWorkspaceConfigurationData result = RichRestDTOFactory.eINSTANCE
				.createScmNewWorkspaceConfigurationData();
		if (stream != null) {
			IScmService scm = rtc.service(IScmService.class);
			NewWorkspaceConfigurationData configData = (NewWorkspaceConfigurationData) scm
					.getNewWorkspaceConfigurationData(stream, null);
			result.setProposedName(configData.getProposedName());
			// bit 1 marks the read scope bits (2 and 4) as valid
			if ((configData.getFlags() & 1) != 0) {
				int readScope = configData.getFlags() & 6;

				// Masking with 6 keeps flag values 2 and 4. Flags 1 give private_scope, 3 give
				// public_scope, 5 give contributor_deferring_scope with its read context, and 7
				// set no scope.
				switch (readScope) {
				case 0:
					result.setReadScope("private_scope");
					break;
				case 2:
					result.setReadScope("public_scope");
					break;
				case 4:
					result.setReadScope("contributor_deferring_scope");
					ScmHandle projectAreaHandle = createHandle(configData.getReadContext());
					result.setReadDefersTo(projectAreaHandle);
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns snapshot DTOs for the given ids, with creator, baselines and owning workspace filled
	 * in.
	 */
	public ScmSnapshotList getSnapshots(final ParmsGetSnapshot parms) throws TeamRepositoryException {
		validate(parms);

		return (ScmSnapshotList) this.runInTransaction(true, new IScmTransactionContextRunnable() {

			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getSnapshot0(parms);
			}

		}, null);
	}

	/**
	 * Requires at least one snapshot id; an empty array is rejected like a null one.
	 */
	private void validate(ParmsGetSnapshot parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.snapshotItemIds == null || !(parms.snapshotItemIds.length > 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	/**
	 * Builds handles in input order, fetches them in one call and converts each result; a
	 * malformed id throws IllegalArgumentException from UUID.valueOf.
	 */
	private ScmSnapshotList getSnapshot0(ParmsGetSnapshot parms) throws TeamRepositoryException {
		List<IBaselineSetHandle> toFetch = new ArrayList<IBaselineSetHandle>();

		for (int i = 0; i < parms.snapshotItemIds.length; i++) {
			String itemID = parms.snapshotItemIds[i];
			IBaselineSetHandle handle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(UUID
					.valueOf(itemID), null);
			toFetch.add(handle);
		}

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IItem[] baselineSets = itemService.fetchItems(toFetch.toArray(new IBaselineSetHandle[toFetch.size()]),
				IRepositoryItemService.COMPLETE);

		ScmSnapshotList result = RichRestDTOFactory.eINSTANCE.createScmSnapshotList();
		for (IItem baselineSet : baselineSets) {
			result.getSnapshots().add(createScmSnapshot((IBaselineSet) baselineSet));
		}

		return result;
	}

	/**
	 * The first of the client locales is treated as the client locale.
	 */
	protected Locale getClientLocale() {
		return getClientLocales().nextElement();
	}

	/**
	 * Each snapshot costs two more fetches, one for its creator and one for its owning workspace.
	 */
	private ScmSnapshot createScmSnapshot(IBaselineSet baselineSet) throws TeamRepositoryException {
		ScmSnapshot result = RichRestDTOFactory.eINSTANCE.createScmSnapshot();
		result.setName(baselineSet.getName());
		result.setComment(baselineSet.getComment());
		IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
		Contributor creator = (Contributor) repoItemService.fetchItem(baselineSet.getCreator(),
				IRepositoryItemService.COMPLETE);
		ScmContributor contributorDTO = createContributor(creator);
		result.setCreator(contributorDTO);

		result.setCreationDate(new Timestamp(baselineSet.getCreationDate().getTime()));
		result.setModificationDate(new Timestamp(baselineSet.modified().getTime()));

		for (IBaselineHandle baselineHandle : baselineSet.getBaselines()) {
			result.getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
		}

		IWorkspaceHandle workspaceHandle = baselineSet.getOwner();
		IWorkspace workspace = (IWorkspace) repoItemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		ScmWorkspace wDTO = asScmWorkspaceDTO(workspace);
		result.setOwner(wDTO);
		result.setItemId(baselineSet.getItemId().getUuidValue());

		return result;
	}

	/**
	 * Reports only whether hierarchical components are enabled, as answered by the SCM service.
	 */
	public ScmServerInfo getServerInfo() throws TeamRepositoryException {
		ScmServerInfo info = RichRestDTOFactory.eINSTANCE.createScmServerInfo();
		info.setComponentHierarchiesEnabled(this.getScmService().isHierarchicalComponentsEnabled(null));
		return info;
	}

	/**
	 * With group context ids, looks up each one and lists unknown or unreadable ids separately.
	 * Without ids, lists up to 512 available groups matching the name filter.
	 */
	public ScmAccessGroupList getAccessGroups(final ParmsGetAccessGroups parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		if (parms.groupContextIds != null && parms.groupContextIds.length > 0) {
			if (parms.groupContextIds.length > FIVE_TWELVE) {
				throw new IllegalArgumentException();
			}
			// This will just check validity, and throw IAE otherwise
			for (String id : parms.groupContextIds) {
				if (id == null || id.isEmpty()) {
					throw new IllegalArgumentException();
				}
			}
		}

		return (ScmAccessGroupList) this.runInTransaction(true, new IScmTransactionContextRunnable() {

			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IAccessGroupService accessGroupService = getService(IAccessGroupService.class);

				ScmAccessGroupList list = RichRestDTOFactory.eINSTANCE.createScmAccessGroupList();
				// Each id is looked up on its own; a null answer puts the original id string in
				// the unreadable list.
				if (parms.groupContextIds != null && parms.groupContextIds.length > 0) {
					for (String groupId : parms.groupContextIds) {
						IAccessGroup accessGroup = accessGroupService.getAccessGroupForGroupContextId(UUID
								.valueOf(groupId));
						if (accessGroup != null) {
							list.getAccessGroups().add(createScmAccessGroup(accessGroup));
						} else {
							list.getUnreadableAccessGroups().add(groupId);
						}
					}
				} else {
					IAccessGroup[] accessGroups = accessGroupService.getAvailableAccessGroups(null, parms.nameFilter,
							FIVE_TWELVE);
					for (IAccessGroup accessGroup : accessGroups) {
						list.getAccessGroups().add(createScmAccessGroup(accessGroup));
					}
				}
				return list;
			}

		}, null);
	}

	/**
	 * Copies name, description and group context id into the DTO.
	 */
	private ScmAccessGroup createScmAccessGroup(IAccessGroup accessGroup) throws TeamRepositoryException {
		ScmAccessGroup result = RichRestDTOFactory.eINSTANCE.createScmAccessGroup();
		result.setName(accessGroup.getName());
		result.setDescription(accessGroup.getDescription());
		result.setGroupContextId(accessGroup.getGroupContextId().getUuidValue());
		return result;
	}
}
