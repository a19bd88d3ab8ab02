// Stand-in for the host platform: query AST: a condition over the queried objects.
package com.ibm.team.repository.common.query.ast;

public interface IPredicate {

    IPredicate _and(IPredicate other);

    IPredicate _or(IPredicate other);

    IPredicate _not();
}
