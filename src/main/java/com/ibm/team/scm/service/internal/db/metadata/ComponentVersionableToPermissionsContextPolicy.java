/*
 * Cache policy that finds the permission context for a versionable within a component by querying
 * permission records through the context's helper and connection. Keys serve unchanged as internal
 * keys. A single lookup uses the first record returned. A batch lookup groups keys by component,
 * so each component needs one query, and items whose records name the same context UUID share one
 * provider object. Pairs without a record map to a shared public provider, never to null.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;
import com.ibm.team.scm.service.internal.db.metadata.permissions.VersionablePermissionsHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComponentVersionableToPermissionsContextPolicy extends ScmPolicy<ComponentVersionablePair,ComponentVersionablePair,IPermissionContextProvider,VersionablePermissionsCacheContext> implements TransactionalCache.Policy<ComponentVersionablePair,ComponentVersionablePair,IPermissionContextProvider,VersionablePermissionsCacheContext, Long> {

    /**
     * Shared provider returned for items that have no permission record; the permissions
     * serializer also turns an empty byte array back into this instance.
     */
    public static final IPermissionContextProvider PUBLIC_PERMISSIONS = IPermissionContextProvider.FACTORY.createClear();
    
    public ComponentVersionableToPermissionsContextPolicy(ICounterService counterService, String cacheName) {
        super(counterService, cacheName);
    }

    /**
     * The external key already serves as the cache key, so it is returned unchanged.
     */
    public ComponentVersionablePair toInternalKey(ComponentVersionablePair key) {
        return key;
    }
    
    public IPermissionContextProvider computeValue(ComponentVersionablePair key, VersionablePermissionsCacheContext context) throws TeamRepositoryException {
        IVersionablePermissionsReport[] queryForRecords = context.helper.queryForRecords(context.connection, key.componentId, new UUID[]{key.versionableId});
        // If no record is found, the public provider is returned; if several come back, only the
        // first record's context is used.
        if (queryForRecords.length == 0)
            return PUBLIC_PERMISSIONS;
        return queryForRecords[0].getContext();
    }

    public void computeValues(Collection<ComponentVersionablePair> keys, VersionablePermissionsCacheContext context, TransactionalCache.ComputeCallback<ComponentVersionablePair, IPermissionContextProvider> callback) throws TeamRepositoryException {
        // Groups versionable IDs by component; the set removes duplicate keys, so each item is
        // queried once per component.
        Map<UUID,Set<UUID>> componentToItemIds = new HashMap<UUID,Set<UUID>>();
        for (ComponentVersionablePair pair : keys) {
            Set<UUID> itemIds = componentToItemIds.get(pair.componentId);
            if (itemIds == null) {
                itemIds = new HashSet<UUID>();
                componentToItemIds.put(pair.componentId, itemIds);
            }
            itemIds.add(pair.versionableId);
        }
        // Shared by every component in this call, so all items whose records name the same context
        // UUID get the same provider instance.
        final Map<UUID, IPermissionContextProvider> providerMap = new HashMap<UUID,IPermissionContextProvider>();
        for (Map.Entry<UUID,Set<UUID>> entry : componentToItemIds.entrySet()) {
            // Per-component map from item to provider; the visitor fills it during the query, and
            // the loop below reads it.
            final Map<UUID,IPermissionContextProvider> itemToProviderMap = new HashMap<UUID,IPermissionContextProvider>();
            UUID[] itemIds = entry.getValue().toArray(new UUID[entry.getValue().size()]);
            context.helper.queryForRecords(context.connection, entry.getKey(), itemIds, new VersionablePermissionsHelper.IPermissionRecordVisitor() {
                
                public void visit(UUID comp, UUID item, UUID context, int contextType) {
                    // Reuses the provider already built for this context UUID and creates one only
                    // the first time that UUID is seen.
                    IPermissionContextProvider provider = providerMap.get(context);
                    if (provider == null) {
                        provider = VersionablePermissionsHelper.createPermissionContextProvider(context, contextType);
                        providerMap.put(context, provider);
                    }
                    // If an item is visited more than once, put keeps the provider from the last
                    // visit.
                    itemToProviderMap.put(item, provider);   
                }
            });
            // Each requested item of the component is reported, including items the visitor never
            // saw, so the callback gets a value for every distinct key.
            for (UUID uuid : itemIds) {
                IPermissionContextProvider pc = itemToProviderMap.get(uuid);
                if (pc == null)
                    pc = PUBLIC_PERMISSIONS;
                 callback.put(new ComponentVersionablePair(entry.getKey(),uuid), pc);
            }
        }
    }

}
