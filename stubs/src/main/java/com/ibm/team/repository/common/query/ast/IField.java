// Stand-in for the host platform: query AST: a field (attribute) of a query model and the conditions on it. A value may be a literal or an
// input argument of the query; many-valued paths hold when any of their values does.
package com.ibm.team.repository.common.query.ast;

public interface IField extends ISelectionElement {

    IPredicate _eq(Object value);

    IPredicate _gt(Object value);

    IPredicate _gtOrEq(Object value);

    IPredicate _lt(Object value);

    IPredicate _ltOrEq(Object value);

    IPredicate _like(Object pattern);

    IPredicate _ignoreCaseLike(Object pattern);

    /** As _like, with {@code escape} marking a following '%' or '_' as a plain character. */
    IPredicate _like(Object pattern, char escape);

    /** As _ignoreCaseLike, with {@code escape} marking a following '%' or '_' as a plain character. */
    IPredicate _ignoreCaseLike(Object pattern, char escape);

    /** True when the value is one of {@code values} (literals or input arguments). */
    IPredicate _in(Object[] values);

    /** True when the value is one of those {@code source} hands out when the query runs. */
    IPredicate _inLargeList(IInListValueSource<?> source);

    IPredicate _isNull();

    IPredicate _isTrue();

    IPredicate _isFalse();
}
