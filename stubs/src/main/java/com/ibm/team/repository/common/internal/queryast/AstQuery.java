// Stand-in for the host platform: a query (item or data query) as plain data: the model it runs
// over, the filter, selected columns, ordering, grouping, limit and flags. The query service reads
// it back through the getters to run it over the stored items.
package com.ibm.team.repository.common.internal.queryast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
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

public class AstQuery implements IItemQuery, IDataQuery {

    /** One ordering: the element and whether ascending. */
    public static final class Order {

        private final ISelectionElement element;
        private final boolean ascending;

        Order(ISelectionElement element, boolean ascending) {
            this.element = element;
            this.ascending = ascending;
        }

        public ISelectionElement getElement() {
            return element;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    /** The selection element that stands for the count of a count query. */
    public static final ISelectionElement COUNT = new ISelectionElement() {
        @Override
        public String toString() {
            return "count"; //$NON-NLS-1$
        }
    };

    private final IQueryModel model;
    private final boolean dataQuery;
    private IPredicate filter;
    private final List<ISelectionElement> selections = new ArrayList<ISelectionElement>();
    private final List<ISelectionElement> groupBy = new ArrayList<ISelectionElement>();
    private final List<Order> ordering = new ArrayList<Order>();
    private int resultLimit = -1;
    private boolean distinct;
    private boolean count;

    public AstQuery(IQueryModel model, boolean dataQuery) {
        this.model = model;
        this.dataQuery = dataQuery;
    }

    public IQueryModel getQueryModel() {
        return model;
    }

    public boolean isDataQuery() {
        return dataQuery;
    }

    public AstQuery filter(IPredicate predicate) {
        this.filter = predicate;
        return this;
    }

    /** The filter, or null when every object of the model's type matches. */
    public IPredicate getFilter() {
        return filter;
    }

    public IPredicate or(IPredicate p1, IPredicate p2) {
        return p1._or(p2);
    }

    public IPredicate and(IPredicate p1, IPredicate p2) {
        return p1._and(p2);
    }

    public IPredicate not(IPredicate p) {
        return p._not();
    }

    public AstQuery orderByAsc(ISelectionElement element) {
        ordering.add(new Order(element, true));
        return this;
    }

    public AstQuery orderByDsc(ISelectionElement element) {
        ordering.add(new Order(element, false));
        return this;
    }

    public List<Order> getOrdering() {
        return Collections.unmodifiableList(ordering);
    }

    public void setResultLimit(int limit) {
        this.resultLimit = limit;
    }

    /** The most results to answer; -1 for no limit. */
    public int getResultLimit() {
        return resultLimit;
    }

    public AstQuery select(ISelectionElement... elements) {
        Collections.addAll(selections, elements);
        return this;
    }

    public List<ISelectionElement> getSelections() {
        return Collections.unmodifiableList(selections);
    }

    public AstQuery distinct() {
        distinct = true;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public ISelectionElement count() {
        count = true;
        return COUNT;
    }

    public boolean isCount() {
        return count;
    }

    public AstQuery groupBy(ISelectionElement... elements) {
        Collections.addAll(groupBy, elements);
        return this;
    }

    public List<ISelectionElement> getGroupBy() {
        return Collections.unmodifiableList(groupBy);
    }

    public IStringInputArg newStringArg() {
        return new InputArg("String"); //$NON-NLS-1$
    }

    public IUUIDInputArg newUUIDArg() {
        return new InputArg("UUID"); //$NON-NLS-1$
    }

    public IDateTimeInputArg newDateTimeArg() {
        return new InputArg("DateTime"); //$NON-NLS-1$
    }

    public IBooleanInputArg newBooleanArg() {
        return new InputArg("Boolean"); //$NON-NLS-1$
    }

    public INumericInputArg newIntegerArg() {
        return new InputArg("Integer"); //$NON-NLS-1$
    }

    public INumericInputArg newLongArg() {
        return new InputArg("Long"); //$NON-NLS-1$
    }

    public INumericInputArg newBigDecimalArg() {
        return new InputArg("BigDecimal"); //$NON-NLS-1$
    }

    public IEnumInputArg newEnumArg() {
        return new InputArg("Enum"); //$NON-NLS-1$
    }

    public IItemHandleInputArg newItemHandleArg() {
        return new InputArg("ItemHandle"); //$NON-NLS-1$
    }

    public IItemTypeInputArg newItemTypeArg() {
        return new InputArg("ItemType"); //$NON-NLS-1$
    }
}
