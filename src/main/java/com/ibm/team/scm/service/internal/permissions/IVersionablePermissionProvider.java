/*
 * Contract for reading, checking and storing permission records attached to versionable items
 * within a component or permission context. The validate methods each return a boolean array with
 * one entry per versionable handle passed in. Reading has two overloads, so a check can run from a
 * ServerItemProvider (as ProviderValidator does) or from a ScmTransactionContext (as StcValidator
 * does). Save and write checks, permission saves and permission reports take only a transaction
 * context.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

/**
 * Fetches permissions records for versionable items on SCM items
 */
public interface IVersionablePermissionProvider {

	public static final String PERMISSIONS_ENABLED_KEY = "versionablePermissionsEnabled"; //$NON-NLS-1$
	
	public boolean[] validateForRead(ServerItemProvider provider, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException;
		 
	public boolean[] validateForRead(ScmTransactionContext rtc, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException;
	
	public boolean[] validatePermissionsForSave(ScmTransactionContext rtc, IComponentHandle item, IVersionableHandle[] versionables) throws TeamRepositoryException;
	
	public boolean[] validateForWrite(ScmTransactionContext rtc, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException;
	
	
	/**
	 * Returns a model of all permissions
	 * @throws TeamRepositoryException
	 */
	public IVersionablePermissionsReport[] getPermissions(ScmTransactionContext rtc, UUID contextId, UUID[] targetItems, boolean useDefaultAccessFlags) 
		throws TeamRepositoryException;
	
	
	/**
	 * Sets the default permissions for the owner on a new item.
	 */
	public void savePermissions(ScmTransactionContext rtc, UUID contextId, UUID[] targetItems, UUID owner, int accessFlags)
		throws TeamRepositoryException;
	
	/**
	 * Save / replace explicit permissions.
	 */
	public void savePermissions(ScmTransactionContext rtc, UUID contextId, UUID[] targetItems, IPermissionContextProvider items) throws TeamRepositoryException;
	
	/**
	 * Same as the save above, but addresses its targets by component and versionable handles
	 * instead of a context id and item UUIDs.
	 */
	public void savePermissions(ScmTransactionContext rtc, IComponentHandle component, IVersionableHandle[] versionables, IPermissionContextProvider permissions) throws TeamRepositoryException;
	
	
	/**
	 * Answers for one permission context rather than for items, so it yields a single boolean
	 * instead of an array.
	 */
	public boolean isReadableByCurrentUser(IContextManagerService contextService, IPermissionContextProvider provider) throws TeamRepositoryException;
}
