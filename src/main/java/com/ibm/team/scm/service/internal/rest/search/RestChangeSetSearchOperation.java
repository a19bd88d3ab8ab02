/*
 * Runs a change-set search for the SCM REST layer. Criteria either arrive ready-made from a
 * service caller or are built by convert from the REST request parameters. The query service
 * returns matching change-set handles, and run turns the inherited getMatches result into a DTO
 * that holds one change-set DTO per match. Each constructor sets exactly one of parms and criteria
 * and leaves the other null, and getQueryResult relies on that to choose its source.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A search operation for change sets.
 */
public class RestChangeSetSearchOperation extends GenericRestSearchOperation
{
	/**
	 * Request parameters from the REST entry point; null when the operation was built from ready
	 * criteria.
	 */
	private final IScmRestService2.ParmsSearchChangeSets parms;
	/**
	 * Criteria supplied directly by a service caller; null when they must be derived from parms.
	 */
	private final IChangeSetSearchCriteria criteria;

	/**
	 * REST path: the result limit is taken from the request's maxResultSize.
	 */
	public RestChangeSetSearchOperation(ServiceHelperForScm serviceHelper, IScmRestService2.ParmsSearchChangeSets parms)
	{
		super(serviceHelper, parms.maxResultSize);
		this.parms = parms;
		this.criteria = null;
	}

	/**
	 * Service path: wraps the service and client locale in a new helper, so no helper is shared
	 * with other operations.
	 */
	public RestChangeSetSearchOperation(AbstractScmService service, Locale clientLocale, IChangeSetSearchCriteria criteria,
			int requestMaxSize)
	{
		super(new ServiceHelperForScm(service, clientLocale), requestMaxSize);
		this.parms = null;
		this.criteria = criteria;
	}

	/**
	 * Copies the matches into an array and asks RestServiceUtil for extended change-set DTOs. Only
	 * the plain change-set DTO inside each one is kept, in the order returned. No first or last
	 * timestamp is set on this result.
	 */
	private ChangeSetSearchResultDTO convertToSearchResult(SearchResults resultItems, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException
	{
		ChangeSetSearchResultDTO result = ScmRest2DtoFactory.eINSTANCE.createChangeSetSearchResultDTO();

		List<IItem> matchingItems = resultItems.matchingItems;
		IItem[] fetchedChangeSets = matchingItems.toArray(new IItem[matchingItems.size()]);
		List<ChangeSetPlusDTO> changeSetPlusDTOs = RestServiceUtil.getChangeSetPlusDTOs(fetchedChangeSets, null, true, serviceHelper);
		for (ChangeSetPlusDTO cspDto : changeSetPlusDTOs)
		{
			result.getChangeSet().add(cspDto.getChangeSetDTO());
		}
		return result;
	}

	/**
	 * Each request field adds a filter only when present. A null id, a change kind of 0, or a time
	 * of 0 or less leaves the criteria unrestricted on that field. Id strings are parsed with
	 * UUID.valueOf and wrapped in handles created without a state id.
	 */
	private IChangeSetSearchCriteria convert()
	{
		IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();

		if (parms.workspaceOrStreamItemId != null)
		{
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceOrStreamItemId), null);
			criteria.setContext(ws);
		}
		if (parms.componentItemId != null)
		{
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			criteria.setComponent(comp);
		}
		if (parms.authorId != null)
		{
			IContributorHandle contrib = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.authorId),
					null);
			criteria.setAuthor(contrib);
		}
		if (parms.suspendedByContributorId != null)
		{
			IContributorHandle contrib = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.suspendedByContributorId), null);
			criteria.setSuspendedBy(contrib);
		}
		if (parms.itemItemId != null)
		{
			// The versionable's item type is resolved from the request's type name and namespace,
			// because the id alone does not give the concrete type to create a handle for.
			IItemType itemType = ItemUtil.itemTypeFor(parms.itemType, parms.itemTypeNamespace);
			IVersionableHandle vh = (IVersionableHandle) itemType.createItemHandle(UUID.valueOf(parms.itemItemId), null);
			criteria.setItem(vh);
		}
		if (parms.changeKind != 0)
		{
			criteria.setChangeType(parms.changeKind);
		}
		if (parms.filenamePrefix != null)
		{
			criteria.setName(parms.filenamePrefix);
		}
		// Times are epoch milliseconds. For example, modifiedAfter 5000 becomes a Timestamp five
		// seconds after the epoch, while 0 means the bound was not requested.
		if (parms.modifiedAfter > 0)
		{
			criteria.setModifiedAfter(new Timestamp(parms.modifiedAfter));
		}
		if (parms.modifiedBefore > 0)
		{
			criteria.setModifiedBefore(new Timestamp(parms.modifiedBefore));
		}
		if (parms.portId != null)
		{
			criteria.setSourceId(UUID.valueOf(parms.portId));
		}
		return criteria;
	}

	@Override
	protected ItemQueryResult getQueryResult() throws TeamRepositoryException
	{
		// Ready criteria win; otherwise they are rebuilt from parms on every call.
		IChangeSetSearchCriteria criteria = this.criteria != null ? this.criteria : convert();
		IScmQueryService querySvc = serviceHelper.getScmQueryService();

		// findChangeSets returns a plain handle array, so it is wrapped in an ItemQueryResult
		// below to fit this method's return type.
		IChangeSetHandle[] results = querySvc.findChangeSets(criteria, maxSize, null, null);

		ItemQueryResult iqr = ScmDtoFactory.eINSTANCE.createItemQueryResult();
		iqr.getItemHandles().addAll(Arrays.asList(results));
		return iqr;
	}

	@Override
	public ChangeSetSearchResultDTO run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Gathers the matches through the inherited getMatches, then converts them; the monitor
		// argument is not used here.
		SearchResults resultItems = getMatches();
		return convertToSearchResult(resultItems, serviceHelper);
	}

}
