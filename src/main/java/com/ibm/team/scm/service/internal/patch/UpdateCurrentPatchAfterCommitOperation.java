package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Updates an existing current patch reference after a commit
 * 
 * Updates the current port, using the provided set of affected items.
 */
public class UpdateCurrentPatchAfterCommitOperation extends AbstractPatchOperation<ICurrentPatch> {

	/**
	 * The affected component entry
	 */
	private final ComponentEntry entry;
	
	/**
	 * Indicates the change has structural changes, such as adds or deletes.
	 */
	private final boolean hasStructuralChanges;
	
	/**
	 * Only valid after calling {@link #run(IRepositoryProgressMonitorHandle)}
	 */
	private ICurrentPatch currentPort;
	
	/**
	 * Only valid after calling {@link #run(IRepositoryProgressMonitorHandle)}
	 */
	private boolean currentPortChanged;
	
	/**
	 * Information from the accepted changes
	 */
	private final Map<UUID, IVersionableHandle> affectedItems;
	
    private final Set<UUID> movedItems;
    
    private List<IVersionableHandle> undoneItems;
	
	/**
	 * The affected items map is copied because run adds the current port's own changes to it, and
	 * the caller's map must stay untouched.
	 */
	public UpdateCurrentPatchAfterCommitOperation(ScmTransactionContext rtc, ComponentEntry entry, Map<UUID, IVersionableHandle> affectedItemsMap, Set<UUID> movedItems, List<IVersionableHandle> undoneItems, boolean hasStructuralChanges) {
		super(rtc, entry.getWorkspace());
		this.entry = entry;
		this.affectedItems = new HashMap<UUID, IVersionableHandle>(affectedItemsMap);
		this.movedItems = movedItems;
		this.undoneItems = undoneItems;
		this.hasStructuralChanges = hasStructuralChanges;
	}

	@Override
	public ICurrentPatch run(IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		this.currentPort = getCurrentPort(entry.getComponent());
		if (currentPort == null) {
			// Returning null also leaves currentPort and currentPortChanged at null and false for
			// the getters.
			return null; // nothing to do
		}
		
		//
		// Perform the merge
		//
		Set<UUID> currentPortChangeIds = new HashSet<UUID>();
		for (IVersionableChange change : currentPort.getVersionableChanges()) {
			currentPortChangeIds.add(change.getId());
			// Each current port change is merged into the affected items, so those changes are
			// passed on with the committed items.
			affectedItems.put(change.getId(), change.getVersionable());
		}
		
		// Check for any overlap
		if (!hasStructuralChanges) {
			// Without structural changes only the port changes that overlap the affected items are
			// kept. A structural change such as an add or delete keeps every port change, because
			// it may reach items not listed.
			currentPortChangeIds.retainAll(affectedItems.keySet());
		}
		
		// No overlapping port change means the port needs no update and currentPortChanged stays
		// false.
		if (!currentPortChangeIds.isEmpty()) {

			CurrentPatchContext data = new CurrentPatchContext(entry, rtc);
			data.initialize(currentPort, currentPortChangeIds);
			
			currentPortChanged = data.updateAfterCommitAffecting(affectedItems, currentPortChangeIds, movedItems, undoneItems);
			
			if (currentPortChanged) { 
				// The port is saved only when the update reports a change, which avoids a write
				// for a commit that leaves it as it was.
				saveUpdatedCurrentPort(currentPort);
			}
		}
        	
		return currentPort;
	}
	
	/**
	 * Get the current port.
	 */
	public ICurrentPatch getCurrentPort() {
		return currentPort;
	}
	
	/**
	 * Returns whether the current port has changed or not.
	 */
	public boolean isCurrentPortChanged() {
		return currentPortChanged;
	}

}
