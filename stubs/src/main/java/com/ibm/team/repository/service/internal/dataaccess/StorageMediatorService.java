// Stand-in for the host platform: the base mediator service of an item class. It keeps the rows of
// the current state of each item in the item's table and child tables, as the table map of the
// class describes them: a save replaces the item's rows by those of its new current state, a
// delete removes them. Child rows are keyed by the id of the item or helper that holds the values
// (PARENT_ID) and the id of the item (ROOT_ID); rows a component wrote itself without a root are
// left alone. It also answers the statements of such a replace, for UpdateItem to hand on.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

public class StorageMediatorService implements IMediatorService {

    /** One row to insert: its table and its values by column name. */
    private static final class Row {
        final Table table;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        Row(Table table) {
            this.table = table;
        }
    }

    /** The map of the class; null when the class has no table (nothing is written then). */
    private final ItemTableMap tableMap;

    public StorageMediatorService(ItemTableMap tableMap) {
        this.tableMap = tableMap;
    }

    public void save(Connection conn, Item item) throws TeamRepositoryException {
        replace(conn, item);
    }

    public void saveNew(Connection conn, Item item) throws TeamRepositoryException {
        replace(conn, item);
    }

    /** Only the last state is current, so only its rows are kept. */
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
        replace(conn, statesOfNewItem.get(statesOfNewItem.size() - 1));
    }

    public void update(Connection conn, Item currentState, Item... newStates) throws TeamRepositoryException {
        replace(conn, newStates[newStates.length - 1]);
    }

    public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent)
            throws TeamRepositoryException {
        if (isCurrent) {
            replace(conn, newItem);
        }
    }

    public void delete(Connection conn, ItemHandle itemHandle, ContributorHandle contributor)
            throws TeamRepositoryException {
        deleteRows(conn, itemHandle.getItemId());
    }

    public void importItem(Connection conn, Item item, ItemImportStatus status) throws TeamRepositoryException {
        replace(conn, item);
    }

    public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException {
        replace(conn, auditable);
    }

    public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException {
        replace(conn, auditable);
    }

    /** One statement that writes rows: its SQL and its parameters. */
    public static final class Write {
        public final String sql;
        public final Object[] parameters;

        Write(String sql, Object... parameters) {
            this.sql = sql;
            this.parameters = parameters;
        }
    }

    /** Replaces the rows of the item by those of {@code state}. */
    private void replace(Connection conn, Item state) throws TeamRepositoryException {
        for (Write w : replacing(state)) {
            execute(conn, w.sql, w.parameters);
        }
    }

    /** The statements that replace the rows of the item by those of {@code state}: its deletes, then its inserts. */
    public List<Write> replacing(Item state) {
        List<Write> writes = new ArrayList<Write>();
        if (tableMap == null) {
            return writes;
        }
        writes.addAll(deleting(state.getItemId()));
        List<Row> rows = new ArrayList<Row>();
        Row row = new Row(tableMap.getTable());
        rows.add(row);
        fill(row, tableMap.getFeatureMaps(), (EObject) state, (EObject) state, state.getItemId(), rows);
        for (Row r : rows) {
            writes.add(insert(r));
        }
        return writes;
    }

    /**
     * Puts the values of {@code object}'s mapped features into {@code row}, and adds a row of the
     * child table for each value of a many-valued feature. {@code holder} is the item or helper
     * whose id keys the child rows.
     */
    private void fill(Row row, Iterable<FeatureMap> maps, EObject object, EObject holder, UUID rootId, List<Row> rows) {
        for (FeatureMap map : maps) {
            EStructuralFeature feature = map.getFeature();
            Object value = object == null ? null : object.eGet(feature);
            if (map instanceof MultivaluedFeatureMap) {
                if (object != null) {
                    addChildRows((MultivaluedFeatureMap) map, (List<?>) value, keyOf(object), rootId, rows);
                }
            } else if (feature instanceof EAttribute) {
                row.values.put(map.getColumnMaps().get(0).getDbName(), columnValue(value));
            } else if (((EReference) feature).isContainment()) {
                fill(row, map.getFeatureMaps(), (EObject) value, value == null ? holder : (EObject) value, rootId, rows);
            } else {
                putReference(row, map, (IItemHandle) value);
            }
        }
    }

    private void addChildRows(MultivaluedFeatureMap map, List<?> values, UUID parentId, UUID rootId, List<Row> rows) {
        ChildTableMap child = map.getChildTableMap();
        EStructuralFeature feature = map.getFeature();
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            Row row = new Row(child.getTable());
            rows.add(row);
            row.values.put(child.getParentKeyColumn().getDbName(), parentId.getUuidValue());
            row.values.put(child.getRootKeyColumn().getDbName(), rootId.getUuidValue());
            if (child.getPositionColumn() != null) {
                row.values.put(child.getPositionColumn().getDbName(), Integer.valueOf(i));
            }
            if (feature instanceof EReference && ((EReference) feature).isContainment()) {
                fill(row, child.getFeatureMaps(), (EObject) value, (EObject) value, rootId, rows);
            } else if (feature instanceof EAttribute) {
                row.values.put(child.getFeatureMap(feature).getColumnMaps().get(0).getDbName(), columnValue(value));
            } else {
                putReference(row, child.getFeatureMap(feature), (IItemHandle) value);
            }
        }
    }

    private static void putReference(Row row, FeatureMap map, IItemHandle handle) {
        List<ColumnMap> columns = map.getColumnMaps();
        row.values.put(columns.get(0).getDbName(), handle == null ? null : handle.getItemId().getUuidValue());
        row.values.put(columns.get(1).getDbName(),
                handle == null || handle.getStateId() == null ? null : handle.getStateId().getUuidValue());
        row.values.put(map.getReferenceDiscriminatorColumn().getDbName(),
                handle == null ? null : Integer.valueOf(ItemTypesToDBIDs.INSTANCE.getDBID(handle.getItemType())));
    }

    /** The id that keys the values an object holds: the item id of an item, the internal id of a helper (given one if it has none). */
    private static UUID keyOf(EObject object) {
        if (object instanceof Item) {
            return ((Item) object).getItemId();
        }
        if (object instanceof Helper) {
            EAttribute internalId = RepositoryPackage.eINSTANCE.getHelper_InternalId();
            if (object.eGet(internalId) == null) {
                object.eSet(internalId, UUID.generate());
            }
            return (UUID) object.eGet(internalId);
        }
        throw new IllegalStateException("No id keys the values held by " + object.eClass().getName()); //$NON-NLS-1$
    }

    /** The value as the column keeps it. */
    private static Object columnValue(Object value) {
        if (value instanceof UUID) {
            return ((UUID) value).getUuidValue();
        }
        if (value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enumerator) {
            return Integer.valueOf(((Enumerator) value).getValue());
        }
        if (value instanceof Enum) {
            return Integer.valueOf(((Enum<?>) value).ordinal());
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    /** Deletes the item's row and the child rows whose root is the item. */
    private void deleteRows(Connection conn, UUID itemId) throws TeamRepositoryException {
        if (tableMap == null) {
            return;
        }
        for (Write w : deleting(itemId)) {
            execute(conn, w.sql, w.parameters);
        }
    }

    private List<Write> deleting(UUID itemId) {
        List<Write> writes = new ArrayList<Write>();
        String id = itemId.getUuidValue();
        writes.add(new Write("DELETE FROM " + tableMap.getQualifiedName() + " WHERE " //$NON-NLS-1$ //$NON-NLS-2$
                + tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getColumnMaps().get(0).getDbName()
                + " = ?", id)); //$NON-NLS-1$
        List<ChildTableMap> children = new ArrayList<ChildTableMap>();
        collectChildTables(tableMap.getFeatureMaps(), children);
        for (ChildTableMap child : children) {
            writes.add(new Write("DELETE FROM " + child.getQualifiedName() + " WHERE " + child.getRootKeyColumn().getDbName() //$NON-NLS-1$ //$NON-NLS-2$
                    + " = ?", id)); //$NON-NLS-1$
        }
        return writes;
    }

    private static void collectChildTables(Iterable<FeatureMap> maps, List<ChildTableMap> into) {
        for (FeatureMap map : maps) {
            if (map instanceof MultivaluedFeatureMap) {
                ChildTableMap child = ((MultivaluedFeatureMap) map).getChildTableMap();
                into.add(child);
                collectChildTables(child.getFeatureMaps(), into);
            } else {
                collectChildTables(map.getFeatureMaps(), into);
            }
        }
    }

    private static Write insert(Row row) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(row.table.getQualifiedName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
        StringBuilder marks = new StringBuilder();
        for (String column : row.values.keySet()) {
            if (marks.length() > 0) {
                sql.append(", "); //$NON-NLS-1$
                marks.append(", "); //$NON-NLS-1$
            }
            sql.append(column);
            marks.append('?');
        }
        sql.append(") VALUES (").append(marks).append(')'); //$NON-NLS-1$
        return new Write(sql.toString(), row.values.values().toArray());
    }

    private static void execute(Connection conn, String sql, Object... parameters) throws TeamRepositoryException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new InternalRepositoryException(sql, e);
        }
    }
}
