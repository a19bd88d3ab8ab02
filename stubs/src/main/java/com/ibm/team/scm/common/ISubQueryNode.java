// Stand-in for the source-control API library: a child of a generic query node: a nested query
// node or a parameter (a value of a given kind).
package com.ibm.team.scm.common;

public interface ISubQueryNode {

    /** A parameter of a query operation. */
    interface IQueryParameter extends ISubQueryNode {
        Object getValue();
    }

    /** A parameter whose value is a UUID. */
    interface IParamUUID extends IQueryParameter {
    }

    /** A parameter whose value is a String. */
    interface IParamString extends IQueryParameter {
    }

    /** A parameter whose value is an item handle. */
    interface IParamItemHandle extends IQueryParameter {
    }
}
