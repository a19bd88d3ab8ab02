// Stand-in for the host platform: the metadata provider of the host's own model packages (those no
// component registered a factory for): their item tables, and for the repository package also the
// tables of every item state (ITEM_STATES), of each item's current state (ITEM_CURRENTS), of the
// ids of deleted items (DELETED_ITEMS) and of the repository's properties (REPOSITORY_PROPERTIES).
package com.ibm.team.repository.service.internal.memory;

import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;

public class HostORMProvider extends ComponentORMProvider {

    public static final String ITEM_STATES = "ITEM_STATES"; //$NON-NLS-1$
    public static final String ITEM_CURRENTS = "ITEM_CURRENTS"; //$NON-NLS-1$
    public static final String DELETED_ITEMS = "DELETED_ITEMS"; //$NON-NLS-1$
    public static final String PROPERTIES = "REPOSITORY_PROPERTIES"; //$NON-NLS-1$

    public HostORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, String packageURI) {
        super(cmpms, mappingService, packageURI);
    }

    @Override
    protected void addCustomTables() {
        if (!RepositoryPackage.eNS_URI.equals(packageURI)) {
            return;
        }
        TableCreationHelper helper = new TableCreationHelper(genContext);
        RepositoryPackage rp = RepositoryPackage.eINSTANCE;
        EcorePackage ecore = EcorePackage.eINSTANCE;
        Table states = helper.createTable(getSchemaMap().getSchema(), ITEM_STATES);
        Column key = helper.createColumn(states, rp.getUUID(), "KEY_UUID", false); //$NON-NLS-1$
        Column item = helper.createColumn(states, rp.getUUID(), "ITEM_UUID", false); //$NON-NLS-1$
        helper.createColumn(states, ecore.getEInt(), "ITEM_TYPE_DBID", false); //$NON-NLS-1$
        helper.createColumn(states, rp.getTimestamp(), "MODIFIED", true); //$NON-NLS-1$
        helper.createColumn(states, ecore.getEInt(), "VAL_ENCODING", false); //$NON-NLS-1$
        helper.createColumn(states, ecore.getEByteArray(), "ITEM_VALUE", false); //$NON-NLS-1$
        helper.addPrimaryKey(states, new Column[] {key});
        helper.addIndex(states, new Column[] {item}, "ITEM_STATES_ITEM_IDX", false); //$NON-NLS-1$
        Table currents = helper.createTable(getSchemaMap().getSchema(), ITEM_CURRENTS);
        Column currentItem = helper.createColumn(currents, rp.getUUID(), "ITEM_UUID", false); //$NON-NLS-1$
        helper.createColumn(currents, rp.getUUID(), "STATE_UUID", false); //$NON-NLS-1$
        helper.addPrimaryKey(currents, new Column[] {currentItem});
        Table deletedItems = helper.createTable(getSchemaMap().getSchema(), DELETED_ITEMS);
        helper.createColumn(deletedItems, rp.getUUID(), "ITEM_UUID", false); //$NON-NLS-1$
        Table properties = helper.createTable(getSchemaMap().getSchema(), PROPERTIES);
        Column propertyKey = helper.createStringColumn(properties, "PROP_KEY", 256, false); //$NON-NLS-1$
        helper.createColumn(properties, ecore.getEString(), "PROP_VALUE", false); //$NON-NLS-1$
        helper.addPrimaryKey(properties, new Column[] {propertyKey});
    }
}
