/*
 * Searches for snapshots, stored as baseline sets, and returns them as a REST result DTO. The
 * criteria are either given to the second constructor or built by convert from the REST parameters
 * given to the first. getQueryResult passes them with the size limit to findBaselineSets. run
 * converts the base class's matches one by one through createSnapshotDTO.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotSearchResultDTO;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.util.Date;
import java.util.Locale;

public class RestSnapshotSearchOperation extends GenericRestSearchOperation
{
	/**
	 * Request parameters; null when criteria were supplied directly.
	 */
	private IScmRestService2.ParmsSearchBaselineSets parms;
	/**
	 * Prebuilt criteria; null under the parms constructor.
	 */
	private final IBaselineSetSearchCriteria criteria;

	public RestSnapshotSearchOperation(ServiceHelperForScm serviceHelper, IScmRestService2.ParmsSearchBaselineSets parms)
	{
		super(serviceHelper, parms.maxResultSize);
		this.parms = parms;
		this.criteria = null;
	}

	public RestSnapshotSearchOperation(AbstractScmService service, Locale clientLocale, IBaselineSetSearchCriteria criteria,
			int maxResultSize)
	{
		super(new ServiceHelperForScm(service, clientLocale), maxResultSize);
		this.parms = null;
		this.criteria = criteria;
	}

	private SnapshotSearchResultDTO convertToSnapshotSearchResult(SearchResults resultItems) throws TeamRepositoryException
	{
		SnapshotSearchResultDTO result = ScmRest2DtoFactory.eINSTANCE.createSnapshotSearchResultDTO();

		// The first and last timestamps of the search pass through unchanged.
		result.setFirstTimestamp(resultItems.firstTimestamp);
		result.setLastTimestamp(resultItems.lastTimestamp);
		for (IItem item : resultItems.matchingItems)
		{
			// The cast assumes the query returns only baseline sets; snapshot DTOs are added in
			// match order.
			IBaselineSet snapshot = (IBaselineSet) item;
			result.getSnapshots().add(RestServiceUtil.createSnapshotDTO(serviceHelper, snapshot));
		}
		return result;
	}

	private IBaselineSetSearchCriteria convert()
	{
		IBaselineSetSearchCriteria criteria = IBaselineSetSearchCriteria.FACTORY.newInstance();
		// The ID is parsed by UUID.valueOf and wrapped in a handle that is never fetched here, so
		// whether the workspace exists is left to the query.
		if (parms.workspaceItemId != null)
		{
			criteria.setOwnerWorkspaceOptional((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.workspaceItemId), null));
		}
		if (parms.baselineSetName != null)
		{
			// Exact, case-sensitive kind comparisons; a kind other than the three listed adds no
			// name filter.
			if (parms.baselineSetNameKind.equals("partial ignorecase"))
				criteria.setPartialNameIgnoreCase(parms.baselineSetName);
			if (parms.baselineSetNameKind.equals("partial"))
				criteria.setPartialName(parms.baselineSetName);
			if (parms.baselineSetNameKind.equals("exact"))
				criteria.setExactName(parms.baselineSetName);
		}
		// Only one process area is accepted, unlike the owner list of the other searches; its item
		// type is resolved from the given type name and namespace before the handle is built.
		if (parms.processAreaItemItemId != null)
		{
			IItemType itemType = ItemUtil.itemTypeFor(parms.processAreaItemType, parms.processAreaItemTypeNamespace);
			IProcessAreaHandle h = (IProcessAreaHandle) itemType.createItemHandle(
					UUID.valueOf(parms.processAreaItemItemId), null);
			criteria.setProcessArea(h);
		}

		// Zero or negative millisecond values leave the bound open; for example, modifiedBefore 0
		// puts no upper limit on modification time.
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

	@Override
	protected ItemQueryResult getQueryResult() throws TeamRepositoryException
	{
		// Uses supplied criteria if present, otherwise rebuilds them from parms on each call.
		IBaselineSetSearchCriteria criteria = this.criteria != null ? this.criteria : convert();
		IScmQueryService querySvc = serviceHelper.getScmQueryService();

		return querySvc.findBaselineSets(criteria, maxSize, null);
	}

	@Override
	public SnapshotSearchResultDTO run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		SearchResults resultItems = getMatches();
		return convertToSnapshotSearchResult(resultItems);
	}

}
