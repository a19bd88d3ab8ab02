// Stand-in for the host platform: holds the schemas that SQL is written against and answers the
// names in the database of their tables.
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class RepositoryQueryRewriter {

    private final Schema[] schemas;

    public RepositoryQueryRewriter(Schema[] schemas) {
        this.schemas = schemas.clone();
    }

    /** The qualified name of the table of the given logical name, from the first schema that has one. */
    public String getQualifiedTableName(String logicalName) throws MappingException {
        for (Schema schema : schemas) {
            for (Table table : schema.getTables()) {
                if (table.getLogicalName().equals(logicalName)) {
                    return table.getQualifiedName();
                }
            }
        }
        throw new MappingException("No table " + logicalName); //$NON-NLS-1$
    }
}
