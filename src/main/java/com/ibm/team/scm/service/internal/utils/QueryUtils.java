/*
 * Runs repository item queries inside an SCM transaction and builds the predicates they filter on.
 * executeQuery is the core: it reads handles from the server query result, buffers them in batches
 * of up to 2048, and passes each batch through an optional PostQueryHandler, which either fetches
 * the latest item states or filters by read access. QueryExpression pairs a predicate with the
 * ordered parameter values its input args expect, so conditions from createInListCondition and
 * createReadScopePredicate can be joined with _and while their parameters stay aligned.
 * QueryParameterFactory lets callers create input args without holding the IQuery itself.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.query.BaseReadScopeQueryModel;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class QueryUtils {

	/**
	 * Execute the specific query and fetch latest item state.
	 */
	public static <T extends IManagedItem> List<T> queryItems(ScmTransactionContext rtc, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		// The handler replaces each batch of handles with the fetched items, so the returned list
		// holds items rather than handles.
		PostQueryHandler<IManagedItemHandle, T> fetcher = PostQueryHandler.FACTORY.newInstance(rtc);
		return executeQuery(rtc, query, parameters, -1, fetcher);
	}

	/**
	 * Execute the specific query and return item handles.
	 */
	public static <T extends IManagedItemHandle> List<T> queryItemHandles(ScmTransactionContext rtc, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		// A null handler makes executeQuery return the handles unchanged.
		return executeQuery(rtc, query, parameters, -1, null);
	}

	/**
	 * executeQuery calls doHandling once per flushed batch, and never with an empty list.
	 */
	public interface PostQueryHandler<S,T> {
		/**
		 * Processes one page of query results.
		 * @return Result list, it may be same instance of source.
		 */
		public List<T> doHandling(List<S> source) throws TeamRepositoryException;
		
		public static interface PostQueryHandlerFactory {
			public <T extends IManagedItemHandle> PostQueryHandler<T,T> newInstance(IScmReadAccessValidator readAccessFilter);
			
			public <S extends IManagedItemHandle,T extends IManagedItem> PostQueryHandler<S,T> newInstance(ScmTransactionContext rtc);
		}
		
		/**
		 * The validator variant keeps S and T the same type and only drops handles the validator
		 * rejects; the transaction variant turns handles into items by fetching their latest
		 * state.
		 */
		public static final PostQueryHandlerFactory FACTORY = new PostQueryHandlerFactory() {

			public <T extends IManagedItemHandle> PostQueryHandler<T, T> newInstance(final IScmReadAccessValidator readAccessFilter) {
				return new PostQueryHandler<T, T>() {
					public List<T> doHandling(List<T> source) throws TeamRepositoryException {
						return readAccessFilter.filterForReadAccess(source);
					}
				};
			}

			@SuppressWarnings("unchecked")
			public <S extends IManagedItemHandle, T extends IManagedItem> PostQueryHandler<S, T> newInstance(final ScmTransactionContext rtc) {
				return new PostQueryHandler<S, T>() {
					public List<T> doHandling(List<S> source) throws TeamRepositoryException {
						List<? extends IManagedItemHandle> list = source;
						// The cast through List<?> lets the fetched list be returned as List<T>;
						// its elements are not checked at compile time.
						return (List<T>) (List<?>) rtc.fetchLatest( (List<? extends IManagedItemHandle>) list);
					}
				};
			}
			
		};
	}

	/**
	 * Runs the query page by page, passing each page through the optional handler.
	 * A negative maxResultSize means no limit.
	 */
	public static <S extends IManagedItemHandle,T> List<T> executeQuery(ScmTransactionContext rtc, IItemQuery query, Object[] parameters, int maxResultSize, PostQueryHandler<S, T> resultFilter) throws TeamRepositoryException {
		IServerQueryService querySvc = rtc.service(IServerQueryService.class);
		
		// Handles are buffered up to this many before the handler runs, which bounds the size of
		// each fetch or filter call.
		final int pageSize = 2048;
		List<S> nextPage = new ArrayList<S>(pageSize);
		List<T> results = new ArrayList<T>(pageSize);
		// The result is opened before the try, so once opened it is closed in finally on every
		// path, including when the handler throws.
		IItemQueryResult page = querySvc.queryItems(query, parameters);
		boolean hasNext;
		try {
			
			do {
				// Checked at the top of each pass so that no further handles are read once a flush
				// reaches the limit. With maxResultSize 3 and no items dropped, the third handle
				// triggers a flush, results holds 3, and the next pass breaks. If the handler
				// drops items, results stays below the limit and reading continues.
				if (maxResultSize >= 0 && results.size() >= maxResultSize) {
					break;
				}
				hasNext = page.hasNext();
				boolean doFetch;
				if (hasNext) {
					@SuppressWarnings("unchecked")
					S handle =(S) page.nextHandle();
					nextPage.add(handle);
					// A batch is flushed when full or when it would bring the total up to the
					// limit; with 2000 results and a limit of 2100, the 100th buffered handle
					// triggers the flush.
					doFetch = nextPage.size() == pageSize || 
					(  maxResultSize >= 0 && nextPage.size()  + results.size() >= maxResultSize );
				} else {
					// no more item, flush rest items if any
					doFetch = !nextPage.isEmpty();
				}
				if (doFetch) {
					if (resultFilter != null) {
						// Results are copied before nextPage is cleared below, which matters
						// because a handler may return its source list itself and the unfiltered
						// path adds nextPage directly.
						results.addAll(resultFilter.doHandling(nextPage));
					} else {
						// Without a handler the results are the handles themselves.
						@SuppressWarnings("unchecked")
						List<T> handles = (List<T>) (List<?>) nextPage;
						results.addAll(handles);
					}
					nextPage.clear();
				}
			} while (hasNext);
		} finally {
			page.close();
		}
		return results;
	}

	/**
	 * Returns 1st result item handle.
	 */
	public static ItemHandle querySingleHandle(ScmTransactionContext rtc, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		IServerQueryService querySvc = rtc.service(IServerQueryService.class);

		// The limit is set on the query object passed in, not on a copy.
		query.setResultLimit(1);
		IItemQueryResult page = querySvc.queryItems(query, parameters);
		try {
			if (!page.hasNext()) {
				// An empty result gives null rather than an exception.
				return null;
			}
			return (ItemHandle)page.nextHandle();
		} finally {
			page.close();
		}
	}
	
	/**
	 * Pairs a predicate with the values for its input args in the order the args appear; combining
	 * two expressions appends the second's values after the first's, so the order keeps matching.
	 */
	public static class QueryExpression {
		private static List<Object> EMPTY_PARAM = Collections.unmodifiableList(new LinkedList<Object>());
		
		public final IPredicate predicate;
		public final List<Object> parameters;
		public QueryExpression(IPredicate predicate, List<Object> parameters) {
			super();
			this.predicate = predicate;
			// Null parameters become the shared empty list; otherwise the caller's list is wrapped
			// as an unmodifiable view, so later changes to that list still show through.
			this.parameters = parameters == null ? EMPTY_PARAM : Collections.unmodifiableList(parameters);
		}
		public QueryExpression _and(QueryExpression cond2) {
			// A null predicate, such as an empty name filter's, is no condition: the other stands alone.
			IPredicate both = cond2.predicate == null ? predicate : andPredicate(predicate, cond2.predicate);
			return  new QueryExpression(both, joinList(this.parameters, cond2.parameters)); 
		}
		public QueryExpression _or(QueryExpression cond2) {
			// this.predicate must not be null here, since _or is called on it directly.
			return  new QueryExpression(predicate._or(cond2.predicate), joinList(this.parameters, cond2.parameters)); 
		}
		/**
		 * Builds a new unmodifiable list holding the first list's values followed by the second's.
		 */
		private static List<Object> joinList(List<Object> list1, List<Object> list2) {
			if (list1 == null) return list2;
			if (list2 == null) return EMPTY_PARAM;
			LinkedList<Object> combindList = new LinkedList<Object>(list1);
			combindList.addAll(list2);
			return Collections.unmodifiableList(combindList);
		}
	}
	
	/**
	 * Looks up the SCM query service from the transaction and delegates.
	 */
	public static <T extends BaseItemHandleQueryModel & ISingleItemQueryModel> QueryExpression createInListCondition(IItemQuery query, T queryItem, List members, ScmTransactionContext rtc) {
		IScmQueryService  scmQueryService = rtc.service(IScmQueryService.class);
		return createInListCondition(query, queryItem, members, scmQueryService);
	}
		

	public static <T extends BaseItemHandleQueryModel & ISingleItemQueryModel> QueryExpression createInListCondition(IItemQuery query, T queryItem, List members, IScmQueryService scmQueryService) {
		// Wraps the query as a parameter factory so the input args are created on that query.
		return createInListCondition( QueryParameterFactory.FACTORY.newInstance(query), queryItem, members, scmQueryService);
	}

		/**
		 * Creates typed input args for a query; the only implementation shown forwards each call
		 * to the IQuery it was made with.
		 */
		public static interface QueryParameterFactory {
			
			public static interface Factory {
				public QueryParameterFactory newInstance(IQuery queryRoot);
			}
			
			public IStringInputArg newStringArg();

			public INumericInputArg newIntegerArg();

			public INumericInputArg newLongArg();

			public INumericInputArg newBigDecimalArg();

			public IBooleanInputArg newBooleanArg();

			public IDateTimeInputArg newDateTimeArg();
		
			public IUUIDInputArg newUUIDArg();
		
			public IEnumInputArg newEnumArg();

			public IItemHandleInputArg newItemHandleArg();

			public IItemTypeInputArg newItemTypeArg();
			
			
			/**
			 * Singleton for {@link QueryParameterFactory.Factory}
			 */
			public static final Factory FACTORY = new Factory() {

				public QueryParameterFactory newInstance(IQuery queryRoot) {
					return new QueryParameterFactoryImpl(queryRoot);
				}
				
			};
			
		}
		
		/**
		 * Each method delegates to the same-named method on the wrapped query.
		 */
		private static class  QueryParameterFactoryImpl implements QueryParameterFactory {
			private final IQuery factory;
			private QueryParameterFactoryImpl(IQuery query) {
				factory = query;
			}

			public IStringInputArg newStringArg() {
				return factory.newStringArg();
			}
			public INumericInputArg newIntegerArg() {
				return factory.newIntegerArg();
			}
			
			public INumericInputArg newLongArg() {
				return factory.newLongArg();
			}
			
			public INumericInputArg newBigDecimalArg() {
				return factory.newBigDecimalArg();
			}
			public IBooleanInputArg newBooleanArg() {
				return factory.newBooleanArg();
			}
			
			public IDateTimeInputArg newDateTimeArg() {
				return factory.newDateTimeArg();
			}
			
			public IUUIDInputArg newUUIDArg() {
				return factory.newUUIDArg();
			}
			public IEnumInputArg newEnumArg() {
				return factory.newEnumArg();
			}
			public IItemHandleInputArg newItemHandleArg() {
				return factory.newItemHandleArg();
			}
			
			public IItemTypeInputArg newItemTypeArg() {
				return factory.newItemTypeArg();
			}
			

		};
		

	/**
	 * Builds an IN condition on the given members; lists at or above the service's
	 * parameter limit are matched by item id through a large-list source instead.
	 */
	public static <T extends BaseItemHandleQueryModel & ISingleItemQueryModel> QueryExpression createInListCondition(QueryParameterFactory parameterFactory, T queryModel, List members, IScmQueryService scmQueryService) {
		List<Object> parameters = new LinkedList<Object>();
		int maxParmForInOperation = scmQueryService.getMaxParmForInOperation();
		IPredicate subPredicate;
		// With a service limit of 100, a list of 99 members gets 99 item handle args, while a list
		// of 100 goes to the large-list branch.
		if (members.size() < maxParmForInOperation) {
			IItemHandleInputArg[] list = new IItemHandleInputArg[members.size()];
			for (int i=0;i < members.size(); i++) {
				list[i] = parameterFactory.newItemHandleArg();
			}
			// The members themselves become the parameter values, one per arg, in list order.
			subPredicate = ((ISingleItemQueryModel) queryModel)._in(list);
			parameters.addAll(members);
		} else {
			// The large-list source holds an iterator over members, not a copy, and adds nothing
			// to parameters; ids are read only as the source is drained, and each member is cast
			// to IAuditableHandle.
			final Iterator<IAuditableHandle> ownerItr = members.iterator();
			subPredicate = queryModel.itemId()._inLargeList(new IInListValueSource<UUID>() {
				
				public UUID next() throws TeamRepositoryException {
					return ownerItr.next().getItemId();
				}
				
				public boolean hasNext() throws TeamRepositoryException {
					return ownerItr.hasNext();
				}
			});
		}
		return new QueryExpression(subPredicate, parameters);
	}

	/**
	 * Builds the read scope filter from the given context ids, read modes, owner types and owners.
	 * Null arguments are ignored.
	 */
	public static QueryExpression createReadScopePredicate(QueryParameterFactory parameterFactory, BaseReadScopeQueryModel queryModel, 
			Collection<Integer> readModes, Collection<UUID> contextIds, Collection<IItemType> ownerTypes, List<IAuditableHandle> owners, IScmQueryService queryService ) {
		List<Object> parameters = new LinkedList<Object>();
		IPredicate filter = null;
		
		if (contextIds != null) {
			// Copying into a set drops duplicate ids, so the number of UUID args below equals the
			// number of distinct ids.
			Set<UUID> contexts = new HashSet<UUID>(contextIds);
			// A null entry asks for items with no custom context; the NON_NULL_CONTEXT marker asks
			// for items whose context is neither null nor CUSTOM_PRIVATE. The handled entry is
			// removed from the set so it is not matched as an id.
			if (contexts.contains(null) && ! contexts.contains(ReadScopeUtils.NON_NULL_CONTEXT)) {
				filter = queryModel.customContext()._isNull();
				contexts.remove(null);
			} else if (contexts.contains(ReadScopeUtils.NON_NULL_CONTEXT) && ! contexts.contains(null)){
				filter = queryModel.customContext()._isNull()._or(queryModel.customContext()._eq(ReadScopeUtils.CUSTOM_PRIVATE));
				filter = filter._not();
				contexts.remove(ReadScopeUtils.NON_NULL_CONTEXT);
			}
			
			// Unlike createInListCondition, a set exactly at the service limit still uses plain
			// UUID args; only a larger set uses the large-list source.
			if (contexts.size() > queryService.getMaxParmForInOperation()) {
				final Iterator<UUID> idIterator = contexts.iterator();
				filter = andPredicate(filter, queryModel.customContext()._inLargeList(new IInListValueSource<UUID>() {
					
					public UUID next() throws TeamRepositoryException {
						return idIterator.next();
					}
					
					public boolean hasNext() throws TeamRepositoryException {
						return idIterator.hasNext();
					}
				}));
			} else if (contexts.size() > 0) {
				IUUIDInputArg[] list = new IUUIDInputArg[contexts.size()];
				// contexts.size() args are created and the same set is added to parameters, so the
				// two counts match.
				for (int i=0;i < contexts.size(); i++) {
					list[i] = parameterFactory.newUUIDArg();
				}
				filter = andPredicate(filter, queryModel.customContext()._in(list));
				parameters.addAll(contexts);
			}
		}
		if (readModes != null && ! readModes.isEmpty()) {
			// Read modes are given as values inside the predicate, so they add nothing to
			// parameters.
			filter = andPredicate(filter, queryModel.readPermissionMode()._in(readModes.toArray(new Integer[readModes.size()])) );
		}
		
		if (ownerTypes != null && ! ownerTypes.isEmpty()) {
			Iterator<IItemType> types = ownerTypes.iterator();
			// Types are joined with OR: for types A and B the condition is that the owner is of
			// type A or of type B. The result is then joined to the earlier filter with AND.
			IPredicate typePredicate = queryModel.owner()._isTypeOf(types.next());
			while (types.hasNext()) {
				typePredicate = typePredicate._or(queryModel.owner()._isTypeOf(types.next()));
			}
			filter = andPredicate(filter, typePredicate);
		}
		
		// Filter may still be null here if every argument was null or empty. That null reaches
		// QueryExpression, and _and then uses the owner condition on its own.
		QueryExpression expression = new QueryExpression(filter, parameters);
		
		// The owner condition is appended last, so its parameters follow the context ids in the
		// parameter list.
		if (owners != null && owners.size() > 0) {
			QueryExpression subExpression = createInListCondition(parameterFactory , queryModel.owner(), owners, queryService);
			expression = expression._and(subExpression);
		}
		
		return expression;
	}

	/**
	 * Lets conditions be chained from a null start: a null base yields newPredicate unchanged, so
	 * the first condition added stands alone.
	 */
	public static IPredicate andPredicate(IPredicate base, IPredicate newPredicate) {
		if (base == null) {
			return newPredicate;
		}
		return base._and(newPredicate);
	}
}
