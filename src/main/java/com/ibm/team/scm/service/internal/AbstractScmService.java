/*
 * Base class for SCM server services. It runs caller blocks in repository transactions, retrying a
 * block until the read times it recorded are still valid. In write transactions it then validates,
 * saves, and resolves any deferred result. The IResultAfterSave classes are those deferred
 * results: after the save they re-fetch latest item states and overlay the transaction's pending
 * changes onto refresh DTOs through updateRefreshResult and updateItems. The class also checks
 * permissions, licenses and stream operations, and caches service lookups that deactivate clears.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidStreamOperationException;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceImportResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.validation.HistoryValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared SCM service base. The unchecked suppression covers the raw Map arrays in
 * updateRefreshResult and the generic casts applied to transaction results.
 */
@SuppressWarnings({"unchecked"})
public class AbstractScmService extends AbstractService implements IAbstractScmService {
	
	/**
	 * Lets clients specify non-default values for maximum number of members in SQL "IN" operation.
	 * 
	 * @return the maximum number of members in SQL "IN" operation
	 */
	public int getMaxParmForInOperation() {
		// An unset property, zero or a negative value falls back to 1000. For example, a
		// configured 500 returns 500, while a configured 0 or -3 returns 1000.
		Integer configurableInOperationMaxMember = getIntegerConfigProperty("max.members.in.sql.in.operation");
		if (configurableInOperationMaxMember != null && configurableInOperationMaxMember > 0)
		{
			return configurableInOperationMaxMember;
		} 
		else
		{
		    return 1000;
		}
	}
	

	// Helper base for the after-save classes. It provides single and batched fetches through the
	// transaction context but does not implement IResultAfterSave itself.
	public static class ResultAfterSave
	{
		protected Item fetchLatest(IItemHandle item, ScmTransactionContext rtc) throws TeamRepositoryException
		{
			return rtc.fetchLatest(item);
		}

        /**
         * Groups the handles by item type, fetches each group in chunks, then rebuilds the list in
         * the caller's order by item id. Duplicate ids get the same Item at each of their
         * positions. A handle whose id came back with no item leaves null at its position, because
         * the final loop uses a plain map get.
         */
        protected List<Item> fetchLatest(List<? extends IItemHandle> items, ScmTransactionContext rtc) throws TeamRepositoryException {
            ArrayList<Item> result = new ArrayList<Item>();
            // An empty input returns an empty list without calling the transaction context.
            if (items.isEmpty()) {
                return result;
            }
            Map<UUID,IItemType> itemToItemType = new HashMap<UUID,IItemType>(items.size());
            // Grouping by type means each rtc.fetchLatest call receives handles of a single item
            // type.
            Map<IItemType,List<? extends IItemHandle>> perItemType = new HashMap<IItemType,List<? extends IItemHandle>>();
            for (IItemHandle handle : items) {
                IItemType type = handle.getItemType();
                
                itemToItemType.put(handle.getItemId(), type);
                
                // The cast is needed because the map's value type is a wildcard list, which cannot
                // be added to.
                List<IItemHandle> forThisType = (List<IItemHandle>) perItemType.get(type);
                if (forThisType == null) {
                    forThisType = new ArrayList<IItemHandle>();
                    perItemType.put(type, forThisType);
                }
                forThisType.add(handle);
            }
            
            // fetch each item type in batches of at most 2048 handles
            Map<UUID,Item> resultAsMap = new HashMap<UUID,Item>(items.size());
            for (List<? extends IItemHandle> toFetch : perItemType.values()) {
				// left counts the handles not yet fetched and i counts finished chunks. For 5000
				// handles of one type the chunks are 0..2048, 2048..4096 and 4096..5000, of sizes
				// 2048, 2048 and 904.
				int left = toFetch.size();
				int i = 0;
				while (left > 0) {
					int from = i * 2048;
					int size = Math.min(2048, left);
					List<Item> temp = rtc.fetchLatest(toFetch.subList(from, from + size));
					for (Item item : temp) {
						// Keying by item id lets the final loop restore input order whatever order
						// the fetch returns items in.
						resultAsMap.put(item.getItemId(), item);
					}
					left -= size;
					i++;
				}
            }
            
            // The output has exactly one entry per input handle, in input order.
            for (IItemHandle itemHandle : items) {
                result.add(resultAsMap.get(itemHandle.getItemId()));
            }
            
            return result;
        }
	}


	// Deferred result for a contributor-only refresh. After the save it overlays pending changes
	// onto the result and repeats until the context's recorded times validate.
	protected static class ContributorRefreshAfterSave implements IResultAfterSave 
	{
		private final ContributorRefreshResult result;

		/**
		 * 
		 * @param result object that contains what needs to be updated.
		 */
		public ContributorRefreshAfterSave(ContributorRefreshResult result) 
		{
			// A null result is rejected at construction with IllegalArgumentException rather than
			// when the result is resolved.
			if (result == null) throw new IllegalArgumentException();
			this.result = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			// Each pass re-applies the overlay. If validateTimes fails, the recorded times are
			// cleared and the overlay runs again; the loop ends only by returning or by an
			// exception.
			while (true) 
			{
				updateRefreshResult(result, rtc);
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	// Deferred result for a workspace refresh. It uses the same overlay-and-validate loop as the
	// contributor variant, via the WorkspaceRefreshResult overload.
	protected static class WorkspaceRefreshAfterSave implements IResultAfterSave {

		private final WorkspaceRefreshResult result;

		/**
		 * 
		 * @param result object that contains what needs to be updated.
		 */
		public WorkspaceRefreshAfterSave(WorkspaceRefreshResult result) {
			// A null result is rejected at construction with IllegalArgumentException.
			if (result == null) throw new IllegalArgumentException();
			this.result = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException {
			while (true) {
				updateRefreshResult(result, rtc);
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	// Deferred result for an item list. Each pass replaces the items with their latest states
	// using the batched fetch, then updates the nested refresh result.
	public static class ItemListCurrentsResultAfterSave extends ResultAfterSave implements IResultAfterSave 
	{

		WorkspaceItemListResult result;

		public ItemListCurrentsResultAfterSave(WorkspaceItemListResult result) 
		{
			this.result = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			while (true)
			{
			    List<Item> latest = fetchLatest(result.getItems(), rtc);
			    // The list is replaced in place: it is cleared and refilled in the same order as
			    // the original handles.
			    result.unsetItems();
			    result.getItems().addAll(latest);
				updateRefreshResult(result.getRefreshResult(), rtc);
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	// Deferred result for a single item. Each pass re-fetches its latest state and updates the
	// nested refresh result until the times validate.
	protected static class ItemCurrentResultAfterSave implements IResultAfterSave 
	{

		WorkspaceItemResult result;

		public ItemCurrentResultAfterSave(WorkspaceItemResult result) 
		{
			this.result = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			while (true) 
			{
				result.setItem(rtc.fetchLatest(result.getItem()));
				updateRefreshResult(result.getRefreshResult(), rtc);
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	protected static class ItemCurrentAfterSave implements IResultAfterSave 
	{
		IItemHandle handle;

		/**
		 * getResult returns the full latest Item for this id, with no time-validation loop.
		 */
		public ItemCurrentAfterSave(IItemHandle handle) 
		{
			// keep a fresh handle without state data instead of the passed-in object
			this.handle = handle.getItemType().createItemHandle(handle.getItemId(), null);
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			return rtc.fetchLatest(handle);
		}
	}

	protected static class ItemHandleCurrentAfterSave implements IResultAfterSave
	{
		IItemHandle handle;

		/**
		 * Unlike ItemCurrentAfterSave, getResult returns only the state handle of the latest item,
		 * not the item itself.
		 */
		public ItemHandleCurrentAfterSave(IItemHandle handle) 
		{
			// keep a fresh handle without state data instead of the passed-in object
			this.handle = handle.getItemType().createItemHandle(handle.getItemId(), null);
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			return rtc.fetchLatest(handle).getStateHandle();
		}
	}

	// Deferred import result. Each pass re-fetches the item, updates the refresh result, and
	// stamps the report's state-after time from the refreshed workspace.
	public static class ImportResultAfterSave extends ResultAfterSave implements IResultAfterSave 
	{

		private final WorkspaceImportResult result;

		public ImportResultAfterSave(WorkspaceImportResult result) 
		{
			this.result = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			while (true) {
				result.setItem(rtc.fetchLatest(result.getItem()));
				// This must run before the report is stamped: it replaces the workspace in the
				// refresh result with its post-save state, whose time becomes stateAfter.
				updateRefreshResult(result.getRefreshResult(), rtc);
				((UpdateReport) result.getReport()).setStateAfter(result.getRefreshResult().getWorkspace().getTime());
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	// Replaces a process response's client items with their latest states in one batched fetch.
	// There is no time-validation loop.
	protected static class ItemsResponseCurrentAfterSave extends ResultAfterSave implements IResultAfterSave
	{

		IItemsResponse response;

		public ItemsResponseCurrentAfterSave(IItemsResponse response) 
		{
			this.response = response;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
		    List<? extends IItem> items = fetchLatest(Arrays.asList(response.getClientItems()), rtc);
			response.setClientItems(items.toArray(new IItem[items.size()]));
			return response;
		}
	}

	// Deferred update-report result. Each pass fetches the workspace, sets stateAfter to its time,
	// registers it with the context, and updates the refresh result.
	protected static class WorkspaceRefreshUpdateReportAfterSave implements IResultAfterSave 
	{

		WorkspaceUpdateReportResult result;

		IWorkspaceHandle workspace;

		public WorkspaceRefreshUpdateReportAfterSave(WorkspaceUpdateReportResult r, IWorkspaceHandle h) 
		{
			result = r;
			workspace = h;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			while (true) 
			{
				Workspace w = rtc.fetchLatest(workspace);
				((UpdateReport) result.getReport()).setStateAfter(w.getTime());
				// The workspace is registered before updateRefreshResult and the validateTimes
				// check that decides whether this pass is accepted.
				rtc.addWorkspaceTimeDependency(w);
				updateRefreshResult(result.getRefreshResult(), rtc);
				if (rtc.validateTimes()) return result;
				rtc.clearTimes();
			}
		}
	}

	// Single-pass deferred report: stateAfter is set from the latest workspace's time, without
	// validating times.
	protected static class UpdateReportAfterSave implements IResultAfterSave 
	{
		UpdateReport report;

		IWorkspaceHandle workspace;

		public UpdateReportAfterSave(IUpdateReport report, IWorkspaceHandle workspace) 
		{
			this.report = (UpdateReport) report;
			this.workspace = workspace;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			Workspace w = rtc.fetchLatest(workspace);
			report.setStateAfter(w.getTime());
			return report;
		}
	}

	// Deferred result for an objects response. The response's first client object must be a
	// WorkspaceUpdateReportResult whose report is an UpdateReport; otherwise a ClassCastException
	// is thrown.
	protected static class ObjectsResponseUpdateReportAfterSave implements IResultAfterSave 
	{
		IObjectsResponse response;

		IWorkspaceHandle workspace;

		public ObjectsResponseUpdateReportAfterSave(IObjectsResponse response, IWorkspaceHandle workspace) 
		{
			this.response = response;
			this.workspace = workspace;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			// The report is extracted once outside the loop, so each retry overwrites the same
			// report's stateAfter.
			WorkspaceUpdateReportResult r = (WorkspaceUpdateReportResult) response.getClientObjects()[0];
			UpdateReport report = (UpdateReport) r.getReport();
			while (true) 
			{
				Workspace w = rtc.fetchLatest(workspace);
				report.setStateAfter(w.getTime());
				rtc.addWorkspaceTimeDependency(w);
				updateRefreshResult(r.getRefreshResult(), rtc);
				if (rtc.validateTimes()) return response;
				rtc.clearTimes();
			}
		}
	}

	// Deferred atomic-update result. The response's first client object must be a
	// WorkspaceImportResult. It is refreshed until the times validate and is then returned inside
	// a new objects response.
	protected static class AtomicUpdateResultAfterSave extends ResultAfterSave implements IResultAfterSave 
	{
		IObjectsResponse response;

		public AtomicUpdateResultAfterSave(IObjectsResponse result) 
		{
			this.response = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			WorkspaceImportResult result = (WorkspaceImportResult) response.getClientObjects()[0];
			while (true) 
			{
				// Uses the inherited single-item fetchLatest.
				Item latest = fetchLatest(result.getItem(), rtc);
				result.setItem(latest);
				updateRefreshResult(result.getRefreshResult(), rtc);
				if (rtc.validateTimes()) 
				{
					// The field is replaced by a fresh response holding only the refreshed result,
					// so no other client objects of the original response are carried over.
					response = ProcessCommon.createObjectsResponse();
					response.setClientObjects(new Object[] { result });
					return response;
				}
				rtc.clearTimes();
			}
		}
	}

	// Deferred delivery result. The first client object must be a WorkspaceDeliveryResult. Each
	// pass re-fetches its items and its operation configuration info when present, then updates
	// both the source and target refresh results.
	protected static class DeliveryResultAfterSave extends ResultAfterSave implements IResultAfterSave 
	{

		IObjectsResponse response;

		public DeliveryResultAfterSave(IObjectsResponse result) 
		{
			this.response = result;
		}

		public Object getResult(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			WorkspaceDeliveryResult result = (WorkspaceDeliveryResult) response.getClientObjects()[0];
			while (true) 
			{
			    List<Item> latest = fetchLatest(result.getItems(), rtc);
			    result.unsetItems();
			    result.getItems().addAll(latest);
			    
				if (result.getOpConfigInfo() != null) 
				{
					// The configuration info must also be an item handle for this cast and fetch
					// to work.
					result.setOpConfigInfo((IOperationConfigurationInfo) fetchLatest((IItemHandle) result.getOpConfigInfo(), rtc));
				}
				updateRefreshResult(result.getRefreshResult(), rtc);
				updateRefreshResult(result.getTargetRefreshResult(), rtc);
				if (rtc.validateTimes()) 
				{
					// The client objects become a one-element array holding the refreshed result.
					response.setClientObjects(new Object[] { result });
					return response;
				}
				rtc.clearTimes();
			}
		}
	}

	// In a preflight nothing is saved, so stateAfter is copied from stateBefore and the report is
	// returned at once. Otherwise a deferred object is returned, which internalRunnable resolves
	// after the save.
	protected static Object getUpdateReportAfterSave(IUpdateReport report, IWorkspaceHandle workspace, boolean preflight) 
	{
		if (preflight) 
		{
			((UpdateReport) report).setStateAfter(((UpdateReport) report).getStateBefore());
			return report;
		}
		return new UpdateReportAfterSave(report, workspace);
	}

	// Preflight sets stateAfter equal to stateBefore on the nested report and returns the result
	// directly. A real run returns a refresher that fetches the workspace after the save.
	protected static Object getUpdateReportAfterSave(WorkspaceUpdateReportResult result, IWorkspaceHandle workspace, boolean preflight) 
	{
		if (preflight) 
		{
			UpdateReport report = (UpdateReport) result.getReport();
			report.setStateAfter(report.getStateBefore());
			return result;
		}
		return new WorkspaceRefreshUpdateReportAfterSave(result, workspace);
	}

	// Always returns a deferred delivery refresher, built from the response alone.
	protected static Object getDeliveryResultAfterSave(IObjectsResponse response, IWorkspaceHandle workspace, IWorkspaceHandle workspace2) 
	{
		return new DeliveryResultAfterSave(response);
	}

	// Preflight copies stateBefore to stateAfter on the first client object's report and returns
	// the response unchanged otherwise. A real run returns the deferred refresher.
	protected static Object getObjectsResponseUpdateReportAfterSave(IObjectsResponse response, IWorkspaceHandle workspace, boolean preflight) 
	{
		if (preflight) 
		{
			WorkspaceUpdateReportResult updateResult = (WorkspaceUpdateReportResult) response.getClientObjects()[0];
			UpdateReport report = (UpdateReport) updateResult.getReport();
			report.setStateAfter(report.getStateBefore());
			return response;
		} 
		else 
		{
			return new ObjectsResponseUpdateReportAfterSave(response, workspace);
		}
	}
    
	// Fetches the complete workspace through the caching item service. If it is a stream, throws
	// InvalidStreamOperationException with a localized message naming the operation and the
	// stream.
	public void assertNotStream(IWorkspaceHandle ws, String operationName) throws TeamRepositoryException 
	{
		IWorkspace w = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(ws, IRepositoryItemService.COMPLETE);
		
		if (w.isStream()) 
		{
			String message = com.ibm.team.repository.common.util.NLS.bind(Messages.getString("AbstractScmService.2"), new Object[] { operationName, w.getName() }, new Object[0]);
			throw new InvalidStreamOperationException(message);
		}
	}

	// Overlays the transaction's pending changes onto a workspace refresh result. The workspace
	// and its change set lists are turned into id-keyed tables, updateItems edits those tables,
	// and the lists are refilled from them. A null refresh result does nothing.
	protected static void updateRefreshResult(WorkspaceRefreshResult refreshResult, ScmTransactionContext rtc) throws TeamRepositoryException 
	{
		if (refreshResult == null) return;
		ContributorRefreshResult contributorState = refreshResult.getContributorState();
		// Item table slots: 0 holds the workspace, 1 active change sets, 2 pending, 3 suspended.
		// Handle table slots: 0 holds active handles, 1 suspended handles.
		Map[] itemMaps = new Map[4];
		Map[] handleMaps = new Map[2];
		itemMaps[0] = ConfigUtil.tableForItems(Arrays.asList(refreshResult.getWorkspace()));
		itemMaps[1] = ConfigUtil.tableForItems(refreshResult.getActiveChangeSets());
		handleMaps[0] = ConfigUtil.tableForItems(refreshResult.getActiveChangeSetHandles());
		// Without contributor state, item slots 2 and 3 and handle slot 1 stay null; updateItems
		// skips null tables.
		if (contributorState != null) 
		{
			itemMaps[2] = ConfigUtil.tableForItems(contributorState.getPendingChangeSets());
			itemMaps[3] = ConfigUtil.tableForItems(contributorState.getSuspendedChangeSets());
			handleMaps[1] = ConfigUtil.tableForItems(contributorState.getSuspendedChangeSetHandles());
		}
		updateItems(itemMaps, handleMaps, rtc);
		if (contributorState != null) 
		{
			// Each list is cleared and refilled from its table's values, so deleted entries drop
			// out and updated entries carry their latest states.
			contributorState.getPendingChangeSets().clear();
			contributorState.getPendingChangeSets().addAll(itemMaps[2].values());
			contributorState.getSuspendedChangeSetHandles().clear();
			contributorState.getSuspendedChangeSetHandles().addAll(handleMaps[1].values());
			contributorState.getSuspendedChangeSets().clear();
			contributorState.getSuspendedChangeSets().addAll(itemMaps[3].values());
		}
		refreshResult.getActiveChangeSets().clear();
		refreshResult.getActiveChangeSets().addAll(itemMaps[1].values());
		refreshResult.getActiveChangeSetHandles().clear();
		refreshResult.getActiveChangeSetHandles().addAll(handleMaps[0].values());
		// Active items and handles are merged by id; if an id is in both, the handle entry wins.
		// The active state is recomputed only when something remains, so an empty set leaves the
		// previous active state in place.
		Map allActive = new HashMap();
		allActive.putAll(itemMaps[1]);
		allActive.putAll(handleMaps[0]);
		if (allActive.size() > 0) 
		{
			refreshResult.setActiveState(ConfigUtil.calculateActiveState(allActive.values()));
		}
		// The workspace is looked up by id in its table. If the pending changes deleted it, the
		// lookup misses and the refresh result's workspace becomes null.
		Workspace w = (Workspace) itemMaps[0].get(refreshResult.getWorkspace().getItemId());
		refreshResult.setWorkspace(w);
	}

	// Contributor-only overlay. Item slot 0 holds pending change sets, slot 1 suspended ones, and
	// handle slot 0 suspended handles. Each list is rebuilt from its table after updateItems. A
	// null state does nothing.
	protected static void updateRefreshResult(ContributorRefreshResult contributorState, ScmTransactionContext rtc) throws TeamRepositoryException 
	{
		if (contributorState == null) return;
		Map[] itemMaps = new Map[2];
		Map[] handleMaps = new Map[1];
		itemMaps[0] = ConfigUtil.tableForItems(contributorState.getPendingChangeSets());
		itemMaps[1] = ConfigUtil.tableForItems(contributorState.getSuspendedChangeSets());
		handleMaps[0] = ConfigUtil.tableForItems(contributorState.getSuspendedChangeSetHandles());
		updateItems(itemMaps, handleMaps, rtc);
		contributorState.getPendingChangeSets().clear();
		contributorState.getPendingChangeSets().addAll(itemMaps[0].values());
		contributorState.getSuspendedChangeSetHandles().clear();
		contributorState.getSuspendedChangeSetHandles().addAll(handleMaps[0].values());
		contributorState.getSuspendedChangeSets().clear();
		contributorState.getSuspendedChangeSets().addAll(itemMaps[1].values());
	}

    // Walks the pending changes of the context's mediator. A delete removes its id from every
    // non-null table. A latest state replaces only ids already present, so no entries are added.
    // Example: id A is in the active item table and the suspended handle table, and its latest
    // pending state is S; the item table then maps A to S and the handle table maps A to S's state
    // handle.
    protected static void updateItems(final Map<UUID, IItem>[] items, final Map<UUID, IItemHandle>[] handles, final ScmTransactionContext rtc) 
    {
        rtc.getMediator().visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
            public void acceptDelete(IItemHandle handle) {
                UUID id = handle.getItemId();
                for (Map<UUID, IItem> map : items) {
                    if (map != null) {
                        map.remove(id);
                    }
                }
                for (Map<UUID, IItemHandle> map : handles) {
                    if (map != null) {
                        map.remove(id);
                    }
                }
            }

            public void acceptState(IItem state, boolean isLatest) {
                // Non-latest states are ignored, so only the newest pending state of an item is
                // applied.
                if (!isLatest)
                    return;
                UUID id = state.getItemId();
                for (Map<UUID, IItem> map : items) {
                    if (map != null) {
                        if (map.containsKey(id)) {
                            map.put(id, state);
                        }
                    }
                }
                for (Map<UUID, IItemHandle> map : handles) {
                    if (map != null) {
                        if (map.containsKey(id)) {
                            map.put(id, state.getStateHandle());
                        }
                    }
                }
            }
});
	}
    
	/***********************************************************************************************************************************************
	 * Transaction and Atomicity support.
	 **********************************************************************************************************************************************/
	private static final int ATOMICITY_MAX_RETRY_ATTEMPTS = Integer.getInteger("com.ibm.team.scm.service.atomicity.max.retry.attempts", 20000);

	// Block that receives an IScmService view bound to the current transaction context, in the
	// form of a ScmServiceInternal.
	protected interface IScmRunnable<T> 
	{
		public T run(IScmService fcs, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	}

	// Non-static, so each instance needs an enclosing service instance.
	protected abstract class ScmRunnable<T> implements IScmRunnable<T> 
	{
	}

	// Block that receives the transaction-bound service as an IScmFsService and gets no progress
	// monitor.
	protected interface IScmFsRunnable 
	{
		public Object run(IScmFsService fcs) throws TeamRepositoryException;
	}

	// Block that works on the raw transaction context. It may return an IResultAfterSave to be
	// resolved after the save.
	public interface IScmTransactionContextRunnable<T> 
	{
		public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	}

	public abstract class ScmTransactionRunnable<T> implements IScmTransactionContextRunnable<T> 
	{
	}

	// Block that takes only the transaction context, with no monitor.
	public interface IScmTestRunnable 
	{
		public Object run(ScmTransactionContext rtc) throws TeamRepositoryException;
	}

	// Deferred result: internalRunnable calls getResult after rtc.save() in write transactions. In
	// a read-only transaction the object itself is returned without being resolved.
	protected static interface IResultAfterSave<T> 
	{
		public T getResult(ScmTransactionContext rtc) throws TeamRepositoryException;
	}

	protected static interface IScmHistoryValidationRunnable<T> 
	{
		public T run(IScmHistoryValidationService fcs, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	}

	protected static interface IScmHistoryGraphNodeRunnable<T> 
	{
		public T run(IScmHistoryGraphNodeService fcs, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	}

	// Called on the final context before the save in write transactions, and only when
	// validationEnabled() is true.
	public static interface ITransactionValidator 
	{
		public void validate(ScmTransactionContext rtc) throws TeamRepositoryException;
	}

	// The common form every runInTransaction overload adapts its block to before building the
	// repository runnable.
	private static interface InternalRunner<T> 
	{
		public T run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	}

	// Delegates directly to the internal transaction service; the other overloads end here.
	public <E> E runInTransaction(boolean readOnly, IRepositoryRunnable<E> block) throws TeamRepositoryException 
	{
		return getTransactionService().runInTransaction(readOnly, block);
	}

	// Builds the repository runnable that drives the retry, validate, save and resolve sequence
	// for one SCM transaction.
	private <T> IRepositoryRunnable<T> internalRunnable(final boolean readOnly, final InternalRunner<T> runner, final LiveDataCollection supplementalData,
			final ITransactionValidator validator, final IRepositoryProgressMonitorHandle monitor) 
	{

		final AbstractScmService service = this;
		// The authenticated contributor is captured when the runnable is built and reused for the
		// context of every attempt.
		final ContributorHandle user = (ContributorHandle) getAuthenticatedContributor();
		return new IRepositoryRunnable<T>() 
		{
			public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException 
			{
				ScmTransactionContext rtc = null;

				Object result = null;
				int attempts = 0;
				ScmAtomicityException atomicityException = null;
				// rerun the block until the times it read are still valid or the attempts run out
				while (++attempts <= ATOMICITY_MAX_RETRY_ATTEMPTS) 
				{
					// Each attempt gets a fresh context, so times and state recorded by a failed
					// attempt are discarded. The attempt limit comes from the system property
					// com.ibm.team.scm.service.atomicity.max.retry.attempts, which defaults to
					// 20000.
					atomicityException = null;
					rtc = new ScmTransactionContext(user, txMediator, readOnly, service);
					if (supplementalData != null) 
					{
						// Supplemental live data is re-added on every attempt because each
						// attempt's context is new.
						rtc.addRemoteLiveDataToContext(supplementalData);
					}
					try 
					{
						result = runner.run(rtc, monitor);
					} 
					catch (ScmAtomicityException atomicity) 
					{
						// An atomicity failure retries at once, without checking for cancellation.
						// The latest such exception is kept so it can be rethrown if the attempts
						// run out.
						atomicityException = atomicity;
						continue;
					}
					// If the times read by the block are still valid the attempt is accepted.
					// Otherwise cancellation is checked and the block runs again.
					if (rtc.validateTimes()) break;
					rtc.checkCancelled(monitor);
				}
				// Reached only when no attempt succeeded: with the default limit, attempts reaches
				// 20001 after 20000 failures. The last attempt's atomicity exception is rethrown
				// if there was one, otherwise a StaleDataException.
				if (attempts > ATOMICITY_MAX_RETRY_ATTEMPTS) 
				{
					if (atomicityException != null) throw atomicityException;
					throw new StaleDataException();
				}
				T finalResult;
				if (!readOnly) 
				{
					// Validation runs on the accepted context before the final cancellation check
					// and the save.
					if (validationEnabled()) validator.validate(rtc);
					
					rtc.checkCancelled(monitor);

					// The save happens before the deferred result is resolved, so getResult sees
					// the post-save state in the same transaction.
					rtc.save();

					if (result instanceof AbstractScmService.IResultAfterSave) finalResult = (T) ((IResultAfterSave) result).getResult(rtc);
					else finalResult = (T) result;
				} else 
				{
					finalResult = (T) result;
				}
				// Every returned value goes through the compatibility check, whether the
				// transaction is read-only or not.
				CompatibilityUtil.check(finalResult);
				return finalResult;
			}
		};
	}

	// Uses the default validator and no supplemental data.
	protected <T> T runInTransaction(boolean readOnly, IScmHistoryGraphNodeRunnable<T> block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, (LiveDataCollection) null, defaultValidator, monitor);
	}

	// Uses the default validator and no supplemental data.
	protected <T> T runInTransaction(boolean readOnly, IScmHistoryValidationRunnable<T> block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, (LiveDataCollection) null, defaultValidator, monitor);
	}

	// Adapts a history graph node block by passing it a ScmServiceInternal bound to each attempt's
	// context.
	protected <T> T runInTransaction(boolean readOnly, IScmHistoryGraphNodeRunnable<T> block, final LiveDataCollection supplementalData,
			final ITransactionValidator validator, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		InternalRunner<T> runner = new InternalRunner<T>() 
		{
			@SuppressWarnings("synthetic-access")
			public T run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(new ScmServiceInternal(rtc), monitorHandle);
			}
		};
		return runInTransaction(readOnly, internalRunnable(readOnly, runner, supplementalData, validator, monitor));
	}

	// Same adaptation for a history validation block.
	protected <T> T runInTransaction(boolean readOnly, IScmHistoryValidationRunnable<T> block, final LiveDataCollection supplementalData,
			final ITransactionValidator validator, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		InternalRunner<T> runner = new InternalRunner<T>() 
		{
			@SuppressWarnings("synthetic-access")
			public T run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(new ScmServiceInternal(rtc), monitorHandle);
			}
		};
		return runInTransaction(readOnly, internalRunnable(readOnly, runner, supplementalData, validator, monitor));
	}

	// Uses the default validator and no supplemental data.
	protected <T> T runInTransaction(boolean readOnly, IScmRunnable<T> block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, (LiveDataCollection) null, defaultValidator, monitor);
	}

	// Uses the caller's validator without supplemental data.
	protected <T> T runInTransaction(boolean readOnly, IScmRunnable<T> block, ITransactionValidator validator, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, (LiveDataCollection) null, validator, monitor);
	}

	// Full IScmRunnable form. Each attempt builds a new ScmServiceInternal around that attempt's
	// context.
	protected <T> T runInTransaction(boolean readOnly, IScmRunnable<T> block, final LiveDataCollection supplementalData,
			final ITransactionValidator validator, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		InternalRunner<T> runner = new InternalRunner() 
		{
			@SuppressWarnings("synthetic-access")
			public T run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(new ScmServiceInternal(rtc), monitorHandle);
			}
		};
		return runInTransaction(readOnly, internalRunnable(readOnly, runner, supplementalData, validator, monitor));
	}

	// A single action is wrapped into an array and checked under the modifyStream operation.
	protected void assertAllPermissions(IWorkspaceHandle workspaceHandle, String action) throws TeamRepositoryException 
	{
		assertAllPermissions(workspaceHandle, new String[] { action });
	}

	// The operation id is fixed to modifyStream.
	protected void assertAllPermissions(IWorkspaceHandle workspaceHandle, String[] actions) throws TeamRepositoryException 
	{
		assertAllPermissions(workspaceHandle, "com.ibm.team.scm.server.modifyStream", actions);
	}

	// Fetches the workspace so a workspace-ownership override can be built for the current user.
	// It then checks the actions under modifyStream with the given operation data, no new area and
	// no target actions.
	protected void assertAllPermissions(IWorkspaceHandle workspaceHandle, String[] actions, Object data) throws TeamRepositoryException 
	{
		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		assertAllPermissions(workspaceHandle, null, "com.ibm.team.scm.server.modifyStream", actions, new String[0], data,
				new WorkspaceOwnershipProcessOverride(this, targetWorkspace, getAuthenticatedContributor()));
	}

	// Like the data variant, but with a caller-given operation id and no operation data.
	protected void assertAllPermissions(IWorkspaceHandle workspaceHandle, String operationId, String[] actions) throws TeamRepositoryException 
	{
		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		assertAllPermissions(workspaceHandle, operationId, actions, new WorkspaceOwnershipProcessOverride(this, targetWorkspace, getAuthenticatedContributor()));
	}

	// Passes no new area, so the main overload always takes its same-area path.
	protected void assertAllPermissions(IManagedItemHandle targetHandle, String operationId, String[] actions, ProcessOverride override) throws TeamRepositoryException 
	{
		assertAllPermissions(targetHandle, null, operationId, actions, new String[0], null, override);
	}

	// Runs the process checks for an operation. With a new area in a different project area, the
	// target and the new area are checked separately: the target with actions, the new area with
	// targetActions. Otherwise one call checks both action sets with the new area.
	protected void assertAllPermissions(IManagedItemHandle targetHandle, IProcessArea newArea, String operationId, String[] actions, String[] targetActions, Object opData,
			ProcessOverride override) throws TeamRepositoryException 
	{
		final IProcessServerService processService = getProcessService();
		final IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		final IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		IScmQueryService scmQuery = getService(IScmQueryService.class);
		ItemProvider itemProvider = new ServerItemProvider(this, getService(IScmService.class), itemService, getQueryService(), scmQuery,
				getService(ITransactionService.class), getRequestRepositoryURL(), authenticatedContributor);
		// If moving an object to another project area, it processes the target AND the drop location separately
		// Otherwise it does the operation on the target
		boolean sameArea = true;
		if (newArea != null) 
		{
			// The target's process area is resolved through the server item provider built above.
			IProcessAreaHandle sourceAreaHandle = ProcessUtils.getProcessArea(targetHandle, itemProvider);
			try 
			{
				IProcessArea sourceArea = (IProcessArea) itemProvider.fetchItem(sourceAreaHandle, null);
				if (!sourceArea.getProjectArea().sameItemId(newArea.getProjectArea())) 
				{
					sameArea = false;
				}
			} catch (ItemNotFoundException e) 
			{
				// not same area
				sameArea = false;
			}
		}
		if (sameArea) 
		{
			ProcessUtils.processExec(this, targetHandle, newArea, operationId, actions, targetActions, opData, override, ProcessUtils.EMPTY_BLOCK, processService,
					itemService, scmQuery, authenticatedContributor, false);
		} else 
		{
			ProcessUtils.processExec(this, targetHandle, null, operationId, actions, null, opData, override, ProcessUtils.EMPTY_BLOCK, processService,
					itemService, scmQuery, authenticatedContributor, false);
			ProcessUtils.processExec(this, newArea, null, operationId, targetActions, null, opData, override, ProcessUtils.EMPTY_BLOCK, processService,
					itemService, scmQuery, authenticatedContributor, false);
		}
	}

	// Treats an empty string from HistoryValidator as valid. Any other text is logged as an
	// IllegalStateException and thrown wrapped in a TeamRepositoryException, which aborts the
	// transaction before the save.
	protected ITransactionValidator defaultValidator = new ITransactionValidator() 
	{
		public void validate(ScmTransactionContext rtc) throws TeamRepositoryException 
		{
			String v = HistoryValidator.validateModifiedItems(rtc);
			if (v.length() != 0) 
			{
				IllegalStateException ise = new IllegalStateException(v.toString());
				rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw new TeamRepositoryException(ise);
			}
		}
	};

	// Uses the default validator.
	protected <T> T runInTransaction(boolean readOnly, IScmTransactionContextRunnable<T> block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, defaultValidator, monitor);
	}

	// Passes the transaction context straight to the block; the block may return a deferred
	// result.
	protected <T> T runInTransaction(boolean readOnly, IScmTransactionContextRunnable<T> block, ITransactionValidator validator, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException 
	{
		InternalRunner runner = new InternalRunner() 
		{
			@SuppressWarnings("synthetic-access")
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(rtc, monitorHandle);
			}
		};
		// The cast is needed because the runner here is raw.
		return (T) runInTransaction(readOnly, internalRunnable(readOnly, runner, null, validator, monitor));
	}

	// Uses the default validator.
	protected Object runInTransaction(boolean readOnly, IScmTestRunnable block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, defaultValidator, monitor);
	}

	// The block receives only the context, not the monitor.
	protected Object runInTransaction(boolean readOnly, IScmTestRunnable block, ITransactionValidator validator, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException 
	{
		InternalRunner runner = new InternalRunner() 
		{
			@SuppressWarnings("synthetic-access")
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(rtc);
			}
		};
		return runInTransaction(readOnly, internalRunnable(readOnly, runner, null, validator, monitor));
	}

	// Uses the default validator.
	protected Object runInTransaction(boolean readOnly, IScmFsRunnable block, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		return runInTransaction(readOnly, block, defaultValidator, monitor);
	}

	// The block receives a transaction-bound ScmServiceInternal; the monitor is not passed to it.
	protected Object runInTransaction(boolean readOnly, IScmFsRunnable block, ITransactionValidator validator, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException 
	{
		InternalRunner runner = new InternalRunner() 
		{
			@SuppressWarnings("synthetic-access")
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException 
			{
				return block.run(new ScmServiceInternal(rtc));
			}
		};
		return runInTransaction(readOnly, internalRunnable(readOnly, runner, null, validator, monitor));
	}
	
	/**
	 * Checks the given synchronization times: no entry and no component may be null,
	 * and no workspace, nor any component within a workspace, may be specified twice.
	 * 
	 * @param syncTimes
	 * @throws TeamRepositoryException 
	 */
	public static void checkSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException 
	{
		// A null or empty array passes. The component set is cleared for each entry, so one
		// component may appear under different workspaces but not twice in one. For example, two
		// entries for workspace W fail with "The same workspace is specified twice".
		Set<UUID> existingWorkspaces = new HashSet<UUID>();
		Set<UUID> existingComponents = new HashSet<UUID>();
		if (syncTimes == null || syncTimes.length == 0) return;
		for (ISynchronizationTimes times : syncTimes) 
		{
			if (null == times) throw new TeamRepositoryException(new IllegalArgumentException());
			// Each entry must be a SynchronizationTimes, or the cast fails.
			SynchronizationTimes sTimes = (SynchronizationTimes) times;
			IWorkspaceHandle ws = sTimes.getWorkspace();
			if (null == ws) 
			{
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (!existingWorkspaces.add(ws.getItemId()))
			{
				IllegalArgumentException iae = new IllegalArgumentException("The same workspace is specified twice");
				throw new TeamRepositoryException(iae);
			}
			existingComponents.clear();
			for (ComponentStateSummary ctime : sTimes.getComponentTimes()) 
			{
				if (null == ctime.getComponent())
				{
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
				if (!existingComponents.add(ctime.getComponent().getItemId())) 
				{
					IllegalArgumentException iae = new IllegalArgumentException("The same component is specified twice");
					throw new TeamRepositoryException(iae);
				}
			}
		}
	}
	
    // Looks up the internal SCM service on every call; the answer is not cached.
    public boolean validationEnabled() {
        return getService(IInternalScmService.class).isValidationEnabled();
    }

	// Produces the refresh parameter an operation should use. DELTA_PER_INVOCATION, matched by
	// identity, triggers a refresh whose result yields a new parameter. A null or workspace-less
	// parameter that has contributor state is filled by a refresh. Any other parameter is returned
	// unchanged. A null input whose default contributor state is null falls through and returns
	// null.
	public static WorkspaceRefreshParameter initializeRefreshParameter(IWorkspaceHandle workspaceHandle, WorkspaceRefreshParameter refreshParameter,
			List<IComponentHandle> componentFilter, boolean careAboutSuspended, ScmTransactionContext rtc) throws TeamRepositoryException 
	{
		WorkspaceRefreshParameter parm = refreshParameter;
		if (parm == null) 
		{
			parm = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
			parm.setContributorState(ContributorUtils.getContributorParameter(rtc));
		}
		if (refreshParameter == IScmService.DELTA_PER_INVOCATION) 
		{
			// The sentinel itself is passed to the refresh, with the flag true; the caller
			// receives a new parameter built from the result.
			WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspaceHandle, parm, componentFilter, true, rtc);
			return refreshResult.createRefreshParameter();
		}
		// A parameter without a workspace (such as the default built above) is filled by a refresh.
		if (parm.getWorkspace() == null && parm.getContributorState() != null) 
		{
			WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspaceHandle, parm, componentFilter, false, rtc);
			WorkspaceRefreshParameter result = refreshResult.createRefreshParameter();
			// The new parameter takes over the contributor state of the parameter that drove the
			// refresh.
			result.setContributorState(parm.getContributorState());
			return result;
		}
		return refreshParameter;
	}

	// Looks up the three services on each call and builds a new mediator from them.
	public IScmDataMediator getScmMediator() throws TeamRepositoryException
	{
		IInternalTransactionService txnSvc = getService(IInternalTransactionService.class);
		IMappingService mappingService = getService(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		return getScmMediator(txnSvc, mappingService, cmpms);
	}

	public static IScmDataMediator getScmMediator(IInternalTransactionService txnSvc, IMappingService mappingService,
			IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException
	{
		// Uses the factory's read-access read-only-mode provider.
		return getScmMediator(txnSvc, mappingService, cmpms, IReadOnlyModeProvider.FACTORY.forReadAccess());
	}

	public static IScmDataMediator getScmMediator(IInternalTransactionService txnSvc, final IMappingService mappingService,
			final IComponentMetadataProviderManagerService cmpms, final IReadOnlyModeProvider romp) throws TeamRepositoryException
	{
		txnSvc.checkValidTransaction(6);
		// A read-only transaction is run only to reach the underlying mediator, which must be an
		// RdbRepositoryDataMediator or the cast fails. The ScmDataMediator built around it is
		// returned to the caller.
		return (IScmDataMediator) txnSvc.runInTransaction(true, new IRepositoryRunnable<Object>()
		{
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) txMediator;
				return new ScmDataMediator(rrdm, mappingService, cmpms, romp);
			}
		});
	}

	/***********************************************************************************************************************************************
	 * Services
	 **********************************************************************************************************************************************/
	private volatile IScmItemService scmItemService;

	// Lazily built cache-wrapping item service; the volatile fields make a value set by one thread
	// visible to others.
	private volatile IRepositoryItemService repositoryItemServiceForScm;

	private volatile IPermissionService permissionService;

	private volatile IProcessServerService processService;

	private volatile IInternalTransactionService internalTransactionService;

	private volatile IServerQueryService queryService;

	private volatile IScmService scmService;

	// Clears every cached service after the base deactivation, so later getter calls look the
	// services up again.
	@Override
	protected void deactivate()
	{
		super.deactivate();

		scmItemService = null;
		repositoryItemServiceForScm = null;
		permissionService = null;
		processService = null;
		internalTransactionService = null;
		queryService = null;
		scmService = null;
	}
    
    /**
	 * Clients can call this method to obtain the SCM item service.  
	 * 
	 * @return the item service
	 */
    protected final IScmItemService getScmItemService(){
        // Looked up on first use and kept until deactivate.
        if(scmItemService == null)
            scmItemService = getService(IScmItemService.class);
        return scmItemService;
    }

    /**
     * Clients can call this method to obtain the process service.  
     * 
     * @return the process service
     */
    protected final IProcessServerService getProcessService()
    {
        // Looked up on first use and kept until deactivate.
        if (processService == null) {
            processService = getService(IProcessServerService.class);
        }
        return processService;
    }
    
    /**
     * Obtain the repository item service wrapped in a {@link CacheItemServiceWrapper}.
     * 
     * @return the repository item service
     * @throws TeamRepositoryException
     */
    public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException {
        if (repositoryItemServiceForScm == null) {
            // The wrapper combines the repository item service with the component metadata
            // provider manager and is reused until deactivate.
            repositoryItemServiceForScm = new CacheItemServiceWrapper(getService(IRepositoryItemService.class), getService(IComponentMetadataProviderManagerService.class));
        }
        return repositoryItemServiceForScm;
    }

    /**
     * Clients can call this method to obtain a handle to the repository {@link IPermissionService}. 
     * 
     * @return the permission service
     */
	public IPermissionService getPermissionService() 
    {
    	// Looked up on first use and kept until deactivate.
    	if (this.permissionService == null) 
        {
            this.permissionService = getService(IPermissionService.class);
    	}
		return this.permissionService;
	}

    public IInternalTransactionService getTransactionService() 
    {
    	// Looked up on first use and kept until deactivate; runInTransaction delegates through it.
    	if (this.internalTransactionService == null) 
        {
            this.internalTransactionService = getService(IInternalTransactionService.class);
    	}
		return this.internalTransactionService;
	}

    public IServerQueryService getQueryService() 
    {
    	// Looked up on first use and kept until deactivate.
    	if (this.queryService == null) 
        {
            this.queryService = getService(IServerQueryService.class);
    	}
		return this.queryService;
	}

    public IScmService getScmService() 
    {
    	// Looked up on first use and kept until deactivate.
    	if (this.scmService == null) 
        {
            this.scmService = getService(IScmService.class);
    	}
		return this.scmService;
	}

    // Skips the check only when the migrating-repository property is exactly "true"
    // (case-sensitive). An unset value or any other value runs the license check.
    public void assertLicense(String operationId) throws TeamRepositoryException
    {
        String migrating = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.migratingRepository");
        if(migrating == null || !migrating.equals(Boolean.TRUE.toString()))
        {
    		ILicenseService ls = (ILicenseService) getService(ILicenseService.class);
    		try
    		{
    			ls.assertLicense(operationId);
    		}
    		catch (LicenseNotGrantedException e)
    		{
                String message;
                // The message depends on the operation: general read access, personal workspace
                // creation, or a generic text for any other operation. The original exception's
                // message is bound in, and the exception is kept as the cause.
                if (operationId.equals("com.ibm.team.scm.readaccess.general"))
                {
                    message = NLS.bind(Messages.getString("AbstractScmService.LicenseErrorForRead"), e.getMessage());
                }
                else if (operationId.equals("com.ibm.team.scm.server.createPersonalWorkspace"))
                {
                	message = NLS.bind(Messages.getString("AbstractScmService.LicenseErrorForCreateWorkspace"), e.getMessage());
                }
                else
                {
                    message = NLS.bind(Messages.getString("AbstractScmService.LicenseErrorForOther"), e.getMessage());
                }
    			throw new LicenseNotGrantedException(message, e);
    		}
        }
    }
}
