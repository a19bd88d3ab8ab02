/*
 * Static helpers for server-side change set work inside a ScmTransactionContext: exception
 * factories for rejecting operations, checks that change sets belong to one component or to
 * components in a workspace, grouping by component, creating or cloning active change sets, and
 * validating them. Every method reaches the repository through the passed context, which fetches
 * items, registers new items and supplies owner and transaction time. The only shared state is the
 * four constant factories. retrieveActiveChangeSet checks the active flag first and then calls
 * internalValidateActiveChangeSet to confirm the change set sits in the active part of the history
 * graph.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.DiscardInitialBaselineException;
import com.ibm.team.scm.common.DiscardNotInHistoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;

public class ChangeSetUtils {

	/**
	 * Each factory turns a message into its own TeamRepositoryException subtype, so callers choose
	 * the kind of error by passing or using the matching factory.
	 */
	public static final IExceptionFactory ACTIVE_CHANGE_SETS = new IExceptionFactory.AbstractExceptionFactory() {
		public TeamRepositoryException createException(String message) {
			return new ActiveChangeSetsException(message);
		}
	};

	public static final IExceptionFactory COMPLETED_CHANGE_SET = new IExceptionFactory.AbstractExceptionFactory() {
		public TeamRepositoryException createException(String message) {
			return new CompletedChangeSetException(message);
		}
	};
	
	public static final IExceptionFactory NOT_IN_HISTORY_FACTORY = new IExceptionFactory.AbstractExceptionFactory() {
		public TeamRepositoryException createException(String message) {
			return new DiscardNotInHistoryException(message);
		}
	};

	public static final IExceptionFactory NOT_INITIAL_BASELINE_FACTORY = new IExceptionFactory.AbstractExceptionFactory() {
		public TeamRepositoryException createException(String message) {
			return new DiscardInitialBaselineException(message);
		}
	};
	
	/**
	 * A null component is rejected before iterating, so even an empty collection fails then;
	 * otherwise an empty collection passes. Elements must be ChangeSet instances or the cast
	 * throws.
	 */
	public static void
	validateComponentOfChangeSets(
		final Collection changeSets, 
		final IComponentHandle component, 
		ScmTransactionContext rtc
	)
		throws TeamRepositoryException
	{
		if(component == null)
			throw new TeamRepositoryException(new IllegalArgumentException("Component must not be null"));

		Iterator iter = changeSets.iterator(); 
		while(iter.hasNext()) {
			ChangeSet changeSet = (ChangeSet) iter.next();
			if (!component.sameItemId(changeSet.getComponent()))
				throw new TeamRepositoryException(new IllegalStateException("differing component"));
		}
	}
	
	/**
	 * Returns the first fetched change set whose component has no entry in the workspace, or null
	 * when every component is present.
	 */
	public static IChangeSet
	validateChangeSetComponentsInWorkspace(
		final IWorkspaceHandle workspaceHandle, 
		final IChangeSetHandle[] changeSets, 
		ScmTransactionContext rtc
	)
		throws TeamRepositoryException
	{
		HashSet<UUID> checkedComponents = new HashSet<UUID>();
		List<IChangeSetHandle> items = Arrays.asList(changeSets);
		int left = items.size();
		// fetch the change sets in batches of 2048
		for (int i = 0; left > 0; left -= 2048, i++) {
			int from = i * 2048;  
			int size = Math.min(2048, left);
			List<Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
			for (Item item : fetched) {
				// Fetched items that fail this check are skipped without error.
				if (item instanceof IChangeSetHandle) {
					IComponentHandle component = ((IChangeSet) item).getComponent();
					if (!checkedComponents.contains(component.getItemId())) {
						if (WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc) == null) {
							return (IChangeSet) item;
						}
						// A component id is cached only after it is found in the workspace, so
						// each distinct component costs at most one workspace lookup.
						checkedComponents.add(component.getItemId());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Groups the retrieved change sets in a HashMap keyed by component item id; each list keeps
	 * retrieval order, but the order of keys is unspecified.
	 */
	public static Map<UUID,List<ChangeSet>>
	organizeChangeSetHandles(IChangeSetHandle[] changeSetHandles, ScmTransactionContext rtc)
		throws TeamRepositoryException
	{
		List<ChangeSet> changeSets = ScmServiceInternal.internalRetrieveChangeSets(Arrays.asList(changeSetHandles), false, rtc);
		Map<UUID, List<ChangeSet>> changeSetsByComponent = new HashMap();
		for (ChangeSet changeSet : changeSets) {
			UUID componentId = changeSet.getComponent().getItemId(); 
			
			List<ChangeSet> changeSetList = changeSetsByComponent.get(componentId);
			if(changeSetList == null) {
				changeSetList = new ArrayList<ChangeSet>();
				changeSetsByComponent.put(componentId, changeSetList);
			}
			changeSetList.add(changeSet);
		}
		return changeSetsByComponent;
	}

	
	/**
	 * The TreeMap uses the item id comparator, so different handle objects for the same component
	 * share one key and one list.
	 */
	public static Map<ComponentHandle,List<ChangeSet>> organizeChangeSetsByComponent(List<ChangeSet> changeSets) {
		
		Map<ComponentHandle, List<ChangeSet>> perComponentChangeSets = new TreeMap<ComponentHandle, List<ChangeSet>>(
				ItemUtil.itemIdComparator);

		for (int i = 0; i < changeSets.size(); i++) {		
			ChangeSet changeSet = changeSets.get(i);
			ComponentHandle component = (ComponentHandle) changeSet.getComponent();
			List<ChangeSet> changeSetList = perComponentChangeSets.get(component);
			if(changeSetList == null) {
				changeSetList = new ArrayList<ChangeSet>();
			}
			changeSetList.add(changeSet);
			// For a new list this stores it; for an existing list it puts the same list back under
			// its key.
			perComponentChangeSets.put(component, changeSetList);
		}
		return perComponentChangeSets;			
	}

	/**
	 * The item is registered with the transaction first, then made active, owned by the logged-in
	 * contributor and stamped with the transaction time.
	 */
	public static ChangeSet
	createNewChangeSet(ScmTransactionContext rtc, IComponentHandle component)
		throws TeamRepositoryException
	{
		ChangeSet newChangeSetForMerge = ScmFactory.eINSTANCE.createChangeSet(); 
		rtc.initAndAddNewItem(newChangeSetForMerge);
		newChangeSetForMerge.setOwner(rtc.getLoggedInContributorHandle());
		newChangeSetForMerge.setLastUpdatedDate(rtc.getTransactionTime());
		newChangeSetForMerge.setActive(true);
		newChangeSetForMerge.setComponent(component);
		return newChangeSetForMerge;
	}

	/**
	 * Fetches each change set one at a time; the TreeSet drops components with equal item ids, so
	 * three change sets spread over two components give two handles.
	 */
	public static Set<IComponentHandle>
	componentsOfChangeSets(IChangeSetHandle[] changeSetHandles, ScmTransactionContext rtc)
		throws TeamRepositoryException
	{
		Set componentHandles = new TreeSet(ItemUtil.itemIdComparator);		
		for(int i=0; i < changeSetHandles.length; i++) {
			IChangeSetHandle csh = changeSetHandles[i];
			IChangeSet cs = (IChangeSet) rtc.fetchLatest(csh);
			componentHandles.add(cs.getComponent());
		}
		return componentHandles;
	}

	/**
	 * A null collection or context raises an unchecked IllegalArgumentException; validation stops
	 * at the first change set that fails.
	 */
	public static void validateChangeSets(
		final IScmHistoryValidationService validationService,
		final Collection<? extends IChangeSet> changeSets, 
		ScmTransactionContext rtc
	) throws TeamRepositoryException {
	    if (changeSets == null || rtc == null) throw new IllegalArgumentException();

	    for (IChangeSet c : changeSets) {
	        validateChangeSet(validationService, c, rtc);
	    }
	}
	
	/**
	 * The validation service's result is appended as text, and any non-empty text counts as
	 * failure. The failure is logged and then wrapped, and property constraints are checked only
	 * after history validation has passed.
	 */
	public static void validateChangeSet(
		final IScmHistoryValidationService validationService,
		final IChangeSet changeSet, 
		ScmTransactionContext rtc
	) throws TeamRepositoryException {
	    if (changeSet == null || rtc == null) throw new IllegalArgumentException();
		StringBuilder errors = new StringBuilder();
	    Component component = rtc.fetchLatest(changeSet.getComponent());
		// A NullProgressMonitor is wrapped here, so no progress is reported during validation.
		errors.append(validationService.validateChangeSet(changeSet, component, IRepositoryProgressMonitor.ITEM_FACTORY.createItem(new NullProgressMonitor())));
		if (errors.length() > 0) {	
			RuntimeException re = new IllegalStateException("Change set validation failures:\n" + errors.toString());
			rtc.getLog().error(LogMessageUtil.getISEMessage(), re);
			throw new TeamRepositoryException(re);
		}
	    ValidationUtils.checkPropertyConstraints(changeSet);
	}

	public static ChangeSet
	retrieveActiveChangeSet(ChangeSetHandle changeSetHandle, String historyGraphNodeHash, ScmTransactionContext rtc) 
	throws TeamRepositoryException  
	{
		ChangeSet changeSet = rtc.fetchLatest(changeSetHandle);
		// An inactive change set is rejected with the completed-change-set exception before the
		// graph is walked.
		if (!changeSet.isActive()) {
			throw COMPLETED_CHANGE_SET.createException(Messages.getString("ChangeSetUtils.0") , changeSet); //$NON-NLS-1$
		}

		internalValidateActiveChangeSet(changeSetHandle, historyGraphNodeHash, rtc);
		return changeSet;
	}
	
	/**
	 * Confirms the change set is in the leading run of active nodes reached from the given history
	 * graph node hash; otherwise it throws the default exception for the handle.
	 */
	public static void
	internalValidateActiveChangeSet(ChangeSetHandle changeSetHandle, String historyGraphNodeHash, ScmTransactionContext rtc)
	throws TeamRepositoryException  
	{
		UUID changeSetId = changeSetHandle.getItemId();
		boolean found = false;
		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(historyGraphNodeHash);
		try {
			while(iterator.hasNext(1)) {
				HistoryGraphNode next = iterator.next(1);
				// The walk ends at the first node without an active change set. With nodes A
				// (active, X), B (active, Y), C (not active, Z), a search for Z stops at C and
				// throws.
				if (!next.containsActiveChangeSet())
					break;
				if (changeSetId.equals(next.getChangeSetId())) {
					found = true;
					break;
				}
			}
		}
		finally {
			// Closing in finally releases the iterator even when next throws or the loop breaks
			// early.
			iterator.close();
		}
		if (!found) {
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages.getString("ChangeSetUtils.1"), changeSetHandle); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a new active change set in the same component with the same comment, owned by the
	 * current contributor and stamped with the transaction time rather than copied from the
	 * original. Each change is rebuilt from item, kind and state ids, and each merge state is
	 * recreated, so the clone holds none of the original's change or merge objects.
	 */
	public static ChangeSet
	cloneActiveChangeSet(ChangeSet origChangeSet, ScmTransactionContext rtc)
		throws TeamRepositoryException
	{
		ChangeSet copyChangeSet = ScmFactory.eINSTANCE.createChangeSet();	
		rtc.initAndAddNewItem(copyChangeSet);
		copyChangeSet.setComponent(origChangeSet.getComponent());
		copyChangeSet.setActive(true);
		copyChangeSet.setComment(origChangeSet.getComment());
		copyChangeSet.setOwner(rtc.getLoggedInContributorHandle());
		copyChangeSet.setLastUpdatedDate(rtc.getTransactionTime());
		
		Iterator<? extends IChange> iter = origChangeSet.changes().iterator();
		while (iter.hasNext()) {
			Change origChange = (Change) iter.next();
			Change clonedChange = ScmFactory.eINSTANCE.createChange();
			clonedChange.setItem(origChange.getItem());
			clonedChange.setKind(origChange.kind());
			// A missing before or after state stays null instead of being dereferenced for its
			// state id.
			if (origChange.beforeState() == null) {
				clonedChange.setBefore(null);
			}
			else {
				clonedChange.setBefore(origChange.beforeState().getStateId());
			}
			if (origChange.afterState() == null) {
				clonedChange.setAfter(null);
			}
			else {
				clonedChange.setAfter(origChange.afterState().getStateId());
			}
			List<MergeState> mergeStates = origChange.getMerges();
			// The new change's merge list is cleared before copying, so it holds only the copied
			// merge states in the original's order.
			clonedChange.getMerges().clear();	
			Iterator<MergeState> mergeStateIterator = mergeStates.iterator();
			while(mergeStateIterator.hasNext()){
				MergeState mergeState = mergeStateIterator.next();
				MergeState newMergeState = ScmFactory.eINSTANCE.createMergeState();
				newMergeState.setState(mergeState.getState());
				newMergeState.setKind(mergeState.getKind());
				clonedChange.getMerges().add(newMergeState);	
			}
			copyChangeSet.changes().add(clonedChange);
		}
		return copyChangeSet;
	}
}
