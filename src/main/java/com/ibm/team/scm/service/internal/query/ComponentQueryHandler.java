/*
 * Builds and runs repository queries for components from a generic SCM query tree. The constructor
 * maps each operation name to a handler, and the inherited generateQuery walks the tree, asking
 * each handler for a predicate plus an ordered parameter list. The order of that list must match
 * the order in which the handler took placeholders from the parameter factory. executeQuery ties
 * it together: it builds the predicate, orders by modification time, applies the filter, and runs
 * the query through a read-access validator obtained for the transaction context.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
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
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel.ComponentQueryModel;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.AbstractEQwithNameOperationHandler;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.AbstractNameMatchesOperationHandler;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.QueryArgumentAccessHelper;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.PostQueryHandler;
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
 * This wrapper class is used to call the ItemQuery class in order to find
 * the components of an SCM Query. The static method executeQuery() should be
 * called on an SCM Query.
 */
public class ComponentQueryHandler extends AbstractScmQueryHandler<ComponentQueryModel>{

    /**
     * Handles the equals operation against the plain name field; the comparison logic itself comes
     * from the base class.
     */
    private static class ComponentEQwithNameOperationHandler extends AbstractEQwithNameOperationHandler<ComponentQueryModel> {

        @Override
        public IStringField getNameModel(ComponentQueryModel model) {
            return model.name();
        }
    }

    /**
     * Shared by the in-workspace and in-stream operations. It resolves the workspace, collects the
     * item id of the component behind each of its component entries, and turns those ids into an
     * IN-list condition on the component model.
     */
    private static class ComponentInWorkspaceOperationHandler implements QueryOperationHandler <ComponentQueryModel> {

        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                ComponentQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            // The label names both operations because this handler is registered under each, and
            // the helper is told to expect a single argument.
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_IN_WORKSPACE + "/" + QueryOperations.OPERATION_IN_STREAM, args, 1);
            IWorkspaceHandle workspaceHandle;
            // The argument may arrive as a raw UUID or as an item handle. A UUID is wrapped in a
            // workspace handle with a null state id, so it refers to the item rather than to a
            // particular state.
            if (args.get(0) instanceof IParamUUID) {
                UUID workspaceUUID = children.getAsUUID(0);
                workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
            } else {
                workspaceHandle = (IWorkspaceHandle) children.getAsItemHandle(0);
            }

            // Let's get all the component entries for this workspace
            List<Object> paramList = new LinkedList<Object>();

            Collection<ComponentEntryHandle> componentEntryHandles = WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, true, rtc);
            for (ComponentEntryHandle componentEntry : componentEntryHandles) {

                // Each entry is fetched separately to reach its component, so the number of
                // fetches grows with the number of components in the workspace.
                IComponentHandle component = rtc.fetchLatest(componentEntry).getComponent();

                paramList.add(component.getItemId()); // Add the relevant components to the arguments
            }
            IScmQueryService scmQueryService = rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, model, paramList, scmQueryService);
        }

    }

    /**
     * Filters on modification time between two timestamps; either timestamp may be null to leave
     * that side of the range open.
     */
    private static class ComponentModifiedInDateRangeOperationHandler implements
            QueryOperationHandler<ComponentQueryModel> {

        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                ComponentQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            // Exactly two arguments are required, start then end, before the helper reads them.
            if (args.size() != 2)
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("component_modifiedin_daterange_filter", args, 2); //$NON-NLS-1$

            Timestamp start = children.getAsTimestamp(0);
            Timestamp end = children.getAsTimestamp(1);

            IPredicate subPredicate1 = null;
            List<Object> paramList = new LinkedList<Object>();
            if (start != null) {
                // Both bounds are strict, so a component modified exactly at the start or end time
                // is excluded. The start value is added before the end value, which matches the
                // order the two placeholders are created.
                subPredicate1 = model.modified()._gt(parameterFactory.newDateTimeArg());
                paramList.add(start);
            }

            IPredicate subPredicate2 = null;
            if (end != null) {
                subPredicate2 = model.modified()._lt(parameterFactory.newDateTimeArg());
                paramList.add(end);
            }

            // When both timestamps are null, the final branch returns a null predicate with an
            // empty parameter list.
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
     * Filters by name using three arguments: the name text, whether the match is exact, and
     * whether case is ignored.
     */
    private static class ComponentNameFilterOperationHandler implements QueryOperationHandler<ComponentQueryModel> {

        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                ComponentQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            if (args.size() != 3)
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper("component_name_filter", args, 3); //$NON-NLS-1$
            String name = children.getAsString(0);
            boolean isExact = children.getAsBoolean(1);
            boolean ignoreCase = children.getAsBoolean(2);

            List<Object> paramList = new LinkedList<Object>();

            IPredicate itemNamePredicate = null;
            // An empty name adds no predicate and no parameter, so the expression carries a null
            // predicate.
            if (!name.equals("")) { //$NON-NLS-1$

                // Case-sensitive matching uses the name column; ignoring case instead compares
                // against the normalized name column.
                if (!ignoreCase) {
                    if (isExact) {
                        itemNamePredicate = model.name()._eq(parameterFactory.newStringArg());
                    } else {
                        // Non-exact matching is a prefix LIKE with backslash as the escape
                        // character.
                        itemNamePredicate = model.name()._like(parameterFactory.newStringArg(), '\\');
                        // Callers below the 601 client level get the raw name plus "%", so "core"
                        // becomes "core%" and matches "core" and "core-ui". Newer callers get the
                        // name converted to a pattern with no leading wildcard and a trailing one.
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                            name += "%"; //$NON-NLS-1$
                        } else {
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name, false /* no starting wildcard */, true/* end with wildcard */);                        }
                    }
                } else {
                    // match against the normalized name column using the normalized form of the name
                    name = getNormalizedName(name);
                    // The name is normalized before the branch, so exact and prefix matching both
                    // compare normalized forms against the normalized column.
                    if (isExact) {
                        itemNamePredicate = model.normalizedName()._eq(parameterFactory.newStringArg());
                    } else {
                        itemNamePredicate = model.normalizedName()._like(parameterFactory.newStringArg(), '\\');
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                            name += "%"; //$NON-NLS-1$
                        } else {
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name, false /* no starting wildcard */, true/* end with wildcard */);                        }
                    }
                }
                // Every non-empty name creates exactly one placeholder, so exactly one parameter
                // is added here.
                paramList.add(name);
            }


            return new QueryExpression(itemNamePredicate, paramList);
        }
    }

    /**
     * Matches operations compare against the normalized name, unlike equals, which uses the plain
     * name field.
     */
    private static class ComponentNameMatchesOperationHandler extends AbstractNameMatchesOperationHandler<ComponentQueryModel> {

        @Override
        public IStringField getNameModel(ComponentQueryModel model) {
            return model.normalizedName();
        }
    }

    /**
     * Registers one handler per supported operation name. Names missing from this map are left to
     * whatever the base class does with unknown operations.
     */
    public ComponentQueryHandler() {
        Map<String, QueryOperationHandler> queryFunctions = new HashMap<String, QueryOperationHandler>();
        queryFunctions.put(QueryOperations.OPERATION_AND, ScmQueryOperationLibrary.genericANDOperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_OR, ScmQueryOperationLibrary.genericOROperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_EQUALS, new ComponentEQwithNameOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_HAS_ATTRIBUTE, ScmQueryOperationLibrary.customAttributeExistOperationHandler);

        queryFunctions.put("component_modifiedin_daterange_filter", new ComponentModifiedInDateRangeOperationHandler()); //$NON-NLS-1$
        queryFunctions.put("component_name_filter", new ComponentNameFilterOperationHandler()); //$NON-NLS-1$
        queryFunctions.put(QueryOperations.OPERATION_MATCHES, new ComponentNameMatchesOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_CONTAINS, ScmQueryOperationLibrary.genericTagsContainsOperationHandler);

        // Stream and workspace lookups share the same logic but get separate handler instances.
        queryFunctions.put(QueryOperations.OPERATION_IN_STREAM, new ComponentInWorkspaceOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_IN_WORKSPACE, new ComponentInWorkspaceOperationHandler());

        // Handlers must be registered here in the constructor, before generateQuery runs, since
        // the base class dispatches through this map.
        super.setOperationHandlers(queryFunctions);
    }

    /**
     * A null query does not delegate to the base class; it yields a null predicate and no
     * parameters.
     */
    @Override
    public QueryExpression generateQuery(IGenericQueryNode scmQuery, ComponentQueryModel model, QueryParameterFactory parameterFactory, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
        if(scmQuery != null)
            return super.generateQuery(scmQuery, model, parameterFactory, rtc, monitor);
        IPredicate filter = null;
        List<Object> paramList = new ArrayList<Object>();
        return new QueryExpression(filter, paramList);
    }

    /**
     * Filter this query with an SCM Query. The SCM Query should contain filters on Component attributes. The query will be executed once this method is called.
     *
     * @param scmQuery
     * @param rtc
     * @param maxQuerySize
     * @param oldestFirst if false, order by newest components first
     * @param monitor
     * @return the readable components matching the query
     * @throws TeamRepositoryException
     */
    public static java.util.List<IComponentHandle> executeQuery(IGenericQueryNode scmQuery, ScmTransactionContext rtc, int maxQuerySize, boolean oldestFirst, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // The transaction context is required; Assert throws on null before any query work starts.
        Assert.isNotNull(rtc);
        ComponentQueryModel model = ComponentQueryModel.ROOT;
        // The query root is created first because the parameter factory is bound to it when the
        // predicate is generated.
        IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(model);

        // Configure query based on the SCM Query
        QueryExpression queryResult = new ComponentQueryHandler().generateQuery(scmQuery, model, QueryParameterFactory.FACTORY.newInstance(queryRoot), rtc, monitor);

        // default is newest first
        if (oldestFirst)
            queryRoot.orderByAsc(model.modified());
        else
            queryRoot.orderByDsc(model.modified());

        // The predicate is null when the SCM query was null, and is passed to the filter
        // unchanged.
        queryRoot.filter(queryResult.predicate);

        // The validator comes from the transaction context, so read checks apply to whoever the
        // context represents.
        PostQueryHandler<IComponentHandle, IComponentHandle> filter = PostQueryHandler.FACTORY.newInstance(ReadAccessUtils.getFactory().getValidator(rtc));

        // Parameters are converted to an array in list order, which must match the order
        // placeholders were created. maxQuerySize is passed through to bound the result count.
        return QueryUtils.executeQuery(rtc, queryRoot, queryResult.parameters.toArray(), maxQuerySize,
                filter);
    }

    /**
     * Uses locale-independent normalization so the input has the same form as the values compared
     * in the normalized name column.
     */
    protected static String getNormalizedName(String name) {
        return LocaleUtil.localeIndependentSafeNormalization(name);
    }
}
