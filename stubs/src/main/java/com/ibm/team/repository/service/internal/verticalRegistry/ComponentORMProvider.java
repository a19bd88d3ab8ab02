// Stand-in for the host platform: the metadata provider of a component's model that maps it onto
// the relational storage: it builds the component's schema and creates the mediator service of
// each item class. Subclasses add tables and indices and wrap mediator services.
package com.ibm.team.repository.service.internal.verticalRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.model.RepositoryPackage;

import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.StorageMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;

public abstract class ComponentORMProvider implements IComponentMetadataProvider {

    /** Words SQL reserves that feature names may give. */
    private static final java.util.Set<String> RESERVED = java.util.Set.of("CURRENT", "USER", "KEY", "FIRST", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "LAST", "ORDER", "FROM", "TO", "OPTION", "GROUP", "READ", "WRITE", "PUBLIC", "CHECK", "DEFAULT", "END", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
            "COLUMN", "TABLE", "SCHEMA", "ROWS", "UNIQUE", "UNKNOWN", "VALUES", "GLOBAL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

    protected final IComponentMetadataProviderManagerService cmpms;
    protected final IMappingService mappingService;
    protected final String packageURI;

    /** The context of the schema generation that runs, or ran last. */
    protected GenerationContext genContext;
    private SchemaMap schemaMap;

    private final Map<EClass, IMediatorService> mediatorServices = new ConcurrentHashMap<EClass, IMediatorService>();

    protected ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
            String packageURI) {
        this.cmpms = cmpms;
        this.mappingService = mappingService;
        this.packageURI = packageURI;
    }

    protected ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
            EPackage ePackage) {
        this(cmpms, mappingService, ePackage.getNsURI());
    }

    public IMediatorService getMediatorService(EClass eClass) {
        return mediatorServices.computeIfAbsent(eClass, this::createMediatorService);
    }

    /** Drops the mediator services created so far; they are created again on next use. */
    public void clearMediatorServices() {
        mediatorServices.clear();
    }

    protected IMediatorService createMediatorService(EClass eClass) {
        return createDocumentMediatorService(eClass);
    }

    /** The mediator service that stores items of {@code eClass} as documents. */
    protected IMediatorService createDocumentMediatorService(EClass eClass) {
        return new StorageMediatorService(schemaMap.getTableMap(eClass));
    }

    /** The mediator service that stores items of {@code eClass} column by column. */
    protected IMediatorService createObjectRelationalMediatorService(EClass eClass) {
        return new StorageMediatorService(schemaMap.getTableMap(eClass));
    }

    /**
     * Maps the package's item classes onto tables of {@code schema}: one table per item class
     * with a column per single value (a reference to an item takes an id, a state and a type
     * column), a child table per many-valued feature (keyed by the id of the item or helper that
     * holds the values, and the id of the item), and the values of contained helpers in the table
     * of their container. Then the subclass adds its own tables.
     */
    public SchemaMap generateSchema(GenerationContext context, Schema schema) throws MappingException {
        EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(packageURI);
        if (ePackage == null) {
            throw new MappingException("No model package " + packageURI); //$NON-NLS-1$
        }
        genContext = context;
        schemaMap = new SchemaMap(schema);
        for (EClassifier classifier : ePackage.getEClassifiers()) {
            if (classifier instanceof EClass && isItemClass((EClass) classifier)) {
                mapItemClass((EClass) classifier);
            }
        }
        addCustomTables();
        return schemaMap;
    }

    /** The mapping made by the last {@link #generateSchema}, or null before it ran. */
    public SchemaMap getSchemaMap() {
        return schemaMap;
    }

    /** Adds tables that hold no items of the model; the base adds none. */
    protected void addCustomTables() throws MappingException {
    }

    /** Adds indices of the subclass's choice to the table of a class; the base adds none. */
    protected void addCustomIndices(EClass eClass, AbstractORMap parentMap) throws MappingException {
    }

    /** Indexes the column of a queryable property under a name made from {@code baseName}. */
    protected void addIndexForQueryableProperty(AbstractORMap parentMap, boolean isUnique, ColumnMap qpCol,
            String baseName) throws MappingException {
        addIndex(parentMap.getTableMap(), new ColumnMap[] {qpCol}, baseName + "_QP_IDX", isUnique); //$NON-NLS-1$
    }

    /** Indexes the parent key of a child table. */
    protected void addParentKeyIndex(ChildTableMap childMap) throws MappingException {
        addIndex(childMap, new ColumnMap[] {childMap.getParentKeyColumn()},
                childMap.getTable().getDbName() + "_PARENT_IDX", false); //$NON-NLS-1$
    }

    /**
     * Keys the child table of helpers on the parent and the position, when the positions are
     * kept; without positions the same helper may stand twice and the table has no key. A
     * configuration aware table keeps one configuration here, so {@code configAware} changes
     * nothing.
     */
    protected void addPrimaryKeyForHelper(ChildTableMap tableMap, boolean configAware) throws MappingException {
        if (tableMap.getPositionColumn() != null) {
            addPrimaryKey(tableMap, new ColumnMap[] {tableMap.getParentKeyColumn(), tableMap.getPositionColumn()});
        }
    }

    /**
     * Maps the features of the helpers held by {@code childMap}: into their child table when the
     * feature is many-valued, else into the table of the container, named after the feature.
     */
    protected void mapHelperFeatures(EClass helperClass, FeatureMap childMap) throws MappingException {
        if (childMap instanceof MultivaluedFeatureMap) {
            ChildTableMap tableMap = ((MultivaluedFeatureMap) childMap).getChildTableMap();
            mapFeatures(helperClass, tableMap, "", null); //$NON-NLS-1$
            addParentKeyIndex(tableMap);
            addPrimaryKeyForHelper(tableMap, false);
            addCustomIndices(helperClass, tableMap);
        } else {
            mapFeatures(helperClass, childMap.getTableMap(), columnName("", childMap.getFeature()) + '_', childMap); //$NON-NLS-1$
        }
    }

    /** Whether a child table keeps the position of each value; by default ordered features keep it. */
    protected boolean shouldPersistPosition(ChildTableMap childTableMap) {
        return childTableMap.getFeatureMap().getFeature().isOrdered();
    }

    /** The column that holds the id of the item a reference of the mapped class points to. */
    protected ColumnMap getTargetIdColumnForReference(AbstractORMap map, EReference reference) throws MappingException {
        return firstColumn(map, reference);
    }

    /** The column that holds an attribute of the mapped class. */
    protected ColumnMap getAttributeColumn(AbstractORMap map, EAttribute attribute) throws MappingException {
        return firstColumn(map, attribute);
    }

    protected void addPrimaryKey(TableMap tableMap, ColumnMap[] columns) throws MappingException {
        new TableCreationHelper(genContext).addPrimaryKey(tableMap.getTable(), columnsOf(columns));
    }

    protected void addIndex(TableMap tableMap, ColumnMap[] columns, String name, boolean unique) throws MappingException {
        new TableCreationHelper(genContext).addIndex(tableMap.getTable(), columnsOf(columns), name, unique);
    }

    protected Column createStringColumn(Table table, String logicalName, int length, boolean nullable) {
        return new TableCreationHelper(genContext).createStringColumn(table, logicalName, length, nullable);
    }

    private static boolean isItemClass(EClass eClass) {
        return !eClass.isAbstract() && !eClass.isInterface()
                && RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(eClass);
    }

    private void mapItemClass(EClass eClass) throws MappingException {
        Table table = new TableCreationHelper(genContext).createTable(schemaMap.getSchema(), eClass.getName().toUpperCase());
        ItemTableMap tableMap = new ItemTableMap(table);
        schemaMap.addTableMap(eClass, tableMap);
        mapFeatures(eClass, tableMap, "", null); //$NON-NLS-1$
        addPrimaryKey(tableMap, new ColumnMap[] {getAttributeColumn(tableMap, RepositoryPackage.eINSTANCE.getItemHandle_StateId())});
        addCustomIndices(eClass, tableMap);
    }

    /** Maps the features of {@code owner} into {@code tableMap}; their maps go to {@code container}, or the table map. */
    private void mapFeatures(EClass owner, TableMap tableMap, String prefix, FeatureMap container) throws MappingException {
        TableCreationHelper helper = new TableCreationHelper(genContext);
        Table table = tableMap.getTable();
        for (EStructuralFeature feature : owner.getEAllStructuralFeatures()) {
            if (feature.isTransient()) {
                continue;
            }
            String name = columnName(prefix, feature);
            FeatureMap featureMap = feature.isMany() ? new MultivaluedFeatureMap(feature, tableMap) : new FeatureMap(feature, tableMap);
            if (container != null) {
                container.addFeatureMap(featureMap);
            } else {
                tableMap.addFeatureMap(featureMap);
            }
            if (feature.isMany()) {
                mapManyValued((MultivaluedFeatureMap) featureMap, table, name);
            } else if (feature instanceof EAttribute) {
                featureMap.getColumnMaps().add(new ColumnMap(helper.createColumn(table, ((EAttribute) feature).getEAttributeType(), name, true)));
            } else if (((EReference) feature).isContainment()) {
                mapHelperFeatures(((EReference) feature).getEReferenceType(), featureMap);
            } else {
                mapItemReference(featureMap, table, name);
            }
        }
    }

    private void mapManyValued(MultivaluedFeatureMap featureMap, Table parent, String name) throws MappingException {
        TableCreationHelper helper = new TableCreationHelper(genContext);
        Table table = helper.createTable(schemaMap.getSchema(), parent.getLogicalName() + '_' + name);
        RepositoryPackage rp = RepositoryPackage.eINSTANCE;
        ColumnMap parentKey = new ColumnMap(helper.createColumn(table, rp.getUUID(), "PARENT_ID", false)); //$NON-NLS-1$
        // Rows that a component writes itself (e.g. by an INSERT of its own) may leave the root out.
        ColumnMap rootKey = new ColumnMap(helper.createColumn(table, rp.getUUID(), "ROOT_ID", true)); //$NON-NLS-1$
        ChildTableMap childTable = new ChildTableMap(table, featureMap, parentKey, rootKey);
        featureMap.setChildTableMap(childTable);
        if (shouldPersistPosition(childTable)) {
            childTable.setPositionColumn(new ColumnMap(helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), "POSITION", false))); //$NON-NLS-1$
        }
        EStructuralFeature feature = featureMap.getFeature();
        if (feature instanceof EReference && ((EReference) feature).isContainment()) {
            mapHelperFeatures(((EReference) feature).getEReferenceType(), featureMap);
            return;
        }
        FeatureMap valueMap = new FeatureMap(feature, childTable);
        childTable.addFeatureMap(valueMap);
        if (feature instanceof EAttribute) {
            valueMap.getColumnMaps().add(new ColumnMap(helper.createColumn(table, ((EAttribute) feature).getEAttributeType(), "VALUE", true))); //$NON-NLS-1$
        } else {
            mapItemReference(valueMap, table, "VALUE"); //$NON-NLS-1$
        }
        addParentKeyIndex(childTable);
    }

    /**
     * The id and state id of the referenced item, each also as the map of the handle's feature,
     * and its item type as the number the storage gives it.
     */
    private void mapItemReference(FeatureMap featureMap, Table table, String name) {
        TableCreationHelper helper = new TableCreationHelper(genContext);
        RepositoryPackage rp = RepositoryPackage.eINSTANCE;
        ColumnMap itemId = new ColumnMap(helper.createColumn(table, rp.getUUID(), name + "_ITEMID", true)); //$NON-NLS-1$
        ColumnMap stateId = new ColumnMap(helper.createColumn(table, rp.getUUID(), name + "_STATEID", true)); //$NON-NLS-1$
        featureMap.getColumnMaps().add(itemId);
        featureMap.getColumnMaps().add(stateId);
        FeatureMap itemIdMap = new FeatureMap(rp.getItemHandle_ItemId(), featureMap.getTableMap());
        itemIdMap.getColumnMaps().add(itemId);
        featureMap.addFeatureMap(itemIdMap);
        FeatureMap stateIdMap = new FeatureMap(rp.getItemHandle_StateId(), featureMap.getTableMap());
        stateIdMap.getColumnMaps().add(stateId);
        featureMap.addFeatureMap(stateIdMap);
        featureMap.setReferenceDiscriminatorColumn(new ColumnMap(
                helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), name + "_TYPE", true))); //$NON-NLS-1$
    }

    /** The feature's name in capitals, words split by '_'; names SQL reserves get "_COL" added. */
    private static String columnName(String prefix, EStructuralFeature feature) {
        String name = prefix + feature.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
        return RESERVED.contains(name) ? name + "_COL" : name; //$NON-NLS-1$
    }

    private static ColumnMap firstColumn(AbstractORMap map, EStructuralFeature feature) throws MappingException {
        FeatureMap featureMap = map instanceof FeatureMap ? ((FeatureMap) map).getFeatureMap(feature) : null;
        if (featureMap == null) {
            featureMap = map.getTableMap().getFeatureMap(feature);
        }
        if (featureMap == null || featureMap.getColumnMaps().isEmpty()) {
            throw new MappingException("No column maps " + feature.getName()); //$NON-NLS-1$
        }
        return featureMap.getColumnMaps().get(0);
    }

    private static Column[] columnsOf(ColumnMap[] columns) {
        Column[] result = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i].getColumn();
        }
        return result;
    }
}
