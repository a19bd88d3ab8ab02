// Stand-in for the host platform: reads UUIDs stored in the database.
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.UUID;

public final class DBUUID {

    private DBUUID() {
    }

    /** The UUID of the stored string, or null for null. */
    public static UUID valueOfNullable(String value) {
        return value == null ? null : UUID.valueOf(value);
    }
}
