// Stand-in for the host platform: runs a query whose statement ends with "IN" over a list of
// values, with the values as the parameters of the list; without a list, the statement as given;
// an empty list is a block of no values, for which no statement runs and no row comes back.
package com.ibm.team.repository.service.internal.dataaccess;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.team.repository.common.InternalRepositoryException;

public final class QueryByBlocksFactory {

    private QueryByBlocksFactory() {
    }

    /**
     * Runs {@code prefix (?, ..., ?) suffix} with {@code parmsBeforeList} bound first, then the
     * list values; a null list adds no list, an empty list runs nothing and answers no rows. The
     * statement is closed when the result set is.
     */
    public static ResultSet exec(Connection conn, String prefix, Object[] parmsBeforeList, Object[] listParms,
            String suffix) throws InternalRepositoryException {
        if (listParms != null && listParms.length == 0) {
            return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        }
        StringBuilder sql = new StringBuilder(prefix);
        if (listParms != null) {
            sql.append('(');
            for (int i = 0; i < listParms.length; i++) {
                sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sql.append(')');
        }
        if (suffix != null) {
            sql.append(suffix);
        }
        try {
            PreparedStatement ps = conn.prepareStatement(sql.toString());
            ps.closeOnCompletion();
            int index = 1;
            if (parmsBeforeList != null) {
                for (Object p : parmsBeforeList) {
                    ps.setObject(index++, p);
                }
            }
            if (listParms != null) {
                for (Object p : listParms) {
                    ps.setObject(index++, p);
                }
            }
            return ps.executeQuery();
        } catch (SQLException e) {
            throw new InternalRepositoryException(sql.toString(), e);
        }
    }
}
