/*
 * Turns a repository Location into a web UI URL for five SCM item types: workspace, change set,
 * versionable, snapshot (baseline set) and baseline. getWebUIURI picks a builder by item type, and
 * hasWebUI answers the same type question without building anything. Each builder fetches the
 * items it needs, works out a project area name to put in the web app URI, then appends a fragment
 * action with item ids. Item-not-found, permission and other failures usually come back as an
 * error URL that opens a welcome action showing a localized message, not as an exception. The
 * cached item service and item provider are created lazily and cleared on deactivate.
 */
package com.ibm.team.scm.service.internal.webui;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractWebUIRedirectService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.IWebUIRedirectService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.location.SCMLocationUtil;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.CacheItemServiceWrapper;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.oslc.compactrenderer.CompactRenderer;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The client/server service that maps from a location to a web url.
 */
@SuppressWarnings("restriction")
public class ScmWebUIRedirector extends AbstractWebUIRedirectService implements IWebUIRedirectService,
		IAbstractScmService, IScmWebUiRedirectorService {
	
	/**
	 * Fragment used when no workspace context is needed; computeChangeSetWebUiUrl adds
	 * contextItemId/contextItemType after it when a workspace is known.
	 */
	private static final String ACTION_VIEW_CHANGE_SET = "#action=com.ibm.team.scm.viewChangeSet";

	/**
	 * This fragment ends with the workspace id key, so the workspace UUID must be appended
	 * directly after it.
	 */
	private static final String ACTION_VIEW_CHANGE_SET_WITH_WORKSPACE = "#action=com.ibm.team.scm.viewChangeSetItem&workspaceItemId=";

	/**
	 * Used for versionable locations given as a path; the workspace UUID, component id and path
	 * follow.
	 */
	private static final String ACTION_BROWSE_WORKSPACE = "#action=com.ibm.team.scm.browseElement&workspaceItemId=";

	/**
	 * Public so other code can build the same snapshot link; the baseline set UUID is appended
	 * right after "id=".
	 */
	public static final String ACTION_BROWSE_SNAPSHOT = "#action=com.ibm.team.scm.browseSnapshot&id=";
	
	public static final String ACTION_BROWSE_BASELINE = "#action=com.ibm.team.scm.browseBaseline&id=";

	/**
	 * Derived from the SCM model's Versionable class, because versionables have no ITEM_TYPE
	 * constant here; getWebUIURI and hasWebUI both compare against it.
	 */
	private static final ItemType VERSIONABLE_ITEM_TYPE = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getVersionable());

	
	/**
	 * getItem treats a workspace or component parameter of exactly this length as a bare id rather
	 * than a full item URI.
	 */
	private static final int UUID_LEN = 23;

	/**
	 * Prefixes that getItem puts in front of a bare id so that Location.location can parse it as
	 * an item URI of the right type.
	 */
	private static final String WORKSPACE_OID_PREFIX = "itemOid/com.ibm.team.scm.Workspace/";
	private static final String COMPONENT_OID_PREFIX = "itemOid/com.ibm.team.scm.Component/";

	/**
	 * A repository item service which is cached for SCM items.
	 */
	private volatile IRepositoryItemService repositoryItemServiceForScm = null;
	
	private IServerQueryService queryService = null;
	
	private ITransactionService txnSvc;

	/**
	 * Volatile because getItemProvider fills it lazily and deactivate clears it, possibly on
	 * different threads.
	 */
	private volatile ItemProvider itemProvider = null;
	
	/**
	 * Default constructor.
	 */
	public ScmWebUIRedirector() {
	}
	
	/**
	 * Constructor taking the collaborating services explicitly.
	 */
	public ScmWebUIRedirector(ItemProvider itemProvider, IRepositoryItemService iris, IServerQueryService queryService,
			ITransactionService txnSvc) {
		// Injected collaborators take precedence; when the default constructor is used, the
		// getters below look the services up or build them on first use.
		this.itemProvider = itemProvider;
		this.repositoryItemServiceForScm = iris;
		this.queryService = queryService;
		this.txnSvc = txnSvc;
	}
	
	@Override
	protected void deactivate() {
		// Clearing the cached item service and provider means a later call rebuilds them from
		// freshly looked-up services instead of reusing ones from the deactivated component.
		super.deactivate();
		repositoryItemServiceForScm = null;
		itemProvider = null;
	}


	/**
	 * Hyperlink activation calls into this method with a Location value. This value is used to create 
	 * a hyperlink into the eWM UI 
	 */
	@Override
	public String getWebUIURI(Location loc) throws TeamRepositoryException {

		// A location with no item type cannot be mapped, so no URL is produced and the hyperlink
		// has no web target.
		IItemType itemType = loc.getItemType();
		if (itemType == null) {
			return null;
		}
		
		// Type dispatch must stay in step with hasWebUI: any type added here should also return
		// true there.
		if( IWorkspace.ITEM_TYPE.equals(itemType)){
			return getWorkspaceWebUIURI(loc);
			
		} else if( IChangeSet.ITEM_TYPE.equals(itemType)){
			return getChangeSetWebUIURI(loc);

		} else if( itemType.equals(VERSIONABLE_ITEM_TYPE)){
			return getVersionableWebUIURI( loc);
		} else if (IBaselineSet.ITEM_TYPE.equals(itemType)){
			return getSnapshotWebUIURI(loc);
		} else if( IBaseline.ITEM_TYPE.equals(itemType) ){
			return getBaselineWebUIURI(loc);
		}
		
		// Unknown item types give null, not an error URL.
		return null;
	}

	/**
	 * Builds a baseline link whose project area comes from the owner of the baseline's component,
	 * fetched as component, then owner record, then owner.
	 */
	private String getBaselineWebUIURI(Location loc) throws TeamRepositoryException {
		try {
			IBaseline bl = (IBaseline) getItem(loc);
			ItemProvider itemProvider = getItemProvider();
			// The owner record is reached through the component, so two fetches happen before the
			// owner handle is known.
			ComponentOwnerHandle orHandle = itemProvider.getOwnerRecord((Component) itemProvider.fetchItem(bl.getComponent(), null), null);
			ComponentOwner ownerRec = (ComponentOwner) itemProvider.fetchItem(orHandle, null);
			StringBuilder builder;
			// A contributor-owned component has no project area, so the web app URI is built with
			// an empty project area name.
			if (ownerRec.getOwner() instanceof IContributorHandle) {
				//it's a personal component
				builder = new StringBuilder(getWebAppUri(null, ""));
			} else if (ownerRec.getOwner() instanceof IProcessAreaHandle) {
				IProcessArea pa = (IProcessArea) itemProvider.fetchItem(ownerRec.getOwner(), null);
				IProjectArea contextPa;
				// A process area whose id equals its own project area handle is the project area
				// itself; otherwise it is a team area, and its parent project area is fetched to
				// get the name.
				if (pa.sameItemId(pa.getProjectArea())) {
					//it is a project area
					contextPa = (IProjectArea) pa;
				} else {
					//it is a team area
					contextPa = (IProjectArea) itemProvider.fetchItem(pa.getProjectArea(), null);
				}
				builder = new StringBuilder(getWebAppUri(null, contextPa.getName()));
			} else {
				// Owners that are neither contributors nor process areas are reported through an
				// error URL carrying the owner's string form.
				return createErrorWebUIURL(loc, "Unknown owner type: " + ownerRec.getOwner());
			}
			builder.append(ACTION_BROWSE_BASELINE);
			builder.append(bl.getItemId().getUuidValue());
			return builder.toString();
		} catch (ItemNotFoundException e) {
			// The message keys here are the snapshot ones, so a missing baseline shows the same
			// text as a missing snapshot.
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NOT_FOUND")); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// no permissions or otherwise
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NO_PERMISSIONS")); //$NON-NLS-1$
		} catch (Exception e) {
			// Any other failure, including a ClassCastException when the fetched item is not a
			// baseline, ends up as the "not legal" error URL.
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NOT_LEGAL")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Needs both workspace and component query parameters; they and the item lookups happen before
	 * the try block, so a missing parameter or failed lookup propagates as an exception instead of
	 * an error URL.
	 */
	private String getVersionableWebUIURI(Location loc) throws TeamRepositoryException {
		Map<String, String[]> queryParms = loc.getQueryParms();
		// For example, a location without a "component" parameter throws
		// IllegalArgumentException("Missing required parameter: component").
		String workspaceURI = getRequiredSingleParm( queryParms, "workspace");
		String componentURI = getRequiredSingleParm( queryParms, "component");
		IWorkspace workspace = getWorkspace(workspaceURI);
		IComponent component = getComponent( componentURI);
		try {
			String projectArea = getProjectAreaName(workspace);
			
			// Path-based locations open the workspace browser at that path; handle-based ones open
			// the item view in a change set context.
			if( loc.isItemPath() ){
				StringBuilder builder = new StringBuilder(getWebAppUri(loc, projectArea));
				builder.append(ACTION_BROWSE_WORKSPACE);
				builder.append(workspace.getItemId().getUuidValue());
				builder.append("&componentItemId="); //$NON-NLS-1$
				builder.append(component.getItemId().getUuidValue());
				builder.append("&path=/"); //$NON-NLS-1$
				String itemPath = loc.getItemPath();
				String encoded = LocationUtil.encode( itemPath);
				// The path is encoded for use in the fragment, but any %2F the encoder produces is
				// turned back into '/', so directory separators stay readable in the URL.
				String withSlashes = encoded.replace("%2F", "/"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.append( withSlashes);
				return builder.toString();
				
			} else {
				// Without a path the location must carry a handle; the IllegalArgumentException
				// thrown on null is caught below and becomes the "not legal" error URL.
				IVersionableHandle handle = (IVersionableHandle) loc.getItemHandle();
				if( handle == null ){
					throw new IllegalArgumentException("Unable to determine versionable path or handle");
				}
				// The stateId parameter is appended only when the handle names a specific state;
				// otherwise the URL identifies the item alone.
				if( handle.hasStateId()){
					StringBuilder builder = new StringBuilder(getWebAppUri(loc, projectArea));
					builder.append(ACTION_VIEW_CHANGE_SET_WITH_WORKSPACE);
					builder.append(workspace.getItemId().getUuidValue());
					builder.append("&componentItemId="); //$NON-NLS-1$
					builder.append(component.getItemId().getUuidValue());
					builder.append("&itemType=com.ibm.team.scm.Versionable&itemId="); //$NON-NLS-1$
					builder.append(handle.getItemId().getUuidValue());
					builder.append("&stateId="); //$NON-NLS-1$
					builder.append(handle.getStateId().getUuidValue());
					return builder.toString();
				} else {
					StringBuilder builder = new StringBuilder(getWebAppUri(loc, projectArea));
					builder.append(ACTION_VIEW_CHANGE_SET_WITH_WORKSPACE);
					builder.append(workspace.getItemId().getUuidValue());
					builder.append("&componentItemId="); //$NON-NLS-1$
					builder.append(component.getItemId().getUuidValue());
					builder.append("&itemType=com.ibm.team.scm.Versionable&itemId="); //$NON-NLS-1$
					builder.append(handle.getItemId().getUuidValue());
					return builder.toString();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (ItemNotFoundException e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.NOT_FOUND")); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// no permissions or otherwise
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.NO_PERMISSIONS")); //$NON-NLS-1$
		} catch (Exception e) {
			// Any exception not matched above, including the IllegalArgumentException for a
			// missing handle, becomes a generic error URL.
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.NOT_LEGAL")); //$NON-NLS-1$
		}
	}

	/**
	 * Resolves the optional workspace context from query parameters, then hands off to
	 * computeChangeSetWebUiUrl.
	 */
	private String getChangeSetWebUIURI(Location loc) throws TeamRepositoryException {
		IChangeSetHandle changeSetHandle = (IChangeSetHandle) loc.getItemHandle();
		if( changeSetHandle == null ){
			throw new IllegalArgumentException("Unable to determine change set handle");
		}
		Map<String, String[]> queryParms = loc.getQueryParms();
		// Preview requests get no web URL, in line with hasWebUI returning false when a preview
		// parameter is present.
		String preview = getSingleParm( queryParms, "preview");
		if( preview != null ){
			return null;
		}
		// get project area id out of parms (avoids fetch)
		// if not there, get process area out of parms (avoids fetch)
		// if not there, get process area from workspace (requires 2 fetches)
		// otherwise report error
		IWorkspace workspace = null;
		String projectAreaId = getSingleParm( queryParms, "projectAreaId");
		// The "workspace" parameter is preferred; if it is absent, a parameter named after the
		// workspace item type is read instead.
		String workspaceURI = getSingleParm( queryParms, "workspace");
		if( workspaceURI == null ){
			// backwards compatibility trick
			workspaceURI = getSingleParm( queryParms, IWorkspace.ITEM_TYPE.getName());
		}
		// An empty workspace parameter is treated like a missing one, so no workspace lookup
		// happens.
		if( workspaceURI != null && workspaceURI.length() > 0 ){
			try {
				workspace = getWorkspace(workspaceURI);
			} catch (ItemNotFoundException e) {
				// perhaps workspace has been deleted
				workspace = null;
			} catch (PermissionDeniedException e) {
				// do not have permission to access; we may still be able to compute the correct url, so fall through
				workspace = null;
			} catch (Exception e) {
				// Only failures other than not-found and permission denied abort with an error
				// URL; those two leave workspace null and still allow a URL from other context.
				return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.WORKSPACE_NOT_LEGAL")); //$NON-NLS-1$
			}
		}
		
		// Only PermissionDeniedException is turned into an error URL here; other failures from the
		// computation propagate to the caller.
		try {
			return computeChangeSetWebUiUrl( changeSetHandle, workspace, projectAreaId);
		} catch (PermissionDeniedException e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.PROJECT_AREA_NO_PERMISSIONS")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Compute the WebUI url to show a change set.
	 * 
	 * @param changeSetHandle The change set of interest.
	 * 
	 * @param workspace The optional (may be null) workspace that provides context for the change set.
	 * 
	 * @param projectAreaId The optional (may be null) project area id of the project that provides context for the change set.
	 * 
	 * @return The URL that points to the change set.
	 * 
	 * @throws TeamRepositoryException If anything goes wrong.
	 */
	@Override
	public String computeChangeSetWebUiUrl( IChangeSetHandle changeSetHandle, IWorkspace workspace, String projectAreaId) throws TeamRepositoryException {
		String projectAreaName = null;
		// Because getProjectAreaName(IWorkspace) falls back to an arbitrary project area, a
		// resolvable workspace nearly always yields a name, and the later fallbacks run only when
		// there is no workspace or this lookup finds nothing.
		if( workspace != null ){
			// get area from the workspace
			try {
				projectAreaName = getProjectAreaName(workspace);
			} catch( ItemNotFoundException nfe ){
				projectAreaName = null;
			}
		}
		if( projectAreaName == null ){
			// Either there was no workspace or no projectAreaName could be determined from the workspace
			// so see if projectAreaId exists
			if( projectAreaId != null && projectAreaId.length() > 0 ){
				try {
					// The id arrives URL-encoded in the location and is decoded before being
					// parsed as a UUID by id2Name.
					projectAreaId = LocationUtil.decode(projectAreaId);
					projectAreaName = id2Name( projectAreaId);
				} catch (UnsupportedEncodingException e) {
					// should never happen...
					projectAreaName = null;
				}
			}
		}
		// Last fallback: derive the project area from the change set's component, which costs
		// several fetches.
		if( projectAreaName == null ){
			// see if the projectAreaId can be computed from the change set
			projectAreaName = getProjectAreaNameFromChangeSetComponentOwner(changeSetHandle );
		}
		// When every source fails to give a name, no URL is built and null is returned.
		if( projectAreaName == null ){
			// nothing more to do...
			return null;
		}
		// The workspace is passed as a handle, so only its id and type are used in the URL.
		return computeChangeSetWebUiUrl( projectAreaName, workspace,changeSetHandle);
	}

	/**
	 * Assembles the change set URL: web app base for the project, view action, optional workspace
	 * context, then the change set id and fromHistory=1.
	 */
	private String computeChangeSetWebUiUrl(String projectAreaName, IWorkspaceHandle workspaceHandle,
			IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		try{
			StringBuilder builder = new StringBuilder(getWebAppUri(null, projectAreaName));
			builder.append(ACTION_VIEW_CHANGE_SET);
			// Context parameters are added only for a known workspace; without one the web UI
			// opens the change set with no context.
			if( workspaceHandle != null ){
				builder.append("&contextItemId=");
				builder.append(SCMLocationUtil.getItemIdString(workspaceHandle));
				builder.append("&contextItemType=");
				builder.append(SCMLocationUtil.getItemTypeString(workspaceHandle));
			}
			builder.append("&changeSetItemId="); //$NON-NLS-1$
			builder.append(changeSetHandle.getItemId().getUuidValue());
			builder.append( "&fromHistory=1");
			return builder.toString();
		} catch( UnsupportedEncodingException upe ){
			throw new TeamRepositoryException(upe);
		}
	}

	
	
	/**
	 * Builds a handle from the id string and fetches the project area to read its name; a
	 * malformed id makes UUID.valueOf fail.
	 */
	private String id2Name(String projectAreaId) throws TeamRepositoryException {
		IProjectAreaHandle pah = id2processAreaHandle( projectAreaId);
		return getProjectAreaName(pah);
	}

	/**
	 * The handle carries no state id, so the fetch that follows gets the current state.
	 */
	private IProjectAreaHandle id2processAreaHandle(String projectAreaId) {
		UUID paUuid = UUID.valueOf(projectAreaId);
		return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(paUuid,null);
	}

	private IWorkspace getWorkspace(String workspaceURI) throws TeamRepositoryException {
		return (IWorkspace) getItem(workspaceURI, WORKSPACE_OID_PREFIX);
	}
	
	private IComponent getComponent(String componentURI) throws TeamRepositoryException {
		return (IComponent) getItem(componentURI, COMPONENT_OID_PREFIX);
	}

	/**
	 * Accepts a full item URI or a bare id; only a value not starting with the prefix and exactly
	 * UUID_LEN long is prefixed, any other value is parsed as given.
	 */
	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		if( !itemURI.startsWith(oidPrefix) ){
			// see if the item is only given as an id
			if( itemURI.length() == UUID_LEN ) {
				// For example, a 23-character id passed to getWorkspace becomes
				// WORKSPACE_OID_PREFIX followed by that id before parsing.
				itemURI = new StringBuilder(oidPrefix).append(itemURI).toString();
			}
		}

		try {
			// A syntax error in the assembled URI is wrapped in a TeamRepositoryException.
			Location loc = Location.location(new URI(itemURI));
			return getItem( loc);
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Same as getSingleParm but a missing or empty value list is an IllegalArgumentException
	 * naming the parameter.
	 */
	private String getRequiredSingleParm(Map<String, String[]> parms, String parmName) {
		String val = getSingleParm(parms, parmName);
		if( val == null  ){
			throw new IllegalArgumentException("Missing required parameter: " + parmName);
		}
		return val;
	}
	
	/**
	 * Returns the single value of a parameter: {"preview": ["1"]} gives "1", an absent key or
	 * empty array gives null, and two or more values throw IllegalArgumentException.
	 */
	private String getSingleParm(Map<String, String[]> parms, String parmName) {
		String[] vals = parms.get(parmName);
		if( vals == null || vals.length <= 0 ){
			return null;
		}
		if( vals.length > 1 ){
			throw new IllegalArgumentException("Only one value may be specified for " + parmName);
		}
		return vals[0];
	}

	/**
	 * Snapshot links use the project area named by the optional projectAreaItemId parameter, or an
	 * arbitrary one from the current user's process areas.
	 */
	private String getSnapshotWebUIURI(Location loc) throws TeamRepositoryException {
		String result = null;
		Map<String, String[]> queryParms = loc.getQueryParms();
		
		try {
			// Read inside the try, so a repeated parameter is reported as the "not legal" error
			// URL rather than thrown.
			String projectAreaId = getSingleParm( queryParms, "projectAreaItemId");
			IBaselineSet baselineSet = (IBaselineSet) getItem(loc);
			if (baselineSet != null) {
				IProjectAreaHandle projectAreaHandle = projectAreaId == null ? null : id2processAreaHandle( projectAreaId);
				// Without a project area id the choice falls to getArbitraryProjectAreaName, which
				// throws if the user belongs to no process area; that too becomes an error URL.
				String projectArea = projectAreaHandle != null ? getProjectAreaName(projectAreaHandle) : getArbitraryProjectAreaName();
				StringBuilder builder = new StringBuilder(getWebAppUri(loc, projectArea));
				builder.append(ACTION_BROWSE_SNAPSHOT);
				builder.append(baselineSet.getItemId().getUuidValue());
				result = builder.toString();
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (ItemNotFoundException e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NOT_FOUND")); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// no permissions or otherwise
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NO_PERMISSIONS")); //$NON-NLS-1$
		} catch (Exception e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.SNAPSHOT_NOT_LEGAL")); //$NON-NLS-1$
		}
		// Stays null only when getItem returned no baseline set without throwing.
		return result;
	}

	/**
	 * Workspace links use the project area found by getProjectAreaName(IWorkspace), which may fall
	 * back to the delivery target or an arbitrary project area.
	 */
	private String getWorkspaceWebUIURI(Location loc) throws TeamRepositoryException {
		String result = null;
		
		try {
			IWorkspace workspace = null;
			
			workspace = (IWorkspace) getItem(loc);
			// A null item leaves result null, so the caller gets no URL rather than an error URL.
			if (workspace != null) {
				String projectArea = getProjectAreaName(workspace);
				StringBuilder builder = new StringBuilder(getWebAppUri(loc, projectArea));
				builder.append("#action=com.ibm.team.scm.browseWorkspace&id="); //$NON-NLS-1$
				builder.append(workspace.getItemId().getUuidValue());
				result = builder.toString();
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (ItemNotFoundException e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.WORKSPACE_NOT_FOUND")); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// no permissions or otherwise
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.WORKSPACE_NO_PERMISSIONS")); //$NON-NLS-1$
		} catch (Exception e) {
			return createErrorWebUIURL(loc, Messages.getString("ScmWebUIRedirector.WORKSPACE_NOT_LEGAL")); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Get the project area name of the workspace.
	 *
	 * @param workspace A workspace
	 */
	public String getProjectAreaName(IWorkspace workspace) throws TeamRepositoryException {
		// Resolution order: the workspace's own process area, then that of its delivery target,
		// then an arbitrary project area of the current user.
		IProcessAreaHandle pah = null;
		if (workspace != null) {
			// If the workspace has no process area, fall back to its delivery target.
			ItemProvider itemProvider = getItemProvider();
			// The item provider comes from getItemProvider, so this may trigger its lazy creation.
			pah = ProcessUtils.getProcessArea(workspace, itemProvider);
			if( pah == null ){
				IWorkspace target = getTarget(workspace);
				if( target != null ){
					pah = ProcessUtils.getProcessArea( target, itemProvider);
				}
			}
			// lookupItem returns null for a deleted process area, which drops through to the
			// arbitrary fallback instead of failing.
			if( pah != null ){
				IProcessArea processArea = (IProcessArea) lookupItem(pah);
				if( processArea != null ){
					IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
					return getProjectAreaName(projectAreaHandle);
				}
			}
		}
		// Also reached for a null workspace, so callers get a name even with no workspace context.
		return getArbitraryProjectAreaName();
	}
	
	
	/**
	 * Fetches the complete project area through the cached item service; a missing project area
	 * throws ItemNotFoundException.
	 */
	private String getProjectAreaName(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		IProjectArea projectArea = fetchProjectArea(projectAreaHandle);
		return projectArea.getName();
	}

	/**
	 * Throws TeamRepositoryException when the current contributor belongs to no process area.
	 */
	private String getArbitraryProjectAreaName() throws TeamRepositoryException {
		IProjectAreaHandle pah = getArbitraryProjectAreaHandle();
		return getProjectAreaName(pah);
	}

	/**
	 * Same fetch-and-read-name steps as getProjectAreaName(IProjectAreaHandle), used by the change
	 * set owner path.
	 */
	private String fetchProjectAreaName(IProjectAreaHandle pah) throws TeamRepositoryException {
		IProjectArea pa = fetchProjectArea( pah);
		return pa.getName();
	}

	/**
	 * Picks the project area of the first process area the process service returns for the
	 * authenticated contributor; its order decides which project is used.
	 */
	private IProjectAreaHandle getArbitraryProjectAreaHandle() throws TeamRepositoryException {
		IProcessService processService = getProcessService();
		IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
		// The contributor must be fetched completely because findProcessAreas takes the
		// contributor item, not its handle.
		IContributor me = (IContributor) fetchCompleteItem(authenticatedContributorHandle );
		IProcessArea[] myProcessAreas = processService.findProcessAreas(me, null, null);
		// An empty membership is an error here, so callers relying on this fallback can fail even
		// when the item itself was found.
		if( myProcessAreas.length == 0 ) {
			throw new TeamRepositoryException("Logged in contributor is not a member of any process areas");
		}
		// TODO choose the best project area and return
		return myProcessAreas[0].getProjectArea();
	}

	private IProjectArea fetchProjectArea(IProjectAreaHandle pah) throws TeamRepositoryException {
		return (IProjectArea) fetchCompleteItem(pah);
	}

	/**
	 * Every complete fetch in this class goes through the SCM-cached item service, so repeated
	 * lookups of the same item may be served from its cache.
	 */
	private IItem fetchCompleteItem(IItemHandle itemHandle) throws TeamRepositoryException {
		return getRepositoryItemServiceForScm().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
	}

	private IItem lookupItem(IItemHandle itemHandle) throws TeamRepositoryException {
		IItem result = null;
		try {
			result = fetchCompleteItem(itemHandle);
		} catch (ItemNotFoundException e) {
			// Only not-found is absorbed; permission and other repository errors still propagate.
			result = null;
		}
		return result;
	}
	
	private ITransactionService getTransactionService() {
		if (txnSvc != null) {
			return txnSvc;
		}
		return getService(ITransactionService.class);
	}
	
	private IServerQueryService getQueryService() {
		if (queryService != null) {
			return queryService;
		}
		return getService(IServerQueryService.class);
	}
	/**
	 * Get the delivery target workspace of the given workspace.
	 *
	 * @param workspace An workspace
	 */
	private IWorkspace getTarget(IWorkspace workspace) throws TeamRepositoryException {
		// Casts to the internal Workspace class to reach its flow list and current-flow settings.
		IWorkspace result = null;
			List<IFlowEntry> flowEntries = ((Workspace) workspace).getFlows();
			CurrentFlows currentFlows = ((Workspace) workspace).getCurrentFlows();
			// Both flow ids are mapped to workspace handles using the flow list; either may be
			// null when unset or not found.
			IWorkspaceHandle currentHandle = getDeliverFlow(flowEntries, currentFlows.getCurrentDeliverFlow());
			IWorkspaceHandle defaultHandle = getDeliverFlow(flowEntries, currentFlows.getDefaultDeliverFlow());
			// The current deliver flow is tried before the default one; the first target that can
			// still be fetched wins, and null is returned if neither can.
			for(IWorkspaceHandle targetHandle : new IWorkspaceHandle[] { currentHandle, defaultHandle }) {
				if (targetHandle != null) {
					result = (IWorkspace) lookupItem(targetHandle);
					if (result != null) {
						return result;
					}
				}
			}
		return result;
	}
	
	/**
	 * Get the delivery flow target workspace handle for the given flow uuid.
	 * @param flowEntries List<IFlowEntry>
	 * @param uuid UUID
	 * @return IWorkspaceHandle
	 */
	private IWorkspaceHandle getDeliverFlow(List<IFlowEntry> flowEntries, UUID uuid) {
		// A null flow id means no such flow is set, so there is nothing to match.
		if (uuid == null) {
			return null;
		}
		for (IFlowEntry entry : flowEntries) {
			// only entries with flag bit 2 set are considered
			if ((((FlowEntry) entry).getFlags() & 2) == 0) {
				continue;
			}
			// Only workspace flow nodes can be delivery targets here; entries whose node is
			// another kind of item are passed over.
			if (entry.getFlowNode() instanceof IWorkspaceHandle) {
				if (entry.getFlowNode().getItemId().equals(uuid)) {
					return (IWorkspaceHandle) entry.getFlowNode();
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors the type dispatch of getWebUIURI but builds nothing, so it needs no repository
	 * access.
	 */
	@Override
	public boolean hasWebUI(Location loc) {
		IItemType itemType = loc.getItemType();
		if (itemType == null) {
			return false;
		}
		
		// Compact previews are rendered elsewhere, so they report no web UI regardless of item
		// type.
		if (CompactRenderer.isCompactPreview(loc, itemType)) {
			return false;
		}
		
		if( IWorkspace.ITEM_TYPE.equals(itemType)){
			return true;
		} else if( IChangeSet.ITEM_TYPE.equals(itemType)){
			// Only the presence of a "preview" key is tested, without the single-value check
			// getSingleParm makes.
			Map parms = loc.getQueryParms();
			if (parms.get("preview") == null) //$NON-NLS-1$
				return true;
			else
				return false;
		} else if( VERSIONABLE_ITEM_TYPE.equals(itemType)){
			return true;
		} else if( IBaselineSet.ITEM_TYPE.equals(itemType)){
			return true;
		} else if( IBaseline.ITEM_TYPE.equals(itemType)){
			return true;
		}
		return false;
	}

	/**
	 * Derives a project area name from the change set's component, fetching change set, component
	 * and possibly its owner.
	 */
	private String getProjectAreaNameFromChangeSetComponentOwner(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		String result;
		IProjectAreaHandle projectAreaHandle = null;
		// lookup change set
		IChangeSet changeSet = (IChangeSet) fetchCompleteItem(changeSetHandle );
		// lookup change set component
		IComponentHandle componentHandle = changeSet.getComponent();
		ItemProvider provider = getItemProvider();
		// A component with its own process area is the cheap case; the owner record is consulted
		// only when this returns null.
		IProcessAreaHandle processAreaHandle = ProcessUtils.getProcessArea(componentHandle, provider);
		if( processAreaHandle == null ) {
			Component c = (Component) provider.fetchItem(componentHandle, null);
			// lookup change set component owner
			ComponentOwnerHandle o = null;
			o = provider.getOwnerRecord(c, null);
			ComponentOwner ownerRecord = (ComponentOwner)provider.fetchItem(o, null);
			// lookup change set component owner team area
			IAuditableHandle ownerHandle = ownerRecord.getOwner();
			// For a contributor-owned component, the project of the contributor's first team area
			// is used; no team areas leaves the handle null.
			if (ownerHandle instanceof IContributorHandle) {
	            IContributor contributor = (IContributor) provider.fetchItem(ownerHandle, null);
	            ITeamArea[] areas = getProcessService().findTeamAreas(contributor, null, null);
	            projectAreaHandle = areas.length > 0 ? areas[0].getProjectArea() : null;
	          }
		} else {
			IProcessArea processArea = (IProcessArea) provider.fetchItem(processAreaHandle, null);
			projectAreaHandle = processArea.getProjectArea();
		}
		// When neither the component nor its owner gave a project area, the current user's
		// arbitrary project area is used, which throws if the user has none.
		if (projectAreaHandle == null){
			projectAreaHandle = getArbitraryProjectAreaHandle();
		}
		if (projectAreaHandle == null){
			throw	new IllegalStateException(NLS.bind("could not determine a project area associated with change component ''{0}'' which is associated with change set ''{1}''",
					SCMLocationUtil.getItemIdString(componentHandle),new Object[] {SCMLocationUtil.getItemIdString(changeSetHandle)}));
		}

		// lookup project area name
		result = fetchProjectAreaName(projectAreaHandle);
		return result;
	}

	/**
	 * Built lazily from this service and the cached item service, so both share one cache.
	 */
	private ItemProvider getItemProvider() throws TeamRepositoryException {
		if( itemProvider == null  ){
			// Because the field is checked and set without locking, two threads may each build a
			// provider; each call still returns one.
			ServerProviderFactory serverProviderFactory = new ServerProviderFactory( this, getRepositoryItemServiceForScm());
			itemProvider = serverProviderFactory.getItemProvider();
		}
		return itemProvider;
	}

	private IProcessService getProcessService() {
		return getService(IProcessService.class);
	}

	/**
	 * Wraps the platform item service with an SCM cache, created once and reused until deactivate
	 * clears it.
	 */
	@Override
	public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException {
		if( repositoryItemServiceForScm == null ) {
			repositoryItemServiceForScm = new CacheItemServiceWrapper(getService(IRepositoryItemService.class),
					getService(IComponentMetadataProviderManagerService.class));
		}
		return repositoryItemServiceForScm;
	}
	
	/**
	 * Looks the three services up on each call and passes them to the shared mediator factory.
	 */
	@Override
	public IScmDataMediator getScmMediator() throws TeamRepositoryException {
		// This local variable shadows the txnSvc field, so an injected transaction service is not
		// used here.
		IInternalTransactionService txnSvc = getService(IInternalTransactionService.class);
		IMappingService mappingService = getService(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		return AbstractScmService.getScmMediator(txnSvc, mappingService, cmpms);
	}

	/**
	 * Create a url that will cause the eWM to report the given error message when the user clicks on it, and
	 * return a suggestion what to try next
	 */
	private String createErrorWebUIURL(Location loc, String errorMessage) throws TeamRepositoryException {
		// Builds a welcome-page URL whose error parameter carries the message, so the web UI can
		// show why the link could not be resolved.
		StringBuilder builder = new StringBuilder();
		try {
			// java URLEncoder has slightly different rules than JS equivalent...
			// when emulating JavaScript, code (as here) usually replaces '+' with %20
			String newStr = URLEncoder.encode(errorMessage, "UTF-8");
			builder.append(getWebAppUri(loc, ""));
			builder.append("#action=com.ibm.team.scm.welcome&error=");
			// URLEncoder turns spaces into '+', so "Not found" becomes "Not+found" and then
			// "Not%20found" here, matching how the web page decodes it.
			builder.append( newStr.replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
		return builder.toString();
	}

}
