/*
 * Translates a generic query tree from the API into an item query over baseline sets and runs it.
 * The constructor maps each operation name to a handler object, and the inherited generateQuery
 * dispatches each node to the handler registered for it. Each handler builds a predicate with
 * placeholder arguments from the shared parameter factory and returns it with a list of values in
 * the same order as those placeholders. executeQuery creates the root query, asks a fresh handler
 * for the predicate, orders by modification time and runs it through QueryUtils with a read-access
 * post-query handler and a result limit.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.QueryArgumentAccessHelper;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.PostQueryHandler;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * This class handles translating the <code>IGenericQueryNode</code> structure used in the API to AST queries used internally.
 */
public class BaselineSetQueryHandler extends AbstractScmQueryHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{
	 
	// These classes implement the QueryOperationHandler interface to handler different types of sub-queries. 
	//Take a look at the ScmQueryOperationLibrary classes for some generic implementations.
	 
	/**
	 * Handler for the equals operation on the baselineSet name.
	 */
	private static class BaselineSetEQwithNameOperationHandler extends ScmQueryOperationLibrary.AbstractEQwithNameOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Points the inherited equals logic at the stored name field, while the matches handler
		 * further down uses normalizedName instead.
		 */
		@Override
		public IStringField getNameModel(BaseBaselineSetQueryModel.BaselineSetQueryModel model) {
			return model.name();
		}
		
	}
	
	/**
	 * An advanced property used to query for baselineSets owned by a particular workspace or stream
	 */
	private static abstract class BaselineSetForProcessAreaOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Supplied by each concrete subclass: true restricts matches to baselines owned by a
		 * stream and false to those owned by a workspace; it also picks the operation name handed
		 * to the argument helper.
		 */
		public abstract boolean forStream();
		
		/**
		 * Expects one argument naming the owner, either a bare UUID or an item handle. The
		 * predicate pairs a UUID placeholder on the owner's item id with a boolean placeholder on
		 * the owner's stream flag, so paramList must hold the owner first and the flag second; the
		 * stream subclass, for example, yields [handle, true].
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			// Starts from the workspace operation name and switches to the stream name, so the
			// helper is given the name this handler was registered under.
			String operation = QueryOperations.OPERATION_FOR_WORKSPACE;
			if (forStream())
				operation = QueryOperations.OPERATION_FOR_STREAM;
			
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(operation, args, 1);
			ReadAccessUtils.getFactory().getValidator(rtc);	
			
			// The raw node is inspected so its runtime type decides whether argument 0 is read as
			// a UUID or as an item handle.
			ISubQueryNode firstArg = args.get(0);	
			IWorkspaceHandle workspaceHandle;
			
			// A UUID parameter carries only the id, so a workspace-typed handle is created from it
			// with null as the second argument.
			if (firstArg instanceof ISubQueryNode.IParamUUID) {
				UUID workspaceUUID = children.getAsUUID(0);
				workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
			} else {
				workspaceHandle = (IWorkspaceHandle) children.getAsItemHandle(0);
			}
			
			// Placeholder order here fixes the order of paramList below: owner id first, stream
			// flag second.
			IPredicate subPredicate = model.owner().itemId()._eq(parameterFactory.newUUIDArg())
							._and(model.owner().stream()._eq(parameterFactory.newBooleanArg()));
			List<Object> paramList = new LinkedList<Object>();
			paramList.add(workspaceHandle);
			// The primitive result is autoboxed to a Boolean to fill the boolean placeholder.
			paramList.add(forStream());
			
			return new QueryExpression(subPredicate,paramList);
		}
		
	}	
	
	/**
	 * An advanced property used to query for baselineSet in a process area
	 */
	private static class BaselineSetInProcessAreaOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Accepts exactly one argument naming a process area, as a UUID or a handle, and matches
		 * baselines whose owner is itself owned by that area. The stream flag is written into the
		 * predicate as the literal true rather than a placeholder, so only the process area goes
		 * into paramList and a baseline owned by a workspace under that area does not match.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			// The count is checked before the helper is built, so any other count fails with this
			// message.
			if (args.size()!=1)
				throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
									
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_in_processarea", args, //$NON-NLS-1$
									1);
					
			ISubQueryNode firstArg = args.get(0);	
			IProcessAreaHandle pArea = null;
			
			if (firstArg instanceof ISubQueryNode.IParamUUID) {
				UUID processUUID = children.getAsUUID(0);
				// As with workspaces, a bare UUID becomes a process-area-typed handle with null as
				// the second argument.
				pArea = (IProcessAreaHandle) IProcessArea.ITEM_TYPE.createItemHandle(processUUID, null);
			} else {
				pArea = (IProcessAreaHandle) children.getAsItemHandle(0);
			}
			
			// Only the owner's owner uses a placeholder; the stream term is constant, so one
			// parameter is bound.
			IPredicate subPredicate = model.owner().owner()._eq(parameterFactory.newItemHandleArg())
							._and(model.owner().stream()._eq(Boolean.valueOf(true)));
			List<Object> paramList = new LinkedList<Object>();
			paramList.add(pArea);
			
			return new QueryExpression(subPredicate,paramList);
		}
				
	}
	
	/**
	 * Handler for baselineSet "inProjectArea" operation
	 */
	private static class BaselineSetInProjectAreaOperationHandler extends ScmQueryOperationLibrary.AbstractInProjectAreaOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Supplies the owner's owner field, so the inherited project-area logic compares the
		 * process area that owns the baseline's workspace or stream.
		 */
		@Override
		public BaseItemHandleQueryModel.ItemHandleQueryModel getFieldQueryModel(BaseBaselineSetQueryModel.BaselineSetQueryModel model) {
			return model.owner().owner();
		}
		
	}
	
	/**
	 * An advanced property used to query for baselineSet in a particular workspace or stream
	 */
	private static class BaselineSetInStreamOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Expects two arguments: the owner, as a UUID or a handle, and a flag saying whether that
		 * owner is a stream. It checks read access on the owner before building the query and
		 * compares the owner handle itself through an item-handle placeholder.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_in_stream", args, 2); //$NON-NLS-1$
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);	
			
			ISubQueryNode firstArg = args.get(0);	
			// Argument 1 becomes the value of the stream-flag placeholder; for example, arguments
			// (workspaceId, false) give parameters [handle, false].
			boolean isStream = children.getAsBoolean(1);
			IWorkspaceHandle workspaceHandle;
			
			if (firstArg instanceof ISubQueryNode.IParamUUID) {
				UUID workspaceUUID = children.getAsUUID(0);
				workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
			} else {
				workspaceHandle = (IWorkspaceHandle) children.getAsItemHandle(0);
			}
			
			// Read access is checked on the resolved owner handle before any predicate is built.
			validator.checkReadAccess(workspaceHandle);
			
			IPredicate subPredicate = model.owner()._eq(parameterFactory.newItemHandleArg())
							._and(model.owner().stream()._eq(parameterFactory.newBooleanArg()));
			List<Object> paramList = new LinkedList<Object>();
			paramList.add(workspaceHandle);
			paramList.add(isStream);
			
			return new QueryExpression(subPredicate,paramList);
		}		
	}

	/**
	 * Handler for baselineSet "inTeamArea" operation
	 */
	private static class BaselineSetInTeamAreaOperationHandler extends ScmQueryOperationLibrary.AbstractInTeamAreaOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Uses the same owner-of-owner field as the project-area handler, so the inherited
		 * team-area logic compares the process area owning the baseline's workspace or stream.
		 */
		@Override
		public BaseItemHandleQueryModel.ItemHandleQueryModel getFieldQueryModel(BaseBaselineSetQueryModel.BaselineSetQueryModel model) {
			return model.owner().owner();
		}
		
	}
	
	/**
	 * An advanced property used to query for baselineset in a particular workspace
	 */
	private static class BaselineSetInWorkspaceOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Exactly one argument, the owner as a UUID or a handle. After a read-access check on that
		 * owner, baselines are matched on owner equality alone; no stream-flag term is added.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			if (args.size()!=1)
				throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
						
			BaseBaselineSetQueryModel.BaselineSetQueryModel root = model;
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_in_Workspace", args, 1); //$NON-NLS-1$
						
			ISubQueryNode firstArg = args.get(0);	
			IWorkspaceHandle workspaceHandle;
			
			if (firstArg instanceof ISubQueryNode.IParamUUID) {
				UUID workspaceUUID = children.getAsUUID(0);
				workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
			} else {
				workspaceHandle = (IWorkspaceHandle) children.getAsItemHandle(0);
			}
			
			// The check runs after the owner is resolved and before the predicate is built.
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			validator.checkReadAccess(workspaceHandle);
			
			IPredicate subPredicate = root.owner()._eq(parameterFactory.newItemHandleArg());
			List<Object> paramList = new LinkedList<Object>();
			paramList.add(workspaceHandle);
			
			return new QueryExpression(subPredicate,paramList);
		}
				
	}
	
	/**
	 * An advanced property used to query for baselineSet modifed in a date range
	 */
	private static class BaselineSetModifiedInDateRangeOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Takes exactly two timestamps, start and end, either of which may be null. Both bounds
		 * are strict, so a baseline modified exactly at start or end is excluded. A value is
		 * appended only for a non-null bound, which keeps paramList aligned with the placeholders
		 * actually created.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			if (args.size()!=2)
				throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
							
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_modifiedin_daterange_filter", args, 2); //$NON-NLS-1$
			
			Timestamp start = children.getAsTimestamp(0);
			Timestamp end = children.getAsTimestamp(1);

			IPredicate subPredicate1 = null;
			List<Object> paramList = new LinkedList<Object>();
			
			if (start != null) {
				subPredicate1 = model.modified()._gt(parameterFactory.newDateTimeArg());
				paramList.add(start);
			}
			
			IPredicate subPredicate2 = null;
			if (end != null) {
				subPredicate2 = model.modified()._lt(parameterFactory.newDateTimeArg());
				paramList.add(end);
			}
			
			// Both bounds give the two predicates joined by AND; start alone gives only the lower
			// bound, e.g. start=T1 and end=null give "modified > ?" with [T1]. The last branch
			// covers end alone and also both null, in which case the expression carries a null
			// predicate and an empty list.
			if (subPredicate1 != null && subPredicate2 != null) {			
				return new QueryExpression(subPredicate1._and(subPredicate2), paramList);
			} else if (subPredicate1 != null) {
				return new QueryExpression(subPredicate1, paramList);
			} else {
				return new QueryExpression(subPredicate2, paramList);
			}
		}		
	}
		
	/**
	 * An advanced property used to filter by baselineSet name
	 */
	private static class BaselineSetNameFilterOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Expects three arguments: name text, an exact-match flag and an ignore-case flag.
		 * Case-sensitive searches compare the stored name; case-insensitive ones normalize the
		 * input first and compare normalizedName. Non-exact searches use LIKE with backslash as
		 * the escape character.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			if (args.size()!=3)
				throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
									
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_name_filter", args, 3); //$NON-NLS-1$
			
			String name = children.getAsString(0);			
			boolean isExact = children.getAsBoolean(1);
			boolean ignoreCase = children.getAsBoolean(2);
									
			List<Object> paramList = new LinkedList<Object>();
			
			IPredicate itemNamePredicate = null;
			if (!ignoreCase) {
				// An empty name leaves the predicate null, and no parameter is added below.
				if (!name.equals("")) { //$NON-NLS-1$
					if (isExact) { 
						itemNamePredicate = model.name()._eq(parameterFactory.newStringArg());
					} else {
						itemNamePredicate = model.name()._like(parameterFactory.newStringArg(),'\\');
						// Below the CLIENT_CONFIG_601 client level the text just gets a trailing
						// %, so "rel" becomes "rel%" and matches any name starting with rel; other
						// clients get the text converted by convertToQueryPattern.
						if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
							name = name + '%';
						else
							name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,false,true);
					}
				}
			} else {
				// Normalization runs before the empty check, so a name that normalizes to an empty
				// string also yields no predicate.
				name = getNormalizedName(name);
				if (!name.equals("")) { //$NON-NLS-1$
					if (isExact) { 
						itemNamePredicate = model.normalizedName()._eq(parameterFactory.newStringArg());					
					} else {
						itemNamePredicate = model.normalizedName()._like(parameterFactory.newStringArg(), '\\');
						if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
							name = name + '%';
						else
							name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,false,true);
					}					
				}
			}
			// The parameter is added only when a predicate with a placeholder was built.
			if (itemNamePredicate != null)
				paramList.add(name);
			
			// itemNamePredicate may be null here with an empty list, the same shape that the
			// null-root case in generateQuery returns.
			return new QueryExpression(itemNamePredicate,paramList);
		}	
		
	}
	
	/**
	 * Gives the inherited matches logic the normalizedName field rather than the plain name.
	 */
	private static class BaselineSetNameMatchesOperationHandler extends ScmQueryOperationLibrary.AbstractNameMatchesOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		@Override
		public IStringField getNameModel(BaseBaselineSetQueryModel.BaselineSetQueryModel model) {
			return model.normalizedName();
		}
		
	}
	
	/**
	 * An advanced property used to filter by owner Workspace name
	 */
	private static class BaselineSetOwnerNameFilterOperationHandler implements QueryOperationHandler<BaseBaselineSetQueryModel.BaselineSetQueryModel>{

		/**
		 * Takes the same three arguments as the name filter, but follows the owner reference as a
		 * workspace and tests that workspace's name or normalizedName. Here the argument count is
		 * given only to the helper, with no separate args.size() check. The empty test runs on the
		 * raw input, before normalization.
		 */
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaseBaselineSetQueryModel.BaselineSetQueryModel model,
				QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baselineset_owner_filter", args, 3); //$NON-NLS-1$
			
			String name = children.getAsString(0);			
			boolean isExact = children.getAsBoolean(1);
			boolean ignoreCase = children.getAsBoolean(2);
									
			List<Object> paramList = new LinkedList<Object>();
			
			IPredicate itemNamePredicate = null;
			// Here, as in the name filter above, an empty name produces no predicate and no
			// parameter.
			if (!name.equals("")) { //$NON-NLS-1$
				if (!ignoreCase) {
					if (isExact) { 
						// _target with the workspace root model is what lets the predicate reach
						// the owner's name field inside the same baseline query.
						itemNamePredicate = model.owner()._target(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT).name()
										._eq(parameterFactory.newStringArg());
						paramList.add(name);
					} else {
						// The pattern is built before the predicate here; the order does not
						// matter because the value is only bound when the query runs.
						if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
							name = name + '%';
						else
							name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,false,true);
						itemNamePredicate = model.owner()._target(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT).name()
										._like(parameterFactory.newStringArg(),'\\');
						paramList.add(name);
					}
				} else {
					// In the case-insensitive branch the input is normalized and compared against
					// the owner's normalized name field.
					String thisName = getNormalizedName(name);					
					if (isExact) { 
						itemNamePredicate = model.owner()._target(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT).normalizedName()
							._eq(parameterFactory.newStringArg());												
					} else {
						itemNamePredicate = model.owner()._target(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT).normalizedName()
							._like(parameterFactory.newStringArg(), '\\');
						if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
							thisName = thisName + '%';
						else
							thisName = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(thisName,false,true);
						
					}
					// A single add covers both inner branches, since each built a predicate with
					// exactly one string placeholder.
					paramList.add(thisName);
				}
			}
			
			return new QueryExpression(itemNamePredicate,paramList);
		}	
		
	}
	
	/**
	 * Shared by both name filters, so user input goes through the same locale-independent
	 * normalization before it is compared with a normalizedName field.
	 */
	protected static String getNormalizedName(String name) {		
			return LocaleUtil.localeIndependentSafeNormalization(name);		
	}
			
	/**
	 * Registers one handler per operation name. Generic AND, OR, attribute-exists and
	 * tags-contains come from the shared library and the rest are baseline-specific. The literal
	 * baselineset_* keys repeat the operation names that the handlers pass to
	 * QueryArgumentAccessHelper.
	 */
	public BaselineSetQueryHandler(){
		Map<String, QueryOperationHandler> queryFunctions = new HashMap<String, QueryOperationHandler>();
		queryFunctions.put(QueryOperations.OPERATION_AND, ScmQueryOperationLibrary.genericANDOperationHandler);
		queryFunctions.put(QueryOperations.OPERATION_OR, ScmQueryOperationLibrary.genericOROperationHandler);
		queryFunctions.put(QueryOperations.OPERATION_EQUALS, new BaselineSetEQwithNameOperationHandler());
		queryFunctions.put(QueryOperations.OPERATION_HAS_ATTRIBUTE, ScmQueryOperationLibrary.customAttributeExistOperationHandler);
		queryFunctions.put("baselineset_in_processarea", new BaselineSetInProcessAreaOperationHandler()); //$NON-NLS-1$
		queryFunctions.put("baselineset_in_stream", new BaselineSetInStreamOperationHandler()); //$NON-NLS-1$
		queryFunctions.put("baselineset_in_Workspace", new BaselineSetInWorkspaceOperationHandler()); //$NON-NLS-1$
		queryFunctions.put("baselineset_name_filter", new BaselineSetNameFilterOperationHandler()); //$NON-NLS-1$
		queryFunctions.put("baselineset_owner_filter", new BaselineSetOwnerNameFilterOperationHandler()); //$NON-NLS-1$
		queryFunctions.put("baselineset_modifiedin_daterange_filter", new BaselineSetModifiedInDateRangeOperationHandler()); //$NON-NLS-1$
		queryFunctions.put(QueryOperations.OPERATION_MATCHES, new BaselineSetNameMatchesOperationHandler());
		queryFunctions.put(QueryOperations.OPERATION_CONTAINS, ScmQueryOperationLibrary.genericTagsContainsOperationHandler);
		queryFunctions.put(QueryOperations.OPERATION_IN_PROJECT_AREA,  new BaselineSetInProjectAreaOperationHandler());
		queryFunctions.put(QueryOperations.OPERATION_IN_TEAM_AREA,  new BaselineSetInTeamAreaOperationHandler());
		// For-workspace and for-stream share one abstract handler; only the subclass's forStream
		// value differs.
		queryFunctions.put(QueryOperations.OPERATION_FOR_WORKSPACE,  new BaselineSetForWorkspaceOperationHandler());
		queryFunctions.put(QueryOperations.OPERATION_FOR_STREAM,  new BaselineSetForStreamOperationHandler());
		setOperationHandlers(queryFunctions);
	}
	
	/**
	 * Generate a Predicate for the query.
	 * Non-null queries are delegated to the registered operation handlers.
	 * A null root query produces a null predicate.
	 */
	@Override
	public QueryExpression generateQuery(IGenericQueryNode scmQuery, BaseBaselineSetQueryModel.BaselineSetQueryModel model, 
			QueryParameterFactory parameterFactory, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) 
				throws TeamRepositoryException{		
						
		// Only a non-null root is dispatched to the registered handlers.
		if (scmQuery != null) {
			return super.generateQuery(scmQuery, model, parameterFactory, rtc, monitor);
		}
		
		// Null root query case - return a null queryexpression
		IPredicate filter = null;
		// A null predicate with an empty list; executeQuery passes this null straight to
		// queryRoot.filter, so the handler contributes no filter term.
		List<Object> paramList = new ArrayList<Object>();
		return new QueryExpression(filter, paramList);
	}
	
	/**
	 * Runs a full baseline set search returning at most maxQuerySize handles, ordered by
	 * modification time: oldest first when oldestFirst is true, newest first otherwise. Results go
	 * through a post-query handler built from the caller's read-access validator.
	 */
	public static List<IBaselineSetHandle> executeQuery(IGenericQueryNode scmQuery, ScmTransactionContext rtc, int maxQuerySize, boolean oldestFirst,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
		// rtc is required, since it supplies both the validators and the context the query runs
		// in.
		Assert.isNotNull(rtc);		
		// Create root query
		BaseBaselineSetQueryModel.BaselineSetQueryModel model = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;	
		IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(model);
		// A new handler is built for each call, and the parameter factory is tied to queryRoot so
		// that the placeholders the handlers create belong to this query.
		QueryExpression queryResult = new BaselineSetQueryHandler().generateQuery(scmQuery, model, QueryParameterFactory.FACTORY.newInstance(queryRoot), rtc, monitor);	 
		// Ordering is independent of the predicate, so it can be set after generation.
		if (oldestFirst) {
			queryRoot.orderByAsc(model.modified());
		} else {
			queryRoot.orderByDsc(model.modified());
		}
		queryRoot.filter(queryResult.predicate);
		PostQueryHandler<IBaselineSetHandle, IBaselineSetHandle> filter = PostQueryHandler.FACTORY.newInstance(ReadAccessUtils.getFactory().getValidator(rtc));
		// The parameter list is turned into an array in placeholder order; a value added without a
		// matching placeholder, or the reverse, would shift every binding after it.
		return QueryUtils.executeQuery(rtc, queryRoot, queryResult.parameters.toArray(), maxQuerySize, filter);
	}
	
	/**
	 * Registered for the for-stream operation; makes the shared handler bind true to the owner's
	 * stream flag.
	 */
	private static class BaselineSetForStreamOperationHandler extends BaselineSetForProcessAreaOperationHandler {

		@Override
		public boolean forStream() {
			return true;
		}
		
	}
	
	/**
	 * Registered for the for-workspace operation; binds false to the owner's stream flag, so
	 * baselines owned by streams are excluded.
	 */
	private static class BaselineSetForWorkspaceOperationHandler extends BaselineSetForProcessAreaOperationHandler {

		@Override
		public boolean forStream() {
			return false;
		}
		
	}
	
}
