package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.CustomAttributeHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.HierarchyBaselineHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel;
import com.ibm.team.scm.common.internal.query.BaseHierarchyBaselineQueryModel;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.Assert;

/**
 * Transaction context for handling SCM service requests.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
    private final IRdbRepositoryDataMediator txMediator;

    /**
     * The set of items for which we have locked the corresponding rows.
     */
    private final Set<String> lockedItems = new HashSet<String>();
    
    private final Map<UUID, IVersionableIdentifier> versionIds;
    
    private final Map<UUID, ICustomAttribute> customAttributes;
    
    private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
    
    private final Map<UUID, Map<UUID, IVersionableIdentifier>> stateIds;
    
    private final String VERSION_IDENTIFIERS_ITEM_ID_COL;
    private final String VERSION_IDENTIFIERS_REPOSITORY_ID_COL;
    private final String VERSION_IDENTIFIERS_TABLE;
    private final boolean needsIsolationLevelChangeForLocking;
    private final boolean needsLockStatementToLock;
    private final boolean lockingPerTable;
    
    private final IAbstractScmService serviceCalled;
    


    /**
     * Locks the version_identifiers rows for the specified versionable handles. Items already locked in this
     * transaction are skipped; the rows are locked in batches of at most the maximum number of parameters
     * allowed in an in clause.
     * 
     * @param versionables the list of versionables representing items for which rows should be locked in the version_identifiers table
     * @throws TeamRepositoryException if the acquiring of the locks fails; a lock timeout exception if the failure is retryable
     */
    public <T extends IVersionableHandle> void lockVersionIdentifierRows(Collection<T> versionables) throws TeamRepositoryException {
        Assert.isNotNull(versionables);
        // we don't need to re-lock the same items we have already
        // locked in this transaction
        if (!lockedItems.isEmpty()) {
            List<T> toLock = new ArrayList<T> (versionables.size());             
            for (T versionable : versionables) {
                if (!lockedItems.contains(versionable.getItemId().getUuidValue())) {
                    toLock.add(versionable);
                }
            }
            // Only the local variable is replaced, so the caller's collection is not modified.
            versionables = toLock;                       
        }

        if (versionables.isEmpty()) {
            // we already have locks on all the versionables
            return;
        }
        
        StringBuilder lockVersionIdentifiersPreStm = new StringBuilder("select w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL);
        lockVersionIdentifiersPreStm.append(" from ").append(VERSION_IDENTIFIERS_TABLE).append(" w ");
        // The table hint must sit between the table alias and the where clause. That is why it is
        // added here rather than after the in list.
        if (lockingPerTable) {
            lockVersionIdentifiersPreStm.append("WITH (UPDLOCK, ROWLOCK) ");
        }
        lockVersionIdentifiersPreStm.append("where ").append(VERSION_IDENTIFIERS_REPOSITORY_ID_COL).append(" = ? and").append(" w.").append(
                VERSION_IDENTIFIERS_ITEM_ID_COL).append(" in (?");
        
        
        List<T> sortedVersionables = new LinkedList<T>(versionables);
        int maxParmForInOperation= service(IScmQueryService.class).getMaxParmForInOperation();
        
        // it is possible we have more versionables than can fit
        // in an in clause
        if (sortedVersionables.size()>maxParmForInOperation) {         
            // this will allow us to process the handles in order
            // read and therefore lock rows in order of the table
            Collections.sort(sortedVersionables, new Comparator<T>() {
    
                public int compare(T arg0, T arg1) {
                    return arg0.getItemId().compareTo(arg1.getItemId());
                }
                
            });
        }
        List<T> lockVersionables;
        int startIndex = 0;
        while (startIndex < sortedVersionables.size()) {
            StringBuilder lockVersionIdentifiers = new StringBuilder(lockVersionIdentifiersPreStm);

            // Full batches take exactly maxParmForInOperation ids and the remainder goes last. For
            // example, 2500 ids with a maximum of 1000 give batches of 1000, 1000 and 500. When
            // the remainder equals the maximum, the else branch takes it and the loop still ends.
            if (sortedVersionables.size()-startIndex<maxParmForInOperation) {
                lockVersionables = sortedVersionables.subList(startIndex, sortedVersionables.size());
                startIndex=sortedVersionables.size();
            } else {
                lockVersionables = sortedVersionables.subList(startIndex, startIndex+maxParmForInOperation);
                startIndex+=maxParmForInOperation;
            }

            // The pre-statement already ends with "in (?", so this appends one ", ?" for each
            // further id. A batch of 1 adds nothing, and a batch of 3 gives "in (?, ?, ?)". A
            // batch is never empty because the while condition keeps startIndex below the list
            // size.
            for (int i = lockVersionables.size() - 1; i != 0; --i) {
                lockVersionIdentifiers.append(", ?");
            }

            lockVersionIdentifiers.append(")");
            
            // Without the per-table hint, locking comes from a trailing "for update" clause. "with
            // rs" is added only when the isolation level must change. The keep-update-locks clause
            // is added only when both of those flags are set.
            if (!lockingPerTable) {
                lockVersionIdentifiers.append(" for update of ").append(VERSION_IDENTIFIERS_ITEM_ID_COL);
                if (needsIsolationLevelChangeForLocking) {
                    lockVersionIdentifiers.append(" with rs");
                    if (needsLockStatementToLock) {
                        lockVersionIdentifiers.append(" use and keep update locks");
                    }
                }
            }
        

            try {
                Connection conn = txMediator.getTxConnection();
    
                PreparedStatement stmt = conn.prepareStatement(lockVersionIdentifiers.toString());
                try {
                    int i = 1;
                    IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
                    UUID repositoryId= itemService.getRepositoryRoot().getItemId();
                    // Parameter 1 is the repository id, matching "= ? and". The item ids fill
                    // parameters 2 onward, in batch order.
                    stmt.setString(i++, repositoryId.getUuidValue());
                    for (IVersionableHandle v : lockVersionables) {
                        String id = v.getItemId().getUuidValue();
                        stmt.setString(i++, id);
                    }
    
                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);                    
                            // Only ids the query actually returned are recorded. A versionable
                            // with no row in the table is not marked as locked, so a later call
                            // queries it again.
                            lockedItems.add(id);
                        }
                        // Closing and nulling here leaves the finally block to close the result
                        // set only when an exception is already propagating. A failure during that
                        // close is logged so it does not replace the original exception.
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException e) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                        	serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                        }
                    }
                }
            } catch (SQLException e) {
            	// The failing SQL and its item ids go into the message. The opening quote is in
            	// the message prefix and the closing quote is added here. Batches locked before
            	// the failure stay locked and stay recorded in lockedItems.
            	serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                lockVersionIdentifiers.append("\" parameters [");
                boolean first = true;
                for (IVersionableHandle v : lockVersionables) {
                    String id = v.getItemId().getUuidValue();
                    if (first) {
                        first = false;
                    } else {
                        lockVersionIdentifiers.append(", ");
                    }
                    lockVersionIdentifiers.append(id);
                }
                lockVersionIdentifiers.append("]");
    
                InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + lockVersionIdentifiers.toString(), e);
                // A retryable SQL error becomes a lock timeout exception. Any other SQL error is
                // thrown as the internal exception.
                if (txMediator.getProvider().isRetryable(e)) {
                    throw createLockTimeoutException(ex);
                }
                throw ex;
            }
        }
    }

    /**
     * Assigns the version id to the item state and records the mapping in this transaction.
     */
    public void assignVersionIdentifier(UUID itemId, UUID itemStateId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(itemStateId);
        Assert.isNotNull(versionId);

        IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
        UUID repositoryId= itemService.getRepositoryRoot().getItemId();
        getScmMediator().assignVersionIdentifier(itemId, itemStateId, versionId, repositoryId, false, false);

        // remember the mapping between states and version ids in this transaction
        // so that later lookups in this transaction see the new version id

        IVersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionId, repositoryId);
        // The same identifier is stored twice: by state id in versionIds, and under item then
        // state in stateIds. Both maps must be updated together, or the lookups by state and by
        // item would disagree.
        versionIds.put(itemStateId, identifier);
        
        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers == null) {
            identifiers = new HashMap<UUID, IVersionableIdentifier>();
            stateIds.put(itemId, identifiers);
        }
        identifiers.put(itemStateId, identifier);
    }

    /**
     * @see IScmDataMediator#getVersionableIdentifier(UUID)
     */
    public IVersionableIdentifier getVersionableIdentifier(UUID itemStateId) throws TeamRepositoryException {
        Assert.isNotNull(itemStateId);
        IVersionableIdentifier versionId = versionIds.get(itemStateId);
        if (versionId != null) {
            return versionId;
        }

        // The store is consulted only when no version id was assigned to this state in the current
        // transaction.
        return getScmMediator().getVersionableIdentifier(itemStateId);
    }

    /**
     * Returns the collection of version ids of the specified items.
     * <p>
     * The result is an array of {@link IVersionableIdentifier}, one for each item state.
     * <p>
     * If an item state does not have a version id assigned, null will be set.
     * <p>
     * Fails an assertion if any of the item states is null.
     * 
     * @param itemStateIds the item states to look up
     * @return the collection of version ids of the specified items
     * @throws TeamRepositoryException in case of error
     */
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] itemStateIds) throws TeamRepositoryException {
        Assert.isNotNull(itemStateIds); 
        for (UUID itemStateId : itemStateIds) {
            Assert.isNotNull(itemStateId);
        }
      
        // The result array is indexed like itemStateIds. Values from the store win, and
        // transaction values only fill slots the store left null.
        IVersionableIdentifier[] identifiers = getScmMediator().getVersionableIdentifiers(itemStateIds);
        // for identifiers that are still null (not committed)
        // use the transaction changes
        for (int i =0; i<identifiers.length; i++) {
            if (identifiers[i]==null) {
                // if not found, will be simply null
                identifiers[i] = versionIds.get(itemStateIds[i]);
            }
        }
        
        return identifiers;
    }

    /**
     * @see IScmDataMediator#getState(UUID, String, UUID)
     */
    public UUID getState(UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        Assert.isNotNull(repositoryId);
        Map<UUID, IVersionableIdentifier> map = stateIds.get(itemId);
        if (map != null) {
            // If several states in this transaction match, which one is returned depends on map
            // iteration order. The store is queried only when none match.
            for (Map.Entry<UUID, IVersionableIdentifier> entry : map.entrySet()) {
                UUID state = entry.getKey();
                IVersionableIdentifier identifier = map.get(state);
                if (versionId.equals(identifier.getShortVersionId()) && repositoryId.equals(identifier.getLongVersionId())) {
                    return state;
                }
            }
        }

        return getScmMediator().getState(itemId, versionId, repositoryId);
    }

    /**
     * @see IScmDataMediator#getStates(UUID, String)
     */
    public UUID[] getStates(UUID itemId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        // A set is used so that a state found both in this transaction and in the store is
        // reported once. The order of the returned array is not defined.
        Set<UUID> result = new HashSet<UUID>();
        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers != null) {
            for (Map.Entry<UUID, IVersionableIdentifier> entry : identifiers.entrySet()) {
                UUID state = entry.getKey();
                IVersionableIdentifier identifier = identifiers.get(state);
                if (versionId.equals(identifier.getShortVersionId())) {
                    result.add(state);
                }
            }
        }

        for (UUID uuid : getScmMediator().getStates(itemId, versionId)) {
            result.add(uuid);
        }

        return result.toArray(new UUID[result.size()]);
    }

    /**
     * @see IScmDataMediator#getLargestVersionNumber(UUID, UUID)
     */
    public int getLargestVersionNumber(UUID itemId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
        int result = getScmMediator().getLargestVersionNumber(itemId, itemService.getRepositoryRoot().getItemId());

        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers != null) {
            for (IVersionableIdentifier identifier : identifiers.values()) {
                // Short version ids are parsed as decimal integers, so a non-numeric one throws
                // NumberFormatException. The result is the larger of the store's maximum and this
                // transaction's maximum.
                int version = Integer.parseInt(identifier.getShortVersionId());
                if (result < version) {
                    result = version;
                }
            }
        }

        return result;
    }

    /**
     * Returns the {@link CustomAttribute} already created in this transaction for the versionable's state, or
     * creates a new and empty one with the specified versionable as the owning versionable.
     */
    public CustomAttribute createCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);
        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        // Repeated calls for the same state in this transaction return the same object. An
        // attribute already in the store is not looked at here.
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

        ca = ScmFactory.eINSTANCE.createCustomAttribute();
        initAndAddNewItem(ca);
        ca.setVersionableStateId(vsuid);
        ca.setVersionableHandle(versionableHandle);

        customAttributes.put(vsuid, ca);

        return ca;
    }

    /**
     * Returns the custom attribute of the versionable's state from this transaction or the db store, or null if none exists.
     */
    public CustomAttribute getCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);
        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

        // query the db store
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel m = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.versionableStateId()._eq(q.newUUIDArg()));

        q.setResultLimit(2048);

        // Only the first handle found is fetched, and the store result is not added to
        // customAttributes.
        List<CustomAttributeHandle> items = QueryUtils.queryItemHandles(this, q, new Object[] {vsuid});
        if (items != null && items.size() >= 1) {
            ca = (CustomAttribute) fetchLatest((IAuditableHandle) items.get(0));
        } else {
            ca = null;
        }

        return ca;
    }

    /**
     * Creates and returns a new {@link HierarchyBaseline} with the specified baseline as parent and the given children.
     * Fails if one already exists for the baseline.
     */
    public HierarchyBaseline createHierarchyBaseline(IBaselineHandle baseline, List<IBaselineHandle> children) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        Assert.isNotNull(children);
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);

        // This checks both this transaction and the store, so a second hierarchy baseline for the
        // same parent fails.
        HierarchyBaseline hierarchyBaseline = getHierarchyBaseline(baseline);
        if (hierarchyBaseline != null) {
            // an object already exists
            throw new TeamRepositoryException("Internal error: object already exists");
        }

        hierarchyBaseline = ScmFactory.eINSTANCE.createHierarchyBaseline();
        initAndAddNewItem(hierarchyBaseline);
        hierarchyBaseline.setParent(baseline);
        hierarchyBaseline.getChildren().addAll(children);

        // The map is keyed by the parent baseline's item id, the same key getHierarchyBaseline
        // reads.
        hierarchyBaselines.put(baselineUuid, hierarchyBaseline);

        return hierarchyBaseline;
    }

    /**
     * Returns the hierarchy baseline of the baseline from this transaction or the db store, or null if none exists.
     */
    public HierarchyBaseline getHierarchyBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);

        HierarchyBaseline hierarchyBaseline = (HierarchyBaseline) hierarchyBaselines.get(baselineUuid);
        if (hierarchyBaseline != null) {
            return hierarchyBaseline;
        }

        // query the db store
        BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel m = BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.parent()._eq(baseline));

        // No query arguments are needed because the baseline handle is bound directly in the
        // filter.
        List<HierarchyBaselineHandle> items = QueryUtils.queryItemHandles(this, q, new Object[0]);
        if (items != null && items.size() >= 1) {
            hierarchyBaseline = (HierarchyBaseline) fetchLatest((ISimpleItemHandle) items.get(0));
        } else {
            hierarchyBaseline = null;
        }

        return hierarchyBaseline;
    }

    /**
     * preStatement must end just before the in list and postStatement follows its closing
     * parenthesis. The query's first column must be the item id as a UUID string. The batch size
     * must be positive.
     */
    private abstract class LockingHandler<T extends IItemHandle> {
        private final String preStatement;
        private final String postStatement;
        private final int maxBatchSize;

        public LockingHandler(String preStatement, String postStatement, int batchSize) {
            this.preStatement = preStatement;
            this.postStatement = postStatement;
            this.maxBatchSize = batchSize;
        }

        protected abstract T createHandle(UUID id);

        public void lock(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            // Null or empty input issues no statement.
            if (handles == null || handles.isEmpty()) {
                return;
            }
            
            // Unlike lockVersionIdentifierRows, batches follow the collection's iteration order
            // without sorting. For example, 2500 handles with a batch size of 1000 give the ranges
            // [0,1000), [1000,2000) and [2000,2500).
            if (handles.size() > maxBatchSize) {
                List<T> list = new ArrayList<T>(handles);
                for (int i = 0; i < handles.size(); i += maxBatchSize) {
                    if ((i + maxBatchSize) < handles.size()) {
                        lockBatch(txMediator, list.subList(i, i + maxBatchSize), locksReceived);
                    } else {
                        lockBatch(txMediator, list.subList(i, list.size()), locksReceived);
                    }
                }
            } else {
                lockBatch(txMediator, handles, locksReceived);
            }
        }

        private void lockBatch(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws
                TeamRepositoryException {
            StringBuilder stmtQuery = new StringBuilder(preStatement);
            stmtQuery.append("(?");
            // The loop starts at 1 because "(?" already holds the first placeholder.
            for (int i = 1; i < handles.size(); ++i) {
                stmtQuery.append(", ?");
            }
            stmtQuery.append(")");
            stmtQuery.append(postStatement);

            try {
                Connection conn = txMediator.getTxConnection();

                PreparedStatement stmt = conn.prepareStatement(stmtQuery.toString());
                try {
                    int i = 1;
                    for (IItemHandle handle : handles) {
                        stmt.setString(i++, handle.getItemId().getUuidValue());
                    }

                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            lockedItems.add(id);
                            // locksReceived may be null. Only ids the query returned are added to
                            // it, so callers can tell which handles were actually locked.
                            if (locksReceived != null) {
                                locksReceived.add(createHandle(UUID.valueOf(id)));
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException e) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                        }
                    }
                }
            } catch (SQLException e) {
                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                stmtQuery.append("\" parameters [");
                boolean first = true;
                for (IItemHandle handle : handles) {
                    String id = handle.getItemId().getUuidValue();
                    if (first) {
                        first = false;
                    } else {
                        stmtQuery.append(", ");
                    }
                    stmtQuery.append(id);
                }
                stmtQuery.append("]");

                // Retryable SQL errors become a lock timeout exception. Batches completed before
                // the failure keep their locks.
                InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + stmtQuery.toString(), e);
                if (txMediator.getProvider().isRetryable(e)) {
                    throw createLockTimeoutException(ex);
                }
                throw ex;
            }
        }
    }
}
