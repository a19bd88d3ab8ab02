package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.eclipse.osgi.util.NLS;

/**
 * Server-side SCM service. Public entry points check their arguments outside any transaction, then
 * run the work inside one, so a bad argument fails before the repository is touched.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService,  IScmHistoryGraphNodeService, IScmHistoryValidationService {
	
	/**
	 * Sets item permissions on exactly the given versionables, with no descent into folders. The
	 * component owner's modifyComponent permission is asserted first, and the save happens only if
	 * every item passes validation, so a save is all or nothing.
	 */
	public void setPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, final com.ibm.team.scm.common.dto.IPermissionContextProvider permissionContextProvider, final com.ibm.team.scm.common.dto.ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		// Null or empty input, a missing component or context, or more than 2048 handles is
		// rejected with a wrapped IllegalArgumentException.
		if ((versionables == null) || (versionables.length == 0)) throw new TeamRepositoryException(new IllegalArgumentException());
		if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (permissionContextProvider == null) throw new TeamRepositoryException(new IllegalArgumentException());
		// The cast means only the PermissionContextProvider implementation is accepted; any other
		// IPermissionContextProvider fails with ClassCastException.
		if (!((PermissionContextProvider)permissionContextProvider).isValid()) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		
		checkSyncTimes(syncTimes);
		runInTransaction(false, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				// The component is fetched COMPLETE so that its owner record can be located.
				Component component = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
				// Authorization is checked against the latest owner (a process area or another
				// auditable), not against the caller, so permission follows whoever owns the
				// component.
				ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
				IAuditableHandle ownerHandle = ownerRecord.getOwner();
				IAuditable owner = rtc.fetchLatest(ownerHandle);
				
				assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifyComponent", new String[] { //$NON-NLS-1$
						"modify/component/itemPermissions" //$NON-NLS-1$
				}, new String[0], null, new ComponentPermissionsOverride(owner, null, rtc));
				
				List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
				IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
				// validatePermissionsForSave returns one flag per handle, in the same order as
				// versionables, so index i maps back to versionables[i].
				boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, versionables);
				for (int i = 0; i < validation.length; i++) {
					boolean valid = validation[i];
					if (!valid) {
						hidden.add(versionables[i]);
					}
				}
				
				// If any item fails, all of the failing handles are reported together, and nothing
				// is saved.
				if (!hidden.isEmpty()) {
					throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setItemPermissions"),  //$NON-NLS-1$
							rtc.getLoggedInContributor().getName()), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, componentHandle, hidden, false);
				}
				
				vpp.savePermissions(rtc, componentHandle, versionables, permissionContextProvider);
				return null;
			}
		}, monitor);
	}

	/**
	 * Subtree form of setPermissions. The component comes from the configuration provider, and
	 * each versionable is expanded to include all its descendants before saving.
	 */
	public void configurationSetSubtreePermissions(final ServiceConfigurationProvider configurationProvider, final IVersionableHandle[] versionables, final com.ibm.team.scm.common.dto.IPermissionContextProvider permissionContextProvider, final com.ibm.team.scm.common.dto.ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if ((versionables == null) || (versionables.length == 0)) throw new TeamRepositoryException(new IllegalArgumentException());
		// checkValidity is evaluated here as a guard. The second call below repeats it and its
		// result is not used.
		if (configurationProvider == null || checkValidity(configurationProvider) == false) throw new TeamRepositoryException(new IllegalArgumentException());
		if (permissionContextProvider == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (!((PermissionContextProvider)permissionContextProvider).isValid()) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		
		checkSyncTimes(syncTimes);
		checkValidity(configurationProvider);
		runInTransaction(false, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				// The component is resolved from the configuration, so callers never pass it in,
				// and the owner check below applies to that resolved component.
				com.ibm.team.scm.common.IComponentHandle componentHandle = VersionablePermissionsProvider.getComponent(rtc, configurationProvider);
				Component component = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
				ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
				IAuditableHandle ownerHandle = ownerRecord.getOwner();
				IAuditable owner = rtc.fetchLatest(ownerHandle);
				
				assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifyComponent", new String[] { //$NON-NLS-1$
						"modify/component/itemPermissions" //$NON-NLS-1$
				}, new String[0], null, new ComponentPermissionsOverride(owner, null, rtc));
				
				setVersionablePermissions(rtc, configurationProvider, componentHandle, versionables, permissionContextProvider);
				return null;
			}
		}, monitor);
		
	}

	/**
	 * Visits every state selection under one root and collects the handles. It validates and saves
	 * them in chunks of at most 2048, the same limit the public methods enforce on their arrays.
	 * One instance handles one root.
	 */
	private class ItemPermissionSubtreeVisitor extends ScmTransactionContext.StateSelectionVisitor {
	    List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
	    private final ScmTransactionContext rtc;
	    private final IVersionablePermissionProvider vpp;
	    private final IComponentHandle componentHandle;
	    private final IPermissionContextProvider permissionContextProvider;
	    private final ServiceConfigurationProvider configProvider;
	    private String rootName;
	    private final IVersionableHandle root;
	    
	    public ItemPermissionSubtreeVisitor(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider, IComponentHandle componentHandle, IVersionableHandle root, IPermissionContextProvider permissionContextProvider) {
	        this.rtc = rtc;
	        this.configProvider = configProvider;
	        this.componentHandle = componentHandle;
	        this.root = root;
	        this.permissionContextProvider = permissionContextProvider;
	        vpp = VersionablePermissionsProvider.createFor(rtc);
	    }

        /**
         * Records the root's name when the walk reaches it, so that a permission failure can name
         * the folder. The name stays null if the root's own selection is never visited.
         */
        public boolean visit(StateSelection ss) throws TeamRepositoryException {
            if (ss.getItem().sameItemId(root)) {
                rootName = ss.getName();
            }
            return super.visit(ss);
        }

        protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
            versionables.add(handle);
            // save in batches so that no single save exceeds the handle limit
            if (versionables.size() >= 2048) {
                save();
            }
            return true;
        }
        
        /**
         * Validates the pending batch, then saves it. If any item is rejected it throws before
         * saving, so the batch is left untouched, but batches saved earlier in the same walk were
         * already sent to the provider. Whether they persist depends on the surrounding
         * transaction.
         */
        public void save() throws TeamRepositoryException {
            // Called again after the walk finishes, so an empty list is a normal case, not an
            // error.
            if (versionables.isEmpty()) return;
            
            List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
            IVersionableHandle[] tested = versionables.toArray(new IVersionableHandle[versionables.size()]);
            boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, tested);
            for (int i = 0; i < validation.length; i++) {
                boolean valid = validation[i];
                if (!valid) {         
                    hidden.add(tested[i]);
                }
            }
            
            if (!hidden.isEmpty()) {
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setSubtreePermissions"),  //$NON-NLS-1$
                        rtc.getLoggedInContributor().getName()), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), ConfigurationUtils.getContextHandle(configProvider), componentHandle, hidden, false);
            }

            vpp.savePermissions(rtc, componentHandle, tested, permissionContextProvider);
            // Cleared only after a successful save. Once an exception is thrown the visitor must
            // not be reused.
            versionables.clear();
        }

        public String getRootName() {
            return rootName;
        }
	}
	
	/**
	 * Applies permissions root by root, each with its own visitor, so batches never mix items from
	 * different roots.
	 */
	protected void setVersionablePermissions(final ScmTransactionContext rtc, final ServiceConfigurationProvider provider, 
			IComponentHandle componentHandle, 
			IVersionableHandle[] versionables,
			IPermissionContextProvider permissionContextProvider) throws TeamRepositoryException {
		
		ConfigurationHandle config = ConfigurationUtils.getConfigurationHandle(rtc, provider);
		for (IVersionableHandle vh : versionables) {
	        ItemPermissionSubtreeVisitor visitor = new ItemPermissionSubtreeVisitor(rtc, provider, componentHandle, vh, permissionContextProvider);
	        
	        try {
	            rtc.visitStateSelectionsForItemsAndDescendants(config, Collections.singletonList((VersionableHandle) vh), visitor);
                visitor.save();
	        } catch (VersionablePermissionDeniedException e) {
	            throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.38"),  //$NON-NLS-1$
	                    new String[] { rtc.getLoggedInContributor().getName(), visitor.getRootName(), rtc.fetchLatest(componentHandle).getName() }), 
	                    e.getRepoId(), e.getContextHandle(), componentHandle, vh, true);
            }
        }
	}

	/**
	 * Read-only lookup. It runs in a read-only transaction (true). An empty array returns an empty
	 * report array without opening a transaction, but null is rejected.
	 */
	public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, final IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (versionables == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length == 0) return new IVersionablePermissionsReport[0];
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		return (IVersionablePermissionsReport[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{	
				IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc); 
				UUID[] versionableIds = new UUID[versionables.length];
				for (int i = 0; i < versionables.length; i++) {
					versionableIds[i] = versionables[i].getItemId();
				}
				// Reports are requested by item id; the trailing true is passed through unchanged
				// to the provider.
				IVersionablePermissionsReport[] permissions = vpp.getPermissions(rtc, componentHandle.getItemId(), versionableIds, true);
				return permissions;
			}
		}, monitor);
	}
	 
	/**
	 * Delegates the by-name child lookup to the internal file-system service inside a read-only
	 * transaction. No monitor is passed, and no permission check is made at this layer.
	 */
	public IVersionableHandle trustedGetChildByName(final ConfigurationHandle configuration, final IFolderHandle parentFolder, final String name) throws TeamRepositoryException {
		if (configuration == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (parentFolder == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (name == null) throw new TeamRepositoryException(new IllegalArgumentException());
		
		IVersionableHandle finalResult = (IVersionableHandle) runInTransaction(true, new IScmFsRunnable() {
				public Object run(IScmFsService internal) throws TeamRepositoryException
				{
					return internal.trustedGetChildByName(configuration, parentFolder, name);
				}
		}, null);
		
		
		return finalResult;
	}
	
	/**
	 * Validates the change-set array (non-null, at most 2048 handles, no null elements) before any
	 * transaction. pageDescriptor is passed through without a check.
	 */
	public IConsolidatedChangesReport getConsolidatedChanges(final IChangeSetHandle[] changeSets, final IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
		if (changeSets.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		for (IChangeSetHandle handle : changeSets) {
			if (handle == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
		}
	    
		IConsolidatedChangesReport finalResult = (IConsolidatedChangesReport) runInTransaction(true, new IScmRunnable() {

				@Override
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
				{
					IConsolidatedChangesReport result = internal.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
					return result;
				}
		}, monitor);
		
		// The trailing 10 is passed to the tracing monitor together with the result; only the
		// service name identifies the call.
		ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.getConsolidatedChanges", finalResult, 10); //$NON-NLS-1$
		
		return finalResult;
	}
	
	@Override
	public IConsolidatedChangeSetsPathReport calculateParentPaths(final IContextHandle context, final IChangeSetHandle[] changeSets, final UUID[] parentIds, final IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
		if (changeSets.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		for (IChangeSetHandle handle : changeSets) {
			if (handle == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
		}
		
		// parentIds is required, but a null changedItems is replaced with an empty array, so the
		// inner service never sees null there.
		if (parentIds == null) throw new TeamRepositoryException(new IllegalArgumentException("parentIds must not be null")); //$NON-NLS-1$

		final IVersionableHandle[] changed = changedItems != null ? changedItems : new IVersionableHandle[0];

		IConsolidatedChangeSetsPathReport finalResult = (IConsolidatedChangeSetsPathReport) runInTransaction(true, new IScmRunnable<IConsolidatedChangeSetsPathReport>() {

			@Override
			public IConsolidatedChangeSetsPathReport run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				// This passes the outer monitor, not monitorHandle, unlike getConsolidatedChanges.
				IConsolidatedChangeSetsPathReport result = internal.calculateParentPaths(context, changeSets, parentIds, changed, monitor);
				return result;
			}
		}, monitor);

		ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.calculateParentPaths", finalResult, 4); //$NON-NLS-1$
		
		return finalResult;
	}        
    
    /**
     * Runs outerRunnable under process advice for saving a closed change set. If the change set
     * has no process area, the runnable runs directly with null and no advisors are involved.
     */
    private Object advise(final String operationId, IChangeSetHandle changeSetHandle, SaveClosedChangeSetOperationData.ChangeType type, String[] links, RepositoryRunnable outerRunnable) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        IProcessAreaHandle areaHandle = ProcessUtils.getProcessArea(changeSet, getItemProvider());
        if (areaHandle == null) {
            return outerRunnable.run(null);
        } 
        
        IProcessServerService processService = getProcessService();
        // itemService is switched to the SCM-scoped item service for the process-area fetch and
        // the operation; the plain service was used only to fetch the change set.
        itemService = getRepositoryItemServiceForScm();
        IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        ArrayList<URI> uriList = new ArrayList<URI>();
        if (links != null) {
            for (String link : links) {
                // Null link entries are skipped. A malformed link makes URI.create throw
                // IllegalArgumentException, which aborts the whole advise.
                if (link != null)
                    uriList.add(URI.create(link));
            }
        }
        
        IContributorHandle authenticatedContributor = getAuthenticatedContributor();
        RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService)getService(IScmQueryService.class), 
                authenticatedContributor, operationId, 
                area, null, 
                new SaveClosedChangeSetOperationData(changeSet, type, uriList));

        operation.setBlock(outerRunnable);
        // adviseAndExecute runs the advisors before the block. The block's result is read back
        // from the operation, not returned by this call.
        processService.getServerProcess(operation.getProcessArea()).adviseAndExecute(operation);
        
        return operation.getReturnValue();
    }

    /**
     * Builds a new provider on every call from the current request's services, URL and
     * contributor, so it must not be cached across requests.
     */
    private ItemProvider getItemProvider() {
        return new ServerItemProvider(this, (IScmService) getService(IScmService.class), (IRepositoryItemService) getService(IRepositoryItemService.class), 
                (IServerQueryService) getService(IServerQueryService.class), (IScmQueryService) getService(IScmQueryService.class), (ITransactionService)getService(ITransactionService.class), getRequestRepositoryURL(), getAuthenticatedContributor());
    }

}
