package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Lookups on this context check the items held in it first and fall back to the store only when
 * none is found.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
	/**
	 * Callback for walking a selection tree; returning true from visit means the children of that
	 * item are walked as well.
	 */
	public abstract static class StateSelectionVisitor {
		public boolean visit(StateSelection ss) throws TeamRepositoryException {
			return visit(ss.getItem());
		}
		protected abstract boolean visit(IVersionableHandle item)throws TeamRepositoryException;
	}
	
	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();
	private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();
	private final Map<UUID, ChangeHistory> remoteEras = new HashMap<UUID, ChangeHistory>();
	private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<UUID, Workspace>();
	private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<UUID, ChangeSet>();
	private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<UUID, BaselineSet>();

	private final IScmDataMediator scmMediator;

	/**
	 * Both arguments are required, otherwise IllegalArgumentException. With no changes at all, no
	 * proxy is looked up or created.
	 */
	public void addConfigurationChanges(ConfigurationHandle config, IFinalizedStateSelections finalizedSelections) throws TeamRepositoryException {
		if(config == null || finalizedSelections==null)
			throw new IllegalArgumentException();
		Collection<StateSelection> updatedSelections = finalizedSelections.getModifications();
		Collection<StateSelection> newSelections = finalizedSelections.getAdditions();
		Collection<StateSelection> deletedSelections = finalizedSelections.getDeletions();
		if(updatedSelections.isEmpty() && deletedSelections.isEmpty() && newSelections.isEmpty()) {
			return;
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		// Applied in a fixed order: deletions, then modifications, then additions.
		for(StateSelection ss : deletedSelections) {
			cp.deleteItem(ss);
		}
		for(StateSelection ss : updatedSelections) {
			cp.updateItem(ss);
		}
		for(StateSelection ss : newSelections) {
			cp.addItem(ss);
		}
	}

	/**
	 * isNew is read before super.delete so it reflects the item as it was before this call.
	 */
	public void delete(ConfigurationHandle handle) {
		boolean isNew = lookupNewItem(handle) != null;
		// Drops the cached proxy so later lookups in this context do not reuse its pending
		// selections.
		configurationProxies.remove(handle.getItemId());
		super.delete(handle);
		// Locks are checked only for configurations that existed before this context; a new one
		// has nothing to lock.
		if(!isNew) {
			checkLocks(handle);
		}
		addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
	}
	
	public SimpleItem fetchLatest(ISimpleItemHandle handle) throws TeamRepositoryException {
		if(handle instanceof ConfigurationHandle) {
			ConfigurationHandle configHandle = (ConfigurationHandle)handle;
			// Sends configuration handles to the typed overload, which builds the view from the
			// proxy instead of the generic path.
			return fetchLatest(configHandle);
		}
		return super.fetchLatest(handle);
	}
	
	public Baseline fetchLatest(IBaselineHandle baselineHandle) throws TeamRepositoryException {
		return (Baseline) super.fetchLatest(baselineHandle);
	}

	public BaselineSet fetchLatest(IBaselineSetHandle snapshotHandle) throws TeamRepositoryException {
		UUID itemId = snapshotHandle.getItemId();
		if (remoteBaselineSets.containsKey(itemId))
			return remoteBaselineSets.get(itemId);
		return (BaselineSet) super.fetchLatest(snapshotHandle);
	}
	
	
	public HistoryGraphNode fetchHistoryGraphNodeById(UUID id) throws TeamRepositoryException {
		final HistoryGraphNode node = newGraphNodesById.get(id);
		if (node != null)
			return node;
		return getScmMediator().fetchHistoryGraphNode(id);
	}	

	public HistoryGraphNode fetchHistoryGraphNode(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
		if (node != null)
			return node;
		return getScmMediator().fetchHistoryGraphNode(Collections.singletonList(hash)).get(0);
	}

	public HistoricEntry fetchHistoricEntry(ComponentEntry ce, long index) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntry(ce.getWorkspace().getItemId(),
				ce.getComponent().getItemId(), index);
	}

	public HistoricEntry fetchHistoricEntry(IWorkspaceHandle ws,
			IComponentHandle component, long index) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntry(ws.getItemId(),
				component.getItemId(), index);
	}
	
	public HistoricEntry fetchHistoricBasisEntry(ComponentEntry ce, long basisCount) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricBasisEntry(ce.getWorkspace().getItemId(),
				ce.getComponent().getItemId(), basisCount);
	}

	
	/**
	 * The result keeps the order and size of hashes. Nodes already in the context fill their slots
	 * first; the rest come from one batch fetch.
	 */
	public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> hashes) throws TeamRepositoryException {
		int size = hashes.size();
		List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(size);
		// Created only on the first miss, so no remote call is made when every hash is found in
		// the context.
		List<String> toBeFetched = null;
		for(String hash : hashes) {
			HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
			nodes.add(node);
			if(node == null) {
				if(toBeFetched == null)
					toBeFetched = new ArrayList<String>(size);
				toBeFetched.add(hash);
			}
		}
		if(toBeFetched != null) {
			List<HistoryGraphNode> fetchedNodes = getScmMediator().fetchHistoryGraphNode(toBeFetched);
			int index = 0;
			// Fills the empty slots in order, which assumes the mediator answers in the order of
			// toBeFetched. Example: hashes [a, b, c] with only b in context; fetched[0] goes to
			// slot 0 and fetched[1] to slot 2.
			for(int i = 0; i<size; i++) {
				if(nodes.get(i) == null) {
					nodes.set(i, fetchedNodes.get(index++));
				}
			}
		}
		return nodes;
	}
	
	public ChangeHistory fetchLatest(ChangeHistoryHandle handle) throws TeamRepositoryException {
		if (remoteEras.containsKey(handle.getItemId()))
			return remoteEras.get(handle.getItemId());
		return (ChangeHistory) super.fetchLatest(handle);
	}

	public ComponentEntry fetchLatest(ComponentEntryHandle handle) throws TeamRepositoryException {
		if (remoteEntries.containsKey(handle.getItemId()))
			return remoteEntries.get(handle.getItemId());
		return (ComponentEntry) super.fetchLatest(handle);
	}
	
	public ChangeSet fetchLatest(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (remoteChangeSets.containsKey(changeSetHandle.getItemId()))
			return remoteChangeSets.get(changeSetHandle.getItemId());
		return (ChangeSet) super.fetchLatest(changeSetHandle);
	}

	public Component fetchLatest(IComponentHandle handle) throws TeamRepositoryException {
		Component result =(Component)super.fetchLatest(handle);
		return result;
	}
	

	/**
	 * Returns a detached Configuration holding copies of the current selections, so edits to it do
	 * not reach the proxy's own objects.
	 */
	public Configuration fetchLatest(ConfigurationHandle config) throws TeamRepositoryException {
		Set<StateSelection> selections = fetchLatestSelections(config);
		Configuration pseudoWorkingCopy = ScmFactory.eINSTANCE.createConfiguration();
		pseudoWorkingCopy.setItemId(config.getItemId());
		ConfigurationProxy proxy = lookupConfigurationProxy(config);
		// Uses the proxy's state id when it has one, otherwise the stored primary's.
		if(proxy.getConfiguration().hasStateId())
			pseudoWorkingCopy.setStateId(proxy.getConfiguration().getStateId());
		else
			pseudoWorkingCopy.setStateId(scmMediator.retrieveConfigurationPrimary(config).getStateId());
		
		Collection<StateSelection> copies = EcoreUtil.copyAll(selections);
		pseudoWorkingCopy.getSelections().addAll(copies);
		return pseudoWorkingCopy;
	}

	public Workspace fetchLatest(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		if (remoteWorkspaces.containsKey(workspaceHandle.getItemId()))
			return remoteWorkspaces.get(workspaceHandle.getItemId());

		// The cast picks the ISimpleItemHandle overload rather than calling this method again.
		Workspace result = (Workspace) fetchLatest((ISimpleItemHandle) workspaceHandle);
		return result;
	}


	public Set<StateSelection> fetchLatestSelections(ConfigurationHandle config) throws TeamRepositoryException {
		IConfigurationProxy proxy = lookupConfigurationProxy(config);
		// Ordered by item id, so two selections for the same item keep only the first one added.
		Set<StateSelection> selections = new TreeSet<StateSelection>(ConfigurationUtils.stateSelectionItemIdComparator);		
		Iterator<StateSelection> iter = proxy.iterator(getScmMediator());
		while(iter.hasNext()) {
			StateSelection ss = iter.next();
			selections.add(ss);
		}		
		return selections;
	}
	
	/*
	 * selectionFlags bits: 0x1 items without parent, 0x2 the items themselves,
	 * 0x20 their ancestors (only together with 0x2), 0x4 children, 0x8 parents.
	 */
	public Map<UUID, StateSelection> retrieveStateSelections(
			ConfigurationHandle config, 
			Collection<IVersionableHandle> mainItemHandles,
			SelectionTable table,
			int selectionFlags
			)
		throws TeamRepositoryException
	{		
		// With no items and bit 0x1 unset there is nothing to select.
		if(mainItemHandles.isEmpty() && (selectionFlags&1)==0) {
			return Collections.emptyMap();
		}
		Collection<IVersionableHandle> toFetch = mainItemHandles;
		if(table!=null) {
			// Item ids already recorded in the table for these flags are skipped; they are not
			// fetched and are absent from the result.
			Map<UUID, IVersionableHandle> tableForItems = ConfigUtil.tableForItems(mainItemHandles);
			tableForItems.keySet().removeAll(table.getItemIds(selectionFlags));
			toFetch = tableForItems.values();
		}
		Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		if((selectionFlags&1)!=0) {
			List<StateSelection> selections = cp.getStateSelectionsForItemsWithoutParent(getScmMediator());
			for(StateSelection ss : selections) {
				results.put(ss.getItem().getItemId(), ss);
			}
		}
		// Both bits 0x2 and 0x20 must be set to take this branch; 0x20 alone throws below.
		if((selectionFlags&0x22) == 0x22) {
			cp.getStateSelectionsForItemsAndAncestors(toFetch, results, getScmMediator());
		}
		else if((selectionFlags&2)!=0) {
			cp.getStateSelectionsForItems(toFetch, results, getScmMediator());
		}
		else if((selectionFlags&0x20)!=0) {		
			throw new IllegalArgumentException("Implementation limitation : Cannot select ancestors without selecting items at this time.");			
		}		
		if((selectionFlags&4)!=0) {
			cp.getStateSelectionsForChildrenOfItems(toFetch, results, getScmMediator());
		}
		if((selectionFlags&8)!=0) {
			cp.getStateSelectionsForParentsOfItems(toFetch, results, getScmMediator());
		}		
		// Records what was fetched now so a later call with the same table and flags skips these
		// items.
		if(table!=null) {
			table.putAll(results, ConfigUtil.getItemIds(toFetch), selectionFlags);
		}
		return results;
	}
	
	/**
	 * Walks down one level at a time until a level has no children. Results are keyed by item id,
	 * so a repeated item keeps the last selection found.
	 */
	public Map<UUID, StateSelection> retrieveStateSelectionsForItemsAndDescendants(
			ConfigurationHandle config, 
			Collection<? extends VersionableHandle> itemHandles)
		throws TeamRepositoryException 
	{
		if(itemHandles.isEmpty()) {
			return Collections.emptyMap();
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		Map<UUID, StateSelection> result = new HashMap<UUID, StateSelection>();
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		result.putAll(forItems);
		while(!forItems.isEmpty()) {
			Map<UUID, StateSelection> children = new HashMap<UUID, StateSelection>();
			cp.getStateSelectionsForChildrenOfItems(getHandles(forItems), children, getScmMediator());
			result.putAll(children);
			forItems = children;
		}
		return result;		
	}
	
	/**
	 * Same level-by-level walk as above, but a false return from the visitor stops descent below
	 * that item, and nothing is collected.
	 */
	public void visitStateSelectionsForItemsAndDescendants(
			ConfigurationHandle config, 
			Collection<? extends VersionableHandle> itemHandles,
			StateSelectionVisitor visitor
			) 
		throws TeamRepositoryException 
	{
		if(itemHandles.isEmpty()) {
			return;
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		while(!forItems.isEmpty()) {
			List<IVersionableHandle> toVisit = new ArrayList<>();
			for(StateSelection ss : forItems.values()) {
				if(visitor.visit(ss)) {
					toVisit.add(getHandle(ss));
				}
			}
			Map<UUID, StateSelection> children = new HashMap<UUID, StateSelection>();
			// Skips the child lookup when no item at this level asked to be descended.
			if(!toVisit.isEmpty()) {
				cp.getStateSelectionsForChildrenOfItems(toVisit, children, getScmMediator());
			}
			forItems = children;
		}		
	}
	
	/**
	 * Builds a new handle from the item type and id with a null state id, so child lookups go by
	 * item id only.
	 */
	private IVersionableHandle getHandle(StateSelection ss) {
		IVersionableHandle item = ss.getItem();
		return (VersionableHandle)item.getItemType().createItemHandle(item.getItemId(), null);
	}
	
	private Collection<IVersionableHandle> getHandles(Map<UUID, StateSelection> forItems) {
		Collection<IVersionableHandle> result = new ArrayList<>(forItems.size());
		for(StateSelection ss : forItems.values()) {
			result.add(getHandle(ss));
		}
		return result;
	}

	public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		return new HistoryGraphNodeIterator(hash);		
	}
	
}
