// Stand-in for the host platform: helpers of the migration's export format.
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IItemType;

public final class MigrationUtil {

    public static final MigrationUtil INSTANCE = new MigrationUtil();

    private MigrationUtil() {
    }

    /** The folder path under which the items of {@code type} are exported: namespace/name. */
    public String getItemTypePath(IItemType type) {
        return type.getNamespaceURI() + '/' + type.getName();
    }
}
