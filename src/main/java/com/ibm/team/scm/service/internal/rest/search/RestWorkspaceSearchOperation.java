/*
 * Searches for workspaces and streams and returns them as a REST result DTO. The criteria either
 * arrive through the second constructor or are built by convert from REST parameters covering
 * kind, owner and workspace names, owner items, read scopes, flow target and modification dates.
 * getQueryResult sends them with the size limit to findWorkspaces. run converts the base class's
 * matches with a static helper that needs only the service helper.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceSearchResultDTO;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.util.Date;
import java.util.Locale;

public class RestWorkspaceSearchOperation extends GenericRestSearchOperation
{
	private final IScmRestService2.ParmsSearchWorkspaces parms;
	/**
	 * Left null by the parms constructor, which makes getQueryResult derive criteria from parms on
	 * each call.
	 */
	private IWorkspaceSearchCriteria criteria;

	public RestWorkspaceSearchOperation(ServiceHelperForScm serviceHelper, IScmRestService2.ParmsSearchWorkspaces parms)
	{
		super(serviceHelper, parms.maxResultSize);
		this.parms = parms;
	}

	public RestWorkspaceSearchOperation(AbstractScmService service, Locale clientLocale, IWorkspaceSearchCriteria criteria, int requestedMaxSize)
	{
		super(new ServiceHelperForScm(service, clientLocale), requestedMaxSize);
		this.parms = null;
		this.criteria = criteria;
	}

	@Override
	public WorkspaceSearchResultDTO run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Passes the inherited service helper explicitly because the converter is static.
		SearchResults resultItems = getMatches();
		return convertToWorkspaceSearchResult(serviceHelper, resultItems);
	}

	@Override
	protected ItemQueryResult getQueryResult() throws TeamRepositoryException
	{
		IWorkspaceSearchCriteria criteria = this.criteria != null ? this.criteria : convert();
		IScmQueryService querySvc = serviceHelper.getScmQueryService();

		return querySvc.findWorkspaces(criteria, maxSize, null);
	}

	private IWorkspaceSearchCriteria convert() throws TeamRepositoryException
	{
		IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
		// kind: 1 = streams, 2 = workspaces, 3 = both
		if (parms.workspaceKind == null)
			criteria.setKind(3);
		else if (parms.workspaceKind.equals("both"))
			criteria.setKind(3);
		else if (parms.workspaceKind.equals("streams"))
			criteria.setKind(1);
		else if (parms.workspaceKind.equals("workspaces"))
			criteria.setKind(2);
		if (parms.ownerName != null)
		{
			// Owner-name and workspace-name filters each pick their setter by exact string match
			// on their own kind; an unrecognised kind adds nothing for that name.
			if (parms.ownerNameKind.equals("partial ignorecase"))
				criteria.setPartialOwnerNameIgnoreCase(parms.ownerName);
			if (parms.ownerNameKind.equals("partial"))
				criteria.setPartialOwnerName(parms.ownerName);
			if (parms.ownerNameKind.equals("exact"))
				criteria.setExactOwnerName(parms.ownerName);
		}
		if (parms.workspaceName != null)
		{
			if (parms.workspaceNameKind.equals("partial ignorecase"))
				criteria.setPartialNameIgnoreCase(parms.workspaceName);
			if (parms.workspaceNameKind.equals("partial"))
				criteria.setPartialName(parms.workspaceName);
			if (parms.workspaceNameKind.equals("exact"))
				criteria.setExactName(parms.workspaceName);
		}
		// Asks the query to combine the owner-name and workspace-name filters as a union; the flag
		// is only ever set, never cleared.
		if (parms.unionOwnerAndWorkspaceName)
		{
			criteria.setRequireNameFilterUnion(true);
		}
		if (parms.ownerItemItemId != null)
		{
			// The type and namespace arrays are indexed in step with the item-ID array, so they
			// must be at least as long; each index yields one owner handle.
			for (int i = 0; i < parms.ownerItemItemId.length; i++)
			{
				IItemType itemType = ItemUtil.itemTypeFor(parms.ownerItemType[i], parms.ownerItemTypeNamespace[i]);
				IAuditableHandle h = (IAuditableHandle) itemType.createItemHandle(UUID.valueOf(parms.ownerItemItemId[i]), null);
				criteria.getFilterByOwnerOptional().add(h);
			}
		}
		if (parms.readScopeType != null)
		{
			criteria.getFilterByReadScopeOptional().addAll(
					SearchRestUtil.getReadScopes(parms.readScopeType, parms.readScopeContextId, serviceHelper));
		}
		// The flow filter names a workspace by ID only; its handle is created without fetching it.
		if (parms.flowFilterItemId != null)
		{
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.flowFilterItemId), null);
			// flow type: 1 = accept, 2 = deliver
			int flowType = 0;
			// The comparison is case-sensitive, so "accept" or any other value leaves flowType 0,
			// which is still passed to setFlowFilter.
			if (parms.flowType.equals("ACCEPT"))
				flowType = 1;
			else if (parms.flowType.equals("DELIVER"))
				flowType = 2;
			criteria.setFlowFilter(ws, flowType);
		}
		// Millisecond timestamps; only positive values set a bound, so 0 means no limit on that
		// side.
		if (parms.modifiedAfter > 0)
		{
			criteria.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}
		if (parms.modifiedBefore > 0)
		{
			criteria.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}
		return criteria;
	}

	private static WorkspaceSearchResultDTO convertToWorkspaceSearchResult(ServiceHelperForScm serviceHelper,
			SearchResults searchResultItems) throws ItemNotFoundException, TeamRepositoryException
	{
		WorkspaceSearchResultDTO result = ScmRest2DtoFactory.eINSTANCE.createWorkspaceSearchResultDTO();

		result.setFirstTimestamp(searchResultItems.firstTimestamp);
		result.setLastTimestamp(searchResultItems.lastTimestamp);
		// Every match is cast to IWorkspace, which covers streams as well, and DTOs are added in
		// match order.
		for (IItem item : searchResultItems.matchingItems)
		{
			result.getWorkspaces().add(RestServiceUtil.createWorkspaceDTO((IWorkspace) item, serviceHelper));
		}
		return result;
	}
}
