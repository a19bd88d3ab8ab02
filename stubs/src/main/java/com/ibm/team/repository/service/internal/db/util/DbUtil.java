// Stand-in for the host platform: database helpers.
package com.ibm.team.repository.service.internal.db.util;

import java.sql.SQLException;

public final class DbUtil {

    private DbUtil() {
    }

    /** The message, SQL state and error code of the exception and of each chained one. */
    public static String sqlExceptionString(SQLException e) {
        StringBuilder b = new StringBuilder();
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if (b.length() > 0) {
                b.append("; "); //$NON-NLS-1$
            }
            b.append(x.getMessage()).append(" (SQLSTATE ").append(x.getSQLState()) //$NON-NLS-1$
                    .append(", error ").append(x.getErrorCode()).append(')'); //$NON-NLS-1$
        }
        return b.toString();
    }
}
