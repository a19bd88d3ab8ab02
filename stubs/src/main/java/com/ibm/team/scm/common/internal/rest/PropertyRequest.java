// Stand-in for the source-control API library: the properties a REST client asks for, by name.
// A name maps to a nested request for the properties of the named resource, or to a plain value.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.json.JSONObject;

import java.util.LinkedHashMap;

public class PropertyRequest extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** How far a request is passed down to the resources nested in the result. */
    public enum RecurseOption {
        none, immediate, component, all
    }

    private RecurseOption recurseOption = RecurseOption.none;

    private JSONObject whereConstraints;

    public PropertyRequest() {
    }

    /** Copies the names, the recurse option and the where constraints; null gives an empty request. */
    public PropertyRequest(PropertyRequest other) {
        if (other != null) {
            putAll(other);
            this.recurseOption = other.recurseOption;
            this.whereConstraints = other.whereConstraints;
        }
    }

    public void addRequest(String name) {
        put(name, null);
    }

    public void addRequest(String name, PropertyRequest nested) {
        put(name, nested);
    }

    /** The nested request for the name, or null when the name has none. */
    public PropertyRequest getPropertyRequest(String name) {
        Object value = get(name);
        return value instanceof PropertyRequest ? (PropertyRequest) value : null;
    }

    public RecurseOption getRecurseOption() {
        return recurseOption;
    }

    public void setRecurseOption(RecurseOption recurseOption) {
        this.recurseOption = recurseOption == null ? RecurseOption.none : recurseOption;
    }

    /** Takes the option by its name; null means none. */
    public void setRecurseOption(String recurseOption) {
        setRecurseOption(recurseOption == null ? RecurseOption.none : RecurseOption.valueOf(recurseOption));
    }

    public JSONObject getWhereConstraints() {
        return whereConstraints;
    }

    public void setWhereConstraints(JSONObject whereConstraints) {
        this.whereConstraints = whereConstraints;
    }
}
