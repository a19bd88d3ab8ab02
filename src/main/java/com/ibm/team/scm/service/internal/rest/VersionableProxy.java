/*
 * Wraps one fetched file or folder item and answers REST property requests about it, resolving the
 * workspace, baseline, component and configuration provider through its context proxy.
 * getThisProperty dispatches on the requested property name. Folder properties fetch child entries
 * through the SCM service for the context's configuration, wrap each child in a new proxy that
 * shares the same context, and recurse into that proxy's properties. Parents, modifiers and lock
 * holders are exposed the same way, by building further proxies and handing them the nested
 * request. Most configuration-dependent answers become empty or null when the context is not a
 * ConfigurationProxy.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.common.location.SCMLocationUtil;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil.HistorySpecifier;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil.VersionableLockInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A proxy for a local {@link IVersionable versionable}.
 * <p>
 * The parent of this proxy is unusual in that it may be great-grandparent
 * proxy, rather than the immediate parent.
 */
public class VersionableProxy extends JazzProxy {

	/**
	 * The wrapped item, fixed at construction; every property answer is derived from it.
	 */
	private final IVersionable versionable;
	/**
	 * Shared by all instances and filled once by the static block; it maps only DC_NAME to the
	 * item model's name property.
	 */
	private static final Map<PropertyName, String> requestName2EObjectPropertyName = new HashMap<PropertyName, String>();
	static {
		requestName2EObjectPropertyName.put(PropertyName.DC_NAME, IVersionable.NAME_PROPERTY);
	}

	/**
	 * Internally created proxies pass a null state; the context supplies configuration, component
	 * and baseline lookups.
	 */
	public VersionableProxy(ScmParserState state, JazzProxy context, IVersionable versionable, ServiceHelperForScm serviceHelper) {
		super(state, context, serviceHelper);
		this.versionable = versionable;
	}

	@Override
	public ServiceConfigurationProvider getScp() {
		// Yields a provider only when the context is a ConfigurationProxy; otherwise null, and
		// that null is what the fetch calls in this class then receive.
		return context != null && context instanceof ConfigurationProxy ? ((ConfigurationProxy)context).getScp() : null;
	}

	public IVersionable getVersionable() {
		return versionable;
	}

	@Override
	public IItem getItem() {
		return getVersionable();
	}

	@Override
	ResourceProperties.PropertyValue getQName(ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// The qualified name is read through the helper with no nested request, then mapped to a
		// PropertyValue by lookup.
		final String qName = (String) proxyPropertyHelper.getThisProperty(this, PropertyName.QNAME,  null);
		return ResourceProperties.PropertyValue.lookup(qName);
	}

	@Override
	public ComponentProxy getComponentProxy() throws TeamRepositoryException {
		return context == null ? null : context.getComponentProxy();
	}

	@Override
	public BaselineProxy getBaselineProxy() throws TeamRepositoryException {
		return context == null ? null : context.getBaselineProxy();
	}

	/**
	 * Null unless the context is a ConfigurationProxy, and even then null if that configuration
	 * has no workspace.
	 */
	public IWorkspace getWs() {
		IWorkspace result = null;
		if(this.context instanceof ConfigurationProxy) {
			final ConfigurationProxy context2 = (ConfigurationProxy)this.context;
			result = context2.getWs();
		}
		return result;
	}

	public SnapshotProxy getSnapshotProxy() throws TeamRepositoryException {
		return null;
	}

	@Override
	public HistorySpecifier createHistorySpecifier() throws TeamRepositoryException {
		// A workspace takes precedence over a baseline; with neither, the result stays null.
		HistorySpecifier result = null;
		if( this.getWs() != null ) {
			result = new HistorySpecifier(this.getScp(), this.getWs(), this.getComponentProxy().getComponent(), getVersionable());
		} else if( this.getBaselineProxy() != null ){
			result = new HistorySpecifier(this.getScp(),  this.getBaselineProxy().getBaseline(), this.getComponentProxy().getComponent(), getVersionable());
		}
		return result;
	}

	@Override
	protected Map<PropertyName, String> getName2PropertyMap() {
		return requestName2EObjectPropertyName;
	}

	@Override
	protected Map<String, String> getCustomProperties() {
		return this.versionable.getUserProperties();
	}

	@Override
	public Object getThisProperty(final PropertyName name, final PropertyRequest request, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// Folder status is decided from the item type rather than the Java type of the object.
		final boolean isFolder = ((Object)IFolder.ITEM_TYPE).equals(this.versionable.getItemType());
		Object value = null;
		switch (name) {
		case JAZZ_SCM_CHILD_LIST:
			// Non-folders report an empty list instead of null.
			value = isFolder ? computeChildList((IFolder)this.versionable, request, proxyPropertyHelper) : Collections.emptyList();
			break;
		case JAZZ_SCM_CONFIGURATION:
			final ConfigurationProxy configurationProxy = getConfigurationProxy();
			if (configurationProxy != null) {
				value = configurationProxy.getProperties(request,proxyPropertyHelper);
			}
			break;
		case DC_CONTRIBUTOR:
			// Both this case and JAZZ_SCM_CREATOR read getModifiedBy; this one returns a person
			// value, the creator case returns nested contributor properties.
			value = foafPerson(this.versionable.getModifiedBy());
			break;
		case JAZZ_SCM_CREATOR:
			final IContributorHandle mod = this.versionable.getModifiedBy();
			final ContributorProxy contributorProxy = ContributorProxy.create(mod, this.getServiceHelper());
			value = contributorProxy.getProperties(request, proxyPropertyHelper);
			break;
		case JAZZ_SCM_HISTORY:
			final ConfigurationProxy configurationProxy2 = getConfigurationProxy();
			// Without a configuration context, history is an empty PropertyResult rather than
			// null.
			value = configurationProxy2 == null ? new PropertyResult() : computeHistory(createHistorySpecifier(),configurationProxy2, request, proxyPropertyHelper, this.serviceHelper);
			break;
		case JAZZ_SCM_LOCKED_BY:
			value = getLockedBy(request, proxyPropertyHelper);
			break;
		case JAZZ_SCM_PARENT:
			final IFolderHandle parentHandle = this.versionable.getParent();
			// A root folder has no parent, so the value stays null.
			if (parentHandle == null) {
				break;
			}
			// The parent is fetched in the same configuration as a one-element batch. The new
			// proxy reuses this context so its own lookups resolve in that configuration too.
			final IVersionable parentItem = this.serviceHelper.getScmService().configurationFetch(getScp(), new IVersionableHandle[]{parentHandle}, null, null, null)[0];
			final VersionableProxy parentProxy = new VersionableProxy(null, this.context, parentItem, this.getServiceHelper());
			value = parentProxy.getProperties(request, proxyPropertyHelper);
			break;
		case JAZZ_SCM_PATHNAME:
			value = RestServiceUtil.computePathname(this.versionable, getScp(), this.serviceHelper.getScmService());
			break;
		case RDFS_MEMBER:
			// Answered exactly like JAZZ_SCM_CHILD_LIST.
			value = isFolder ? computeChildList((IFolder)this.versionable, request, proxyPropertyHelper) : Collections.emptyList();
			break;
		case OSLC_SCM_CONTENT:
		case OSLC_SCM_MIME_TYPE:
		case OSLC_SCM_TARGET:
			// These three properties are left entirely to the helper.
			value = proxyPropertyHelper.getThisProperty(this, name, request);
			break;
		case OSLC_SCM_MEMBER_IDENTIFIER:
			value = isFolder ? computeMemberIdentifierList((IFolder)this.versionable) : Collections.emptyList();
			break;
		default:
			value = super.unsupportedPropertyRequest(name);
		}
		return value;
	}

	private List<String> computeMemberIdentifierList(final IFolder folder) throws TeamRepositoryException {
		final Map<String, IVersionableHandle> childMap = getChildMap(folder);
		// Each entry yields the child's name immediately followed by its item id string, with no
		// separator added here. Order follows the map's iteration order.
		final JSONArray results = new JSONArray(childMap.size());
		for (final Map.Entry<String, IVersionableHandle> e : childMap.entrySet()) {
			final String name = e.getKey();
			final IVersionableHandle _handle = e.getValue();
			final String result = name + SCMLocationUtil.getItemIdString(_handle);
			results.add(result);
		}
		return results;
	}

	private List<PropertyResult> computeChildList(final IFolder folder, PropertyRequest nestedRequest, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// All child handles are fetched in a single batch call rather than one call per child.
		final Map<String, IVersionableHandle> entries = getChildMap(folder);
		final Collection<IVersionableHandle> childHandles = entries.values();
		final IVersionableHandle [] versionableItemHandles = childHandles.toArray(new IVersionableHandle[childHandles.size()]);
		final IVersionable[] children = this.serviceHelper.getScmService().configurationFetch(getScp(), versionableItemHandles, null, null, null);
		List<PropertyResult> results = new ArrayList<PropertyResult>(entries.size());
		for (final IVersionable child : children) {
			final VersionableProxy childProxy = new VersionableProxy(null, this.context, child, this.serviceHelper);
			// DC_NAME is forced into each child's request because the sort below depends on it.
			final PropertyRequest nestedRequestWithName = ensureContainsProperty(nestedRequest,PropertyName.DC_NAME);
			results.add(childProxy.getProperties(nestedRequestWithName, proxyPropertyHelper));
		}
		// Sorting happens afterwards because the fetched order follows the map values, not the
		// names.
		sortByField(results, PropertyName.DC_NAME);
		return results;
	}

	private Map<String, IVersionableHandle> getChildMap(final IFolder folder) throws TeamRepositoryException {
		// Without a configuration context, folder properties degrade to empty lists.
		final ConfigurationProxy configurationProxy = getConfigurationProxy();
		if (configurationProxy == null) {
			return Collections.emptyMap();
		}
		final FolderEntryReport[] folderEntityReports = this.serviceHelper.getScmService().configurationChildEntriesMultiple(getScp(), new IFolderHandle[]{folder}, null, null);
		final int count = folderEntityReports.length;
		// One folder was requested, so exactly one report must come back. For example, a count of
		// 0 or 2 raises IllegalStateException with that count in the message.
		if(count != 1) {
			throw new IllegalStateException(NLS.bind("expected only one folderEntity report, but got: {0}",Integer.toString(count)));
		}
		return folderEntityReports[0].getEntries();
	}

	private PropertyResult getLockedBy(final PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// Stays null when there is no configuration, no component, or no lock entry for this item.
		PropertyResult result = null;
		final IWorkspace ws = this.getWs();
		final ConfigurationProxy configurationProxy = getConfigurationProxy();
		if(configurationProxy != null) {
			final ComponentProxy componentProxy = configurationProxy.getComponentProxy();
			if( componentProxy != null ) {
				final IComponent component = componentProxy.getComponent();
				final IVersionable vers = this.getVersionable();
				// The workspace may be null when the configuration is not a workspace. The
				// returned lock info is keyed by item UUID, so the lookup below uses this
				// versionable's own id.
				final Map<UUID, VersionableLockInfo> lockInfo = RestServiceUtil.getLockInfoByVersionable(ws, component, vers, this.serviceHelper.getScmQueryService(), null);
				final UUID versUuid = vers.getItemId();
				final VersionableLockInfo entry = lockInfo.get(versUuid);
				if (entry != null) {
					final ContributorProxy contributorProxy = ContributorProxy.create(entry.lockedBy, this.getServiceHelper());
					result = contributorProxy.getProperties(request, proxyPropertyHelper);
				}
			}
		}
		return result;
	}

	public ConfigurationProxy getConfigurationProxy() {
		ConfigurationProxy result = null;
		// Same condition getScp uses; a null context already fails instanceof.
		if( this.context != null && this.context instanceof ConfigurationProxy) {
			result = (ConfigurationProxy)this.context;
		}
		return result;
	}

	@Override
	public PropertyResult compare(IJazzProxy otherProxy, PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// Every comparison reports the operation as unsupported for a file or folder.
		return super.reportUnsupportedCompareOperation("file or folder");
	}

	@Override
	protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
		// The segment is "id/" followed by the encoded relative location of the item.
		return "id/" + SCMLocationUtil.getEncodedRelativeVersionableLocationSegment(getVersionable());
	}

	/**
	 * Unlike the private overload, this one tests instanceof IFolder, returns a fresh mutable map
	 * for non-folders, and does not check the report count. For folders it requires the context to
	 * be a ConfigurationProxy.
	 */
	public Map<String, IVersionableHandle> getChildMap() throws TeamRepositoryException {
		if( ! (this.versionable instanceof IFolder) ) {
			return new HashMap<String, IVersionableHandle>();
		}
		final ConfigurationProxy configurationProxy = getConfigurationProxy(); 
		ServiceConfigurationProvider configProvider = configurationProxy.getScp();
		IFolder folder = (IFolder) getVersionable();
		return this.serviceHelper.getScmService().configurationChildEntriesMultiple(configProvider, new IFolderHandle[]{folder}, null, null)[0].getEntries();
	}

	@Override
	protected PropertyRequest getTypeSpecificDefaultPropertiesRequest() throws TeamRepositoryException {
		// Used when a request names no properties; the same four properties are returned whether
		// the item is a file or a folder.
		return propertyRequest(
				PropertyName.OSLC_SCM_MEMBER_IDENTIFIER,
				PropertyName.OSLC_SCM_TARGET,
				PropertyName.OSLC_SCM_CONTENT,
				PropertyName.OSLC_SCM_MIME_TYPE
				);
	}
	
	/**
	 * Factory method to create a proxy for a fetched versionable state, using the given change set proxy as context.
	 * 
	 * @param stateHandle the handle of the versionable state to fetch
	 * @param changeSetProxy the context proxy
	 * @param serviceHelper the service helper
	 * @return the new proxy
	 * @throws TeamRepositoryException 
	 */
	public static VersionableProxy create(final IVersionableHandle stateHandle, final ChangeSetProxy changeSetProxy, final ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		// The state is fetched by handle, and the change set proxy becomes the context. That
		// context is not a ConfigurationProxy, so getScp, getWs and getConfigurationProxy return
		// null for the result, and its folder child lists are empty.
		final IVersionable state = serviceHelper.getScmItemService().fetchState(stateHandle, null);
		return new VersionableProxy(null, changeSetProxy, state, serviceHelper);
	}
}
