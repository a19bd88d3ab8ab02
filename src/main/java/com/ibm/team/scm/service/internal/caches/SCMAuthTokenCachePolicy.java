/*
 * Loads ScmAuthToken values keyed by username, running a configured SQL query on a JDBC
 * connection. It deserializes the single byte column of at most one matching row. The statement
 * and result set are closed on every path. Failures are wrapped as TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmAuthToken;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class SCMAuthTokenCachePolicy extends ScmPolicy<String, String, ScmAuthToken, Connection> implements
	TransactionalCache.Policy<String, String, ScmAuthToken, Connection, Long> {
	
	/**
	 * SQL text with exactly one string parameter, bound to the username, whose first result column
	 * holds the serialized token bytes.
	 */
	protected final String query;
	
	public SCMAuthTokenCachePolicy(ICounterService counterSvc, String cacheName, String query) {
	    super(counterSvc, cacheName);
	    this.query = query;
	}
	
	/**
	 * Returns null when no row matches and throws when more than one row does; the connection
	 * itself is left open for the caller.
	 */
	@Override
	public ScmAuthToken computeValue(String username, Connection connection) throws TeamRepositoryException {
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try
	    {
		ps = connection.prepareStatement(query);
		ps.setString(1, username);
		rs = ps.executeQuery();
		ScmAuthToken result = null;
		if (rs.next()){
		    final byte[] bytes = rs.getBytes(1);
		    result = ScmAuthToken.deserialize(bytes);
		    if(rs.next()){
			throw new TeamRepositoryException("Expecting at most 1 row");
		    }
		} 
		// Closing here and then nulling the references keeps the finally block from closing the
		// same objects a second time.
		rs.close();
		rs = null;
		ps.close();
		ps = null;	
		return result;
	    } catch (IOException e) {
	    	throw new TeamRepositoryException(e);
	    } catch (SQLException e) {
		throw new TeamRepositoryException(e);
	    } finally {
		// Close failures on cleanup are only logged, so they cannot hide the exception or result
		// already in flight.
		if(rs != null){
		    try{
			rs.close();
		    } catch (SQLException e){
			LogFactory.getLog(SCMAuthTokenCachePolicy.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
		    }
		}
		if(ps != null){
		    try{
			ps.close();
		    } catch (SQLException e){
			LogFactory.getLog(SCMAuthTokenCachePolicy.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
		    }
		}
	    }
	}
	
	/**
	 * Runs one query per key in iteration order, with no batching; the first failing key stops the
	 * loop, and earlier keys will already have been passed to the callback.
	 */
	@Override
	public void computeValues(Collection<String> keys, Connection context, TransactionalCache.ComputeCallback<String, ScmAuthToken> callback)
	throws TeamRepositoryException {
	    for(String key:keys){
		callback.put(key, computeValue(key, context));
	    }
	}
	
	/**
	 * Usernames are cached under themselves, with no normalization.
	 */
	@Override
	public String toInternalKey(String key) {
	    return key;
	}
	
}
