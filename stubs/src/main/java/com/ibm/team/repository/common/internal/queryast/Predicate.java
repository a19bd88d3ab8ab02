// Stand-in for the host platform: query AST implementation: a condition node. The operator is the name of the method that made it
// ("_eq", "_like", "_in", "_inLargeList", "_isNull", "_isTrue", "_isFalse", "_isTypeOf",
// "_eqKeyValue", "_keyExists", "_and", "_or", "_not", ...); the operands are, in order, the subject
// (a Field, a QueryModelImpl or a Predicate) and then the values as given (literals, InputArg
// objects, arrays, an IInListValueSource, an IItemType, another Predicate).
package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.query.ast.IPredicate;

public class Predicate implements IPredicate {

    private final String operator;
    private final List<Object> operands;

    public Predicate(String operator, Object... operands) {
        this.operator = operator;
        this.operands = Collections.unmodifiableList(Arrays.asList(operands));
    }

    public String getOperator() {
        return operator;
    }

    public List<Object> getOperands() {
        return operands;
    }

    public IPredicate _and(IPredicate other) {
        return new Predicate("_and", this, other); //$NON-NLS-1$
    }

    public IPredicate _or(IPredicate other) {
        return new Predicate("_or", this, other); //$NON-NLS-1$
    }

    public IPredicate _not() {
        return new Predicate("_not", this); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return operator + operands;
    }
}
