package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base for a single SQL query whose rows are turned into one result of type E; subclasses supply
 * parameters and row parsing.
 */
public class StatementHandler<E> {
	private final String statement;
	private final String suffix;
	
	public StatementHandler(String statement) {
		this.statement = statement;
		this.suffix = "";
	}

	/**
	 * The suffix is only used by queryByBlocks, where it is passed on with the statement to the
	 * block query factory.
	 */
	public StatementHandler(String statement, String suffix){
		this.statement = statement;
		this.suffix = suffix;
	}
	
	public String getStatement(){
		return statement;
	}
	
	public void setParameters(PreparedStatement statement) throws SQLException {
		// override to add parameters in derived classes
	}

	/**
	 * Default returns null, so an unoverridden handler yields null from every run method.
	 */
	public E processResultSet(ResultSet resultSet) throws SQLException,
	TeamRepositoryException {
		// Overwrite this method in derived classes
		return null;
	}

	/**
	 * 
	 * @param resultSet on the proper row to get the next element for
	 * @return the next element of the underlying result set
	 * @throws SQLException
	 * @throws IllegalStateException if not overriden
	 */
	public E processNextElement(ResultSet resultSet) throws SQLException {
		throw new IllegalStateException();
	}

	protected void log(String message, Exception e) throws TeamRepositoryException {
		// overwrite this method in derived classes
	}

	/**
	 * Runs the query statement on the given connection.
	 *
	 * @param connection
	 *            the database connection
	 * @return the result parsed out of the result set
	 * @throws TeamRepositoryException
	 */
	public E runWithConnection(Connection connection) throws TeamRepositoryException {
		// Result set and statement are each closed explicitly on success and nulled, so the
		// finally blocks only close them again after a failure, where a close error is swallowed
		// so it cannot hide the original exception.
		E result = null;
		try {
			PreparedStatement ps = connection.prepareStatement(getStatement());
			setParameters(ps);
			try {
				ResultSet rs = ps.executeQuery();
				try {
					result = processResultSet(rs);
					rs.close();
					rs = null;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
							// ignore
						}
					}
				}
				ps.close();
				ps = null;
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (Throwable e) {
						// ignore
					}
				}
			}
			return result;
		} catch (SQLException e) {
			// SQL errors leave as TeamRepositoryException with a formatted message; exceptions
			// from processResultSet other than SQLException pass through unchanged.
			String msg = DbUtil.sqlExceptionString(e);
			throw new TeamRepositoryException(msg, e);
		}
	}

	/**
	 * Runs the query statement with a connection obtained from the transaction
	 * service.
	 *
	 * @param transactionService
	 *            the transaction service
	 * @return the result parsed out of the result set
	 * @throws TeamRepositoryException
	 */
	public E runInTransaction(IInternalTransactionService transactionService)
	throws TeamRepositoryException {
		return runInTransaction(transactionService, true);
	}


	/**
	 * Runs the query statement with a connection obtained from the transaction
	 * service.
	 *
	 * @param transactionService
	 *            the transaction service
	 * @return the result parsed out of the result set
	 * @throws TeamRepositoryException
	 */
	public E runInWriteTransaction(IInternalTransactionService transactionService)
	throws TeamRepositoryException {
		return runInTransaction(transactionService, false);
	}

	/**
	 * Runs the query statement with a connection obtained from the transaction
	 * service.
	 *
	 * @param transactionService
	 *            the transaction service
	 * @return the result parsed out of the result set
	 * @throws TeamRepositoryException
	 */
	private E runInTransaction(IInternalTransactionService transactionService, boolean isReadOnly)
	throws TeamRepositoryException {
		// The boolean passed through is the read-only flag: true for runInTransaction, false for
		// runInWriteTransaction.
		return transactionService.runInTransaction(isReadOnly,
				new IRepositoryRunnable<E>() {
			public E run(IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
				// The cast assumes the transaction runs on a relational mediator; any other
				// mediator type throws ClassCastException.
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				return runWithConnection(mediator.getTxConnection());
			}
		});
	}

	public E queryByBlocks(IInternalTransactionService transactionService,
			final Object[] parmsBeforeList, final Object[] parms)
	throws TeamRepositoryException {
		// Always read-only.
		return transactionService.runInTransaction(true,
				new IRepositoryRunnable<E>() {
			public E run(IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				return queryByBlocks(mediator.getTxConnection(), parmsBeforeList, parms);
			}
		});

	}


	public E queryByBlocks(Connection connection,
			Object[] parmsBeforeList, Object[] parms)
	throws TeamRepositoryException {
		E result = null;
		// The query is run in blocks by the factory; parmsBeforeList precede the list parameters
		// and the suffix is appended to the statement.
		ResultSet rs = QueryByBlocksFactory.exec(connection, statement, parmsBeforeList, parms, suffix);
		try {
			try {
				result = processResultSet(rs);
				rs.close();
				rs = null;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Throwable e) {
						// ignore
					}
				}
			}
			return result;
		} catch(SQLException sql) {
			String msg = DbUtil.sqlExceptionString(sql);
			// Unlike runWithConnection, SQL errors here become InternalRepositoryException.
			throw new InternalRepositoryException(msg, sql);
		}
	}


	public Merger.ScmIterator<E> getIterator(Connection connection) throws TeamRepositoryException {
		// Adapts this handler to a row iterator; desiredMax is ignored because setParameters here
		// takes no size.
		return new StatementIterator<E>(connection, getStatement()) {
			protected void log(String message, Exception e)	throws TeamRepositoryException {
				StatementHandler.this.log(message, e);
			}
			protected void setParameters(PreparedStatement statement, int desiredMax) throws SQLException {
				StatementHandler.this.setParameters(statement);
			}
			@Override
			protected E processNextElement(ResultSet resultSet)
			throws SQLException, TeamRepositoryException {
				return StatementHandler.this.processNextElement(resultSet);
			}
		};
	}


}
