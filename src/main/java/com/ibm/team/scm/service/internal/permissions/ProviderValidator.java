/*
 * Answers read-access questions for SCM items by adapting the base read-access validator to a
 * ServerItemProvider. Item fetches, the data mediator, service lookups, the logged-in contributor,
 * process areas and the repository id all come from that one provider. This validator reports no
 * pending modified items and no new noncurrent states, and it treats no item as remote.
 * Versionable checks go to a permission provider built from the component metadata provider
 * manager service, with the provider passed along so the check can reach the repository.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implement the read validator using the server item providers
 *
 */
public class ProviderValidator extends BaseReadAccessValidator implements IScmReadAccessValidator {
	
	/**
	 * Source for every fetch, service lookup and identity query below; it is set once in the
	 * constructor.
	 */
	private ServerItemProvider provider;
	
	
	public ProviderValidator(ServerItemProvider provider) {
		super();
		this.provider = provider;
	}

	@Override
	protected List< ? extends ManagedItem> fetchLatest(List< ? extends IManagedItemHandle> values,
			boolean skipNotFound) throws TeamRepositoryException {
		// The double cast through List<?> lets the provider's result be returned as a list of
		// ManagedItem; it is unchecked, so a wrong element type only fails when the element is
		// read.
		return (List<? extends ManagedItem>) (List<?>) provider.fetchItems(values, null);
	}

	@Override
	protected IScmDataMediator getMediator() throws TeamRepositoryException {
		return provider.getScmMediator();
	}

	@Override
	protected Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType itemType) {
		// No uncommitted changes are tracked here, so the base class never overlays modified items
		// on fetched ones.
		return Collections.emptyMap();
	}

	@Override
	protected <T> T getService(Class<T> clazz) {
		return provider.getService(clazz);
	}

	@Override
	protected ManagedItem fetchLatest(ManagedItemHandle handle) throws TeamRepositoryException {
		return (ManagedItem) provider.fetchItem(handle, null);
	}

	@Override
	protected boolean isRemote(IManagedItem item) {
		// Items are always treated as local, so any remote-item handling in the base class is
		// never taken.
		return false;
	}

	@Override
	protected IProcessAreaHandle getProcessArea(IManagedItem item) throws TeamRepositoryException {
		return ProcessUtils.getProcessArea(item, provider);
	}

	@Override
	protected IContributor getLoggedInContributor() throws TeamRepositoryException {
		return provider.getLoggedInContributor();
	}

	@Override
	protected ComponentOwnerHandle getComponentOwnerRecord(Component component) throws TeamRepositoryException {
		// The SCM service is looked up through getService, and so through the provider, then asked
		// for the component's owner record.
		IScmService scm = getService(IScmService.class);
		return scm.getComponentOwnerRecord(component);
	}

	@Override
	protected Map<UUID, ? extends IItemHandle> getNewNoncurrentStates(IItemType itemType) {
		return Collections.emptyMap();
	}

	@Override
	protected IVersionablePermissionProvider createVersionablePermissionProvider() {
		IComponentMetadataProviderManagerService service = getService(IComponentMetadataProviderManagerService.class);
		// A new permission provider is built on each call from the metadata provider manager
		// service.
		return VersionablePermissionsProvider.createFor(service);
	}

	@Override
	public boolean[] validateVersionables(IComponentHandle component, IVersionableHandle... versionables) throws TeamRepositoryException {
		IVersionablePermissionProvider permissionService = getVersionablePermissionProvider();
		// Returns one flag per versionable, as decided by the permission provider for the given
		// component.
		return permissionService.validateForRead(provider, component, versionables);
	}

	@Override
	protected UUID getRepoId() throws TeamRepositoryException {
		return provider.getRepoId();
	}
}
