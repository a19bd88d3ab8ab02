package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.service.internal.IScmDataMediator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contract for a working view of a configuration: a read-only base plus overrides, saved as a
 * successor of a predecessor. Reads that take an IScmDataMediator may go to storage, so they throw
 * InternalRepositoryException.
 */
public interface IConfigurationProxy {

	/**
	 * Return the configuration represented by this proxy.
	 */
	public abstract ConfigurationHandle getConfiguration();

	/**
	 * Get the predecessor configuration when
	 * creating a configuration
	 */
	public abstract ConfigurationHandle getPredecessorToSave();

	/**
	 * Get the configuration this
	 * proxy will save as
	 */
	public abstract ConfigurationHandle getSuccessorToSave();

	/**
	 * Return the updates for this proxy.
	 */
	public abstract ConfigurationHandle getOverrides();

	/**
	 * Return the readonly configuration that is
	 * used as a stem for any updates to this
	 * proxy.
	 */
	public abstract ConfigurationHandle getBase();

	/**
	 * Return the number of selections within the
	 * base configuration.
	 * 
	 * @throws InternalRepositoryException 
	 */
	public abstract long numSelectionsInBase(IScmDataMediator dataMediator) throws InternalRepositoryException;
	
	/**
	 * Return the number of selections within
	 * the current configuration.
	 * 
	 * @throws InternalRepositoryException 
	 */
	public abstract long numSelections(IScmDataMediator dataMediator) throws InternalRepositoryException;

	/**
	 * Return true if the proxy represents a new
	 * configuration; otherwise false.
	 */
	public abstract boolean isNew();

	/**
	 * Return true if the proxy has changes; otherwise false.
	 */
	public abstract boolean hasChanges();

	/**
	 * Copies the state of another proxy into this one; overwriteChanges says whether pending
	 * changes in this proxy give way to the original's.
	 */
	public abstract void overwrite(ConfigurationProxy original, boolean overwriteChanges, IScmDataMediator dataMediator)
			throws InternalRepositoryException;

	/**
	 * Add a new item to the map.
	 * @param value
	 * @throws InternalRepositoryException 
	 */
	public abstract void addItem(StateSelection value)
			throws InternalRepositoryException;

	/**
	 * Update an item in the map.
	 * @param value
	 * @throws InternalRepositoryException 
	 */
	public abstract void updateItem(StateSelection value)
			throws InternalRepositoryException;



	/**
	 * Delete an item in the map.
	 * @param value
	 * @throws InternalRepositoryException 
	 */
	public abstract void deleteItem(StateSelection value)
			throws InternalRepositoryException;

	/**
	 * Returns the state selection of one versionable in this configuration, looked up through the
	 * mediator.
	 */
	public abstract StateSelection getStateSelectionsForItem(IVersionableHandle handle, IScmDataMediator dataMediator)
			throws InternalRepositoryException;

	/**
	 * @param handles
	 * @throws InternalRepositoryException 
	 */
	public abstract Map<UUID, StateSelection> getStateSelectionsForItems(
		Collection<? extends IVersionableHandle> handles, IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @param handles
	 * @param stateSelections
	 * @throws InternalRepositoryException 
	 */
	public abstract void getStateSelectionsForItems(
		Collection<? extends IVersionableHandle> handles, Map<UUID, StateSelection> stateSelections, IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @param stateSelections
	 * @throws InternalRepositoryException 
	 */
	public abstract void getStateSelectionsForItemsWithoutParent(
		Map<UUID, StateSelection> stateSelections, IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @throws InternalRepositoryException 
	 */
	public abstract List<StateSelection> getStateSelectionsForItemsWithoutParent(IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @param handles
	 * @param stateSelections
	 * @throws InternalRepositoryException 
	 */
	public abstract void getStateSelectionsForItemsAndAncestors(
		Collection<? extends IVersionableHandle> handles, Map<UUID, StateSelection> stateSelections, IScmDataMediator dataMediator)
		throws InternalRepositoryException;


	/**
	 * Fills stateSelections, keyed by item id, with the selections of the parents of the given
	 * items. The caller owns the map and passes it in to collect results.
	 */
	public abstract void getStateSelectionsForParentsOfItems(
			Collection<IVersionableHandle> handles,
			Map<UUID, StateSelection> stateSelections,
			IScmDataMediator dataMediator) throws InternalRepositoryException;

	/**
	 * Fills stateSelections, keyed by item id, with the selections of the children of the given
	 * items, adding to whatever the map already holds.
	 */
	public abstract void getStateSelectionsForChildrenOfItems(
			Collection<? extends IVersionableHandle> handles,
			Map<UUID, StateSelection> stateSelections,
			IScmDataMediator dataMediator) throws InternalRepositoryException;

	/**
	 * @throws InternalRepositoryException 
	 */
	public abstract Iterator<StateSelection> iterator(IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @throws InternalRepositoryException 
	 */
	public abstract void finalizeUpdates(IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @param dataMediator
	 */
	public abstract void applyChanges(IScmDataMediator dataMediator) throws InternalRepositoryException;

	/**
	 * @param name
	 * @param result
	 * @throws InternalRepositoryException 
	 */
	public abstract void getStateSelectionsForItemsWhichMatchName(
		String name, Map<UUID, StateSelection> result, IScmDataMediator dataMediator)
		throws InternalRepositoryException;

	/**
	 * @param dataMediator
	 * @param handleTable
	 * @throws InternalRepositoryException 
	 */
	public abstract void getStateSelectionsForLockedItems(
		IScmDataMediator dataMediator,
		Map<UUID, StateSelection> handleTable)
		throws InternalRepositoryException;

	/**
	 * Hash of the history node this configuration is tied to.
	 */
	public abstract String getHistoryNodeHash();

	/**
	 * Id of the history node this configuration is tied to.
	 */
	public abstract UUID getHistoryNodeId();

}
