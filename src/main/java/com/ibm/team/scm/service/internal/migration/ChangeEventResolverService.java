/*
 * Maps an SCM change event to the UUID of the context that governs who may read it. That context
 * is the project area owning the stream or component involved, the contributor's own id for
 * contributor lock events, or IContext.PUBLIC. The event category chooses where the item comes
 * from: a string extension for deliveries, or the event's item otherwise. Streams are resolved
 * through the workspace's process area, and components through ProcessUtils with a
 * ServerItemProvider. An item that cannot be found, a missing stream id and an unknown category
 * all give PUBLIC.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

public class ChangeEventResolverService extends AbstractScmService implements IChangeEventContextResolver
{
    public ChangeEventResolverService()
    {
        // nothing to do.
    }

    /**
     * Dispatches on the exact category string. Categories not listed fall through to the final
     * return and resolve to PUBLIC.
     */
    public UUID getChangeEventContextId(IChangeEvent changeEvent) throws TeamRepositoryException
    {
        String category = changeEvent.getCategory();
        IRepositoryItemService itemSvc = getRepositoryItemServiceForScm();
        try {
            if (category.equals("com.ibm.team.scm.eventCategory.delivery") ||
                    category.equals("com.ibm.team.scm.eventCategory.baselineDelivery"))
            {
            // Delivery events carry the stream id as a string extension keyed by the workspace
            // item type's name, not as the event item. Without that extension the event is public.
            String streamId = changeEvent.getStringExtension(IWorkspace.ITEM_TYPE.getName());
            if (streamId == null) return IContext.PUBLIC;
            UUID asUUID = UUID.valueOf(streamId);
            // The handle has no state id, so the fetch below reads the stream by its item id
            // alone.
            IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(asUUID, null);

            return getContextForWorkspace(ws, itemSvc);

        } else if (category.equals("com.ibm.team.scm.eventCategory.newStream")
                || category.equals("com.ibm.team.scm.eventCategory.stream.propertyChange")
                || category.equals("com.ibm.team.scm.eventCategory.stream.baselineset.add")
                || category.equals("com.ibm.team.scm.eventCategory.stream.baselineset.remove")
                )
        {
            IWorkspaceHandle ws = (IWorkspaceHandle) changeEvent.getItem();
            return getContextForWorkspace(ws, itemSvc);

        } else if (category.equals("com.ibm.team.scm.eventCategory.deleteStream")) {
            // Returned without fetching anything.
            return IContext.PUBLIC;
        }
            else if (category.equals("com.ibm.team.scm.eventCategory.stream.component.add")
                || category.equals("com.ibm.team.scm.eventCategory.stream.component.drop")
                || category.equals("com.ibm.team.scm.eventCategory.stream.component.replace"))
        {
            IWorkspaceHandle ws = (IWorkspaceHandle) changeEvent.getItem();
            return getContextForWorkspace(ws, itemSvc);

        }
        else if (category.equals("com.ibm.team.scm.eventCategory.stream.lock.acquire")
                || category.equals("com.ibm.team.scm.eventCategory.stream.lock.release")
                || category.equals("com.ibm.team.scm.eventCategory.stream.lock.transfer")
                || category.equals("com.ibm.team.scm.eventCategory.stream.lock.destroy"))
        {
            IWorkspaceHandle ws = (IWorkspaceHandle) changeEvent.getItem();

            return getContextForWorkspace(ws, itemSvc);

        }
        else if (category.equals("com.ibm.team.scm.eventCategory.contributor.broken.lock") ||
                         category.equals("com.ibm.team.scm.eventCategory.contributor.transfer.lock"))
        {
            // For these contributor events the context is the contributor's own item id, not a
            // project area.
            IContributorHandle contributor = (IContributorHandle) changeEvent.getItem();
            return contributor.getItemId();
        } else if (category.equals("com.ibm.team.scm.eventCategory.newComponent") ||
                                    category.equals("com.ibm.team.scm.eventCategory.component.name") ||
                                    category.equals("com.ibm.team.scm.eventCategory.component.owner")) {
            IComponentHandle component = (IComponentHandle) changeEvent.getItem();
            return getContextForComponent(component, itemSvc);
        }
        } catch (ItemNotFoundException e) {
            // Any item that no longer exists, whether stream, component or process area, makes the
            // event public instead of failing.
            return IContext.PUBLIC;
        }

        return IContext.PUBLIC;
    }

    /**
     * Fetches the full component and asks ProcessUtils for its process area. ProcessUtils gets a
     * ServerItemProvider assembled from this service's own services, the request repository URL
     * and the authenticated contributor. No process area means PUBLIC. Otherwise the area is
     * fetched and its project area's item id is returned.
     */
    private UUID getContextForComponent(IComponentHandle component, IRepositoryItemService itemSvc) throws TeamRepositoryException
    {
        IComponent fetchedComponent = (IComponent)itemSvc.fetchItem(component, null);
        IProcessAreaHandle processAreaHandle = ProcessUtils.getProcessArea(fetchedComponent, 
                new ServerItemProvider(this, 
                        getService(IScmService.class),
                        itemSvc,
                        getService(IServerQueryService.class),
                        getService(IScmQueryService.class),
                        getService(ITransactionService.class),
                        getRequestRepositoryURL(),
                        getAuthenticatedContributor())
                        );
        if (processAreaHandle == null) return IContext.PUBLIC;
        IProcessArea processArea = (IProcessArea)itemSvc.fetchItem(processAreaHandle, null);
        return processArea.getProjectArea().getItemId();
    }

    /**
     * Same as the component case, but ProcessUtils takes the fetched workspace and the item
     * service directly and returns the process area itself, so no second fetch is needed.
     */
    private UUID getContextForWorkspace(IWorkspaceHandle ws, IRepositoryItemService itemSvc) throws TeamRepositoryException
    {
        IWorkspace workspace = (IWorkspace) itemSvc.fetchItem(ws, null);
        IProcessArea processArea = ProcessUtils.getProcessArea(workspace, itemSvc);

        if (processArea == null) return IContext.PUBLIC;
        else return processArea.getProjectArea().getItemId();
    }
}
