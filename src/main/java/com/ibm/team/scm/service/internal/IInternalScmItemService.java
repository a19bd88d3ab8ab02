package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IInternalScmItemService {
    /**
     * Resolves the <code>IVersionableHandle</code> to a
     * <code>IVersionable</code>.
     * 
     * <p>
     * This is a trusted call. This takes an optional array of property names to
     * load up front.
     * </p>
     * 
     * The caller must know to have correctly loaded any dependent attributes with
     * this call.  Failure to do so will result in a DB access to load it
     * later, if it is accessed, but in most cases, this is in error. 
     * 
     * @param itemHandle
     *            The item to resolve.
     * @param loadProperties
     *            The properties to load when resolving the
     *            <code>IVersionableHandle</code> to an
     *            <code>IVersionable</code>.
     * 
     * @return An <code>IVersionable</code> or <code>null</code> if it doesn't
     *         exist.
     * @throws TeamRepositoryException
     */
    public IVersionable fetchStateTrusted(IVersionableHandle itemHandle, String[] loadProperties) throws TeamRepositoryException ;
    
    /**
     * Resolves the <code>IVersionableHandle</code>s to
     * <code>IVersionable</code>s.
     * 
     * <p>
     * This is a trusted call. This takes an optional array of property names to
     * load up front.
     * </p>
     * 
     * The caller must know to have correctly loaded any dependent attributes with
     * this call.  Failure to do so will result in a DB access to load it
     * later, if it is accessed, but in most cases, this is in error. 
     * 
     * @param itemHandles
     *            The items to resolve.
     * @param loadProperties
     *            The properties to load when resolving the
     *            <code>IVersionableHandle</code>s to
     *            <code>IVersionable</code>s.
     * 
     * @return An array of <code>IVersionable</code>s for the given handles.
     * @throws TeamRepositoryException
     */
    public IVersionable[] fetchStatesTrusted(IVersionableHandle[] itemHandles, String[] loadProperties) throws TeamRepositoryException ;
}
