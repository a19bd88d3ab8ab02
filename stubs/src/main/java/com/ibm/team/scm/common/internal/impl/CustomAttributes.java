// Stand-in for the source-control API library: the custom attributes of a workspace, component,
// baseline or snapshot, which the item keeps in its extension maps.
package com.ibm.team.scm.common.internal.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.model.Item;

final class CustomAttributes {

    private CustomAttributes() {
    }

    /** A new map of the item's extension values; where two maps hold a key, the later one's value wins. */
    static Map<String, Object> of(Item item) {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>(item.getIntExtensions());
        attributes.putAll(item.getMediumStringExtensions());
        attributes.putAll(item.getBooleanExtensions());
        attributes.putAll(item.getTimestampExtensions());
        return attributes;
    }

    static void clear(Item item) {
        item.getIntExtensions().clear();
        item.getMediumStringExtensions().clear();
        item.getBooleanExtensions().clear();
        item.getTimestampExtensions().clear();
    }
}
