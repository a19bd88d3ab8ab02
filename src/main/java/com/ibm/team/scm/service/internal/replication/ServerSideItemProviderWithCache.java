/*
 * Wraps another ItemProvider and answers single-item fetches from a shared map before delegating
 * to it. For a contributor handle, fetchItem builds a map from contributor identity ids to the ids
 * of cached contributor records, once, and then makes an IContributor from the matching record.
 * Any other handle is looked up in the map by its ItemId key. On a miss, a contributor identity is
 * resolved through the contributor service to a record, which is fetched through the wrapped
 * provider and converted the same way; any other handle goes straight to the wrapped provider. All
 * other methods delegate unchanged.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.utils.ServerSideItemProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ServerSideItemProviderWithCache implements ItemProvider {

	private final ItemProvider wrappedProvider;
	/**
	 * Map supplied by the caller and only read here, never written. Lookups use ItemId keys, and
	 * some of its values are IContributorRecord instances, which feed the identity map.
	 */
	private final HashMap<Object,Object> cache;
	/**
	 * Null until the first contributor lookup. It is then built once and reused, so it reflects
	 * the cache contents at the moment it was built.
	 */
	private HashMap<UUID, UUID> contributorMap;
	/**
	 * Consulted only when a contributor handle misses the cache, to find the record that owns the
	 * identity.
	 */
	private final IContributorService cSvc;

	public ServerSideItemProviderWithCache(ItemProvider itemProvider, HashMap<Object, Object> cacheMap, IContributorService cSvc)
	{
		super();
		wrappedProvider = itemProvider;
		cache = cacheMap;
		this.cSvc = cSvc;
	}

	/**
	 * Maps each identity id listed by a cached record to that record's item id. For example,
	 * record R with identities A and B yields A→R and B→R. If two records list the same identity,
	 * the record visited later replaces the earlier entry through HashMap.put.
	 */
	private void buildContributorMap() 
	{
		// The null check makes the scan over all cache values happen only on the first call.
		if (contributorMap == null)
		{
			contributorMap = new HashMap<UUID, UUID>();
			Collection<Object> values = cache.values();
			Iterator<Object> objIt = values.iterator();
			while (objIt.hasNext())
			{
				Object o = objIt.next();
				if (o instanceof IContributorRecord)
				{
					IContributorRecord r = (IContributorRecord) o;
					UUID itemId = r.getItemId();
					Collection<IContributorIdentity> identities = r.getIdentities();
					Iterator<IContributorIdentity> idIt = identities.iterator();
					while (idIt.hasNext())
					{
						IContributorIdentity contributorIdentity = idIt.next();
						contributorMap.put(contributorIdentity.getId(), itemId);
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns null on a miss. A contributor handle goes from identity id to record id, then to the
	 * cached record, then to a newly built Contributor. Any other handle is a direct map lookup.
	 */
	private IItem getCachedItem(IItemHandle handle)
	{
		if (handle instanceof IContributorHandle)
		{
			buildContributorMap();
			UUID cId = ((IContributorHandle)handle).getItemId();
			UUID record = contributorMap.get(cId);

			if (record != null)
			{
				// The key combines the contributor-record item type with the mapped record id. The
				// value found is cast to ContributorRecord.
				ContributorRecord cr = (ContributorRecord) cache.get(new ItemId( IContributorRecord.ITEM_TYPE, record));
				return getContributorForRecord(cr, cId);
			}
			else
				return null;
			
		}
		else
		{
			// The ItemId built from the handle is the key, and the stored value is cast to IItem.
			return (IItem) cache.get(ItemId.create(handle));
		}
	}
	
	/**
	 * Builds a new Contributor on each call by copying fields from the record. The item id is set
	 * to the requested identity rather than to the record's id, so the result carries the id the
	 * caller asked for. Only the first user id is copied, and an empty string is used when the
	 * record has none.
	 */
	private static IContributor getContributorForRecord(ContributorRecord cr, UUID identity) {
		Contributor c = RepositoryFactory.eINSTANCE.createContributor();
		c.setArchived(cr.isArchived());
		c.setContextId(cr.getContextId());
		c.setDetails(cr.getDetails());
		c.setEmailAddress(cr.getEmailAddress());
		c.setItemId(identity);
		c.setModified(cr.getModified());
		c.setModifiedBy(cr.getModifiedBy());
		c.setName(cr.getName());
		List userIds = cr.getUserIds();
		if (!userIds.isEmpty())
			c.setUserId(((ContributorUserId)userIds.get(0)).getUserId());
		else
			c.setUserId("");
		return c;
	}

	/**
	 * Cache first, then the contributor service or the wrapped provider. The cast to IManagedItem
	 * holds for cached hits and for built contributors alike.
	 */
	public IManagedItem fetchItem(IManagedItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
		IItem item = getCachedItem(handle);
		if (item != null)
			return (IManagedItem) item;

		if (handle instanceof IContributorHandle)
		{
			UUID cId = ((IContributorHandle)handle).getItemId();
			// The handle's item id is treated as a contributor identity. If the service finds no
			// owning record, ItemNotFoundException is thrown for the original handle.
			IContributorRecordHandle crh = cSvc.fetchContributorRecordByIdentity(IContributorIdentity.FACTORY.create(cId));
			if (crh == null) {
				throw new ItemNotFoundException(handle);
			} else {
				// The fetched record goes through the same conversion as the cached path, so
				// callers get a Contributor keyed by the identity either way. Neither the record
				// nor the built contributor is added to the cache.
				ContributorRecord cr = (ContributorRecord) wrappedProvider.fetchItem(crh, monitor);
				return getContributorForRecord(cr, cId);
			}
		}
		else
		{
			return wrappedProvider.fetchItem(handle, monitor);
		}
	}

	/**
	 * Batch fetches skip the cache entirely; only fetchItem consults it.
	 */
	public List<IManagedItem> fetchItems(List<? extends IManagedItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchItems(handles, monitor);
	}

	public List<IAuditable> fetchStates(List<? extends IAuditableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchStates(handles, monitor);
	}

	public List<VRecord> fetchVersionables(List<? extends IVersionableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchVersionables(handles, monitor);
	}

	public Collection<StateSelection> fetchStateSelections(ConfigurationHandle configuration, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchStateSelections(configuration, monitor);
	}

	public Collection<ComponentEntry> fetchComponentEntriesFor(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchComponentEntriesFor(workspace, monitor);
	}

	public List<IAuditableHandle> getComponentOwners(List<IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.getComponentOwners(components, monitor);
	}

	public ConfigurationHandle getConfiguration(ChangeHistoryHandle chh, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.getConfiguration(chh, monitor);
	}

	public ConfigurationHandle getConfiguration(ComponentEntryHandle entry, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.getConfiguration(entry, monitor);
	}

	public IContributor getLoggedInContributor() throws TeamRepositoryException {
		return wrappedProvider.getLoggedInContributor();
	}

	public String getRepositoryURI() {
		return wrappedProvider.getRepositoryURI();
	}

	public int maxItemsPerRequest() {
		return wrappedProvider.maxItemsPerRequest();
	}

	public int maxStatesPerRequest() {
		return wrappedProvider.maxStatesPerRequest();
	}

	public int maxVersionablesPerRequest() {
		return wrappedProvider.maxVersionablesPerRequest();
	}

	public ComponentOwnerHandle getOwnerRecord(Component component, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.getOwnerRecord(component, monitor);
	}

	/**
	 * Requires the wrapped provider to be a ServerSideItemProvider, otherwise this cast throws
	 * ClassCastException. The same holds for isRemote.
	 */
	public <T> T getService(Class<T> clazz) {
		return ((ServerSideItemProvider)wrappedProvider).getService(clazz);
	}

	public boolean isRemote(IManagedItem item) {
		return ((ServerSideItemProvider)wrappedProvider).isRemote(item);
	}

	public List<IAuditableHandle> fetchAllStateHandles(IAuditableHandle auditable, IProgressMonitor monitor) throws TeamRepositoryException {
		return wrappedProvider.fetchAllStateHandles(auditable, monitor);
	}
	
	

}
