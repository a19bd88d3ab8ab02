// Stand-in for the host platform: a hash map that the host keeps partly on disk for large
// migrations. Here it is simply an in-memory HashMap; nothing is written to disk.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.util.HashMap;

public class CachedDiskBackedHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
