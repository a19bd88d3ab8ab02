/*
 * Serves the SCM REST requests that list and read workspaces, streams, components, baseline sets,
 * change sets, history and locks, and the requests that create and update workspaces. Each public
 * entry point checks its parameters and then runs its work through the inherited runInTransaction.
 * The read requests pass true to it, and postWorkspace and postPutWorkspace pass false. Bulk
 * listings go through getAllItemsForPages, which runs an item query, fetches the matches in
 * batches of 2048 handles and keeps only the items the caller may read. Results are sorted before
 * they are wrapped in DTOs: workspaces and components by name with a collator for the client's
 * first locale, baseline sets and team change sets newest first. Much of the DTO building is
 * handed to RestServiceUtil together with a ServiceHelperForScm built from this service and that
 * locale.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ComponentOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest.dto.HistoryDTO;
import com.ibm.team.scm.common.internal.rest.dto.ItemQueryPageDTO;
import com.ibm.team.scm.common.internal.rest.dto.ScmRestDtoFactory;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListItemDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.RestUtils;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Implements IScmRestService on AbstractScmService. The service lookup, transactions,
 * authenticated contributor, repository URL and client locales used throughout are inherited
 * rather than defined here.
 */
public class ScmRestService extends AbstractScmService implements IScmRestService {

    /**
     * Caps how many change set ids getFindChangeSets returns per request, whatever length the
     * client asks for. It also caps the page size that each findChangeSets round requests, even
     * when start plus length is larger.
     */
    private static final int MAX_FIND_CHANGESETS_LENGTH = 512;

    /**
     * Runs q with the given parameters in its own transaction and returns the matching items,
     * fetched with the given property list (null from the workspace and component callers,
     * COMPLETE for baseline sets). Handles are buffered in a 2048-slot array. Each full buffer is
     * fetched, stripped of null items and filtered for the caller's read access before being
     * appended. Once at least 2048 readable items are held, no further handles are fetched. An
     * empty list is returned when nothing readable matches.
     */
    private List<? extends IManagedItem> getAllItemsForPages(final IItemQuery q, final Object[] parameters, final String[] properties) throws TeamRepositoryException {
        return getService(ITransactionService.class).runInTransaction(true,
                new ITransactionRunnable<List<? extends IManagedItem>>() {

                    public List<? extends IManagedItem> run() throws TeamRepositoryException {

                        // Create a server item provider
                        final ServerItemProvider serverItemProvider = new ServerItemProvider(ScmRestService.this,
                                getService(IScmService.class),
                                getService(IRepositoryItemService.class), getQueryService(),
                                getService(IScmQueryService.class),
                                getService(ITransactionService.class), getRequestRepositoryURL(),
                                getAuthenticatedContributor());

                        // The query result is an open cursor. The finally block closes it on every
                        // path, including the early return of the tail batch and any exception
                        // thrown by fetching or filtering.
                        final IItemQueryResult queryResult = getQueryService().queryItems(q, parameters);

                        // Create a read access validator using the factory
                        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(serverItemProvider);
                        try {
                            int cnt = 0;
                            // The buffer is reused for every batch, and cnt counts the handles
                            // stored in it since the last fetch.
                            IItemHandle[] page = new IItemHandle[2048];
                            ArrayList<IManagedItem> result = null;
                            // fetch successive pages of fetchItems() requests, limiting to
                            // the maximum page size, but stopping once the entire set of
                            // handles has been fetched.
                            // For each batch, filter the fetched items to ensure client has read access
                            while (queryResult.hasNext()) {
                                // This check runs before the next handle is stored, so a full
                                // buffer is fetched only when a 2049th handle is waiting. A query
                                // with exactly 2048 matches therefore leaves cnt at 2048 and is
                                // fetched by the tail step below, without trimming.
                                if (cnt == 2048) {
                                    IItem[] items = getRepositoryItemServiceForScm().fetchItems(page, properties);
                                    List<IManagedItem> pageItems = new ArrayList<IManagedItem>(2048);
                                    for (IItem item : items) {
                                        // Null entries in the fetched array are dropped so that
                                        // the validator and the callers' casts to workspace,
                                        // component or baseline set only see real items.
                                        if (item != null) {
                                            pageItems.add((IManagedItem) item);
                                        }
                                    }
                                    if (!pageItems.isEmpty()) {
                                        // Filtering happens per batch, so the 2048 stop below
                                        // counts only items the caller may read, not raw query
                                        // matches.
                                        pageItems = validator.filterForReadAccess(pageItems);
                                        if (!pageItems.isEmpty()) {
                                            if (result == null) {
                                                // The result list is created lazily. A query whose
                                                // readable items all come in the tail batch never
                                                // allocates it.
                                                result = new ArrayList<IManagedItem>(4096);
                                            }
                                            result.addAll(pageItems);
                                        }
                                    }
                                    cnt = 0;
                                    // Stop once a full page of results has been collected
                                    if (result != null && result.size() >= 2048) {
                                        break;
                                    }
                                }
                                page[cnt++] = queryResult.nextHandle();
                            }
                            // fetch the remaining handles
                            if (cnt != 0) {
                                // The tail buffer is trimmed to the handles actually stored, so
                                // fetchItems never receives trailing null slots. With 2100
                                // matches, the first batch is fetched at handle 2049, cnt ends at
                                // 52, and a 52-element array is fetched here.
                                if (cnt != page.length) {
                                    IItemHandle[] tmp = page;
                                    page = new IItemHandle[cnt];
                                    System.arraycopy(tmp, 0, page, 0, cnt);
                                }
                                IItem[] items = getRepositoryItemServiceForScm().fetchItems(page, properties);
                                List<IManagedItem> pageItems = new ArrayList<IManagedItem>(cnt);
                                for (IItem item : items) {
                                    if (item != null) {
                                        pageItems.add((IManagedItem) item);
                                    }
                                }
                                if (!pageItems.isEmpty()) {
                                    pageItems = validator.filterForReadAccess(pageItems);
                                    if (!pageItems.isEmpty()) {
                                        if (result == null) {
                                            // When only the tail batch produced readable items,
                                            // its filtered list is returned as it is instead of
                                            // being copied into a new result list.
                                            return pageItems;
                                        }
                                        result.addAll(pageItems);
                                    }
                                }
                            }
                            if (result == null) {
                                return Collections.emptyList();
                            }
                            return result;
                        } finally {
                            queryResult.close();
                        }
                    }
                });
    }

    /**
     * Creates n fresh item handle input arguments from q, in index order. An n of zero gives an
     * empty array.
     */
    private IItemHandleInputArg[] getInputArgs(IItemQuery q, int n) {
        IItemHandleInputArg[] args = new IItemHandleInputArg[n];
        for (int i = 0; i < n; i += 1) {
            args[i] = q.newItemHandleArg();
        }
        return args;
    }

    /**
     * Returns the project area handle first, followed by the team area handles listed on the
     * fetched project area. The list therefore always holds at least the project area itself.
     * projectAreaItemId must parse as a UUID, otherwise UUID.valueOf fails before anything is
     * fetched.
     */
    private List<IProcessAreaHandle> getProcessAreaHandles(String projectAreaItemId) throws TeamRepositoryException {
        IProjectAreaHandle pah = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
        IProjectArea pa = (IProjectArea) getRepositoryItemServiceForScm().fetchItem(pah, null);
        List<IProcessAreaHandle> processAreaHandles = new ArrayList<IProcessAreaHandle>();
        processAreaHandles.add(pah);
        processAreaHandles.addAll(pa.getTeamAreas());
        return processAreaHandles;
    }

    /**
     * Lists workspaces and streams in one read transaction. Which query runs is chosen by
     * getWorkspaces0 from the parameters.
     */
    public WorkspaceListDTO getWorkspaces(final ParmsGetWorkspaces parms) throws TeamRepositoryException {
        return runInTransaction(true, new ITransactionRunnable<WorkspaceListDTO>() {
            public WorkspaceListDTO run() throws TeamRepositoryException {
                return getWorkspaces0(parms);
            }
        });
    }

    /**
     * The project area takes precedence over the owner. When both are given, the project area
     * query runs and the owner is used only to set each entry's inTeamArea flag. When neither is
     * given, every workspace the caller may read is listed.
     */
    private WorkspaceListDTO getWorkspaces0(ParmsGetWorkspaces parms) throws TeamRepositoryException {
        if (parms.projectAreaItemId != null) {
            return getWorkspacesInProjectArea(parms);
        }
        if (parms.ownerItemId != null) {
            return getWorkspacesWithOwner(parms);
        }
        return getAllWorkspaces();
    }

    /**
     * Selects workspaces whose owner is the project area or one of its team areas, using an
     * IN-list condition from QueryUtils, and sorts them by name. When an owner id is also given,
     * each entry records whether the workspace's owning process area has that contributor as a
     * member.
     */
    private WorkspaceListDTO getWorkspacesInProjectArea(ParmsGetWorkspaces parms) throws TeamRepositoryException {
        WorkspaceListDTO result = ScmRestDtoFactory.eINSTANCE.createWorkspaceListDTO();
        List<IProcessAreaHandle> processAreaHandles = getProcessAreaHandles(parms.projectAreaItemId);
        if (processAreaHandles.isEmpty()) {
            return result;
        }
        BaseWorkspaceQueryModel.WorkspaceQueryModel m = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        IScmQueryService scmQueryService = getService(IScmQueryService.class);
        // QueryUtils builds the predicate together with the values it binds. condition.parameters
        // must be passed with q unchanged and in its own order, as getAllItemsForPages does below.
        QueryUtils.QueryExpression condition = QueryUtils.createInListCondition(q, m.owner(), processAreaHandles, scmQueryService);
        q.filter(condition.predicate);

        List<IWorkspace> workspaces = (List<IWorkspace>) getAllItemsForPages(q, condition.parameters.toArray(), null);
        if (workspaces.isEmpty()) {
            return result;
        }

        // Without an owner id, the membership set stays empty and inTeamArea is never set. Entries
        // then keep the DTO's default value rather than an explicit false.
        boolean ownerGiven = parms.ownerItemId != null;
        Set<UUID> membersTeamAreaIds = new HashSet<UUID>();
        if (ownerGiven) {
            List<IProcessArea> processAreas = getMemberProcessAreas(parms.ownerItemId, processAreaHandles);
            for (IProcessArea processArea : processAreas) {
                membersTeamAreaIds.add(processArea.getItemId());
            }
        }
        sortWorkspaces(workspaces);
        for (IItem item : workspaces) {
            IWorkspace workspace = (IWorkspace) item;
            WorkspaceListItemDTO itemDTO = ScmRestDtoFactory.eINSTANCE.createWorkspaceListItemDTO();
            itemDTO.setWorkspace(workspace);
            if (ownerGiven) {
                // The lookup uses the owning process area's id. A workspace owned by a team area
                // counts as in the team area only if the given owner is a member of that same
                // area, not merely of the project area.
                itemDTO.setInTeamArea(membersTeamAreaIds.contains(workspace.getOwner().getItemId()));
            }
            result.getItems().add(itemDTO);
        }

        return result;
    }

    /**
     * Fetches all the given process areas with COMPLETE properties in one call, then keeps those
     * whose membership includes the contributor with ownerItemId, in the order fetchItems returns
     * them. An empty list means the contributor belongs to none of them.
     */
    private List<IProcessArea> getMemberProcessAreas(String ownerItemId, List<IProcessAreaHandle> processAreaHandles)
            throws TeamRepositoryException {
        UUID ownerUUID = UUID.valueOf(ownerItemId);
        IContributorHandle ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(ownerUUID, null);
        IItem[] processAreas = getRepositoryItemServiceForScm().fetchItems(processAreaHandles.toArray(new IProcessAreaHandle[processAreaHandles.size()]),
                IRepositoryItemService.COMPLETE);
        List<IProcessArea> memberProcessAreas = new ArrayList<IProcessArea>();
        for (IItem item : processAreas) {
            IProcessArea processArea = (IProcessArea) item;
            if (processArea.hasMember(ownerHandle)) {
                memberProcessAreas.add(processArea);
            }
        }
        return memberProcessAreas;
    }

    /**
     * Sorts the list in place by workspace name using an ICU collator for the client's first
     * locale, so the order follows that locale's collation rules rather than raw character codes.
     */
    private void sortWorkspaces(List workspaces) {
        final Collator collator = Collator.getInstance(getClientLocale());
        Collections.sort(workspaces, new Comparator<IWorkspace>() {
            public int compare(IWorkspace w1, IWorkspace w2) {
                return collator.compare(w1.getName(), w2.getName());
            }
        });
    }

    /**
     * Runs an exact-match query on the owner's item id, sorts the readable results by name and
     * wraps them without setting inTeamArea.
     */
    private WorkspaceListDTO getWorkspacesWithOwner(ParmsGetWorkspaces parms) throws TeamRepositoryException {
        UUID ownerUUID = UUID.valueOf(parms.ownerItemId);
        BaseWorkspaceQueryModel.WorkspaceQueryModel m = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // The filter declares a single UUID placeholder, so the parameters array passed below must
        // hold exactly one UUID in that position.
        q.filter(m.owner().itemId()._eq(q.newUUIDArg()));

        List<IWorkspace> workspaces = (List<IWorkspace>) getAllItemsForPages(q, new Object[] { ownerUUID }, null);
        sortWorkspaces(workspaces);
        WorkspaceListDTO result = ScmRestDtoFactory.eINSTANCE.createWorkspaceListDTO();
        for (IItem workspace : workspaces) {
            WorkspaceListItemDTO itemDTO = ScmRestDtoFactory.eINSTANCE.createWorkspaceListItemDTO();
            itemDTO.setWorkspace((IWorkspace) workspace);
            result.getItems().add(itemDTO);
        }
        return result;
    }

    /**
     * Queries every workspace with no filter. The read access filtering and the 2048 stop in
     * getAllItemsForPages are the only limits on what comes back.
     */
    private WorkspaceListDTO getAllWorkspaces() throws TeamRepositoryException {
        BaseWorkspaceQueryModel.WorkspaceQueryModel m = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        List<IWorkspace> workspaces = (List<IWorkspace>) getAllItemsForPages(q, new Object[0], null);
        sortWorkspaces(workspaces);
        WorkspaceListDTO result = ScmRestDtoFactory.eINSTANCE.createWorkspaceListDTO();
        for (IItem workspace : workspaces) {
            WorkspaceListItemDTO itemDTO = ScmRestDtoFactory.eINSTANCE.createWorkspaceListItemDTO();
            itemDTO.setWorkspace((IWorkspace) workspace);
            result.getItems().add(itemDTO);
        }
        return result;
    }

    /**
     * Lists components in one read transaction. The owner parameter selects between the owner
     * lookup and a full listing.
     */
    public ComponentListDTO getComponents(final ParmsGetComponents parms) throws TeamRepositoryException {
        return runInTransaction(true, new ITransactionRunnable<ComponentListDTO>() {
            public ComponentListDTO run() throws TeamRepositoryException {
                return getComponents0(parms);
            }
        });
    }

    /**
     * With an owner id, components are found through ComponentUtils by owner. Otherwise every
     * readable component in the repository is listed.
     */
    private ComponentListDTO getComponents0(ParmsGetComponents parms) throws TeamRepositoryException {
        if (parms.ownerItemId != null) {
            return getComponentsWithOwner(parms);
        }
        return getAllComponents();
    }

    /**
     * Queries all components through getAllItemsForPages, sorts them by name for the client
     * locale, and hands getComponentList a fresh ArrayList copy rather than the list that was
     * returned.
     */
    private ComponentListDTO getAllComponents() throws TeamRepositoryException {
        BaseComponentQueryModel.ComponentQueryModel m = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        List<IComponent> result = (List<IComponent>) getAllItemsForPages(q, new Object[0], null);
        RestServiceUtil.sortComponents(result, getClientLocale());

        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return RestServiceUtil.getComponentList(new ArrayList<IComponent>(result), serviceHelper);
    }

    /**
     * Finds the owner's component handles, filters them for read access before fetching anything,
     * fetches them COMPLETE, sorts them by name and builds the DTO. Unlike getAllItemsForPages,
     * this filters handles rather than fetched items, so unreadable components are never fetched.
     */
    private ComponentListDTO getComponentsWithOwner(ParmsGetComponents parms) throws TeamRepositoryException {
        List<IComponentHandle> components = ComponentUtils.findComponentsByOwner(UUID.valueOf(parms.ownerItemId), getQueryService(),
                getService(ITransactionService.class));

        List<IComponent> result = new ArrayList<IComponent>(components.size());

        IScmQueryService scmQueryService = getService(IScmQueryService.class);

        // Create a server item provider
        final ServerItemProvider serverItemProvider = new ServerItemProvider(ScmRestService.this,
                getService(IScmService.class),
                getService(IRepositoryItemService.class),
                getService(IServerQueryService.class),
                scmQueryService, 
                getService(ITransactionService.class), getRequestRepositoryURL(),
                getAuthenticatedContributor());

        // Create a read access validator using the factory
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(serverItemProvider);

        int componentsSize = components.size();
        // Lists of 2048 or more handles are handled in slices of 2048. For example, 5000 handles
        // give the slices 0–2047, 2048–4095 and 4096–4999. The loop stops once 2048 readable
        // components are held, so later slices are then neither filtered nor fetched.
        if (componentsSize >= 2048) {
            int left = componentsSize;
            int i = 0;
            while (left > 0) {
                int from = i * 2048;
                int size = Math.min(2048, left);
                List<IComponentHandle> temp = validator.filterForReadAccess(components.subList(from, from + size));
                IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemServiceForScm(), temp.toArray(new IComponentHandle[temp.size()]), IRepositoryItemService.COMPLETE);
                // The size check inside the fetch loop stops at exactly 2048 even in the middle of
                // a slice, so the large-list path never returns more than 2048 components.
                while (iterator.hasNext() && result.size() < 2048) {
                    result.add((IComponent) iterator.next());
                }
                if (result.size() >= 2048) {
                    break;
                }
                left -= size;
                ++i;
            }
        } else {
            // Smaller lists are filtered and fetched in a single pass with no cap on the result
            // size.
            components = validator.filterForReadAccess(components);
            IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemServiceForScm(), components.toArray(new IComponentHandle[components.size()]), IRepositoryItemService.COMPLETE);
            while (i.hasNext()) {
                result.add((IComponent) i.next());
            }
        }
        // Sorting happens after the cap. With a large owner list, the 2048 components returned are
        // the first readable ones in handle order, which are then ordered by name.
        RestServiceUtil.sortComponents(result, getClientLocale());
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return RestServiceUtil.getComponentList(result, serviceHelper);
    }

    /**
     * Validates the parameters before opening the read transaction. The lookup itself and the DTO
     * building are done by RestServiceUtil.getVersionable0.
     */
    public VersionableDTO getVersionable(final ParmsGetVersionable parms) throws TeamRepositoryException {
        RestServiceUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(true, new ITransactionRunnable<VersionableDTO>() {
            public VersionableDTO run() throws TeamRepositoryException {
                return RestServiceUtil.getVersionable0(parms, serviceHelper);
            }
        });
    }

    /**
     * For a change set request, only the change set id is required.
     */
    private void validate(ParmsGetChangeSet parms) throws TeamRepositoryException {
        RestServiceUtil.required(parms.changeSetItemId, "changeSetItemId");
    }

    /**
     * Returns baseline sets inside one read transaction. The workspace parameter selects the
     * source, as described in getBaselineSets0.
     */
    public IBaselineSet[] getBaselineSets(final ParmsGetBaselineSets parms) throws TeamRepositoryException {
        return runInTransaction(true, new ITransactionRunnable<IBaselineSet[]>() {
            public IBaselineSet[] run() throws TeamRepositoryException {
                return getBaselineSets0(parms);
            }
        });
    }

    /**
     * With a workspace id, only the baseline sets associated with that workspace are returned.
     * Otherwise all readable baseline sets in the repository are returned.
     */
    private IBaselineSet[] getBaselineSets0(ParmsGetBaselineSets parms) throws TeamRepositoryException {
        if (parms.workspaceItemId != null) {
            return getBaselineSetsAssociatedWithWorkspace(parms);
        }
        return getAllBaselineSets();
    }

    /**
     * Items are fetched COMPLETE because sortBaselineSets reads each set's creation date.
     */
    private IBaselineSet[] getAllBaselineSets() throws TeamRepositoryException {
        BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        List<IBaselineSet> result = (List<IBaselineSet>) getAllItemsForPages(q, new Object[0], IRepositoryItemService.COMPLETE);
        sortBaselineSets(result);
        return result.toArray(new IBaselineSet[result.size()]);
    }

    /**
     * Asks the SCM service for the workspace's baseline set handles, fetches them COMPLETE through
     * an item service iterator, skips null items, stops at 2048 and sorts what was kept newest
     * first. A workspace with no baseline sets returns an empty array before any fetch.
     */
    private IBaselineSet[] getBaselineSetsAssociatedWithWorkspace(ParmsGetBaselineSets parms) throws TeamRepositoryException {
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
        IBaselineSetHandle[] handles = getScmService().getBaselineSets(workspaceHandle, null, null);
        if (handles.length == 0) {
            return new IBaselineSet[0];
        }
        IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemServiceForScm(),
                handles, IRepositoryItemService.COMPLETE);
        List<IBaselineSet> result = new ArrayList<IBaselineSet>(handles.length);
        // The cap is checked before each next call. A workspace with more than 2048 sets therefore
        // yields the first 2048 in iterator order, which are only then sorted by date.
        while (i.hasNext() && result.size() < 2048) {
            IItem item = i.next();
            if (item != null) {
                result.add((IBaselineSet) item);
            }
        }
        sortBaselineSets(result);
        return result.toArray(new IBaselineSet[result.size()]);
    }

    /**
     * Negating compareTo puts later creation dates first. A set created on day 5 sorts ahead of
     * one created on day 2.
     */
    private void sortBaselineSets(List baselineSets) {
        Collections.sort(baselineSets, new Comparator<IBaselineSet>() {
            public int compare(IBaselineSet s1, IBaselineSet s2) {
                return -(s1.getCreationDate().compareTo(s2.getCreationDate()));
            }
        });
    }

    /**
     * Rejects a missing workspaceItemId with IllegalArgumentException before any transaction
     * starts. RestServiceUtil.createWorkspaceDTO builds the response from the handle.
     */
    public WorkspaceDTO getWorkspace(final ParmsGetWorkspace parms) throws TeamRepositoryException {
        if (parms.workspaceItemId == null) {
            throw new IllegalArgumentException("missing workspaceItemId parameter");
        }

        return runInTransaction(true, new ITransactionRunnable<WorkspaceDTO>() {
            public WorkspaceDTO run() throws TeamRepositoryException {
                return getWorkspace0(parms);
            }
        });
    }

    private WorkspaceDTO getWorkspace0(ParmsGetWorkspace parms) throws TeamRepositoryException {
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId),
                null);
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return RestServiceUtil.createWorkspaceDTO(workspaceHandle, serviceHelper);
    }

    /**
     * Finds workspaces and streams whose names match nameFilter. Any match flag that is absent
     * defaults to false and is written back into parms. If startIndex or count is missing,
     * startIndex is negative or count is not positive, every page of the query is walked, with a
     * supplied count passed on as the limit. Otherwise exactly one page is served.
     */
    public WorkspaceListDTO getWorkspacesByName(final ParmsGetWorkspacesByName parms) throws TeamRepositoryException {
        if (parms.nameFilter == null) {
            throw new IllegalArgumentException("missing nameFilter parameter");
        }
        if (parms.matchOwners == null) {
            parms.matchOwners = Boolean.FALSE;
        }
        if (parms.matchWorkspaces == null) {
            parms.matchWorkspaces = Boolean.FALSE;
        }
        if (parms.matchStreams == null) {
            parms.matchStreams = Boolean.FALSE;
        }
        WorkspaceListDTO workspaces = ScmRestDtoFactory.eINSTANCE.createWorkspaceListDTO();

        IScmQueryService scmQueryService = getService(IScmQueryService.class);
        IQueryService queryService = getService(IQueryService.class);

        // Integer.MAX_VALUE stands for no limit, both in the query and in the size checks of
        // addWorkspacesFromPage.
        int count = Integer.MAX_VALUE;

        // Create a server item provider
        final ServerItemProvider serverItemProvider = new ServerItemProvider(ScmRestService.this,
                getService(IScmService.class),
                getService(IRepositoryItemService.class), getQueryService(),
                getService(IScmQueryService.class),
                getService(ITransactionService.class), getRequestRepositoryURL(),
                getAuthenticatedContributor());

        // Create a read access validator using the factory
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(serverItemProvider);

        IItemQueryPage page = null;
        if ((parms.startIndex == null) || (parms.count == null) ||
                (parms.startIndex.intValue() < 0) || (parms.count.intValue() <= 0)) {
            if (parms.count != null) {
                count = parms.count.intValue();
            }

            // This first query only opens the result set and its token. Each page it yields is
            // then read access filtered as it is added.
            page = scmQueryService.findWorkspacesByName(parms.nameFilter, parms.matchWorkspaces.booleanValue(), parms.matchStreams.booleanValue(), parms.matchOwners
                    .booleanValue(), count, null);
            while (true) {
                addWorkspacesFromPage(page, workspaces, count, validator);
                if (!page.hasNext()) {
                    break;
                }
                // Later pages are fetched through the query token from the previous page's next
                // start position. Once count entries are held, addWorkspacesFromPage returns at
                // once, so those pages add nothing.
                page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
            }
            return workspaces;
        }

        // In paged mode count is positive, so at most count readable workspaces are returned. For
        // startIndex 20 and count 10, the query first opens with 10 entries and then refetches up
        // to 10 entries from position 20 through its token.
        count = parms.count.intValue();
        page = scmQueryService.findWorkspacesByName(parms.nameFilter, parms.matchWorkspaces.booleanValue(), parms.matchStreams.booleanValue(), parms.matchOwners
                .booleanValue(), count, null);
        // In paged mode, a start index above zero is served by refetching from the query
        // token at that index. A start index of zero uses the first page of count entries as it
        // is.
        if (parms.startIndex.intValue() > 0) {
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(), parms.startIndex, parms.count);
        }
        addWorkspacesFromPage(page, workspaces, count, validator);
        return workspaces;
    }

    /**
     * Fetches the page's items COMPLETE, drops nulls, filters for read access and appends list
     * entries until the list holds count items. Filtering runs after the query has paged its
     * handles, so a page can add fewer entries than it has handles. Each entry's inTeamArea flag
     * carries whether the workspace is a stream.
     */
    private void addWorkspacesFromPage(IItemQueryPage page, WorkspaceListDTO list, int count, IScmReadAccessValidator validator) throws TeamRepositoryException {
        // Returning early when the list is already full avoids fetching the items of a page that
        // could not add anything.
        if (list.getItems().size() == count) {
            return;
        }
        IItemHandle[] handles = (IItemHandle[]) page.getItemHandles().toArray(new IItemHandle[page.getItemHandles().size()]);
        IItem[] items = getService(IRepositoryItemService.class).fetchItems(handles, IRepositoryItemService.COMPLETE);
        List<IWorkspace> workspaces = new ArrayList<IWorkspace>(items.length);
        for (IItem item : items) {
            if (item != null) {
                workspaces.add((IWorkspace) item);
            }
        }

        workspaces = validator.filterForReadAccess(workspaces);
        for (IWorkspace workspace : workspaces) {
            // The size is checked before each add, so the list never grows past count.
            if (list.getItems().size() == count) {
                return;
            }
            WorkspaceListItemDTO listItem = ScmRestDtoFactory.eINSTANCE.createWorkspaceListItemDTO();
            listItem.setInTeamArea(workspace.isStream());
            listItem.setWorkspace(workspace);
            list.getItems().add(listItem);
        }
    }

    /**
     * Validates the parameters before opening a write transaction. A name and isStream are always
     * required, and a stream also needs a process area id and the type name of that process area.
     * A stream is created for the process area. A workspace is created owned by the authenticated
     * contributor and seeded from seedUuid when one is given, and seedUuid is not used for
     * streams.
     */
    public WorkspaceDTO postWorkspace(final ParmsPostWorkspace parms) throws TeamRepositoryException {
        if (parms.name == null) {
            throw new IllegalArgumentException("missing name parameter");
        }
        if (parms.isStream == null) {
            throw new IllegalArgumentException("missing isStream parameter");
        }
        if (parms.isStream.booleanValue()) {
            if (parms.processAreaId == null) {
                throw new IllegalArgumentException("missing process area id");
            }
            if (parms.processAreaType == null) {
                throw new IllegalArgumentException("missing process area type name");
            }
        }

        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(false, new ITransactionRunnable<WorkspaceDTO>() {
            public WorkspaceDTO run() throws TeamRepositoryException {
                IWorkspaceHandle seedWorkspaceHandle = null;
                if (parms.seedUuid != null) {
                    seedWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.seedUuid), null);
                }

                IScmService scmService = serviceHelper.getScmService();
                // isStream was checked for null before the transaction, so unboxing it here cannot
                // fail.
                if (parms.isStream) {
                    // The client-supplied type name is resolved to an item type within the process
                    // model's namespace. This lets the handle below carry the concrete process
                    // area type rather than a generic one.
                    IItemType itemType = ItemUtil.itemTypeFor(parms.processAreaType, ProcessPackage.eINSTANCE.getNsURI());
                    IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) itemType.createItemHandle(
                            UUID.valueOf(parms.processAreaId), null);
                    WorkspaceRefreshResult result = scmService.createStream(processAreaHandle, parms.name, parms.description, null, null);
                    return RestServiceUtil.createWorkspaceDTO(result.getWorkspace(), serviceHelper);
                }
                WorkspaceRefreshResult result = scmService.createWorkspace(getAuthenticatedContributor(), parms.name, parms.description, null, null, seedWorkspaceHandle,
                        null, null, null);
                return RestServiceUtil.createWorkspaceDTO(result.getWorkspace(), serviceHelper);
            }
        });
    }

    /**
     * Requires itemId and stateId before the write transaction starts. Inside it, the name, the
     * description and the component changes are each applied only when present, in that order. The
     * DTO is then rebuilt from the handle, so it reflects those changes.
     */
    public WorkspaceDTO postPutWorkspace(final ParmsPutWorkspace parms) throws TeamRepositoryException {
        if (parms.itemId == null) {
            throw new IllegalArgumentException("missing itemId parameter");
        }
        if (parms.stateId == null) {
            throw new IllegalArgumentException("missing stateId parameter");
        }
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(false, new ITransactionRunnable<WorkspaceDTO>() {
            public WorkspaceDTO run() throws TeamRepositoryException {
                IScmService scmService = getScmService();
                IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
                // RestUtils.isSet decides whether the name and description are present, whereas
                // components use a plain null check.
                if (RestUtils.isSet(parms.name)) {
                    scmService.setWorkspaceName(workspaceHandle, parms.name, null, null);
                }
                if (RestUtils.isSet(parms.description)) {
                    scmService.setWorkspaceDescription(workspaceHandle, parms.description, null, null);
                }
                if (RestUtils.isSet(parms.newOwnerId)) {
                    // the new owner is not applied
                }
                if (parms.components != null) {
                    List<ComponentOperationDescriptor> ops = getComponentOperations(parms.components);
                    // All parsed component operations are applied in a single updateComponents
                    // call on the workspace.
                    scmService.updateComponents(workspaceHandle, null, ops.toArray(new IComponentOpDescriptor[0]), true, null, null, null);
                }

                return RestServiceUtil.createWorkspaceDTO(workspaceHandle, serviceHelper);
            }
        });
    }

    /**
     * Parses each string as a JSON object with the keys cmd, componentItemId, seed, seedItemId and
     * name, and returns one ComponentOperationDescriptor per string in input order. cmd maps
     * addComponent, removeComponent and replaceComponent to kinds 1, 2 and 3, and any other value
     * is rejected with IllegalArgumentException. Text that fails to parse is rethrown as
     * TeamRepositoryException.
     */
    public List<ComponentOperationDescriptor> getComponentOperations(String[] commandStrings) throws TeamRepositoryException {
        try {
            ArrayList<ComponentOperationDescriptor> componentOps = new ArrayList<ComponentOperationDescriptor>();
            for (String commandString : commandStrings) {
                JSONObject commandObject = JSONObject.parse(new StringReader(commandString));
                String command = RestUtils.getString(commandObject, "cmd");
                String componentId = RestUtils.getString(commandObject, "componentItemId");
                String seedType = RestUtils.getString(commandObject, "seed");
                String seedId = RestUtils.getString(commandObject, "seedItemId");
                String componentName = RestUtils.getString(commandObject, "name");
                ComponentOperationDescriptor op = ScmDtoFactory.eINSTANCE.createComponentOperationDescriptor();
                if (command.equals("addComponent")) {
                    op.setKind(1);
                } else if (command.equals("removeComponent")) {
                    op.setKind(2);
                } else if (command.equals("replaceComponent")) {
                    op.setKind(3);
                } else {
                    throw new IllegalArgumentException(command + " is an invalid component command"); //$NON-NLS-1$
                }

                // Without a componentItemId, a new component named by "name" and owned by the
                // authenticated contributor is created immediately in the caller's transaction. An
                // invalid later command in the same array is therefore raised after that component
                // already exists in the transaction.
                if (componentId == null) {
                    // create new component
                    op.setComponent(getScmService().createComponent(componentName, getAuthenticatedContributor(), null, null));
                } else {
                    op.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentId), null));
                }

                // Every operation built here asks for no detailed report.
                op.setRequiresDetailedReport(false);

                // The seed value must equal the name of the workspace, baseline or baseline set
                // item type, and seedItemId then supplies that item's UUID. Any other seed name
                // raises IllegalArgumentException, and an absent seed leaves the operation
                // unseeded.
                if (seedType != null) {
                    IItemHandle seedItem = null;
                    if (seedType.equals(IWorkspace.ITEM_TYPE.getName())) {
                        seedItem = IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(seedId), null);
                    } else if (seedType.equals(IBaseline.ITEM_TYPE.getName())) {
                        seedItem = IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(seedId), null);
                    } else if (seedType.equals(IBaselineSet.ITEM_TYPE.getName())) {
                        seedItem = IBaselineSet.ITEM_TYPE.createItemHandle(UUID.valueOf(seedId), null);
                    } else {
                        throw new IllegalArgumentException(seedType + " is an invalid seed command"); //$NON-NLS-1$
                    }
                    op.setSeed(seedItem);
                }
                componentOps.add(op);
            }
            return componentOps;
        } catch (IOException e) {
            throw new TeamRepositoryException("Invalid JSON component command", e);
        }

    }

    /**
     * Validates the parameters before opening the read transaction. Assembling the history is done
     * by RestServiceUtil.getHistory0.
     */
    public HistoryDTO getHistory(final ParmsGetHistory parms) throws TeamRepositoryException {
        RestServiceUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(true, new ITransactionRunnable<HistoryDTO>() {
            public HistoryDTO run() throws TeamRepositoryException {
                return RestServiceUtil.getHistory0(parms, serviceHelper);
            }
        });
    }

    /**
     * Reuses the richer change set lookup and returns only its plain ChangeSetDTO part.
     */
    public ChangeSetDTO getChangeSet(final ParmsGetChangeSet parms) throws TeamRepositoryException {
        validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(true, new ITransactionRunnable<ChangeSetDTO>() {
            public ChangeSetDTO run() throws TeamRepositoryException {
                return RestServiceUtil.getChangeSetPlus0(parms, serviceHelper).getChangeSetDTO();
            }
        });
    }

    /**
     * Both the project area id and the owner id are required before the read transaction starts.
     */
    public ChangeSetDTO[] getTeamChanges(final ParmsGetTeamChanges parms) throws TeamRepositoryException {
        RestServiceUtil.required(parms.projectAreaItemId, "projectAreaItemId");
        RestServiceUtil.required(parms.ownerItemId, "ownerItemId");
        return runInTransaction(true, new ITransactionRunnable<ChangeSetDTO[]>() {
            public ChangeSetDTO[] run() throws TeamRepositoryException {
                return getTeamChanges0(parms);
            }
        });
    }

    /**
     * Gathers the distinct members of every process area (the project area and its team areas)
     * that the owner belongs to, and lists the workspaces those members own. Each workspace is
     * refreshed, and its active change sets are returned tagged with that workspace, most recently
     * modified first. If the owner belongs to none of the areas, only the owner's own workspaces
     * are used.
     */
    private ChangeSetDTO[] getTeamChanges0(ParmsGetTeamChanges parms) throws TeamRepositoryException {
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());

        List<IContributorHandle> contributorHandles = new ArrayList<IContributorHandle>();

        List<IProcessAreaHandle> processAreaHandles = getProcessAreaHandles(parms.projectAreaItemId);
        List<IProcessArea> processAreas = getMemberProcessAreas(parms.ownerItemId, processAreaHandles);

        // The ItemId set removes duplicate contributors. A contributor who is a member of the
        // project area and two team areas yields a single handle, so their workspaces are queried
        // once.
        Set<ItemId<IContributor>> contributorItemIds = new HashSet<ItemId<IContributor>>();
        for (IProcessArea processArea : processAreas) {
            for (IContributorHandle h : processArea.getMembers()) {
                contributorItemIds.add(new ItemId<IContributor>(h));
            }
        }
        for (ItemId<IContributor> itemId : contributorItemIds) {
            contributorHandles.add((IContributorHandle) itemId.toHandle());
        }

        // This fallback also applies when the owner's areas exist but list no members, so the
        // query below never runs with an empty IN list.
        if (contributorHandles.isEmpty()) {
            contributorHandles.add((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.ownerItemId), null));
        }

        BaseWorkspaceQueryModel.WorkspaceQueryModel m = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;

        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        IScmQueryService scmQueryService = getService(IScmQueryService.class);
        QueryUtils.QueryExpression condition = QueryUtils.createInListCondition(q, m.owner(), contributorHandles, scmQueryService);
        q.filter(condition.predicate);

        List<IWorkspace> workspaces = (List<IWorkspace>) getAllItemsForPages(q, condition.parameters.toArray(), null);

        if (workspaces.isEmpty()) {
            return new ChangeSetDTO[0];
        }

        IScmService scmService = getScmService();

        List<ChangeSetDTO> result = new ArrayList<ChangeSetDTO>();
        for (IItem item : workspaces) {
            IWorkspace workspace = (IWorkspace) item;
            // Each workspace is refreshed through RestServiceUtil, and only the active change sets
            // from that refresh are reported.
            WorkspaceRefreshResult refreshResult = RestServiceUtil.refresh(workspace, scmService);
            List<ChangeSetPlusDTO> changeSetPlusDTOs = RestServiceUtil.getChangeSetPlusDTOs(refreshResult.getActiveChangeSets(), null, true, serviceHelper);
            for (ChangeSetPlusDTO cspDto : changeSetPlusDTOs) {
                ChangeSetDTO dto = cspDto.getChangeSetDTO();
                dto.setWorkspace(workspace);
                result.add(dto);
            }
        }
        // Negating the comparison puts the latest modification date first across all workspaces
        // combined.
        Collections.sort(result, new Comparator<ChangeSetDTO>() {
            public int compare(ChangeSetDTO c1, ChangeSetDTO c2) {
                return -(c1.getDateModified().compareTo(c2.getDateModified()));
            }
        });
        return result.toArray(new ChangeSetDTO[result.size()]);
    }

    /**
     * Takes the first entry of the client's locale enumeration. The sorting collators and every
     * ServiceHelperForScm here use it, so the enumeration must hold at least one locale.
     */
    private Locale getClientLocale() {
        return getClientLocales().nextElement();
    }

    /**
     * Checks the workspace id and then reads the root's child entries inside a read transaction.
     */
    public ComponentizedFolderEntryReport[] getBatchChildEntriesForRoot(final IScmRestService.ParmsGetBatchChildEntriesForRoot parms)
            throws TeamRepositoryException {
        validate(parms);
        return runInTransaction(true, new ITransactionRunnable<ComponentizedFolderEntryReport[]>() {
            public ComponentizedFolderEntryReport[] run() throws TeamRepositoryException {
                return batchChildEntriesForRoot0(parms);
            }
        });
    }

    private void validate(ParmsGetBatchChildEntriesForRoot parms) {
        RestServiceUtil.required(parms.workspaceItemId, "workspaceItemId");
    }

    /**
     * Delegates to the SCM service's batch child entry lookup for the workspace root. Only the
     * workspace id is taken from the parameters.
     */
    private ComponentizedFolderEntryReport[] batchChildEntriesForRoot0(ParmsGetBatchChildEntriesForRoot parms) throws TeamRepositoryException {
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
        return getScmService().configurationBatchChildEntriesForRoot(workspaceHandle, null, null);
    }

    private IScmQueryService getScmQueryService() {
        return getService(IScmQueryService.class);
    }

    /**
     * Returns up to length change set ids, newest first, after skipping start matches. Each round
     * asks findChangeSets for at most 512 handles. After a round, the criteria are narrowed to
     * change sets modified before the last one returned, so the next round continues further back
     * in time. Skipped handles reduce toSkip until a round reaches the wanted start.
     */
    public ItemQueryPageDTO getFindChangeSets(final ParmsChangeSetSearchCriteria searchCriteria) throws TeamRepositoryException {
        IChangeSetSearchCriteria criteria = ScmRestServiceUtil.convertSearchCriteria(searchCriteria);
        criteria.setOldestFirst(false);
        int toSkip = (searchCriteria.start == null) ? 0 : searchCriteria.start.intValue();
        // For example, start 600 and length 100 give length 100 and pageSize min(700, 512) = 512.
        // Round one returns 512 handles, all of them skipped, which leaves toSkip at 88. Round two
        // collects indices 88 to 187.
        int length = (searchCriteria.length == null) ? MAX_FIND_CHANGESETS_LENGTH : Math.min(searchCriteria.length.intValue(), MAX_FIND_CHANGESETS_LENGTH);
        int pageSize = Math.min(toSkip + length, MAX_FIND_CHANGESETS_LENGTH);

        ItemQueryPageDTO queryPageDto = ScmRestDtoFactory.eINSTANCE.createItemQueryPageDTO();
        queryPageDto.setStartPosition(toSkip);

        boolean hasMore = true;
        do {
            IChangeSetHandle[] handles = getScmQueryService().findChangeSets(criteria, pageSize, null, null);
            // An empty round means no further matches. Setting hasMore to false ends the loop and
            // keeps the lookup of handles[handles.length - 1] below from running on an empty
            // array.
            if (handles.length == 0) {
                hasMore = false;
            } else if (handles.length > toSkip) {
                for (int i = toSkip; i < handles.length; i += 1) {
                    IChangeSetHandle changeSetHandle = handles[i];
                    queryPageDto.getResultItemIds().add(changeSetHandle.getItemId().getUuidValue());
                    if (queryPageDto.getResultItemIds().size() == length) {
                        break;
                    }
                }
                // Once a round has reached the start position, later rounds collect from index 0.
                toSkip = 0;
            } else {
                toSkip -= handles.length;
            }
            if (queryPageDto.getResultItemIds().size() < length && hasMore) {
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                // The last handle's change set is fetched only to read its last change date, which
                // becomes the cutoff for the next round.
                IChangeSet changeSet = (IChangeSet) itemService.fetchItem(handles[handles.length - 1], IRepositoryItemService.COMPLETE);
                // Each narrowed round works on a copy of the criteria, leaving the previous
                // criteria object unchanged.
                ChangeSetSearchCriteria crit = (ChangeSetSearchCriteria) EcoreUtil.copy((EObject) criteria);
                crit.setModifiedBefore(new Timestamp(changeSet.getLastChangeDate().getTime()));
                criteria = crit;
            }
        } while (queryPageDto.getResultItemIds().size() < length && hasMore);

        // hasMore stays true whenever the loop ends because length ids were collected. It becomes
        // false only after a round returned no handles.
        queryPageDto.setHasMore(hasMore);
        return queryPageDto;
    }

    /**
     * Lock lookup is delegated to RestServiceUtil with the SCM query service and is called
     * directly, not through runInTransaction.
     */
    public WorkspaceLocks[] getFindLocks(final ParmsLockSearchCriteria searchCriteria) throws TeamRepositoryException {
        return RestServiceUtil.findLocks0(searchCriteria, getScmQueryService());
    }
}
