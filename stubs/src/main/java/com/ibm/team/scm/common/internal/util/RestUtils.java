// Stand-in for the source-control API library: small helpers for REST parameters and JSON
// arguments.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.json.JSONObject;

public final class RestUtils {

    private RestUtils() {
    }

    /** True when the parameter was given with a value (not null, not empty). */
    public static boolean isSet(String parameter) {
        return parameter != null && !parameter.isEmpty();
    }

    /** The value of {@code key} as a string, or null when it is absent. */
    public static String getString(JSONObject object, String key) {
        Object value = object.get(key);
        return value == null ? null : value.toString();
    }
}
