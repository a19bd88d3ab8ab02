// Stand-in for the host platform: puts the values of the large in-lists of a query into temporary
// tables of the database. That needs the relational storage, which the in-memory host does not
// have.
package com.ibm.team.repository.service.internal.db.util;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public class InListValueTempTableManager {

    private final Map<IInListValueSource<?>, String> tables = new LinkedHashMap<IInListValueSource<?>, String>();

    public InListValueTempTableManager(AstQuery query, IDbProvider provider) {
    }

    /** The temporary table of each in-list, by its source. */
    public Map<IInListValueSource<?>, String> tables() {
        return tables;
    }

    /** The name of the temporary table of {@code source}. */
    public String get(IInListValueSource<?> source) {
        return tables.get(source);
    }

    public void build(Connection connection) {
        throw new UnsupportedOperationException("Temporary tables need the relational storage"); //$NON-NLS-1$
    }

    public void drop(Connection connection) {
        throw new UnsupportedOperationException("Temporary tables need the relational storage"); //$NON-NLS-1$
    }
}
