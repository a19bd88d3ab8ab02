package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.QueryUtils;

/**
 * Interface for a {@code ScmQueryHandler} that will generate queries for a specific {@link IQueryModel}.
 * 
 * @param <T>
 *            the query model that this handler will use
 */
public interface ScmQueryHandler<T extends IQueryModel>
{

	/**
	 * Creates the query for a particular query model
	 * 
	 * @param queryNode
	 *            normalised query to generate a query for
	 * @param model
	 *            the query model to use
	 * @param factory
	 *            the factory for query parameters
	 * @param rtcService
	 *            handle to the ScmTransactionContext to use
	 * @return the generated expression
	 * @param monitor
	 *            the progress monitor which reports the progress for the report.
	 * @throws TeamRepositoryException
	 */
	public QueryUtils.QueryExpression generateQuery(IGenericQueryNode queryNode, T model, QueryUtils.QueryParameterFactory factory, ScmTransactionContext rtcService, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;

}
