// Stand-in for the host platform: limits of the values the database can hold.
package com.ibm.team.repository.service.internal.rdb;

public final class DbDataValidityUtil {

    /** The largest large object the database stores, in bytes (2 GB - 1). */
    public static final long MAX_LOB_FILE_SIZE = Integer.MAX_VALUE;

    private DbDataValidityUtil() {
    }
}
