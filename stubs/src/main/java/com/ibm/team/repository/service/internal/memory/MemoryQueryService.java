// Stand-in for the host platform: the query service. It answers a query built with the query model
// by walking the current states of the stored items (as the current transaction sees them): the
// filter is evaluated on each item of the model's class, a condition on a many-valued path holds
// when it holds for one of its values, and the input arguments take the parameters in the order
// they first appear in the filter. A paged query keeps the results of its run under a token (the
// latest runs only) so that further pages can be fetched.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.Field;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;

public class MemoryQueryService extends AbstractService implements IServerQueryService, IQueryService {

    /** One evaluation: the transaction's view and the parameters bound to the input arguments. */
    private static final class Evaluation {
        final RdbRepositoryDataMediator mediator;
        final Map<InputArg, Object> args = new IdentityHashMap<InputArg, Object>();

        Evaluation(RdbRepositoryDataMediator mediator) {
            this.mediator = mediator;
        }
    }

    public IItemQueryResult queryItems(final IItemQuery query, final Object[] parameters) throws TeamRepositoryException {
        return new HandleQueryResult(inTxn(m -> handles(m, (AstQuery) query, parameters)));
    }

    public IDataQueryResult queryData(final IDataQuery query, final Object[] parameters) throws TeamRepositoryException {
        return new RowResult(inTxn(m -> table(m, (AstQuery) query, parameters)));
    }

    /** The first page of the item query's results; the whole run is kept for fetchPage. */
    public IItemQueryPage queryItems(final IItemQuery query, final Object[] parameters, int pageSize)
            throws TeamRepositoryException {
        List<IItemHandle> handles = inTxn(m -> handles(m, (AstQuery) query, parameters));
        return (IItemQueryPage) page(keep(new Run(null, handles)), 0, pageSize);
    }

    /** The first page of the data query's rows; the whole run is kept for fetchPage. */
    public IDataQueryPage queryData(final IDataQuery query, final Object[] parameters, int pageSize)
            throws TeamRepositoryException {
        Table table = inTxn(m -> table(m, (AstQuery) query, parameters));
        return (IDataQueryPage) page(keep(new Run(table.fields, table.rows)), 0, pageSize);
    }

    public IQueryPage fetchPage(String token, int startPosition, int pageSize) throws TeamRepositoryException {
        synchronized (runs) {
            if (!runs.containsKey(token)) {
                throw new TeamRepositoryException("No query run " + token + " is kept"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return page(token, startPosition, pageSize);
    }

    /** The results of one query run, kept for fetching pages: handles, or rows with their fields. */
    private static final class Run {
        final List<IDataField> fields;
        final List<?> results;

        Run(List<IDataField> fields, List<?> results) {
            this.fields = fields;
            this.results = results;
        }
    }

    /** The most query runs kept for fetching further pages; the oldest is dropped first. */
    private static final int KEPT_RUNS = 100;

    private final Map<String, Run> runs = new LinkedHashMap<String, Run>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Run> eldest) {
            return size() > KEPT_RUNS;
        }
    };

    private String keep(Run run) {
        String token = UUID.generate().getUuidValue();
        synchronized (runs) {
            runs.put(token, run);
        }
        return token;
    }

    private IQueryPage page(String token, int start, int pageSize) {
        Run run;
        synchronized (runs) {
            run = runs.get(token);
        }
        int from = Math.min(Math.max(start, 0), run.results.size());
        int to = (int) Math.min(run.results.size(), (long) from + Math.max(pageSize, 0));
        return run.fields == null ? new ItemPage(token, run.results, from, to) : new DataPage(token, run.results, from, to);
    }

    private List<IItemHandle> handles(RdbRepositoryDataMediator m, AstQuery q, Object[] parameters)
            throws TeamRepositoryException {
        Evaluation ev = bind(m, q, parameters);
        List<IItemHandle> handles = new ArrayList<IItemHandle>();
        for (Item item : matching(ev, q)) {
            handles.add(item.getStateHandle());
        }
        return handles;
    }

    /** The columns and rows of a data query. */
    private static final class Table {
        final List<IDataField> fields = new ArrayList<IDataField>();
        final List<IDataRow> rows = new ArrayList<IDataRow>();
    }

    /**
     * The rows of a data query: one per selected value combination of each matching item, or, for
     * a count query, one per group of the group-by values, with the count where COUNT is selected.
     * The result limit applies to the rows.
     */
    private Table table(RdbRepositoryDataMediator m, AstQuery q, Object[] parameters) throws TeamRepositoryException {
        Evaluation ev = bind(m, q, parameters);
        List<Item> items = matching(ev, q);
        List<ISelectionElement> columns = new ArrayList<ISelectionElement>(q.getSelections());
        List<Object[]> rows = new ArrayList<Object[]>();
        if (q.isCount()) {
            if (!columns.contains(AstQuery.COUNT)) {
                columns.add(AstQuery.COUNT);
            }
            List<ISelectionElement> keys = q.getGroupBy();
            List<ISelectionElement> shown = new ArrayList<ISelectionElement>(columns);
            shown.remove(AstQuery.COUNT);
            List<ISelectionElement> read = new ArrayList<ISelectionElement>(keys);
            read.addAll(shown);
            Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
            Map<List<Object>, Integer> counts = new LinkedHashMap<List<Object>, Integer>();
            for (Item item : items) {
                for (Object[] row : rows(ev, item, read)) {
                    List<Object> key = new ArrayList<Object>(Arrays.asList(row).subList(0, keys.size()));
                    groups.putIfAbsent(key, Arrays.copyOfRange(row, keys.size(), row.length));
                    counts.merge(key, Integer.valueOf(1), Integer::sum);
                }
            }
            if (keys.isEmpty() && counts.isEmpty()) {
                groups.put(Collections.emptyList(), new Object[shown.size()]);
                counts.put(Collections.emptyList(), Integer.valueOf(0));
            }
            for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
                Object[] row = new Object[columns.size()];
                for (int c = 0; c < row.length; c++) {
                    ISelectionElement e = columns.get(c);
                    row[c] = e == AstQuery.COUNT ? counts.get(g.getKey()) : g.getValue()[shown.indexOf(e)];
                }
                rows.add(row);
            }
        } else {
            Collection<List<Object>> distinct = new LinkedHashSet<List<Object>>();
            for (Item item : items) {
                for (Object[] row : rows(ev, item, columns)) {
                    if (!q.isDistinct() || distinct.add(Arrays.asList(row))) {
                        rows.add(row);
                    }
                }
            }
        }
        if (q.getResultLimit() >= 0 && rows.size() > q.getResultLimit()) {
            rows = rows.subList(0, q.getResultLimit());
        }
        Table table = new Table();
        for (ISelectionElement e : columns) {
            final String name = e == AstQuery.COUNT ? "count" : ((Field) e).getName(); //$NON-NLS-1$
            table.fields.add(new IDataField() {
                public String getName() {
                    return name;
                }
            });
        }
        for (Object[] row : rows) {
            table.rows.add(new Row(table.fields, row));
        }
        return table;
    }

    private interface Work<T> {
        T run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException;
    }

    private <T> T inTxn(final Work<T> work) throws TeamRepositoryException {
        return getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable<T>() {
            public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return work.run((RdbRepositoryDataMediator) txMediator);
            }
        });
    }

    private Evaluation bind(RdbRepositoryDataMediator m, AstQuery q, Object[] parameters) {
        Evaluation ev = new Evaluation(m);
        List<InputArg> order = new ArrayList<InputArg>();
        collectArgs(q.getFilter(), order);
        for (int i = 0; i < order.size(); i++) {
            ev.args.put(order.get(i), parameters != null && i < parameters.length ? parameters[i] : null);
        }
        return ev;
    }

    private static void collectArgs(Object o, List<InputArg> order) {
        if (o instanceof InputArg) {
            if (!order.contains(o)) {
                order.add((InputArg) o);
            }
        } else if (o instanceof Predicate) {
            for (Object operand : ((Predicate) o).getOperands()) {
                collectArgs(operand, order);
            }
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                collectArgs(e, order);
            }
        }
    }

    private static QueryModelImpl root(QueryModelImpl model) {
        QueryModelImpl m = model;
        while (m.getParent() != null) {
            m = m.getParent();
        }
        return m;
    }

    private List<Item> matching(Evaluation ev, AstQuery q) throws TeamRepositoryException {
        EClass eClass = root((QueryModelImpl) q.getQueryModel()).getEClass();
        List<Item> result = new ArrayList<Item>();
        for (Item stored : getTxnService().getStore().currentItems()) {
            Item item = ev.mediator.current(stored.getItemId());
            if (item != null && eClass.isSuperTypeOf(((EObject) item).eClass())
                    && (q.getFilter() == null || holds(ev, item, (Predicate) q.getFilter()))) {
                result.add(item);
            }
        }
        for (IItemHandle h : pendingNew(ev, eClass)) {
            Item item = ev.mediator.current(h.getItemId());
            if (item != null && (q.getFilter() == null || holds(ev, item, (Predicate) q.getFilter()))) {
                result.add(item);
            }
        }
        for (int i = q.getOrdering().size() - 1; i >= 0; i--) {
            final AstQuery.Order order = q.getOrdering().get(i);
            final Evaluation e = ev;
            Comparator<Item> c = (a, b) -> compare(first(e, a, order.getElement()), first(e, b, order.getElement()));
            result.sort(order.isAscending() ? c : c.reversed());
        }
        if (!q.isDataQuery() && q.getResultLimit() >= 0 && result.size() > q.getResultLimit()) {
            return new ArrayList<Item>(result.subList(0, q.getResultLimit()));
        }
        return result;
    }

    /** Items of the class first saved in this transaction (not yet in the store). */
    private List<IItemHandle> pendingNew(Evaluation ev, EClass eClass) {
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (IItemHandle h : ev.mediator.savedStateHandles()) {
            Item item = ev.mediator.current(h.getItemId());
            if (item != null && item.getStateId().equals(h.getStateId())
                    && getTxnService().getStore().allStates(h.getItemId()).isEmpty()
                    && eClass.isSuperTypeOf(((EObject) item).eClass())) {
                result.add(h);
            }
        }
        return result;
    }

    private MemoryTransactionService getTxnService() {
        return (MemoryTransactionService) getService(IInternalTransactionService.class);
    }

    /** The objects {@code model} stands for, reached from {@code item}. */
    private List<Object> objects(Evaluation ev, Item item, QueryModelImpl model) {
        if (model.getParent() == null) {
            return Collections.<Object>singletonList(item);
        }
        List<Object> result = new ArrayList<Object>();
        for (Object parent : objects(ev, item, model.getParent())) {
            result.addAll(values(ev, parent, model.getName()));
        }
        return result;
    }

    /** The values of the feature {@code name} of {@code o}; a handle is read through its current item. */
    private List<Object> values(Evaluation ev, Object o, String name) {
        if (!(o instanceof EObject)) {
            return Collections.emptyList();
        }
        EObject eo = (EObject) o;
        EStructuralFeature f = eo.eClass().getEStructuralFeature(name);
        if (f == null && o instanceof IItemHandle && ((IItemHandle) o).getItemId() != null) {
            Item full = ev.mediator.current(((IItemHandle) o).getItemId());
            if (full != null) {
                eo = (EObject) full;
                f = eo.eClass().getEStructuralFeature(name);
            }
        }
        if (f == null) {
            return Collections.emptyList();
        }
        Object v = eo.eGet(f);
        if (f.isMany()) {
            return new ArrayList<Object>((List<?>) v);
        }
        return v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    private List<Object> fieldValues(Evaluation ev, Item item, Field field) {
        List<Object> result = new ArrayList<Object>();
        for (Object o : objects(ev, item, field.getModel())) {
            result.addAll(values(ev, o, field.getName()));
        }
        return result;
    }

    private Object first(Evaluation ev, Item item, ISelectionElement element) {
        List<Object> v = fieldValues(ev, item, (Field) element);
        return v.isEmpty() ? null : v.get(0);
    }

    private List<Object[]> rows(Evaluation ev, Item item, List<ISelectionElement> elements) {
        List<List<Object>> columns = new ArrayList<List<Object>>();
        int height = 1;
        for (ISelectionElement e : elements) {
            List<Object> v = fieldValues(ev, item, (Field) e);
            columns.add(v);
            height = Math.max(height, v.size());
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int r = 0; r < height; r++) {
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                List<Object> v = columns.get(c);
                row[c] = v.isEmpty() ? null : v.get(Math.min(r, v.size() - 1));
            }
            rows.add(row);
        }
        return rows;
    }

    private Object value(Evaluation ev, Object operand) {
        return operand instanceof InputArg ? ev.args.get(operand) : operand;
    }

    private boolean holds(Evaluation ev, Item item, Predicate p) throws TeamRepositoryException {
        List<Object> ops = p.getOperands();
        String op = p.getOperator();
        if (op.equals("_and")) { //$NON-NLS-1$
            return holds(ev, item, (Predicate) ops.get(0)) && holds(ev, item, (Predicate) ops.get(1));
        }
        if (op.equals("_or")) { //$NON-NLS-1$
            return holds(ev, item, (Predicate) ops.get(0)) || holds(ev, item, (Predicate) ops.get(1));
        }
        if (op.equals("_not")) { //$NON-NLS-1$
            return !holds(ev, item, (Predicate) ops.get(0));
        }
        Object subject = ops.get(0);
        List<Object> values = subject instanceof Field ? fieldValues(ev, item, (Field) subject)
                : objects(ev, item, (QueryModelImpl) subject);
        if (op.equals("_isNull")) { //$NON-NLS-1$
            return values.isEmpty() || values.contains(null);
        }
        if (op.equals("_inLargeList")) { //$NON-NLS-1$
            List<Object> list = new ArrayList<Object>();
            IInListValueSource<?> source = (IInListValueSource<?>) ops.get(1);
            while (source.hasNext()) {
                list.add(source.next());
            }
            return anyIn(values, list.toArray());
        }
        for (Object v : values) {
            if (test(ev, op, v, ops)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyIn(List<Object> values, Object[] candidates) {
        for (Object v : values) {
            for (Object c : candidates) {
                if (same(v, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean test(Evaluation ev, String op, Object v, List<Object> ops) {
        switch (op) {
        case "_isTrue": //$NON-NLS-1$
            return Boolean.TRUE.equals(v);
        case "_isFalse": //$NON-NLS-1$
            return Boolean.FALSE.equals(v);
        case "_isTypeOf": //$NON-NLS-1$
            // a reference holds a handle: its item type is what is tested
            return v instanceof IItemHandle && ItemUtil.getTypeEClass((IItemType) value(ev, ops.get(1)))
                    .isSuperTypeOf(ItemUtil.getTypeEClass(((IItemHandle) v).getItemType()));
        case "_eq": //$NON-NLS-1$
            return same(v, value(ev, ops.get(1)));
        case "_in": { //$NON-NLS-1$
            Object[] candidates = (Object[]) value(ev, ops.get(1));
            for (Object c : candidates) {
                if (same(v, value(ev, c))) {
                    return true;
                }
            }
            return false;
        }
        case "_gt": //$NON-NLS-1$
            return compare(v, value(ev, ops.get(1))) > 0;
        case "_gtOrEq": //$NON-NLS-1$
            return compare(v, value(ev, ops.get(1))) >= 0;
        case "_lt": //$NON-NLS-1$
            return compare(v, value(ev, ops.get(1))) < 0;
        case "_ltOrEq": //$NON-NLS-1$
            return compare(v, value(ev, ops.get(1))) <= 0;
        case "_like": //$NON-NLS-1$
            return like(String.valueOf(v), String.valueOf(value(ev, ops.get(1))), escape(ops), false);
        case "_ignoreCaseLike": //$NON-NLS-1$
            return like(String.valueOf(v), String.valueOf(value(ev, ops.get(1))), escape(ops), true);
        default:
            throw new UnsupportedOperationException("Query operator " + op + " is not supported"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Equality of values; handles are the same when they name the same item. */
    private static boolean same(Object a, Object b) {
        if (a instanceof IItemHandle && b instanceof IItemHandle) {
            return ((IItemHandle) a).sameItemId((IItemHandle) b);
        }
        if (a instanceof IItemHandle && b instanceof UUID) {
            return b.equals(((IItemHandle) a).getItemId());
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a != null && b != null && !a.getClass().equals(b.getClass()) && (a instanceof Enum || b instanceof Enum
                || a instanceof org.eclipse.emf.common.util.Enumerator || b instanceof org.eclipse.emf.common.util.Enumerator)) {
            return a.toString().equals(b.toString());
        }
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The escape character of a like predicate (its third operand), or null. */
    private static Character escape(List<Object> ops) {
        return ops.size() > 2 ? (Character) ops.get(2) : null;
    }

    /** SQL LIKE: % is any text, _ any one character; the escape character makes the next one literal. */
    private static boolean like(String value, String pattern, Character escape, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        char[] chars = pattern.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (escape != null && c == escape.charValue() && i + 1 < chars.length) {
                regex.append(Pattern.quote(String.valueOf(chars[++i])));
            } else if (c == '%') {
                regex.append(".*"); //$NON-NLS-1$
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(value).matches();
    }

    /** One row of a data query: its values by column. */
    private static final class Row implements IDataRow {
        private final List<IDataField> fields;
        private final Object[] row;

        Row(List<IDataField> fields, Object[] row) {
            this.fields = fields;
            this.row = row;
        }

        public UUID getUUID(int index) {
            Object v = row[index];
            return v instanceof IItemHandle ? ((IItemHandle) v).getItemId() : (UUID) v;
        }

        public UUID getUUID(String fieldName) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getName().equals(fieldName)) {
                    return getUUID(i);
                }
            }
            throw new IllegalArgumentException("No field " + fieldName); //$NON-NLS-1$
        }

        public String getString(int index) {
            return row[index] == null ? null : row[index].toString();
        }

        public int getInt(int index) {
            return row[index] == null ? 0 : ((Number) row[index]).intValue();
        }

        public long getLong(int index) {
            return row[index] == null ? 0 : ((Number) row[index]).longValue();
        }
    }

    /** The rows a data query answered, handed out in order. */
    private static final class RowResult implements IDataQueryResult {
        private final Table table;
        private int next;

        RowResult(Table table) {
            this.table = table;
        }

        public List<IDataField> getDataFields() {
            return table.fields;
        }

        public boolean hasNext() {
            return next < table.rows.size();
        }

        public IDataRow nextDataRow() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return table.rows.get(next++);
        }

        public void close() {
            next = table.rows.size();
        }
    }

    /** One page of a kept query run: the results from {@code from} (inclusive) to {@code to}. */
    private static class Page implements IQueryPage {
        final String token;
        final List<?> results;
        final int from;
        final int to;

        Page(String token, List<?> results, int from, int to) {
            this.token = token;
            this.results = results;
            this.from = from;
            this.to = to;
        }

        public String getToken() {
            return token;
        }

        public int getNextStartPosition() {
            return to;
        }

        public boolean hasNext() {
            return to < results.size();
        }

        public int getSize() {
            return to - from;
        }

        public int getResultSize() {
            return results.size();
        }
    }

    private static final class ItemPage extends Page implements IItemQueryPage {
        ItemPage(String token, List<?> results, int from, int to) {
            super(token, results, from, to);
        }

        @SuppressWarnings("rawtypes")
        public List getItemHandles() {
            return new ArrayList<Object>(results.subList(from, to));
        }
    }

    private static final class DataPage extends Page implements IDataQueryPage {
        DataPage(String token, List<?> results, int from, int to) {
            super(token, results, from, to);
        }

        /** The row at {@code index} of this page. */
        public IDataRow getRow(int index) {
            if (index < 0 || index >= getSize()) {
                throw new IndexOutOfBoundsException("Row " + index + " of a page of " + getSize()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return (IDataRow) results.get(from + index);
        }
    }
}
