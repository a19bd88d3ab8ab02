/*
 * Searches the repository for components and returns them as a REST result DTO. The criteria
 * either come ready-made from the second constructor or are built by convert from the REST
 * parameters given to the first. getQueryResult passes them with the size limit to the SCM query
 * service's findComponents. run takes the base class's matches and turns each component, together
 * with its fetched owner, into a DTO.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.util.Date;
import java.util.Locale;

public class RestComponentSearchOperation extends GenericRestSearchOperation
{
	/**
	 * Request parameters; null when criteria were passed in directly.
	 */
	private final IScmRestService2.ParmsSearchComponents parms;
	/**
	 * Prebuilt criteria; null under the parms constructor, in which case getQueryResult rebuilds
	 * them from parms on every call.
	 */
	private final IComponentSearchCriteria criteria;

	public RestComponentSearchOperation(ServiceHelperForScm serviceHelper, IScmRestService2.ParmsSearchComponents parms)
	{
		super(serviceHelper, parms.maxResultSize);
		this.parms = parms;
		this.criteria = null;
	}

	public RestComponentSearchOperation(AbstractScmService service, Locale clientLocale, IComponentSearchCriteria criteria,
			int requestedMaxSize)
	{
		super(new ServiceHelperForScm(service, clientLocale), requestedMaxSize);
		this.parms = null;
		this.criteria = criteria;
	}

	@Override
	protected ItemQueryResult getQueryResult() throws TeamRepositoryException
	{
		// Prefers the caller's criteria; otherwise convert reads parms, so one of the two
		// constructors' fields is always set.
		IComponentSearchCriteria criteria = this.criteria != null ? this.criteria : convert();
		IScmQueryService querySvc = serviceHelper.getScmQueryService();

		// maxSize is whatever was handed to the base constructor: parms.maxResultSize or
		// requestedMaxSize.
		return querySvc.findComponents(criteria, maxSize, null);
	}

	@Override
	public ComponentSearchResultDTO run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		SearchResults resultItems = getMatches();
		return convertToComponentSearchResult(resultItems);
	}

	private ComponentSearchResultDTO convertToComponentSearchResult(SearchResults searchResultItems) throws TeamRepositoryException
	{
		ComponentSearchResultDTO result = ScmRest2DtoFactory.eINSTANCE.createComponentSearchResultDTO();

		result.setFirstTimestamp(searchResultItems.firstTimestamp);
		result.setLastTimestamp(searchResultItems.lastTimestamp);
		IRepositoryItemService repo = serviceHelper.getRepoItemService();
		// Each match is cast to IComponent, so the query must yield only components; every
		// component costs an owner-record lookup plus a complete fetch of the owner item, and DTOs
		// are added in match order.
		for (IItem item : searchResultItems.matchingItems)
		{
			IComponent comp = (IComponent) item;
			ComponentOwnerHandle ownerHandle = serviceHelper.getScmService().getComponentOwnerRecord(
					(ComponentHandle) comp);
			ComponentOwner owner = (ComponentOwner) serviceHelper.getRepoItemService().fetchItem(ownerHandle,
					IRepositoryItemService.COMPLETE);
			result.getComponents().add(RestServiceUtil.createComponentDTO(repo, comp, owner));
		}
		return result;
	}

	private IComponentSearchCriteria convert() throws TeamRepositoryException
	{
		IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY.newInstance();
		if (parms.componentName != null)
		{
			// The kind checks are exact, case-sensitive string comparisons, so a kind such as
			// "Partial" adds no name filter at all.
			if (parms.componentNameKind.equals("partial ignorecase"))
				criteria.setPartialNameIgnoreCase(parms.componentName);
			if (parms.componentNameKind.equals("partial"))
				criteria.setPartialName(parms.componentName);
			if (parms.componentNameKind.equals("exact"))
				criteria.setExactName(parms.componentName);
		}
		if (parms.ownerItemItemId != null)
		{
			// ownerItemType and ownerItemTypeNamespace are read at the same index as
			// ownerItemItemId, so they must be at least as long; each triple becomes one owner
			// handle added to the owner filter.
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
		// Values are milliseconds since the epoch and only positive ones set a bound:
		// modifiedAfter 0 leaves the lower end open, while 1000 sets it to one second after the
		// epoch.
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

}
