/*
 * Exposes a workspace or stream item as a REST proxy that renders the properties a caller asks
 * for. getThisProperty routes each requested name to a helper: child components paired with their
 * baselines, flow targets, owner, or visibility. Each helper hands nested rendering to another
 * proxy (component, baseline, contributor, process area, or a further workspace proxy). The
 * wrapped item is fixed at construction, and every repository fetch goes through the service
 * helper supplied then. The static create factories pass no parser state; one of them first
 * fetches the item from a handle.
 */
package com.ibm.team.scm.service.internal.rest;

import static com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue.KIND_STREAM;
import static com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue.KIND_WORKSPACE;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceProxy extends JazzProxy {

	private final IWorkspace workspace ;

	/**
	 * Maps the requested name and description properties to the item's own property names;
	 * getName2PropertyMap hands this shared static table to the base class.
	 */
	private static final Map <PropertyName, String> requestName2EObjectPropertyName = new HashMap<PropertyName, String>();
	static {
		requestName2EObjectPropertyName.put(PropertyName.DC_NAME, IWorkspace.NAME_PROPERTY);
		requestName2EObjectPropertyName.put(PropertyName.DC_DESCRIPTION, IWorkspace.DESCRIPTION_PROPERTY);
	}
	
	public WorkspaceProxy (final ScmParserState state, final IWorkspace workspace, ServiceHelperForScm serviceHelper) {
		super (state, null, serviceHelper);
		this.workspace = workspace;
	}

	public IWorkspace getWs () {
		return workspace ;
	}

	@Override
	public IItem getItem() {
		return getWs();
	}

	@Override
	PropertyValue getQName(ProxyPropertyHelper proxyPropertyHelper) {
		// The kind depends only on isStream, so a stream reports KIND_STREAM and any other
		// workspace reports KIND_WORKSPACE; getKind repeats the same choice.
		return workspace.isStream() ? KIND_STREAM : KIND_WORKSPACE;
	}

	@Override
	protected Map<PropertyName, String> getName2PropertyMap() {
		return requestName2EObjectPropertyName;
	}

	@Override
	protected Map<String, String> getCustomProperties() {
		// Casts to the internal Workspace implementation to reach its custom property map; an
		// IWorkspace of any other class would throw ClassCastException here.
		return ((Workspace)workspace).getProperties();
	}

	@Override
	public PropertyValue getKind(ProxyPropertyHelper pph) {
		return workspace.isStream() ? KIND_STREAM : KIND_WORKSPACE;
	}

	@Override
	public Object getThisProperty(final PropertyName name, final PropertyRequest request, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		Object value = null;
		switch(name) {
			// Child-list and rdfs:member requests both fall through to the same rendering of the
			// workspace's components.
			case JAZZ_SCM_CHILD_LIST:
			case RDFS_MEMBER:
				value = getConfigurationsProperties(request, proxyPropertyHelper);
			break;
			case JAZZ_SCM_FLOWS:
				value = getFlowsProperties(request, proxyPropertyHelper);
			break;
			case JAZZ_SCM_OWNER:
				value = getOwnerProperties(request, proxyPropertyHelper);
			break;
			case JAZZ_SCM_VISIBILITY:
				value = getVisibilityProperties(request, proxyPropertyHelper);
			break;
			default:{
					// Names not handled here return whatever unsupportedPropertyRequest yields,
					// rather than throwing from this switch.
					value = super.unsupportedPropertyRequest(name);
			}
		}
		return value;
	}

	private PropertyResult getVisibilityProperties(final PropertyRequest nestedRequest, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {

		// getReadScope is only reachable through the internal Workspace class; the base-class
		// renderReadScope turns the scope into the nested result.
		final Workspace ws = (Workspace) getWs();

		final IReadScope readScope = ws.getReadScope();

		return renderReadScope(readScope, nestedRequest, proxyPropertyHelper);
	}

	private PropertyResult getOwnerProperties(final PropertyRequest nestedRequest, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		PropertyResult result = null;
		
		IWorkspace ws = getWs();
		
		IAuditableHandle auditableHandle = ws.getOwner();
		// The owner's runtime type picks the nested proxy: a contributor handle is rendered as a
		// contributor, and any other owner is cast to a process area handle.
		if (auditableHandle instanceof IContributorHandle) {
			IContributorHandle owner = (IContributorHandle) auditableHandle;
			
			ContributorProxy contributorProxy = ContributorProxy.create(owner, serviceHelper);
			result = contributorProxy.getProperties(nestedRequest, proxyPropertyHelper);
		} else {
			IProcessAreaHandle handle = (IProcessAreaHandle) auditableHandle;
			
			ProcessAreaProxy processAreaProxy = ProcessAreaProxy.create(handle, serviceHelper);
			result = processAreaProxy.getProperties(nestedRequest, proxyPropertyHelper);
		}
		return result;
	}
	
	/**
	 * Fetches the complete workspace, then fetches all flow targets in one batch call. It skips
	 * entries that come back null and keeps only the first occurrence of each item id, in flow
	 * order. For example, flows to A, B, A give [A, B].
	 */
	public static List<IWorkspace> getFlowTargets(final IWorkspaceHandle workspaceHandle, final IRepositoryItemService itemService) throws TeamRepositoryException {
		IItem workspace =  itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

		List<IFlowEntry> flows = ((Workspace) workspace).getFlows(); 
		List<IItemHandle> targetHandles = new ArrayList<IItemHandle>();
		for (final IFlowEntry entry: flows) {
			targetHandles.add(entry.getFlowNode());
		}
		IItem[] items = itemService.fetchItems(targetHandles.toArray(new IItemHandle[targetHandles.size()]), null);

		Set<UUID> seen = new HashSet<UUID>();
		List<IWorkspace> result = new ArrayList<IWorkspace>();
		for(IItem item : items) {
			if (item == null)
				continue;

			IWorkspace target = (IWorkspace) item;
			if (!seen.contains(target.getItemId())) {
				seen.add(target.getItemId());
				result.add(target);
			}
		}

		return result;
	}


	/**
	 * Renders the flow targets of this workspace. Targets found in this repository are
	 * rendered sorted by name; unresolved targets with a remote repository URI are
	 * appended as remote references.
	 */
	private List<PropertyResult> getFlowsProperties(final PropertyRequest nestedRequest, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		IRepositoryItemService repoItemService = serviceHelper.getRepoItemService();
		// Reads flows from a freshly fetched complete item rather than from the held instance.
		IItem fetchedWorkspace = repoItemService.fetchItem(this.workspace, IRepositoryItemService.COMPLETE);

		List<IFlowEntry> flowsEntries = ((Workspace) fetchedWorkspace).getFlows();
		final int flowCount = flowsEntries.size();

		Map<UUID, IFlowEntry> flowNodeItemId2FlowEntry = new HashMap<UUID, IFlowEntry>(flowCount);
		List<IItemHandle> targetHandles = new ArrayList<IItemHandle>();
		for (final IFlowEntry entry: flowsEntries) {
			final IFlowNodeHandle flowNodeHandle = entry.getFlowNode();
			final UUID flowNodeUuid = flowNodeHandle.getItemId();
			// Only the first entry per target item id is kept, so each target is fetched once. The
			// map also records which targets are still unresolved after the fetch.
			if (!flowNodeItemId2FlowEntry.containsKey(flowNodeUuid)) {
				flowNodeItemId2FlowEntry.put(flowNodeUuid, entry);
				targetHandles.add(flowNodeHandle);
			}
		}

		IItem[] items = repoItemService.fetchItems(targetHandles.toArray(new IItemHandle[targetHandles.size()]), null);

		List<PropertyResult> results = new ArrayList<PropertyResult>(flowCount);
		for(IItem iItem : items) {
			if (iItem == null) {
				continue;
			}

			// Each resolved target is rendered by a new workspace proxy with the same nested
			// request, so nested flows render recursively only if the request asks for them.
			WorkspaceProxy targetProxy = WorkspaceProxy.create((IWorkspace) iItem, serviceHelper);

			results.add(targetProxy.getProperties(nestedRequest, proxyPropertyHelper));

			// Removing resolved ids leaves only entries whose target was not returned by this
			// repository; those become remote references below.
			flowNodeItemId2FlowEntry.remove(iItem.getItemId());
		}
		// Sorting happens before remote references are appended. Local targets are ordered by
		// dc:name, and remote ones follow in HashMap iteration order.
		sortByField(results,PropertyName.DC_NAME);

		// If some of the flow targets cannot been resolved (possibly they are on a different
		// repository) then record remote references
		for (final IFlowEntry flowEntry: flowNodeItemId2FlowEntry.values()) {
			String remoteRepositoryURI = flowEntry.getRemoteRepositoryURI();
			// Unresolved entries without a remote repository URI produce no result at all.
			if (remoteRepositoryURI != null) {
				// The reference URI combines the flow node handle with the remote repository URI,
				// and that repository URI also serves as the dc:title.
				Location flowLoc = Location.itemLocation(flowEntry.getFlowNode(), remoteRepositoryURI);
				URI flowUri = flowLoc.toAbsoluteUri();
				PropertyResult result = propertyResult(PropertyName.RDF_RESOURCE, flowUri.toString());
				addResult(result, PropertyName.DC_TITLE, remoteRepositoryURI);
				results.add(result);
			}
		}
		return results;
	}

	public static WorkspaceProxy create(final IWorkspace workspace, final ServiceHelperForScm serviceHelper) {
		return new WorkspaceProxy (null, workspace, serviceHelper);
	}

	private List<PropertyResult> getConfigurationsProperties(final PropertyRequest request, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// All component and baseline fetches below need the service helper, so its absence is
		// reported before any work starts.
		if (serviceHelper == null) {
			throw new IllegalStateException("serviceHelper is null");
		}

		// The refresh result lists each component together with its basis baseline, and these are
		// split into two arrays sharing index i.
		WorkspaceRefreshResult refreshResult = RestServiceUtil.getWorkspaceRefreshResult(workspace, serviceHelper.getScmService());
		List<ComponentInfo> infoOnComponents = refreshResult.getComponents();
		int componentsCount = infoOnComponents.size();
		IComponentHandle[] componentHandles = new IComponentHandle[componentsCount];
		IBaselineHandle[] baselineHandles = new IBaselineHandle[componentsCount];
		
		for (int i = 0; i < componentsCount; i++) {
			ComponentInfo configurationInfo = infoOnComponents.get(i);
			componentHandles[i] = configurationInfo.getComponent();
			baselineHandles[i] = configurationInfo.getBasis();
		}
		
		// The pairing loop below matches componentItems[i] with baselineItems[i], so it relies on
		// both batch fetches returning items in handle order.
		IItem[] componentItems = fetchItems(serviceHelper, componentHandles);
		List<IComponent> componentList = new ArrayList<IComponent>(componentsCount);
		for (IItem iItem : componentItems) {
			componentList.add ((IComponent)iItem);
		}
		// Sorting a separate list leaves componentItems aligned with baselineItems; the sorted
		// order is restored later through the id map.
		RestServiceUtil.sortComponents(componentList, serviceHelper.getClientLocale());
		
		Map<UUID, PropertyResult> resultsByComponentId = new HashMap<UUID, PropertyResult>(componentsCount);
		IItem[] baselineItems = fetchItems(serviceHelper, baselineHandles);
		
		String checkedInName = PropertyName.JAZZ_SCM_CHECKED_IN.getName();
		for (int i = 0; i < componentsCount; i++) {
			IComponent component = (IComponent) componentItems[i];
			IBaseline baseline = (IBaseline) baselineItems[i];
			
			ComponentProxy componentProxy = ComponentProxy.create(component, serviceHelper);
			PropertyRequest componentRequest = null;
			// The component gets a copy of the request without the checked-in entry, so it does
			// not render that property itself. A null request stays null for both proxies.
			if (request != null) {
				componentRequest = new PropertyRequest();
				componentRequest.putAll(request);
				componentRequest.remove(checkedInName);
			}
			
			PropertyResult componentProperties = componentProxy.getProperties(componentRequest, proxyPropertyHelper);
			
			BaselineProxy baselineProxy = BaselineProxy.create(baseline, componentProxy, serviceHelper);
			// The baseline renders only the sub-request nested under the checked-in name, and its
			// result is stored under that same key in the component's result.
			PropertyRequest nestedBaselineRequest =  request==null ? null : request.getPropertyRequest(checkedInName);
			PropertyResult baselineProperties = baselineProxy.getProperties(nestedBaselineRequest, proxyPropertyHelper);
			componentProperties.put(checkedInName, baselineProperties);
			
			// Results are keyed by component item id so that the locale-sorted component list can
			// pick each one back up in order.
			resultsByComponentId.put(component.getItemId(), componentProperties);
		}
		
		List<PropertyResult> results = new ArrayList<>(componentsCount);
		for(IComponent comp:componentList) {
			PropertyResult result =  resultsByComponentId.get(comp.getItemId());
			results.add(result);
		}
		return results;
	}

	/**
	 * Fetches the full item for the handle and then delegates to the item-based factory.
	 */
	public static WorkspaceProxy create(final IWorkspaceHandle workspaceHandle, final ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		IWorkspace workspace = (IWorkspace) fetchItem(serviceHelper, workspaceHandle);
		return create (workspace, serviceHelper);
	}

	@Override
	public PropertyResult compare(IJazzProxy p, PropertyRequest r, ProxyPropertyHelper h) throws TeamRepositoryException {
		// Comparison is not supported for workspaces or streams; the call returns the base class's
		// unsupported-operation result.
		return super.reportUnsupportedCompareOperation("workspace or stream");
	}
}
