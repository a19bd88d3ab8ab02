/*
 * Turns a tree of generic SCM query nodes into a query expression by dispatching on each node's
 * operation name. Subclasses register a map from operation names to QueryOperationHandler
 * instances through setOperationHandlers, and generateQuery passes the root node to a private
 * SubQueryHandler. That dispatcher looks up the handler for the node's operation and passes itself
 * along, so an operation handler can send child nodes back through the same lookup to build nested
 * expressions.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

public abstract class AbstractScmQueryHandler<T extends IQueryModel> implements
        ScmQueryHandler<T> {
    /**
     * Converts one query node into a QueryExpression; operation handlers receive it so they can
     * process nested nodes.
     */
    public interface SubQueryHandler<T extends IQueryModel> {
        QueryExpression createQuery(ScmTransactionContext rtc, IGenericQueryNode query, T model,
                QueryParameterFactory parameters, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException;
    }
    
    public interface QueryOperationHandler<T extends IQueryModel>
    {
        QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, T model, QueryParameterFactory parameters, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException;
    }
    
    /**
     * One dispatcher per instance; it reads queryFunctions at call time, so it sees whatever map
     * setOperationHandlers last installed.
     */
    private final SubQueryHandler<T> subQueryHandler = new SubQueryHandler<T>() {

        @Override  
        public QueryExpression createQuery(ScmTransactionContext rtc, IGenericQueryNode scmQuery, T model,
                  QueryParameterFactory parameterFactory, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(scmQuery);
            Assert.isNotNull(rtc);
            
            // find the corresponding operation and use the queryFunctions to get the right Handler for the operation
            QueryOperationHandler<T> functHandler = getQueryFunctionProvider(scmQuery.getOperation());
            if (functHandler != null) {
                // Passing this as the sub-query handler lets operations such as AND or OR recurse
                // into their children through the same name lookup.
                return functHandler.createQuery(rtc, scmQuery.getChildren(), model, parameterFactory, this, monitor);
            }
            
            // Reached for any operation name that has no entry in queryFunctions, including when
            // no map was ever set or the map was cleared.
            throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_ILLEGAL_ARGUMENT_7"), scmQuery.getOperation())); //$NON-NLS-1$
        }
    };
    
    // maps operation names to the handlers that build their queries
    private Map<String, QueryOperationHandler> queryFunctions =  new HashMap<>();
    
    protected AbstractScmQueryHandler() {
    }
    
    /**
     * A null argument empties the current map; a non-null map is stored by reference rather than
     * copied, so later changes to it affect lookups.
     */
    protected void setOperationHandlers(Map<String, QueryOperationHandler> handlers) {
        if (handlers == null) {
            queryFunctions.clear();
        }
        else {
            queryFunctions = handlers;
        }
    }

    private final QueryOperationHandler getQueryFunctionProvider(String funcName) {
        return queryFunctions.get(funcName);
    }
    
    @Override
    public QueryExpression generateQuery(IGenericQueryNode scmQuery, T model, QueryParameterFactory parameters,
            ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Only the root call checks model here; the dispatcher itself checks just the node and the
        // context.
        Assert.isNotNull(scmQuery);
        Assert.isNotNull(model);
        Assert.isNotNull(rtc);
        return subQueryHandler.createQuery(rtc, scmQuery, model, parameters, monitor);
    }
}
