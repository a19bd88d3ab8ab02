package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.query.BaseSuspendedQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class SuspendUtils {
	/**
	 * Fetch the set of suspended records from the database.
	 */
	public static Collection<Suspended> getSuspendedSet(IContributorHandle contributor, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Merges stored suspended records with those added or deleted in the current transaction.
        ItemType suspendedType = ItemUtil.itemTypeFor( ScmPackage.eINSTANCE.getSuspended() );
		Map<UUID, SuspendedHandle> pending = 
			(Map<UUID, SuspendedHandle>) rtc.getModifiedItems(suspendedType);

		List<SuspendedHandle> result = rtc.getScmMediator().getSuspendedSet(contributor, 
				new PendingChangesCollector<SuspendedHandle>(suspendedType, 
						pending, Collections.EMPTY_MAP));
		Set<UUID> asSet = ConfigUtil.getItemIds(result);

		Map<UUID, ? extends IItemHandle> modifiedInContext = rtc.getItemsModifiedInContext(suspendedType);

		for ( Map.Entry<UUID, ? extends IItemHandle> entry : modifiedInContext.entrySet() ) {
			UUID itemId = entry.getKey();
			IItemHandle h = entry.getValue();
			
			// A null value marks a record deleted in this context.
			if ( h != null ) {
				Suspended e = (Suspended) h; 
				// make sure its contributor is the expected one
				if ( !asSet.contains(itemId)  &&  e.getContributor().sameItemId(contributor) ) {
					result.add( (SuspendedHandle) e.getItemHandle() );
					asSet.add(itemId);
				}
			} else {
				// Dropping the id here makes the later filter remove the deleted record from the
				// result.
				asSet.remove(itemId);
			}
		}

		// filter out any records that were deleted in this context
		ListIterator<SuspendedHandle> li = result.listIterator();
		while ( li.hasNext() ) {
			SuspendedHandle next = li.next();
			// Records added above are put in asSet, so this filter keeps them along with the
			// stored records that were not deleted.
			if ( ! asSet.contains( next.getItemId() ) ) {
				li.remove();
			}
		}

		// Returns an empty list without fetching when nothing is left.
		if ( result.isEmpty() ) {
			return Collections.emptyList();
		}
		
		return FetchUtil.fetchAllLatest((List) result, rtc);
	}

	/**
	 * Collects this contributor's suspended change set states, giving in-transaction modifications
	 * precedence over stored rows and keeping only those in readable components.
	 */
	public static Collection<IChangeSetHandle> getSuspendedStates(IContributorHandle contributor, ScmTransactionContext rtc) throws TeamRepositoryException {
	    List<IChangeSetHandle> results = new ArrayList<IChangeSetHandle>();

	    ItemType suspendedType = ItemUtil.itemTypeFor( ScmPackage.eINSTANCE.getSuspended() );
	    ItemType changeSetType = ItemUtil.itemTypeFor( ScmPackage.eINSTANCE.getChangeSet() );
	    Map<UUID, IChangeSetHandle> modifiedChangeSets = 
	            (Map<UUID, IChangeSetHandle>) rtc.getModifiedItems(changeSetType);
	    Map<UUID, SuspendedHandle> modifiedSuspended = 
	            (Map<UUID, SuspendedHandle>) rtc.getModifiedItems(suspendedType);
	    Set<UUID> removed = new HashSet();
	    for (Map.Entry<UUID, SuspendedHandle> entry : modifiedSuspended.entrySet()) {
	        // A null value means the suspended record was deleted in this transaction; its stored
	        // row is skipped later.
	        if (entry.getValue() == null) {
	            removed.add(entry.getKey());
	        } else {
	            IChangeSetHandle csHandle = ((Suspended) entry.getValue()).getChangeSet();
	            if (csHandle.hasFullState()) {
	                results.add((IChangeSetHandle) csHandle.getFullState().getStateHandle());
	            } else {
	                // Without a full state on the handle, a full-state modified change set from
	                // this transaction is used instead.
	                if (modifiedChangeSets.containsKey(csHandle.getItemId())) {
	                    IChangeSetHandle modified = modifiedChangeSets.get(csHandle.getItemId());
	                    if (modified.hasFullState()) {
	                        results.add((IChangeSetHandle) modified.getFullState().getStateHandle());
	                    }
	                }
	            }
	        }
	    }
	    
	    // Get the suspended states for the given contributor
	    BaseSuspendedQueryModel.SuspendedQueryModel QUERY_MODEL = 
	            BaseSuspendedQueryModel.SuspendedQueryModel.ROOT;
	    IDataQuery query = IDataQuery.FACTORY.newInstance(QUERY_MODEL);
	    ISelectionElement e[] = new ISelectionElement[] {
	            QUERY_MODEL.itemId(),
	            QUERY_MODEL.changeSet().itemId(),
	            QUERY_MODEL.changeSet().stateId(),
	            QUERY_MODEL.changeSet().component().itemId()
	        };
	    query.select(e);
	    query.filter(QUERY_MODEL.contributor()._eq(query.newItemHandleArg()));
	    Object queryParameter[] = new Object[] {
	            contributor,
	        };

	    Map<UUID, List<IChangeSetHandle>> componentToCS = new HashMap();
	    IServerQueryService qsvc = rtc.service(IServerQueryService.class);
        IDataQueryResult queryResult = qsvc.queryData(query, queryParameter);

        try {
            while (queryResult.hasNext()) {
                IDataRow row = queryResult.nextDataRow();

                UUID suspendId = UUID.valueOf(row.getString(0));
                UUID changeId = UUID.valueOf(row.getString(1));
                UUID stateId = UUID.valueOf(row.getString(2));
                UUID componentId = UUID.valueOf(row.getString(3));
                // A change set modified in this transaction is added directly, without a component
                // read check.
                if (!removed.contains(suspendId)) {
                    if (modifiedChangeSets.containsKey(changeId)) {
                        IChangeSet modifiedChange = (ChangeSet)modifiedChangeSets.get(changeId);
                        results.add((IChangeSetHandle) modifiedChange.getStateHandle());
                    } else {
                        // Stored change sets are grouped by component so read access is checked
                        // once per component.
                        IChangeSetHandle handle = 
                                (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeId, stateId);

                        List<IChangeSetHandle> changeSets = componentToCS.get(componentId);
                        if (changeSets == null) {
                            changeSets = new ArrayList<IChangeSetHandle>();
                            componentToCS.put(componentId, changeSets);
                        }
                        changeSets.add(handle);
                    }
                }
            }
        } finally {
            // The query result is closed even when reading a row throws.
            queryResult.close();
        }
        
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
        for (UUID id : componentToCS.keySet()) {
            componentHandles.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null));
        }
        List components = rtc.fetchLatest(componentHandles);
        boolean permitted[] = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(
                (IManagedItem[]) components.toArray(new IComponent[components.size()]));
        
        /*
         * The components are returned in the same order as they are supplied.
         * Simply map each component's change sets into the final result.
         */
        for (int i = 0; i < permitted.length; ++i) {
            if (permitted[i]) {
                // This pairs permitted[i] with componentHandles.get(i), which relies on the fetch
                // and the validator keeping the input order.
                results.addAll(componentToCS.get(componentHandles.get(i).getItemId()));
            }
        }
        return results;
    }
	
	/**
	 * Return a map from item id to change set for all of the suspended change
	 * sets.
	 */
	public static Map<UUID, IChangeSetHandle> getSuspendedChangeSets(IContributorHandle contributor, ScmTransactionContext rtc) throws TeamRepositoryException {
		Collection<Suspended> suspended = getSuspendedSet(contributor, rtc);
		Map<UUID, IChangeSetHandle> result = 
			new HashMap<UUID, IChangeSetHandle>(suspended.size(), 0.75f);
		
		for ( Suspended s : suspended ) {
			result.put(s.getChangeSet().getItemId(), s.getChangeSet());
		}
		return result;
	}

	/**
	 * Return a map from change set item id to fully fetched change set.
	 * Retries up to three times if a change set is not found, then returns an empty map.
	 */
	public static Map<UUID, IChangeSet> getFullSuspendedChangeSets(IContributorHandle contributor, ScmTransactionContext rtc) throws TeamRepositoryException {
		// If a change set disappears between the lookup and the fetch, the suspended set is read
		// again, for at most three tries.
		for ( int i = 0; i < 3; i++ ) {
			Collection<Suspended> suspended = getSuspendedSet(contributor, rtc);
			List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(suspended.size());
			for ( Suspended s : suspended ) {
				handles.add(s.getChangeSet());
			}
			try {
				List<ChangeSet>	changeSets = 
					FetchUtil.fetchAllLatest(handles, rtc);
				return ConfigUtil.tableForItems(changeSets);
				
				
			} catch ( ItemNotFoundException e ) {
				// in the unlikely case that this occurs, just re-fetch
				// and compute the entire list.
			}
		}
		// After three failed tries, an empty map is returned instead of an exception.
		return Collections.emptyMap();
	}


	/**
	 * removes the suspended change sets. 
	 *  
	 * @param contributor - the current contributor
	 * @param changeSets - the change sets whose suspended records are to be deleted.
	 * @param rtc - the transaction in which to do work
	 * @param forResume - if true, then do not close the change sets.
	 */
	public static void removeSuspended(IContributorHandle contributor, IChangeSetHandle[] changeSets, ScmTransactionContext rtc, boolean forResume, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Collection<Suspended> suspendedSet = getSuspendedSet(contributor, rtc);
		Map<UUID, Suspended> toDelete = new HashMap<UUID, Suspended>(suspendedSet.size());
		Map<UUID, IChangeSetHandle> toClose = new HashMap<UUID, IChangeSetHandle>();
		
		for ( int i = 0; i < changeSets.length; i++ ) {
			// Change sets with no suspended record of this contributor are ignored, neither closed
			// nor deleted.
			Suspended match = findSuspendedInSet(changeSets[i], suspendedSet);
			if ( match != null ) {
				toDelete.put(changeSets[i].getItemId(), match );
				toClose.put(changeSets[i].getItemId(), changeSets[i]);
			}
		}

		if ( ! forResume ) {
			// Change sets are grouped, and each group is closed by its own operation.
			Map<UUID,List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(
					toClose.values().toArray(new IChangeSetHandle[toClose.size()]), rtc);
			for ( Iterator iter = changeSetsMap.values().iterator(); iter.hasNext(); ) {
				List<ChangeSet> csets = (List<ChangeSet>) iter.next();
				CloseChangeSetsOperation op = new CloseChangeSetsOperation(null, csets, rtc, false, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
				
				// Cancellation is checked before each close, so records are deleted only if every
				// close has run.
				rtc.checkCancelled( monitor );
				op.run(monitor);
			}
		} 

		// Records are deleted after any closing, and only for change sets matched above.
		for ( Suspended s : toDelete.values() ) {
			rtc.delete(s);
		}
	}

	/**
	 * return the suspended item that pertains to the change set.
	 * @param changeSetHandle - the changeSet for which to look
	 * @param suspendedSet - the set of values to consider
	 * @return the value found or null
	 */
	public static Suspended findSuspendedInSet(IChangeSetHandle changeSetHandle, Collection<Suspended> suspendedSet) {
		for ( Suspended s : suspendedSet ) {
			// Returns the first match by item id; the state id is not compared.
			if ( changeSetHandle.sameItemId(s.getChangeSet()) ) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Increment the suspension time for the whole contributor. This does work but
	 * does NOT persist it.  It merely modifies the context.
	 */
    public static void incrementSuspendedTime(ScmTransactionContext rtc) throws TeamRepositoryException {
        ContributorSCMRecordHandle csrHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(rtc.fetchLatest(csrHandle));

        // Only the working copy changes; nothing is saved unless the transaction commits it.
        csr.setSuspendTime( ScmTransactionContext.getNextTime(csr.getSuspendTime()) );
    }

    /**
     * Create a suspended record for the change set, owned by the logged-in contributor.
     */
    public static void createSuspendedRecord(IChangeSetHandle changeSet, ScmTransactionContext rtc) throws TeamRepositoryException {
        Suspended susp = ScmFactory.eINSTANCE.createSuspended();
        // The record is registered with the context before its fields are set.
        rtc.initAndAddNewItem(susp);
        susp.setContributor(rtc.getLoggedInContributorHandle());
        susp.setChangeSet(changeSet);
    }
}
