/*
 * Decides whether the logged-in contributor may read source-control items: workspaces and streams,
 * components, change sets, baselines, baseline sets, change histories and versionable states. Most
 * checks resolve an item to the component or workspace that governs it, then test the owner's read
 * scope, process area or custom context through the context manager service. The `validate*`
 * methods return booleans, and the `checkReadAccess` overloads turn a denial into a
 * `PermissionDeniedException` with a localized message. Concrete subclasses supply item fetching,
 * the data mediator, pending-change maps, the logged-in user and the versionable permission
 * provider.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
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
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public abstract class BaseReadAccessValidator implements IScmReadAccessValidator {

	/**
	 * Created lazily by getVersionablePermissionProvider; stays null until that method is first
	 * called.
	 */
	private IVersionablePermissionProvider versionablePermissionsProvider;

	/**
	 * Filters in batches of at most 2048 handles and keeps the input order. For 5000 handles the
	 * loop runs over [0,2048), [2048,4096) and [4096,5000). An empty list never enters the loop
	 * and yields an empty result.
	 */
	public <T extends IManagedItemHandle> List<T> filterForReadAccess(List<T> itemHandles)
			throws TeamRepositoryException {
		int to, from;
		to = Math.min(itemHandles.size(), 2048); 

		List<T> result = new ArrayList<T>(); 
		
		// The update sets from to the old end, then moves the end forward by 2048, capped at the
		// list size; the loop stops once from reaches the size.
		for (from = 0 ; from < to ; from = to, to = Math.min(itemHandles.size(), to + 2048))
		{
			List<T> subList = itemHandles.subList(from, to);
			result.addAll(basicFilterForReadAccess(subList));
		}
		return result;
	}

	private <T extends IManagedItemHandle> List<T> basicFilterForReadAccess(List<T> itemHandles)
			throws TeamRepositoryException {
			// Readability is paired with handles by position, so handle i is kept when item i
			// passes. The fetched list must line up one-to-one with the handles.
			List<ManagedItem> items = (List<ManagedItem>) fetchLatest(itemHandles, false);
			List<T> result = new ArrayList<T>();
			boolean[] readAccess = validateManagedItems(items.toArray(new ManagedItem[items.size()]));
			
			for (int i = 0; i < items.size(); i++)
				if (readAccess[i])
					result.add(itemHandles.get(i));

			return result;
	}
	
	/**
	 * Throwing variant: a denied state raises an exception instead of returning false.
	 */
	public void validateState(IVersionableHandle state) throws TeamRepositoryException {
		validateStates(true, state);
	}

	/**
	 * Non-throwing variant: returns one flag per input state, in input order.
	 */
	public boolean[] validateStates(IVersionableHandle... states) throws TeamRepositoryException {
		return validateStates(false, states);
	}
	
	
	/**
	 * Finds the components that contain each state (including this context's pending change-set
	 * edits), checks those components, applies item-level checks for components with versionable
	 * permissions on, and grants a state if any containing component allows it.
	 */
	private boolean[] validateStates(boolean throwOnFailure, IVersionableHandle... states) throws TeamRepositoryException {
		
		for (int i = 0; i < states.length; i++) {
			if (states[i] == null)
				throw new IllegalArgumentException("Illegal argument 'null' in the input states.");
		}


		// With read permissions off, every state is readable and no lookups are made.
		IContextManagerService contextMgr = getService(IContextManagerService.class);
		if (! contextMgr.isReadPermissionEnabled())
		{
			return ReadAccessUtils.createTrueArray(states.length);
		}

		// Change sets modified or newly made non-current in the current context are handed to the
		// mediator, so component membership takes uncommitted changes into account.
		Map<UUID, IChangeSetHandle> itemsModified = (Map<UUID, IChangeSetHandle>) getModifiedItems(IChangeSet.ITEM_TYPE);
		Map<UUID, IChangeSetHandle> newNoncurrentStates = (Map<UUID, IChangeSetHandle>) getNewNoncurrentStates(IChangeSet.ITEM_TYPE);
		// records is keyed by state id; each value is the collection of components holding that
		// state.
		Map<UUID, Collection<IComponentHandle>> records = getMediator().getComponentsForStates(
				Arrays.asList(states), 
				new PendingChangesCollector<IChangeSetHandle>(IChangeSet.ITEM_TYPE, itemsModified, newNoncurrentStates));
		// Several states can share a component, so the tables are merged here to get one entry per
		// component item id before fetching and validating.
		Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>((int)(records.size()/0.75));
		
		for (Collection<IComponentHandle> c : records.values())
			components.putAll(ConfigUtil.tableForItems(c));
		
		List<IComponentHandle> values = new ArrayList<IComponentHandle>(components.values());
		List<Component> fullValues = (List<Component>) fetchLatest(values, false);
		
		
		IComponent[] asComponents = fullValues.toArray(new IComponent[components.size()]);
		// asComponents and asItems are the same array, so index i refers to the same component in
		// forComponents, asItems and fullValues.
		IManagedItem[] asItems = (IManagedItem[])asComponents;
		boolean[] forComponents = validateManagedItems(asItems);


		
		// for components that are OK, fetch the complete versionables properties
		Map<UUID, Boolean> byComponentId = new HashMap<UUID, Boolean>();
		// Set of StateId
		Map<UUID, Set<UUID>> accessibleByComponent = new HashMap<UUID, Set<UUID>>();

		// Builds two lookups: byComponentId holds each component's verdict, and
		// accessibleByComponent holds, for passing components with versionable permissions on, the
		// state ids that passed the item-level check.
		for (int i = 0; i < forComponents.length; i++)
		{
			boolean componentAccessible = forComponents[i];
			byComponentId.put(asItems[i].getItemId(), componentAccessible);
			if (componentAccessible)
			{
				ComponentOwnerHandle componentOwnerRecord = getComponentOwnerRecord((Component) asItems[i]);
				ComponentOwner ownerRecord = (ComponentOwner) fetchLatest(componentOwnerRecord);

				// Item-level checks run only when the component's owner record enables versionable
				// permissions. Other passing components get no entry in accessibleByComponent, so
				// all their states are allowed.
				if (VersionablePermissionsProvider.hasVersionablePermissionsEnabled(ownerRecord))
				{
					IComponentHandle ch = (IComponentHandle) asItems[i].getItemHandle();
					// versionables for this component
					IVersionableHandle[] versionables = getVersionablesForComponent(ch, states, records);
	
					Set<UUID> accessibleVersionables = new HashSet<UUID>();
					boolean[] result = validateVersionables(ch, versionables);
					for (int j = 0; j < result.length; j++)
					{
						if (result[j]) // validated
							accessibleVersionables.add(versionables[j].getItemId());
					}
					
					// turn accessible versionables into accessible stateIds
					Set<UUID> accessibleStates = new HashSet<UUID>();
					// Access is granted per item id, so every input state of an accepted
					// versionable counts. If states A and B share an item id and only B was sent
					// for checking, passing B also admits A.
					for (IVersionableHandle vh : states)
					{
						if (accessibleVersionables.contains(vh.getItemId()))
							accessibleStates.add(vh.getStateId());
					}
	
					accessibleByComponent.put(ch.getItemId(), accessibleStates);
				}
			}
		}
		

		// One flag per state; it stays false unless some component grants access.
		boolean[] result = new boolean[states.length];
		
		for (int i = 0; i < states.length; i++)
		{
			UUID stateId = states[i].getStateId();
			Collection<IComponentHandle> componentsForState = records.get(stateId);
			// A state that no component claims is treated as readable.
			if (componentsForState.isEmpty())
			{
				result[i] = true;
				continue;
			}
			IComponentHandle itemLevelDenial = null;
			// Tries each containing component in turn. A component that failed its own check is
			// skipped. One that passed but rejects the state at item level is remembered in
			// itemLevelDenial. The first one that accepts the state ends the search.
			for (IComponentHandle ch : componentsForState)
			{
				if (byComponentId.containsKey(ch.getItemId()) && byComponentId.get(ch.getItemId()))
				{
					// this component passed permission checks
					// check for item level validation
					Set<UUID> accessibleSet = accessibleByComponent.get(ch.getItemId());
					if (accessibleSet != null && !accessibleSet.contains(states[i].getStateId()))
					{
						itemLevelDenial = ch;
						continue;
					}
					else{
						result[i] = true;
						break;
					}
				}
				// the component permission failed so try the next component
			}
			
			if (result[i])
				continue;
			
			// An item-level denial takes priority over a component-level one in the exception that
			// is thrown. Without throwOnFailure the flag simply stays false.
			if (itemLevelDenial != null && throwOnFailure)
				throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("BaseReadAccessValidator.0"), getLoggedInContributor().getUserId()), //$NON-NLS-1$
						getRepoId(), null, itemLevelDenial, states[i]);
			else if (throwOnFailure) // the component level denied the access
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmItemService.0"), //$NON-NLS-1$
					new Object[] { getLoggedInContributor().getUserId(), states[i].getStateId().getUuidValue() }));
			else
				result[i] = false;
		}
		
		return result;
	}

	/**
	 * Collects the states to check for component ch: those whose component collection includes ch,
	 * plus those with no components. They are keyed by item id, so when several states share an
	 * item only the last one in the input is kept.
	 */
	private IVersionableHandle[] getVersionablesForComponent(IComponentHandle ch,
			IVersionableHandle[] states, Map<UUID, Collection<IComponentHandle>> records) 
	{
		Map<UUID, IVersionableHandle> uniqueItems = new HashMap<UUID, IVersionableHandle>();
		LOOP:
		for (IVersionableHandle vh : states)
		{
			Collection<IComponentHandle> components = records.get(vh.getStateId());
			if (! components.isEmpty())
			{
				for (IComponentHandle c : components)
				{
					if (c.sameItemId(ch))
					{
						uniqueItems.put(vh.getItemId(), vh);
						// Once ch is found, skips the remaining components and moves to the next
						// state.
						continue LOOP;
					}
				}
			}
			else
			{
				uniqueItems.put(vh.getItemId(), vh);
			}
		}
		return uniqueItems.values().toArray(new IVersionableHandle[uniqueItems.size()]);
	}
	
	/**
	 * Lazily creates the provider. The candidate is built outside the lock, so concurrent first
	 * callers may each build one, but only the first one stored is kept and returned to everyone.
	 */
	protected IVersionablePermissionProvider getVersionablePermissionProvider()
	{
		if (versionablePermissionsProvider == null)
		{
			IVersionablePermissionProvider vpp = createVersionablePermissionProvider();
			synchronized(this)
			{
				if (versionablePermissionsProvider == null)
				{
					versionablePermissionsProvider = vpp;
				}
			}
		}
		
		return versionablePermissionsProvider;
	}
	
	protected abstract IVersionablePermissionProvider createVersionablePermissionProvider();
	
	/**
	 * Gives the items, keyed by id, made newly non-current in the current context for the given
	 * type; these are passed to the mediator as pending changes.
	 */
	protected abstract Map<UUID, ? extends IItemHandle> getNewNoncurrentStates(IItemType itemType);

	/**
	 * Decides readability by item type. Workspaces use their own settings; components are checked
	 * directly; change sets, baselines and change histories are checked through their component;
	 * baseline sets through their owning workspace. Any other type is readable.
	 */
	public boolean validateManagedItem(IManagedItem item) throws TeamRepositoryException {
		IContextManagerService contextMgr = getService(IContextManagerService.class);
		if (! contextMgr.isReadPermissionEnabled())
			return true;
		
		// remotes are not managed
		if (isRemote(item))
			return true;

		// Partial items may lack the fields used below, such as component or owner, so the full
		// latest state is fetched first.
		if (!item.isComplete())
		{
			// XXX optimize this for the most common cases
			item = fetchLatest(((ManagedItemHandle)item.getItemHandle()));
		}
		
		// The class is read before any type branch because change histories and progress monitors
		// are matched on the EMF class rather than on the item type.
		EClass clazz = ((EObject)item).eClass();
		IItemType itemType = item.getItemType();
		if (itemType == IWorkspace.ITEM_TYPE)
		{
			return validateWorkspace((Workspace) item);
		}
		else if (itemType == IComponent.ITEM_TYPE)
		{
			return validateComponent(((IComponent) item));
		}
		else if (itemType == IChangeSet.ITEM_TYPE)
		{
			return validateComponent(((IComponent)fetchLatest((ManagedItemHandle) ((ChangeSet) item).getComponent())));
		}
		else if (itemType == IBaseline.ITEM_TYPE)
		{
			return validateComponent(((IComponent)fetchLatest((ManagedItemHandle) ((Baseline) item).getComponent())));
		}
		else if (itemType == IBaselineSet.ITEM_TYPE)
		{
			IBaselineSet baselineSet = (IBaselineSet) item;
			try {
				Workspace w = (Workspace) fetchLatest((ManagedItemHandle) baselineSet.getOwner());
				return validateWorkspace(w);
			} catch (ItemNotFoundException e) {			
				return true; // the owner workspace is unmanaged so leave this item alone
			}
		}
		else if (clazz.equals(ScmPackage.eINSTANCE.getChangeHistory()))
		{
			return validateComponent(((IComponent)fetchLatest((ManagedItemHandle) ((ChangeHistory) item).getComponent())));
		}
		else if (clazz.equals(ScmPackage.eINSTANCE.getRepositoryProgressMonitor()))
		{
			return true; // not versionable, give up
		}

		return true;
	}

	protected boolean validateWorkspace(Workspace workspace) throws TeamRepositoryException {
		IContextManagerService contextMgr = getService(IContextManagerService.class);
		// A stream whose read permission mode is anything other than 2 is checked through its
		// owning process area. Other streams, and every workspace, use the custom-context rule.
		if (workspace.isStream() && workspace.getReadPermissionMode() != 2)
		{
			IProcessArea owner;
			try {
				owner = (IProcessArea) fetchLatest((ManagedItemHandle) workspace.getOwner());
			} catch (PermissionDeniedException e) {
				return false;
			} catch (ItemNotFoundException e) {
				return true; 
			}

			return validateAccessForReadScope(workspace.getReadPermissionMode(), owner);

		}
		else 
		{
			UUID customContext = workspace.getCustomContext();
			return validateCustomContext(contextMgr, customContext, workspace.getOwner().getItemId(), getLoggedInContributor().getItemId());
		}
	}

	/**
	 * Three cases. The public context always allows access. The private context allows only the
	 * owner or a caller in the JazzAdmins role. Any other context id asks the context manager
	 * whether the current user belongs to it.
	 */
	protected static boolean validateCustomContext(IContextManagerService contextMgr, UUID customContext, 
			UUID ownerId, UUID loggedInId) 
	throws TeamRepositoryException {
		if (customContext == ReadAccessUtils.CUSTOM_PUBLIC)
		{
			// items with this custom context are OK
			return Boolean.TRUE;
		}
		else if (customContext.equals(ReadAccessUtils.CUSTOM_PRIVATE))
		{
			if (ownerId.equals(loggedInId) || TeamServiceContext.getCurrent().isUserInRole("JazzAdmins")) //$NON-NLS-1$
				return Boolean.TRUE;

			return Boolean.FALSE;
		}
		else 
		{
			return contextMgr.isUserInContext(customContext);
		}
	}

	/**
	 * Reads the component's owner record and picks the rule. If the owner is not a contributor and
	 * the mode is not 2, the owner's read scope applies. Otherwise the custom context stored on
	 * the owner record applies, with the owner's id as the private owner.
	 */
	protected boolean validateComponent(IComponent component) throws TeamRepositoryException {
		IContextManagerService contextMgr = getService(IContextManagerService.class);

		ComponentOwnerHandle o = null;
		try {
			o = getComponentOwnerRecord((Component) component);
		} catch (PermissionDeniedException e) {
			return false;
		}
		ComponentOwner ownerRecord = (ComponentOwner) fetchLatest(o);
		IAuditableHandle owner = ownerRecord.getOwner();
		
		if (!(owner instanceof IContributorHandle) && ownerRecord.getReadPermissionMode() != 2) 
		{
			return validateAccessForReadScope(ownerRecord.getReadPermissionMode(), owner);
		}
		else
		{
			UUID customContext = ownerRecord.getCustomContext();
			return validateCustomContext(contextMgr, customContext, owner.getItemId(), getLoggedInContributor().getItemId());
		}
	}

	/**
	 * Mode 0 fetches the owner and checks its project area. Denial fetching it returns false; if
	 * it is not found, the result is true. Every other mode checks the owner itself, which is cast
	 * to a process area handle, so callers must pass a process-area owner.
	 */
	private boolean validateAccessForReadScope(int mode, IAuditableHandle owner)
			throws TeamRepositoryException {
		IProcessAreaHandle processArea;
		switch (mode)
		{
		case 0: // check against the owner's project area
			IProcessArea area;
			try {
				area = (IProcessArea) fetchLatest((ManagedItemHandle) owner);
			} catch (PermissionDeniedException e) {
				return false;
			} catch (ItemNotFoundException e) {
				return true; 
			}
			processArea = area.getProjectArea();
			break;
		default:
			processArea = (IProcessAreaHandle) owner;
		}
		return validateProcessArea(processArea);
	}
	
	/**
	 * Repeats the read-permission check so that subclasses or direct callers get the same
	 * short-circuit.
	 */
	protected boolean validateProcessArea(IProcessAreaHandle owner) throws TeamRepositoryException {
		IContextManagerService contextMgr = getService(IContextManagerService.class);
		if (!contextMgr.isReadPermissionEnabled()) return true;
		
		return contextMgr.isUserInContext(owner.getItemId());
	}


	/**
	 * Returns one flag per input, in input order. A null entry, such as an item that could not be
	 * fetched, counts as readable.
	 */
	public boolean[] validateManagedItems(IManagedItem... items) throws TeamRepositoryException {
		IContextManagerService contextMgr = getService(IContextManagerService.class);
		if (! contextMgr.isReadPermissionEnabled())
		{
			return ReadAccessUtils.createTrueArray(items.length);
		}

		boolean[] result = new boolean[items.length];
		int resultIndex = 0;
		for (IManagedItem item : items)
		{
			result[resultIndex++] = (item == null ? true : validateManagedItem(item));
		}
		return result;
	}

	protected abstract List<? extends ManagedItem> fetchLatest(List<? extends IManagedItemHandle> handles, boolean oktoNull) throws TeamRepositoryException;
	protected abstract ManagedItem fetchLatest(ManagedItemHandle handle) throws TeamRepositoryException;

	protected abstract IScmDataMediator getMediator() throws TeamRepositoryException;
	protected abstract Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType itemType);
	protected abstract <T> T getService(Class<T> serviceClass);
	protected abstract boolean isRemote(IManagedItem item);

	protected abstract IProcessAreaHandle getProcessArea(IManagedItem item) throws TeamRepositoryException;

	protected abstract IContributor getLoggedInContributor() throws TeamRepositoryException;
	protected abstract UUID getRepoId() throws TeamRepositoryException;

	protected abstract ComponentOwnerHandle getComponentOwnerRecord(Component component) throws TeamRepositoryException;

	/**
	 * Fetches the component, throws a component-specific denial if it is unreadable, and returns
	 * the fetched item so callers need not fetch again.
	 */
	public Component checkReadAccess(IComponentHandle componentHandle)
	throws TeamRepositoryException, PermissionDeniedException {
		Component component = (Component) fetchLatest((ManagedItemHandle) componentHandle);
		if (! validateManagedItem(component))
		{
			throwPermissionDenied(component);
		}
		return component;
	}



	private void throwPermissionDenied(IComponent component) throws PermissionDeniedException, TeamRepositoryException {
		throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), new Object[] { getLoggedInContributor().getName(), component.getName() })); //$NON-NLS-1$
	}

	/**
	 * The denial message names the owning workspace or stream, so it needs that owner to be
	 * fetchable.
	 */
	public BaselineSet checkReadAccess(IBaselineSetHandle baselineSet)
	throws TeamRepositoryException {
		BaselineSet bset = (BaselineSet) fetchLatest((ManagedItemHandle) baselineSet);
		if (! validateManagedItem(bset))
		{
			throwPermissionDenied(bset);
		}
		return bset;
		
	}

	/**
	 * Picks the stream or the workspace wording from the owner, so the message matches how the
	 * baseline set is reached.
	 */
	private void throwPermissionDenied(BaselineSet bset)
			throws TeamRepositoryException, PermissionDeniedException {
		IWorkspace ws = (IWorkspace) fetchLatest((ManagedItemHandle) bset.getOwner());
		if (ws.isStream()) 
			throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_BaselineSet_Stream"), new Object[] { getLoggedInContributor().getName(), ws.getName() })); //$NON-NLS-1$
		else
			throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_BaselineSet_Workspace"), new Object[] { getLoggedInContributor().getName(), ws.getName() })); //$NON-NLS-1$
	}
	
	

	public Baseline checkReadAccess(IBaselineHandle baseline)
	throws TeamRepositoryException {
		Baseline b = (Baseline) fetchLatest((BaselineHandle) baseline);
		if (! validateManagedItem(b))
		{
			throwPermissionDenied(b);
		}
		return b;
	}

	/**
	 * The message names the baseline's component, which takes one extra fetch.
	 */
	private void throwPermissionDenied(Baseline b) throws PermissionDeniedException, TeamRepositoryException {
		throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Baseline"), new Object[] { getLoggedInContributor().getName(), ((Component) fetchLatest((ComponentHandle) b.getComponent())).getName() }));  //$NON-NLS-1$
	}


	/**
	 * Fetches and validates all baselines in one pass, then throws on the first denied one. The
	 * component name is reached through the baseline's change history.
	 */
	public void checkReadAccess(IBaselineHandle[] baselines)
	throws TeamRepositoryException {
		Baseline[] b = fetchLatest(Arrays.asList(baselines),
				false).toArray(new Baseline[baselines.length]);
		boolean[] bools = validateManagedItems(b);
		for (int i = 0; i < bools.length; i++)
			if (! bools[i]) {
				ChangeHistory history = (ChangeHistory) fetchLatest(b[i].getHistory());
				Component component = (Component) fetchLatest((ComponentHandle) history.getComponent());
				String componentName = component.getName();
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Baseline"), new Object[] { getLoggedInContributor().getName(), componentName }));  //$NON-NLS-1$
			}
		
	}


	/**
	 * Checks the workspace first, then the components. A workspace that is not found is ignored,
	 * and only the components are checked.
	 */
	public void checkReadAccess(IWorkspaceHandle ws,
			IComponentHandle... comp) throws TeamRepositoryException {
		
		try {
			IWorkspace fullWS = (IWorkspace) fetchLatest((WorkspaceHandle) ws);
			boolean canAccess = validateManagedItem(fullWS);
			if (! canAccess) 
			{
				throwPermissionDenied(fullWS);
			}
		} catch (ItemNotFoundException e) {}

		List<ManagedItemHandle> toFetch = new ArrayList<ManagedItemHandle>(comp != null ? comp.length : 0);
		if (comp != null)
			toFetch.addAll((List) Arrays.asList(comp));
		// With no components (null or empty varargs), only the workspace check applies.
		if (toFetch.isEmpty())
			return;
		List<ManagedItem> toCheck = (List<ManagedItem>) fetchLatest(toFetch, false);
		boolean[] checked = validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
		if (comp != null) {
			for (int i = 0; i < toCheck.size(); i++) {
				if (! checked[i]) 
				{
					IComponent component = (IComponent) toCheck.get(i);
					// Stops at the first denied component. The exception carries that component's
					// handle as data so callers can tell which item failed.
					PermissionDeniedException pde = new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), new Object[] { getLoggedInContributor().getName(), component.getName() })); //$NON-NLS-1$
					pde.setData(component.getItemHandle());
					throw pde;
				}
			}
			
		}
	}
	
	/**
	 * Builds the denial with stream or workspace wording and attaches the workspace handle as
	 * data.
	 */
	private void throwPermissionDenied(IWorkspace fullWS) throws TeamRepositoryException {
		String contributorName = getLoggedInContributor().getName();
		String wsName = fullWS.getName();
		String message = fullWS.isStream() ?  
				NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), new Object[] { contributorName, wsName }) //$NON-NLS-1$
				: NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { contributorName, wsName }); //$NON-NLS-1$
		PermissionDeniedException pde = new PermissionDeniedException(message);
		pde.setData(fullWS.getItemHandle());
		throw pde;	
	}

	public void checkReadAccess(IChangeSetHandle[] changeSets) throws TeamRepositoryException {
		List<IChangeSetHandle> byList = Arrays.asList(changeSets);
		// Fetches with oktoNull set to true, so entries may be null; validateManagedItems treats
		// those as readable, so they never reach the throw.
		ChangeSet[] c = fetchLatest(byList, true).toArray(new ChangeSet[changeSets.length]);
		boolean[] bools = validateManagedItems(c);
		for (int i = 0; i < bools.length; i++)
			if (! bools[i])
				throwPermissionDenied(c[i]);
	}

	private void throwPermissionDenied(IChangeSet c) throws PermissionDeniedException, TeamRepositoryException {
		throw new PermissionDeniedException(NLS.bind(Messages.getString("ReadUtils.0"), new Object[] { getLoggedInContributor().getName(), ((Component) fetchLatest((ComponentHandle) c.getComponent())).getName() }));  //$NON-NLS-1$
	}


	/**
	 * Checks each workspace (with no components) and then each component, one item at a time. The
	 * first failure stops the loop.
	 */
	public void checkReadAccess(Collection<IWorkspaceHandle> workspaces,
			Collection<IComponentHandle> components) throws TeamRepositoryException {
		for (IWorkspaceHandle ws : workspaces) {
			checkReadAccess(ws);
		}
		for (IComponentHandle cmp : components) {
			checkReadAccess(cmp);
		}
	}

	
	/**
	 * Checks each snapshot in list order and throws on the first one that cannot be read.
	 */
	public void checkReadAccess(List<IBaselineSetHandle> snapshots) throws TeamRepositoryException {
		for (IBaselineSetHandle bset : snapshots)
			checkReadAccess(bset);
	}

	/**
	 * Validates any managed item and, when it is denied, throws with the message for its type.
	 * IllegalArgumentException comes only from a denied item of any other type; readable items of
	 * any type pass without error.
	 */
	public void checkManagedItemReadAccess(IManagedItem managedItem) throws TeamRepositoryException {
		boolean canAccess = validateManagedItem(managedItem);
		if (!canAccess)
		{
			IItemType itemType = managedItem.getItemType();
			if (itemType == IWorkspace.ITEM_TYPE)
				throwPermissionDenied((Workspace) managedItem);
			else if (itemType == IComponent.ITEM_TYPE)
				throwPermissionDenied((Component) managedItem);
			else if (itemType == IChangeSet.ITEM_TYPE)
				throwPermissionDenied((ChangeSet) managedItem);
			else if (itemType == IBaseline.ITEM_TYPE)
				throwPermissionDenied((Baseline) managedItem);
			else if (itemType == IBaselineSet.ITEM_TYPE)
				throwPermissionDenied((BaselineSet) managedItem);
			else {
				throw new IllegalArgumentException();
			}
		}
	}

}
