/*
 * Runs a baseline search and turns the matching baselines into a BaselineSearchResultDTO. The
 * criteria come either from REST parameters, which convert translates, or from an
 * IBaselineSearchCriteria supplied by the caller. getQueryResult overrides the superclass hook and
 * passes the criteria and the size limit to the SCM query service's findBaselines. run takes the
 * inherited matches, copies their timestamps and builds one baseline DTO per match, with a
 * per-operation cache so a component shared by many baselines has its owner fetched once.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class RestBaselineSearchOperation extends GenericRestSearchOperation {

    /**
     * Set only by the parms constructor; the other two constructors leave it null and set criteria
     * instead.
     */
    private final IScmRestService2.ParmsSearchBaselines parms;
    private final IBaselineSearchCriteria criteria;
    /**
     * Keyed by component item id and kept for the life of this operation, so nothing is shared
     * between searches.
     */
    private Map<UUID,ComponentDTO> compDTOCache = new HashMap<UUID, ComponentDTO>(); // simple cache for when the component is the same over many baselines

    public RestBaselineSearchOperation(ServiceHelperForScm serviceHelper, IScmRestService2.ParmsSearchBaselines parms) {
        // parms.maxResultSize becomes the superclass size limit, which getQueryResult uses as
        // maxSize.
        super(serviceHelper, parms.maxResultSize);
        this.parms = parms;
        this.criteria = null;
    }

    public RestBaselineSearchOperation(final ServiceHelperForScm serviceHelper, final IBaselineSearchCriteria criteria, int requestedMaxSize) {
        super(serviceHelper, requestedMaxSize);
        this.parms = null;
        this.criteria = criteria;
    }


    /**
     * Wraps the service and locale in a new ServiceHelperForScm, so the service lookups this
     * operation makes are cached in that helper.
     */
    public RestBaselineSearchOperation(final AbstractScmService service, final Locale locale, final IBaselineSearchCriteria criteria, int requestedMaxSize) {
        super(new ServiceHelperForScm(service, locale), requestedMaxSize);
        this.parms = null;
        this.criteria = criteria;
    }



    @Override
    public BaselineSearchResultDTO run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        SearchResults resultItems = getMatches();
        return convertToBaselineSearchResult(resultItems);
    }

    private BaselineSearchResultDTO convertToBaselineSearchResult(SearchResults resultItems) throws TeamRepositoryException {
        BaselineSearchResultDTO result = ScmRest2DtoFactory.eINSTANCE.createBaselineSearchResultDTO();
        // The first and last timestamps of the match set are copied unchanged into the result.
        result.setFirstTimestamp(resultItems.firstTimestamp);
        result.setLastTimestamp(resultItems.lastTimestamp);

        for (IItem item: resultItems.matchingItems) {
            // Every matching item is cast to IBaseline, so the query must yield only baselines.
            IBaseline baseline = (IBaseline) item;

            IComponentHandle componentHandle = baseline.getComponent();
            ComponentDTO compDTO = getComponentDTO(componentHandle);

            result.getBaselines().add(RestServiceUtil.createBaselineDTO(serviceHelper, baseline, compDTO));
        }
        return result;
    }

    /**
     * get the DTO, either from the local cache -or- generate the DTO, and cache it for later (if the component is
     * used in a collection of baselines, we avoid fetching the Component Owner many times...)
     */
    private ComponentDTO getComponentDTO(IComponentHandle componentHandle) throws TeamRepositoryException {
        // On a cache hit, the owner-record lookup and both item fetches below are skipped.
        UUID componentItemId = componentHandle.getItemId();
        ComponentDTO compDTO = compDTOCache.get(componentItemId);
        if (compDTO != null) {
            // The cached DTO is never handed out directly; each caller gets its own EMF copy, so
            // edits made while building one baseline DTO do not leak into later baselines.
            return (ComponentDTO) EcoreUtil.copy((EObject) compDTO);
        }
        ComponentOwnerHandle componentOwnerHandle = serviceHelper.getScmService().getComponentOwnerRecord((ComponentHandle)componentHandle);
        // The owner is fetched with IRepositoryItemService.COMPLETE, while the component on the
        // next line is fetched with a null profile.
        ComponentOwner componentOwner = (ComponentOwner) serviceHelper.getRepoItemService().fetchItem(componentOwnerHandle, IRepositoryItemService.COMPLETE);
        IComponent component = (IComponent) serviceHelper.getRepoItemService().fetchItem(componentHandle, null);
        compDTO = RestServiceUtil.createComponentDTO(serviceHelper.getRepoItemService(), component, componentOwner);

        compDTOCache.put(componentItemId, compDTO);
        // return a copy so the caller can update the value w/o contaminating the cache
        return (ComponentDTO) EcoreUtil.copy((EObject) compDTO);
    }

    private IBaselineSearchCriteria convert() {
        IBaselineSearchCriteria crit = IBaselineSearchCriteria.FACTORY.newInstance();

        // parms.componentId is required: it is parsed with UUID.valueOf and set as the required
        // component, so every converted search is limited to one component.
        IComponentHandle compHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentId), null);
        crit.setComponentRequired(compHandle);

        // The three name kinds are tested independently with exact string matches. A kind other
        // than "partial ignorecase", "partial" or "exact" leaves the name unfiltered.
        if (parms.baselineName != null) {
            if (parms.baselineNameKind.equals("partial ignorecase")) {
                crit.setPartialNameIgnoreCase(parms.baselineName);
            }
            if (parms.baselineNameKind.equals("partial")) {
                crit.setPartialName(parms.baselineName);
            }
            if (parms.baselineNameKind.equals("exact")) {
                crit.setExactName(parms.baselineName);
            }
        }
        // Each creator id becomes a contributor handle in the optional creator filter; a null
        // array adds no creator filter.
        if (parms.creatorItemItemId != null) {
            for (int i = 0; i < parms.creatorItemItemId.length; i++) {
                IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.creatorItemItemId[i]), null);
                crit.getFilterByCreatorOptional().add(handle);
            }
        }

        // Times are milliseconds since the epoch, and zero or a negative value means no bound. For
        // example, modifiedAfter 0 with modifiedBefore 1000 sets only an upper bound, one second
        // past the epoch.
        if (parms.modifiedAfter > 0) {
            crit.setModifiedAfterOptional(new Date(parms.modifiedAfter));
        }
        if (parms.modifiedBefore > 0) {
            crit.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
        }
        return crit;
    }


    @Override
    protected ItemQueryResult getQueryResult() throws TeamRepositoryException {
        // Criteria supplied by the caller take precedence; otherwise the REST parms are converted
        // again on each call.
        IBaselineSearchCriteria crit = (criteria != null) ? criteria : convert();
        IScmQueryService querySvc = serviceHelper.getScmQueryService();

        // maxSize is the limit given to the superclass constructor, and the third argument to
        // findBaselines is passed as null.
        return querySvc.findBaselines(crit, maxSize, null);
    }

}
