/*
 * Finds, for a set of change sets, which workspaces, snapshots and baselines in a search scope
 * contain each one, and can widen the set with change sets ported from the same original source.
 * run checks read access, loads one row per change set with fetchChangeSetData and, when copies
 * are wanted, adds related rows from fetchRelatedChangeSetData. It then groups change set ids by
 * component, because history graphs are per component. For each component it walks the history
 * graph of every snapshot, baseline and workspace entry that references that component, and
 * records each hit in the result for the matching change set id. buildComponentToChangeSetMaps and
 * buildWorkspaceToComponentEntryMaps fill the lookup maps that run reads.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.dto2.ChangeSetCopyData;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphNodeCache;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocateChangeSetsOperation extends ScmServiceOperation
{
	/**
	 * Supplies the change sets to locate, the workspaces, snapshots and baselines to search, and
	 * the include-copies flag; both run and buildWorkspaceToComponentEntryMaps read it.
	 */
	private final ILocateChangeSetsSearchCriteria	scope;

	public LocateChangeSetsOperation(ScmTransactionContext rtc, ILocateChangeSetsSearchCriteria scope)
	{
		super(rtc);
		this.scope = scope;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.scm.service.internal.operations.ScmServiceOperation#run(com.ibm.team.scm.common.IRepositoryProgressMonitorHandle)
	 */
	@Override
	public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// All four read checks run before any fetch or query, so no item data is loaded for a
		// scope that fails validation; workspaces are checked with an empty component list.
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(scope.getChangeSets().toArray(new IChangeSetHandle[scope.getChangeSets().size()]));
		validator.checkReadAccess(scope.getWorkspaces(), Collections.<IComponentHandle> emptyList());
		validator.checkReadAccess(scope.getSnapshots());
		validator.checkReadAccess(scope.getBaselines().toArray(new IBaselineHandle[scope.getBaselines().size()]));

		// Keyed by change set item id. The search loops below call result.get(csId) with no null
		// check, so every id that can appear in componentIdToChangeSets must already have an entry
		// here before those loops run.
		Map<UUID, ILocateChangeSetsSearchResult> result = new HashMap<UUID, ILocateChangeSetsSearchResult>();

		// Change sets that no longer exist are skipped rather than failing the fetch;
		// buildComponentToChangeSetMaps ignores any null slots in this list.
		List<ChangeSet> fullCs = rtc.fetchLatestSkipNotFound(scope.getChangeSets());
		Map<UUID, UUID> csIdToCompId = new HashMap<UUID, UUID>();
		Map<UUID, Set<UUID>> componentIdToChangeSets = new HashMap<UUID, Set<UUID>>();

		buildComponentToChangeSetMaps(fullCs, csIdToCompId, componentIdToChangeSets);

		// If we need to worry about copies, we need to find the related change
		// sets now
		Map<UUID, ChangeSetData> csData = fetchChangeSetData(rtc, scope.getChangeSets());

		// In order to provide information about copies, we need to identify
		// all of the original ports for the
		// initial set of change sets as well as identifying change sets which
		// were copied from
		// the original port directly
		Set<UUID> originalSources = new HashSet<UUID>();

		// Repeats the grouping for the query rows, so a change set seen both by the fetch and by
		// the query is added twice to the same sets with no effect. Original source ids are only
		// collected when copies are requested and the row has one.
		for (Map.Entry<UUID, ChangeSetData> entry : csData.entrySet())
		{
			UUID compId = entry.getValue().componentId;
			UUID csId = entry.getKey();
			csIdToCompId.put(csId, compId);
			Set<UUID> byComponent = componentIdToChangeSets.get(compId);
			if (byComponent == null)
			{
				byComponent = new HashSet<UUID>();
				componentIdToChangeSets.put(compId, byComponent);
			}
			byComponent.add(csId);
			if (scope.isIncludeCopies() && entry.getValue().originalSourceId != null)
			{
				originalSources.add(entry.getValue().originalSourceId);
			}
		}

		// The related rows are all change sets whose original source matches one collected above.
		// Rows already in csData are kept as they are, so only new change sets are added to csData
		// and to both grouping maps, which makes them part of the search.
		if (!originalSources.isEmpty())
		{
			Map<UUID, ChangeSetData> relatedChangeSetData = fetchRelatedChangeSetData(rtc, new ArrayList<UUID>(originalSources));

			for (Map.Entry<UUID, ChangeSetData> entry : relatedChangeSetData.entrySet())
			{
				if (!csData.containsKey(entry.getKey()))
				{
					csData.put(entry.getKey(), entry.getValue());
					UUID compId = entry.getValue().componentId;
					UUID csId = entry.getKey();
					csIdToCompId.put(csId, compId);
					Set<UUID> byComponent = componentIdToChangeSets.get(compId);
					if (byComponent == null)
					{
						byComponent = new HashSet<UUID>();
						componentIdToChangeSets.put(compId, byComponent);
					}
					byComponent.add(csId);
				}
			}
		}

		IServerQueryService queryService = getService(IServerQueryService.class);

		// Each queried or related change set gets a result carrying its copy data, which is null
		// unless it is a port.
		for (ChangeSetData csd : csData.values())
		{
			IChangeSetHandle cs = csd.getChangeSetHandle();
			result.put(cs.getItemId(), ILocateChangeSetsSearchResult.FACTORY.create(cs, csd.getCopyData()));
		}

		// Requested change sets that the query returned no row for still get a result, with empty
		// workspace, baseline and snapshot lists, so the caller receives an entry for every
		// requested id.
		for (IChangeSetHandle changeSet : scope.getChangeSets())
		{
			if (!csData.containsKey(changeSet.getItemId()))
			{
				// This change set was not found by the query
				result.put(changeSet.getItemId(), ILocateChangeSetsSearchResult.FACTORY.create(changeSet, Collections.<IWorkspaceHandle> emptyList(),
						Collections.<IBaselineHandle> emptyList(), Collections.<IBaselineSetHandle> emptyList()));
			}
		}

		// One handle per component that has at least one change set to locate; the handles are
		// built from ids alone with a null state id.
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		Iterator<UUID> componentIdIterator = componentIdToChangeSets.keySet().iterator();
		while (componentIdIterator.hasNext())
		{
			UUID compid = componentIdIterator.next();
			components.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compid, null));
		}

		Map<UUID, Set<UUID>> compIdToWsIds = new HashMap<UUID, Set<UUID>>();
		Map<UUID, Map<UUID, ComponentEntry>> wsIdToCompEntries = new HashMap<UUID, Map<UUID, ComponentEntry>>();

		buildWorkspaceToComponentEntryMaps(queryService, components, compIdToWsIds, wsIdToCompEntries);

		// The snapshot and baseline reductions are computed once for all components; the loop
		// below asks each one only for the part that references the current component.
		BaselineUtils.SnapshotAnalysis snapRedux = BaselineUtils.reduceSnapshotsWhichContainComponents(scope.getSnapshots(), componentIdToChangeSets.keySet(), rtc);
		BaselineUtils.BaselineAnalysis baselineAnalysis = BaselineUtils.reduceBaselinesWhichContainComponents(scope.getBaselines(), componentIdToChangeSets.keySet(),
				rtc);

		// Each component is searched on its own, because a history graph only holds change sets of
		// its own component.
		for (UUID componentId : componentIdToChangeSets.keySet())
		{
			BaselineUtils.SnapshotAnalysis subAnalysis = snapRedux.getSubAnalysisReferencingComponent(componentId);
			Map<UUID, String> snapIdToGraphNodes = subAnalysis.getGraphNodesForComponent(componentId);

			Map<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>> snapIdToIterator = new HashMap<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>>();
			// The providers are lazy. Each getScmIterator call opens a fresh iterator on the
			// stored graph node, so no graph is read until findHGNsForIterator asks for it. The
			// loop variable is final so the anonymous class can capture it.
			for (final Map.Entry<UUID, String> e : snapIdToGraphNodes.entrySet())
			{
				snapIdToIterator.put(e.getKey(), new Merger.ScmIteratorProvider<HistoryGraphNode>()
				{
					@Override
					public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException
					{
						return rtc.getHistoryGraphNodeIterator(e.getValue());
					}
				});
			}

			BaselineUtils.BaselineAnalysis blSubAnalysis = baselineAnalysis.getBaselinesReferencingComponent(componentId);
			Map<UUID, String> baselineIdToGraphNodes = blSubAnalysis.getGraphNodesForComponent(componentId);

			Map<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>> baselineIdToIterator = new HashMap<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>>();
			for (final Map.Entry<UUID, String> e : baselineIdToGraphNodes.entrySet())
			{
				baselineIdToIterator.put(e.getKey(), new Merger.ScmIteratorProvider<HistoryGraphNode>()
				{
					@Override
					public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException
					{
						return rtc.getHistoryGraphNodeIterator(e.getValue());
					}
				});
			}

			// Null when no scoped workspace holds this component, which leaves wsIdToIterator
			// empty and skips the workspace walk.
			Set<UUID> workspaceIds = compIdToWsIds.get(componentId);
			Map<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>> wsIdToIterator = new HashMap<UUID, Merger.ScmIteratorProvider<HistoryGraphNode>>();
			if (workspaceIds != null)
			{
				for (UUID wsId : workspaceIds)
				{
					// Never null here. compIdToWsIds lists a workspace for a component only after
					// an entry for that component was put into that workspace's map, so
					// map.get(componentId) finds it.
					Map<UUID, ComponentEntry> map = wsIdToCompEntries.get(wsId);
					final ComponentEntry entry = map.get(componentId);
					wsIdToIterator.put(wsId, new Merger.ScmIteratorProvider<HistoryGraphNode>()
					{
						@Override
						public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException
						{
							return rtc.getHistoryGraphNodeIterator(entry.getHistoryGraphNode());
						}
					});
				}
			}

			// The set of ids to look for comes from the grouping maps, so it includes related
			// copies when copies were requested.
			Set<UUID> changeSetsForComponent = componentIdToChangeSets.get(componentId);
			// A new cache per component, shared by the snapshot, baseline and workspace walks of
			// that component, so graph nodes read in one walk can be reused by the next.
			HistoryGraphNodeCache cache = new HistoryGraphNodeCache();

			for (UUID snapId : snapIdToIterator.keySet())
			{
				Merger.ScmIteratorProvider<HistoryGraphNode> iteratorProvider = snapIdToIterator.get(snapId);
				// The returned ids are looked up directly in result. Each id in
				// changeSetsForComponent has a result entry, because all of them come from the
				// fetched, queried or related change sets.
				Set<UUID> found = HistoryGraphUtil.findHGNsForIterator(iteratorProvider, changeSetsForComponent, cache);
				if (!found.isEmpty())
				{
					// One handle per snapshot is shared by the results of every change set found
					// in it.
					IBaselineSetHandle snapshotHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(snapId, null);
					for (UUID csId : found)
					{
						ILocateChangeSetsSearchResult searchResult = result.get(csId);
						searchResult.getSnapshots().add(snapshotHandle);
					}
				}
			}

			for (UUID baselineId : baselineIdToIterator.keySet())
			{
				Merger.ScmIteratorProvider<HistoryGraphNode> iteratorProvider = baselineIdToIterator.get(baselineId);
				Set<UUID> found = HistoryGraphUtil.findHGNsForIterator(iteratorProvider, changeSetsForComponent, cache);
				if (!found.isEmpty())
				{
					IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineId, null);
					for (UUID csId : found)
					{
						ILocateChangeSetsSearchResult searchResult = result.get(csId);
						searchResult.getBaselines().add(baselineHandle);
					}
				}
			}

			// Workspaces are walked last, after the snapshot and baseline walks have filled the
			// shared cache.
			for (UUID wsId : wsIdToIterator.keySet())
			{
				Merger.ScmIteratorProvider<HistoryGraphNode> iteratorProvider = wsIdToIterator.get(wsId);

				Set<UUID> found = HistoryGraphUtil.findHGNsForIterator(iteratorProvider, changeSetsForComponent, cache);
				if (!found.isEmpty())
				{
					IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(wsId, null);
					for (UUID csId : found)
					{
						ILocateChangeSetsSearchResult searchResult = result.get(csId);
						searchResult.getWorkspaces().add(ws);
					}
				}
			}
		}

		// The array follows HashMap iteration order, not the order of the requested change sets.
		return result.values().toArray(new ILocateChangeSetsSearchResult[result.size()]);
	}

	@SuppressWarnings("unchecked")
	private <T> T getService(Class<T> clazz)
	{
		return rtc.service(clazz);
	}

	/**
	 * Holds one row of the change set query: its id, component, source id, and original source id
	 * and type, as read by fetchChangeSetData and fetchRelatedChangeSetData.
	 */
	public static class ChangeSetData
	{
		private final UUID	changeSetId;
		private final UUID	componentId;
		private final UUID	sourceId;
		/**
		 * Holds the value passed as sourceType, which the fetch methods read from the
		 * originalSourceType column. The constructor takes it before both source ids, while the
		 * query selects it last.
		 */
		private final int	originalSourceType;
		private final UUID	originalSourceId;

		public ChangeSetData(UUID changeSetId, UUID componentId, int sourceType, UUID portSource, UUID originalPortSource)
		{
			super();
			this.changeSetId = changeSetId;
			this.componentId = componentId;
			this.sourceId = portSource;
			this.originalSourceType = sourceType;
			this.originalSourceId = originalPortSource;
		}

		public IChangeSetHandle getChangeSetHandle()
		{
			return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeSetId, null);
		}

		/**
		 * Builds copy data only for a port that has an original source. For example, a row with
		 * originalSourceId O, sourceId S and type 1 yields copy data with original source O typed
		 * 1 and source S typed 1. Any other type, or a null original, gives null, and the result
		 * is then created without copy information.
		 */
		public IChangeSetCopyData getCopyData()
		{
			// Source type 1 marks a port
			if (originalSourceId != null && originalSourceType == 1)
			{
				ChangeSetCopyData portData = ScmDto2Factory.eINSTANCE.createChangeSetCopyData();

				portData.setOriginalSourceId(originalSourceId);
				ChangeSetSource originalPortSource = ScmDto2Factory.eINSTANCE.createChangeSetSource();
				originalPortSource.setSourceId(originalSourceId);
				originalPortSource.setSourceType(1);
				portData.setOriginalSource(originalPortSource);
				ChangeSetSource portSource = ScmDto2Factory.eINSTANCE.createChangeSetSource();
				portSource.setSourceId(sourceId);
				portSource.setSourceType(1);
				portData.setSource(portSource);
				return portData;
			}
			return null;
		}

		public UUID getComponentId()
		{
			return componentId;
		}

		public UUID getOriginalPortSource()
		{
			return originalSourceId;
		}
	}

	/**
	 * Selects five columns for change sets whose item id is in the given list, with one UUID
	 * argument per handle in list order. Change sets with no row are absent from the returned map,
	 * and run treats them as not found.
	 */
	public static Map<UUID, ChangeSetData> fetchChangeSetData(ScmTransactionContext rtc, List<IChangeSetHandle> changeSets) throws TeamRepositoryException
	{
		Map<UUID, ChangeSetData> result = new HashMap<UUID, LocateChangeSetsOperation.ChangeSetData>();

		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		ISelectionElement[] toSelect = { model.itemId(), model.component().itemId(), model.sourceId(), model.originalSourceId(), model.originalSourceType() };
		query.select(toSelect);

		IUUIDInputArg[] changeSetArgs = new IUUIDInputArg[changeSets.size()];
		List<Object> arguments = new ArrayList<Object>();
		for (int i = 0; i < changeSetArgs.length; i++)
		{
			changeSetArgs[i] = query.newUUIDArg();
			arguments.add(changeSets.get(i).getItemId());
		}
		IPredicate predicate = model.itemId()._in(changeSetArgs);
		query.filter(predicate);

		IServerQueryService qs = rtc.service(IServerQueryService.class);
		// The rows are read by column index in the same order as toSelect: id, component, source,
		// original source, type. Reordering the selection without changing these indexes would
		// swap values in ChangeSetData.
		IDataQueryResult page = qs.queryData(query, arguments.toArray());

		// The page is closed in the finally block, whether the loop finishes or throws.
		try
		{
			while (page.hasNext())
			{
				IDataRow nextDataRow = page.nextDataRow();

				UUID changeSetId = nextDataRow.getUUID(0);
				UUID componentId = nextDataRow.getUUID(1);
				UUID portSource = nextDataRow.getUUID(2);
				UUID originalPortSource = nextDataRow.getUUID(3);
				int portType = nextDataRow.getInt(4);

				result.put(changeSetId, new ChangeSetData(changeSetId, componentId, portType, portSource, originalPortSource));
			}

			return result;
		}
		finally
		{
			page.close();
		}
	}

	/**
	 * Works like fetchChangeSetData but filters on the original source id. It returns every change
	 * set ported from any of the given originals, which can include change sets already returned
	 * by the first query.
	 */
	public static Map<UUID, ChangeSetData> fetchRelatedChangeSetData(ScmTransactionContext rtc, List<UUID> originalSources) throws TeamRepositoryException
	{
		Map<UUID, ChangeSetData> result = new HashMap<UUID, LocateChangeSetsOperation.ChangeSetData>();

		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		ISelectionElement[] toSelect = { model.itemId(), model.component().itemId(), model.sourceId(), model.originalSourceId(), model.originalSourceType() };
		query.select(toSelect);

		IUUIDInputArg[] changeSetArgs = new IUUIDInputArg[originalSources.size()];
		List<Object> arguments = new ArrayList<Object>();
		for (int i = 0; i < changeSetArgs.length; i++)
		{
			changeSetArgs[i] = query.newUUIDArg();
			arguments.add(originalSources.get(i));
		}
		IPredicate predicate = model.originalSourceId()._in(changeSetArgs);
		query.filter(predicate);

		IServerQueryService qs = rtc.service(IServerQueryService.class);
		IDataQueryResult page = qs.queryData(query, arguments.toArray());

		try
		{
			while (page.hasNext())
			{
				IDataRow nextDataRow = page.nextDataRow();

				UUID changeSetId = nextDataRow.getUUID(0);
				UUID componentId = nextDataRow.getUUID(1);
				UUID portSource = nextDataRow.getUUID(2);
				UUID originalPortSource = nextDataRow.getUUID(3);
				int portType = nextDataRow.getInt(4);

				result.put(changeSetId, new ChangeSetData(changeSetId, componentId, portType, portSource, originalPortSource));
			}

			return result;
		}
		finally
		{
			page.close();
		}
	}

	/**
	 * Groups the fetched change sets by component and records each one's component. Null slots for
	 * change sets that were not found are skipped. A change set listed twice is only stored once,
	 * because the values are sets.
	 */
	protected void buildComponentToChangeSetMaps(List<ChangeSet> fullCs, Map<UUID, UUID> csIdToCompId, Map<UUID, Set<UUID>> componentIdToChangeSets)
	{
		for (ChangeSet full : fullCs)
		{
			if (full == null)
			{
				continue;
			}

			UUID compId = full.getComponent().getItemId();
			UUID csId = full.getItemId();
			csIdToCompId.put(csId, compId);
			Set<UUID> byComponent = componentIdToChangeSets.get(compId);
			if (byComponent == null)
			{
				byComponent = new HashSet<UUID>();
				componentIdToChangeSets.put(compId, byComponent);
			}
			byComponent.add(csId);
		}
	}

	/**
	 * Fills compIdToWsIds, which maps a component id to the workspaces holding it, and
	 * wsIdToCompEntries, which maps a workspace id to its entries by component id. Only workspaces
	 * in the search scope are examined.
	 */
	protected void buildWorkspaceToComponentEntryMaps(IServerQueryService queryService, List<IComponentHandle> components,
			Map<UUID, Set<UUID>> compIdToWsIds, Map<UUID, Map<UUID, ComponentEntry>> wsIdToCompEntries) throws TeamRepositoryException
	{
		for (IWorkspaceHandle ws : scope.getWorkspaces())
		{
			// Looks up the component entries of this workspace that match any of the components
			// being searched; workspaces that hold none of them give an empty list.
			List<ComponentEntryHandle> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(ws, components,
					rtc.service(IInternalTransactionService.class), queryService,
					rtc.service(ITransactionService.class), rtc
							.service(IComponentMetadataProviderManagerService.class));

			// The full entries are needed for their component and history graph node; run reads
			// the node later to open the workspace walk.
			List<ComponentEntry> fullEntries = rtc.fetchLatest(entries);

			// Now relate it back to the component
			Map<UUID, ComponentEntry> entriesMap = new HashMap<UUID, ComponentEntry>();
			// If two entries name the same component, the later one replaces the earlier one in
			// entriesMap, while the workspace id is recorded once in the component's set.
			for (ComponentEntry e : fullEntries)
			{
				UUID compId = e.getComponent().getItemId();
				entriesMap.put(compId, e);
				Set<UUID> byComp = compIdToWsIds.get(compId);
				if (byComp == null)
				{
					byComp = new HashSet<UUID>();
					compIdToWsIds.put(compId, byComp);
				}
				byComp.add(ws.getItemId());
			}
			// Every scoped workspace gets an entry here, even one with no matching components, and
			// then its map is empty.
			wsIdToCompEntries.put(ws.getItemId(), entriesMap);
		}
	}

}
