package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;

/**
 * This class allows creation of an iterator over a PreparedStatement for which
 * several result rows are to be processed.
 *
 * The SQL statement is set in the constructor.
 *
 */
public abstract class StatementIterator<T> implements Merger.ScmPagedIterator<T> {

	/** Value used to indicate the current state of the iterator is unknown. */
	protected static final byte UNKNOWN = 0x00;
	/** Value to indicate the iterator does have a next element. */
	protected static final byte HAS_NEXT = 0x01;
	/** Value to indicate the iterator is done an has no more elements available. */
	protected static final byte DONE = 0x02;

	/** The current state of the iterator, @see UNKNOWN, HAS_NEXT, DONE */
	private byte state;
	/**
	 * The connection is not owned: close() releases only the statement and result sets.
	 */
	private Connection connection;
	/** Default query statement, set in the constructor */
	protected String queryStatement;

	/**
	 * Only the four-argument constructor sets this, never to null; with the other constructors it
	 * stays null and the prepared statement path is taken.
	 */
	protected String blockSuffix;

	/** {@link PreparedStatement} kept between queries, closed by {@link #close()} */
	protected PreparedStatement preparedStatement;
	/** Result set used to iterate on the next element */
	private ResultSet innerResult;
	/** Proxy result set, used to forbid navigation over the resultSet */
	private ResultSet proxyResult;

	private Log logger;

	/**
	 * Constructor. A default statement is provided, the one to be used when
	 * executing the default iterator query call.
	 *
	 * @param connection the database connection
	 * @param statement the default query statement
	 */
	public StatementIterator(Connection connection, String statement) {
		this.connection = connection;
		this.queryStatement = statement;
	}

	public StatementIterator(Connection connection, String statement, Log logger){
		this.connection = connection;
		this.queryStatement = statement;
		this.logger = logger;
	}

	public StatementIterator(Connection connection, String blockStatement, String blockStatementSuffix, Log logger){
		this.connection = connection;
		this.queryStatement = blockStatement;
		this.logger = logger;
		if(blockStatementSuffix != null)
			this.blockSuffix = blockStatementSuffix;
		else
			this.blockSuffix = "";
	}


	/**
	 *
	 * @return the current <code>ResultSet</code> of the iterator.
	 * @throws SQLException
	 */
	protected ResultSet executeIteratorQuery(int desiredMax)
	throws SQLException, TeamRepositoryException {
		// A null suffix selects the single prepared statement, which is prepared once and
		// re-executed with fresh parameters; otherwise subclasses must override executeBlock.
		if(blockSuffix == null){
			if (preparedStatement == null) {
				preparedStatement = connection.prepareStatement(queryStatement);
			}
			setParameters(preparedStatement, desiredMax);
			innerResult = preparedStatement.executeQuery();
		}
		else {
			innerResult = executeBlock(desiredMax);
			// executeBlock returns null unless overridden, so block mode requires an override.
			if(innerResult == null)
				throw new IllegalStateException();
		}
		// Callers of processNextElement get the proxy so they cannot advance the cursor; the raw
		// set is returned for resolveNext to step.
		proxyResult = wrapResultSet(innerResult);
		return innerResult;
	}


	protected ResultSet executeBlock(int desiredMax) throws SQLException, TeamRepositoryException{
		//Not implemented for preparedStatement
		return null;
	}


	protected void log(String message, Exception e) throws TeamRepositoryException {
		if(logger != null){
			// The message argument is ignored; a fixed SQL error message is logged instead.
			logger.error(LogMessageUtil.getSQLEMessage(), e);
		}
	}

	protected void setParameters(PreparedStatement statement, int desiredMax)
	throws SQLException {
		// override to add parameters in derived classes
	}

	/**
	 * Fetches the next element in the iterator.
	 *
	 * @param resultSet on the proper row to get the next element for
	 * @return the next element of the underlying result set
	 * @throws SQLException
	 *             if a sql error occurs while processing the resultSet
	 */
	protected abstract T processNextElement(ResultSet resultSet)
	throws SQLException, TeamRepositoryException;

	/**
	 * Set the status for the next element of the iterator.
	 * <p>
	 * Allowed states are @see DONE, @see HAS_NEXT and @see UNKNOWN.
	 *
	 * @param newState
	 */
	protected final void setState(byte newState) {
		state = newState;
	}

	protected final byte getState() {
		return state;
	}

	/**
	 * @return the innerResult
	 */
	protected final ResultSet getInnerResultSet() {
		return innerResult;
	}


	/**
	 * Moves the cursor to the next row, running the query first if no result
	 * set exists yet. Returns HAS_NEXT if a row is available, else DONE.
	 *
	 * @param rs the current result set, or null if the query has not run yet
	 * @return HAS_NEXT if a next row is available, else DONE
	 * @throws SQLException
	 */
	protected byte resolveNext(ResultSet rs, int desiredMax) throws SQLException, TeamRepositoryException {
		// A null result set means the query has not run yet, so the first hasNext executes it.
		if(rs == null)
			rs = executeIteratorQuery(desiredMax);
		if (rs.next()) {
			return HAS_NEXT;
		} else {
			return DONE;
		}
	}

	protected void closeResultSets() throws SQLException {
		if (innerResult != null) {
			innerResult.close();
			innerResult = null;
		}
		if(proxyResult != null){
			//Leave proxyResult to GC...
			proxyResult = null;
		}
	}


	/**
	 * Default implementation checks state and if state is set to UNKNOWN it
	 * will try to determine the state.
	 *
	 * @return true if iterator has a next element, else false
	 */
	public final boolean hasNext(int desiredMax) throws TeamRepositoryException {
		// desiredMax outside 0..2048 is clamped to 2048, for example -1 or 5000 both become 2048.
		if(desiredMax < 0 || desiredMax > 2048)
			desiredMax = 2048;
		// State is resolved only once per element, so repeated hasNext calls do not advance the
		// cursor.
		if (state == UNKNOWN) {
			try {
				state = resolveNext(innerResult, desiredMax);
			} catch (SQLException e) {
				log(LogMessageUtil.getSQLEMessage(), e);
				throw new InternalRepositoryException(e);
			}
		}
		return (state == HAS_NEXT);
	}

	/**
	 * Reports only the already known state and never runs the query or moves the cursor.
	 */
	public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
		return state == HAS_NEXT;
	}


	/**
	 * Returns the next element of the iterator. If the state of the iterator
	 * does not imply there are elements left to iterate over, i.e. it is neither
	 * HAS_NEXT or UNKNOWN, a NoSuchElementException is thrown.
	 *
	 * @return the next element of the iterator
	 *
	 * @throws NoSuchElementException
	 */
	public final T next(int desiredMax) throws TeamRepositoryException {
		if(desiredMax < 0 || desiredMax > 2048)
			desiredMax = 2048;
		if (!hasNext(desiredMax)) {
			throw new NoSuchElementException();
		}
		T result = null;
		try {
			result = processNextElement(proxyResult);
		} catch (SQLException e) {
			log(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		}
		// Resetting to UNKNOWN makes the next hasNext move the cursor forward by one row.
		if (state != DONE) {
			/* Consecutive calls on hasNext(ResultSet) or even on next() should yield
			 * the same result...
			 */
			state = UNKNOWN;
		}
		return result;
	}

	public void close() throws TeamRepositoryException {
		// A statement close error is rethrown only if closing the result sets succeeded, so it
		// never replaces the earlier exception.
		boolean success = false;
		try {
			closeResultSets();
			success = true;
		} catch (SQLException e) {
			log(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		} finally {
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
					preparedStatement = null;
				}
			} catch (SQLException e) {
				log(LogMessageUtil.getSQLEMessage(), e);
				if (success) {
					throw new InternalRepositoryException(e);
				}
			}
		}
	}

	/**
	 *
	 * ResultUtils
	 *
	 * @param rs
	 * @return a proxied resultSet over {@code ResultSet}; used to disallow
	 *          navigation over the resultSet to the iterator
	 */
	private ResultSet wrapResultSet(final ResultSet rs) {
		InvocationHandler handler = new InvocationHandler() {

			private final static String NEXT_METHOD = "next";

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String methodName = method.getName();
				// Every method named next is refused, so element processing cannot skip rows.
				if(methodName.equals(NEXT_METHOD)) {
					throw new UnsupportedOperationException();
				}
				return method.invoke(rs, args);
			}
		};
		return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ResultSet.class }, handler);
	}
}
