// Stand-in for the source-control API library: the kind of request named in a REST path by the
// "requestType" keyword.
package com.ibm.team.scm.common.internal.rest;

public enum RequestType {
    properties, compare;

    /** The request type with the given name, or null when there is none. */
    public static RequestType lookup(String name) {
        for (RequestType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
