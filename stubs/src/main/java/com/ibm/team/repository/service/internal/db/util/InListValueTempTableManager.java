// Stand-in for the host platform: puts the values of the large in-lists of a query into temporary
// tables of the host's Derby database: build declares one table (its one column INPUT_ARG_COL)
// for each in-list of the query's filter, in the given connection, and fills it with the in-list's
// values; drop drops them.
package com.ibm.team.repository.service.internal.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public class InListValueTempTableManager {

    /** Numbers the tables, so that no two have the same name. */
    private static final AtomicInteger TABLES = new AtomicInteger();

    private final Map<IInListValueSource<?>, String> tables = new LinkedHashMap<IInListValueSource<?>, String>();
    private final IDbProvider provider;

    public InListValueTempTableManager(AstQuery query, IDbProvider provider) {
        this.provider = provider;
        collect(query.getFilter());
    }

    /** Names a table for each in-list of the predicate and of the predicates it holds. */
    private void collect(Object operand) {
        if (!(operand instanceof Predicate)) {
            return;
        }
        Predicate predicate = (Predicate) operand;
        if (predicate.getOperator().equals("_inLargeList")) { //$NON-NLS-1$
            tables.put((IInListValueSource<?>) predicate.getOperands().get(1), "SESSION.IN_LIST_" + TABLES.incrementAndGet()); //$NON-NLS-1$
        }
        for (Object o : predicate.getOperands()) {
            collect(o);
        }
    }

    /** The temporary table of each in-list, by its source. */
    public Map<IInListValueSource<?>, String> tables() {
        return tables;
    }

    /** The name of the temporary table of {@code source}. */
    public String get(IInListValueSource<?> source) {
        return tables.get(source);
    }

    /** Reads the values of each in-list and puts them in its table, declared in {@code connection}. */
    public void build(Connection connection) throws TeamRepositoryException {
        for (Map.Entry<IInListValueSource<?>, String> table : tables.entrySet()) {
            List<String> values = new ArrayList<String>();
            int length = 1;
            while (table.getKey().hasNext()) {
                Object value = table.getKey().next();
                String text = value instanceof UUID ? ((UUID) value).getUuidValue() : String.valueOf(value);
                values.add(text);
                length = Math.max(length, text.length());
            }
            String declare = "DECLARE GLOBAL TEMPORARY TABLE " + table.getValue() + " (INPUT_ARG_COL " //$NON-NLS-1$ //$NON-NLS-2$
                    + provider.getColumnType(Types.VARCHAR) + '(' + length + ")) ON COMMIT PRESERVE ROWS NOT LOGGED"; //$NON-NLS-1$
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(declare);
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table.getValue() + " (INPUT_ARG_COL) VALUES (?)")) { //$NON-NLS-1$ //$NON-NLS-2$
                    for (String value : values) {
                        insert.setString(1, value);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
            } catch (SQLException e) {
                throw new InternalRepositoryException(declare, e);
            }
        }
    }

    public void drop(Connection connection) throws InternalRepositoryException {
        for (String table : tables.values()) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DROP TABLE " + table); //$NON-NLS-1$
            } catch (SQLException e) {
                throw new InternalRepositoryException(table, e);
            }
        }
    }
}
