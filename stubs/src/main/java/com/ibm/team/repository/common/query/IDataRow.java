// Stand-in for the host platform: one row a data query answers; columns by position (0-based) or by name.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

public interface IDataRow {

    UUID getUUID(int index);

    UUID getUUID(String fieldName);

    String getString(int index);

    int getInt(int index);

    long getLong(int index);
}
