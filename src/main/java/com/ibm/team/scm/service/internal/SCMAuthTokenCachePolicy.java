/*
 * Loads a ScmAuthToken for a string key on behalf of a TransactionalCache, using the JDBC
 * Connection the cache passes in as context. computeValue runs the SQL held in query with the key
 * bound to its only parameter, then deserializes the bytes in the first column. computeValues
 * repeats that once per key, so each key costs one query. The cache event hooks do nothing, and
 * keys are used unchanged as internal keys.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class SCMAuthTokenCachePolicy implements TransactionalCache.Policy<String, String, ScmAuthToken, Connection, Object> {

	/**
	 * SQL run by computeValue: the key is bound to parameter 1 and the serialized token is read
	 * from column 1, so the statement must fit that shape.
	 */
	protected final String query;
	
	public SCMAuthTokenCachePolicy(String query) {
		this.query = query;
	}
	
	public void cacheAdded(String key) {
	}

	public void cacheAutoUpdated(String key) {
	}

	public void cacheHit(String key) {
	}

	public void cacheInvalidated(String key) {
	}

	public void cacheMiss(String key) {
	}

	public Object computeExtraInfo(String key, ScmAuthToken value) {
		return null;
	}

	/**
	 * Returns null when no row matches, and throws if a second row appears. SQLException and the
	 * IOException from deserialization are both wrapped in TeamRepositoryException.
	 */
	public ScmAuthToken computeValue(String key, Connection context) throws TeamRepositoryException {
    	PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = context.prepareStatement(this.query);
            ps.setString(1, key);
            rs = ps.executeQuery();
            ScmAuthToken result = null;
            if (rs.next()) {
            	byte[] bytes = rs.getBytes(1);
                result = ScmAuthToken.deserialize(bytes);
                if (rs.next())
                    throw new TeamRepositoryException("Expecting at most 1 row"); //$NON-NLS-1$
            }
            // Closing and nulling here on success lets the finally block skip these objects. After
            // an exception, finally closes whatever is still open and only logs close failures, so
            // the original exception still propagates.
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
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    LogFactory.getLog(SCMAuthTokenCachePolicy.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LogFactory.getLog(SCMAuthTokenCachePolicy.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
	}

	/**
	 * Keys with no row are still passed to the callback, with a null value.
	 */
	public void computeValues(Collection<String> keys, Connection context, TransactionalCache.ComputeCallback<String, ScmAuthToken> callback) throws TeamRepositoryException {
		for (String user : keys) {
			callback.put(user, computeValue(user, context));
		}
	}
	
	public void extraInfoChanged(String key, Object oldExtraInfo, Object newExtraInfo) {
	}
	
	public String toInternalKey(String key) {
		return key;
	}

}
