package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Delete based on keys selected in a query. 
 * This logic will retrive among MAX_ROWS the keys to delete, 
 * then issue single deletion based on those keys. 
 * <p>
 * Implementations should be used as background deletion. 
 * <p>
 * Sub-class need to provide the following: 
 * <ul> 
 *   <li>The statement to extract the keys. 
 *   <li>The statement to do the deletion.
 *   <li>Method to set the keys for the selection.
 *   <li>Method to get a key from the select.
 *   <li>Method to set the keys for the deletion
 * </ul>
 *  
 */
public abstract class AbstractBackgroundDeleter<K> {

    /**
     * Keys fetched per select. The buffer is sized to hold one full batch.
     */
    private static final int MAX_ROWS = 64;
    private static final int MAX_LOOPS = 10;
    /**
     * Base delay in milliseconds; retry n sleeps LOOP_DELAY * n, so 1000, 2000, up to 10000 ms.
     */
    private static final int LOOP_DELAY = 1000;
    /**
     * SQLSTATE class prefixes; 40 and 57 are retried, 02 is ignored per delete.
     */
    static final String SQLSTATE40 = "40";
    static final String SQLSTATE57 = "57";
    static final String SQLSTATE02 = "02";
    
    /**
     * Count of keys processed in the current attempt, used to decide whether a failed attempt made
     * progress.
     */
    private int numDeleted = 0;
    private final List<K> keys = new ArrayList<K>(MAX_ROWS);
    
    protected AbstractBackgroundDeleter() {
    }
    
    /**
     * Executes all necessary queries and deletes in order to acquire and delete the entries. 
     * If an SQL exception of state class 40 or 57 occurs,
     * this will sleep for a bit before continuing with its logic.
     */
    public boolean run(IRdbRepositoryDataMediator txMediator) throws SQLException, InternalRepositoryException {
        
        Connection conn = txMediator.getTxConnection();
        IDbProvider provider = txMediator.getProvider();
        
        final boolean oldAutoCommit = conn.getAutoCommit();
        final boolean autoCommit = getAutoCommit();
        if (oldAutoCommit != autoCommit) {
            // Applies the subclass value for the duration of the run.
            conn.setAutoCommit(autoCommit);
        }
        
        boolean success = false;
        try {
            final int oldIsolation = conn.getTransactionIsolation();
            // Runs under the provider's read-uncommitted isolation and restores the old level in
            // the finally block.
            final int newIsolation = provider.readUncommitted();
            
            try {
                if (oldIsolation != newIsolation) {
                    conn.setTransactionIsolation(newIsolation);
                }
  
                // At most MAX_LOOPS failed attempts in a row. Returns true on the first attempt
                // that finishes all batches.
                for (int loop=1; loop <= MAX_LOOPS; loop++) { 
                    numDeleted = 0;
                    try{
                        doIt(conn,provider,autoCommit);
                        return true;
                    }catch(SQLException e){

                        // For SQL state classes 40 and 57 we'll go into a wait and try again
                        if (!e.getSQLState().startsWith(SQLSTATE40) && !e.getSQLState().startsWith(SQLSTATE57)) {
                            throw  e;
                        }
                        if (!autoCommit) {
                            conn.rollback();
                        }

                        try {
                            Thread.sleep(LOOP_DELAY*loop);
                        } catch(InterruptedException ie) {
                            // Restores the interrupt flag and gives up with false, without
                            // finishing the retries.
                            Thread.currentThread().interrupt();
                            return false;
                        }
                        
                        // reset the loop if we had results on this loop
                        if (numDeleted != 0){
                            // An attempt that deleted anything resets the count; the loop's
                            // increment makes it 1 again, so progress restarts the retry budget
                            // and the backoff.
                            loop = 0;
                        }
                        
                    }
                }
                // All retries used up. success marks a normal exit, so a restore failure in
                // finally may be thrown without hiding another exception.
                success = true;
                return false;
            } finally {
                if (oldIsolation != newIsolation) {
                    try {
                        conn.setTransactionIsolation(oldIsolation);
                    } catch (SQLException sql_e) {
                        // Only throws a restore error if no other exception is already leaving the
                        // method.
                        if (success) {
                            // only throw an exception if something else
                            // didn't cause one to be thrown
                            success = false;
                            throw sql_e;
                        }
                    }
                }
            }
        } finally {
            if (oldAutoCommit != autoCommit) {
                try {
                    conn.setAutoCommit(oldAutoCommit);
                } catch (SQLException sql_e) {
                    if (success) {
                        throw sql_e;
                    }
                }
            }
        }
    }
    
    /**
     * Processes batches until the select returns no keys. keys holds the current batch; an
     * exception leaves unprocessed keys in it for the next attempt.
     */
    private void doIt(Connection conn,IDbProvider provider,boolean autoCommit) throws SQLException, InternalRepositoryException{
        while (selectKeys(conn,provider)) {
            final Iterator<K> itr = keys.iterator();
            while(itr.hasNext()) {
                K key = itr.next();
                boolean success = false;
                
                try{
                    try{
                        
                        int rowsDeleted = deleteWithKey(conn, provider, key);
                        if (!autoCommit) {
                            if (rowsDeleted == 0) {
                                // Nothing was deleted, so there is nothing to commit.
                                conn.rollback(); // just a select/rollback so fast 
                            } else {
                                commit(conn,provider,key,rowsDeleted);                            		
                            }
                        } 
                        success = true;
                        
                    }catch(UncheckedRepositoryException e){                                
                        TeamRepositoryException tre = e.getCause();
                        SQLException e2;
                        // Unwraps an SQLException from a repository exception so the SQLSTATE
                        // checks apply; other causes are rethrown as they are.
                        if (tre != null && tre.getCause() instanceof SQLException) {
                            e2 = (SQLException) tre.getCause();
                        } else {
                            // something unexpected
                            throw e;
                        }
                        throw  e2;
                        
                    }
                }catch(SQLException e){
                    // trap sql state 02XXX
                    if (!e.getSQLState().startsWith(SQLSTATE02)) {
                        throw e;
                    }
                }
                
                if (!autoCommit && !success) {
                    conn.rollback();
                }
                        
                // Counted even when the key's delete was skipped, so any key handled counts as
                // progress for the retry reset.
                numDeleted++;
                itr.remove(); // handled keys are not reused by a later attempt
            }
        }
    }
                   
    /*
     * Performs one delete and returns the number of rows deleted.
     */
    protected int deleteWithKey(Connection conn, IDbProvider provider, K key) throws SQLException {        
        
        String sql = getDeleteStatement(key);
        // The statement is closed in the body on success and in finally otherwise; a close failure
        // in finally is swallowed so the original exception propagates.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {            
            deleteWithKeySetParameters(ps, key);            
            int rows = provider.executeUpdate(ps);
            ps.close();
            ps = null;            
            return rows;                        		
        } finally {
            if (ps!=null) {
                try {
                    ps.close();
                } catch (SQLException sql_e) {
                    // getting the original exception is the important one
                }
                ps = null;
            }
        }		                        
    }

    /*
     * Populates the key list. If the keys already contained values, this will simply return.
     * @returns: true if there are values to process.
     */
    private boolean selectKeys(Connection conn, IDbProvider provider) throws SQLException {  
        
        // A leftover batch from a failed attempt is reused instead of querying again.
        if (keys.size() > 0) {
            return true;
        }        
                
        String query = getSelectStatement();      
        PreparedStatement ps = conn.prepareStatement(query);
        try {
            selectKeysSetParameters(ps);
            // Limits each batch to MAX_ROWS; the outer loop selects again until no rows are left.
            ps.setMaxRows(MAX_ROWS);        	
            ResultSet rs = ps.executeQuery();        
            
            while (rs.next()) {
                // retrieve the key        	
                K key = getKey(rs);    
                keys.add(key);
            }          
            ps.close();
            ps = null;            
            return keys.size() > 0; // when there are values, returns true
            
        }catch(UncheckedRepositoryException e){                 
            /* Checked exceptions wrapped in a repository exception, we want to 
             * retrieve the SQL exception for exception handling. 
             */
            TeamRepositoryException tre = e.getCause();
            SQLException e2;
            if (tre != null && tre.getCause() instanceof SQLException) {
                e2 = (SQLException) tre.getCause();
            } else {
                // something unexpected
                throw e;
            }
            throw e2;
            
        }finally{
            if (ps!=null) {
                try {
                    ps.close();
                } catch (SQLException sql_e) {
                    // getting the original exception is the important one
                }
                ps = null;
            }
        }                
    }

    /**
     * Returns whether to use auto-commit.
     */
    protected boolean getAutoCommit() {
        // Default is auto-commit, so doIt never commits or rolls back itself.
        return true;
    }
    
    /* 
     * Called when a delete has occurred. It is recommended 
     * that if rows > 0 a commit be done. 
     * 
     * @param conn
     * @param provider
     * @param key
     * @param rowsDeleted
     * @throws SQLException
     * @throws InternalRepositoryException
     */
    protected void commit(Connection conn,IDbProvider provider,K key,int rowsDeleted) throws SQLException, InternalRepositoryException{
        // Only reached from doIt with rowsDeleted greater than 0; the zero branch is for subclass
        // calls.
        if (rowsDeleted == 0) {
            conn.rollback(); // just a select/rollback so fast
        }else{
            conn.commit();                                       
        }
    }
            
    /*
     * Returns the SQL that selects the keys to delete.
     */
    protected abstract String getSelectStatement();

    /*
     * Returns the SQL that deletes the rows for the key. 
     */
    protected abstract String getDeleteStatement(K key); 
    
    /*
     * Sets the parameters of the select statement.  
     */
    protected abstract void selectKeysSetParameters(PreparedStatement ps) throws SQLException;
    
    /*
     * Extracts the key from the current row of the result set.  
     */
    protected abstract K getKey(ResultSet rs) throws SQLException;
    
    /*
     * Sets the parameters of the delete statement for the key.  
     */
    protected abstract void deleteWithKeySetParameters(PreparedStatement ps,K key) throws SQLException;

}
