/*
 * Wraps one process area, either a project area or a team area, so that REST property requests can
 * read its name, whether the authenticated contributor is a member, its parent list and its
 * slash-separated path. Parents are found by calling getContext repeatedly. A team area asks the
 * project area's team-area hierarchy snapshot for its parent and falls back to the project area
 * when there is none. Any other area returns null, which ends the walk. The project area and the
 * hierarchy are fetched lazily and cached in each proxy.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A <code>ProcessAreaProxy</code> serves as an adapter for IProcessArea and IProjectArea items.
 * This class provides a general way for accessing IProcessArea/IProjectArea properties through
 * the REST API.
 * 
 */
public class ProcessAreaProxy extends JazzProxy {

	private final IProcessArea processArea;
	// Project area of the process area, fetched lazily unless the process area is itself the project area
	private IProjectArea rootArea;
	/**
	 * Snapshot taken from the project area on first use and kept for the life of this proxy, so
	 * later hierarchy changes are not seen.
	 */
	private ITeamAreaHierarchy hierarchy;

	public ProcessAreaProxy(ScmParserState state, IProcessArea processArea, ServiceHelperForScm serviceHelper) {
		super(state, serviceHelper);
		this.processArea = processArea;
		// A process area whose project-area reference points to itself is the project area, so it
		// is cached directly and never fetched.
		if (ItemUtil.equivItemRef(processArea.getProjectArea(), processArea)) {
			rootArea = (IProjectArea)processArea;
		}
	}

	private IProjectArea getProjectArea() throws TeamRepositoryException {
		if (rootArea == null) {
			// Only fetched while the cache is null; later calls reuse the stored item.
			rootArea = (IProjectArea)fetchItem(serviceHelper, processArea.getProjectArea());
		}
		return rootArea;
	}

	private ITeamAreaHierarchy getHierarchy() throws TeamRepositoryException {
		if (hierarchy == null) {
			hierarchy = getProjectArea().getTeamAreaHierarchySnapshot();
		}
		return hierarchy;
	}
	
	@Override
	public PropertyResult compare(IJazzProxy jazzProxy, PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		return super.reportUnsupportedCompareOperation("Process area proxy");
	}
	
	@Override
	public IItem getItem() {
		return processArea;
	}

	@Override
	ResourceProperties.PropertyValue getQName(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
		return ResourceProperties.PropertyValue.JAZZ_SCM_PROCESS_AREA;
	}
	
	@Override
	protected Map<ResourceProperties.PropertyName, String> getName2PropertyMap() {
		return null;
	}

	@Override
	protected Map<String, String> getCustomProperties() {
		return null;
	}

	protected String getPathname(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// Parents come nearest first, so inserting each name at the front leaves the root
		// leftmost.
		List<ProcessAreaProxy> parents = getParents();
		// For example, team B under team A under project P gives "P/A/B", while a project area
		// with no parents gives just its own name.
		StringBuffer result = new StringBuffer(processArea.getName());
		for (ProcessAreaProxy processAreaProxy : parents) {
			result.insert(0, "/"); //$NON-NLS-1$
			result.insert(0, processAreaProxy.processArea.getName());
		}
		return result.toString();
	}
	
	@Override
	public Object getThisProperty(ResourceProperties.PropertyName name, PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		Object value = null;
		switch (name) {
		case DC_NAME:
			value = processArea.getName();
			break;
		case JAZZ_SCM_CONTRIBUTOR_IS_MEMBER:
			// Membership is returned as the string "true" or "false" rather than a boolean.
			value = String.valueOf(processArea.hasMember(serviceHelper.getAuthenticatedContributor()));
			break;
		case JAZZ_SCM_PARENT_LIST:
			// The request passed here is applied to each parent, so it selects which of their
			// properties are returned.
			value = getParentList(request, proxyPropertyHelper);
			break;
		case JAZZ_SCM_PATHNAME:
			value = getPathname(proxyPropertyHelper);
			break;
		default:
			value = super.unsupportedPropertyRequest(name);
			break;
		}
		return value;
	}
	
	@Override
	public ProcessAreaProxy getContext() throws TeamRepositoryException {
		ProcessAreaProxy result = null;
		// Only team areas have a context; anything else returns null, which stops getParents.
		if (processArea instanceof ITeamArea) {
			ITeamArea teamArea = (ITeamArea)processArea;
			ITeamAreaHierarchy hier = getHierarchy();
			IProcessAreaHandle parentHandle = hier.getParent(teamArea);
			if (parentHandle != null) {
				// The parent handle is resolved to a full item through create before being
				// wrapped.
				result = create(parentHandle, serviceHelper);
			} else {
				// A team area with no parent in the hierarchy sits directly under the project
				// area.
				result = new ProcessAreaProxy(null, getProjectArea(), serviceHelper);
			}
		}
		return result;
	}

	@Override
	public ResourceProperties.PropertyValue getKind(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
		// Uses the same self-reference test as the constructor, without needing the cached project
		// area.
		boolean isProjectArea = ItemUtil.equivItemRef(processArea, processArea.getProjectArea());
		return isProjectArea ? ResourceProperties.PropertyValue.KIND_PROJECT_AREA: ResourceProperties.PropertyValue.KIND_TEAM_AREA;
	}
	
	/**
	 * Collects ancestors nearest first and ends with the project area. The result is empty when
	 * this area is not a team area.
	 */
	private List<ProcessAreaProxy> getParents() throws TeamRepositoryException {
		List<ProcessAreaProxy> results = new ArrayList<ProcessAreaProxy>();
		ProcessAreaProxy parent = getContext();
		while (parent != null) {
			results.add(parent);
			parent = parent.getContext();
		}
		return results;
	}
	
	private List<PropertyResult> getParentList(PropertyRequest nestedRequest, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		List<ProcessAreaProxy> parents = getParents();
		List<PropertyResult> results = new ArrayList<PropertyResult>(parents.size());
		for (ProcessAreaProxy processAreaProxy : parents) {
			// Each parent is asked for its properties, which may fetch its own project area and
			// hierarchy again, because the caches belong to each separate proxy.
			PropertyResult properties = processAreaProxy.getProperties(nestedRequest, proxyPropertyHelper);
			results.add(properties);
		}
		return results;
	}
	
	public static ProcessAreaProxy create(IProcessAreaHandle handle, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		// The handle is fetched into a full item first, because the proxy reads names, membership
		// and the project area from the item itself.
		IProcessArea processArea = (IProcessArea)fetchItem(serviceHelper, handle);
		return new ProcessAreaProxy(null, processArea, serviceHelper);
	}

	@Override
	protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
		// The URL segment is only this area's own name, not the full pathname.
		return processArea.getName();
	}


}
