/*
 * Static helpers behind the SCM REST services turn request parameters into repository lookups, and
 * then into DTOs for versionables, histories, change sets, workspaces, components, snapshots and
 * check-in graphs. A request usually passes a validate overload first. It is then resolved to a
 * ServiceConfigurationProvider and a versionable or change set in one of three ways: from raw item
 * ids, from a proxy looked up by path, or from a path starting with BASELINE_PATH_TOKEN, which
 * extractBaselineInformationFromPath parses. computeVersionableDTO and getChangeSetPlusDTOs do the
 * shared DTO assembly and batch the fetches of children, contributors, links and link targets.
 * History paging walks history chains and reports newer and older pages through a NavigationAids
 * out-parameter. The only shared mutable state is GMT_DATE_FORMAT, which is used under its own
 * lock.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContext;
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
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.changenodes.ChangeSetStatesUtil;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestItemTypeConstants;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.HistoryDTO;
import com.ibm.team.scm.common.internal.rest.dto.ReasonDTO;
import com.ibm.team.scm.common.internal.rest.dto.ScmRestDtoFactory;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChildDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContextDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.OslcLinkDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import com.ibm.team.scm.common.internal.rest2.dto.VersionablePlusDTO;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.osgi.util.NLS;

/**
 * Every method of this class is static and reads nothing from an instance. The class extends
 * AbstractScmService, the same type getComponentOwnerRecord casts the helper's service to.
 */
public class RestServiceUtil extends AbstractScmService {

    /**
     * Marks a path that names a baseline rather than a proxy-resolvable location. When a
     * versionable, history or change set path starts with this token,
     * extractBaselineInformationFromPath splits it on "/" and reads the baseline UUID from the
     * second segment. An example shape is TOKEN/baselineId/path/src/App.java.
     */
    private static final String BASELINE_PATH_TOKEN = "REAL_BASELINE_ID";

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
    public static final String DASH = String.valueOf('-');

	/**
	 * Every validate overload reports a missing value through this check. Callers therefore see an
	 * IllegalArgumentException whose localized message names the parameter, rather than a
	 * NullPointerException further on.
	 */
	public static void required(Object value, String parmName) {
		if (value == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getString("ScmRestService.2"), parmName)); //$NON-NLS-1$
		}
	}

//TODO - we need to validate all the input parms for bad input, null, etc.
	public static void validate(IScmRestService2.ParmsAddChangeRequests parms) {
        // parms itself is checked first because every following line dereferences it.
        required(parms, "parms"); //$NON-NLS-1$
        required(parms.changeSetItemId, "changeSetItemId"); //$NON-NLS-1$
        required(parms.targetLabels, "targetLabels"); //$NON-NLS-1$
        required(parms.targetOslcResourceUris, "targetOslcResourceUris"); //$NON-NLS-1$
        required(parms.targetRepoIds, "targetRepoIds"); //$NON-NLS-1$
        required(parms.targetRepositoryURIs, "targetRepositoryURIs"); //$NON-NLS-1$
        
        // The resource URI, repo id and repository URI arrays are read as parallel columns, one
        // target per index, so their lengths must agree. For example, lengths 2, 2 and 3 pass the
        // first comparison and fail the second. targetLabels is only checked for presence.
        if (parms.targetOslcResourceUris.length != parms.targetRepoIds.length) {
            throw new IllegalArgumentException("targetOslcResourceUris and targetRepoIds must have same size"); //$NON-NLS-1$
        }
        
        if (parms.targetOslcResourceUris.length != parms.targetRepositoryURIs.length) {
            throw new IllegalArgumentException("targetOslcResourceUris and targetRepositoryURIs must have same size"); //$NON-NLS-1$
        }
    }

	/**
	 * Requires a component id and at least one of path or oid; the workspace id is optional here.
	 * A path must be non-empty and absolute, so "/src/App.java" passes and "src/App.java" fails.
	 * An oid is not inspected until handleFromOid parses it.
	 */
	public static void validate(IScmRestService.ParmsGetVersionable parms) {
		required(parms.componentItemId, "componentItemId"); //$NON-NLS-1$
		if (parms.path == null && parms.oid == null) {
			throw new IllegalArgumentException("must specify either path or oid"); //$NON-NLS-1$
		}
		if (parms.path != null) {
			if (parms.path.equals(EMPTY_STRING)) {
				throw new IllegalArgumentException("path must not be empty"); //$NON-NLS-1$
			}
			if (!parms.path.startsWith("/")) { //$NON-NLS-1$
				throw new IllegalArgumentException("path must have a leading slash"); //$NON-NLS-1$
			}
		}
	}

	public static IWorkspaceHandle getWorkspaceHandle(IScmRestService.ParmsGetVersionable parms) {
		String workspaceItemId = parms.workspaceItemId;
		// The literal string "null" is treated like an absent id, so both give a null handle.
		if (workspaceItemId != null && workspaceItemId.equals("null")) { //$NON-NLS-1$
			workspaceItemId = null;
		}
		// The handle carries the parsed UUID and no state id, so it names the current workspace
		// item.
		return workspaceItemId != null ? (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemId), null) : null;
	}

	/**
	 * Any TeamRepositoryException from the fetch is swallowed and yields a DTO whose only field is
	 * the user id "<unknown>". Callers building change set, baseline or versionable DTOs thus
	 * still get a non-null contributor. Other exception types propagate.
	 */
	public static ContributorDTO createContributorDTO(IRepositoryItemService repoItemService, IContributorHandle contribHandle) {
		try {
			IContributor contrib = (IContributor)repoItemService.fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
			return createContributorDTO(contrib);
		} catch (TeamRepositoryException e) {
			ContributorDTO dto = ScmRestDtoFactory.eINSTANCE.createContributorDTO();
			dto.setUserId("<unknown>"); //$NON-NLS-1$
			return dto;
		}
	}

	/**
	 * The contributor must already be fetched, since every copied field is read from it; the item
	 * id is stored as its UUID string.
	 */
	public static ContributorDTO createContributorDTO(IContributor contrib) {
		ContributorDTO dto = ScmRestDtoFactory.eINSTANCE.createContributorDTO();
		dto.setItemId(contrib.getItemId().getUuidValue());
		dto.setUserId(contrib.getUserId());
		dto.setName(contrib.getName());
		dto.setEmailAddress(contrib.getEmailAddress());
		return dto;
	}

	/**
	 * Sorts the list in place with a Collator for the given locale. The primary key is the item
	 * type name in reversed collation order, which is what the negation does. Only items of the
	 * same type are then ordered by name. Collections.sort is stable, so entries with equal type
	 * and name keep their incoming order.
	 */
	public static void sortVersionables(List<IVersionable> versionables, Locale locale) {
		final Collator collator = Collator.getInstance(locale);
		Collections.sort(versionables, new Comparator<IVersionable>() {
			public int compare(IVersionable v1, IVersionable v2) {
				// folders before files
				int t = -collator.compare(v1.getItemType().getName(), v2.getItemType().getName());
				if (t != 0) return t;
				return collator.compare(v1.getName(), v2.getName());
			}
		});
	}

	/**
	 * Builds the configuration from the workspace and component ids in parms and delegates. Both
	 * ids go through UUID.valueOf, so they must be UUID strings.
	 */
	public static VersionableDTO getVersionable0(IScmRestService.ParmsGetVersionable parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
	         ServiceConfigurationProvider scp = createSCP(parms);
	         return getVersionable0(parms, scp, serviceHelper);
	    }

	private static ServiceConfigurationProvider createSCP(IScmRestService.ParmsGetVersionable parms) {
		return createSCP(parms.workspaceItemId, parms.componentItemId);
	}

	/**
	 * If neither path nor oid is given, the root "/" is used. That default is written back into
	 * parms, so the caller's object changes. The ParmsGetVersionable validate rejects this case,
	 * so the default applies only when validation was not run.
	 */
	private static VersionableDTO getVersionable0(IScmRestService.ParmsGetVersionable parms, ServiceConfigurationProvider scp,
			ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		String oid = parms.oid;
		if (parms.path == null && oid == null) {
			parms.path = "/"; //$NON-NLS-1$
		}
		String parmsPath = parms.path;
		return computeVersionableDTO(parmsPath, oid, scp, serviceHelper);
	}

	private static ServiceConfigurationProvider createSCP(IScmRestService.ParmsGetHistory parms) {
		return createSCP(parms.workspaceItemId, parms.componentItemId);
	}

	/**
	 * Neither handle carries a state id, so the configuration names the current workspace and
	 * component.
	 */
	private static ServiceConfigurationProvider createSCP(String workspaceItemId, String componentItemId) {
		IWorkspaceHandle workspaceHandle =
			(IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemId), null);
		IComponentHandle componentHandle =
			(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentItemId), null);
		return ServiceConfigurationProvider.FACTORY.create(workspaceHandle, componentHandle);
	}

	/**
	 * Resolves the target handle from either a path or an oid, then hands off to the handle-based
	 * overload. The component is fetched only when the configuration has a workspace/component
	 * pair. The path branch needs it for the root folder, which the assertion enforces.
	 */
	public static VersionableDTO computeVersionableDTO(String parmsPath, String oid, ServiceConfigurationProvider scp, ServiceHelperForScm serviceHelper)
	throws TeamRepositoryException, ItemNotFoundException {
		ConfigurationProvider cp = (ConfigurationProvider)scp;
		WorkspaceComponentPair workspaceComponentPair = cp.getWorkspaceComponentPair();
		IComponent component = null;
		if (workspaceComponentPair != null) {
			component = (IComponent)serviceHelper.getRepoItemService().fetchItem(
					workspaceComponentPair.getComponent(),
					null);
		}
		final IVersionableHandle versionableHandle;
		if (parmsPath != null) {
			// use path to look up version handle.
			IPath path = new Path(parmsPath);
			// Splitting on "/" happens before decoding, so each segment is decoded on its own by
			// urlDecodeUtf8 before resolution from the component's root folder.
			String[] segments = path.segments();
			// url decode them
			for (int i=0; i<segments.length; i++) {
				String s = segments[i];
				segments[i] = urlDecodeUtf8(s);
			}
			Assert.isTrue(component != null);
			IFolderHandle rootFolderHandle = component.getRootFolder();
			versionableHandle = serviceHelper.getScmService().configurationResolvePath(
					scp,
					rootFolderHandle,
					segments,
					null,
					null
			);
			// A path that does not resolve in the configuration is reported as
			// ItemNotFoundException carrying the original path text.
			if (versionableHandle == null) {
				throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRestService.0"), parmsPath)); //$NON-NLS-1$
			}
			
		} else {
			// use oid to look up version handle directly
			versionableHandle = handleFromOid(oid);
		}
		
        return computeVersionableDTO(versionableHandle, parmsPath, scp, component, serviceHelper);
	}

	/**
	 * Fills a VersionableDTO with the workspace (only if the configuration names one), the
	 * component, the path, the fetched versionable, the creator and label, and, for folders, the
	 * sorted child versionables. A null configuration is allowed; then no workspace is set and
	 * folder children are not listed.
	 */
	public static VersionableDTO computeVersionableDTO(final IVersionableHandle versionableHandle, String parmsPath, ServiceConfigurationProvider scp, IComponent component,
			ServiceHelperForScm serviceHelper) throws TeamRepositoryException,
			ItemNotFoundException {
		VersionableDTO result = ScmRestDtoFactory.eINSTANCE.createVersionableDTO();
		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
		ConfigurationProvider configurationProvider = (ConfigurationProvider)scp;
		if (configurationProvider != null) {
			WorkspaceComponentPair wcp = configurationProvider.getWorkspaceComponentPair();
			if (wcp != null) {
				IWorkspaceHandle workspaceHandle = wcp.getWorkspace();
				if (workspaceHandle != null) {
					IWorkspace workspace = (IWorkspace)itemService.fetchItem(workspaceHandle, null);
					result.setWorkspace(workspace);
				}
			}
		}
        result.setComponent(component);

        // fetch the versionable
        IVersionable versionable = null;
        IScmService scmService = serviceHelper.getScmService();
        // When the caller already knows the path, it is stored as given and the exact state behind
        // the handle is fetched, so no path computation happens.
        if (parmsPath != null) {
            result.setPath(parmsPath);   
            versionable = scmService.fetchState(versionableHandle,  IScmService.COMPLETE, null);
        } else {
	        // compute full pathname
        	if (versionableHandle.getStateId() == null) {
	            versionable = fetch(scp, versionableHandle, scmService);
        	} else {
        		versionable = scmService.fetchState(versionableHandle, IScmService.COMPLETE, null);
        	}
            // computePathname gives "/" for the root and otherwise builds the path from the
            // parent's ancestors in this configuration.
            String pathname = computePathname(versionable, scp, scmService);
            result.setPath(pathname);
        }
        Assert.isNotNull(versionable);
        result.setVersionable(versionable);
        
        IContributorHandle modifiedBy = versionable.getModifiedBy();
		// The modifier is fetched separately; if that fails the creator becomes the "<unknown>"
		// fallback rather than failing the request.
		ContributorDTO contribDTO = createContributorDTO(itemService, modifiedBy);
		result.setCreator(contribDTO);
		// The label joins the modifier's user id with the modification time, which getLabel
		// formats as fourteen GMT digits from year through seconds.
		result.setLabel(getLabel(contribDTO.getUserId(), versionable.modified()));
        
        // Children are listed only for folders, and only when a configuration exists, because
        // child entries are resolved per configuration.
        if ((versionable instanceof IFolder) && scp != null) {
        	List<IVersionable> children = getChildVersionables(versionable, scp, component, serviceHelper);
            if (children != null) {
                result.getChildren().addAll(children);
            }
        }
		return result;
	}

	/**
	 * Covers three cases. A versionable without a parent is the root and gets "/". Without a
	 * configuration, only the encoded name is returned, with no leading slash. Otherwise the
	 * parent's ancestor chain is requested, and getPath plus "/" is prefixed to the encoded name;
	 * for example, parent chain root, "src", "main" and name "App.java" give "/src/main/App.java".
	 */
	public static String computePathname(final IVersionable versionable, final ServiceConfigurationProvider scp, IScmService scmService)
			throws TeamRepositoryException {
		String pathname = null;
		if (versionable.getParent() == null) {
			pathname = "/"; //$NON-NLS-1$
		} else {
			if (scp == null) {
				// pathname from current repo state (not workspace/configuration)
				pathname = urlEncodeUtf8(versionable.getName());
			} else {
				IAncestorReport report = scmService.configurationDetermineAncestorsInHistory(
						scp,
						new IVersionableHandle[] { versionable.getParent() },
						null,
						null
						)[0];
				pathname = getPath(report)+"/"+urlEncodeUtf8(versionable.getName()); //$NON-NLS-1$
			}
		}
		return pathname;
	}

	private static List<IVersionable> getChildVersionables(final IVersionable versionable, final ServiceConfigurationProvider scp, IComponent component, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		IScmService scmService = serviceHelper.getScmService();
		// The versionable must be a folder, since it is cast to IFolderHandle. A single-folder
		// query is sent and its only report is used.
		FolderEntryReport interimResult = scmService.configurationChildEntriesMultiple(
				scp,
				new IFolderHandle[] { (IFolderHandle)versionable },
				null,
				null
		)[0];
		// A null report for the queried folder is turned into IllegalArgumentException.
		if (interimResult == null) {
			throw new IllegalArgumentException("folder went missing (should not happen)"); //$NON-NLS-1$
		}
		return getChildrenFromFolderEntryReport(interimResult, scmService, serviceHelper.getClientLocale());
	}
	
	/**
	 * The entry map's values are the child handles. Their states are fetched in batches of at most
	 * 2048 handles, and null states are dropped, so the result can be shorter than the folder's
	 * entry count.
	 */
	public static List<IVersionable> getChildrenFromFolderEntryReport(final FolderEntryReport interimResult,
			IScmService scmService, Locale clientLocale) throws TeamRepositoryException {
		List<IVersionable> results = null;
		Map entries = interimResult.getEntries();
		// An empty folder yields the shared immutable Collections.EMPTY_LIST, so callers must copy
		// the result rather than add to it. A non-empty folder yields a fresh, sorted ArrayList.
		if (!entries.isEmpty()) {
			List<IVersionableHandle> childHandles = new ArrayList<IVersionableHandle>(entries.size());
			for (Iterator i = entries.values().iterator(); i.hasNext(); ) {
				IVersionableHandle h = (IVersionableHandle)i.next();
				childHandles.add(h);
			}
			int left = childHandles.size();
			results = new ArrayList<IVersionable>(childHandles.size());
			// fetch the states in chunks of 2048
			for (int chunk=0; left>0; chunk++) {
				int from = chunk*2048;
				int size = Math.min(2048, left);
				List<IVersionable> temp = Arrays.asList(
					scmService.fetchStates(
						childHandles.subList(from, from + size).toArray(new IVersionableHandle[size]),
						null, null
					)
				);
				// remove holes from results
				for (IVersionable child : temp) {
					if (child != null) results.add(child);
				}
				left -= size;
			}
			// Sorting happens once after all batches, so order does not depend on batch
			// boundaries.
			sortVersionables(results, clientLocale);
		} else {
			// return empty list
			results = Collections.EMPTY_LIST;
		}
		return results;
	}

	/**
	 * 
	 * @param oid must be of the form {item-type}/{item-id}[/{state-id}]
	 */
	static IVersionableHandle handleFromOid(String oid) {
		// Two segments give a handle without a state id, meaning the current state in a
		// configuration. Three segments give a handle for that exact state, and any other count
		// throws. For example, "ns.Folder/itemId" yields a stateless folder handle, provided that
		// type resolves to a versionable EClass.
		IPath oidPath = new Path(oid);
		if (oidPath.segmentCount() < 2 || oidPath.segmentCount() > 3) throw new IllegalArgumentException("oid must be of the form: {itemType}/{itemId}[/{stateId}]: "+oid); //$NON-NLS-1$
		EClass eClass = getItemEClass(oidPath.segment(0));
		UUID itemId = UUID.valueOf(oidPath.segment(1));
		UUID stateId = oidPath.segmentCount() == 2 ? null : UUID.valueOf(oidPath.segment(2));
		return SCMItemUtil.createVersionableHandle(eClass, itemId, stateId);
	}
	
	/**
	 * Splits at the last dot, so the namespace may itself contain dots: "a.b.File" gives namespace
	 * "a.b" and simple name "File". A name without a dot, or one naming a non-versionable type, is
	 * rejected with IllegalArgumentException.
	 */
	private static EClass getItemEClass(String typeName) {
		int i = typeName.lastIndexOf('.');
		if (i == -1) throw new IllegalArgumentException("item type is missing namespace: "+typeName); //$NON-NLS-1$
		String namespace = typeName.substring(0, i);
		String simpleName = typeName.substring(i+1);
		EClass result = ItemUtil.getEClass(simpleName,  namespace);
		// TODO - let's not re-invent the wheel here...
		if (!isVersionableType(result)) throw new IllegalArgumentException("not a valid versionable item type: "+typeName); //$NON-NLS-1$
		return result;
	}
	
	// TODO - let's not re-invent the wheel here...
	private static boolean isVersionableType(EClass eClass) {
		EClass versionableClass = ScmPackage.eINSTANCE.getVersionable();
		return versionableClass.isSuperTypeOf(eClass);
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use must synchronize on this instance, as
	 * getLabel does. The pattern yields fourteen digits in GMT, whatever the server's default time
	 * zone.
	 */
	static final DateFormat GMT_DATE_FORMAT;
	static {
		GMT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss"); //$NON-NLS-1$
		GMT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
	}
	/**
	 * Formats the date under the lock, then binds the user id and date string into the localized
	 * message ScmRestService.1.
	 */
	private static String getLabel(String userId, Date date) {
		String dateLabel = null;
		synchronized (GMT_DATE_FORMAT) {
			dateLabel = GMT_DATE_FORMAT.format(date);
		}
		return NLS.bind(Messages.getString("ScmRestService.1"), userId, dateLabel); //$NON-NLS-1$
	}
	
	/**
	 * The first name/item pair is skipped, and each remaining name is encoded and prefixed with
	 * "/". A report with zero or one pair gives "". With pairs root, "src", "main" the result is
	 * "/src/main", which computePathname extends with the child's name.
	 */
	static String getPath(IAncestorReport report) throws TeamRepositoryException {
		StringBuilder sb = new StringBuilder();
		Iterator i = report.getNameItemPairs().iterator();
		if (i.hasNext()) {
			// the first pair is skipped
			i.next();
			while (i.hasNext()) {
				INameItemPair pair = (INameItemPair)i.next();
				sb.append("/"); //$NON-NLS-1$
				String name = pair.getName();
				sb.append(urlEncodeUtf8(name));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Turns UnsupportedEncodingException from LocationUtil into TeamRepositoryException, so
	 * callers handle one exception type.
	 */
	public static String urlEncodeUtf8(String string)
			throws TeamRepositoryException {
		try {
			return LocationUtil.encode(string);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Decodes with LocationUtil.decode, wrapping UnsupportedEncodingException the same way as
	 * urlEncodeUtf8.
	 */
	public static String urlDecodeUtf8(String s) throws TeamRepositoryException {
		try {
			return LocationUtil.decode(s);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Resolves the handle in the configuration with a single-element request and takes the only
	 * result. The caller therefore gets the state that configuration currently holds, not the
	 * state named by any state id on the handle.
	 */
	public static IVersionable fetch(ServiceConfigurationProvider scp, IVersionableHandle vh, IScmService scmService) throws TeamRepositoryException {
		IVersionable v = scmService.configurationFetch(scp, new IVersionableHandle[] {vh}, IScmService.COMPLETE, null, null)[0];
		// a deleted versionable is reported as not found
		if (v.getStateId().equals(ItemUtil.DELETED_UUID)) throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRestService.4"), vh)); //$NON-NLS-1$
		return v;
	}

	/**
	 * Resolves the versionable, configuration, component and context either from a baseline path
	 * or from a VersionableProxy lookup. It then builds the plain VersionableDTO and wraps it with
	 * its location, context, per-child DTOs and lock holders. Path computation is left to
	 * computeVersionableDTO by passing a null path.
	 */
	public static VersionablePlusDTO getVersionablePlusDTO0(IScmRestService2.ParmsGetVersionablePlus parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		ServiceConfigurationProvider scp;
		IVersionable versionable;
		IComponent component;
		ContextDTO context;		
		
		if (parms.versionablePath.startsWith(BASELINE_PATH_TOKEN)) {

			BaselinePathInfo pathInfo = extractBaselineInformationFromPath(parms.versionablePath, serviceHelper);
			versionable = pathInfo.versionable;
			scp = pathInfo.scp;
			component = pathInfo.component;
			context = pathInfo.context;
		} else {
			// look up the VersionableProxy
			IJazzProxy proxy = VersionableProxy.lookup(parms.versionablePath, serviceHelper);
			// Both a failed lookup and a proxy of another kind end here, reported as
			// ItemNotFoundException with the requested path.
			if (proxy == null || !(proxy instanceof VersionableProxy)) {
				throw new ItemNotFoundException(NLS.bind("Could not resolve {0} to a folder or file",parms.versionablePath));
			}
			VersionableProxy vp = (VersionableProxy)proxy;
			scp = vp.getScp();
			versionable = vp.getVersionable();
			ComponentProxy componentProxy = vp.getComponentProxy();
			component = componentProxy.getComponent();
			context = computeContext(proxy);
		}
		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
        final VersionableDTO versionableDTO = computeVersionableDTO(versionable, null, scp, component, serviceHelper);
        VersionablePlusDTO result = ScmRest2DtoFactory.eINSTANCE.createVersionablePlusDTO();
        result.setVersionableDTO(versionableDTO);
        result.setLocation(getEncodedRelativeLocationSegment(versionable));
        result.setContext(context);
        
        List<IVersionable> versionableChildren = versionableDTO.getChildren();
        
		// Children are keyed by item id in a LinkedHashMap. The sorted child order thus survives
		// into childrenPlus, and setLockedBy can find each child by id.
		Map<UUID, ChildDTO> childDtoMap = null;
        
		if (versionableChildren != null) {
        	childDtoMap = new LinkedHashMap<UUID, ChildDTO>(versionableChildren.size());
        
			for (IVersionable child : versionableChildren) {
				IContributorHandle modifiedBy = child.getModifiedBy();
				// Each child's modifier is fetched one at a time through createContributorDTO,
				// which falls back to "<unknown>" on failure.
				ContributorDTO lastModBy = createContributorDTO(itemService, modifiedBy);
				
				ChildDTO childDTO = createChildDTO(child, lastModBy);
				childDtoMap.put(child.getItemId(), childDTO);
			}
			Collection<ChildDTO> children = childDtoMap.values();
			result.getChildrenPlus().addAll(children);
		}

	    // Locks are attached last because both the parent DTO and the child map must already
	    // exist.
	    addLockedBy(result, itemService, serviceHelper.getScmQueryService(), versionableDTO, versionableChildren, childDtoMap);

        return result;
	}

	/**
	 * The child's location is the encoded relative item or state URI from
	 * getEncodedRelativeLocationSegment.
	 */
	public static ChildDTO createChildDTO(IVersionable child,
			ContributorDTO lastModifiedBy) throws TeamRepositoryException {
		ChildDTO childDTO = ScmRest2DtoFactory.eINSTANCE.createChildDTO();
		childDTO.setVersionable(child);
		childDTO.setLocation(getEncodedRelativeLocationSegment(child));
		childDTO.setModifiedBy(lastModifiedBy);
		return childDTO;
	}
	/**
	 * Holds the result of parsing a baseline path. bl, component, scp and context are always set.
	 * versionable is set by the "path" and "id" forms and is null for a bare baseline id.
	 * changeSet is set only by the "changeSetId" form.
	 */
	private static class BaselinePathInfo {
		public IBaseline bl;
		IComponent component;
		ServiceConfigurationProvider scp;
		ContextDTO context;
		IVersionable versionable;
		IChangeSet changeSet;
	}
	
	/**
	 * Segment 0 is the token and segment 1 is the baseline UUID. The configuration is the baseline
	 * itself, and the context is marked as a non-stream baseline. From segment 2 on, the path
	 * takes one of four forms: nothing more, "path" followed by encoded names, "changeSetId"
	 * followed by a change set UUID, or any segments containing "id" followed by an encoded
	 * location URI.
	 */
	private static BaselinePathInfo extractBaselineInformationFromPath(String versionablePath, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		BaselinePathInfo toReturn = new BaselinePathInfo();
		// String.split drops trailing empty strings, so a trailing "/" adds no segment and does
		// not change which form is chosen.
		String[] path = versionablePath.split("/");
		UUID baselineUuid = UUID.valueOf(path[1]);
		IBaselineHandle blHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineUuid, null);

		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
		toReturn.bl = (IBaseline) itemService.fetchItem(blHandle, IRepositoryItemService.COMPLETE);

		toReturn.context = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
		toReturn.context.setItemId(toReturn.bl.getItemId());
		toReturn.context.setItemType(IScmRestItemTypeConstants.TYPE_BASELINE);
		toReturn.context.setName(toReturn.bl.getName());
		toReturn.context.setIsStream(false);

		toReturn.component = (IComponent) itemService.fetchItem(toReturn.bl.getComponent(),
				IRepositoryItemService.COMPLETE);
		toReturn.scp = ServiceConfigurationProvider.FACTORY.create(toReturn.bl);
		IScmService scm = serviceHelper.getScmService();
		if (path.length == 2) {
			// only the baseline id
			toReturn.versionable = null;
		} else if ("path".equals(path[2])) {
			// The names after "path" are decoded one by one and resolved from the component's root
			// folder in the baseline configuration.
			String[] vPath = Arrays.copyOfRange(path, 3, path.length);
			for (int i=0; i < vPath.length; i++) {
				vPath[i] = urlDecodeUtf8(vPath[i]);
			}
			IVersionableHandle vHandle = scm.configurationResolvePath(toReturn.scp, toReturn.component.getRootFolder(),
					vPath, null, null);
			toReturn.versionable = scm.fetchState(vHandle, IScmService.COMPLETE, null);
		} else if ("changeSetId".equals(path[2])) {
			IChangeSetHandle csHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(path[3]),
					null);
			toReturn.changeSet = (IChangeSet) itemService.fetchItem(csHandle, IRepositoryItemService.COMPLETE);
		} else {
			// otherwise look for an id segment
			IVersionableHandle vHandle = null;
			// The scan starts at segment 2 and stops at the first "id". The next segment is parsed
			// as a URI and wrapped in a Location, and its item handle is used. A path with no "id"
			// segment raises TeamRepositoryException.
			for (int i = 2; i < path.length; i++) {
				if ("id".equals(path[i])) {
					String encodedItemOid = path[i+1];
					try {
						URI uri = new URI(encodedItemOid);
						Location loc = Location.location(Location.location(uri), null, null);
						vHandle = (IVersionableHandle) loc.getItemHandle();
					} catch (URISyntaxException e) {
						throw new TeamRepositoryException(e);
					}
					break;
				}
			}
			if (vHandle == null) {
				throw new TeamRepositoryException("Expected an id segment in " + versionablePath);
			}
			// Going through fetch means a versionable deleted in the baseline is reported as not
			// found.
			toReturn.versionable = fetch(toReturn.scp, vHandle, scm);
		}
		return toReturn;
	}

	/**
	 * Requires the path to resolve to a VersionableProxy. The DTO is built in that proxy's
	 * configuration, with the path computed rather than given.
	 */
	public static VersionableDTO getVersionableDTO(
			String versionablePath, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		VersionableProxy versionableProxy = getVersionableProxy(versionablePath, serviceHelper);
        IComponent component = versionableProxy.getComponentProxy().getComponent();
        return computeVersionableDTO(versionableProxy.getVersionable(), null, versionableProxy.getScp(), component, serviceHelper);
	}

	private static VersionableProxy getVersionableProxy(
			String versionablePath, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		// Only a VersionableProxy is accepted; no proxy or any other kind is reported as
		// ItemNotFoundException with the path.
		JazzProxy jazzProxy = JazzProxy.lookup(versionablePath, serviceHelper);
		if (jazzProxy != null && jazzProxy instanceof VersionableProxy) {
			return (VersionableProxy) jazzProxy;
		}
		throw new ItemNotFoundException(NLS.bind("Could not resolve {0} to a folder or file",versionablePath));
	}

	/**
	 * Uses the same lookup as getVersionableDTO, but returns the versionable state without
	 * building a DTO.
	 */
	public static IVersionable getVersionableUtil( 
			String versionablePath, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		VersionableProxy versionableProxy = getVersionableProxy(versionablePath, serviceHelper);
        return versionableProxy.getVersionable();
	}
	
	/**
	 * A proxy that is itself a ConfigurationProxy is used directly; otherwise its context is used
	 * when that is a ConfigurationProxy. Anything else, including a null proxy, gives a null
	 * context.
	 */
	private static ContextDTO computeContext(IJazzProxy iJazzProxy) {
		ContextDTO result = null;
		JazzProxy proxy = (JazzProxy)iJazzProxy;
		if (proxy != null) {
			ConfigurationProxy configurationProxy = null;
			if (proxy instanceof ConfigurationProxy) {
				configurationProxy = (ConfigurationProxy)proxy;
			} else 	if (proxy.context != null && proxy.context instanceof ConfigurationProxy) {
				configurationProxy = (ConfigurationProxy)proxy.context; 
			}
			result = computeContext(configurationProxy);
		}
		return result;
	}

	/**
	 * A workspace context wins over a snapshot, and a snapshot context is never a stream. With
	 * neither present, the result is null.
	 */
	private static ContextDTO computeContext(ConfigurationProxy proxy) {
		ContextDTO result = null;
		if (proxy != null) {
			WorkspaceProxy workspaceProxy = proxy.getWorkspaceProxy();
			if (workspaceProxy != null) {
				IWorkspace workspace = workspaceProxy.getWs();
				result = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
				result.setItemId(workspace.getItemId());
				result.setItemType(IScmRestItemTypeConstants.TYPE_WORKSPACE);
				result.setName(workspace.getName());
				result.setIsStream(workspace.isStream());
			} else {
				SnapshotProxy snapshotProxy = proxy.getSnapshotProxy();
				if (snapshotProxy != null) {
					IBaselineSet snapshot = snapshotProxy.getBaselineSet();
					result = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
					result.setItemId(snapshot.getItemId());
					result.setItemType(IScmRestItemTypeConstants.TYPE_BASELINE_SET);
					result.setName(snapshot.getName());
					result.setIsStream(false);
				}
			}
		}
		return result;
	}

	public static String getEncodedRelativeLocationSegment(IVersionableHandle versionableHandle) throws TeamRepositoryException {
		// A handle with a state id gets a state location; one without gets an item location.
		Location loc = versionableHandle.hasStateId() ? 
				Location.stateLocation(versionableHandle, null)
				: Location.itemLocation(versionableHandle, null);
		String segment = loc.toRelativeUri().toString();
		try {
			// The relative URI string is passed through LocationUtil.encode once more before it is
			// returned.
			return LocationUtil.encode(segment);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the workspace, component and versionable back from the DTO built earlier. It searches
	 * locks for the versionable and its children together, then writes lock holders onto the
	 * parent and child DTOs.
	 */
	private static void addLockedBy(VersionablePlusDTO result,
			IRepositoryItemService itemService, IScmQueryService scmQueryService, final VersionableDTO versionableDTO, List<IVersionable> versionableChildren, Map<UUID, ChildDTO> childDtoMap) throws TeamRepositoryException {
		IWorkspace workspace = versionableDTO.getWorkspace();
		IComponent component = versionableDTO.getComponent();
		IVersionable versionable = versionableDTO.getVersionable();
		ILockSearchResult lockSearchResult = getLockedBy(workspace, component, versionable, scmQueryService, versionableChildren);
		setLockedBy(result, childDtoMap, lockSearchResult, versionable, itemService);
	}

	static ILockSearchResult getLockedBy(IWorkspace workspace,
			IComponentHandle componentHandle, IVersionableHandle versionableHandle,
			IScmQueryService scmQueryService, List<? extends IVersionableHandle> versionableChildren)
			throws TeamRepositoryException {
		// Locks are looked up only for streams. A null or non-stream workspace returns null, which
		// getLockInfoByVersionable treats as no locks. One search covers the parent and every
		// child, with no result limit.
		if (workspace != null && workspace.isStream()) {
			ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
			criteria.getStreams().add(workspace);
			criteria.getComponents().add(componentHandle);
			criteria.getVersionables().add(versionableHandle);
			if (versionableChildren != null) {
				criteria.getVersionables().addAll(versionableChildren);
			}
			return scmQueryService.findLocks(criteria, Integer.MAX_VALUE, null);
		}
		return null;
	}

	/**
	 * Holds one flattened lock: who holds it, plus the component and stream the lock was reported
	 * under.
	 */
	public static class VersionableLockInfo {
		IContributorHandle lockedBy;
		IComponentHandle lockedInComponent;
		IWorkspaceHandle lockedInStream;
	}
	
	/**
	 * Returns the lock information keyed by versionable item id.
	 */
	public static Map<UUID, VersionableLockInfo> getLockInfoByVersionable(IWorkspace workspace, IComponentHandle componentHandle, IVersionableHandle versionableHandle,
			IScmQueryService scmQueryService, List<? extends IVersionableHandle> versionableChildren) throws TeamRepositoryException {
		// Runs the stream-only lock search and flattens it, so a non-stream workspace yields an
		// empty map.
		ILockSearchResult lockSearchResult = getLockedBy(workspace, componentHandle, versionableHandle, scmQueryService, versionableChildren);
		return getLockInfoByVersionable(lockSearchResult);
	}

	/**
	 * Walks stream reports, then component reports, then locks, skipping null collections, and
	 * keys each lock by the locked versionable's item id. If the same item appears in more than
	 * one report, the one visited last replaces earlier ones. The result is never null; a null
	 * search result gives an empty map.
	 */
	private static Map<UUID, VersionableLockInfo> getLockInfoByVersionable(ILockSearchResult lockSearchResult) {
		Map<UUID, VersionableLockInfo> results = new HashMap<UUID, VersionableLockInfo>();
		if (lockSearchResult != null) {
			Collection<IStreamLockReport> reports = lockSearchResult.getReports();
			if (reports != null) {
				for (IStreamLockReport streamLockReport : reports) {
					Collection<IComponentLockReport> compReports = streamLockReport.getComponentLocks();
					if (compReports != null) {
						for (IComponentLockReport componentLockReport : compReports) {
							Collection<IVersionableLock> r = componentLockReport.getLocks();
							if (r != null) {
								for (IVersionableLock versionableLock : r) {
									VersionableLockInfo result = new VersionableLockInfo();
									IVersionableHandle lockedV = versionableLock.getVersionable();
									result.lockedBy = versionableLock.getContributor();
									result.lockedInComponent = componentLockReport.getComponent();
									result.lockedInStream = streamLockReport.getStream();
									results.put(lockedV.getItemId(), result);
								}
							}
						}
					}
				}
				return results;
			}
		}
		return results;
	}

	static void setLockedBy(VersionablePlusDTO result, Map<UUID, ChildDTO> childDtoMap, ILockSearchResult lockSearchResult,
			IVersionable versionable, IRepositoryItemService itemService) throws TeamRepositoryException {
		Map<UUID, VersionableLockInfo> map = getLockInfoByVersionable(lockSearchResult);
		
		UUID versionableUuid = result.getVersionableDTO().getVersionable().getItemId();
		// The parent's entry is removed before the children are checked, so the child loop cannot
		// pick it up.
		VersionableLockInfo entry = map.remove(versionableUuid);
		if (entry != null) {
			result.setLockedBy(createContributorDTO(itemService, entry.lockedBy));
		}
		if (childDtoMap != null) {
			// Each child with a lock entry gets its holder fetched through createContributorDTO;
			// children without one keep no lock holder.
			for (Map.Entry<UUID, ChildDTO> e: childDtoMap.entrySet()) {
				UUID uuid = e.getKey();
				entry = map.get(uuid);
				if (entry != null) {
					ChildDTO childEntry= e.getValue();
					childEntry.setLockedBy(createContributorDTO(itemService, entry.lockedBy));
				}
			}
		}
	}

	/**
	 * Out-parameter for paged history. hasNewer and hasOlder are set by the change-set walk in
	 * getHistoryEntries and then copied onto HistoryPlusDTO.
	 */
	public static class NavigationAids {
		boolean hasNewer;
		boolean hasOlder;
	}

	public static HistoryPlusDTO getHistoryPlusDTO0(IScmRestService2.ParmsGetHistoryPlus parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		// need to look up (1) the scp, (2) the folder IVersionableHandle.
		NavigationAids aids = new NavigationAids();
		HistorySpecifier historySpecifier;
		ContextDTO context;
		
		// The history source is either the baseline from a baseline path or the proxy's own
		// HistorySpecifier. A path that yields no proxy is reported as ItemNotFoundException.
		if (parms.path.startsWith(BASELINE_PATH_TOKEN)) {
			BaselinePathInfo pathInfo = extractBaselineInformationFromPath(parms.path, serviceHelper);
			historySpecifier = new HistorySpecifier(pathInfo.scp, pathInfo.bl, pathInfo.component, pathInfo.versionable);
			context = pathInfo.context;
		} else {
			JazzProxy proxy = JazzProxy.lookup(parms.path, serviceHelper);
			if (proxy == null) {
				throw new ItemNotFoundException(NLS.bind("Could not resolve {0} to a JazzScm object with history",parms.path));
			}
			historySpecifier = proxy.createHistorySpecifier();
			context = computeContext(proxy);
		}
		
		// When the specifier names a versionable, the versionable history call ignores the aids,
		// so both flags stay false.
		HistoryPlusDTO result = getHistoryPlus0(historySpecifier, parms.first, parms.last, parms.n, aids, serviceHelper);
		result.setContext(context);
		result.setHasNewer(aids.hasNewer);
		result.setHasOlder(aids.hasOlder);
		return result;
	}

	/**
	 * Only the ids are required; oid, first, last and n are optional.
	 */
	public static void validate(IScmRestService.ParmsGetHistory parms) throws TeamRepositoryException {
		required(parms.workspaceItemId, "workspaceItemId"); //$NON-NLS-1$
		required(parms.componentItemId, "componentItemId"); //$NON-NLS-1$
	}

	/**
	 * Builds a workspace/component configuration from the ids, fetches both items, and checks read
	 * access on the component and then the workspace before any history is read. An oid narrows
	 * the history to that versionable; without one, the component's change history in that
	 * workspace is paged. No aids are passed, so paging flags are not tracked.
	 */
	public static HistoryDTO getHistory0(IScmRestService.ParmsGetHistory parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
        ServiceConfigurationProvider scp = createSCP(parms);
        IComponent component = (IComponent)itemService.fetchItem(getComponentHandle(scp), null);

        // Only return a result if user can access the component.
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(serviceHelper.getServerItemProvider());
        validator.checkReadAccess(component);
        
        IWorkspace workspace = (IWorkspace)itemService.fetchItem(getWorkspaceHandle(scp), null);
		validator.checkReadAccess(workspace);

        IVersionableHandle versionableHandle = (parms.oid == null) ? null : handleFromOid(parms.oid);
        return getHistory0(
            new HistorySpecifier(scp, workspace, component, versionableHandle),
            parms.first,
            parms.last,
            parms.n,
            null, // aids tell us if there is more history before/after - not used for HistoryDTO
            serviceHelper
        );
	}

	private static ServerItemProvider createServiceItemProvider(ServiceHelperForScm serviceHelper) throws TeamRepositoryException   {
        return serviceHelper.getServerItemProvider();
	}

	/**
	 * Both accessors assume the configuration is a ConfigurationProvider carrying a
	 * workspace/component pair, as createSCP produces.
	 */
	private static IComponentHandle getComponentHandle(ServiceConfigurationProvider scp) {
		return ((ConfigurationProvider) scp).getWorkspaceComponentPair().getComponent();
	}
		
	private static IWorkspaceHandle getWorkspaceHandle(ServiceConfigurationProvider scp) {
		return ((ConfigurationProvider) scp).getWorkspaceComponentPair().getWorkspace();
	}
		
	/**
	 * Bundles what a history request needs. A workspace-based specifier yields a history for the
	 * workspace and component; a baseline-based one yields the baseline's history. The
	 * two-argument constructor leaves component and versionable null, so such a specifier always
	 * takes the change-set walk.
	 */
	public static final class HistorySpecifier {
		ServiceConfigurationProvider scp;
		IWorkspace workspace;
		IComponent component;
		IBaseline baseline;
		IVersionableHandle versionableHandle;
	
		public HistorySpecifier(ServiceConfigurationProvider scp, IWorkspace workspace, IComponent component, IVersionableHandle versionableHandle) {
			this.scp = scp;
			this.workspace = workspace;
			this.component = component;
			this.versionableHandle = versionableHandle;
		}

		public HistorySpecifier(ServiceConfigurationProvider scp, IBaseline bl, IComponent component,
				IVersionableHandle versionableHandle) {
			this.scp = scp;
			this.baseline = bl;
			this.component = component;
			this.versionableHandle = versionableHandle;
		}

		public HistorySpecifier(ServiceConfigurationProvider scp, IBaseline bl) {
			this.scp = scp;
			this.baseline = bl;
		}

		/**
		 * The workspace is tried first. A specifier with neither a workspace nor a baseline throws
		 * IllegalArgumentException.
		 */
		public ServiceHistoryProvider getHistoryProvider() {
			if (workspace != null) {
				return ServiceHistoryProvider.FACTORY.create(workspace, component);
			} else if (baseline != null) {
				return ServiceHistoryProvider.FACTORY.create(baseline);
			} else {
				throw new IllegalArgumentException("must specify one of workspace or baseline (both are null");
			}
		}
	}

	/**
	 * Returns up to n change sets; n defaults to 100, is capped at 100 and is raised to at least
	 * 1. So "0" becomes 1, "250" becomes 100, and "abc" throws IllegalArgumentException. last
	 * names the newest change set to start from and first the oldest one to stop at, both as UUID
	 * strings.
	 */
	public static HistoryDTO getHistory0(HistorySpecifier historySpecifier, String first, String last, String parmsN, 
			NavigationAids aids, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		final int max = 100;
		IChangeSetHandle mostRecentCs = last == null ? null : (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(last), null);
		IChangeSetHandle oldestCS = first == null ? null : (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(first), null);
		int n = max;
		if (parmsN != null) {
			try {
				n = Integer.parseInt(parmsN);
				n = Math.max(n, 1);
				n = Math.min(n, max);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Value for n is not a valid number: "+parmsN); //$NON-NLS-1$
			}
		}
		
		HistoryDTO result = ScmRestDtoFactory.eINSTANCE.createHistoryDTO();
        result.setWorkspace(historySpecifier.workspace);
        IScmService scmService = serviceHelper.getScmService();
        ServiceHistoryProvider history = historySpecifier.getHistoryProvider();
        result.setComponent(historySpecifier.component);

		serviceHelper.getRepoItemService();
        IVersionableHandle versionableHandle = historySpecifier.versionableHandle;
		List<ChangeHistoryEntry> entries = getHistoryEntries(history, versionableHandle, mostRecentCs, oldestCS, n, aids, scmService);
        // For a versionable, the path comes from its ancestor report, while the item type and id
        // come from the report's last pair, which is the versionable itself. An empty report
        // leaves type and id unset.
        if (versionableHandle != null) {
        	ServiceConfigurationProvider scp = historySpecifier.scp;
			IAncestorReport report = scmService.configurationDetermineAncestorsInHistory(
					scp,
					new IVersionableHandle[] { versionableHandle },
					null,
					null
					)[0];
			result.setPath(getPath(report));
			if (report.getNameItemPairs().size() > 0) {
				INameItemPair pair = report.getNameItemPairs().get(report.getNameItemPairs().size()-1);
				result.setItemType(getTypeName(pair.getItem().getItemType()));
				result.setItemId(pair.getItem().getItemId().getUuidValue());
			}
		}
		
		final int numEntries = entries.size();
		if (numEntries > 0) {
			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>(numEntries);
			for (ChangeHistoryEntry entry : entries) {
				changeSetHandles.add(entry.getChangeSet());
			}
			// History entries are passed along so each change set also gets the date it was added
			// and who added it. Only the inner ChangeSetDTO of each result is kept, so OSLC links
			// are not part of HistoryDTO.
			List<ChangeSetPlusDTO> changeSetPlusDTOs = getChangeSetPlusDTOs(changeSetHandles, entries, false, serviceHelper);
			for (ChangeSetPlusDTO cspDTO: changeSetPlusDTOs) {
				result.getChangeSets().add(cspDTO.getChangeSetDTO());
			}
            return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Follows the same paging and path steps as getHistory0, but keeps full ChangeSetPlusDTO
	 * entries, including OSLC links, and sets no workspace on the result.
	 */
	public static HistoryPlusDTO getHistoryPlus0(HistorySpecifier historySpecifier, String first, String last, String parmsN, 
			NavigationAids aids, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		final int max = 100;
		IChangeSetHandle mostRecentCs = last == null ? null : (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(last), null);
		IChangeSetHandle oldestCS = first == null ? null : (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(first), null);
		int n = max;
		if (parmsN != null) {
			try {
				n = Integer.parseInt(parmsN);
				n = Math.max(n, 1);
				n = Math.min(n, max);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Value for n is not a valid number: "+parmsN); //$NON-NLS-1$
			}
		}
		
		HistoryPlusDTO result = ScmRest2DtoFactory.eINSTANCE.createHistoryPlusDTO();
        IScmService scmService = serviceHelper.getScmService();
        ServiceHistoryProvider history = historySpecifier.getHistoryProvider();
        result.setComponent(historySpecifier.component);

		serviceHelper.getRepoItemService();
        IVersionableHandle versionableHandle = historySpecifier.versionableHandle;
		List<ChangeHistoryEntry> entries = getHistoryEntries(history, versionableHandle, mostRecentCs, oldestCS, n, aids, scmService);
        if (versionableHandle != null) {
        	ServiceConfigurationProvider scp = historySpecifier.scp;
			IAncestorReport report = scmService.configurationDetermineAncestorsInHistory(
					scp,
					new IVersionableHandle[] { versionableHandle },
					null,
					null
					)[0];
			result.setPath(getPath(report));
			if (report.getNameItemPairs().size() > 0) {
				INameItemPair pair = report.getNameItemPairs().get(report.getNameItemPairs().size()-1);
				result.setItemType(getTypeName(pair.getItem().getItemType()));
				result.setItemId(pair.getItem().getItemId().getUuidValue());
			}
		}
		
		final int numEntries = entries.size();
		if (numEntries > 0) {
			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>(numEntries);
			for (ChangeHistoryEntry entry : entries) {
				changeSetHandles.add(entry.getChangeSet());
			}
			List<ChangeSetPlusDTO> changeSetPlusDTOs = getChangeSetPlusDTOs(changeSetHandles, entries, false, serviceHelper);
			for (ChangeSetPlusDTO cspDTO: changeSetPlusDTOs) {
				result.getChangeSets().add(cspDTO);
			}
            return result;
		} else {
			return result;
		}
	}

	/**
	 * Refreshes one workspace. A null result entry is reported as ItemNotFoundException for that
	 * handle.
	 */
	public static WorkspaceRefreshResult refresh(IWorkspaceHandle workspaceHandle,
			IScmService scmService) throws TeamRepositoryException,
			ItemNotFoundException {
		WorkspaceRefreshParameter refreshParm = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
        refreshParm.setWorkspace(workspaceHandle);
        WorkspaceRefreshResult refreshResult =
        	scmService.refreshWorkspaces(
                new WorkspaceRefreshParameter[] {refreshParm}, null)[0];   
        if (refreshResult == null) {
            throw new ItemNotFoundException(workspaceHandle);
        }
		return refreshResult;
	}

	/**
	 * Produces "namespace.name", the same form getItemEClass splits at its last dot.
	 */
	private static String getTypeName(IItemType itemType) {
		return itemType.getNamespaceURI()+"."+itemType.getName();
	}

	public static List<ChangeSetPlusDTO> getChangeSetPlusDTOs(List<IChangeSetHandle> changeSetHandles, List<ChangeHistoryEntry> historyEntries, boolean fetchComponent,
			ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		// An empty handle list returns a new, mutable empty list without calling the item service.
		if (changeSetHandles.size() == 0) return new ArrayList<ChangeSetPlusDTO>(0);
		// All change sets are fetched in one call. The next overload pairs them with history
		// entries by index, so handle order must match entry order.
		IItem[] changeSets = serviceHelper.getRepoItemService().fetchItems(
        		changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]),
				IRepositoryItemService.COMPLETE
		);
		return getChangeSetPlusDTOs(changeSets, historyEntries, fetchComponent, serviceHelper);
	}

	/**
	 * Builds one ChangeSetPlusDTO per item, in input order. The contributor, link summary, link
	 * and link target fetches are each batched into one call. When historyEntries is given, it
	 * must line up index by index with changeSetItems.
	 */
	public static List<ChangeSetPlusDTO> getChangeSetPlusDTOs(IItem[] changeSetItems,
			List<ChangeHistoryEntry> historyEntries, final boolean fetchComponent, final ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		final int n = changeSetItems.length;	
		IChangeSet[] changeSets = new IChangeSet[n];
		List<ChangeSetPlusDTO> results = new ArrayList<ChangeSetPlusDTO>(n);
		List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(n);
		// For each change set, the adder (when history is given) and the author are queued in one
		// handle list. Duplicates are harmless because the results are collapsed into a map keyed
		// by item id.
		for (int i = 0; i < n; i++) {
			if (historyEntries != null) {
				ChangeHistoryEntry entry = historyEntries.get(i);
				contributorHandles.add(entry.getCreatedBy());
			}
			IChangeSet changeSet = (IChangeSet)changeSetItems[i];
			changeSets[i] = changeSet;
			contributorHandles.add(changeSet.getAuthor());
        }
		
		IRepositoryItemService repoItemService = serviceHelper.getRepoItemService();
		IItem[] contributors = repoItemService.fetchItems(
				contributorHandles.toArray(new IItemHandle[contributorHandles.size()]),
				IRepositoryItemService.COMPLETE
        );
		Map<UUID, IContributor> contributorMap = new HashMap<UUID, IContributor>(contributors.length);
		for (IItem item: contributors) {
			IContributor contributor = (IContributor)item;
			contributorMap.put(contributor.getItemId(), contributor);
		}
        
		// get the change set link summaries
        IChangeSetLinkSummary[] linkSummaries = serviceHelper.getScmService().getChangeSetLinkSummaries(changeSets, null, null);
        
        List<ILinkHandle> linkHandles = new ArrayList<ILinkHandle>();
        for (IChangeSetLinkSummary summary : linkSummaries) {
            linkHandles.addAll(summary.getLinks());
        }
        
        // now resolve them to get the targets
        IItem[] links = repoItemService.fetchItems(linkHandles.toArray(new IItemHandle[linkHandles.size()]), null);
        Map<UUID, ILink> workItemsLinkMap = new HashMap<UUID, ILink>();
        Map<UUID, ILink> oslcLinkMap = new HashMap<UUID, ILink>();
        List<IItemHandle> targetHandles = new ArrayList<IItemHandle>();
        for (IItem item: links) {
            ILink link = (ILink)item;
            if (link != null && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
                workItemsLinkMap.put(link.getItemId(), link);
                if (link.getTargetRef().isItemReference()) {
                    targetHandles.add((IItemHandle) link.getTargetRef().resolve());
                }
            }
            if (link != null && link.getLinkTypeId().equals("com.ibm.team.filesystem.oslc_cm.change_request.change_set")) {
                oslcLinkMap.put(link.getItemId(), link);
            }
        }
        IItem[] targets = repoItemService.fetchItems(targetHandles.toArray(new IItemHandle[targetHandles.size()]), IRepositoryItemService.COMPLETE);
        Map<UUID, IItem> targetMap = new HashMap<UUID, IItem>();
        // Targets that come back null are skipped, so links to them produce no reason entry.
        for (IItem target: targets) {
            if (target != null) {
                targetMap.put(target.getItemId(), target);
            }
        }

        // With fetchComponent, each distinct component is fetched once and reused from this cache
        // for later change sets.
        Map<UUID, IComponent> componentMap = new HashMap<UUID, IComponent>();
		for (int i = 0; i < n; i++) {
			ChangeSetPlusDTO cspDto = ScmRest2DtoFactory.eINSTANCE.createChangeSetPlusDTO();
			ChangeSetDTO dto = ScmRestDtoFactory.eINSTANCE.createChangeSetDTO();
			IChangeSet changeSet = (IChangeSet)changeSetItems[i];
			if (changeSet != null) {
				dto.setItemId(changeSet.getItemId().getUuidValue());
				dto.setComment(changeSet.getComment());
				dto.setDateModified(new Timestamp(changeSet.getLastChangeDate().getTime()));
				IContributor author = contributorMap.get(changeSet.getAuthor().getItemId());
				// Authors missing from the contributor map leave the author unset. The call takes
				// the two-argument overload, which fetches the contributor again from its handle
				// and falls back to "<unknown>".
				if (author != null)
					dto.setAuthor(createContributorDTO(repoItemService, author));
				
				if (fetchComponent) {
					UUID key = changeSet.getComponent().getItemId();
					IComponent component = componentMap.get(key);
					if (component == null) {
						component = (IComponent)repoItemService.fetchItem(changeSet.getComponent(), null);
						componentMap.put(key, component);
					}
					dto.setComponent(component);
				}
			}
			// The history entry at the same index supplies when and by whom the change set was
			// added.
			if (historyEntries != null) {
				ChangeHistoryEntry entry = historyEntries.get(i);
				dto.setDateAdded(entry.getCreationDate());
				IContributor addedBy = contributorMap.get(entry.getCreatedBy().getItemId());
				if (addedBy != null)
					dto.setAddedBy(createContributorDTO(repoItemService, addedBy));
			}
			
			// add the work items reasons
            final IChangeSetLinkSummary summary = linkSummaries[i];
            // Guards the index pairing between link summaries and change sets.
            Assert.isTrue(summary.getChangeSet().sameItemId(changeSetItems[i]));
            if (!summary.getLinks().isEmpty()) {
                List<ReasonDTO> reasons = new ArrayList<ReasonDTO>();
                List<OslcLinkDTO> oslcLinks = new ArrayList<OslcLinkDTO>();
                // Each link id is looked up in both maps. A work item link with a fetched target
                // becomes a ReasonDTO labelled by ChangeSetLinks.describe and located by its named
                // or item location. An OSLC link with a URI reference becomes an OslcLinkDTO that
                // copies the reference's comment, content type, extra info and URI.
                for (ILinkHandle linkHandle : summary.getLinks()) {
                    ILink workItemLink = workItemsLinkMap.get(linkHandle.getItemId());
                    if (workItemLink != null && workItemLink.getTargetRef().isItemReference()) {
                        IItemHandle targetHandle = (IItemHandle) workItemLink.getTargetRef().resolve();
                        IItem target = targetMap.get(targetHandle.getItemId());
                        if (target != null) {
                            ReasonDTO reason = ScmRestDtoFactory.eINSTANCE.createReasonDTO();
                            reason.setLabel(ChangeSetLinks.describe(target));
                            reason.setLocation(getLocationString(target));
                            reasons.add(reason);
                        }
                    }
                    ILink oslcLink = oslcLinkMap.get(linkHandle.getItemId());
                    if (oslcLink != null && oslcLink.getTargetRef().isURIReference()) {
                        IURIReference targetRef = (IURIReference) oslcLink.getTargetRef();
                        if (targetRef != null) {
                            OslcLinkDTO oslcLinkDTO = ScmRest2DtoFactory.eINSTANCE.createOslcLinkDTO();
                            oslcLinkDTO.setLinkTypeId("com.ibm.team.filesystem.oslc_cm.change_request.change_set");
                            oslcLinkDTO.setTargetComment(targetRef.getComment());
                            oslcLinkDTO.setTargetContentType(targetRef.getContentType());
                            oslcLinkDTO.setTargetExtraInfo(targetRef.getExtraInfo());
                            oslcLinkDTO.setTargetUri(targetRef.getURI().toString());
                            oslcLinks.add(oslcLinkDTO);
                        }
                    }
                }
                // Reasons are ordered by label using a Collator for the client's locale. The
                // anonymous comparator creates its Collator once for each change set that has
                // links.
                Collections.sort(reasons, new Comparator<ReasonDTO>(){
                    final Collator collator = Collator.getInstance(serviceHelper.getClientLocale());
                    public int compare(ReasonDTO r1, ReasonDTO r2) {
                        return collator.compare(r1.getLabel(), r2.getLabel());
                    }});
                dto.getReasons().addAll(reasons);
                
                // Reasons go on the inner ChangeSetDTO, and OSLC links go on the outer
                // ChangeSetPlusDTO.
                cspDto.getOslcLinks().addAll(oslcLinks); 
            }
            
			cspDto.setChangeSetDTO(dto);
			results.add(cspDto);
		}
		return results;
	}

	private static String getLocationString(IItem item) {
	    return getLocation(item, null).toString();
	}

	/**
	 * Prefers a named location for the item. When Location.namedLocation throws
	 * IllegalArgumentException or IllegalStateException, an item-id location is used instead.
	 */
	public static Location getLocation(IItem item, String repoUrl) {
		try {
            return Location.namedLocation(item, repoUrl);
        } catch (IllegalArgumentException e) {
            return Location.itemLocation(item, repoUrl);
        } catch (IllegalStateException e) {
            return Location.itemLocation(item, repoUrl);
        }
	}

	private static List<ChangeHistoryEntry> getHistoryEntries(ServiceHistoryProvider history,
			IVersionableHandle versionableHandle, IChangeSetHandle mostRecentCs,
			IChangeSetHandle oldestCS, int max, NavigationAids aids, IScmService scmService) throws TeamRepositoryException {
		// Without a versionable, the change-set walk below is used. With one, its own history is
		// fetched, limited to max entries, and first, last and aids are not used.
		if (versionableHandle == null) {
			return getHistoryEntries(history, mostRecentCs, oldestCS, max, aids, scmService);
		} else {
			return Arrays.asList(
				scmService.getHistoryForVersionable(
					history,
					versionableHandle,
					max,
					true,
					null,
					null
				)
			);
		}
	}


	/**
	 * Walks history chains from the given one back through previousHistory. When last was given,
	 * entries are skipped until that change set is met, and collection starts with it. Without
	 * first, collection stops once max entries are gathered. With first, collection runs until
	 * first is met, keeping only the latest max entries in walk order, and dropping one sets
	 * hasNewer.
	 */
	private static List<ChangeHistoryEntry> getHistoryEntries(ServiceHistoryProvider history,
			IChangeSetHandle mostRecentCs, IChangeSetHandle oldestCS, int max, NavigationAids aids, IScmService scmService) throws TeamRepositoryException {
		List<ChangeHistoryEntry> result = new LinkedList<ChangeHistoryEntry>();
		boolean seenMostRecent = false;
		outer_loop:
		while (history != null) {
			ChangeHistoryEntry[] entries = scmService.recentEntries(
					history, null, null);
			// Each chain's entry array is read from its last element down to index 0.
			for (int i = entries.length; --i >= 0; ) {
				ChangeHistoryEntry entry = entries[i];
				IChangeSetHandle changeSet = entry.getChangeSet();
				// seenMostRecent stays true across chains once last has been met, so later chains
				// are collected from their first visited entry.
				if (mostRecentCs != null && !seenMostRecent && changeSet.sameItemId(mostRecentCs)) {
					seenMostRecent = true;
					if (i != entries.length && aids != null) {
						aids.hasNewer = true;
					}
				}
				if (mostRecentCs == null || seenMostRecent) {
					// For example, with max 3, walk order e9, e8, e7, e6, e5, and e5 as first:
					// after e9, e8 and e7 the list is full. e6 then drops e9 and e5 drops e8,
					// giving e7, e6, e5, and the walk stops at e5.
					if (oldestCS != null && result.size() >= max) {
						result.remove(0);
						if (aids != null) {
							aids.hasNewer = true;
						}
					}
					result.add(entry);
					if (oldestCS != null && changeSet.sameItemId(oldestCS)
							|| oldestCS == null && result.size() >= max)
						break outer_loop;
				}
			}
			// Reached only when the chain was exhausted without a break; a null handle ends the
			// walk.
			ChangeHistoryHandle historyHandle = scmService.previousHistory(
					history, null, null);
			if (historyHandle == null) {
				history = null;
			} else {
				history = ServiceHistoryProvider.FACTORY.create(historyHandle);
			}
		}
		if (aids != null) {
			// history is still non-null only when the walk stopped early, so hasOlder reports that
			// earlier history was left unread.
			aids.hasOlder = history != null;
		}
		return result;
	}

	
    /**
     * Converts the REST criteria and uses length as the result limit, unbounded when absent. It
     * returns the stream reports as WorkspaceLocks, which the array cast requires them to be.
     */
    public static WorkspaceLocks[] findLocks0(IScmRestService.ParmsLockSearchCriteria searchCriteria,
            IScmQueryService scmQueryService) throws TeamRepositoryException {
        ILockSearchCriteria criteria = ScmRestServiceUtil.convertSearchCriteria(searchCriteria);
        int maxSize = searchCriteria.length == null ? Integer.MAX_VALUE : searchCriteria.length.intValue();
        LockSearchResult lockSearchResult = (LockSearchResult)scmQueryService.findLocks(criteria, maxSize, null);
        List streamReports = lockSearchResult.getStreamReports();
        return (WorkspaceLocks[]) streamReports.toArray(new WorkspaceLocks[streamReports.size()]);
    }

	/**
	 * Components are fetched through an item-service iterator, then sorted by name for the
	 * client's locale.
	 */
	static IComponent[] getComponentsInWorkspace(IWorkspaceHandle workspaceHandle,
			ServiceHelperForScm serviceHelper) throws TeamRepositoryException, ItemNotFoundException {
        IScmService scmService = serviceHelper.getScmService();
        IRepositoryItemService itemService = serviceHelper.getRepoItemService();
        IComponentHandle[] componentHandles = scmService.getComponentsForWorkspace(
                workspaceHandle, null
                );
        final IItemServiceIterator componentItemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, componentHandles, null);
        final List<IComponent> components = new ArrayList<IComponent>(componentHandles.length);
        while (componentItemIterator.hasNext()) {
            components.add((IComponent) componentItemIterator.next());
        }
        // sort by name
        sortComponents(components, serviceHelper.getClientLocale());
        return components.toArray(new IComponent[components.size()]);
    }

	/**
	 * Combines the workspace, its name-sorted components and its deduplicated flow targets.
	 */
	public static WorkspaceDTO createWorkspaceDTO(IWorkspaceHandle workspaceHandle,
			ServiceHelperForScm serviceHelper) throws TeamRepositoryException,
			ItemNotFoundException {
		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
		IWorkspace workspace = (IWorkspace)itemService.fetchItem(workspaceHandle, null);
        IComponent[] components = getComponentsInWorkspace(workspaceHandle, serviceHelper);
        WorkspaceDTO result = ScmRestDtoFactory.eINSTANCE.createWorkspaceDTO();
        result.setWorkspace(workspace);
        result.getComponents().addAll(Arrays.asList(components));
        result.getFlowTargets().addAll(getFlowTargets(workspace, itemService));
		return result;
	}

	/**
	 * The workspace is fetched COMPLETE and cast to Workspace to read its flow entries. Targets
	 * that come back null are dropped, and a target named by several flow entries is kept once, at
	 * its first position.
	 */
	public static List<IWorkspace> getFlowTargets(IWorkspaceHandle workspaceHandle, IRepositoryItemService itemService) throws TeamRepositoryException {
		IItem workspace = itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		List<IFlowEntry> flows = ((Workspace)workspace).getFlows();
		List<IItemHandle> targetHandles = new ArrayList<IItemHandle>();
		for (IFlowEntry entry: flows) {
			targetHandles.add(entry.getFlowNode());
		}
		IItem[] items = itemService.fetchItems(targetHandles.toArray(new IItemHandle[targetHandles.size()]), null);
		// build a no-dups list of targets
		Set<UUID> seen = new HashSet<UUID>();
		List<IWorkspace> result = new ArrayList<IWorkspace>();
		for (IItem item: items) {
			if (item != null) {
				IWorkspace target = (IWorkspace)item;
				if (!seen.contains(target.getItemId())) {
					seen.add(target.getItemId());
					result.add(target);
				}
			}
		}
		return result;
	}

	/**
	 * The list parameter is raw; every element must be an IComponent, or the comparator throws
	 * ClassCastException.
	 */
	public static void sortComponents(List components, Locale clientLocale) {
		final Collator collator = Collator.getInstance(clientLocale);
        Collections.sort(components, new Comparator<IComponent>(){
        	public int compare(IComponent c1, IComponent c2) {
        		return collator.compare(c1.getName(), c2.getName());
        	}});
	}

	public static ComponentListDTO getComponentList(
			List<IComponent> unsortedComponentList,
			ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		ComponentListDTO result = ScmRestDtoFactory.eINSTANCE.createComponentListDTO();
		// The array copy is used only for its length and the early return on empty input;
		// components are read from the list by index.
		IComponentHandle[] componentHandles = unsortedComponentList.toArray(new IComponentHandle[unsortedComponentList.size()]);
		if (componentHandles.length == 0) return result;
		List<ComponentDTO> componentDTOs = new ArrayList<ComponentDTO>(unsortedComponentList.size());
		for (int i = 0; i < componentHandles.length; i++) {
			IComponent component = unsortedComponentList.get(i);
			ComponentOwnerHandle ownerHandle;
			// A component whose owner record lookup throws PermissionDeniedException is left out
			// of the list entirely.
			try {
				ownerHandle = serviceHelper.getScmService().getComponentOwnerRecord((ComponentHandle)component);
			} catch (PermissionDeniedException e) {
				continue;
			}
			ComponentOwner owner = (ComponentOwner)serviceHelper.getRepoItemService().fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);
			ComponentDTO dto  = createComponentDTO(serviceHelper.getRepoItemService(), component, owner);
			componentDTOs.add(dto);
		}
		// The kept DTOs are sorted by component name for the client's locale.
		sortComponentDTOs(componentDTOs, serviceHelper.getClientLocale());
		result.getItems().addAll(componentDTOs);
		return result;
	}

	/**
	 * An owner item that is missing or not readable leaves the owner unset. Visibility and project
	 * area are both derived from the owner record's custom context.
	 */
	public static ComponentDTO createComponentDTO(IRepositoryItemService itemService,
			IComponent component, ComponentOwner owner) throws TeamRepositoryException {
		ComponentDTO dto = ScmRestDtoFactory.eINSTANCE.createComponentDTO();
		dto.setComponent(component);
		try {
			IAuditable owned = (IAuditable) itemService.fetchItem(owner.getOwner(), null);
			dto.setOwner(owned);
		} catch (ItemNotFoundException e) {
			// owner == null
		} catch (PermissionDeniedException e) {
			// owner == null
		}
		dto.setOptionalVisibility(getVisibility(owner.getCustomContext()));
		dto.setOptionalProjectArea(getProjectArea(owner.getCustomContext(), owner.getReadPermissionMode(), itemService));
		return dto;
	}

	/**
	 * Returns null for the public and private contexts and for read permission modes 1 and 2.
	 * Otherwise the context id is taken as a project area item id, which is then fetched.
	 */
	static IProjectArea getProjectArea(final UUID visId, int mode, IRepositoryItemService itemService)
	throws TeamRepositoryException {
		if (ReadAccessUtils.CUSTOM_PUBLIC == visId) {
			return null;
		}
		if (visId.equals(ReadAccessUtils.CUSTOM_PRIVATE)) {
			return null;
		}
		if (mode == 1) {
			return null;
		} else if (mode == 2) {
			return null;
		}
		return (IProjectArea) itemService.fetchItem(
			IProjectArea.ITEM_TYPE.createItemHandle(visId, null),
			null
		);
	}

	/**
	 * A null context and IContext.PUBLIC both mean "public", ReadAccessUtils.CUSTOM_PRIVATE means
	 * "private", and any other id means "project".
	 */
	static String getVisibility(UUID visId) {
		if (visId == null) {
 			return "public"; //$NON-NLS-1$
 		}
 		// custom context is null for public components, but can be private, project
 		if (visId.equals(ReadAccessUtils.CUSTOM_PRIVATE)) {
 			return "private"; //$NON-NLS-1$
 		}
 		if (visId.equals(IContext.PUBLIC)) {
 			return "public"; //$NON-NLS-1$
 		}
 		return "project"; //$NON-NLS-1$
	}

	public static BaselineDTO createBaselineDTO(ServiceHelperForScm serviceHelper, IBaseline baseline,
			ComponentDTO componentDTO) throws TeamRepositoryException {
		BaselineDTO baselineDTO = ScmRest2DtoFactory.eINSTANCE.createBaselineDTO();
		baselineDTO.setBaseline(baseline);
		baselineDTO.setId(baseline.getId());
		baselineDTO.setName(baseline.getName());
		baselineDTO.setComment(baseline.getComment());
		// The creator goes through the fetching overload, so an unreadable creator shows as
		// "<unknown>".
		ContributorDTO creator = RestServiceUtil.createContributorDTO(serviceHelper.getRepoItemService(), baseline.getCreator());
		baselineDTO.setCreator(creator);
		baselineDTO.setComponentDTO(componentDTO);
		return baselineDTO;
	}

	public static void validate(IScmRestService2.ParmsGetVersionablePlus parms) {
		required(parms, "parms");
		required(parms.versionablePath, "versionablePath");
	}

	public static void validate(IScmRestService2.ParmsGetHistoryPlus parms) {
		required(parms, "parms");
		required(parms.path, "path");
	}

	/**
	 * Fetches the snapshot's baselines, then their components, through item-service iterators.
	 * Only baselines whose component survived getComponentList are kept; that call drops
	 * components whose owner record is not accessible. The remaining BaselineDTOs are sorted by
	 * component name.
	 */
	public static SnapshotDTO createSnapshotDTO(ServiceHelperForScm serviceHelper, IBaselineSet baselineSet)
			throws TeamRepositoryException {
		SnapshotDTO result = ScmRest2DtoFactory.eINSTANCE.createSnapshotDTO();
		result.setBaselineSet(baselineSet);
		result.setName(baselineSet.getName());
		result.setComment(baselineSet.getComment());
		IRepositoryItemService repoItemService = serviceHelper.getRepoItemService();
		ContributorDTO creatorDTO = createContributorDTO(repoItemService, baselineSet.getCreator());

		result.setCreator(creatorDTO);

		final List<IBaselineHandle> baselines = baselineSet.getBaselines();
		final int baselineCount = baselines.size();
		final IItemServiceIterator baselineFetchIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
		        repoItemService, baselines.toArray(new IBaselineHandle[baselineCount]), null);
		final List<IBaseline> baselineItems = new ArrayList<IBaseline>(baselineCount);
		final IComponentHandle[] componentHandlesArray = new IComponentHandle[baselineCount];
		int i = 0;
		while (baselineFetchIterator.hasNext()) {
		    IBaseline baseline = (IBaseline) baselineFetchIterator.next();
		    baselineItems.add(baseline);
		    // Each component handle is stored at the same index as its baseline, so the component
		    // fetch follows baseline order.
		    componentHandlesArray[i++] = baseline.getComponent();
		}
		
		final IItemServiceIterator componentFetchIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
		        repoItemService, componentHandlesArray, null);
		final List<IComponent> componentList = new ArrayList<IComponent>(baselineCount);
		while (componentFetchIterator.hasNext()) {
			IComponent component = (IComponent) componentFetchIterator.next();
			componentList.add(component);
		}

		final ComponentListDTO componentListDTO = getComponentList(componentList, serviceHelper);
		final List<ComponentDTO> componentDTOs = componentListDTO.getItems();
		final int visibleItems = componentDTOs.size();
		// DTOs are keyed by component item id so each baseline can find its component's DTO, or
		// learn there is none.
		final Map<UUID, ComponentDTO> componentDTOsMap= new HashMap<UUID, ComponentDTO>(visibleItems);
		for (ComponentDTO componentDTO: componentDTOs) {
			final UUID componentUUID = componentDTO.getComponent().getItemId();
			componentDTOsMap.put(componentUUID, componentDTO);
		}
		
		final List<BaselineDTO> baselineDTOs = new ArrayList<BaselineDTO>(visibleItems);
		for (IBaseline baseline: baselineItems )  {
			final UUID componentUUID = baseline.getComponent().getItemId();
			ComponentDTO componentDTO = componentDTOsMap.get(componentUUID);
			if (componentDTO == null) {
				// not visible
				continue;
			}
			BaselineDTO baselineDTO = createBaselineDTO(serviceHelper, baseline, componentDTO);
			baselineDTOs.add(baselineDTO);
		}
		sortBaselineDTOs(baselineDTOs, serviceHelper.getClientLocale());
		result.getBaselines().addAll(baselineDTOs);
		return result;
	}

	/**
	 * Used by the baseline sort, which orders baselines by their component's name.
	 */
	static String getComponentName(BaselineDTO baselineDTO) {
		ComponentDTO componentDTO = baselineDTO.getComponentDTO();
		return getComponentName(componentDTO);
	}

	private static String getComponentName(ComponentDTO componentDTO) {
		return componentDTO.getComponent().getName();
	}

	/**
	 * Order is by the component's name, not the baseline's own name.
	 */
	public static void sortBaselineDTOs(List<BaselineDTO> baselineDTOs, Locale locale) {
		final Collator collator = Collator.getInstance(locale);
        Collections.sort(baselineDTOs, new Comparator<BaselineDTO>(){
        	public int compare(BaselineDTO b1, BaselineDTO b2) {
        		return collator.compare(getComponentName(b1), getComponentName(b2));
        	}});
	}

	public static void sortComponentDTOs(List<ComponentDTO> componentDTOs, Locale locale) {
		final Collator collator = Collator.getInstance(locale);
        Collections.sort(componentDTOs, new Comparator<ComponentDTO>(){
        	public int compare(ComponentDTO c1, ComponentDTO c2) {
        		return collator.compare(getComponentName(c1), getComponentName(c2));
        	}});
	}

	/**
	 * A null or empty workspace id, or a workspace that is not found, yields a change set DTO
	 * without a workspace. The change set id must be a UUID string.
	 */
	public static ChangeSetPlusDTO getChangeSetPlus0(IScmRestService.ParmsGetChangeSet parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		IRepositoryItemService itemService = serviceHelper.getRepoItemService();
		IWorkspace workspace = null;
        String workspaceItemId = parms.workspaceItemId;
		if (workspaceItemId != null && workspaceItemId.length() > 0) {
			IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)
				IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemId), null);

			try {
				// grab the workspace
				workspace = (IWorkspace)itemService.fetchItem(workspaceHandle, null);
			} catch (ItemNotFoundException e) {
				// not found: the change set is returned without a workspace
				workspace = null;
			}
		}
		
		IChangeSetHandle changeSetHandle = 
			(IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		
		return getChangeSetPlusDTO(serviceHelper, workspace, changeSetHandle);
	}

	/**
	 * Builds one change set with component fetching on and no history entries, so dateAdded and
	 * addedBy stay unset.
	 */
	private static ChangeSetPlusDTO getChangeSetPlusDTO(
			ServiceHelperForScm serviceHelper, IWorkspace workspace,
			IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		ChangeSetPlusDTO result = getChangeSetPlusDTOs(Collections.singletonList(changeSetHandle), null, true, serviceHelper).get(0);
		
		// attach the workspace when known
		if (workspace != null) {
			result.getChangeSetDTO().setWorkspace(workspace);
		}
		return result;
	}

	/**
	 * Resolves the change set and its context from a baseline path or a ChangeSetProxy, then
	 * builds its DTO. It adds totals for all changes and for changes the caller cannot read. For a
	 * baseline path, only the "changeSetId" form sets a change set, and the workspace is then
	 * null.
	 */
	public static IScmRestService2.ChangeSetPlusDTOAndChangeSet getChangeSetPlus0(IScmRestService2.ParmsGetChangeSetPlus parms, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		final IChangeSet cs;
		IWorkspace ws;
		final ContextDTO ctx;
		final IContextHandle contextHandle;
		if (parms.changeSetPath.startsWith(BASELINE_PATH_TOKEN)) {
			final BaselinePathInfo pathInfo = extractBaselineInformationFromPath(parms.changeSetPath, serviceHelper);
			cs = pathInfo.changeSet;
			ctx = pathInfo.context;
			contextHandle = pathInfo.bl;
			ws = null;
		} else {
			// look up the ChangeSetProxy
			JazzProxy proxy = JazzProxy.lookup(parms.changeSetPath, serviceHelper);
			if (proxy == null || !(proxy instanceof ChangeSetProxy)) {
				throw new ItemNotFoundException(NLS.bind("Could not resolve {0} to a changeSet",parms.changeSetPath));
			}
			ChangeSetProxy changeSetProxy = (ChangeSetProxy)proxy;
			cs = changeSetProxy.getChangeSet();
			ws = changeSetProxy.getWs();
			ctx = computeChangeSetContext(changeSetProxy.getContext());
			contextHandle = changeSetProxy.getContextHandle();
		}
		final IScmRestService2.ChangeSetPlusDTOAndChangeSet result = new IScmRestService2.ChangeSetPlusDTOAndChangeSet();
		result.changeSet = cs;
        result.changeSetPlusDTO = getChangeSetPlusDTO(serviceHelper, ws, cs);
        result.contextHandle = contextHandle;
        result.changeSetPlusDTO.setTotalChanges(result.changeSet.changes().size());
        result.changeSetPlusDTO.setContext(ctx);

        // Count the changes that the requesting user can't see

        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(serviceHelper.getServerItemProvider());
        // versionables[i] is the item of change i, so the validator's boolean array lines up with
        // the change list.
        final IVersionableHandle[] versionables = new IVersionableHandle[result.changeSet.changes().size()];

        for (int i = 0; i < result.changeSet.changes().size(); i++){
            final IChange change = (IChange) result.changeSet.changes().get(i);
            versionables[i] = change.item();
        }

        final boolean[] accessible = validator.validateVersionables(result.changeSet.getComponent(), versionables);
        long count = 0;
        // For example, results true, false, true, false give 2 inaccessible changes.
        for (int i = 0; i < accessible.length; i++){
            final boolean isAccessible = accessible[i];
            if (!isAccessible){
                count++;
            }
        }
        result.changeSetPlusDTO.setTotalInaccessibleChanges(count);
        return result;
	}
	
	/**
	 * Builds the context by proxy kind: a workspace takes its stream flag from the workspace,
	 * while a snapshot or baseline is never a stream. Any other kind gives null.
	 */
	private static ContextDTO computeChangeSetContext (JazzProxy context) {
		ContextDTO result = null;
		if (context instanceof WorkspaceProxy) {
			IWorkspace workspace = ((WorkspaceProxy)context).getWs();
			result = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
			result.setItemId(workspace.getItemId());
			result.setItemType(IScmRestItemTypeConstants.TYPE_WORKSPACE);
			result.setName(workspace.getName());
			result.setIsStream(workspace.isStream());
		} else if (context instanceof SnapshotProxy) {
			IBaselineSet snapshot = ((SnapshotProxy)context).getBaselineSet();
			result = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
			result.setItemId(snapshot.getItemId());
			result.setItemType(IScmRestItemTypeConstants.TYPE_BASELINE_SET);
			result.setName(snapshot.getName());
			result.setIsStream(false);
		} else if (context instanceof BaselineProxy) {
			IBaseline bl = ((BaselineProxy)context).getBaseline();
			result = ScmRest2DtoFactory.eINSTANCE.createContextDTO();
			result.setItemId(bl.getItemId());
			result.setItemType(IScmRestItemTypeConstants.TYPE_BASELINE);
			result.setName(bl.getName());
			result.setIsStream(false);
		}
		return result;
	}

	
	/**
	 * Unlike refresh, a null result entry is returned as is.
	 */
	public static WorkspaceRefreshResult getWorkspaceRefreshResult(IWorkspaceHandle ws,
			IScmService scmService) throws TeamRepositoryException {
        WorkspaceRefreshParameter parm = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
        parm.setWorkspace(ws);
        return scmService.refreshWorkspaces(new WorkspaceRefreshParameter[] {parm}, null)[0];
	}

	public static PropertyResult getCollection0(String uri,
			PropertyRequest request, AbstractScmService serviceContext) {
		return null;
	}

	public static ComponentOwner getComponentOwnerRecord(
			final IComponentHandle componentHandle,
			final ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		AbstractScmService scmService = (AbstractScmService)serviceHelper.abstractScmService();
		// The owner lookup and the fetch of the owner record run inside one runInTransaction call,
		// and the runnable's result is cast to ComponentOwner.
		return (ComponentOwner)scmService.runInTransaction(true, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle,
						serviceHelper.getQueryService(),
						serviceHelper.getComponentMetadataProviderManagerService(),
						serviceHelper.getInternalTransactionService(),
						serviceHelper.getTransactionService()
						);
		        return (ComponentOwner)serviceHelper.getRepoItemService().fetchItem(ownerRecordHandle, IRepositoryItemService.COMPLETE);
			}});
	}

    /**
     * The versionable handle uses the generic versionable EClass with no state id. A
     * ServerItemProvider is assembled from the helper's services for
     * ChangeSetStatesUtil.getChangeNodes.
     */
    public static ArrayList<? extends IChangeNode> getChangeSetCheckinHistory(
            ServiceHelperForScm helper, String changeSetId, String versionableId) throws TeamRepositoryException {
        IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetId), null);
        IVersionableHandle versionableHandle = SCMItemUtil.createVersionableHandle(
                ScmPackage.eINSTANCE.getVersionable(), UUID.valueOf(versionableId), null);

        ServerItemProvider provider = new ServerItemProvider(
                helper.abstractScmService(),
                helper.getScmService(),
                helper.getRepoItemService(),
                helper.getQueryService(),
                helper.getScmQueryService(),
                helper.getTransactionService(),
                helper.getRequestRepositoryURL(),
                helper.getAuthenticatedContributor());
        return ChangeSetStatesUtil.getChangeNodes(changeSetHandle, versionableHandle, provider, null);
    }

    /**
     * Maps each node to its list index; the capacity of size*4/3 lets the entries fit under
     * HashMap's default 0.75 load factor. The loop runs from the end to the start, so when a node
     * occurs twice the lower index wins: [A, B, A] maps A to 0 and B to 1.
     */
    public static HashMap<IChangeNode, Integer> createChangeNodeIdMap(
            ArrayList<? extends IChangeNode> nodes) {
        HashMap<IChangeNode, Integer> result = new HashMap<IChangeNode, Integer>(nodes.size()*4/3);
        for (int i = nodes.size(); i != 0; ) {
            --i;
            result.put(nodes.get(i), i);
        }
        return result;
    }

    /**
     * A node missing from the map throws IllegalStateException, so the map must be built from a
     * list that holds every predecessor and successor.
     */
    public static  Integer getChangeNodeId(IChangeNode n, HashMap<IChangeNode, Integer> idMap) {
       Integer id = idMap.get(n);
       if (id == null) throw new IllegalStateException();
       return id;
    }

    /**
     * Node references in predecessors and successors are replaced by ids from idMap, so the graph
     * is expressed as indices into the node list. The node type is stored as its enum ordinal.
     */
    public static CheckInStateDTO createCheckInStateDTO(IChangeNode node, HashMap<IChangeNode, Integer> idMap) throws TeamRepositoryException  {
        CheckInStateDTO dto = ScmRest2DtoFactory.eINSTANCE.createCheckInStateDTO();
        dto.setState(node.getState());
        dto.setDate(new Timestamp(node.getDate().getTime()));
        dto.setComment(node.getComment());
        dto.setType(node.getType().ordinal());
        List predecessors = dto.getPredecessors();
        for (IChangeNode pred: node.getPredecessors()) {
            predecessors.add(getChangeNodeId(pred, idMap));
        }
        List successors = dto.getSuccessors();
        for (IChangeNode succ: node.getSuccessors()) {
            successors.add(getChangeNodeId(succ, idMap));
        }
        return dto;        
    }
	
}
