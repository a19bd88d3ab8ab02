// Stand-in for the host platform: what is known of an item that is being imported.
package com.ibm.team.repository.service.internal.dataaccess;

public enum ItemImportStatus {
    /** The item is not in the repository yet. */
    ITEM_IS_NEW,
    /** The item may already be in the repository. */
    ITEM_MAY_EXIST,
    /** The item was imported before; this adds another state. */
    ITEM_ALREADY_IMPORTED
}
