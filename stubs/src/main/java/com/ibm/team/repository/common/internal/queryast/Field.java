// Stand-in for the host platform: query AST implementation: a field: the feature named {@code name} of the objects its model stands for.
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public class Field implements IStringField, IUUIDField, IDateTimeField, IBooleanField, INumericField {

    private final QueryModelImpl model;
    private final String name;

    public Field(QueryModelImpl model, String name) {
        this.model = model;
        this.name = name;
    }

    /** The model whose objects have this field. */
    public QueryModelImpl getModel() {
        return model;
    }

    /** The name of the EMF feature. */
    public String getName() {
        return name;
    }

    private IPredicate p(String operator, Object... values) {
        Object[] operands = new Object[values.length + 1];
        operands[0] = this;
        System.arraycopy(values, 0, operands, 1, values.length);
        return new Predicate(operator, operands);
    }

    public IPredicate _eq(Object value) {
        return p("_eq", value); //$NON-NLS-1$
    }

    public IPredicate _gt(Object value) {
        return p("_gt", value); //$NON-NLS-1$
    }

    public IPredicate _gtOrEq(Object value) {
        return p("_gtOrEq", value); //$NON-NLS-1$
    }

    public IPredicate _lt(Object value) {
        return p("_lt", value); //$NON-NLS-1$
    }

    public IPredicate _ltOrEq(Object value) {
        return p("_ltOrEq", value); //$NON-NLS-1$
    }

    public IPredicate _like(Object pattern) {
        return p("_like", pattern); //$NON-NLS-1$
    }

    public IPredicate _ignoreCaseLike(Object pattern) {
        return p("_ignoreCaseLike", pattern); //$NON-NLS-1$
    }

    /** Operands: this, the pattern, the escape character (a Character). */
    public IPredicate _like(Object pattern, char escape) {
        return p("_like", pattern, Character.valueOf(escape)); //$NON-NLS-1$
    }

    public IPredicate _ignoreCaseLike(Object pattern, char escape) {
        return p("_ignoreCaseLike", pattern, Character.valueOf(escape)); //$NON-NLS-1$
    }

    public IPredicate _in(Object[] values) {
        return p("_in", (Object) values); //$NON-NLS-1$
    }

    public IPredicate _inLargeList(IInListValueSource<?> source) {
        return p("_inLargeList", source); //$NON-NLS-1$
    }

    public IPredicate _isNull() {
        return p("_isNull"); //$NON-NLS-1$
    }

    public IPredicate _isTrue() {
        return p("_isTrue"); //$NON-NLS-1$
    }

    public IPredicate _isFalse() {
        return p("_isFalse"); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return model + "." + name; //$NON-NLS-1$
    }
}
