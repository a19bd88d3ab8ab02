package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Component;

import java.util.Collection;
import java.util.List;

/**
 * Read checks for the current user. The boolean[] results line up index by index with the
 * arguments, while the checkReadAccess variants throw instead of returning a flag.
 */
public interface IScmReadAccessValidator {

    /**
     * Returns a list of boolean true/false values matching the items passed in
     * an element of the boolean is set to true if the corresponding state can be read by the current user
     * and false otherwise.
     * @param versionables
     * @throws TeamRepositoryException
     */
    public boolean[] validateStates(IVersionableHandle... versionables) throws TeamRepositoryException;
    
    /**
     * Validates that the current user can read the state handle.
     * If not, a SCMAccessDeniedException is thrown.
     *
     * @param state
     * @throws TeamRepositoryException
     */
    public void validateState(IVersionableHandle state) throws TeamRepositoryException;
    
    
    /**
     * Returns a list of boolean true/false values matching the items passed in
     * an element of the boolean is set to true if the corresponding item can be read by the current user
     * and false otherwise.
     * The items must belong to the component that is passed in.
     * @param component
     * @param versionables
     * @throws TeamRepositoryException
     */
    public boolean[] validateVersionables(IComponentHandle component, IVersionableHandle... versionables) throws TeamRepositoryException;
    
    /**
     * Returns whether the current user may read this single managed item.
     */
    public boolean validateManagedItem(IManagedItem managedItem) throws TeamRepositoryException;
    
    /**
     * Returns one flag per item, in the same order as the arguments.
     */
    public boolean[] validateManagedItems(IManagedItem... managedItem) throws TeamRepositoryException;
    
    /**
     * Filters the collection based on the read access allowed by the current user.
     * Returns a new list containing the filtered items.
     * It is convenient to filter the results from the return of
     * another method. In that case call this method.
     *
     * @param handles List of items to be filtered
     * @return Filtered List of handles (the same type as passed in)
     * @throws TeamRepositoryException {@link SCMAccessDeniedException} if the current user does not have read access to a component
     */
    public <T extends IManagedItemHandle> List<T> filterForReadAccess(List<T> handles) throws TeamRepositoryException;
    
    /**
     * Checks that the current user has read access to the component and if so returns the Component model
     * Otherwise the method will throw a {@link SCMAccessDeniedException} exception
     */
    public Component checkReadAccess(IComponentHandle component) throws TeamRepositoryException;
    
    /**
	 * Checks that the current user has read access to the baseline set and if so returns the baseline set model
	 * 
	 * @throws {@link SCMAccessDeniedException} if not
	 */
	public BaselineSet checkReadAccess(IBaselineSetHandle baselineSet) throws TeamRepositoryException;
	
	
	/**
	 * Checks that the current user has read access to the baseline and if so returns the baseline model
	 * 
	 * @throws {@link SCMAccessDeniedException} if not
	 */
    public Baseline checkReadAccess(IBaselineHandle baseline) throws TeamRepositoryException;

    /**
     * Same as checkReadAccess(handle) for each baseline but does NOT return anything
     */
    public void checkReadAccess(IBaselineHandle[] baselines) throws TeamRepositoryException;

    /**
     * Check that the user has read access to all changesets
     * @param changeSets
     * @throws TeamRepositoryException
     */
    public void checkReadAccess(IChangeSetHandle[] changeSets) throws TeamRepositoryException;
    
    /**
     * Checks that the current user has read access to the workspace and the components in it.
     * Otherwise the method will throw a {@link SCMAccessDeniedException} exception
     */
    public void checkReadAccess(IWorkspaceHandle ws, IComponentHandle... components) throws TeamRepositoryException;
    
    /**
     * Checks that the current user has read access to the workspaces found in the list and the
     * components in the list.
     * Otherwise the method will throw a {@link SCMAccessDeniedException} exception
     */
    public void checkReadAccess(Collection<IWorkspaceHandle> wsList, Collection<IComponentHandle> components) throws TeamRepositoryException;
    
    /**
     * Checks read access to every baseline set in the list.
     */
    public void checkReadAccess(List<IBaselineSetHandle> baselineSets) throws TeamRepositoryException;
    
    /**
     * Checks read access to a single managed item.
     */
    public void checkManagedItemReadAccess(IManagedItem item) throws TeamRepositoryException;
}
