/*
 * Sorts a database provider into one of a few kind constants by its name, then answers
 * vendor-specific questions from that kind: a short family name, whether it is DB2, and whether an
 * SQLException reports a duplicate key. It also binds statement parameters, routing timestamps
 * through the provider.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DBProviderUtil {
    
    /**
     * Kind codes returned by getKind; the three DB2 variants share one family name and one
     * duplicate-key rule.
     */
    public static final int 
        KIND_UNKNOWN = -1,
        KIND_DB2 = 1,
        KIND_DB2i = 2,
        KIND_DB2z = 3,
        KIND_ORACLE = 4,
        KIND_SQLSERVER = 5,
        KIND_DERBY = 6;
    
    public static int getKind(IDbProvider provider) {
        String dbName = provider.getName();
        // The exact matches for db2i and db2z must come before the db2 prefix test, which would
        // otherwise classify them as plain DB2.
        if (dbName.equals("db2i")) {
            return KIND_DB2i;
        }
        if (dbName.equals("db2z")) {
            return KIND_DB2z;
        }
        if (dbName.startsWith("db2")) {
            return KIND_DB2;
        }
        if (dbName.startsWith("oracle")) {
            return KIND_ORACLE;
        }
        if (dbName.startsWith("sqlserver")) {
            return KIND_SQLSERVER;
        }
        if (dbName.startsWith("derby")) {
            return KIND_DERBY;
        }
        // Any name matching none of the prefixes above yields KIND_UNKNOWN.
        return KIND_UNKNOWN;
    }
    
    public static String getSimpleName(IDbProvider provider) {
        return getSimpleName(getKind(provider));
    }

    /**
     * Folds the three DB2 kinds into db2; any unlisted kind yields unknown.
     */
    public static String getSimpleName(int kind) {
        switch (kind) {
            case KIND_DB2:
            case KIND_DB2i:
            case KIND_DB2z:
                return "db2"; //$NON-NLS-1$
            case KIND_SQLSERVER:
                return "sqlserver"; //$NON-NLS-1$
            case KIND_ORACLE:
                return "oracle"; //$NON-NLS-1$
            case KIND_DERBY:
                return "derby"; //$NON-NLS-1$
        }
        return "unknown"; //$NON-NLS-1$
    }
    
    public static boolean isDB2(IDbProvider provider) {
        return isDB2(getKind(provider));
    }
    
    public static boolean isDB2(int kind) {
        switch (kind) {
            case KIND_DB2:
            case KIND_DB2i:
            case KIND_DB2z:
                return true;
        }
        return false;
    }
    
    /**
     * Decides from the vendor error code and SQLState whether the failure was a key violation. For
     * example, DB2 needs code -803 with state 23505, Oracle needs code 1 with 23000, SQL Server
     * needs 2627 or 2601, and Derby checks only the state.
     */
    public static boolean isDuplicateKeyError(IDbProvider provider, SQLException sqlException) {
        String state = sqlException.getSQLState();
        // A missing SQLState is treated as empty, so the equals checks below never run on null.
        if (state == null)
            state = "";
        int code = sqlException.getErrorCode();
        switch (getKind(provider)) {
            case KIND_DB2:
            case KIND_DB2i:
            case KIND_DB2z:
                if (code == -803) {
                    if (state.equals("23505"))
                        return true;
                }                
                break;
            case KIND_DERBY:
                if (state.equals("23505")) {
                    // unique constraint
                    return true;
                }
                break;
            case KIND_ORACLE:
                if (code == 1) {
                    // constraint violation
                    if (state.equals("23000")) {
                        return true;
                    }
                }
                break;
            case KIND_SQLSERVER:
                if (code == 2627) {
                    // violation of PRIMARY KEY constraint
                    if (state.equals("23000")) {
                        return true;
                    }
                }
                // The second SQL Server code accepts either of two states, while the first accepts
                // only 23000.
                if (code == 2601) {
                    // violation of UNIQUE KEY constraint
                    if (state.equals("S0001") || state.equals("23000")) {
                        return true;
                    }
                }
                break;
            // A provider of unknown kind throws IllegalStateException instead of returning false,
            // so callers must pass only recognised databases.
            default:
                throw new IllegalStateException();
        }
        return false;
    }
    
    public static void setParam(Object param, int index, PreparedStatement stmt,
            IDbProvider dbProvider) throws SQLException {
        // Timestamps are bound through the provider's setTimestampArg; every other value, null
        // included, goes to setObject.
        if (param instanceof Timestamp) {
            dbProvider.setTimestampArg(stmt, index, (Timestamp) param);
        } else {
            stmt.setObject(index, param);
        }        
    }
    
}
