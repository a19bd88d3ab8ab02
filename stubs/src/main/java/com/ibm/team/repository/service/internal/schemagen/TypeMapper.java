// Stand-in for the host platform: maps a data type of the model onto a column type of the
// database.
package com.ibm.team.repository.service.internal.schemagen;

import java.sql.Types;

import org.eclipse.emf.ecore.EDataType;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public class TypeMapper {

    /** Length of the written form of a {@link UUID}. */
    private static final int UUID_LENGTH = 23;

    private final IDbProvider provider;

    public TypeMapper(IDbProvider provider) {
        this.provider = provider;
    }

    public String getColumnType(EDataType dataType) {
        Class<?> c = dataType.getInstanceClass();
        if (c == UUID.class) {
            return provider.getFixedStringColumnType(UUID_LENGTH);
        }
        return provider.getColumnType(sqlType(c));
    }

    private static int sqlType(Class<?> c) {
        if (c == long.class || c == Long.class) {
            return Types.BIGINT;
        }
        if (c == int.class || c == Integer.class) {
            return Types.INTEGER;
        }
        if (c == boolean.class || c == Boolean.class) {
            return Types.BOOLEAN;
        }
        if (c == java.util.Date.class || c == java.sql.Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (c == byte[].class) {
            return Types.BLOB;
        }
        return Types.VARCHAR;
    }
}
