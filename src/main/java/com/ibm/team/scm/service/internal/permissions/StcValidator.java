/*
 * Read-access validator bound to one ScmTransactionContext, answering each hook of
 * BaseReadAccessValidator through that context. Because the context tracks the transaction's own
 * writes, getModifiedItems and getNewNoncurrentStates expose items changed or created earlier in
 * the same transaction, and isRemote is decided by the context. ReadAccessValidatorFactory builds
 * it for transaction callers, as isAuthorizedItems does inside runInTransaction, so each instance
 * is tied to that transaction's context.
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
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;

import java.util.List;
import java.util.Map;

/**
 * Implement the validator based on the SCM transaction context
 *
 */
public class StcValidator extends BaseReadAccessValidator implements IScmReadAccessValidator {

	private final ScmTransactionContext rtc;
	
	
	public StcValidator(ScmTransactionContext rtc) {
		super();
		this.rtc = rtc;
	}

	@Override
	protected List< ? extends ManagedItem> fetchLatest(List< ? extends IManagedItemHandle> values,
			boolean skipNotFound) throws TeamRepositoryException {
		// Unlike ProviderValidator, this passes skipNotFound on to FetchUtil.fetchAllLatest.
		return FetchUtil.fetchAllLatest(values, rtc, skipNotFound);
	}

	@Override
	protected Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType itemType) {
		return rtc.getModifiedItems(itemType);
	}

	@Override
	protected IScmDataMediator getMediator() {
		return rtc.getScmMediator();
	}

	@Override
	protected <T> T getService(Class<T> clazz) {
		return rtc.service(clazz);
	}

	@Override
	protected ManagedItem fetchLatest(ManagedItemHandle handle)
			throws TeamRepositoryException {
		return (ManagedItem) rtc.fetchLatest(handle);
	}

	@Override
	protected boolean isRemote(IManagedItem item) {
		return rtc.isRemote(item);
	}

	@Override
	protected IProcessAreaHandle getProcessArea(IManagedItem item) throws TeamRepositoryException {
		// ProcessUtils.getProcessArea takes an item provider, so the context is wrapped in an
		// STCItemProvider to share that helper with ProviderValidator.
		return ProcessUtils.getProcessArea(item, new STCItemProvider(rtc));
	}

	@Override
	protected IContributor getLoggedInContributor() throws TeamRepositoryException {
		return rtc.getLoggedInContributor();
	}

	@Override
	protected ComponentOwnerHandle getComponentOwnerRecord(Component component)
			throws TeamRepositoryException {
		// Finds the owner through ComponentUtils on the context rather than through an IScmService
		// lookup.
		return ComponentUtils.findOwner(component, rtc);
	}

	@Override
	protected Map<UUID, ? extends IItemHandle> getNewNoncurrentStates(IItemType itemType) {
		return rtc.getNonCurrentStatesInTransaction(itemType);
	}

	@Override
	protected IVersionablePermissionProvider createVersionablePermissionProvider() {
		// Built from the transaction context directly, instead of from the component metadata
		// provider manager service that ProviderValidator uses.
		return VersionablePermissionsProvider.createFor(rtc);
	}

	@Override
	public boolean[] validateVersionables(IComponentHandle component,
			IVersionableHandle... versionables) throws TeamRepositoryException {
		IVersionablePermissionProvider permissionService = getVersionablePermissionProvider();
		// Uses the transaction-context overload of validateForRead, returning one boolean per
		// versionable handle.
		return permissionService.validateForRead(rtc, component, versionables);
	}

	@Override
	protected UUID getRepoId() throws TeamRepositoryException {
		// The repository id is the item id of the repository root, fetched through the context's
		// repository item service.
		return rtc.repositoryItemService().getRepositoryRoot().getItemId();
	}
}
