// Stand-in for the source-control API library: the properties computed for a REST resource, by
// property name, in the order they were added.
package com.ibm.team.scm.common.internal.rest;

import java.util.LinkedHashMap;

public class PropertyResult extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static PropertyResult propertyResult(String name, Object value) {
        return addResult(new PropertyResult(), name, value);
    }

    public static PropertyResult addResult(PropertyResult result, String name, Object value) {
        result.put(name, value);
        return result;
    }
}
