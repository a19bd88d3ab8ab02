// Stand-in for the source-control API library: its message texts, by key (kept in the class, since
// the build takes no resources from the stand-in folder). NLS.bind fills the {n} places.
package com.ibm.team.scm.common.internal;

import java.util.HashMap;
import java.util.Map;

public final class Messages {

    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("DebugRestService.UNKNOWN_TYPE", "Unknown item type {1} in namespace {0}"); //$NON-NLS-1$ //$NON-NLS-2$
        TEXTS.put("DebugRestService.BAD_TYPE", "Bad item type id \"{0}\": expected <namespace>.<name>"); //$NON-NLS-1$ //$NON-NLS-2$
        TEXTS.put("VersionIdentifierMediator.VERSION_ALREADY_ASSIGNED", //$NON-NLS-1$
                "Version identifier {0} is already assigned to another state; it is not given to state {1} of item {2}"); //$NON-NLS-1$
        TEXTS.put("VersionIdentifierMediator.VERSION_CONFLICT", //$NON-NLS-1$
                "State {0} of item {1} has version identifier {2} here, but {3} in the source; the local one is kept"); //$NON-NLS-1$
    }

    private Messages() {
    }

    /** The text of {@code key}, or "!key!" for a key that has none. */
    public static String getString(String key) {
        String text = TEXTS.get(key);
        return text != null ? text : '!' + key + '!';
    }
}
