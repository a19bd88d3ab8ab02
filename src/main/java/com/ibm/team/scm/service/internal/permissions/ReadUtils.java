package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;
import com.ibm.team.scm.service.internal.utils.ServerSideItemProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Read permissions checker which is aware of custom contexts and process areas.
 */
public class ReadUtils {
    public static final UUID CUSTOM_PRIVATE = UUID.valueOf("_p57xQODvEd2JvqtXLuqiiw"); //$NON-NLS-1$
    public static final UUID CUSTOM_PUBLIC = null;

    /**
     * Return an array of boolean values that matches the incoming array of states.
     * If the user is able to view the state, the entry will be set to 'true'.
     * Otherwise, the entry will be set to 'false'.  The scheme for an entry is
     * as follows:
     *    * a null state, or a state that is in no component, can be seen
     *    * if the state is in a VCS component, and the user can view
     *      at least one of those components, then the user can
     *      see the state
     *    * otherwise, the state cannot be seen
     *
     * For example, if you pass in states [s1, s2], and the function
     * return { true, false }, then the user can see state s1 and cannot see state s2.
     *
     * @param rtc
     * @param states
     * @return The list of visibility values
     * @throws TeamRepositoryException
     */
    public static boolean[] validateStates(ScmTransactionContext rtc, IVersionableHandle... states) throws TeamRepositoryException {
        IContextManagerService contextMgr = rtc.service(IContextManagerService.class);
        // When read permissions are turned off, everything is visible and the component lookup and
        // fetch are skipped.
        if (!contextMgr.isReadPermissionEnabled())
            return trueArray(states.length);

        // Change sets modified earlier in this transaction are passed to the mediator so that the
        // component lookup also sees changes that are not yet committed.
        Map<UUID, IChangeSetHandle> itemsModified = (Map<UUID, IChangeSetHandle>) rtc.getModifiedItems(IChangeSet.ITEM_TYPE);
        Map<UUID, IChangeSetHandle> newNoncurrentStates = (Map<UUID, IChangeSetHandle>) rtc.getNonCurrentStatesInTransaction(IChangeSet.ITEM_TYPE);
        Map<UUID, Collection<IComponentHandle>> records = rtc.getScmMediator().getComponentsForStates(Arrays.asList(states),
                                            new PendingChangesCollector<IChangeSetHandle>(IChangeSet.ITEM_TYPE,
                                                                                                      itemsModified, newNoncurrentStates));
        // The sizing matches the default load factor of 0.75; for example, 3 records give an
        // initial capacity of 4. Components are keyed by item id, so a component shared by several
        // states is fetched and checked only once.
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>((int)(records.size()/.75));
        for (Collection<IComponentHandle> c : records.values()) {
            components.putAll(ConfigUtil.tableForItems(c));
        }

        List<IComponentHandle> values = new ArrayList<IComponentHandle>(components.values());
        List<Component> fullValues = FetchUtil.fetchAllLatest(values, rtc);

        // The visibility array lines up with asItems and not with the components map, so the
        // results are matched back to components by item id rather than by position.
        IManagedItem[] asItems = fullValues.toArray(new IManagedItem[components.size()]);

        boolean[] forComponents = ReadUtils.validateManagedItems(rtc, asItems);
        Map<UUID, Boolean> byComponentId = new HashMap<UUID, Boolean>();
        for (int i = 0; i < forComponents.length; i++)
            byComponentId.put(asItems[i].getItemId(), forComponents[i]);

        boolean[] result = new boolean[states.length];

        // Each state is allowed when it is null, when it lies in no component, or when any one of
        // its components is readable; only a state whose components are all unreadable is denied.
        i_loop:
        for (int i = 0; i < states.length; i++) {
            if (states[i] == null) {
                result[i] = true;
                continue;
            }
            UUID stateId = states[i].getStateId();
            Collection<IComponentHandle> componentsForState = records.get(stateId);
            // The records map is expected to hold an entry for every state id passed in, since a
            // missing entry here ends in a NullPointerException rather than a denial.
            if (!componentsForState.isEmpty()) {
                for (IComponentHandle ch : componentsForState) {
                    // A component that did not come back from the latest fetch has no entry in
                    // byComponentId and is treated as unreadable, so it never makes a state
                    // visible.
                    if (byComponentId.containsKey(ch.getItemId()) && byComponentId.get(ch.getItemId())) {
                        result[i] = true;
                        continue i_loop;
                    }
                }
            } else {
                result[i] = true;
                continue;
            }
            result[i] = false;
        }

        return result;
    }

    /**
     *
     * @param workspace
     * @param provider
     * @return {@link Boolean#TRUE} IFF the user can see this workspace item
     * @throws TeamRepositoryException
     */
    protected static boolean validateWorkspace(IWorkspace workspace, ServerSideItemProvider provider) throws TeamRepositoryException {
        IContextManagerService contextMgr = provider.getService(IContextManagerService.class);
        // A stream is owned by a process area, so its visibility follows that area. Other
        // workspaces are owned by a contributor, and their custom context decides.
        if (workspace.isStream()) {
            IProcessAreaHandle owner = (IProcessAreaHandle)workspace.getOwner();
            return validateProcessArea(provider, owner); //Just check the pa
        }
        UUID customContext = ((Workspace)workspace).getCustomContext();
        //If there is a custom context, check the custom context
        return validateCustomContext(contextMgr, customContext, workspace.getOwner().getItemId(), provider.getLoggedInContributor().getItemId());
    }

    protected static boolean validateCustomContext(IContextManagerService contextMgr, UUID customContext, UUID ownerId, UUID loggedInId) throws TeamRepositoryException {
        // CUSTOM_PUBLIC is null, so the comparison is by reference and a null context means
        // public. Any other context value must be non-null, or the equals call below throws.
        if (customContext == CUSTOM_PUBLIC) //public, OK
            return Boolean.TRUE;
        else if (customContext.equals(CUSTOM_PRIVATE)) {
            //Private, need to check user id
            if (ownerId.equals(loggedInId) || TeamServiceContext.getCurrent().isUserInRole("JazzAdmins")) //Are they owner or admin? //$NON-NLS-1$
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else {
            // Any other value is treated as a context id, and the context manager decides whether
            // the user belongs to it.
            return contextMgr.isUserInContext(customContext);
        }
    }

    /**
     *
     * @param provider
     * @param component
     * @return {@link Boolean#TRUE} iff the user can see this component
     * @throws TeamRepositoryException
     */
    protected static boolean validateComponent(ServerSideItemProvider provider, IComponent component) throws TeamRepositoryException {
        IContextManagerService contextMgr = provider.getService(IContextManagerService.class);
        ComponentOwnerHandle o = null;
        try {
            // Any failure other than PermissionDeniedException comes through to the caller as an
            // exception instead of a false result.
            o = provider.getOwnerRecord((Component) component, null);
        } catch (PermissionDeniedException e) {
            //Contributor can't even see the owner, so they can't see the component
            return false;
        }
        ComponentOwner ownerRecord = (ComponentOwner) provider.fetchItem(o, null);
        IAuditableHandle owner = ownerRecord.getOwner();
        // A component owned by a contributor is governed by the custom context on its owner
        // record. Any other owner is cast to a process area, and that cast fails if the owner is
        // neither.
        if (owner instanceof IContributorHandle) {
            //Owned by a user, need to look at context
            UUID customContext = ownerRecord.getCustomContext();
            return validateCustomContext(contextMgr, customContext, owner.getItemId(), provider.getLoggedInContributor().getItemId());
        } else {
            IProcessAreaHandle processArea = (IProcessAreaHandle)owner;
            return validateProcessArea(provider, processArea);
        }
    }

    /**
     *
     * @param provider
     * @param owner
     * @return {@link Boolean#TRUE} iff the user can see this process area record
     * @throws TeamRepositoryException
     */
    protected static boolean validateProcessArea(ServerSideItemProvider provider, IProcessAreaHandle owner) throws TeamRepositoryException {
        IContextManagerService contextMgr = provider.getService(IContextManagerService.class);
        // This guard is repeated here because validateWorkspace and validateComponent call this
        // method without going through validateManagedItem.
        if (!contextMgr.isReadPermissionEnabled())
            return true;

        IProcessArea processArea = null;
        try {
            processArea = (IProcessArea) provider.fetchItem(owner, null);
        } catch (PermissionDeniedException e) {
            return false;
        } catch (ItemNotFoundException e) {
            return true;
        }
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        // Access is decided by membership in the owning project area's context, not in the team
        // area itself.
        return contextMgr.isUserInContext(projectArea.getItemId());
    }

    /**
     *
     * @param item the item to check, may be a full item or an item handle
     * @param rtc
     * @return {@link Boolean#TRUE} iff the currently logged in user can see this item
     * @throws TeamRepositoryException
     */
    public static boolean validateManagedItem(IManagedItem item, ScmTransactionContext rtc) throws TeamRepositoryException {
        return validateManagedItem(item, new STCItemProvider(rtc));
    }

    /**
     *
     * @param item the item to check, may be a full item or an item handle
     * @param provider
     * @return {@link Boolean#TRUE} iff the currently logged in user can see this item
     * @throws TeamRepositoryException
     */
    public static boolean validateManagedItem(IManagedItem item, ServerSideItemProvider provider) throws TeamRepositoryException {
        IContextManagerService contextMgr = provider.getService(IContextManagerService.class);
        if (!contextMgr.isReadPermissionEnabled())
            return true;

        // Remote items are always reported as visible and are not checked here.
        if (provider.isRemote(item))
            return true;

        EClass clazz = ((EObject)item).eClass();
        IItemType itemType = item.getItemType();
        // When the item resolves directly to a process area, that area decides. The type-specific
        // checks below run only when no area is found.
        IProcessAreaHandle area = ProcessUtils.getProcessArea(item, provider);
        if (area != null)
            return validateProcessArea(provider, area);
        // Handles are fetched in full here because the type-specific checks below read fields such
        // as owner, component and custom context.
        if (!item.isComplete())
            item = provider.fetchItem((IManagedItemHandle) item.getItemHandle(), null);
        if (itemType == IWorkspace.ITEM_TYPE) {
            return validateWorkspace((IWorkspace)item, provider);
        } else if (itemType == IComponent.ITEM_TYPE) {
            return validateComponent(provider, (IComponent)item);
        } else if (itemType == IChangeSet.ITEM_TYPE) {
            // Change sets, baselines and change histories take their visibility from their
            // component.
            return validateComponent(provider, (IComponent)provider.fetchItem(((IChangeSet)item).getComponent(), null));
        } else if (itemType == IBaseline.ITEM_TYPE) {
            return validateComponent(provider, (IComponent)provider.fetchItem(((IBaseline)item).getComponent(), null));
        } else if (itemType == IBaselineSet.ITEM_TYPE) {
            IBaselineSet baselineSet = (IBaselineSet) item;
            try {
                IWorkspace w = (IWorkspace)provider.fetchItem(baselineSet.getOwner(), null);
                return validateWorkspace(w, provider);
            } catch (ItemNotFoundException e) {
                return true;
            }
        } else if (clazz.equals(ScmPackage.eINSTANCE.getChangeHistory())) {
            return validateComponent(provider, (IComponent)provider.fetchItem(((ChangeHistory)item).getComponent(), null));
        } else if (clazz.equals(ScmPackage.eINSTANCE.getRepositoryProgressMonitor())) {
            //Repository progress monitor information is shown to everyone.
            return true;
        }
        else {
            // Item types not listed above are visible by default.
            return true;
        }
    }

    /**
     *
     * @param rtc
     * @param items items to check, may be a mixture of full items and item handles
     * @return a boolean table that matches the incoming items array
     * @throws TeamRepositoryException
     */
    public static boolean[] validateManagedItems(ScmTransactionContext rtc, IManagedItem... items) throws TeamRepositoryException {
        return validateManagedItems(new STCItemProvider(rtc), items);
    }

    /**
     *
     * @param provider
     * @param items items to check, may be a mixture of full items and item handles
     * @return a boolean table that matches the incoming items array
     * @throws TeamRepositoryException
     */
    public static boolean[] validateManagedItems(ServerSideItemProvider provider, IManagedItem ... items) throws TeamRepositoryException {
        IContextManagerService contextMgr = provider.getService(IContextManagerService.class);
        if (!contextMgr.isReadPermissionEnabled())
            return trueArray(items.length);

        boolean[] result = new boolean[items.length];

        int i = 0;
        for (IManagedItem item : items) {
            result[i++] = validateManagedItem(item, provider);
        }

        return result;
    }

    public static boolean[] trueArray(int length) {
        boolean[] result = new boolean[length];
        for (int i = 0; i < length; i++)
            result[i] = true;

        return result;
    }

    public static Component checkReadAccess(ScmTransactionContext rtc, IComponentHandle componentHandle) throws TeamRepositoryException, PermissionDeniedException {
        Component component = rtc.fetchLatest(componentHandle);
        // A single item is passed to the array overload, so element [0] holds its result.
        if (!validateManagedItems(rtc, component)[0]) {
            throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), //$NON-NLS-1$
                        new Object[] {rtc.getLoggedInContributor().getName(), component.getName()}));
        }
        return component;
    }

    public static BaselineSet checkReadAccess(ScmTransactionContext rtc, IBaselineSetHandle baselineSet) throws TeamRepositoryException, PermissionDeniedException {
        BaselineSet bset = rtc.fetchLatest(baselineSet);
        // The owner is fetched before the check only to choose between the stream message and the
        // workspace message.
        IWorkspace ws = (IWorkspace)rtc.fetchLatest(bset.getOwner());
        if (!validateManagedItems(rtc, bset)[0]) {
            if (ws.isStream()) {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_BaselineSet_Stream"), //$NON-NLS-1$
                            new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}));
            } else {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_BaselineSet_Workspace"), //$NON-NLS-1$
                            new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}));

            }
        }
        return bset;
    }

    public static Baseline checkReadAccess(ScmTransactionContext rtc, IBaselineHandle baseline) throws TeamRepositoryException, PermissionDeniedException {
        Baseline b = rtc.fetchLatest(baseline);
        if (!validateManagedItems(rtc, b)[0]) {
            throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Baseline"), //$NON-NLS-1$
                  new Object[] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(rtc.fetchLatest(b.getHistory()).getComponent()).getName()}));
        }
        return b;
    }

    public static void checkReadAccess(ScmTransactionContext rtc, IBaselineHandle[] baselines) throws TeamRepositoryException {
        // The results are read by position, so this assumes fetchAllLatest returns items in the
        // same order as the handles.
        Baseline[] b = FetchUtil.fetchAllLatest(Arrays.asList(baselines), rtc).toArray(new Baseline[baselines.length]);
        boolean[] bools = validateManagedItems(rtc, b);
        // The first unreadable baseline throws, and the ones after it are not reported.
        for (int i = 0; i < bools.length; i++) {
            if (!bools[i]) {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Baseline"), //$NON-NLS-1$
                                                  new Object[] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(rtc.fetchLatest(b[i].getHistory()).getComponent()).getName()}));
            }
        }
    }

    public static ChangeHistory checkReadAccess(ScmTransactionContext rtc, ChangeHistoryHandle changeHistory) throws TeamRepositoryException, PermissionDeniedException {
        ChangeHistory ch = rtc.fetchLatest(changeHistory);
        if (!validateManagedItems(rtc, ch)[0]) {
            throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_History"), //$NON-NLS-1$
                        new Object[] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(ch.getComponent()).getName()}));
        }
        return ch;
    }

    public static void checkReadAccess(ScmTransactionContext rtc,
            IWorkspaceHandle ws, IComponentHandle ... comp) throws TeamRepositoryException, PermissionDeniedException {
        try {
            IWorkspace fullWS = rtc.fetchLatest(ws);
            boolean canAccess = validateManagedItem(fullWS, rtc);
            if (!canAccess) {
                PermissionDeniedException pde;
                if (fullWS.isStream()) {
                    pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                                new Object[] {rtc.getLoggedInContributor().getName(), fullWS.getName()}));
                    // The exception carries the handle of the denied workspace so callers can tell
                    // which item failed.
                    pde.setData(fullWS.getItemHandle());
                    throw pde;
                } else {
                    pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                                new Object[] {rtc.getLoggedInContributor().getName(), fullWS.getName()}));

                    pde.setData(fullWS.getItemHandle());
                    throw pde;
                }
            }
        } catch (ItemNotFoundException e) {
            //Ignore and just check the components.
        }

        List<IItemHandle> toFetch = new ArrayList<IItemHandle>(comp != null ? comp.length : 0);
        if (comp != null) {
            toFetch.addAll(Arrays.asList(comp));
        }

        // With no components there is nothing more to check, and the workspace check alone
        // decides.
        if (toFetch.isEmpty())
            return;

        int left = toFetch.size();
        List<Item> toCheck = new ArrayList<Item>(toFetch.size());
        int j =0;
        // Fetches go in batches of 2048 handles. For example, 5000 handles are fetched as 2048,
        // 2048 and 904.
        while (left > 0) {
            int from = j*2048;
            int size = Math.min(2048, left);
            toCheck.addAll(rtc.fetchLatest(toFetch.subList(from, from + size)));
            left -= size;
            j++;
        }

        //Are all of the comps visible?
        boolean[] checked = ReadUtils.validateManagedItems(rtc, toCheck.toArray(new IManagedItem[toCheck.size()]));
        if (comp != null) {
            for (int i = 0; i < toCheck.size(); i++) {
                if (!checked[i]){
                    IComponent component = (IComponent)toCheck.get(i);
                    final PermissionDeniedException pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), //$NON-NLS-1$
                                new Object[] {rtc.getLoggedInContributor().getName(), component.getName()}));
                    pde.setData(component.getItemHandle());
                    throw pde;
                }
            }
        }
    }

    public static <T extends IManagedItemHandle> List<T> filterForReadAccess(ScmTransactionContext rtc, List<T> itemHandles) throws TeamRepositoryException {
        List<ManagedItem> items = rtc.fetchLatest(itemHandles);
        List<T> result = new ArrayList<T>(items.size());
        boolean[] readAccess = validateManagedItems(rtc, items.toArray(new ManagedItem[items.size()]));
        for (int i = 0; i < items.size(); i++) {
            // Only readable items are kept, and the caller's original handles are returned in
            // their original order.
            if (readAccess[i])
                result.add(itemHandles.get(i));
        }//end for
        return result;
    }

    public static <T extends IManagedItemHandle> List<T> filterForReadAccess(ServerSideItemProvider provider, List<T> itemHandles) throws TeamRepositoryException {
        List<IManagedItem> items = provider.fetchItems(itemHandles, null);
        List<T> result = new ArrayList<T>(items.size());
        // The fetched list is copied into a ManagedItem array, so every item returned by the
        // provider must be a ManagedItem or the copy throws ArrayStoreException.
        boolean[] readAccess = validateManagedItems(provider, items.toArray(new ManagedItem[items.size()]));
        for (int i = 0; i < items.size(); i++) {
            if (readAccess[i])
                result.add(itemHandles.get(i));
        }//end for
        return result;
    }

    public static void checkReadAccess(ScmTransactionContext rtc, IChangeSetHandle[] changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> byList = Arrays.asList(changeSets);
        ChangeSet[] c = FetchUtil.fetchAllLatest(byList, rtc).toArray(new ChangeSet[changeSets.length]);
        boolean[] bools = validateManagedItems(rtc, c);
        for (int i = 0; i < bools.length; i++) {
            if (!bools[i]) {
                // The message names the first unreadable change set's component.
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ReadUtils.0"), //$NON-NLS-1$
                                                  new Object[] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(c[i].getComponent()).getName()}));
            }
        }
    }

    /**
     * Each workspace is checked. The components are checked only once, together with the first
     * workspace, and they are not checked at all if the workspace collection is empty.
     */
    public static void checkReadAccess(ScmTransactionContext rtc, Collection<IWorkspaceHandle> workspaces, Collection<IComponentHandle> components) throws PermissionDeniedException, TeamRepositoryException {
        // The components are only checked together with the first workspace

        boolean first = true;
        for (IWorkspaceHandle ws : workspaces) {
            if (first) {
                checkReadAccess(rtc, ws, components.toArray(new IComponentHandle[components.size()]));
                first = false;
            } else {
                checkReadAccess(rtc, ws);
            }
        }
    }

    /**
     * Check to see if the logged-in user has permission to access the incoming workspace and
     * components.  Same as {@link #checkReadAccess(ScmTransactionContext, IWorkspaceHandle, IComponentHandle...)} but uses the
     * {@link ServerItemProvider} and fetch infrastructure.
     *
     * @see #checkReadAccess(ScmTransactionContext, IWorkspaceHandle, IComponentHandle...)
     */
    public static void checkReadAccess(ServerItemProvider provider, IWorkspaceHandle ws, IComponentHandle ... comp) throws TeamRepositoryException, PermissionDeniedException {
        try {
            IWorkspace fullWS = (IWorkspace)provider.fetchItem(ws, null);
            checkReadAccessOfFullWorkspaceItem(provider, fullWS);
        } catch (ItemNotFoundException e) {
            //Ignore and just check the components.
        }
    
        List<IManagedItemHandle> toFetch = new ArrayList<IManagedItemHandle>(comp != null ? comp.length : 0);
        if (comp != null) {
            toFetch.addAll(Arrays.asList(comp));
        }
    
        if (toFetch.isEmpty())
            return;
    
        int left = toFetch.size();
        List<IManagedItem> toCheck = new ArrayList<IManagedItem>(toFetch.size());
        int j =0;
        while (left > 0) {
            int from = j*2048;
            int size = Math.min(2048, left);
            List<IManagedItem> fetchedItems = provider.fetchItems(toFetch.subList(from, from + size), null);
            toCheck.addAll(fetchedItems);
            left -= size;
            j++;
        }
    
        if (comp != null) {
            //Are all of the comps visible?
            checkReadAccessOfFullComponentItems(provider, toCheck.toArray(new IComponent[toCheck.size()]));
        }
    }

    /**
     * Throw a {@link PermissionDeniedException} if the logged in user cannot see the workspace.
     * @param provider
     * @param fullWS
     * @throws TeamRepositoryException
     * @throws PermissionDeniedException
     */
    public static void checkReadAccessOfFullWorkspaceItem(ServerItemProvider provider, IWorkspace fullWS) throws TeamRepositoryException, PermissionDeniedException {
        boolean canAccess = validateManagedItems(provider, fullWS)[0];
        if (!canAccess) {
            PermissionDeniedException pde;
            if (fullWS.isStream()) {
                pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                            new Object[] {provider.getLoggedInContributor().getName(), fullWS.getName()}));
                pde.setData(fullWS.getItemHandle());
            } else {
                pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                            new Object[] {provider.getLoggedInContributor().getName(), fullWS.getName()}));

                pde.setData(fullWS.getItemHandle());
            }
            // The exception carries the workspace handle so callers can identify which item was
            // denied.
            throw pde;
        }
    }

    /**
     * Throw a {@link PermissionDeniedException} if the logged in user cannot see the components.
     * @param provider
     * @param fullComponentItems
     * @throws TeamRepositoryException
     * @throws PermissionDeniedException
     */
    public static void checkReadAccessOfFullComponentItems(ServerItemProvider provider, IComponent ... fullComponentItems) throws TeamRepositoryException, PermissionDeniedException {
        boolean[] checked = validateManagedItems(provider, fullComponentItems);
        for (int i = 0; i < fullComponentItems.length; i++) {
            if (!checked[i]){
                IComponent component = fullComponentItems[i];
                final PermissionDeniedException pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), //$NON-NLS-1$
                            new Object[] {provider.getLoggedInContributor().getName(), component.getName()}));
                pde.setData(component.getItemHandle());
                throw pde;
            }
        }
    }

    /**
     * Given an incoming service configuration, check to see if it can see the workspace
     * and component.
     *
     * @param provider
     * @param scp
     * @throws PermissionDeniedException
     * @throws TeamRepositoryException
     */
    public static void checkReadAccess(ServerItemProvider provider, ServiceConfigurationProvider scp) throws PermissionDeniedException, TeamRepositoryException {
        // The cast assumes every ServiceConfigurationProvider passed in is a
        // ConfigurationProvider.
        ConfigurationProvider cp = (ConfigurationProvider)scp;
        WorkspaceComponentPair wcp = cp.getWorkspaceComponentPair();
        IWorkspaceHandle ws = wcp.getWorkspace();
        checkReadAccess(provider, ws, wcp.getComponent());
    }
    
    
}
