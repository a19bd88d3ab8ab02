/*
 * Serves item, state, versionable and configuration lookups from inside an SCM server transaction.
 * It backs the item-provider interfaces with the transaction context and with the repository item
 * service taken from that context. Item fetches check the items the current transaction has
 * modified before reading the repository, so state held in the transaction wins. Only handles the
 * transaction has not touched are read from the repository. Most other methods pass straight
 * through to the context or to WorkspaceUtils and ComponentUtils, so the provider depends on the
 * context it holds for its whole lifetime.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.providers.InTransactionItemProvider;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.query.IInternalScmQueryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class STCItemProvider implements InTransactionItemProvider, ServerSideItemProvider {

	/**
	 * Transaction context that answers every lookup, including which items the transaction has
	 * modified.
	 */
	private ScmTransactionContext stc;
	/**
	 * Obtained once from the context at construction and used for direct repository reads that
	 * skip transaction modifications.
	 */
	private IRepositoryItemService itemService;
	
	/**
	 * Fails with TeamRepositoryException if the context cannot supply its repository item service.
	 */
	public STCItemProvider(ScmTransactionContext stc) throws TeamRepositoryException {
		super();
		this.stc = stc;
		this.itemService = stc.repositoryItemService();
	}

	/**
	 * Returns one entry per handle, in handle order. An entry is the transaction's state when the
	 * context tracks that id, otherwise the repository item, and null when the context maps the id
	 * to null or the repository returns nothing.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List fetchItems(List<? extends IManagedItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		Set<IItemType> itemTypes = new HashSet<IItemType>();
		Map<UUID, IManagedItem> states = new HashMap<UUID, IManagedItem>();
		for (IManagedItemHandle h : handles) {
			// Modified items are looked up once per distinct item type, because the context
			// reports them per type. For example, three handles of two types cause two lookups.
			if (itemTypes.add(h.getItemType())) {
				Map<UUID, ? extends IItemHandle> modified = stc.getItemsModifiedInContext(h.getItemType());
				for (Map.Entry<UUID, ? extends IItemHandle> e : modified.entrySet()) {
					IItemHandle i = e.getValue();
					if (i == null) {
						// Keeping the key with a null value marks the id as handled, so it is not
						// fetched from the repository and yields null in the result.
						states.put(e.getKey(), null);
					} else {
						// Keyed by the item's own id rather than by the map key, so the later
						// lookup by handle id finds it.
						states.put(i.getItemId(), (IManagedItem) i);
					}
				}
			}
		}
		itemTypes = null;
		List<IManagedItemHandle> toFetch = new ArrayList<IManagedItemHandle>(handles.size());
		for (IManagedItemHandle h : handles) {
			// containsKey is used rather than a null test so that ids mapped to null are still
			// excluded from the repository fetch.
			if (!states.containsKey(h.getItemId())) {
				toFetch.add(h);
			}
		}
		// Reads only the handles the transaction has not touched, using the COMPLETE profile.
		IItem[] fetched = itemService.fetchItems(toFetch.toArray(new IItemHandle[toFetch.size()]), IRepositoryItemService.COMPLETE);
		toFetch = null;
		for (IItem item : fetched) {
			// Items that could not be fetched come back as null and are skipped.
			if (item != null) {
				states.put(item.getItemId(), (IManagedItem) item);
			}
		}
		// Built by handle order, so a duplicated handle yields the same item twice.
		List result = new ArrayList(handles.size());
		for (IManagedItemHandle h : handles) {
			result.add(states.get(h.getItemId()));
		}
		return result;
	}

	/**
	 * Rejects more than maxVersionablesPerRequest handles (2048) before querying. Each query
	 * record becomes a VRecord of parent id, state id and name, in the order
	 * findQueryRecordsByState returns them.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemProvider.VRecord> fetchVersionables(List<? extends IVersionableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		if (handles.size() > maxVersionablesPerRequest()) {
			throw new IllegalArgumentException("Item handle array cannot exceed " + maxVersionablesPerRequest() + " elements.");
		}
		IInternalScmQueryService qs = stc.service(IInternalScmQueryService.class);
		VersionableQueryRecord[] vqrs = qs.findQueryRecordsByState(handles.toArray(new IVersionableHandle[handles.size()]));
		List<ItemProvider.VRecord> finalResult = new ArrayList<ItemProvider.VRecord>(handles.size());
		for (VersionableQueryRecord vqr : vqrs) {
			finalResult.add(new ItemProvider.VRecord(vqr.parentId, vqr.stateId, vqr.name));
		}
		return finalResult;
	}

	public Collection<StateSelection> fetchStateSelections(ConfigurationHandle configuration, IProgressMonitor monitor) throws TeamRepositoryException {
		return stc.fetchLatestSelections(configuration);
	}

	public String getRepositoryURI() {
		return "";
	}

	/**
	 * Reads the latest state through the transaction context, so changes made in this transaction
	 * are visible.
	 */
	public IManagedItem fetchItem(IManagedItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
		return (IManagedItem) stc.fetchLatest(handle);
	}

	public List<IAuditableHandle> fetchAllStateHandles(IAuditableHandle auditable, IProgressMonitor monitor) throws TeamRepositoryException {
		return Arrays.asList(itemService.fetchAllStates(auditable));
	}

	/**
	 * Progress is split 80 units for finding the entry handles and 20 for fetching the entries.
	 */
	public Collection<ComponentEntry> fetchComponentEntriesFor(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Collection<ComponentEntryHandle> entryHandles = WorkspaceUtils.findComponentEntriesForWorkspace(workspace, stc);
		progress.worked(80);
		// Goes through fetchItems, so entries modified in this transaction take precedence over
		// repository copies.
		List<ComponentEntry> entries = fetchItems(new ArrayList<ComponentEntryHandle>(entryHandles), progress.newChild(20));
		progress.done();
		return entries;
	}

	public List<IAuditable> fetchStates(List<? extends IAuditableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		return Arrays.asList(itemService.fetchStates(handles.toArray(new IAuditableHandle[handles.size()]), IRepositoryItemService.COMPLETE));
	}

	
	/**
	 * Lists every id the context tracks for the type. An id whose stored handle is null is rebuilt
	 * from its map key via type.createItemHandle, so it still appears.
	 */
	public Collection<IItemHandle> getModifiedItemsForType(IItemType type) {
		Map<UUID, ? extends IItemHandle> modified = stc.getItemsModifiedInContext(type);
		List<IItemHandle> result = new ArrayList<IItemHandle>(modified.size());
		for (Map.Entry<UUID, ? extends IItemHandle> e : modified.entrySet()) {
			IItemHandle h = e.getValue();
			if (h != null) {
				result.add(h);
			} else {
				result.add(type.createItemHandle(e.getKey(), null));
			}
		}
		return result;
	}

	/**
	 * @param handles
	 * @return a list of base items.  The place they appear 
	 * in the result is the same as the place of the corresponding handle
	 * in the handles list.  i.e. the nth handle in the handle list corresponds
	 * to the nth item in the result list.
	 * 
	 * @throws TeamRepositoryException
	 */
	public List<IManagedItem> fetchBaseItemStates(List<? extends IManagedItemHandle> handles) throws TeamRepositoryException {
		// Unlike fetchItems, this reads the repository directly and ignores modifications made in
		// the transaction.
		IItem[] items = itemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
		List<IManagedItem> result = new ArrayList<IManagedItem>(handles.size());
		for (IItem item : items) {
			result.add((IManagedItem)item);
		}
		return result;
	}

	/**
	 * A single limit of 2048 is shared by items, states and versionables. Only the versionable
	 * limit is enforced within this class.
	 */
	private final static int MAX_ITEMS = 2 * 1024;
    private final static int MAX_STATES = MAX_ITEMS;
    private final static int MAX_VERSIONABLES = MAX_ITEMS;
	
	public int maxItemsPerRequest() {
		return MAX_ITEMS;
	}

	public int maxStatesPerRequest() {
		return MAX_STATES;
	}

	public int maxVersionablesPerRequest() {
		return MAX_VERSIONABLES;
	}

	/**
	 * Resolves the change history to its history graph node by item id, then maps that node's hash
	 * to a configuration.
	 */
	public ConfigurationHandle getConfiguration(ChangeHistoryHandle chh, IProgressMonitor monitor) throws TeamRepositoryException {
		HistoryGraphNode id = stc.fetchHistoryGraphNodeById(chh.getItemId());
		return stc.getConfigForHistoryGraphNode(id.getHashIdentifier());
	}

	public ConfigurationHandle getConfiguration(ComponentEntryHandle entry, IProgressMonitor monitor) throws TeamRepositoryException {
		ComponentEntry componentEntry = stc.fetchLatest(entry);
		return stc.getConfigForComponentEntry(componentEntry);
	}

	/**
	 * Returns one owner handle per input component, in input order. A component with no owner
	 * record gets null, and duplicate components get the same owner.
	 */
	public List<IAuditableHandle> getComponentOwners(List<IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		List<ComponentOwnerHandle> ownerRecordHandles = ComponentUtils.findOwners(components.toArray(new IComponentHandle[components.size()]), stc);
		List<ComponentOwner> ownerRecords = stc.fetchLatest(ownerRecordHandles);
		Map<UUID, IAuditableHandle> byComponent = new HashMap<UUID, IAuditableHandle>(ownerRecordHandles.size());
		for (ComponentOwner o : ownerRecords) {
			// Keyed by component id, so the result can follow the input order whatever order the
			// owner records arrive in.
			byComponent.put(o.getComponent().getItemId(), o.getOwner());
		}
		List<IAuditableHandle> result = new ArrayList<IAuditableHandle>(byComponent.size());
		for (IComponentHandle comp : components) {
			result.add(byComponent.get(comp.getItemId()));
		}
		return result;
	}

	/**
	 * Resolves the authenticated contributor of the called service through fetchItem, with no
	 * progress monitor.
	 */
	public IContributor getLoggedInContributor() throws TeamRepositoryException {
		return (IContributor) fetchItem(stc.getServiceCalled().getAuthenticatedContributor(), null);
	}

	public ComponentOwnerHandle getOwnerRecord(Component component, IProgressMonitor monitor) throws TeamRepositoryException {
		return ComponentUtils.findOwner(component, stc);
	}

	public boolean isRemote(IManagedItem item) {
		return stc.isRemote(item);
	}

	public IScmDataMediator getScmMediator() {
		return stc.getScmMediator();
	}


	public <T> T getService(Class<T> clazz) {
		return stc.service(clazz);
	}

	public ConfigurationHandle getConfiguration(String graphNodeHash) throws TeamRepositoryException {
		return stc.getConfigForHistoryGraphNode(graphNodeHash);
	}

	public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		return stc.getHistoryGraphNodeIterator(hash);
	}
	
}
