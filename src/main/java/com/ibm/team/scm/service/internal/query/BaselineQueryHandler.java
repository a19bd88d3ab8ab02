/*
 * Turns a tree of baseline query operations into one item query over the baseline model and runs
 * it. The constructor maps each operation name to a handler, and hands the map to the superclass
 * through setOperationHandlers. Each handler turns its node's arguments into a predicate plus a
 * list of parameter values. It appends those values in the same order it creates placeholders from
 * the shared parameter factory. executeQuery builds the root query and feeds it to a fresh
 * handler's generateQuery. It then applies the resulting predicate and an ordering on modification
 * time, and runs the query with a read-access post-query filter.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.common.ISubQueryNode.IParamUUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel.BaselineQueryModel;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.operations.GetMergedBaselineHistoryOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.AbstractEQwithNameOperationHandler;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.AbstractNameMatchesOperationHandler;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.QueryArgumentAccessHelper;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * The handler objects kept in the map hold no fields, so the instance built for each executeQuery
 * call carries no state between queries.
 */
public class BaselineQueryHandler extends AbstractScmQueryHandler<BaseBaselineQueryModel.BaselineQueryModel> {
    
    /**
     * Reuses the library's equality handler but binds it to the raw name field. An equals
     * operation therefore compares the name as stored, while matches (below) uses the normalized
     * name.
     */
    private static class BaselineEQwithNameOperationHandler extends AbstractEQwithNameOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        @Override
        public IStringField getNameModel(BaselineQueryModel model) {
            return model.name();
        }
    }
    
    /*
     * Helper operation: QueryOperations.OPERATION_FOR_COMPONENT
     */
    private static class BaselineForComponentOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        
        /**
         * Accepts one argument, either a UUID parameter or an item handle, and builds an in-list
         * condition on the component field with a single entry. Unlike the baseline_for_component
         * handler, it makes no read-access check on the component.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            
            // If args is empty, the args.get(0) call below throws before the helper reads any
            // argument.
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_FOR_COMPONENT, args, 1);
            
            // extract the argument
            ISubQueryNode firstArg = args.get(0);

            IComponentHandle componentHandle;
            
            // A bare UUID is wrapped into a component handle with a null state id, so the handle
            // names the item rather than one stored state of it.
            if (firstArg instanceof IParamUUID)
            {
                UUID componentUUID = children.getAsUUID(0);
                componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentUUID, null);
            }
            else
                componentHandle = (IComponentHandle)children.getAsItemHandle(0);
            
            // Holds one entry. createInListCondition creates the placeholders for it on
            // model.component() using the same parameter factory.
            List<Object> paramList = new LinkedList<Object>();
            paramList.add(componentHandle);
            
            IScmQueryService scmQueryService  = rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, model.component(), paramList, scmQueryService);
        }
    }   // BaselineForComponentOperationHandler
    
    /*
     * Helper operation: baseline_for_component
     */
    private static class BaselineForComponentsQueryHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Requires exactly one argument and throws a localized invalid-argument exception
         * otherwise. It checks read access on the component before building a component-equals
         * filter with one item-handle placeholder.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
        {

            if (args.size() != 1)
            {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6"));//$NON-NLS-1$
            }
            // The helper is given -1 as its count here, while the size check above has already
            // fixed it to one argument.
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baseline_for_component", args, -1); //$NON-NLS-1$
           IComponentHandle comp = (IComponentHandle)children.getAsItemHandle(0);

           // The validator is fetched per call for this transaction context. When the handle is
           // null the check is skipped, and null is still added as the parameter value below.
           IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            if (comp != null) {
                    validator.checkReadAccess(comp);
            }

           // The single placeholder created here is matched by the single value in paramList.
           IPredicate filter = model.component()._eq(parameterFactory.newItemHandleArg());
           
           List<Object> paramList = new LinkedList<Object>();
           paramList.add(comp);
           
           return new QueryExpression(filter, paramList);
        }
    }   // BaselineForComponentsQueryHandler
    
    /*
     * Helper operation: QueryOperations.OPERATION_IN_SNAPSHOT
     */
    private static class BaselineInSnapshotOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Resolves the snapshot from a UUID or an item handle and reads its current state. It then
         * builds an in-list condition on the baseline model itself from every baseline handle the
         * snapshot lists.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
          
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_IN_SNAPSHOT, args, 1);
            
            // extract the argument
            ISubQueryNode firstArg = args.get(0);

            IBaselineSetHandle snapshotHandle;
            
            if (firstArg instanceof IParamUUID)
            {
                UUID snapshotUUID = children.getAsUUID(0);
                snapshotHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(snapshotUUID, null);
            }
            else
                snapshotHandle = (IBaselineSetHandle)children.getAsItemHandle(0);
            
            // fetchLatest reads the snapshot's current state, so the baseline list reflects the
            // snapshot as it is when the query runs.
            IBaselineSet snapshot = rtc.fetchLatest(snapshotHandle);
            List<IBaselineHandle> bsHandles = snapshot.getBaselines();
            
            // make a list from the handles:
            List<Object> paramList = new LinkedList<Object>();
            paramList.addAll(bsHandles);
            
            IScmQueryService scmQueryService  = rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, model, paramList, scmQueryService);
        }
    }   // BaselineInSnapshotOperationHandler
    
    
    /*
     * Helper operation: QueryOperations.OPERATION_IN_WORKSPACE and QueryOperations.OPERATION_IN_STREAM
     */
    private static class BaselineInWorkspaceOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        
        /**
         * Runs the merged-history operation for one workspace and component pair, with no
         * continuation token and Integer.MAX_VALUE as the size limit. The whole history is thus
         * requested in one run, and the result is cast to MergedBaselineResult.
         */
        private MergedBaselineResult getMergedBaselineHist(IWorkspaceHandle workspace, IComponentHandle component, ScmTransactionContext rtc)
                throws TeamRepositoryException, StaleDataException
        {
            GetMergedBaselineHistoryOperation operation = new GetMergedBaselineHistoryOperation(workspace, component, null /* no continuation */, Integer.MAX_VALUE, rtc);
            return (MergedBaselineResult) operation.run(null /* no monitor */);
        }

        /**
         * Serves both in-workspace and in-stream, since a stream is resolved through the same
         * workspace handle type. For every active component entry it reads the component, loads
         * its full merged baseline history and collects each baseline's item id. Cost therefore
         * grows with the number of components times the length of their histories.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
          
            // One class serves both operation names, so the helper is given a label that joins
            // them with a slash.
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_IN_WORKSPACE+"/"+QueryOperations.OPERATION_IN_STREAM, args, 1);
            
            // extract the argument. A workspace or stream actually.
            ISubQueryNode firstArg = args.get(0);

            IWorkspaceHandle workspaceHandle;
            
            if (firstArg instanceof IParamUUID)
            {
                UUID workspaceUUID = children.getAsUUID(0);
                workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
            }
            else
            {
                // argument must be an workspace/stream
                workspaceHandle = (IWorkspaceHandle)children.getAsItemHandle(0);
            }
            
            // make a list from the handles:
            List<Object> paramList = new LinkedList<Object>();

            // we are only interested in the active comps.
            Collection<ComponentEntryHandle> componentEntryHandles = WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, true, rtc);
            
            // Example: a workspace with two active components whose merged histories hold 3 and 4
            // baselines adds 7 UUIDs to paramList. The values are plain UUIDs, not handles as in
            // the snapshot handler.
            for (ComponentEntryHandle componentEntry : componentEntryHandles)
            {
                // One fetchLatest per component entry is needed to get from the entry to its
                // component handle.
                IComponentHandle component  = rtc.fetchLatest(componentEntry).getComponent();
                
                // problem. There is no easy way to query all baselines in all comps....
                // just get the merged result. In some cases this might be too much, but we have no other way for compatibilty
                // reasons
                MergedBaselineResult baselineHistory = getMergedBaselineHist(workspaceHandle, component, rtc);
                // getBaselines yields untyped objects, each cast to a baseline handle before its
                // item id is taken.
                for (Object foundBs : baselineHistory.getBaselines())
                {
                    UUID itemId = ((IBaselineHandle) foundBs).getItemId();
                    paramList.add( itemId);
                }
            }
            
            IScmQueryService scmQueryService  = rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, model, paramList, scmQueryService);
        }
    }   // BaselineInWorkspaceOperationHandler
    
    

    
    /*
     * Helper operation: baseline_modified_by
     */
    private static class BaselineModifiedByOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Takes one or more user item handles and builds an in-list condition on modifiedBy. With
         * no arguments it asks the helper for index 0 so the helper reports the missing argument;
         * qExp stays null on that path.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
          
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baseline_modified_by", args, -1);
                        
            QueryExpression qExp = null;
            if (!args.isEmpty()) {                

                // get the parameters and create an array from it.
                List<IItemHandle> newArgs = new ArrayList<IItemHandle>();
                // Example: two user handles A and B give newArgs [A, B] and a condition of
                // modifiedBy in (A, B).
                for (int i=0; i<args.size(); i++)
                {
                    IItemHandle userHandle = children.getAsItemHandle(i);
                    newArgs.add(userHandle);
                }
                
                IScmQueryService scmQueryService  = rtc.service(IScmQueryService.class);
                qExp = QueryUtils.createInListCondition(parameterFactory, model.modifiedBy(), newArgs, scmQueryService);
            }
            else
            {
                // lets the argument helper report the missing argument
                children.getAsItemHandle(0);
            }
            
            return qExp;
        }
    }   // BaselineModifiedByOperationHandler
    
    
    /*
     * Helper operation: baseline_modifiedin_daterange_filter
     */
    private static class BaselineModifiedInDateRangeOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Takes exactly two timestamps, start and end, either of which may be null, and filters on
         * creation date, not modification date. Both bounds are strict: start 10:00 and end 12:00
         * give creationDate > 10:00 and creationDate < 12:00 with parameters [10:00, 12:00]. A
         * baseline created at exactly 10:00 is excluded.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            if (args.size() != 2)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6"));//$NON-NLS-1$

            // The size check above throws first, so the helper always sees two arguments here.
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baseline_modifiedin_daterange_filter", args, 2);

            Timestamp start = children.getAsTimestamp(0);
            Timestamp end = children.getAsTimestamp(1);

            // the lt and gt is not inclusive!!!!
            IPredicate subPredicate1 = null;
            List<Object> paramList = new LinkedList<Object>();
            // The start value is appended before the end value, in the same order the two date
            // placeholders are created.
            if (start != null) {
                subPredicate1 = model.creationDate()._gt(parameterFactory.newDateTimeArg());
                paramList.add(start);
            }

            IPredicate subPredicate2 = null;
            if (end != null) {
                subPredicate2 = model.creationDate()._lt(parameterFactory.newDateTimeArg());
                paramList.add(end);
            }
            
            // With only end set, the result is creationDate < end with parameters [end]. With both
            // bounds null it carries a null predicate and an empty parameter list.
            if ((subPredicate1 != null) && (subPredicate2 != null))
                return new QueryExpression( subPredicate1._and(subPredicate2), paramList);
            else if (subPredicate1 != null)
                return new QueryExpression( subPredicate1, paramList);
            else
                return new QueryExpression( subPredicate2, paramList);
        }
    } // BaselineModifiedInDateRangeOperationHandler
    

    /*
     * Helper operation: baseline_name_filter
     */
    private static class BaselineNameFilterOperationHandler implements QueryOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Takes three arguments: the name, an exact flag and an ignore-case flag. An empty name
         * yields a null predicate with no parameters. Case-sensitive searches use the stored name
         * field. Ignore-case searches normalize the input and use the normalized-name field.
         * Non-exact searches use like with backslash as the escape character.
         */
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, BaselineQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            if (args.size() != 3)
            {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6"));//$NON-NLS-1$
            }
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("baseline_name_filter", args, 3);

            String name = children.getAsString(0);         // Name is not local independent normalized!
            boolean isExact = children.getAsBoolean(1);
            boolean ignoreCase = children.getAsBoolean(2);
            
            List<Object> paramList = new LinkedList<Object>();
            IPredicate itemNamePredicate = null;

            if (!name.equals("")){  //$NON-NLS-1$
                if (!ignoreCase) {
                    if (isExact) {
                        itemNamePredicate = model.name()._eq(parameterFactory.newStringArg());
                    }
                    else {
                        itemNamePredicate = model.name()._like(parameterFactory.newStringArg(), '\\');
                        // Clients below the CLIENT_CONFIG_601 level get a plain prefix match, so
                        // "rel" becomes "rel%". Newer clients get convertToQueryPattern with
                        // escapeForLike set, so the pattern fits the backslash escape given to
                        // _like.
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
                            name = name + "%";   //$NON-NLS-1$
                        else
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name, false, true /*escapeForLike*/);
                    }
                } else {
                    // The input is normalized with the same helper this class exposes, so it can
                    // be compared against the normalized-name field in both branches below.
                    name = BaselineQueryHandler.getNormalizedName(name);
                    if (isExact) {
                        itemNamePredicate = model.normalizedName()._eq(parameterFactory.newStringArg());
                    }
                    else {
                        itemNamePredicate = model.normalizedName()._like(parameterFactory.newStringArg(), '\\');
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601))
                            name = name + "%";   //$NON-NLS-1$
                        else
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name, false, true /*escapeForLike*/);
                    }
                }
                // Exactly one placeholder was created in whichever branch ran, matched by this one
                // value.
                paramList.add(name);
            }
            return new QueryExpression(itemNamePredicate, paramList);
        }
    }   // BaselineNameFilterOperationHandler
    

    
    /*
     * Overwrite of the normal Name Match operation Handler.
     * Use the normalized name to filter.
     */
    private static class BaselineNameMatchesOperationHandler extends AbstractNameMatchesOperationHandler<BaseBaselineQueryModel.BaselineQueryModel>
    {
        /**
         * Unlike the equals handler, matches compares against the normalized name.
         */
        @Override
        public IStringField getNameModel(BaselineQueryModel model) {
            return model.normalizedName();
        }
    }   // BaselineNameMatchesOperationHandler
    
    
    /**
     * Builds the operation map. Some handlers are shared static instances from
     * ScmQueryOperationLibrary; the rest are new per handler instance. in-stream and in-workspace
     * get separate instances of the same class. The two component operations differ: the
     * for-component form accepts a UUID and builds an in-list condition, while
     * baseline_for_component checks read access and builds an equality filter.
     */
    public BaselineQueryHandler() {

        // initialize the library of operations and their handler.
        Map<String, QueryOperationHandler>queryFunctions = new HashMap<String, QueryOperationHandler>();
        
        /* Generic Operations (IGenericQueryNodes) */
        queryFunctions.put(QueryOperations.OPERATION_AND, ScmQueryOperationLibrary.genericANDOperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_OR, ScmQueryOperationLibrary.genericOROperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_EQUALS, new BaselineEQwithNameOperationHandler());             // only on name of the baseline
        
        /* Custom Attribute Operations (IGenericQueryNodes) */
        queryFunctions.put(QueryOperations.OPERATION_HAS_ATTRIBUTE, ScmQueryOperationLibrary.customAttributeExistOperationHandler);
        
        /* Core Team Operations (IGenericQueryNodes) */
        queryFunctions.put("baseline_modified_by", new BaselineModifiedByOperationHandler()); //$NON-NLS-1$

        /* Baseline specific Operations queries */
        queryFunctions.put("baseline_name_filter", new BaselineNameFilterOperationHandler()); //$NON-NLS-1$
        queryFunctions.put("baseline_modifiedin_daterange_filter", new BaselineModifiedInDateRangeOperationHandler()); //$NON-NLS-1$
        queryFunctions.put("baseline_for_component", new BaselineForComponentsQueryHandler()); //$NON-NLS-1$

        /* Baseline specific Operations (IGenericQueryNodes) */
        queryFunctions.put(QueryOperations.OPERATION_MATCHES, new BaselineNameMatchesOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_CONTAINS, ScmQueryOperationLibrary.genericTagsContainsOperationHandler);

        queryFunctions.put(QueryOperations.OPERATION_FOR_COMPONENT, new BaselineForComponentOperationHandler());     // shortcut for baseline_for_component

        queryFunctions.put(QueryOperations.OPERATION_IN_STREAM, new BaselineInWorkspaceOperationHandler());  // is exactly the same logic as for workspace
        queryFunctions.put(QueryOperations.OPERATION_IN_WORKSPACE, new BaselineInWorkspaceOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_IN_SNAPSHOT, new BaselineInSnapshotOperationHandler());

        // The map is handed over only once it is fully populated.
        super.setOperationHandlers(queryFunctions);
    }
    
    /*
     * Specialised to handle the null query case
     */
    @Override
    public QueryExpression generateQuery(IGenericQueryNode scmQuery, BaseBaselineQueryModel.BaselineQueryModel model, QueryParameterFactory parameterFactory,
            ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // null query means query all, but do not perform any read check.
        if (scmQuery != null) {
            // A non-null tree goes to the superclass, which works from the map registered in the
            // constructor.
            return super.generateQuery(scmQuery, model, parameterFactory, rtc, monitor);
        }
        else {
            // A null query produces a null predicate and no parameters. executeQuery passes that
            // predicate to queryRoot.filter, and results still pass through its read-access
            // post-query handler.
            IPredicate filter = null;
            List<Object> paramList = new ArrayList<Object>();

            return new QueryExpression(filter, paramList);
        }
    }
    
    /**
     * Builds and runs a baseline query for the given tree, returning at most what maxQuerySize
     * allows. Results are ordered by modification time, oldest first when oldestFirst is true. rtc
     * must not be null; the Assert fails otherwise.
     */
    public static List<IBaselineHandle> executeQuery(IGenericQueryNode scmQuery, ScmTransactionContext rtc, int maxQuerySize, boolean oldestFirst, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        Assert.isNotNull(rtc);

        // create the filter. In that case we have to use QueryUtils.PostQueryHandler because we have a filter callback function 
        BaselineQueryModel model = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
        IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(model);
        // The parameter factory is created from the same queryRoot the predicate is applied to, so
        // the placeholders belong to that query.
        QueryExpression queryResult = (new BaselineQueryHandler()).generateQuery(scmQuery, model,  QueryParameterFactory.FACTORY.newInstance(queryRoot), rtc, monitor);

        // Ordering uses the modified field, while the date-range operation filters on creation
        // date.
        if (oldestFirst)
            queryRoot.orderByAsc(model.modified());
        else
            queryRoot.orderByDsc(model.modified());

        queryRoot.filter(queryResult.predicate);

        // The read-access validator for this context is wrapped as a post-query handler and
        // applied to the raw results inside QueryUtils.executeQuery.
        QueryUtils.PostQueryHandler<IBaselineHandle, IBaselineHandle> filter = QueryUtils.PostQueryHandler.FACTORY.newInstance(ReadAccessUtils.getFactory().getValidator(rtc));
        // Parameter values are passed as an array in the order the handlers appended them,
        // matching their placeholders.
        return QueryUtils.executeQuery(rtc, queryRoot, queryResult.parameters.toArray(), maxQuerySize, filter);
    }   // executeQuery
    
    
    /**
     * Delegates to LocaleUtil's locale-independent normalization. The name filter uses it in its
     * ignore-case branch before comparing against the normalized-name field.
     */
    protected static String  getNormalizedName( String name)
    {
        return LocaleUtil.localeIndependentSafeNormalization(name);
    }
    
}   // class BaselineQueryHandler
