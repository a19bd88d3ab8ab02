/*
 * Process override that checks licenses and, for contributor-owned scopes, admin permission on
 * component operations. The constructor captures the calling service and the logged-in contributor
 * and, when a component is given, resolves its owner through ComponentUtils. shouldRun reports
 * true only when the scope is a contributor handle. validate always asserts the personal-workspace
 * license. With no component it also asserts the personal-component license; otherwise, when the
 * owner is known and differs from the caller, it requires JazzAdmins. Success returns null and
 * failure is signalled only by exceptions.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;

public class ComponentPermissionsOverride extends ProcessOverride {
	
	private IAuditableHandle scope;
	private final IComponent component;
	private final IAbstractScmService service;
	private final IContributorHandle loggedInContributor;
	protected final IAuditableHandle owner;

	public ComponentPermissionsOverride(IAuditableHandle scope, IComponent component, ScmTransactionContext rtc) throws TeamRepositoryException {
		this.scope = scope;
		this.component = component;
		this.service = rtc.getServiceCalled();
		this.loggedInContributor = rtc.getLoggedInContributor();
		IAuditable componentOwner = null;
		if (component != null)
			try {
				componentOwner = ComponentUtils.getComponentOwner(component, rtc);	
			} catch (ItemNotFoundException e) {
				// owner stays unknown; the ownership check in validate() is skipped
			};
		// The owner is null either when no component is given or when the owner item was not
		// found.
		owner = component == null ? null : componentOwner;
	}

	public boolean shouldRun() {
		
		return scope instanceof IContributorHandle;
	}
	
	public IOperationReport validate() throws TeamRepositoryException {

		// Recomputed here rather than relying on shouldRun having been consulted first.
		boolean isOwnedByContributor = scope instanceof IContributorHandle;
		
		ILicenseService ls = service.getService(ILicenseService.class);
		try {
			ls.assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
		} catch (LicenseNotGrantedException e) {
			// Rewraps the denial with a localized message and keeps the original exception as its
			// cause.
			throw new LicenseNotGrantedException(NLS.bind(
					Messages.getString("ComponentPermissionsOverride.LICENSE_ERROR"), //$NON-NLS-1$
							e.getMessage()), e);
		}
		
		if (component == null)  {
			ls.assertLicense("com.ibm.team.scm.server.createPersonalComponent");
		} else if (isOwnedByContributor) {
			// An unknown owner skips this check, and the owner themself passes without any
			// permission lookup.
			if(owner != null && !owner.sameItemId(loggedInContributor)) {
				/*The user is not the owner, just need to have permissions here.*/

				try {
					IPermissionService perms = (IPermissionService) service.getService(IPermissionService.class);
					perms.assertPermission("JazzAdmins"); //$NON-NLS-1$

				} catch (PermissionDeniedException e) {
					// The permission service's exception is replaced by one whose message names
					// the component, its owner and the caller.
					throw new PermissionDeniedException(getExceptionDescription());	
				}
			}
		}
		
		return null;
	}

	/**
	 * Fetches the caller, and the owner when there is a component, to fill the message; if either
	 * fetch fails it falls back to a message naming only the component.
	 */
	protected String getExceptionDescription() {
		try {
			IContributor you = (IContributor) service.getRepositoryItemServiceForScm().fetchItem(loggedInContributor, IRepositoryItemService.COMPLETE);
			if (component == null)
				return NLS.bind(Messages.getString("ComponentPermissionsOverride.4"), you.getName());  //$NON-NLS-1$ 
			else {
				IContributor contributor = (IContributor) service.getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
				return NLS.bind(Messages.getString("ComponentPermissionsOverride.5"), new Object[] { component.getName(), contributor.getUserId(), you.getUserId() }); //$NON-NLS-1$ 
			}
		}catch (TeamRepositoryException e){
			return NLS.bind(Messages.getString("ComponentPermissionsOverride.6"), component.getName()); //$NON-NLS-1$ 

		}
		
	}

}
