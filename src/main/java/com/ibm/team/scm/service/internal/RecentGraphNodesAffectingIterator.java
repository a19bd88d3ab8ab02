/*
 * Walks a change history graph backwards from a starting node hash and yields only the nodes whose
 * change sets touch one of the given versionables. It first follows the ancestor chain that the
 * transaction context can resolve directly, then hands the remaining hash to a paged iterator from
 * the mediator. When links are followed, a returned node whose change set adds a tracked
 * versionable and carries a readable cross-component link suspends the current iterator and hash
 * on parallel stacks, and the walk continues from the linked node. Once that linked history is
 * used up, the suspended iterator and hash are restored. Callers use hasNext before next and close
 * at the end.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * TODO Refactor this improperly formed iterator
 */
class RecentGraphNodesAffectingIterator implements Merger.ScmPagedIterator<HistoryGraphNode> {
	
	private final ScmTransactionContext rtc;

	/**
	 * Mediator-backed iterator for the current history segment; null while the local ancestor
	 * chain is still being scanned.
	 */
	private Merger.ScmPagedIterator<HistoryGraphNode> iterator = null;
	
	/**
	 * Hash of the next node to inspect locally; cleared once it is handed to the mediator.
	 */
	private String currentHash;
	
	private IVersionableHandle[] versionables;
	
	private Set<UUID> versionableUUIDs = new HashSet<UUID>();
	
	/**
	 * Lookahead node filled by hasNext and cleared by next.
	 */
	private HistoryGraphNode next;
	
	private IScmReadAccessValidator validator;
	
	private boolean followLinks;
	
	/**
	 * Parallel to hashStack and allocated only when followLinks is set, which is also the only
	 * case where links get pushed.
	 */
	private List<Merger.ScmPagedIterator<HistoryGraphNode>> iteratorStack;
	
	// Resume hashes saved alongside the suspended iterators
	private List<String> hashStack;
	
	// The nodes that were returned as part of this iterator
	// Will only be used if the nodes have cross component links
	// may lead to some memory issues if there are lots of changes
	private Set<String> nodeHashes;
	
	public RecentGraphNodesAffectingIterator(ScmTransactionContext rtc, String hash, IVersionableHandle[] versionables, boolean followLinks) throws TeamRepositoryException {
		this.rtc = rtc;
		this.followLinks = followLinks;
		if (followLinks) {
			this.iteratorStack = new ArrayList<Merger.ScmPagedIterator<HistoryGraphNode>>();
			this.hashStack = new ArrayList<String>();
		}
		this.versionables = versionables;
		for (IVersionableHandle v : versionables) {
			this.versionableUUIDs.add(v.getItemId());
		}
		
		validator = ReadAccessUtils.getFactory().getValidator(rtc);
		
		this.currentHash = hash;
		
		// start from nothing if the user can't read the starting node's change set
		if (!validateComponent(this.currentHash)) {
			this.currentHash = null;
		} 
	}
	
	private void pushIterator(Merger.ScmPagedIterator<HistoryGraphNode> iterator) {
		iteratorStack.add(iterator);
		hashStack.add(currentHash);
	}
	
	/**
	 * Restores the hash saved with the iterator; an empty stack returns null and leaves
	 * currentHash unchanged.
	 */
	private Merger.ScmPagedIterator<HistoryGraphNode> popIterator() {
		if (iteratorStack.isEmpty()) {
			return null;
		}
		currentHash = hashStack.remove(hashStack.size() -1);
		return iteratorStack.remove(iteratorStack.size() -1);
	}
	
	public boolean isFollowingLink() {
		if (iteratorStack != null && !iteratorStack.isEmpty()) return true;
		return false;
	}

	
	/**
	 * Returns null when links are not followed or the linked node fails read validation.
	 */
	private String resolveCrossComponentLink(CrossComponentLink crossComponentLink) throws TeamRepositoryException {
		if (followLinks && crossComponentLink != null) {
			String linkedHash = rtc.getLinkHistoryGraphNode(crossComponentLink);
			if (validateComponent(linkedHash)) {
				return linkedHash;
			} 
		}
		
		return null;
	}
	
	/**
	 * A null hash or an unresolvable node counts as not readable; otherwise the validator decides
	 * on the latest change set.
	 */
	private boolean validateComponent(String historyGraphNode) throws TeamRepositoryException {
		if (historyGraphNode == null) {
			return false;
		}
		HistoryGraphNode node = this.rtc.fetchHistoryGraphNode(historyGraphNode);
		if (node==null) {
			return false;
		}
		IChangeSetHandle linkedHandle = node.getChangeSetHandle();	
		IChangeSet linkedChangeSet = rtc.fetchLatest(linkedHandle);
		if(validator.validateManagedItem((IManagedItem) linkedChangeSet)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True as soon as any change item matches a tracked id; a change set with no changes yields
	 * false.
	 */
	private boolean isApplicable(HistoryGraphNode node) throws TeamRepositoryException {
		ChangeSetHandle changeSetHandle = node.getChangeSetHandle();
		ChangeSet changeSet = rtc.fetchLatest(changeSetHandle);
		List<? extends IChange> changes = changeSet.changes();
		for (IChange change : changes) {
			if (versionableUUIDs.contains(change.item().getItemId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only ADD changes of tracked items can trigger a jump, and the first readable link wins.
	 * Nulling the iterator while setting currentHash makes the next hasNext restart from the
	 * target through the local scan.
	 */
	private void checkCrossComponentLinks(HistoryGraphNode node) throws TeamRepositoryException {
		if (!followLinks) { return; }
		ChangeSet changeSet = rtc.fetchLatest(node.getChangeSetHandle());
		CrossComponentLink crossComponentLink = changeSet.getXComponentLink();
		if (crossComponentLink == null) {
			return;
		}
		for (IChange change : changeSet.changes()) {
			if (change.kind() == IChange.ADD) {
				if (versionableUUIDs.contains(change.item().getItemId())) {
					String targetHash = resolveCrossComponentLink(crossComponentLink);
					if (targetHash!=null) {
						if (nodeHashes==null) {
							nodeHashes = new HashSet<String>();
						}
						// The duplicate set is created only here, so hashes are recorded only
						// after a link is first followed.
						pushIterator(iterator);
						currentHash = targetHash;
						iterator = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Uses currentHash rather than its parameter. For a chain A to B to C where only B matches, it
	 * moves past A, sets next to B, and leaves currentHash at C for the following call.
	 */
	private boolean checkLocalContext(String hash) throws TeamRepositoryException {
		while (true) {
			HistoryGraphNode node = rtc.getHistoryGraphNodeInContext(currentHash);
			if (node == null) {
				return false;
			} else {
				String ancestor = node.getAncestorHash();
				if (isApplicable(node)) {
					next = node;
					this.currentHash = ancestor;
					return true;
				} else {
					if (ancestor == null) {
						break;
					}
					currentHash = ancestor;
				}
			}
		}
		return false;
	}
	
	public boolean hasNext(int desiredMax) throws TeamRepositoryException {
		if (next!= null) {
			return true;
		}
		// The local chain is tried first; the mediator is queried from wherever that scan stopped,
		// and currentHash is cleared so the scan is not repeated.
		if (iterator == null && currentHash != null) { 			
			if (checkLocalContext(currentHash)) {
				return true;
			}
			iterator = rtc.getScmMediator().retrieveGraphNodesAffectingVersionables(currentHash, versionables);
			currentHash = null;
		} 
		if (iterator != null) {
			if (iterator.hasNext(desiredMax)) {
				next = iterator.next(desiredMax);
				// An already returned node ends this segment just like exhaustion, so the iterator
				// is closed and any suspended one resumes.
				if (nodeHashes!=null && nodeHashes.contains(next.getHashIdentifier())) {
					next = null;
				} else {
					return true;
				}
			} 
			iterator.close();
			if (isFollowingLink()) {
				// If the link was followed during the local scan, the popped iterator is null and
				// the restored hash resumes that scan on recursion.
				iterator = popIterator();
				return hasNext(desiredMax);
			} else {
				iterator = null;
			}
		}
		return false;  
	}
 
	/**
	 * The link check runs after the node is chosen, so the jump affects only the nodes that come
	 * after it.
	 */
	public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
		if (hasNext(desiredMax) && next != null) {
			checkCrossComponentLinks(next);
			HistoryGraphNode result = next;
			if (nodeHashes != null) {
				nodeHashes.add(result.getHashIdentifier());
			}
			next = null;
			return result;
		}
		throw new NoSuchElementException();
	}

	/**
	 * Suspended entries pushed during the local scan are null and are skipped.
	 */
	public void close() throws TeamRepositoryException {
		if (iterator!=null) {
			iterator.close();
		}
		while (isFollowingLink()) {
			iterator = popIterator();
			if (iterator!=null) {
				iterator.close();
			}
		}
	}

	/**
	 * Without a duplicate set this delegates directly; with one, it must pull the node into next
	 * to test it. With no iterator it falls back to hasNext, which may query the mediator.
	 */
	public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
		if (next != null) {
			return true;
		}
		if (iterator != null) {
			if (!iterator.pageHasNext(desiredMax)) {
				return false;
			} 
			// TODO CHECK MULTIPLE LINKS WILL THIS BREAK??
			if (nodeHashes==null) {
				return true;
			}
			
			next = iterator.next(desiredMax);
			if (!nodeHashes.contains(next.getHashIdentifier())) {
				return true;
			}
			next = null;
			iterator.close();
			if (isFollowingLink()) {
				iterator = popIterator();
				return pageHasNext(desiredMax);
			} 
			iterator = null;
			return false;  
		} else {
			return hasNext(desiredMax);
		}
	}

}
