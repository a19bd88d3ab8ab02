/*
 * Answers server-side searches over SCM items: baseline sets, baselines, components, workspaces
 * and streams, change sets, flows between workspaces, component owners and visibility, and locks.
 * Public entry points reject bad arguments up front by wrapping an IllegalArgumentException in a
 * TeamRepositoryException, often assert a read-access license, and then run their work through
 * runInTransaction with an anonymous runnable that receives the ScmTransactionContext. Criteria
 * objects are turned into IGenericQueryNode trees and handed to query handlers, which return a
 * predicate plus an ordered parameter list. Result streams are read in batches, filtered through a
 * read-access validator and capped, with a last timestamp recorded when more results may remain.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseManagedItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.FlowFlags;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.BaselineSearchCriteria;
import com.ibm.team.scm.common.internal.dto.BaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ChangeSetFlowReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ComponentSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.DateRange;
import com.ibm.team.scm.common.internal.dto.FlowFilter;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.LockSearchCriteria;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.NameFilter;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.WorkspaceEnum;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.common.internal.query.BaseSuspendedQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphNodeCache;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Extends AbstractScmService for transactions, license checks, services and configuration, and
 * implements IScmQueryService. Apart from the static constant below it declares no fields, so each
 * call depends only on its arguments and the transaction context.
 */
public class ScmQueryService extends AbstractScmService implements IScmQueryService { 

	/**
	 * Rejects a null criteria or a non-positive size before touching the repository, checks the
	 * license, then delegates to searchForBaselineSets inside runInTransaction. The size is
	 * clamped to 512 later, so a caller asking for 1000 gets at most 512 handles plus a last
	 * timestamp to continue from.
	 */
	@Override
	public ItemQueryResult findBaselineSets(final IBaselineSetSearchCriteria criteria, final int maxResultSize,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (ItemQueryResult) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return searchForBaselineSets(rtc, criteria, maxResultSize,
								monitor);
					}
				}, monitor);

	}

	/**
	 * Runs a prebuilt generic query through BaselineSetQueryHandler. It asks the handler for one
	 * more item than requested so it can tell whether more results exist without a second query:
	 * with maxQuerySize 10, eleven returned handles make isDone false, the eleventh is dropped,
	 * and createQueryResult records the tenth item's modified date as the continuation point. No
	 * upper clamp is applied to maxQuerySize here.
	 */
	public ItemQueryResult findBaselineSet2(final IGenericQueryNode nodes,
			final int maxQuerySize, final boolean oldestFirst,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException  {
		if (nodes == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		Assert.isNotNull(nodes);
		return runInTransaction(true,new IScmTransactionContextRunnable<ItemQueryResult>() {
			public ItemQueryResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				// The extra slot is only a probe for whether more results are available; that
				// extra handle is never returned to the caller.
				List<IBaselineSetHandle> result = BaselineSetQueryHandler.executeQuery(nodes, rtc, maxQuerySize +1, oldestFirst, monitor);
				boolean isDone = result.size() <= maxQuerySize; 
				if (!isDone){
					// remove is called with an int, so the index overload is chosen and the last
					// element is removed by position. Working on a copy leaves the handler's list
					// untouched.
					List<IBaselineSetHandle> updateResult = new LinkedList<IBaselineSetHandle>(result);
					updateResult.remove(result.size() -1);
					result = updateResult;
				}
				return createQueryResult(rtc, result, isDone);	
			}
		},monitor);
	}

	/**
	 * Builds an item query over baseline sets, filters it with the predicate generated from the
	 * criteria, orders it by modified date, and streams handles. Handles are buffered into pages
	 * of maxResultSize and each page goes to filterForReadAccess in one call, so unreadable sets
	 * drop out without counting against the cap. The loop ends either when the stream is
	 * exhausted, giving queryDone true, or when a filtered page would overflow the cap, giving
	 * queryDone false and a continuation timestamp.
	 */
	@SuppressWarnings("null")
	protected ItemQueryResult searchForBaselineSets(ScmTransactionContext rtc,
			IBaselineSetSearchCriteria criteria, int maxResultSize,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkValidTransaction(6);
		BaseBaselineSetQueryModel.BaselineSetQueryModel root = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		// Ceiling on one response: a request for 1000 becomes 512, a request for 20 stays 20. The
		// same value also sizes the read-access batches.
		maxResultSize = Math.min(512, maxResultSize);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Returns null when the criteria sets no workspace, process area, date range or name; that
		// null is passed on to generateQuery as the query tree.
		IGenericQueryNode scmQuery = toScmQuery(criteria);

		// The parameter factory is bound to this query so the generated placeholders and
		// queryResult.parameters line up; the parameters are passed to queryItems below in the
		// same order.
		QueryUtils.QueryExpression queryResult = new BaselineSetQueryHandler().generateQuery(
				scmQuery, root, QueryUtils.QueryParameterFactory.FACTORY.newInstance(query),rtc,null);
		query.filter(queryResult.predicate);

		// Ordering by modified date is what makes the last returned item's modified date usable as
		// a continuation point for the next request.
		if (criteria.isOldestFirst()) {
			query.orderByAsc(root.modified());	
		} else {
			query.orderByDsc(root.modified());
		}
		IServerQueryService qsvc = rtc
				.service(IServerQueryService.class);
		List<IBaselineSetHandle> result = new ArrayList<IBaselineSetHandle>(maxResultSize);
		List<IBaselineSetHandle> nextPage = new ArrayList<IBaselineSetHandle>(maxResultSize);
		boolean queryDone = false;
		// The result stream must be released on every exit path, including the break statements
		// below, so it is closed in the finally block.
		IItemQueryResult page = qsvc.queryItems(query, queryResult.parameters.toArray());
		try {
			do {
				boolean hasNext = page.hasNext();
				boolean doFilter;
				if (hasNext) {
					nextPage.add((IBaselineSetHandle)page.nextHandle());
					// A page is filtered only once it is full, so read-access checks run in
					// batches of maxResultSize rather than per item.
					doFilter = nextPage.size() == maxResultSize;
				} // No more results, so filter whatever is left in the page
				else {
					doFilter = !nextPage.isEmpty();
				}
				// Trace with cap 3: the first full page of three filters down to two, so result
				// holds two. The next full page of three is all readable; 2 + 3 exceeds 3, so only
				// one element is taken, result reaches three, and the loop stops with queryDone
				// still false.
				if (doFilter) {
					List<IBaselineSetHandle> filtered = validator.filterForReadAccess(nextPage);
					// If we're over the max by taking the filtered list we can't just not add because we may have reached the end of the iteration
					// in which case we no longer need to check again.
					// So filter out the rest and terminate
					if (filtered.size() + result.size() > maxResultSize) {
						result.addAll(filtered.subList(0, maxResultSize - result.size()));
						break;
					}
					result.addAll(filtered);
					nextPage.clear();
				}
				// Only reaching the end of the stream marks the query done. If result is already
				// full but rows remain, reading continues; the next page with a readable row
				// triggers the overflow break, while trailing unreadable rows let the query finish
				// as done.
				if (!hasNext) {
					queryDone = true;
					break;
				}
			} while (true);
		} finally {
			page.close();
		}
		// The modified date of the last returned item is the continuation point for the next page.
		return createQueryResult(rtc, result, queryDone);
	}
	/**
	 * Adds bounds on the owned component's modified date when searching through component owners.
	 * Each bound creates a date-time placeholder and appends its value right after, so parameter
	 * order matches placeholder order. Bounds are exclusive: a component modified exactly at the
	 * start instant is not matched. A null range or a null bound adds nothing, and the incoming
	 * filter is returned unchanged.
	 */
	private IPredicate filterDateByOwner(
			BaseComponentOwnerQueryModel.ComponentOwnerQueryModel root,
			IItemQuery query, List<Object> parameters, IPredicate filter,DateRange range) {
		if(range!=null){
			Timestamp start = range.getStart();
			if(start!=null){
				IPredicate subPredicate = root.component().modified()._gt(
						query.newDateTimeArg());
				filter = andPredicate(filter, subPredicate);
				parameters.add(start);
			}
			Timestamp end = range.getEnd();
			if(end!=null){
				IPredicate subPredicate = root.component().modified()._lt(
						query.newDateTimeArg());
				filter = andPredicate(filter, subPredicate);
				parameters.add(end);
			}
		}
		return filter;
	}
	/**
	 * Same exclusive bounds as filterDateByOwner, applied directly to the root's own modified date
	 * when the query is not routed through component owners.
	 */
	private IPredicate filterDate(
			BaseManagedItemQueryModel root,
			IItemQuery query, List<Object> parameters, IPredicate filter,DateRange range) {
		if(range!=null){
			Timestamp start = range.getStart();
			if(start!=null){
				IPredicate subPredicate = root.modified()._gt(
						query.newDateTimeArg());
				filter = andPredicate(filter, subPredicate);
				parameters.add(start);
			}
			Timestamp end = range.getEnd();
			if(end!=null){
				IPredicate subPredicate = root.modified()._lt(
						query.newDateTimeArg());
				filter = andPredicate(filter, subPredicate);
				parameters.add(end);
			}
		}
		return filter;
	}
	/**
	 * Translates baseline-set criteria into a generic node tree. Each optional filter becomes one
	 * child node; no children yields null, a single child is returned as is, and two or more are
	 * wrapped in an AND node. The workspace is fetched completely only to learn whether it is a
	 * stream, because streams and workspaces use different node operations.
	 */
	private IGenericQueryNode toScmQuery(IBaselineSetSearchCriteria criteria)
	throws TeamRepositoryException {
		BaselineSetSearchCriteria crit = (BaselineSetSearchCriteria) criteria;
		List<Object> children = new LinkedList<Object>();
		IWorkspaceHandle ws = crit.getOptionalWorkspace();
		IGenericQueryNode myQuery = null;
		if (ws != null) {
			// The stream flag tested below needs the full item rather than the handle, so the
			// workspace is fetched with COMPLETE.
			IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm()
			.fetchItem(ws, IRepositoryItemService.COMPLETE);
			if (ws != null && workspace.isStream()){
				IGenericQueryNode workSpaceFilter = IGenericQueryNode.FACTORY
				.newInstance("baselineset_in_stream");
				workSpaceFilter.addChild(ws);	
				// The stream node carries the handle plus the boolean stream flag, while the
				// workspace node below carries only the handle.
				workSpaceFilter.addChild(workspace.isStream());

				children.add(workSpaceFilter);
			} 
			else if (ws != null) {
				IGenericQueryNode workSpaceFilter = IGenericQueryNode.FACTORY
				.newInstance("baselineset_in_Workspace");
				workSpaceFilter.addChild(ws);	
				children.add(workSpaceFilter);
			}
		}
		IProcessAreaHandle pArea = crit.getOptionalProcessArea();
		if (pArea != null) {
			IGenericQueryNode projectFilter = IGenericQueryNode.FACTORY
			.newInstance("baselineset_in_processarea");
			projectFilter.addChild(pArea);
			children.add(projectFilter);
		}
		DateRange range = crit.getOptionalDateRange();
		if (range != null) {
			IGenericQueryNode dateRangeFilter = IGenericQueryNode.FACTORY
			.newInstance("baselineset_modifiedin_daterange_filter");
			// Start and end are both added even when one of them is null, so the date-range node
			// always has two children in start, end order.
			dateRangeFilter.addChild(range.getStart());
			dateRangeFilter.addChild(range.getEnd());
			children.add(dateRangeFilter);
		}
	
		NameFilter optionalNameFilter = crit.getOptionalNameFilter();
		// The empty branch skips name filtering for a missing filter, a null pattern or an empty
		// pattern; only a non-empty pattern reaches the else block.
		if ((optionalNameFilter == null) || (optionalNameFilter.getMatchPattern() == null) || (optionalNameFilter.getMatchPattern().equals("")))
			;
		else {
			String name = optionalNameFilter.getMatchPattern();
			if (name != null && !name.isEmpty()) {
				IGenericQueryNode nameFilter = IGenericQueryNode.FACTORY.newInstance("baselineset_name_filter");
				nameFilter.addChild(name);
				// Children are positional: pattern, exact-match flag, ignore-case flag, and the
				// handler reads them in that order.
				nameFilter.addChild(optionalNameFilter.isExact());
				nameFilter.addChild(optionalNameFilter.isIgnoreCase());
				children.add(nameFilter);
			} 
		}
		
		// Combining rule: zero children returns null, one child is returned without a wrapper, and
		// more than one are ANDed so every filter must match.
		if (children.size() == 1) {
			// don't need an or or and
			return (IGenericQueryNode) children.get(0);
		}
		if (children.size() == 0) {
			return null;
		}
		myQuery = IGenericQueryNode.FACTORY
		.newInstance(QueryOperations.OPERATION_AND);
		if (children.size() > 1) {
			// need an or or and
			for (Object obj : children) {
				myQuery.addChild((IGenericQueryNode) obj);
			}
			return myQuery;
		}
		return myQuery;
	}
	/**
	 * Translates baseline criteria into a generic node tree using the same zero, one or many
	 * combining rule as the baseline-set variant. Filters cover the component, a list of creators
	 * held as children of one node, a date range, and a name pattern with exact and ignore-case
	 * flags.
	 */
	private IGenericQueryNode toScmQuery(IBaselineSearchCriteria criteria)
	throws TeamRepositoryException {
		BaselineSearchCriteria crit = (BaselineSearchCriteria) criteria;
		List<Object> children = new LinkedList<Object>();
		// The component filter needs both the set flag and a non-null handle; findBaselines
		// already rejects a null component before this point.
		if (crit.isSetComponent()) {
			IComponentHandle comp = criteria.getRequiredComponent();
			if (comp != null) {
				IGenericQueryNode componetFilter = IGenericQueryNode.FACTORY
				.newInstance("baseline_for_component");
				componetFilter.addChild(comp);	
				children.add(componetFilter);
			} 
		}
		// Each creator becomes a separate child of one modified-by node; a null or empty list adds
		// no node.
		List<IContributorHandle> modifier = crit.getFilterByCreatorOptional();
		if ((modifier != null) && (!modifier.isEmpty())) {
			IGenericQueryNode ownerFilter = IGenericQueryNode.FACTORY
			.newInstance("baseline_modified_by");
			for (int i = 0; i < modifier.size(); i++) {
				ownerFilter.addChild(modifier.get(i));
			}
			children.add(ownerFilter);
		}
		// The date-range node is built only when the range was explicitly set and is non-null.
		if (crit.isSetOptionalDateRange()) {
			DateRange range = crit.getOptionalDateRange();
			if (range != null) {
				IGenericQueryNode dateRangeFilter = IGenericQueryNode.FACTORY
				.newInstance("baseline_modifiedin_daterange_filter");
				dateRangeFilter.addChild(range.getStart());
				dateRangeFilter.addChild(range.getEnd());
				children.add(dateRangeFilter);
			}

		}
		NameFilter optionalNameFilter = crit.getOptionalNameFilter();
		if ((optionalNameFilter == null) || (optionalNameFilter.getMatchPattern() == null) || (optionalNameFilter.getMatchPattern().equals("")))
			;
		else {
			String name = optionalNameFilter.getMatchPattern();
			if (name != null && !name.isEmpty()) {
				IGenericQueryNode nameFilter = IGenericQueryNode.FACTORY.newInstance("baseline_name_filter");
				nameFilter.addChild(name);
				nameFilter.addChild(optionalNameFilter.isExact());
				nameFilter.addChild(optionalNameFilter.isIgnoreCase());
				children.add(nameFilter);
			} 
		}
		
		if (children.size() == 1) {
			// don't need an or or and
			return (IGenericQueryNode) children.get(0);
		}
		if (children.size() == 0) {
			return null;
		}
		IGenericQueryNode myQuery = IGenericQueryNode.FACTORY
		.newInstance(QueryOperations.OPERATION_AND);
		if (children.size() > 1) {
			// need an or or and
			for (Object obj : children) {
				myQuery.addChild((IGenericQueryNode) obj);
			}
			return myQuery;
		}
		return myQuery;
	}
	/**
	 * Same probe-by-one paging as findBaselineSet2, delegating to BaselineQueryHandler. A null
	 * node tree fails the Eclipse Assert and raises its runtime assertion error rather than a
	 * TeamRepositoryException.
	 */
	public ItemQueryResult findBaseline2(final IGenericQueryNode nodes,
			final int maxQuerySize, final boolean oldestFirst,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException  {
		Assert.isNotNull(nodes);
		return runInTransaction(true,new IScmTransactionContextRunnable<ItemQueryResult>() {
			public ItemQueryResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				List<IBaselineHandle> result = BaselineQueryHandler.executeQuery(nodes, rtc, maxQuerySize +1, oldestFirst, monitor);
				boolean isDone = result.size() <= maxQuerySize; 
				if (!isDone){
					List<IBaselineHandle> updateResult = new LinkedList<IBaselineHandle>(result);
					updateResult.remove(result.size() -1);
					result = updateResult;
				}
				return createQueryResult(rtc, result, isDone);	
			}
		},monitor);
	}

	/**
	 * Validates the criteria, the size and the required component before checking the license,
	 * then runs searchForBaselines in a transaction. A criteria without a component is rejected
	 * here, so the query always targets one component.
	 */
	@Override
	public ItemQueryResult findBaselines(final IBaselineSearchCriteria criteria,
			final int maxResultSize, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (criteria.getRequiredComponent() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (ItemQueryResult) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return searchForBaselines(rtc, criteria, maxResultSize,
								monitor);
					}
				}, monitor);
	}
	/**
	 * Uses the same batched read-access loop as searchForBaselineSets but orders by creation date
	 * instead of modified date. Because of that ordering the continuation timestamp is the
	 * creation date of the last returned baseline, so the result is built here rather than through
	 * createQueryResult, which uses the modified date.
	 */
	private ItemQueryResult searchForBaselines(ScmTransactionContext rtc,
			IBaselineSearchCriteria criteria, int maxResultSize,
			IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
		checkValidTransaction(6);
		BaseBaselineQueryModel.BaselineQueryModel root = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		// Caps one response at 512 handles.
		maxResultSize = Math.min(512, maxResultSize);
		IGenericQueryNode scmQuery = toScmQuery(criteria);

		QueryUtils.QueryExpression queryResult = new BaselineQueryHandler().generateQuery(
				scmQuery, root, QueryUtils.QueryParameterFactory.FACTORY.newInstance(query),rtc,null);
		query.filter(queryResult.predicate);

		if (criteria.isOldestFirst()) {
			query.orderByAsc(root.creationDate());
		} else {
			query.orderByDsc(root.creationDate());
		}
		IServerQueryService qsvc = rtc
				.service(IServerQueryService.class);
		List<IBaselineHandle> result = new ArrayList<IBaselineHandle>(maxResultSize);
		List<IBaselineHandle> nextPage = new ArrayList<IBaselineHandle>(maxResultSize);
		boolean queryDone = false;
		IItemQueryResult page = qsvc.queryItems(query, queryResult.parameters.toArray());
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		try {
			do {
				boolean hasNext = page.hasNext();
				boolean doFilter;
				if (hasNext) {
					nextPage.add((IBaselineHandle)page.nextHandle());
					doFilter = nextPage.size() == maxResultSize;
				} // No more results, so filter whatever is left in the page
				else {
					doFilter = !nextPage.isEmpty();
				}
				if (doFilter) {
					List<IBaselineHandle> filtered = validator.filterForReadAccess(nextPage);
					// If we're over the max by taking the filtered list we can't just not add because we may have reached the end of the iteration
					// in which case we no longer need to check again.
					// So filter out the rest and terminate
					if (filtered.size() + result.size() > maxResultSize) {
						result.addAll(filtered.subList(0, maxResultSize - result.size()));
						break ;
					}
					result.addAll(filtered);
					nextPage.clear();
				}
				if (!hasNext) {
					queryDone = true;
					break;
				}
			} while (true);
		} finally {
			page.close();
		}
		ItemQueryResult iqr = ScmDtoFactory.eINSTANCE.createItemQueryResult();
		iqr.getItemHandles().addAll(result);
		// A timestamp is recorded only when more results may exist and at least one was returned;
		// a finished search carries no timestamp.
		if (!queryDone && result.size() > 0) {
			IItemHandle w = result.get(result.size()-1);
			Baseline baseline = (Baseline) rtc.fetchLatest(w);
			iqr.setLastTimestamp(baseline.getCreationDate());
		}
		return iqr;
	}
	/**
	 * Collects the names of workspaces owned by the given auditable that the caller may read. Ids
	 * are streamed by a data query ordered by name, turned into handles, and checked in batches of
	 * 2048 by fetching the latest items and validating them in one call. Names go into a HashSet,
	 * so duplicate names collapse into one entry and the returned array has no defined order. The
	 * runnable returns null; the answer leaves through the captured set.
	 */
	public String[] findWorkspaceNames(final IAuditableHandle owner,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		final HashSet<String> result = new HashSet<String>();
		runInTransaction(true, new IScmTransactionContextRunnable() {

			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IServerQueryService querySvc = rtc
						.service(IServerQueryService.class);
				BaseWorkspaceQueryModel.WorkspaceQueryModel root = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
				IDataQuery query = IDataQuery.FACTORY
						.newInstance(root);
				query.select(root.itemId());
				// The owner handle is the single query argument, bound through the array passed to
				// queryData below.
				query.filter(root.owner()._eq(query.newItemHandleArg()));
				query.orderByAsc(root.name());
				// 2048 is both the initial capacity and the batch size at which handles are
				// fetched and validated.
				List<IWorkspaceHandle> workspaceHandles = new ArrayList<IWorkspaceHandle>(
						2048);
				IDataQueryResult page = querySvc.queryData(query,
						new Object[] { owner });
				IScmReadAccessValidator validator = ReadAccessUtils
						.getFactory().getValidator(rtc);
				try {
					do {
						boolean hasNext = page.hasNext();
						boolean doFilter;
						if (hasNext) {
							IDataRow row = page.nextDataRow();
							UUID itemId = row.getUUID(0);
							workspaceHandles
									.add((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
											itemId, null));
							doFilter = (workspaceHandles.size() == 2048);
						} else {
							// If the query has finished then we must ensure any outstanding handles in this page are filtered.
							doFilter = !workspaceHandles.isEmpty();
						}
						if (doFilter) {
							List<Workspace> workspaces = rtc
									.fetchLatest(workspaceHandles);
							boolean[] readAccess = validator
									.validateManagedItems(workspaces
											.toArray(new IWorkspace[workspaces
													.size()]));
							// readAccess[i] is paired with workspaces.get(i), so this relies on
							// the validator keeping the order of the array it was given.
							for (int i = 0; i < readAccess.length; ++i) {
								Workspace ws = workspaces.get(i);
								boolean read = readAccess[i];
								if (read) {
									result.add(ws.getName());
								}
							}
							workspaceHandles.clear();
						}
						if (!hasNext){
							break;
						}
					} while (true);
				} finally {
					page.close();
				}
				return null;
			}
		}, monitor);
		return result.toArray(new String[result.size()]);
	}
	/**
	 * Same batched fetch-and-validate scheme as findWorkspaceNames, but over every component in
	 * the repository with no query argument, returning the readable component names deduplicated
	 * through a HashSet.
	 */
	public String[] findComponentNames(IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		final Set<String> result = new HashSet<String>();
		runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IServerQueryService querySvc = rtc
						.service(IServerQueryService.class);
				BaseComponentQueryModel.ComponentQueryModel root = BaseComponentQueryModel.ComponentQueryModel.ROOT;
				IDataQuery query = IDataQuery.FACTORY
						.newInstance(root);
				query.select(root.itemId());
				query.orderByAsc(root.name());
				List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(
						2048);
				IDataQueryResult page = querySvc.queryData(query, new Object[] {});
				IScmReadAccessValidator validator = ReadAccessUtils
						.getFactory().getValidator(rtc);
				try {
					do {
						boolean hasNext = page.hasNext();
						boolean doFilter;
						if (hasNext) {
							IDataRow row = page.nextDataRow();
							UUID itemId = row.getUUID(0);
							componentHandles
									.add((IComponentHandle) IComponent.ITEM_TYPE
											.createItemHandle(itemId,
													null));
							doFilter = (componentHandles.size() == 2048);
						} else {
							// If the query has finished then we must ensure any outstanding handles in this page are filtered.
							doFilter = !componentHandles.isEmpty();
						}
						if (doFilter) {
							List<Component> components = rtc
									.fetchLatest(componentHandles);
							boolean[] readAccess = validator
									.validateManagedItems(components
											.toArray(new IComponent[components
													.size()]));
							for (int i = 0; i < readAccess.length; ++i) {
								Component comp = components.get(i);
								boolean read = readAccess[i];
								if (read) {
									result.add(comp.getName());
								}
							}
							componentHandles.clear();
						}
						if (!hasNext){
							break;
						}
					} while (true);
				}finally {
					page.close();
				}
				return null;
			}
		}, monitor);
		return result.toArray(new String[result.size()]);

	}
	/**
	 * Builds one read-scope predicate per requested scope over the component-owner model and ORs
	 * them, so a component owner matches if it satisfies any scope. Each scope sets some mix of
	 * read modes, custom contexts, owner item types and concrete owners before
	 * createReadScopePredicate is called. Returns null for an empty list; searchForComponents
	 * calls it only with a non-empty list.
	 */
	private QueryUtils.QueryExpression processReadScopeFilters(
			IItemQuery query, List<IReadScope> readScopes) throws TeamRepositoryException {
		QueryUtils.QueryExpression result = null;
		for (IReadScope scope : readScopes) {
			List<IAuditableHandle> owners = new ArrayList<IAuditableHandle>();
			Set<UUID> contexts = new HashSet<UUID>();
			Set<Integer> readModes = new HashSet<Integer>();
			List<IItemType> ownerTypes = new ArrayList<IItemType>(2);
			// Public and contributor-deferring scopes restrict owners to contributors; the private
			// scope only fixes the custom context.
			if (scope instanceof IPublicScope) {
				contexts.add(ReadAccessUtils.CUSTOM_PUBLIC);
				ownerTypes.add(IContributor.ITEM_TYPE);
			} else if (scope instanceof IPrivateScope) {
				contexts.add(ReadAccessUtils.CUSTOM_PRIVATE);
			} else if (scope instanceof IContributorDeferringScope) {
				ownerTypes.add(IContributor.ITEM_TYPE);
				if (((IContributorDeferringScope) scope).getScope() != null) {
					contexts.add(((IContributorDeferringScope) scope).getScope()
							.getItemId());
				} else {
					// Without a specific project area the deferring scope uses the
					// NON_NULL_CONTEXT constant instead of a concrete area id; access-group scopes
					// below do the same without a group id.
					contexts.add(ReadScopeUtils.NON_NULL_CONTEXT);
				}
			} else if (scope instanceof IAccessGroupScope) {
				if (((IAccessGroupScope) scope).getAccessGroupId() != null) {
					contexts.add(((IAccessGroupScope) scope).getAccessGroupId());
				}
				else {
					contexts.add(ReadScopeUtils.NON_NULL_CONTEXT);
				}
			} else if (scope instanceof ITeamAreaPrivateScope) {
				// Read mode 1 is the mode findDetailedComponentVisibilities reports as a team-area
				// private scope, and mode 0 below is the mode it reports as a public, private,
				// deferring or process-area scope.
				readModes.add(1);
				if (((ITeamAreaPrivateScope) scope).getTeamArea() != null) {
					IAuditableHandle teamArea = ((ITeamAreaPrivateScope) scope)
							.getTeamArea();
					owners.add(teamArea);
				}
			} else if (scope instanceof IProcessAreaScope) {
				readModes.add(0);
				contexts.add(ReadAccessUtils.CUSTOM_PUBLIC);
				ownerTypes.add(IProjectArea.ITEM_TYPE);
				ownerTypes.add(ITeamArea.ITEM_TYPE);
				if (((IProcessAreaScope) scope).getProcessArea() != null) {
					IAuditableHandle processArea = ((IProcessAreaScope) scope)
							.getProcessArea();
					// The process area is fetched to learn whether it is a project area; a project
					// area also contributes all its team areas as owners, so components owned by
					// any of its teams match too.
					IProcessArea area = (IProcessArea) getRepositoryItemServiceForScm()
							.fetchItem(processArea, null);
					owners.add(area);
					if (area instanceof IProjectArea) {
						owners.addAll(((IProjectArea) area).getTeamAreas());
					}
				}
			}

			// Each expression gets its own parameter factory over the same query; the combined
			// expression's parameters are what searchForComponents appends to its list.
			QueryUtils.QueryExpression expression = QueryUtils
					.createReadScopePredicate(QueryUtils.QueryParameterFactory.FACTORY.newInstance(query), 
							BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT, readModes, contexts, ownerTypes, owners, this);
			if(result==null){
				result = expression;
			}else{
				result = result._or(expression);
			}
		}
		return result;
	}
	/**
	 * Searches components by owner, read scope, name and date range, returning readable handles
	 * with paging. When any owner or scope filter is present the query runs over component owners
	 * instead of components, because owner and visibility data live there; getRoot then routes
	 * name and date predicates through the owner's component. Parameters are appended in the order
	 * their placeholders are created: scopes, owners, name, start, end.
	 */
	private ItemQueryResult searchForComponents(ScmTransactionContext rtc,
			IComponentSearchCriteria criteria, int maxResultSize,
			IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
		checkValidTransaction(6);
		BaseComponentQueryModel.ComponentQueryModel root = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		ComponentSearchCriteria crit = (ComponentSearchCriteria) criteria;
		BaseComponentOwnerQueryModel.ComponentOwnerQueryModel ownerRoot = BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT;
		maxResultSize = Math.min(maxResultSize, 512); 

		List<IAuditableHandle> owners = crit.getFilterByOwnerOptional();
		List<IReadScope> readScopes = crit.getFilterByReadScopeOptional();
		List<Object> parameters = new ArrayList<Object>();
		IItemQuery query = null;
		IPredicate filter = null;
		// we will be querying the component ownerRoot instead
		boolean byOwner = !owners.isEmpty() || !readScopes.isEmpty();
		// Both lists are read without null checks, so the criteria must supply empty lists rather
		// than null.
		if (byOwner) {
			query = IItemQuery.FACTORY.newInstance(ownerRoot);

			if (!readScopes.isEmpty()) {
				QueryUtils.QueryExpression scopeFilter = processReadScopeFilters(query, readScopes);
				filter = andPredicate(filter, scopeFilter.predicate);
				parameters.addAll(scopeFilter.parameters);
			}
			if (!owners.isEmpty()) {
				// The owner list becomes an IN condition on the owner column, and its parameters
				// follow the scope parameters.
				QueryUtils.QueryExpression condition = QueryUtils.createInListCondition(
						query, ownerRoot.owner(), owners,this);
				filter = andPredicate(filter, condition.predicate);
				parameters.addAll(condition.parameters);
			}
		}
		else {
			query = IItemQuery.FACTORY.newInstance(root);
		}
		if ((crit.getOptionalNameFilter() == null) || (crit.getOptionalNameFilter().getMatchPattern() == null) || (crit.getOptionalNameFilter().getMatchPattern().equals("")))
			;
		else {
			boolean isExact = crit.getOptionalNameFilter().isExact();
			boolean ignoreCase = crit.getOptionalNameFilter().isIgnoreCase();
			String name = crit.getOptionalNameFilter().getMatchPattern();
			// Case-sensitive matching compares the stored name; case-insensitive matching below
			// compares the normalized name against a normalized pattern.
			if(!ignoreCase){
				if (name != null && !name.isEmpty()) {
					IPredicate subPredicate = null;
					if(isExact){
						subPredicate = getRoot(byOwner, root, ownerRoot).name()._eq(
								query.newStringArg()); 
					}else{
						// Backslash is the LIKE escape character. Clients below the
						// CLIENT_CONFIG_601 level get a plain prefix match by appending %, so
						// "app" matches "apple"; other clients have their pattern converted by
						// convertToQueryPattern.
						subPredicate = getRoot(byOwner, root, ownerRoot).name()._like(
								query.newStringArg(),'\\'); 
						if( CompatibilityUtil
								.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
							name = name+"%";
						}else{
							name = com.ibm.team.scm.common.internal.util.QueryUtils
							.convertToQueryPattern(name, false, true);
						}
					}
					parameters.add(name);
					filter = andPredicate(filter, subPredicate);
				}
			}
			else{ //ignoreCase==true
				if (name != null && !name.isEmpty()) {
					// The pattern is normalized through getNormalizedName first, and the trailing
					// % or pattern conversion is then applied to the normalized text.
					name = getNormalizedName(name);
					IPredicate subPredicate = null;
					if(isExact){ 
						subPredicate = getRoot(byOwner, root, ownerRoot).normalizedName()._eq(
								query.newStringArg()); 
						parameters.add(name);
					}else{
						subPredicate = getRoot(byOwner, root, ownerRoot).normalizedName()._like(
								query.newStringArg(),'\\'); 
						if( CompatibilityUtil
								.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
							name = name+"%";
						}else{
							name = com.ibm.team.scm.common.internal.util.QueryUtils
							.convertToQueryPattern(name, false, true);
						}
						parameters.add(name);
					}
					filter = andPredicate(filter, subPredicate);
				}
			}
		}
		DateRange range = crit.getOptionalDateRange();
		// Date bounds must sit on the root that matches the query: the owner's component when
		// byOwner, otherwise the component itself.
		if (byOwner) {
			filter = filterDateByOwner(ownerRoot,query,parameters,filter,range);

		}else{
			filter = filterDate(root,query,parameters,filter,range);
		}


		// Ordering by the component's modified date is what makes createQueryResult's
		// modified-date timestamp a valid continuation point.
		IDateTimeField modified = getRoot(byOwner, root, ownerRoot)
		.modified();
		if (crit.isOldestFirst())
			query.orderByAsc(modified);
		else {
			query.orderByDsc(modified);
		}
		// With no filters at all the query stays unfiltered and returns every component, subject
		// to read access.
		if (filter != null)
			query.filter(filter);
		IServerQueryService qsvc = rtc
				.service(IServerQueryService.class);
		List<IComponentHandle> result = new ArrayList<IComponentHandle>(maxResultSize);
		ArrayList<IItemHandle> nextPage = new ArrayList<IItemHandle>(maxResultSize);
		boolean queryDone = false;
		IItemQueryResult page = qsvc.queryItems(query, parameters.toArray());
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		try {
			do {
				boolean hasNext = page.hasNext();
				boolean doFilter;
				if (hasNext) {
					nextPage.add(page.nextHandle());
					doFilter = nextPage.size() == maxResultSize;
				} 
				else {
					doFilter = !nextPage.isEmpty();
				}
				if (doFilter) {
					List<IComponentHandle> itemHandles;
					// In owner mode the page holds component-owner handles, so they are fetched
					// and mapped to their components before read checks; in component mode the
					// page already holds component handles and is reused through a raw cast.
					if (byOwner) {
						List<ComponentOwner> componentOwners = rtc.fetchLatest(nextPage);
						itemHandles = new ArrayList<IComponentHandle>(componentOwners.size());
						for (ComponentOwner o : componentOwners) {
							itemHandles.add(o.getComponent());
						}
					} else {
						itemHandles = (List) nextPage;
					}
					List<IComponentHandle> filtered = validator.filterForReadAccess(itemHandles);
					if (filtered.size() + result.size() > maxResultSize) {
						result.addAll(filtered.subList(0, maxResultSize - result.size()));
						break ;
					}
					result.addAll(filtered);
					nextPage.clear();
				}
				if (!hasNext) {
					queryDone = true;
					break;
				}
			} while (true);
		} finally {
			page.close();
		}
		return createQueryResult(rtc, result, queryDone);
	}

	/**
	 * Picks the model for name and date predicates: the owner's component path when querying
	 * owners, otherwise the component root itself.
	 */
	private BaseComponentQueryModel.ComponentQueryModel getRoot(boolean byOwner,
			BaseComponentQueryModel.ComponentQueryModel root,
			BaseComponentOwnerQueryModel.ComponentOwnerQueryModel ownerRoot) {
		return byOwner ? ownerRoot.component() : root;
	}
	/**
	 * Rejects null criteria and non-positive sizes, then runs searchForComponents in a
	 * transaction.
	 */
	@Override
	public ItemQueryResult findComponents(final IComponentSearchCriteria criteria,
			final int maxResultSize, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return (ItemQueryResult) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return searchForComponents(rtc, criteria, maxResultSize,
								monitor);
					}
				}, monitor);
	}
	/**
	 * Probe-by-one paging over ComponentQueryHandler: asking for maxQuerySize + 1 shows whether
	 * another page exists, and the extra handle is removed before the result is built.
	 */
	public ItemQueryResult findComponent2(final IGenericQueryNode nodes,
			final int maxQuerySize, final boolean oldestFirst,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException  {
		Assert.isNotNull(nodes);
		return runInTransaction(true,new IScmTransactionContextRunnable<ItemQueryResult>() {
			public ItemQueryResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				List<IComponentHandle> result = ComponentQueryHandler.executeQuery(nodes, rtc, maxQuerySize +1, oldestFirst, monitor);
				boolean isDone = result.size() <= maxQuerySize; 
				if (!isDone){
					List<IComponentHandle> updateResult = new LinkedList<IComponentHandle>(result);
					updateResult.remove(result.size() -1);
					result = updateResult;
				}
				return createQueryResult(rtc, result, isDone);	
			}
		},monitor);
	} 
	/**
	 * Validates and delegates to searchForWorkspaces; the kind held in the criteria decides
	 * whether workspaces, streams or both are searched.
	 */
	@Override
	public ItemQueryResult findWorkspaces(final IWorkspaceSearchCriteria criteria,
			final int maxResultSize, IRepositoryProgressMonitorHandle progress)
	throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return (ItemQueryResult) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return searchForWorkspaces(rtc, criteria, maxResultSize,
								monitor);
					}
				}, progress);

	}
	/**
	 * Requires a change set, a filter and a positive expected size, then runs
	 * searchForWorkspacesForChangeset in a transaction.
	 */
	public ItemQueryResult findWorkspacesForChangeset(final IChangeSetHandle changeSet,
			final IWorkspaceSearchCriteria additionalWorkspaceFilter, final int expectedMaximumResultSize,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (changeSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (additionalWorkspaceFilter == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (expectedMaximumResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return (ItemQueryResult)runInTransaction(true,new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				return searchForWorkspacesForChangeset(rtc, changeSet, additionalWorkspaceFilter, expectedMaximumResultSize);
			}
		},repoMonitor);
	}
	/**
	 * Same validation as findWorkspacesForChangeset, delegating to
	 * searchForWorkspacesForComponent.
	 */
	public ItemQueryResult findWorkspacesForComponent(final IComponentHandle component,
			final IWorkspaceSearchCriteria additionalWorkspaceFilter, final int expectedMaximumResultSize,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (additionalWorkspaceFilter == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (expectedMaximumResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return (ItemQueryResult)runInTransaction(true,new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				return searchForWorkspacesForComponent(rtc, component, additionalWorkspaceFilter, expectedMaximumResultSize);
			}
		},repoMonitor);
	} 
	/**
	 * Finds readable workspaces that hold the given component. It queries component entries whose
	 * workspace matches the extra criteria and whose component is the argument, fetches each entry
	 * and its workspace one by one, and keeps workspaces that pass validation. Reading stops at
	 * the clamped limit, and only then is last set to that workspace's modified date; a null
	 * timestamp therefore means the scan finished.
	 */
	private ItemQueryResult searchForWorkspacesForComponent(ScmTransactionContext rtc, 
			final IComponentHandle component,IWorkspaceSearchCriteria additionalWorkspaceFilter, int expectedMaximumResultSize) throws TeamRepositoryException {
		checkValidTransaction(6);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// An unreadable component stops the search here, before any query runs.
		validator.checkReadAccess(component);
		IServerQueryService queryService = rtc.service(IServerQueryService.class);
		BaseComponentEntryQueryModel.ComponentEntryQueryModel ceroot = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
		int maxResultSize = Math.min(expectedMaximumResultSize, 512);
		IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(ceroot);
		// The criteria predicate is generated against the entry's workspace path, and ordering by
		// that workspace's modified date is applied to queryRoot as a side effect.
		QueryUtils.QueryExpression queryResult = createSearchCriteriaQuery(additionalWorkspaceFilter, validator, ceroot.workspace(), queryRoot, rtc);
 
		IPredicate filter = andPredicate( queryResult.predicate, ceroot.component()._eq(queryRoot.newItemHandleArg()));
		// The component placeholder is created after the criteria placeholders, so its value is
		// appended after the criteria parameters to keep positions aligned.
		List<Object>parms = new LinkedList<Object>(queryResult.parameters);
		parms.add(component);
		queryRoot.filter(filter);


		List<IWorkspaceHandle> result = new ArrayList<IWorkspaceHandle>();
		IItemQueryResult page = queryService.queryItems(queryRoot,parms.toArray(new Object[parms.size()]));
		Timestamp last = null;
		try {
			while (page.hasNext()) {
				ComponentEntryHandle ceh = (ComponentEntryHandle) page.nextHandle();
				ComponentEntry ce = rtc.fetchLatest(ceh);
				IWorkspace ws = rtc.fetchLatest( ce.getWorkspace());
				if (validator.validateManagedItem(ws)) {
					result.add( ce.getWorkspace());
					// The size check follows the add, so exactly maxResultSize workspaces are
					// returned when the limit is reached.
					if (result.size() == maxResultSize) {
						last = (Timestamp) ws.modified();
						break;
					}
				}
			}
		} finally {
			page.close();
		}
		ItemQueryResult r = ScmDtoFactory.eINSTANCE.createItemQueryResult();
		r.setLastTimestamp(last);
		r.getItemHandles().addAll(result);
		return r;
	}

	/**
	 * Like searchForWorkspacesForComponent, but the component comes from the change set, and an
	 * entry's workspace is kept only if the change set appears in that entry's history graph. Each
	 * entry's history nodes are walked until one carries the change set id; the workspace is then
	 * validated and the scan moves to the next entry whether or not the workspace was readable.
	 */
	private ItemQueryResult searchForWorkspacesForChangeset(ScmTransactionContext rtc, 
			final IChangeSetHandle changeSetHandle,
			IWorkspaceSearchCriteria additionalWorkspaceFilter, int expectedMaximumResultSize) throws TeamRepositoryException {
		checkValidTransaction(6);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// The change set is read-checked before it is fetched, so an unreadable change set stops
		// the search before its component is used.
		validator.checkReadAccess(new IChangeSetHandle[] { changeSetHandle });
		ChangeSet cs = rtc.fetchLatest(changeSetHandle );	
		IServerQueryService queryService = rtc.service(IServerQueryService.class);
		BaseComponentEntryQueryModel.ComponentEntryQueryModel ceroot = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
		int maxResultSize = Math.min(expectedMaximumResultSize, 512);
		IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(ceroot);
		QueryUtils.QueryExpression queryResult = createSearchCriteriaQuery(additionalWorkspaceFilter, validator, ceroot.workspace(), queryRoot, rtc);

		IPredicate filter = andPredicate(queryResult.predicate, ceroot.component()._eq(queryRoot.newItemHandleArg()));
		List<Object>params = new LinkedList<Object>(queryResult.parameters);
		params.add(cs.getComponent());
		queryRoot.filter(filter);


		List<IWorkspaceHandle> result = new ArrayList<IWorkspaceHandle>();
		IItemQueryResult page = queryService.queryItems(queryRoot,params.toArray(new Object[params.size()]));
		Timestamp last = null;
		try {
			outer: while (page.hasNext()) {
				ComponentEntryHandle ceh = (ComponentEntryHandle) page.nextHandle();
				ComponentEntry ce = rtc.fetchLatest(ceh);
				String hash = ce.getHistoryGraphNode();
				Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hash);
				// The iterator has its own finally, so the labelled continue and break below still
				// close it before leaving the entry.
				try {
					while (iterator.hasNext(100)) {
						HistoryGraphNode next = iterator.next(1);
						if (cs.getItemId().equals(next.getChangeSetId())) {
							// This workspace contains the change set
							IWorkspace ws = rtc.fetchLatest( ce.getWorkspace());
							if (validator.validateManagedItem(ws)) {
								result.add( ce.getWorkspace());
								// As in the component search, the limit check follows the add, and
								// last is set only when the limit ends the scan.
								if (result.size() == maxResultSize) {
									last = (Timestamp) ws.modified();
									break outer;
								}
							}
							// Once the change set is found, the rest of this graph is irrelevant,
							// so the scan jumps to the next component entry.
							continue outer;
						}
					}
				} finally {
					iterator.close();
				}
			}
		} finally {
			page.close();
		}
		ItemQueryResult r = ScmDtoFactory.eINSTANCE.createItemQueryResult();
		r.setLastTimestamp(last);
		r.getItemHandles().addAll(result);
		return r;
	}

	/**
	 * Searches workspaces like findWorkspaces and then refreshes each match with
	 * WorkspaceUtils.refresh, returning refresh results in the same order as the handles. The
	 * search's continuation timestamp is not carried into this result.
	 */
	public WorkspaceRefreshResult[] findWorkspacesRefreshResults(
			final IWorkspaceSearchCriteria criteria, final int maxResultSize,
			IRepositoryProgressMonitorHandle progress)
	throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResultSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (WorkspaceRefreshResult[]) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						ItemQueryResult r = searchForWorkspaces(rtc, criteria, maxResultSize,
								monitor);
						IWorkspaceHandle[] handles = (IWorkspaceHandle[]) r.getItemHandles().toArray(
								new IWorkspaceHandle[r.getItemHandles().size()]);
						WorkspaceRefreshResult[] result = new WorkspaceRefreshResult[handles.length];
						int i = 0;
						for (IWorkspaceHandle h : handles) {
							result[i++] = WorkspaceUtils.refresh(h, null, null,
									true, rtc);
						}
						return result;
					}
				}, progress);
	}
	/**
	 * Clamps the size to 512, lets createSearchCriteriaQuery build the filter and the ordering by
	 * modified date, and then runs the same batched read-access loop as searchForBaselineSets.
	 * createQueryResult supplies the continuation timestamp when the loop stopped early.
	 */
	private ItemQueryResult searchForWorkspaces(
			ScmTransactionContext rtc,
			IWorkspaceSearchCriteria criteria,
			int maxResultSize,
			IRepositoryProgressMonitorHandle progress)
	throws TeamRepositoryException {
		checkValidTransaction(6);
		maxResultSize = Math.min(maxResultSize, 512);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		BaseWorkspaceQueryModel.WorkspaceQueryModel root = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
		IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(root);
		QueryUtils.QueryExpression queryResult = createSearchCriteriaQuery( criteria, validator,root,queryRoot,rtc);
		queryRoot.filter(queryResult.predicate);
		IServerQueryService qsvc = rtc.service(IServerQueryService.class);
		List<IWorkspaceHandle> result = new ArrayList<IWorkspaceHandle>(maxResultSize);
		List<IWorkspaceHandle> nextPage = new ArrayList<IWorkspaceHandle>(maxResultSize);
		boolean queryDone = false;
		IItemQueryResult page = qsvc.queryItems(queryRoot, queryResult.parameters.toArray());
		try {
			do {
				boolean hasNext = page.hasNext();
				boolean doFilter;
				if (hasNext) {
					nextPage.add((IWorkspaceHandle) page.nextHandle());
					doFilter = nextPage.size() == maxResultSize;
				} // No more results, so filter whatever is left in the page
				else {
					doFilter = !nextPage.isEmpty();
				}
				if (doFilter) {
					List<IWorkspaceHandle> filtered = validator.filterForReadAccess(nextPage);
					// If we're over the max by taking the filtered list we can't just not add because we may have reached the end of the iteration
					// in which case we no longer need to check again.
					// So filter out the rest and terminate
					if (filtered.size() + result.size() > maxResultSize) {
						result.addAll(filtered.subList(0, maxResultSize - result.size()));
						break ;
					}
					result.addAll(filtered);
					nextPage.clear();
				}
				if (!hasNext) {
					queryDone = true;
					break;
				}
			} while (true);
		} finally {
			page.close();
		}
		return createQueryResult(rtc, result, queryDone);
	}
	/**
	 * Turns workspace criteria into a generic node tree. Owners, read scopes, flow target, date
	 * range, workspace name and owner name each add nodes to children. The owner-name node is
	 * built whenever the filter object exists, even if its pattern is empty, while the
	 * workspace-name node needs a non-empty pattern. With no children the method returns null,
	 * with one child that child alone, otherwise an AND of all children.
	 */
	private IGenericQueryNode toScmQuery(IWorkspaceSearchCriteria criteria)
	throws TeamRepositoryException {
		WorkspaceSearchCriteria crit = (WorkspaceSearchCriteria) criteria;
		boolean isUnion = crit.isNameUnion();
		IGenericQueryNode myQuery = IGenericQueryNode.FACTORY
		.newInstance(QueryOperations.OPERATION_AND);
		List<Object> children = new LinkedList<Object>();
		List<IAuditableHandle> owners = crit.getFilterByOwnerOptional();
		if ((owners != null) && (!owners.isEmpty())) {
			IGenericQueryNode ownerFilter = IGenericQueryNode.FACTORY
			.newInstance(QueryOperations.OPERATION_WORKSPACE_OWNER_FILTER);

			for (int i = 0; i < owners.size(); i++) {
				ownerFilter.addChild(owners.get(i));
			}
			children.add(ownerFilter);
		}
		List<IReadScope> readScopes = crit.getFilterByReadScopeOptional();
		if ((readScopes != null) && (!readScopes.isEmpty())) {
			IGenericQueryNode orNode = null;
			// For more than one scope the OR node is added to children first and filled in the
			// loop; with exactly one scope orNode stays null and the single read-access node is
			// added directly.
			if (readScopes.size() > 1) {
				orNode = IGenericQueryNode.FACTORY
				.newInstance(QueryOperations.OPERATION_OR);
				children.add(orNode);
			}
			for (IReadScope scope : readScopes) {
				IGenericQueryNode readScopeFilter = IGenericQueryNode.FACTORY
				.newInstance(QueryOperations.OPERATION_HAS_READ_ACCESS);
				// Each read-access node starts with the scope type; an id follows only for scopes
				// that carry one: the deferring scope's project area, the access group, the team
				// area or the process area.
				readScopeFilter.addChild(scope.getScopeType());
				if (scope instanceof IContributorDeferringScope
						&& ((IContributorDeferringScope) scope).getScope() != null) {
					readScopeFilter.addChild(((IContributorDeferringScope) scope).getScope()
							.getItemId());
				} else if (scope instanceof IAccessGroupScope
						&& ((IAccessGroupScope) scope).getAccessGroupId() != null) {
					readScopeFilter.addChild(((IAccessGroupScope) scope).getAccessGroupId());
				} else if (scope instanceof ITeamAreaPrivateScope) {
					IAuditableHandle teamArea = ((ITeamAreaPrivateScope) scope)
					.getTeamArea();
					if (teamArea != null) {
						readScopeFilter.addChild(teamArea.getItemId());
					}
				} else if (scope instanceof IProcessAreaScope) {
					IAuditableHandle processArea = ((IProcessAreaScope) scope)
					.getProcessArea();
					if (processArea != null) {
						readScopeFilter.addChild(processArea.getItemId());
					}
				}
				if (orNode != null) {
					orNode.addChild(readScopeFilter);
				} else {
					children.add(readScopeFilter);
				}
			}
		}
		FlowFilter optionalFlowFilter = crit.getOptionalFlowFilter();
		if (optionalFlowFilter != null) {
			IGenericQueryNode flowFilter = IGenericQueryNode.FACTORY
			.newInstance(QueryOperations.OPERATION_WORKSPACE_FLOW_FILTER);
			IWorkspaceHandle wh = optionalFlowFilter.getTarget();
			flowFilter.addChild(wh);
			// The flow node holds the target workspace and then the flow kind, in that order.
			flowFilter.addChild( optionalFlowFilter.getFlowKind());
			children.add(flowFilter);
		}

		DateRange range = crit.getOptionalDateRange();
		if (range != null) {
			IGenericQueryNode dateRangeFilter = IGenericQueryNode.FACTORY
			.newInstance(QueryOperations.OPERATION_WORKSPACE_MODIFIEDIN_DATERANGE_FILTER);
			dateRangeFilter.addChild(range.getStart());
			dateRangeFilter.addChild(range.getEnd());
			children.add(dateRangeFilter);
		}
		NameFilter optionalNameFilter = crit.getOptionalNameFilter();
		IGenericQueryNode nameFilter = null;
		if (optionalNameFilter != null){
			String name=optionalNameFilter.getMatchPattern();
			if(name!=null && !name.isEmpty()){
				nameFilter = IGenericQueryNode.FACTORY.newInstance(QueryOperations.OPERATION_WORKSPACE_NAME_FILTER);
				nameFilter.addChild(name);
				nameFilter.addChild(optionalNameFilter.isExact());
				nameFilter.addChild(optionalNameFilter.isIgnoreCase());
			}
		}
		NameFilter optionalOwnerNameFilter = crit.getOptionalOwnerNameFilter();
		IGenericQueryNode ownerNameFilter = null;
		if (optionalOwnerNameFilter != null){
			ownerNameFilter = IGenericQueryNode.FACTORY
			.newInstance(QueryOperations.OPERATION_WORKSPACE_OWNER_NAME_FILTER);
			ownerNameFilter.addChild(optionalOwnerNameFilter.getMatchPattern());
			ownerNameFilter.addChild(optionalOwnerNameFilter.isExact());
			ownerNameFilter.addChild(optionalOwnerNameFilter.isIgnoreCase());	

		}
		IGenericQueryNode nameFilterUnion = null;
		// Example with both name filters set to "dev": with union on, an item named "dev" or one
		// whose owner is named "dev" matches; with union off both must match, because the two
		// nodes become separate AND children.
		if (nameFilter != null && ownerNameFilter != null) {
			if (isUnion) { 
				// if union, filter is stream with owner which name matches OR workspace with name that matches.
				nameFilterUnion = IGenericQueryNode.FACTORY
				.newInstance(QueryOperations.OPERATION_OR);
				nameFilterUnion.addChild(nameFilter);
				nameFilterUnion.addChild(ownerNameFilter);
				children.add(nameFilterUnion);
			} else {
				// else filter is stream/workspace that matches query AND stream with owner which name matches query
				children.add(nameFilter);
				children.add(ownerNameFilter);
			}
		} 
		else if (nameFilter != null) { 
			// without owner name filter, the union setting is irrelevant
			children.add(nameFilter);
		} 
		else if (ownerNameFilter != null) { 
			// if no workspace name filter we still need to filter by stream and thus return only streams
			children.add(ownerNameFilter);
		}
		// The AND node created at the top is used only for two or more children; otherwise the
		// single child is returned, or null when nothing was added.
		if (children.size() == 1) {
			// don't need an or or and
			return (IGenericQueryNode) children.get(0);
		}
		if (children.size() > 1) {
			// need an or or and
			for (Object obj : children) {
				myQuery.addChild((IGenericQueryNode) obj);
			}
		}
		if (myQuery.getChildren().size() == 0) {
			return null;
		}
		return myQuery;
	}
	/**
	 * Shared by the workspace searches: converts the criteria to a node tree, lets a
	 * WorkspaceQueryHandler built for the requested kind generate the predicate and parameters
	 * against origRoot, and adds ordering by origRoot's modified date to the query as a side
	 * effect. Callers apply the predicate themselves and pass the returned parameters in order.
	 * origRoot may be the workspace root or a workspace path, such as a component entry's
	 * workspace.
	 */
	protected QueryUtils.QueryExpression createSearchCriteriaQuery(
			IWorkspaceSearchCriteria criteria,IScmReadAccessValidator validator, 
			BaseWorkspaceQueryModel.WorkspaceQueryModel origRoot, IItemQuery query,ScmTransactionContext rtc) throws TeamRepositoryException {
		WorkspaceSearchCriteria crit = (WorkspaceSearchCriteria) criteria;
		BaseWorkspaceQueryModel.WorkspaceQueryModel root = origRoot;
				QueryUtils.QueryExpression queryExp=null;
				IGenericQueryNode scmQuery = toScmQuery(criteria);
				WorkspaceEnum workspaceKind = crit.getKind();
				boolean oldestFirst = crit.isOldestFirst();
				queryExp = new WorkspaceQueryHandler(workspaceKind).generateQuery(
						scmQuery, root, QueryUtils.QueryParameterFactory.FACTORY.newInstance(query), rtc, null);
				if(oldestFirst){
					query.orderByAsc(root.modified());
				}else{
					query.orderByDsc(root.modified());
				}
			
		return queryExp;
	}

	/**
	 * Normalization applied to the search text for case-insensitive component name matching
	 * against the normalizedName column; protected so subclasses can override it.
	 */
	protected String getNormalizedName(String name) {
		return LocaleUtil.localeIndependentSafeNormalization(name);
	}


	/**
	 * Wraps the handles in an ItemQueryResult. When the search stopped early and returned
	 * something, the latest version of the last handle is fetched and its modified date becomes
	 * the continuation point: with result [a, b, c] and queryDone false, lastTimestamp is c's
	 * modified date. A finished or empty search leaves the timestamp unset.
	 */
	private ItemQueryResult createQueryResult(ScmTransactionContext rtc, List<? extends IItemHandle> result,
			boolean queryDone) throws TeamRepositoryException {
		ItemQueryResult iqr = ScmDtoFactory.eINSTANCE.createItemQueryResult();
		iqr.getItemHandles().addAll(result);
		if (!queryDone && result.size() > 0) {
			IItemHandle w = result.get(result.size()-1);
			Item item = rtc.fetchLatest(w);
			iqr.setLastTimestamp(item.getModified());
		}
		return iqr;
	}
	/**
	 * Null-tolerant AND: the first predicate added becomes the base and later ones are joined with
	 * _and.
	 */
	private IPredicate andPredicate(IPredicate base, IPredicate newPredicate) {
		if (base == null) {
			return newPredicate;
		}
		return base._and(newPredicate);
	}

	/**
	 * A zero-length array has no elements to change, so one shared instance serves wherever an
	 * empty UUID array is needed.
	 */
	protected static final UUID[] EMPTY_ARRAY = new UUID[0];

	/**
	 * Lists refresh results for workspaces whose owner has the given item id and whose name
	 * matches the pattern. Null arguments are rejected before checkValidTransaction(3) runs. Ids
	 * come from a data query, are wrapped as handles, and are refreshed one at a time; a null
	 * refresh result is dropped, so the array can be shorter than the number of matches.
	 */
	public WorkspaceRefreshResult[] findAllWorkspaces(final IAuditableHandle scopeHandle,
			final String namePattern, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (scopeHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (namePattern == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkValidTransaction(3);
		return (WorkspaceRefreshResult[]) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					@SuppressWarnings("deprecation")
					public Object run(ScmTransactionContext rtc,

							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						BaseWorkspaceQueryModel.WorkspaceQueryModel wqm = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
						IDataQuery query = IDataQuery.FACTORY
								.newInstance(wqm);
						query.select(wqm.itemId());
						// The owner id and the name pattern are bound in that order, matching the
						// UUID and string placeholders.
						query.filter(wqm.owner().itemId()
								._eq(query.newUUIDArg())._and(wqm.name()._like(query.newStringArg(),'\\')));
						String name = namePattern;
						// Clients below the CLIENT_CONFIG_601 level get a trailing % so the
						// pattern matches as a prefix; others have it converted with
						// convertToQueryPattern. The LIKE escape is a backslash.
						if( CompatibilityUtil
								.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
							name = name+"%";
						}else{
							name = com.ibm.team.scm.common.internal.util.QueryUtils
							.convertToQueryPattern(name, false, true);
						}
						Object[] params = { scopeHandle.getItemId(),
								name};
						ArrayList<IWorkspaceHandle> data = new ArrayList<IWorkspaceHandle>();
						IDataQueryResult page = rtc.service(IServerQueryService.class).queryData(query, params);
						try {
							while (page.hasNext()) {
								WorkspaceHandle handle = ScmFactory.eINSTANCE.createWorkspaceHandle();
								handle.setItemId(page.nextDataRow().getUUID(0));
								// Only the item id is known from the data row, so the state id is
								// left null.
								handle.setStateId(null);
								data.add(handle);
							}
						} finally {
							page.close();
						}
						List<WorkspaceRefreshResult> result= new ArrayList<WorkspaceRefreshResult>(data.size());
						for (IWorkspaceHandle wh : data) {
							WorkspaceRefreshResult r = WorkspaceUtils.refresh(wh,null, null, true, rtc);
							if (r != null){
								result.add(r);
							}
						}
						return result.toArray(new WorkspaceRefreshResult[result.size()]);
					}
				}, monitor);
	}

	/**
	 * Returns workspaces holding a flow with the deliver flag value whose target is the given
	 * workspace, via internalFindFlows with forAccept false.
	 */
	public IWorkspaceHandle[] findWorkspaceDeliverFlows(
			final IWorkspaceHandle workspaceHandle,
			IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkValidTransaction(3);
		return (IWorkspaceHandle[]) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					@SuppressWarnings("deprecation")
					public Object run(ScmTransactionContext rtc,

							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internalFindFlows(workspaceHandle, false, rtc);
					}
				}, monitor);

	}

	/**
	 * Selects distinct ids of workspaces that own a flow entry targeting the given workspace with
	 * a flags value equal to the key: 1 when forAccept is true, 2 otherwise. The comparison is
	 * equality on the whole flags value, not a bit test, so a flow whose flags hold any other
	 * value does not match. Results are bare handles carrying only the item id.
	 */
	@SuppressWarnings("all")
	private WorkspaceHandle[] internalFindFlows(IWorkspaceHandle workspaceHandle, boolean forAccept, ScmTransactionContext rtc) throws TeamRepositoryException {
		BaseWorkspaceQueryModel.WorkspaceQueryModel wqm = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(wqm);
		query.select(wqm.itemId());
		// distinct collapses a workspace with several matching flow entries into one row.
		query.distinct();
		query.filter(wqm.flows().targetWorkspace().itemId()._eq(query.newUUIDArg())._and(wqm.flows().flags()._eq(query.newIntegerArg())));
		// Workspaces that have a flow with the requested flag targeting the given workspace

		int key = forAccept ? 1 : 2;

		Object[] params = { workspaceHandle.getItemId(),key };
		ArrayList<WorkspaceHandle> resultList = new ArrayList<WorkspaceHandle>();
		IDataQueryResult page = rtc.service(IServerQueryService.class).queryData(query, params);
		try {
			while (page.hasNext()) {
				WorkspaceHandle other = ScmFactory.eINSTANCE.createWorkspaceHandle();
				other.setItemId(page.nextDataRow().getUUID(0));
				resultList.add(other);
			}
		} finally {
			page.close();
		}
		WorkspaceHandle[] result = new WorkspaceHandle[resultList.size()];
		resultList.toArray(result);
		return result;
	}


	/**
	 * Counterpart of findWorkspaceDeliverFlows that passes forAccept true to internalFindFlows.
	 */
	public IWorkspaceHandle[] findWorkspaceAcceptFlows(
			final IWorkspaceHandle workspaceHandle,
			IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkValidTransaction(3);
		return (IWorkspaceHandle[]) runInTransaction(true,
				new IScmTransactionContextRunnable() {
					@SuppressWarnings("deprecation")
					public Object run(ScmTransactionContext rtc,

							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {



						return internalFindFlows(workspaceHandle, true, rtc);

					}
				}, monitor);
	}

	/**
	 * Returns one page of workspaces and/or streams whose name, or optionally whose owner's name,
	 * matches the pattern case-insensitively. Requesting only workspaces adds stream false, only
	 * streams adds stream true, and both adds no stream filter. The page size is clamped to 512
	 * and the IItemQueryPage comes straight from IQueryService, so later pages are fetched through
	 * it rather than through this method.
	 */
	@Override
	public IItemQueryPage findWorkspacesByName(
			final String namePattern, 
			final boolean matchWorkspaces,
			final boolean matchStreams,
			final boolean matchOwners, final int pageSize,
			IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		if (namePattern == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException("namePattern must not be null"));
		}
		if (!matchWorkspaces && !matchStreams) {
			throw new TeamRepositoryException(new IllegalArgumentException(
			"either matchWorkspaces or matchStreams must be true (or both)"));
		}
		if (pageSize <= 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("pageSize must be positive"));
		}
		checkValidTransaction(3);
		final int adjustedPageSize = Math.min(pageSize, 512);
		return (IItemQueryPage) runInTransaction(
				true, new IScmTransactionContextRunnable() {
					@SuppressWarnings("all")
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
						IQueryService queryService = rtc
								.service(IQueryService.class);
						BaseWorkspaceQueryModel.WorkspaceQueryModel wqm = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
						IItemQuery query = IItemQuery.FACTORY
								.newInstance(wqm);
						List<Object> params = new ArrayList<Object>(3);
						IPredicate ownersFilter = null;
						String pattern = namePattern;
						// Only clients at or above the CLIENT_CONFIG_601 level get pattern
						// conversion; older clients' patterns are used as given, without a
						// trailing %.
						if( !CompatibilityUtil
								.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
							pattern = com.ibm.team.scm.common.internal.util.QueryUtils
							.convertToQueryPattern(pattern, false, false);		
						}
						// Workspace owners are matched by contributor name and stream owners by
						// process-area name, each with its own copy of the pattern; the two owner
						// predicates are ORed.
						if (matchOwners) {
							if (matchWorkspaces) {
								// Workspaces are owned by contributors; match on the contributor name
								ownersFilter = wqm.owner()._target(BaseContributorQueryModel.ContributorQueryModel.ROOT).name()._ignoreCaseLike(query.newStringArg(),'\\');
								params.add(pattern);
							}
							if (matchStreams) {
								IPredicate sOwnersFilter = 
									wqm.owner()._target(BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT).name()._ignoreCaseLike(query.newStringArg(),'\\');
								params.add(pattern);
								if (ownersFilter == null) {
									ownersFilter = sOwnersFilter;
								} else {
									ownersFilter = ownersFilter._or(sOwnersFilter);
								}
							}
						}
						IPredicate filter = null;

						if (matchWorkspaces && !matchStreams) {
							filter = wqm.stream()._isFalse();
						} else if (!matchWorkspaces && matchStreams) {
							filter = wqm.stream()._isTrue();
						}

						// The name placeholder is created after any owner placeholders, so the
						// pattern is appended last to keep positions aligned even though the
						// predicate reads name OR owners.
						IPredicate nameFilter = wqm.name()._ignoreCaseLike(query.newStringArg(),'\\');
						params.add(pattern);
						IPredicate combined = ownersFilter == null ? nameFilter
								: nameFilter._or(ownersFilter);

						if (filter == null) {
							filter = combined;
						} else {
							filter = filter._and(combined);
						}

						query.filter(filter);
						return queryService.queryItems(query,
								params.toArray(), adjustedPageSize);
					}
				}, monitor);
	}
	/**
	 * Searches change sets matching criteria, optionally scoped to a baseline, a workspace, or one
	 * component of a workspace, and returns up to 512 readable handles. Baseline and workspace are
	 * mutually exclusive, and an intermediates search forbids a change type other than -1 and a
	 * non-empty name. Inside the transaction, scope objects are read-checked and turned into
	 * history-graph iterator providers that are chained and handed to the mediator's
	 * findChangeSets, whose results pass through batched read-access filtering.
	 */
	@Override
	public IChangeSetHandle[] findChangeSets(final IChangeSetSearchCriteria criteria,
			final int maxResults, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException
	{
		if (maxResults < 1)
		{
			throw new TeamRepositoryException(new IllegalArgumentException());

		}
		if (criteria == null) 
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ChangeSetSearchCriteria c = (ChangeSetSearchCriteria) criteria;
		if ((c.getBaseline() != null) && (c.getWorkspace() != null)){
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (c.getSearchIntermediatesForItem()) {
			if ((c.getChangeType() != -1)
					|| ((c.getName() != null) && (c.getName().length() != 0)))
			{
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkValidTransaction(3);
		// Sync times are checked before the transaction and validated again with validateSync
		// inside it against the transaction context.
		checkSyncTimes(syncTimes);
		assertLicense("com.ibm.team.scm.readaccess.general");

		final int maximum = Math.min(512, maxResults);
		return runInTransaction(true, new IScmTransactionContextRunnable<IChangeSetHandle[]>() {
			public Object run(final ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				ScmServiceInternal.validateSync(syncTimes, rtc);
				final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				List<Merger.ScmIteratorProvider<HistoryGraphNode>> iteratorProviders = new ArrayList<Merger.ScmIteratorProvider<HistoryGraphNode>>();
				ChangeSetSearchCriteria cr = (ChangeSetSearchCriteria) criteria;
				// Some criteria cannot match and return an empty array without querying: change
				// type 0, or a modified-after that is not strictly before modified-before, such as
				// both set to the same instant.
				if (cr.getChangeType() == 0) {
					return new IChangeSetHandle[0];
				}
				if ((cr.getModifiedAfter() != null) && (cr.getModifiedBefore() != null)
						&& (cr.getModifiedAfter().compareTo(cr.getModifiedBefore()) >= 0))
				{
					return new IChangeSetHandle[0];
				}
				if (cr.getBaseline() != null) {
					try {
						// A missing baseline yields no results rather than an error, and a
						// baseline from a different component than the requested one also yields
						// an empty array.
						final Baseline b = validator.checkReadAccess(cr.getBaseline());
						if ((cr.getComponent() != null)
								&& (!b.getComponent().sameItemId(cr.getComponent())))
						{
							return new IChangeSetHandle[0];
						}
						iteratorProviders.add(new Merger.ScmIteratorProvider<HistoryGraphNode>() {
							public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
								return rtc.getHistoryGraphNodeIterator(b.getHistoryGraphNode());
							}
						});
					} catch (ItemNotFoundException e) {
						return new IChangeSetHandle[0];
					}
				} else if (cr.getWorkspace() != null) {
					// Without a component, every component entry of the workspace contributes a
					// provider, added in reverse order of the fetched list; with a component, only
					// that entry's history is searched, and a workspace lacking the component
					// returns empty.
					if (cr.getComponent() == null) {
						validator.checkReadAccess(cr.getWorkspace());
						Collection<ComponentEntryHandle> entries = WorkspaceUtils.findComponentEntriesForWorkspace(cr.getWorkspace(),rtc);
						if (entries.isEmpty()) {
							return new IChangeSetHandle[0];
						}
						List<ComponentEntry> entryList = rtc.fetchLatest(new ArrayList<ComponentEntryHandle>(entries));
						for (int i = entryList.size() -1; i >= 0; --i) {
							final ComponentEntry entry = entryList.get(i);
							iteratorProviders.add(new Merger.ScmIteratorProvider<HistoryGraphNode>() {
								public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
									return rtc.getHistoryGraphNodeIterator(entry.getHistoryGraphNode());
								}
							});
						}
					} else {
						validator.checkReadAccess(cr.getWorkspace() , cr.getComponent());
						final ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(cr.getWorkspace(),cr.getComponent(),rtc);
						if (e == null) {
							return new IChangeSetHandle[0];
						}
						iteratorProviders.add(new Merger.ScmIteratorProvider<HistoryGraphNode>() {
							public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
								return rtc.getHistoryGraphNodeIterator(e.getHistoryGraphNode());
							}
						});
					}
				} else if (cr.getComponent() != null) {
					// A component alone adds no history provider, so chainedProviders stays null
					// and the mediator searches by criteria only; the read check still runs first.
					ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(cr.getComponent());
				}


				Merger.ScmIteratorProvider<HistoryGraphNode> chainedProviders;
				if (iteratorProviders.isEmpty()) {
					chainedProviders = null;
				} else {
					Merger.ScmIteratorProvider[] iterators = iteratorProviders
					.toArray(new Merger.ScmIteratorProvider[iteratorProviders.size()]);
					chainedProviders = Merger.chainIteratorProviders(iterators);
				}

				List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(maximum);
				List<IChangeSetHandle> nextPage = new ArrayList<IChangeSetHandle>(maximum);
				Merger.ScmIterator<IChangeSetHandle> it = rtc.getScmMediator().findChangeSets((ChangeSetSearchCriteria) criteria, chainedProviders, maximum);
				try {
					// remaining counts the free slots in the current page and is passed to hasNext
					// and next. Trace with maximum 2: a and b fill the page, remaining hits 0 and
					// the page is filtered; if only a is readable, result is [a] and remaining
					// resets to 2. Then c arrives, the stream ends, and the leftover page [c] is
					// filtered, giving [a, c].
					int remaining = maximum;
					boolean hasNext;
					do {
						hasNext = it.hasNext(remaining);
						boolean doFilter;
						if (hasNext) {
							nextPage.add(it.next(remaining));
							doFilter = --remaining == 0;
						} else {
							// No more results, so filter whatever is left in the page
							doFilter = !nextPage.isEmpty();
						}
						if (doFilter) {
							List<IChangeSetHandle> filtered = validator.filterForReadAccess(nextPage);
							// Stop once the filtered page would exceed the maximum
							if (filtered.size() + result.size() > maximum) {
								result.addAll(filtered.subList(0, maximum - result.size()));
								break ;
							}
							result.addAll(filtered);
							nextPage.clear();
							remaining = maximum;
						}	
					} while (hasNext);
				} finally {
					it.close();
				}
				return result.toArray(new IChangeSetHandle[result.size()]);
			}
		}, monitor);
	}
	/**
	 * Reports, for each given change set, which flow targets of the workspace already contain it.
	 * Only flows whose flags overlap flowFlags are considered. For each target the component
	 * entries for the change sets' components are collected with their history-graph hashes; each
	 * component's entries are then scanned with findHGNsForIterator, and every entry whose history
	 * holds a change set adds its workspace to that change set's report. Reports follow input
	 * order, and a change set that reached no target keeps an empty workspace list.
	 */
	@Override
	public IChangeSetFlowReport[] findWhereChangeSetsHaveFlowed(final IWorkspaceHandle workspaceHandle,
			final int flowFlags, final IChangeSetHandle[] changeSetHandles,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
		checkValidTransaction(3);
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 
		if (!FlowFlags.isValid(flowFlags)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 
		if ((changeSetHandles == null) || (changeSetHandles.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 
		for (IChangeSetHandle csh : changeSetHandles) {
			if (csh == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		return (IChangeSetFlowReport[]) (Object) (ChangeSetFlowReport[]) runInTransaction(
				true, new AbstractScmService.ScmTransactionRunnable<ChangeSetFlowReport[]>() {
					public ChangeSetFlowReport[] run(final ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						// Change sets are grouped by component id so each component's history is
						// searched once for all of its change sets.
						Map<UUID, List<ChangeSet>> csByComponent = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles,rtc);
						Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
						for (UUID key : csByComponent.keySet()) {
							components.put(key, (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(key, null));
						}
						IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
						validator.checkReadAccess(workspaceHandle );
						Workspace workspace = rtc.fetchLatest(workspaceHandle);
						rtc.addWorkspaceTimeDependency(workspace);
						// Capacity is size / 0.75 so the map holds all flows without rehashing at
						// HashMap's default load factor.
						Map<UUID, IWorkspaceHandle> potentialCandidates = new HashMap<UUID, IWorkspaceHandle>((int)(workspace.getFlows().size() / 0.75));
						for (FlowEntry flowEntry : (List<FlowEntry>) (List<?>) workspace.getFlows()) {
							// Ignore flows other than the ones requested.
							if ((flowEntry.getFlags() & flowFlags) == 0) continue;
							// A flow is kept when its flags share at least one bit with flowFlags;
							// targets are keyed by id so a target reached through several flows is
							// checked once.
							IWorkspaceHandle targetWorkspace = flowEntry.getTargetWorkspace();
							potentialCandidates.put(targetWorkspace.getItemId(),targetWorkspace);
						}
						// No matching flows so no change can flow from here
						if (potentialCandidates.isEmpty()) {
							// Returning a report for each change set keeps the output aligned with
							// the input even when no flow qualifies.
							return emptySearchResult(changeSetHandles, flowFlags);
						}
						// Create some maps so that we don't have to repeatedly iterate
						int initialSize = (int) (potentialCandidates.size() / 0.75);
						// For updating the change sets with which workspaces they flowed to
						final Map<UUID, IWorkspaceHandle> candidates = new HashMap<UUID, IWorkspaceHandle>(initialSize);

						// For finding the component entries to use
						final Map<UUID, ComponentEntry> componentEntries = new HashMap<UUID, ComponentEntry>(initialSize);
						Map<UUID, Set<UUID>> componentToEntries = new HashMap<UUID, Set<UUID>>(initialSize);
						
						// For computing the history nodes intersection
						Map<UUID,String> entryToGraphNodeHash = new HashMap<UUID, String>();
						Map<String,UUID> historyToEntryId = new HashMap<String, UUID>();
						final Map<String,Merger.ScmIteratorProvider<HistoryGraphNode>> iteratorProviders = new HashMap<String, Merger.ScmIteratorProvider<HistoryGraphNode>>();
						Collection<IComponentHandle> componentList = components.values();
						for (IWorkspaceHandle candidate : potentialCandidates.values()) {
							// A target holding none of the involved components cannot contain any
							// of the change sets and is not recorded as a candidate.
							Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(candidate,componentList, rtc);
							if (entries.isEmpty()) {
								continue;
							}
							for (ComponentEntry ce : entries) {
								// Each entry whose history will be read is registered with
								// addChangeHistoryTimeDependency, as the source workspace was with
								// addWorkspaceTimeDependency.
								rtc.addChangeHistoryTimeDependency(ce);
								UUID componentId = ce.getComponent().getItemId();
								// Build map of potential component entries by component
								Set<UUID> getByComponentId = componentToEntries.get(componentId);
								if (getByComponentId == null) {
									getByComponentId = new HashSet<UUID>();
									componentToEntries.put(componentId,getByComponentId);
								}
								UUID entryId = ce.getItemId();
								getByComponentId.add(entryId);

								// Build map of potential component entries by id
								componentEntries.put(entryId, ce);

								final String hash = ce.getHistoryGraphNode();
								entryToGraphNodeHash.put(entryId, hash);
								historyToEntryId.put(hash, entryId);
								// Providers are keyed by history hash, so entries sharing a hash
								// share one provider.
								iteratorProviders.put(hash, new Merger.ScmIteratorProvider<HistoryGraphNode>() {
									public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
										return rtc.getHistoryGraphNodeIterator(hash);
									}});
							}
							UUID candidateId = candidate.getItemId();
							candidates.put(candidateId, candidate);
						}
						if (candidates.isEmpty()) {
							return emptySearchResult(changeSetHandles, flowFlags);
						}
						ChangeSetFlowReport[] result = new ChangeSetFlowReport[changeSetHandles.length];
						// This is an easy lookup for the report so we can just add the workspaces later
						Map<UUID,ChangeSetFlowReport> resultByChangeSetId = new HashMap<UUID, ChangeSetFlowReport>();
						// Every input change set gets a report up front; if the same change set id
						// is passed twice, the id map holds only the later report, and only that
						// one receives workspaces.
						for (int i = 0; i < changeSetHandles.length; i++) {
							ChangeSetFlowReport report = ScmDtoFactory.eINSTANCE.createChangeSetFlowReport();
							result[i] = report;
							report.setChangeSet(changeSetHandles[i]);
							report.setFlowType(flowFlags);
							resultByChangeSetId.put(changeSetHandles[i].getItemId(), report);
						}
						for (UUID componentId : components.keySet()) {
							List<ChangeSet> changeSetsForThisComponent = csByComponent.get(componentId);
							Set<UUID> entries = componentToEntries.get(componentId);		
							if (entries == null) {
								continue;
							}
							Set<UUID> changeSetsForComponent = ConfigUtil.getItemIds(changeSetsForThisComponent);
							// One cache instance is shared across all entries of a single
							// component, and a fresh one is created for each component.
							HistoryGraphNodeCache cache = new HistoryGraphNodeCache();
							for (UUID componentEntryId : entries) {
								String hash = entryToGraphNodeHash.get(componentEntryId);
								Merger.ScmIteratorProvider<HistoryGraphNode> iteratorProvider = iteratorProviders.get(hash);
								// found holds the ids of this component's change sets that appear
								// in the entry's history; each of them gets the entry's workspace
								// added to its report.
								Set<UUID> found = HistoryGraphUtil.findHGNsForIterator(iteratorProvider, changeSetsForComponent, cache);
								if (!found.isEmpty()) {
									// Somebody flowed the change set from that component entry's workspace!
									ComponentEntry ce = componentEntries.get(componentEntryId);
									for (UUID changeSetId : found) {
										ChangeSetFlowReport report = resultByChangeSetId.get(changeSetId);
										report.getWorkspaces().add(ce.getWorkspace());
									}
								}
							}
						}
						return result;
					}

					// Builds one report per input change set with no workspaces, for when no flow
					// target could hold any of them.
					private ChangeSetFlowReport[] emptySearchResult(
							IChangeSetHandle[] changeSetHandles, int flowFlags) {
						int length = changeSetHandles.length;
						ChangeSetFlowReport[] result = new ChangeSetFlowReport[length];
						for (int i = 0; i < length; i++) {
							result[i] = ScmDtoFactory.eINSTANCE.createChangeSetFlowReport();
							result[i].setChangeSet(changeSetHandles[i]);
							result[i].setFlowType(flowFlags);
						}
						return result;
					}
				}, monitor);
	}

	/**
	 * Returns the owner of each given component in input order. Rejects an empty array, a null
	 * element, or the same component id twice, checks the license and read access to every
	 * component, then finds and fetches the component-owner items and keys them by component id so
	 * the input order can be restored.
	 */
	@Override
	public IAuditableHandle[] findComponentOwners(IComponentHandle[] components,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if ((components == null) || (components.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		Set<UUID> componentIds = new HashSet<UUID>(components.length);
		for (IComponentHandle ch : components) {
			if (ch == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			// HashSet.add returns false for an id already seen, which is how duplicates are
			// detected.
			if (!componentIds.add(ch.getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return runInTransaction(
				true, new AbstractScmService.ScmTransactionRunnable<IAuditableHandle[]>() {

					public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
						for (IComponentHandle c : components) {
							ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(c);
						}
						List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(components, rtc);
						List<ComponentOwner> owners = FetchUtil.fetchAllLatest(componentOwners, rtc);
						Map<UUID, ComponentOwner> byCompId = new HashMap<UUID, ComponentOwner>((int) (owners.size() / 0.75));
						for (ComponentOwner owner : owners) {
							byCompId.put(owner.getComponent().getItemId(), owner);
						}
						List<IAuditableHandle> result = new ArrayList<IAuditableHandle>(owners.size());
						for (IComponentHandle comp : components) {
							// Looking owners up by component id restores the caller's order
							// regardless of the order findOwners returned them in.
							result.add(byCompId.get(comp.getItemId()).getOwner());
						}
						return result.toArray(new IAuditableHandle[result.size()]);
					}
				}, repoMonitor);
	}


	/**
	 * Returns each component's custom context id in input order, using the same argument checks
	 * and owner lookup as findComponentOwners. A component whose owner has no custom context is
	 * reported as IContext.PUBLIC.
	 */
	public UUID[] findComponentVisibilities(IComponentHandle[] components,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if ((components == null) || (components.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		Set<UUID> componentIds = new HashSet<UUID>(components.length);
		for (IComponentHandle ch : components) {
			if (ch == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (!componentIds.add(ch.getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		return runInTransaction(
				true, new AbstractScmService.ScmTransactionRunnable<UUID[]>() {

					public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
						for (IComponentHandle c : components) {
							ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(c);
						}
						List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(components, rtc);
						List<ComponentOwner> owners = FetchUtil.fetchAllLatest(componentOwners, rtc);
						Map<UUID, ComponentOwner> byCompId = new HashMap<UUID, ComponentOwner>((int) (owners.size() / 0.75));
						for (ComponentOwner owner : owners) {
							byCompId.put(owner.getComponent().getItemId(), owner);
						}
						List<UUID> result = new ArrayList<UUID>(owners.size());
						for (IComponentHandle comp : components) {
							UUID customContext = byCompId.get(comp.getItemId()).getCustomContext();
							if (customContext == null) {
								customContext = IContext.PUBLIC;
							}
							result.add(customContext);
						}
						return result.toArray(new UUID[result.size()]);
					}
				}, repoMonitor);
	}

	/**
	 * Describes each component's visibility as a read-scope object. Read permission mode 0 becomes
	 * a public, private or contributor-deferring scope for contributor owners, chosen by the
	 * custom context, and a process-area scope for other owners; mode 1 becomes a team-area
	 * private scope; mode 2 becomes an access-group scope, except for clients below the
	 * CLIENT_CONFIG_601 level, which get an unknown scope; any other mode is unknown. Position i
	 * of the result describes owners.get(i).
	 */
	public IReadScope[] findDetailedComponentVisibilities(
			IComponentHandle[] components, IRepositoryProgressMonitorHandle repoMonitor)
	throws TeamRepositoryException {
		if ((components == null) || (components.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		Set<UUID> componentIds = new HashSet<UUID>(components.length);
		for (IComponentHandle ch : components) {
			if (ch == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (!componentIds.add(ch.getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (IReadScope[]) runInTransaction(true,
				new AbstractScmService.ScmTransactionRunnable<IAuditableHandle[]>() {
					public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
						for (IComponentHandle c : components) {
							ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(c);
						}
						List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(components, rtc);
						List<ComponentOwner> owners = FetchUtil.fetchAllLatest(componentOwners, rtc);
						IReadScope[] visibilities = new IReadScope[owners.size()];
						for (int i = 0; i < visibilities.length; i++) {
							ComponentOwner owner = owners.get(i);
							IReadScope result;
							if (owner.getReadPermissionMode() == 0) {
								if ((owner.getOwner() instanceof IContributorHandle)) {
									UUID context = owner.getCustomContext();
									if (context == null) {
										result = IReadScope.FACTORY.createPublicScope();
									} else if (context.equals(ReadAccessUtils.CUSTOM_PRIVATE)) {
										result = IReadScope.FACTORY.createPrivateScope();
									} else {
										IContributorDeferringScope privateScope = IReadScope.FACTORY.createContributorDeferringScope();
										// A custom context other than the private marker is taken
										// as a project area id and wrapped in a handle for the
										// deferring scope.
										IProjectAreaHandle paHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(context, null);
										privateScope.setScope(paHandle);
										result = privateScope;
									}
								} else {
									ProcessAreaScope procScope = (ProcessAreaScope) IReadScope.FACTORY.createProcessAreaScope();
									procScope.setProcessArea(owner.getOwner());
									result = procScope;
								}
							} else if (owner.getReadPermissionMode() == 1)
							{
								TeamAreaPrivateScope privateVis = (TeamAreaPrivateScope) IReadScope.FACTORY.createTeamAreaPrivateScope();
								privateVis.setTeamArea(owner.getOwner());

								result = privateVis;
							} else if (owner.getReadPermissionMode() == 2) {
								if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
								{
									result = IReadScope.FACTORY.createUnknownScope();
								}
								else
								{
									AccessGroupScope accessScope = (AccessGroupScope) IReadScope.FACTORY.createAccessGroupScope();
									accessScope.setAccessGroupId(owner.getCustomContext());
									result = accessScope;
								}
							} else {
								result = IReadScope.FACTORY.createUnknownScope();
							}
							visibilities[i] = result;
						}
						return visibilities;
					}
				}, repoMonitor);
	}
	/**
	 * Reads max.locks.returned.in.query from configuration, but only values above 512 take effect:
	 * 2000 gives 2000, while 100, 512 or an unset property give 512.
	 */
	private int getMaxPageSizeForLocks() {
		Integer maxPageSizeForLocks = getIntegerConfigProperty("max.locks.returned.in.query");
		if (maxPageSizeForLocks != null && maxPageSizeForLocks > 512) {
			return maxPageSizeForLocks;
		}
		return 512;
	}

	/**
	 * Lists locks in the given streams, optionally narrowed by component, contributor and
	 * versionable, grouped as stream, component, contributor and versionable. Streams are checked
	 * to exist and be streams before any transaction. Lock reports from the mediator are
	 * read-filtered per stream and component, counted into nested maps up to the limit, then
	 * filtered again per versionable when the result objects are built. The transaction is retried
	 * on RetryableDatabaseException when the transaction type read before the loop was 1;
	 * otherwise the exception is rethrown.
	 */
	@Override
	public ILockSearchResult findLocks(final ILockSearchCriteria criteria, final int maxResults,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (criteria == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (maxResults < 1) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		LockSearchCriteria crit = (LockSearchCriteria) criteria;
		if (!crit.getStreams().isEmpty()) {
			IItem[] streams = getRepositoryItemServiceForScm().fetchItems((IItemHandle[]) crit.getStreams().toArray(
					new IWorkspaceHandle[crit.getStreams().size()]), null);
			int index = 0;
			for (IItem s : streams) {
				// A null slot is treated as a missing stream, and index tracks which requested
				// stream it was so the exception names it.
				if (s == null) {
					throw new ItemNotFoundException(crit.getStreams().get(index));
				}
				if (!((IWorkspace) s).isStream()) {
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
				++index;
			}
		}

		ITransactionService txnSvc = getService(ITransactionService.class);
		// The transaction type is read once, before the first attempt, and reused for every retry
		// decision.
		int txnType = txnSvc.currentTransactionType();

		while (true) {
			try {
				return runInTransaction(true, new IScmTransactionContextRunnable<ILockSearchResult>() {
					public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
					{
						// Duplicate streams and components are collapsed by item id before the
						// read checks and the query.
						List<IWorkspaceHandle> streams = new ArrayList<IWorkspaceHandle>(ConfigUtil
								.tableForItemsTolerateDuplicates(criteria.getStreams()).values());

						List<IComponentHandle> components = new ArrayList<IComponentHandle>(ConfigUtil.tableForItemsTolerateDuplicates(criteria.getComponents())
								.values());

						IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
						for (IWorkspaceHandle s : streams) {
							validator.checkReadAccess(s);
						}
						for (IComponentHandle c : components) {
							validator.checkReadAccess(c);
						}

						UUID[] versionableItemIds = ConfigUtil.tableForItemsTolerateDuplicates(criteria.getVersionables()).keySet()
								.toArray(new UUID[ConfigUtil.tableForItemsTolerateDuplicates(criteria.getVersionables()).keySet().size()]);
						IContributorHandle contributor = criteria.getContributor();

						// Nested maps keyed by stream id, component id, contributor id and
						// versionable id; each versionable key counts once against the limit
						// however many reports repeat it.
						HashMap<UUID, HashMap<UUID, HashMap<UUID, HashMap<UUID, IVersionableHandle>>>> workspaceMap = new HashMap<UUID, HashMap<UUID, HashMap<UUID, HashMap<UUID, IVersionableHandle>>>>();

						rtc.checkCancelled(monitor);

						int maximum = Math.min(maxResults, getMaxPageSizeForLocks());
						int remaining = maximum;
						boolean hasMore = false;
						// The iterator is asked for maximum + 1 so one lock beyond the limit can
						// be seen, which is what sets the over-limit flag.
						Merger.ScmIterator<IStreamLockReport> it = rtc.getScmMediator().findLocks(streams, components, contributor, versionableItemIds, maximum + 1);
						try {
							slrLoop: while (it.hasNext(maximum +1)) {
								IStreamLockReport slr = it.next(maximum +1);
								Collection<IComponentLockReport> clr = slr.getComponentLocks();
								ArrayList<IManagedItemHandle> toCheck = new ArrayList<IManagedItemHandle>(1 + clr.size());
								for (IComponentLockReport r : clr) {
									toCheck.add(r.getComponent());
								}
								toCheck.add(slr.getStream());
								final IManagedItem[] items = new IManagedItem[toCheck.size()];
								// Components and the stream are fetched in slices of at most 2048
								// and copied into items at their original positions, so items[k]
								// matches toCheck.get(k).
								for (int i = 0; i < items.length; i += 2048) {
									int top = Math.min(2048 + i, items.length);
									List<ManagedItem> latest = rtc.fetchLatest(toCheck.subList(i, top));
									int idx = i;
									for (ManagedItem item : latest) {
										items[idx] = item;
										++idx;
									}
								}
								// One validation call covers all items; the flag at index j
								// belongs to the j-th component report, and the final flag belongs
								// to the stream, which is why an unreadable stream drops the whole
								// report.
								boolean[] access = validator.validateManagedItems(items);
								// Filter out any locks on items that the current user can't see
								// All items are validated at once, so the last one is the stream.
								if (!access[items.length - 1]) {
									continue;
								}
								HashMap<UUID, HashMap<UUID, HashMap<UUID, IVersionableHandle>>> componentMap = (HashMap) workspaceMap.get(slr
										.getStream().getItemId());
								int j = 0;

								for (IComponentLockReport r : clr) {
									// Only iterate if it wasn't filtered
									if (access[j]) {
										Collection<IVersionableLock> vls = r.getLocks();

										if (!vls.isEmpty()) {
											if (componentMap == null) {
												// Once the limit is used up, creating any new map
												// level would mean an uncounted lock, so the scan
												// stops with hasMore set.
												if (remaining == 0) {
													hasMore = true;
													break slrLoop;
												}
												componentMap = new HashMap<UUID,HashMap<UUID,HashMap<UUID,IVersionableHandle>>>();
												workspaceMap.put(slr.getStream().getItemId(), componentMap);
											}

											HashMap<UUID, HashMap<UUID, IVersionableHandle>> userMap = (HashMap) componentMap.get(r.getComponent()
													.getItemId());
											if (userMap == null) {
												if (remaining == 0) {
													hasMore = true;
													break slrLoop;
												}
												userMap = new HashMap<UUID, HashMap<UUID, IVersionableHandle>>();
												componentMap.put(r.getComponent().getItemId(), userMap);
											}

											// Trace with limit 2: v1 and v2 are new keys and bring
											// remaining to 0; a repeat of v1 is already counted
											// and passes; a new v3 sets hasMore and ends the scan.
											for (IVersionableLock vl : vls) {
												HashMap<UUID, IVersionableHandle> versionableMap = (HashMap) userMap.get(vl.getContributor()
														.getItemId());
												if (versionableMap == null) {
													if (remaining == 0) {
														hasMore = true;
														break slrLoop;
													}
													versionableMap = new HashMap<UUID, IVersionableHandle>();
													userMap.put(vl.getContributor().getItemId(), versionableMap);
												}
												// Once the limit is reached, only already counted locks may still be seen
												if (remaining == 0) {
													if (!versionableMap.containsKey(vl.getVersionable().getItemId()))  {
														hasMore = true;
														break slrLoop;
													}
												}
												else if (versionableMap.put(vl.getVersionable().getItemId(), vl.getVersionable()) == null) {
													// Note the putting null means a new entry.
													// otherwise we have a new value that we already counted
													remaining -= 1;
												}
											}
										}
									}
									j++;
								}
							}
						} finally {
							it.close();
						}
						// The over-limit flag reflects the count before per-versionable filtering,
						// so a result can be over the limit yet list fewer locks after filtering.
						LockSearchResult result = ScmDtoFactory.eINSTANCE.createLockSearchResult();
						result.setOverLimit(hasMore);
						List<WorkspaceLocks> wls = result.getStreamReports();
						for (Map.Entry<UUID,HashMap<UUID,HashMap<UUID,HashMap<UUID,IVersionableHandle>>>> wsEntry : workspaceMap.entrySet()) {
							UUID wsId = wsEntry.getKey();
							HashMap<UUID , HashMap<UUID , HashMap<UUID , IVersionableHandle>>> cmpMap =wsEntry.getValue();
							IWorkspaceHandle wsh = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(wsId, null);
							WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
							wl.setWorkspace(wsh);
							List<ComponentLocks> cls = wl.getComponentLocks();
							for (Map.Entry<UUID,HashMap<UUID,HashMap<UUID,IVersionableHandle>>> cmpEntry : cmpMap.entrySet()) {
								UUID cmpId = cmpEntry.getKey();
								HashMap<UUID , HashMap<UUID , IVersionableHandle>> contributorMap =cmpEntry.getValue();
								IComponentHandle cmph = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(cmpId, null);
								ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
								cl.setComponent(cmph);
								List<ContributorLocks> uls = cl.getContributorLocks();
								// Collect all versionables of the component to validate them at once
								List<IVersionableHandle> allComponentVersionables = new ArrayList<IVersionableHandle>();
								for (Map.Entry<UUID,HashMap<UUID,IVersionableHandle>> ulEntry : contributorMap.entrySet()) {
									HashMap<UUID,IVersionableHandle> itemMap = ulEntry.getValue();
									allComponentVersionables.addAll( itemMap.values());
								}
								// All versionables of one component are validated in a single
								// call; validation[i] pairs with allComponentVersionables.get(i).
								IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
								boolean[] validation = vpp.validateForRead(rtc, cmph, allComponentVersionables.toArray(new IVersionableHandle[allComponentVersionables.size()]));
								Set<UUID> inaccessible = new HashSet<UUID>();
								for (int i = 0; i < validation.length; i++) {
									boolean accessible = validation[i];
									if (!accessible) {
										inaccessible.add(allComponentVersionables.get(i).getItemId());
									}
								}
								for (Map.Entry<UUID,HashMap<UUID,IVersionableHandle>> ulEntry : contributorMap.entrySet()) {
									UUID contributorId = ulEntry.getKey();
									HashMap<UUID,IVersionableHandle> itemMap = ulEntry.getValue();
									IContributorHandle ch = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
									ContributorLocks ul = ScmDtoFactory.eINSTANCE.createContributorLocks();
									ul.setContributor(ch);
									for (IVersionableHandle vh : itemMap.values()) {
										// Need to filter out items that this user can't see.
										// Can still see logged in user's locks though
										if (!inaccessible.contains(vh.getItemId()) || contributorId.equals(rtc.getLoggedInContributor().getItemId()))
										{
											ul.getVersionables().add(vh);
										}
									}
									// Contributors, components and streams left without any
									// visible versionable are omitted from the result.
									if (!ul.getVersionables().isEmpty()) {
										uls.add(ul);
									}
								}
								if (!uls.isEmpty()) {
									cls.add(cl);
								}
							}
							if (!cls.isEmpty()) {
								wls.add(wl);	
							}
						}
						return result;
					}
				}, monitor);
			} catch (RetryableDatabaseException e) {
				// A retryable failure re-runs the whole transaction only when the transaction type
				// observed before the loop was 1.
				if (txnType == 1)
					continue;
				throw e;
			}
		}
	}

	/**
	 * Gathers the target of every flow of the workspace, whatever its flags, and runs findLocks on
	 * them as streams with Integer.MAX_VALUE, so the effective limit becomes
	 * getMaxPageSizeForLocks(). findLocks opens its own runInTransaction inside this one and
	 * rejects any target that is not a stream. The same retry rule on RetryableDatabaseException
	 * applies here.
	 */
	public ILockSearchResult findLocksInFlowTargets(final IWorkspaceHandle workspaceHandle,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ITransactionService txnSvc = getService(ITransactionService.class);
		int txnType = txnSvc.currentTransactionType();

		while (true) {
			try {
				return runInTransaction(true, new IScmTransactionContextRunnable<ILockSearchResult>() {
					public Object run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
					{
						IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
						validator.checkReadAccess(workspaceHandle);

						Workspace w = rtc.fetchLatest(workspaceHandle);
						List<FlowEntry> flows = (List<FlowEntry>) (List<?>) w.getFlows();
						ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();

						for (FlowEntry flow : flows) {
							IWorkspaceHandle targetWorkspace = flow.getTargetWorkspace();
							criteria.getStreams().add(targetWorkspace);
						}
						rtc.checkCancelled(monitor);
						return findLocks(criteria, Integer.MAX_VALUE, monitor);
					}
				}, monitor);
			} catch (RetryableDatabaseException e) {
				if (txnType == 1)
					continue;
				throw e;
			}
		}
	}
	/**
	 * Requires a component, checks the license and read access to the component, then returns
	 * every baseline set that includes at least one baseline of that component.
	 */
	public IBaselineSetHandle[] findBaselineSetsUsing(final IComponentHandle comp,
			IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
		if (comp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (IBaselineSetHandle[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(comp);
				return internalFindBaselineSetsUsing(rtc, comp, monitor);
			}

		}, progress);
	}
	/**
	 * Counts the component's baselines with a single-row count query; the count sizes the
	 * disk-backed map.
	 */
	private long countBaselinesForComponent(IComponentHandle comp) throws TeamRepositoryException {
		BaseBaselineQueryModel.BaselineQueryModel m = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(m);
		q.filter(m.component()._eq(q.newItemHandleArg()));
		q.select(q.count());
		IServerQueryService qsvc = getService(IServerQueryService.class);
		IDataQueryResult result = qsvc.queryData(q, new Object[] { comp });
		try {
			return result.nextDataRow().getLong(0);
		} finally {
			result.close();
		}
	}

	/**
	 * Puts each baseline id of the component into the map with a null value, using the map as a
	 * set of ids.
	 */
	private void populateBaselinesForComponent(Map<UUID, UUID> baselinesUuids, IComponentHandle comp) throws TeamRepositoryException {
		BaseBaselineQueryModel.BaselineQueryModel m = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(m);
		q.filter(m.component()._eq(q.newItemHandleArg()));
		q.select(m.itemId());
		IServerQueryService qsvc = getService(IServerQueryService.class);
		IDataQueryResult result = qsvc.queryData(q, new Object[] { comp });
		try {
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				UUID uuid = row.getUUID(0);
				baselinesUuids.put(uuid, null);
			}
		} finally {
			result.close();
		}
	}
	/**
	 * Finds baseline sets that use a component by loading the component's baseline ids into a map
	 * backed by a temporary file, then scanning every baseline set in the repository in batches of
	 * 2048 and keeping each set that lists at least one of those ids. The map is sized from the
	 * baseline count with a 0.99 load factor. Cancellation is checked before the scan and once per
	 * batch. Once the file exists, the map is closed and the file deleted on every exit, and an
	 * IOException on close is ignored.
	 */
	private IBaselineSetHandle[] internalFindBaselineSetsUsing(ScmTransactionContext rtc, IComponentHandle comp,
			IRepositoryProgressMonitorHandle progress)
	throws TeamRepositoryException {
		long blCount = countBaselinesForComponent(comp);
		File backing;
		try {
			backing = File.createTempFile("findBaselineSetsUsing", ".dbhm");
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		UuidDiskBackedHashMap baselineUuids = null;
		try {
			baselineUuids = new UuidDiskBackedHashMap(blCount, 0.99, backing);
			populateBaselinesForComponent(baselineUuids, comp);
			rtc.checkCancelled(progress);
			BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
			IDataQuery q = IDataQuery.FACTORY.newInstance(m);
			q.select(m.itemId());
			IServerQueryService qsvc = getService(IServerQueryService.class);
			IDataQueryResult result = qsvc.queryData(q, new Object[0]);
			IRepositoryItemService itemService = getRepositoryItemServiceForScm();
			List<IBaselineSetHandle> snapshots = new ArrayList<IBaselineSetHandle>();
			try {
				while (result.hasNext()) {
					rtc.checkCancelled(progress);
					List<IItemHandle> handles = new ArrayList<IItemHandle>(2048);
					for (int i = 0; i < 2048 && result.hasNext(); i++) {
						IDataRow row = result.nextDataRow();
						UUID uuid = row.getUUID(0);
						handles.add(IBaselineSet.ITEM_TYPE.createItemHandle(uuid, null));
					}
					IItem[] toWalk = itemService.fetchItems(handles.toArray(new IItemHandle[0]), IRepositoryItemService.COMPLETE);
					for (IItem i : toWalk) {
						IBaselineSet ss = (IBaselineSet) i;
						// break stops checking a set after its first matching baseline, so each
						// set is added once.
						for (IBaselineHandle blHandle : ss.getBaselines()) {
							if (baselineUuids.containsKey(blHandle.getItemId())) {
								snapshots.add(ss);
								break;
							}
						}
					}
				}
			} finally {
				result.close();
			}
			return snapshots.toArray(new IBaselineSetHandle[0]);
		} finally {
			if (baselineUuids != null) {
				try {
					baselineUuids.close();
				} catch (IOException e) {
				}
			}
			backing.delete();
		}
	}

	/**
	 * Requires a component, checks license and read access, then lists contributors holding
	 * suspended change sets in that component.
	 */
	public IContributorHandle[] findContributorsWithSuspendedChangesIn(
			final IComponentHandle comp, IRepositoryProgressMonitorHandle progress)
	throws TeamRepositoryException {
		if (comp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (IContributorHandle[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(comp);
				return internalFindContributorsWithSuspendedChangesIn(rtc, comp, monitor);
			}

		}, progress);
	}

	/**
	 * Distinct contributor ids from suspended entries whose change set belongs to the component,
	 * each wrapped in a handle without a state id.
	 */
	private IContributorHandle[] internalFindContributorsWithSuspendedChangesIn(ScmTransactionContext rtc, IComponentHandle comp,
			IRepositoryProgressMonitorHandle progress) 
	throws TeamRepositoryException {
		
		BaseSuspendedQueryModel.SuspendedQueryModel m = BaseSuspendedQueryModel.SuspendedQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(m);
		q.filter(m.changeSet().component()._eq(q.newItemHandleArg()));
		q.select(m.contributor().itemId()).distinct();
		IServerQueryService qsvc = getService(IServerQueryService.class);
		IDataQueryResult result = qsvc.queryData(q, new Object[] { comp });
		try {
			List<IContributorHandle> contribs = new ArrayList<IContributorHandle>(100);
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				contribs.add((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
						row.getUUID(0), null));
			}
			return contribs.toArray(new IContributorHandle[contribs.size()]);
		} finally {
			result.close();
		}

	}
	/**
	 * Requires a component, checks license and read access, then lists the readable workspaces
	 * that include the component.
	 */
	public IWorkspaceHandle[] findWorkspacesUsing(final IComponentHandle comp,
			IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
		if (comp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (IWorkspaceHandle[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(comp);
				return internalFindWorkspacesUsing(rtc, comp, monitor);
			}

		}, progress);
	}
	/**
	 * Reads the workspace id of every component entry for the component, then drops workspaces the
	 * caller cannot read with one filterForReadAccess call. Declared as Object because the
	 * runnable returns it directly; the value is an IWorkspaceHandle array.
	 */
	protected Object internalFindWorkspacesUsing(ScmTransactionContext rtc, IComponentHandle comp,
			IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
		BaseComponentEntryQueryModel.ComponentEntryQueryModel m = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(m);
		q.filter(m.component()._eq(q.newItemHandleArg()));
		q.select(m.workspace().itemId());
		IServerQueryService qsvc = getService(IServerQueryService.class);
		IDataQueryResult result = qsvc.queryData(q, new Object[] { comp });
		try {
			List<IWorkspaceHandle> workspaces = new ArrayList<IWorkspaceHandle>(100);
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				workspaces.add((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(row.getUUID(0), null));
			}
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			workspaces = validator.filterForReadAccess(workspaces);			
			return workspaces.toArray(new IWorkspaceHandle[workspaces.size()]);

		} finally {
			result.close();
		}
	}
	/**
	 * Used to reject lists containing a null handle; an empty list gives false.
	 */
	private boolean containsNull(List<? extends IItemHandle> h) {
		for (IItemHandle i : h) {
			if (i == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates the locate request: 1 to 256 non-null change sets, at least one workspace,
	 * snapshot or baseline, no nulls among them, and at most 512 of them in total, so 300
	 * workspaces plus 213 baselines is rejected. The work itself is done by
	 * LocateChangeSetsOperation inside the transaction.
	 */
	@Override
	public ILocateChangeSetsSearchResult[] findLocateChangeSets(final ILocateChangeSetsSearchCriteria scope,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (scope == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (scope.getChangeSets().isEmpty()) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (containsNull(scope.getChangeSets())) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (scope.getChangeSets().size() > 256) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (scope.getWorkspaces().isEmpty() && scope.getSnapshots().isEmpty() && scope.getBaselines().isEmpty()) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (containsNull(scope.getWorkspaces()) || containsNull(scope.getSnapshots())
				|| containsNull(scope.getBaselines())) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (scope.getWorkspaces().size() + scope.getSnapshots().size() + scope.getBaselines().size() > 512) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		checkValidTransaction(3);
		return (ILocateChangeSetsSearchResult[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return new LocateChangeSetsOperation(rtc, scope).run(monitor);
			}

		}, monitor);
	}

	/**
	 * Rejects a null workspace, a null or empty array, null elements and repeated change set ids,
	 * each with its own message, then runs FindGapFillingChangeSetsOperation in a transaction.
	 */
	public IGapFillingChangeSetsReportList findChangeSetsToAcceptToFillGap(final IWorkspaceHandle workspaceHandle,
			final IChangeSetHandle[] changeSetsToAccept,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (changeSetsToAccept == null || changeSetsToAccept.length == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("change sets must not be null or empty"));
		}

		Set<UUID> seen = new HashSet<UUID>();
		for (IChangeSetHandle cs : changeSetsToAccept) {
			if (cs == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("change set must not be null"));
			}
			if (!seen.add(cs.getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException("do not pass in duplicate change sets"));
			}
		}		
		return (IGapFillingChangeSetsReportList) runInTransaction(true, new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return new FindGapFillingChangeSetsOperation(rtc, workspaceHandle, changeSetsToAccept).run(monitor);
			}

		}, monitor);

	}
	/**
	 * Runs a prebuilt versionable query through VersionableQueryHandler with the size passed as
	 * given; there is no probe-by-one paging or clamping here.
	 */
	public IVersionableHandle[] findVersionablesQuery(final IGenericQueryNode nodes, final int maxQuerySize, 
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException  {
		Assert.isNotNull(nodes);
		return (IVersionableHandle[])runInTransaction(true,new IScmTransactionContextRunnable() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				return VersionableQueryHandler.executeQuery(nodes, rtc, maxQuerySize, monitor);
			}
		},monitor);
	}
	/**
	 * Probe-by-one paging over WorkspaceQueryHandler with the requested workspace kind: the
	 * handler is asked for maxQuerySize + 1, and an extra handle, if present, marks the result as
	 * not done and is removed before createQueryResult sets the continuation timestamp.
	 */
	public ItemQueryResult findWorkspaces2(final IGenericQueryNode nodes,
			final int maxQuerySize, final WorkspaceEnum kind,
			final boolean oldestFirst,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException  {
		Assert.isNotNull(nodes);
		return runInTransaction(true,new IScmTransactionContextRunnable<ItemQueryResult>() {
			public ItemQueryResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
				List<IWorkspaceHandle> result = WorkspaceQueryHandler.executeQuery(nodes, rtc,kind, maxQuerySize +1, oldestFirst, monitor);
				boolean isDone = result.size() <= maxQuerySize; 
				if (!isDone){
					List<IWorkspaceHandle> updateResult = new LinkedList<IWorkspaceHandle>(result);
					updateResult.remove(result.size() -1);
					result = updateResult;
				}
				return createQueryResult(rtc, result, isDone);	
			}
		},monitor);
	}
}
