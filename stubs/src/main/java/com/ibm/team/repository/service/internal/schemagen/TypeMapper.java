// Stand-in for the host platform: maps a data type of the model onto a column type of the
// database.
package com.ibm.team.repository.service.internal.schemagen;

import java.sql.Types;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public class TypeMapper {

    /** Length of the written form of a {@link UUID}. */
    private static final int UUID_LENGTH = 23;

    /** Length of a string column whose length the model does not give. */
    private static final int STRING_LENGTH = 32672;

    private final IDbProvider provider;

    public TypeMapper(IDbProvider provider) {
        this.provider = provider;
    }

    public String getColumnType(EDataType dataType) {
        Class<?> c = dataType.getInstanceClass();
        if (c == UUID.class) {
            return provider.getFixedStringColumnType(UUID_LENGTH);
        }
        if (dataType instanceof EEnum || (c != null && (Enumerator.class.isAssignableFrom(c) || c.isEnum()))) {
            return provider.getColumnType(Types.INTEGER);
        }
        int sqlType = sqlType(c);
        if (sqlType == Types.VARCHAR) {
            return getStringColumnType(STRING_LENGTH);
        }
        return provider.getColumnType(sqlType);
    }

    /** The type of a column of strings of at most {@code length} characters. */
    public String getStringColumnType(int length) {
        return provider.getColumnType(Types.VARCHAR) + '(' + length + ')';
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
        if (c == double.class || c == Double.class) {
            return Types.DOUBLE;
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
