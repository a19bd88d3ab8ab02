/*
 * Runs generic SCM queries over custom attributes and returns the versionable states that match.
 * The public executeQuery first rejects unbounded query trees with isQueryBounded. It then builds
 * an item query on the custom attribute model and has CustomAttributeTableQueryHandler turn the
 * query tree into one predicate through its table of operation handlers. The private executeQuery
 * runs that predicate and fetches the matching attributes. It turns each attribute that names a
 * versionable into a state-specific handle, then drops the handles the caller cannot read.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.ICustomAttributeHandle;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel.CustomAttributeQueryModel;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.AbstractScmQueryHandler.QueryOperationHandler;
import com.ibm.team.scm.service.internal.query.AbstractScmQueryHandler.SubQueryHandler;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

@SuppressWarnings("unchecked")
public class VersionableQueryHandler {

    /**
     * Handler class for baseline operation
     */
    private static class InBaselineQueryOperation implements QueryOperationHandler<CustomAttributeQueryModel> {
        /**
         * Turns exactly one baseline argument into a predicate on the attribute's versionable
         * state id. The argument may be a UUID string, a UUID or an item handle; any other node
         * type, or an argument count other than one, raises TeamRepositoryException. No parameters
         * are returned, because the state ids go straight into the predicate.
         */
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, CustomAttributeQueryModel model, QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(rtc);
            Assert.isNotNull(model);
            if (args.size() != 1) {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_1")); //$NON-NLS-1$
            }
            ISubQueryNode firstChild = args.get(0);
            BaselineHandle bH = null;
            if (firstChild instanceof ISubQueryNode.IParamString) {
                // A malformed string surfaces as a TeamRepositoryException from extractUuid, not
                // as an IllegalArgumentException.
                UUID baselineUUID = CustomAttributeTableQueryHandler.extractUuid((String) ((ISubQueryNode.IParamString) firstChild).getValue());
                // The handle is created with a null state id, so it refers to the baseline item
                // only.
                bH = (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineUUID, null);
            } else if (firstChild instanceof ISubQueryNode.IParamUUID) {
                UUID baselineUUID = (UUID) ((ISubQueryNode.IParamUUID) firstChild).getValue();
                bH = (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineUUID, null);
            } else if (firstChild instanceof ISubQueryNode.IParamItemHandle) {
                bH = (BaselineHandle) ((ISubQueryNode.IParamItemHandle) firstChild).getValue();
            } else {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_12")); //$NON-NLS-1$
            }
            IPredicate predicateResult;
            List<UUID> stateID;
            stateID = CustomAttributeTableQueryHandler.getBaseLineMembers(rtc, bH, monitor);
            // A baseline with no selected states yields an is-null test on the state id instead of
            // an in-list with no entries.
            if (stateID.size() < 1) {
                predicateResult = model.versionableStateId()._isNull();
            } else {
                InListArrayAdapter<UUID> streamOfUUID = new InListArrayAdapter<UUID>(stateID);
                predicateResult = model.versionableStateId()._inLargeList(streamOfUUID);
            }
            return new QueryExpression(predicateResult, null);
        }

    }

    /**
     * Fixes which query operations may appear in the tree; the inherited generateQuery, called
     * from the public executeQuery, is used with this table.
     */
    private static class CustomAttributeTableQueryHandler extends AbstractScmQueryHandler<CustomAttributeQueryModel> {
        private CustomAttributeTableQueryHandler() {
            // Six operations are registered. The baseline entry is the local
            // InBaselineQueryOperation, and the others come from ScmQueryOperationLibrary. A new
            // handler and map are built on each public executeQuery call.
            Map<String, QueryOperationHandler> queryFunctions = new HashMap<String, QueryOperationHandler>();
            queryFunctions.put(QueryOperations.OPERATION_AND, ScmQueryOperationLibrary.genericANDOperationHandler);
            queryFunctions.put(QueryOperations.OPERATION_OR, ScmQueryOperationLibrary.genericOROperationHandler);
            queryFunctions.put(QueryOperations.OPERATION_EQUALS, ScmQueryOperationLibrary.customAttributeEQOperationHandler);
            queryFunctions.put(QueryOperations.OPERATION_HAS_ATTRIBUTE, ScmQueryOperationLibrary.customAttributeExistOperationHandler);
            queryFunctions.put(QueryOperations.OPERATION_BASELINE, new InBaselineQueryOperation());
            queryFunctions.put(QueryOperations.OPERATION_CONTAINS, ScmQueryOperationLibrary.genericTagsContainsOperationHandler);
            super.setOperationHandlers(queryFunctions);
        }

        /**
         * @param id
         * @return A UUID object
         * @throws TeamRepositoryException
         */
        private static UUID extractUuid(String id) throws TeamRepositoryException {
            UUID itemId = null;
            try {
                // The IllegalArgumentException from UUID.valueOf is wrapped so callers only handle
                // the checked TeamRepositoryException.
                itemId = UUID.valueOf(id);
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
            return itemId;
        }

        /**
         * This returns all the file state ids in a baseline.
         * 
         * @param rtc
         * @param bH
         * @param monitor
         * @return a list of UUID file state ids.
         * @throws TeamRepositoryException
         */
        private static List<UUID> getBaseLineMembers(ScmTransactionContext rtc, BaselineHandle bH, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            Assert.isNotNull(rtc);
            Assert.isNotNull(bH);

            // The baseline is resolved to its configuration, and the latest selections of that
            // configuration supply the states.
            ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(bH);
            ConfigurationHandle cfgHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

            Set<StateSelection> sel = rtc.fetchLatestSelections(cfgHandle);
            List<UUID> fileStateid = new ArrayList<UUID>();
            // Only selections with a state set contribute. The list can therefore be shorter than
            // the set, or empty, and its order follows the set's iteration.
            for (StateSelection state : sel) {
                if (state.isSetState()) {
                    fileStateid.add(state.getState());
                }
            }
            return fileStateid;

        }
    }

    /**
     * Execute the actual query
     * 
     * @param rtc
     * @param query
     * @param paramList
     * @param maxQuerySize
     *            The number of results to return
     * @param monitor
     * @return IVersionableHandle[]
     * @throws TeamRepositoryException
     */
    private static IVersionableHandle[] executeQuery(final ScmTransactionContext rtc, IItemQuery query, Collection<Object> paramList, int maxQuerySize,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        Assert.isNotNull(rtc);
        Assert.isNotNull(query);
        final Object[] params;
        // A null parameter list becomes an empty array; the baseline handler, for one, returns its
        // expression with null parameters.
        if (paramList != null) {
            params = paramList.toArray(new Object[paramList.size()]);
        } else {
            params = new Object[0];
        }
        // QueryUtils runs the query and passes the matching custom attribute handles to
        // doHandling, whose returned list becomes the result.
        List<IVersionableHandle> versionables = QueryUtils.executeQuery(rtc, query, params, maxQuerySize, new QueryUtils.PostQueryHandler<ICustomAttributeHandle, IVersionableHandle>() {

            public List<IVersionableHandle> doHandling(List<ICustomAttributeHandle> source) throws TeamRepositoryException {
                // The raw List cast lets the handle list go to fetchLatest and come back as full
                // CustomAttribute items.
                List<CustomAttribute> customAttrs = rtc.fetchLatest((List) source);
                List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();
                for (CustomAttribute cus : customAttrs) {
                    // Attributes without a versionable handle are skipped, so there can be fewer
                    // handles than source entries.
                    if (cus.isSetVersionableHandle()) {
                        Assert.isNotNull(cus.getVersionableHandle().getItemType());
                        Assert.isNotNull(cus.getVersionableHandle().getItemId());
                        Assert.isNotNull(cus.getVersionableStateId());
                        // The handle carries the attribute's recorded state id, so it points at
                        // that exact state and not just the item.
                        IVersionableHandle vH = SCMItemUtil.createVersionableHandle((ItemType) cus.getVersionableHandle().getItemType(), cus.getVersionableHandle().getItemId(), cus.getVersionableStateId());
                        Assert.isNotNull(vH);
                        handles.add(vH);
                    }
                }
                // Now we need to remove all versionables that the user does not have access to
                boolean[] isReadable = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(handles.toArray(new IVersionableHandle[handles.size()]));

                // Remove the items we cannot read in reverse order.
                for (int i = isReadable.length - 1; i >= 0; i--) {
                    // The loop runs backwards so that each remove(int) leaves the lower indices
                    // still lined up with isReadable. For flags [true,false,false], index 2 and
                    // then index 1 are removed, leaving only the first handle.
                    if (!isReadable[i]) {
                        handles.remove(i);
                    }
                }
                return handles;
            }
        });
        // Convert to the correct type
        return versionables.toArray(new IVersionableHandle[versionables.size()]);
    }

    /**
     * @param query
     * @param rtc
     * @param maxQuerySize
     *            The size of the result set you want returned
     * @param monitor
     * @return the matching versionable handles
     * @throws TeamRepositoryException
     */
    public static IVersionableHandle[] executeQuery(IGenericQueryNode query, final ScmTransactionContext rtc, int maxQuerySize, final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Entry point; maxQuerySize is passed through unchanged to QueryUtils.
        Assert.isNotNull(query);
        Assert.isNotNull(rtc);
        // The bounds check comes first, so an unbounded tree fails before any query is built or
        // run.
        isQueryBounded(query);
        CustomAttributeQueryModel model = CustomAttributeQueryModel.ROOT;

        IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(model);

        QueryParameterFactory parameterFactory = QueryParameterFactory.FACTORY.newInstance(queryRoot);
        CustomAttributeTableQueryHandler customAttributeQuery = new CustomAttributeTableQueryHandler();
        // First generate the query
        QueryExpression queryExpr;

        // The inherited generateQuery walks the tree and returns the predicate plus any parameters
        // that the operation handlers created through parameterFactory.
        queryExpr = customAttributeQuery.generateQuery(query, model, parameterFactory, rtc, monitor);

        // the actual query
        queryRoot.filter(queryExpr.predicate);
        // Execute the query
        return executeQuery(rtc, queryRoot, queryExpr.parameters, maxQuerySize, monitor);
    }

    /**
     * Method throws an exception if the query will potentially return a very large amount of data.
     * 
     * @param query
     */
    private static void isQueryBounded(IGenericQueryNode query) throws TeamRepositoryException {

        Assert.isNotNull(query);

        // Equals, has-attribute and contains nodes are bounded, and a baseline node is not. An AND
        // is bounded if any query-node child is bounded, and an OR only if every query-node child
        // is. For example, AND(BASELINE, EQUALS) passes, but OR(EQUALS, BASELINE) throws.
        if (query.getOperation().equals(QueryOperations.OPERATION_BASELINE)) {
            // A baseline operation at this level is not bounded.
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_16")); //$NON-NLS-1$
        } else if (query.getOperation().equals(QueryOperations.OPERATION_EQUALS) || query.getOperation().equals(QueryOperations.OPERATION_HAS_ATTRIBUTE)
                || query.getOperation().equals(QueryOperations.OPERATION_CONTAINS)) {
            return;// this is a bounded query.
        } else {
            // Any other operation fails this Eclipse assertion instead of raising
            // TeamRepositoryException.
            Assert.isTrue(query.getOperation().equals(QueryOperations.OPERATION_AND) || query.getOperation().equals(QueryOperations.OPERATION_OR));
            if (query.getOperation().equals(QueryOperations.OPERATION_AND)) {
                // If any of the arguments are bounded this query is bounded.
                TeamRepositoryException unboundException = null;
                // Children that are not IGenericQueryNode are ignored. An AND with no query-node
                // children leaves unboundException null and returns normally.
                for (ISubQueryNode arg : query.getChildren()) {
                    if (arg instanceof IGenericQueryNode) {
                        try {
                            isQueryBounded((IGenericQueryNode) arg);
                            // Only need to find one sub-child to be bounded.
                            return;
                        } catch (TeamRepositoryException e) {
                            unboundException = e;
                            continue;
                        }
                    }
                }
                // Reached only when every query-node child failed; the last child's exception is
                // rethrown.
                if (unboundException != null) {
                    throw unboundException;
                }
            } else if (query.getOperation().equals(QueryOperations.OPERATION_OR)) {
                for (ISubQueryNode arg : query.getChildren()) {
                    if (arg instanceof IGenericQueryNode) {
                        // The first unbounded child's exception propagates and ends the check. An
                        // OR with no query-node children returns normally.
                        isQueryBounded((IGenericQueryNode) arg);
                    } else
                        continue;
                }
            }
        }
    }
}
