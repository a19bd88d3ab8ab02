package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * This service extends the {@link IRepositoryItemService} with SCM-specific APIs.
 */
public interface IScmItemService {
    
    /**
     * The maximum number of states of IVersionable type that will be returned in a single request. See {@link #fetchStates(IVersionableHandle[], String[])}.
     */
    public static final int MAX_FETCHED_STATES_PER_REQUEST = 2048;

    /**
     * Property selector requesting all properties of the fetched states.
     */
    public static final String[] COMPLETE = null;

    /**
     * Fetches a specific state of an Versionable item but does not return a dangling version.
     * 
     * <p>
     * If the item has been modified since the state was saved, {@code StateModifiedException} will be thrown.
     * </p>
     * 
     * @param stateHandle
     *            a fully-resolved state handle
     * @param properties
     *            for client-server optimizations purposes, the (possibly incomplete) list of state properties to be
     *            fetched.
     * @return the non-null item state's working copy
     * @throws ItemNotFoundException
     *             if the handle fails to match any IVersionable
     * @throws StateModifiedException
     *             if the state doesn't match the current state as advertised by the corresponding Versionable
     * @throws TeamRepositoryException
     * @see IVersionableHandle
     */
    public IVersionable fetchState(IVersionableHandle stateHandle, String[] properties) throws TeamRepositoryException;

    /**
     * Efficiently fetches a specific state of multiple items. Items state that have been modified since they were saved
     * cause a {@code StateModifiedException} to be thrown.
     * 
     * @param stateHandles
     *            an array whose elements are fully-resolved state handles
     * @param properties
     *            for client-server optimizations purposes, the (possibly incomplete) list of item state
     *            properties to be fetched
     * @return the non-null array of resolved item states
     * @throws StateModifiedException
     *             if a state doesn't match the current state as advertised by the corresponding item
     * @throws TeamRepositoryException
     * @see IItemHandle
     */
    public IVersionable[] fetchStates(IVersionableHandle[] stateHandles, String[] properties)
            throws TeamRepositoryException;

}
