/*
 * Turns a parsed SCM URL path state into a proxy object that wraps the repository item the state
 * names. resolve dispatches on the state's kind. Several resolvers first call resolve on the
 * previous state to get a context proxy, such as a workspace, snapshot, configuration or
 * component, and build the new proxy on top of it, so a chain of states resolves from its start
 * outward. Items are fetched through JazzProxy.fetchItem using the shared serviceHelper, and read
 * access is checked for workspaces and for components found by id or in a workspace. Lookups by
 * name that are not supported, or that match more than one item, throw TeamRepositoryException;
 * other misses usually yield null.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap.ScmParserStateKind;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Its only state is the final service helper, so one instance can resolve any number of parser
 * states.
 */
public class JazzProxyFactory {
	public final static String EMPTY_STRING = "";

	private final ServiceHelperForScm serviceHelper;

	public JazzProxyFactory(ServiceHelperForScm serviceHelper) {
		this.serviceHelper = serviceHelper;
	}

	/**
	 * STREAM, WORKSPACE and WS share one resolver, which is also given the kind so it can filter a
	 * lookup by name. A kind with no case here leaves the result null.
	 */
	public JazzProxy resolve(ScmParserState state) throws TeamRepositoryException {
		JazzProxy result = null;
		ScmParserStateKind kind = state.getKind();
		switch (kind) {
		case BASELINE:
			result = resolveBaseline(state);
			break;
		case CHANGE:
			result = resolveChange(state);
			break;
		case CHANGE_SET:
			result = resolveChangeSet(state);
			break;
		case COMPONENT:
			result = resolveComponent(state);
			break;
		case CONFIGURATION:
			result = resolveConfiguration(state);
			break;
		case PATH:
			result = resolvePath(state);
			break;
		case STREAM:
		case WORKSPACE:
		case WS:
			result = resolveWorkspace(state, kind);
			break;
		case VERSIONABLE:
			result = resolveVersionable(state);
			break;
		}
		return result;
	}

	private JazzProxy resolveBaseline(ScmParserState state) throws TeamRepositoryException {
		JazzProxy result = null;
		// Only a UUID can name a baseline or snapshot; a name in the info fails at once.
		if (!state.infoIsIdString()) {
			throw new TeamRepositoryException("resolving baselines by name is NYI");
		}
		UUID itemId = state.getUuid();
		if (itemId != null) {
			IItem fetchedItem;
			// The same UUID may name either a baseline set (snapshot) or a single baseline, so it
			// is tried as a baseline set first. Only InternalRepositoryException or
			// ItemNotFoundException from that fetch leads to a second try as a baseline; any other
			// failure propagates.
			try {
				IBaselineSetHandle baselineSetHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(itemId, null);
				fetchedItem = JazzProxy.fetchItem(serviceHelper, baselineSetHandle);
			} catch (TeamRepositoryException e) {
				if (!(e instanceof InternalRepositoryException || e instanceof ItemNotFoundException)) {
					throw e;
				}
				IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(itemId, null);
				fetchedItem = JazzProxy.fetchItem(serviceHelper, baselineHandle);
			}
			if (fetchedItem != null) {
				// The fetched item's real type, not the handle type, picks the proxy, because
				// either fetch path may have produced the item.
				IItemType itemType = fetchedItem.getItemType();
				if (IBaseline.ITEM_TYPE.equals(itemType)) {
					IBaseline baseline = (IBaseline) fetchedItem;
					result = BaselineProxy.create(state, baseline, serviceHelper);
				} else if (IBaselineSet.ITEM_TYPE.equals(itemType)) {
					result = new SnapshotProxy(state, (IBaselineSet) fetchedItem, serviceHelper);
				} else {
					throw new TeamRepositoryException(NLS.bind("unexpected itemtype {0}", itemType.getName()));
				}
			}
		}
		return result;
	}

	private ChangeProxy resolveChange(ScmParserState state) throws TeamRepositoryException {
		ChangeProxy result = null;
		ScmParserState previousState = state.getPreviousState();
		// The info is read as a location URI. Only the item id of the resulting versionable handle
		// is passed on, with the resolved previous state as context, or null when there is none.
		IVersionableHandle versionableHandle = computeVersionableHandle(state.getInfo());
		JazzProxy context = null;
		if (previousState != null) {
			context = resolve(previousState);
		}
		result = new ChangeProxy(state, context, versionableHandle.getItemId(), serviceHelper);
		return result;
	}

	private ChangeSetProxy resolveChangeSet(ScmParserState state) throws TeamRepositoryException {
		if (!state.infoIsIdString()) {
			throw new IllegalArgumentException("cannot specify a change set by anything but its UUID");
		}

		ChangeSetProxy result = null;
		ScmParserState previousState = state.getPreviousState();
		JazzProxy context = null;
		if (previousState != null) {
			// A permission failure while resolving the context is swallowed and leaves context
			// null, so the change set itself can still be resolved without its surrounding
			// context.
			try {
				context = resolve(previousState);
			} catch (PermissionDeniedException discard) {
			}
		}
		UUID itemId = state.getUuid();
		if (itemId != null) {
			IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(itemId, null);
			// The change set is fetched first because its component handle is needed to build the
			// ComponentProxy; the fourth constructor argument is passed as null.
			IChangeSet changeSet = (IChangeSet) fetch(changeSetHandle);
			IComponentHandle componentHandle = changeSet.getComponent();
			IComponent component = (IComponent) fetch(componentHandle);
			ComponentProxy componentProxy = ComponentProxy.create(component, serviceHelper);
			result = new ChangeSetProxy(state, context, changeSet, null, componentProxy, serviceHelper);
		} else {
			throw new IllegalArgumentException("cannot specify a change set by anything but its UUID");
		}
		return result;
	}

	private IItem fetch(IItemHandle itemHandle) throws TeamRepositoryException {
		return JazzProxy.fetchItem(serviceHelper, itemHandle);
	}

	private JazzProxy resolveComponent(ScmParserState state) throws TeamRepositoryException {
		IComponent component = resolveIComponent(state);
		return resolveComponent(component, state);
	}

	private IComponent resolveIComponent(ScmParserState state) throws TeamRepositoryException {
		IComponent component = null;
		if (state.infoIsIdString()) {
			UUID itemId = state.getUuid();
			if (itemId != null) {
				IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null);
				component = (IComponent) fetch(componentHandle);
			}
		} else {
			throw new TeamRepositoryException("resolving a component by name is Not yet implemented");
		}
		return component;
	}

	/**
	 * The read check runs before the proxy is built, so a PermissionDeniedException propagates and
	 * no proxy is returned.
	 */
	private ComponentProxy resolveComponent(IComponent component, ScmParserState state) throws TeamRepositoryException, PermissionDeniedException {
		ReadAccessUtils.getFactory().getValidator(serviceHelper.getServerItemProvider()).checkReadAccess(component);
		return new ComponentProxy(state, component, serviceHelper);
	}

	/**
	 * A configuration is always relative to the previous state. A workspace or stream context
	 * looks the component up among the workspace's components. A snapshot context looks for the
	 * snapshot baseline whose component matches. Any other context, or no match, returns null.
	 */
	private ConfigurationProxy resolveConfiguration(ScmParserState state) throws TeamRepositoryException {
		ConfigurationProxy result = null;
		ScmParserState prevState = state.getPreviousState();
		IJazzProxy contextProxy = resolve(prevState);
		if (contextProxy instanceof WorkspaceProxy) {
			WorkspaceProxy workspaceProxy = (WorkspaceProxy) contextProxy;
			IWorkspace workspace = workspaceProxy.getWs();
			IComponent component = resolveIComponent(workspace, state);
			if (component != null) {
				ComponentProxy componentProxy = resolveComponent(component, state);
				result = new ConfigurationProxy(state, componentProxy, workspaceProxy, serviceHelper);
			}
		} else if (contextProxy instanceof SnapshotProxy) {
			SnapshotProxy snapshotProxy = (SnapshotProxy) contextProxy;
			IBaselineSet snapshot = snapshotProxy.getBaselineSet();
			// One-element array used as an out parameter, so findComponent can hand back the
			// component it fetched alongside the baseline.
			IComponent[] foundComponent = new IComponent[1];
			IBaseline baseline = resolveBaseline(snapshot, state, foundComponent);
			if (baseline != null) {
				// the component proxy is built without a parser state of its own
				ComponentProxy componentProxy = new ComponentProxy(null, foundComponent[0], serviceHelper);
				BaselineProxy baselineProxy = new BaselineProxy(state, snapshotProxy, baseline, componentProxy, serviceHelper);
				result = new ConfigurationProxy(state, snapshotProxy, componentProxy, baselineProxy, serviceHelper);
			}
		}
		return result;
	}

	/**
	 * With a UUID, ids are compared without fetching, and only the match is fetched. With a name,
	 * each component is fetched in order and its name compared exactly, so a name lookup costs one
	 * fetch per handle up to the match. The match goes into foundComponents[0] and its index is
	 * returned. With no match the slot stays null and cHandles.length is returned; for example, 3
	 * handles with no match return 3, and an empty array returns 0.
	 */
	private int findComponent(UUID desiredComponentUuid, String desiredComponentName, IComponentHandle[] cHandles, ServiceHelperForScm serviceHelper, IComponent[] foundComponents)
			throws TeamRepositoryException {
		foundComponents[0] = null;
		int i = 0;
		IComponentHandle componentHandle;
		for (; i < cHandles.length; i++) {
			componentHandle = cHandles[i];
			if (desiredComponentUuid != null) {
				if (componentHandle.getItemId().equals(desiredComponentUuid)) {
					foundComponents[0] = (IComponent) JazzProxy.fetchItem(serviceHelper, cHandles[i]);
					break;
				}
			} else {
				IComponent comp = (IComponent) JazzProxy.fetchItem(serviceHelper, componentHandle);
				if (desiredComponentName.equals(comp.getName())) {
					foundComponents[0] = comp;
					break;
				}
			}
		}
		if (foundComponents[0] != null) {
			return i;
		} else {
			return cHandles.length;
		}
	}

	private IComponent resolveIComponent(IWorkspace workspace, ScmParserState state) throws TeamRepositoryException {
		IComponent result = null;
		// An id string takes the plain lookup by id. Otherwise lookupUuid may still give a UUID,
		// and only when it does not is the raw info used as the component name.
		if (state.infoIsIdString()) {
			result = resolveIComponent(state);
		} else {
			UUID desiredComponentUuid = state.lookupUuid();
			String desiredComponentName = desiredComponentUuid != null ? null : state.getInfo();
			IComponentHandle[] cHandles = serviceHelper.getScmService().getComponentsForWorkspace(workspace, null);
			IComponent[] foundComponents = new IComponent[1];
			// The returned index is not needed here; only the out slot matters.
			findComponent(desiredComponentUuid, desiredComponentName, cHandles, serviceHelper, foundComponents);
			result = foundComponents[0];
		}
		return result;
	}

	/**
	 * cHandles[i] is filled from baselines[i], so the index that findComponent returns points
	 * straight back at the matching baseline. An index equal to the length means no baseline's
	 * component matched, and null is returned.
	 */
	private IBaseline resolveBaseline(IBaselineSet snapshot, ScmParserState state, IComponent[] foundComponent) throws TeamRepositoryException {
		UUID desiredComponentUuid = state.lookupUuid();
		String desiredComponentName = desiredComponentUuid != null ? null : state.getInfo();
		IItem[] baselines = JazzProxy.fetchItems(serviceHelper, snapshot.getBaselines());
		int baselineCount = baselines.length;
		IComponentHandle[] cHandles = new IComponentHandle[baselineCount];
		for (int i = 0; i < baselineCount; i++) {
			IBaseline b = (IBaseline) baselines[i];
			cHandles[i] = b.getComponent();
		}
		int i = findComponent(desiredComponentUuid, desiredComponentName, cHandles, serviceHelper, foundComponent);
		IBaseline result = null;
		if (i < cHandles.length) {
			result = (IBaseline) baselines[i];
		}
		return result;
	}

	/**
	 * The previous state is always resolved as a configuration, whatever its kind. Paths are
	 * resolved from that configuration's root folder. Null or empty path entries give the root
	 * folder itself, and an unresolved path gives null.
	 */
	private JazzProxy resolvePath(ScmParserState state) throws TeamRepositoryException {
		JazzProxy result = null;
		ConfigurationProxy configurationProxy = resolveConfiguration(state.getPreviousState());
		if (configurationProxy != null) {
			IScmService scm = serviceHelper.getScmService();
			ServiceConfigurationProvider configProvider = configurationProxy.getScp();
			IFolder bcf = scm.configurationRootFolder(configProvider, null, null, null);
			Object o = null;
			String[] pathEntries = state.getPathEntries();
			if (pathEntries == null || pathEntries.length == 0) {
				o = bcf;
			} else {
				IVersionableHandle vh = scm.configurationResolvePath(configProvider, bcf, pathEntries, null, null);
				if (vh != null) {
					o = scm.fetchState(vh, null, null);
				}
			}
			if (o != null) {
				result = new VersionableProxy(state, configurationProxy, (IVersionable) o, serviceHelper);
			}
		}
		return result;
	}

	/**
	 * The handle comes from the info URI. If it carries a state id, that exact state is fetched.
	 * Otherwise, when the context supplies a configuration provider, the versionable's state in
	 * that configuration is fetched instead.
	 */
	private VersionableProxy resolveVersionable(ScmParserState state) throws TeamRepositoryException {
		VersionableProxy result = null;
		ScmParserState previousState = state.getPreviousState();
		IScmService scm = serviceHelper.getScmService();
		JazzProxy contextProxy = resolve(previousState);

		IVersionableHandle versionableHandle = computeVersionableHandle(state.getInfo());
		// The state is fetched only when the handle carries a state id; otherwise versionable
		// stays null here.
		IVersionable versionable = versionableHandle == null ? null : versionableHandle.getStateId() == null ? null : scm.fetchState(versionableHandle, null, null);
		ServiceConfigurationProvider scp = contextProxy.getScp();
		if (scp != null) {
			if (versionableHandle.getStateId() == null) {
				versionable = scm.configurationFetch(scp, new IVersionableHandle[] { versionableHandle }, null, null, null)[0];
				// A deleted-state marker means the item is not present in the configuration. The
				// permissions report then tells apart an inaccessible item, which throws, from one
				// that is simply absent, which leaves the result null.
				if (versionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
					// see if we have permission for this file
					ComponentProxy componentProxy = contextProxy.getComponentProxy();
					IComponent component = componentProxy.getComponent();
					IVersionablePermissionsReport[] permissions = serviceHelper.getScmService().getPermissions(new IVersionableHandle[] { versionableHandle }, component, null);
					if (permissions.length == 1 && permissions[0].isReportOfInaccessible()) {
						throw VersionablePermissionDeniedException.exceptionFor(Messages.getString("JazzProxyFactory_0"), //$NON-NLS-1$
								serviceHelper.getRepoItemService().getRepositoryRoot().getItemId(), ConfigurationUtils.getContextHandle(scp), component, versionableHandle);
					}
					versionable = null;
				}
			}
		} else if (contextProxy instanceof ComponentProxy && !ScmUrlPathParserStateTransitionMap.TokenKind.KIND_ID.equals(state.tokenKind)) {
			throw new TeamRepositoryException("Must specify file or folder by ID when no baseline, snapshot or workspace is specified");
		}
		if (versionable != null) {
			result = new VersionableProxy(state, contextProxy, versionable, serviceHelper);
		}
		return result;
	}

	/**
	 * A malformed URI is wrapped in TeamRepositoryException; the item handle of the parsed
	 * Location is cast to a versionable handle.
	 */
	private IVersionableHandle computeVersionableHandle(String info) throws TeamRepositoryException {
		try {
			URI uri = new URI(info);
			Location loc = Location.location(Location.location(uri), null, null);
			IItemHandle itemHandle = loc.getItemHandle();
			return (IVersionableHandle) itemHandle;
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private JazzProxy resolveWorkspace(ScmParserState state, ScmParserStateKind kind) throws TeamRepositoryException {
		JazzProxy result = null;
		IWorkspaceHandle workspaceHandle = null;
		// An id string gives a handle directly. A null UUID leaves the handle null, and the method
		// returns null.
		if (state.infoIsIdString()) {
			UUID itemId = state.getUuid();
			if (itemId != null) {
				workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(itemId, null);
			}
		} else {
			IScmQueryService queryService = serviceHelper.getScmQueryService();
			IWorkspaceSearchCriteria crit = IWorkspaceSearchCriteria.FACTORY.newInstance();
			// STREAM sets a different search kind from WORKSPACE and WS; the default branch covers
			// any other kind passed in.
			switch (kind) {
			case STREAM:
				crit.setKind(1);
				break;
			case WORKSPACE:
			case WS:
				crit.setKind(2);
				break;
			default:
				crit.setKind(3);
				break;
			}
			crit.setExactName(state.getInfo());
			// Only three outcomes matter below: one match is used, more than one throws an error
			// that quotes the count and the name, and none leaves the result null.
			final int at_least_two = 2;
			ItemQueryResult results = queryService.findWorkspaces(crit, at_least_two, null);
			List<IItemHandle> streamHandles = results.getItemHandles();
			int foundCount = streamHandles.size();

			if (foundCount == 1) {
				workspaceHandle = (IWorkspaceHandle) streamHandles.get(0);
			}

			if (foundCount > 1) {
				throw new TeamRepositoryException(NLS.bind("found {0} workspaces or streams matching {1}", Integer.toString(foundCount), state.getInfo()));
			}
		}
		if (workspaceHandle != null) {
			// A workspace whose fetch reports ItemNotFoundException gives null rather than an
			// error. A denied read check still propagates.
			try {
				IWorkspace workspace = (IWorkspace) fetch(workspaceHandle);
				ReadAccessUtils.getFactory().getValidator(serviceHelper.getServerItemProvider()).checkReadAccess(workspace);;
				result = new WorkspaceProxy(state, workspace, serviceHelper);
			} catch (ItemNotFoundException discard) {
			}
		}
		return result;
	}
}
