// Stand-in for the host platform: a query under construction: its model, filter, ordering and result limit, and
// the factory of its input arguments.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

public interface IQuery {

    IQueryModel getQueryModel();

    /** Sets the condition the results must meet; returns this query. */
    IQuery filter(IPredicate predicate);

    IPredicate getFilter();

    IPredicate or(IPredicate p1, IPredicate p2);

    IPredicate and(IPredicate p1, IPredicate p2);

    IPredicate not(IPredicate p);

    IQuery orderByAsc(ISelectionElement element);

    IQuery orderByDsc(ISelectionElement element);

    void setResultLimit(int limit);

    int getResultLimit();

    IStringInputArg newStringArg();

    IUUIDInputArg newUUIDArg();

    IDateTimeInputArg newDateTimeArg();

    IBooleanInputArg newBooleanArg();

    INumericInputArg newIntegerArg();

    INumericInputArg newLongArg();

    INumericInputArg newBigDecimalArg();

    IEnumInputArg newEnumArg();

    IItemHandleInputArg newItemHandleArg();

    IItemTypeInputArg newItemTypeArg();
}
