// Stand-in for the host platform: keeps the metadata provider of each model package and the
// relational storage they map onto: an in-memory Apache Derby database, one per start of the host.
// The provider of the plug-in's component comes from the factory service it registered, that of a
// component loaded beside it from the factory the host was given for it, that of any other package
// (the host's own) is the host's plain provider. On first use a provider maps its
// package onto a schema of the package's name, whose tables are then created in the database.
package com.ibm.team.repository.service.internal.memory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.derby.DerbyDbProvider;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class MemoryMetadataProviderManager extends AbstractService implements IComponentMetadataProviderManagerService {

    /** The component (and model package) whose provider the registered factory service creates. */
    public static final String PLUGIN_COMPONENT = "com.ibm.team.scm"; //$NON-NLS-1$

    private final IDbProvider dbProvider = new DerbyDbProvider();
    private final String url = "jdbc:derby:memory:repository" + UUID.generate().getUuidValue() + ";create=true"; //$NON-NLS-1$ //$NON-NLS-2$
    private final Map<String, ComponentORMProvider> providers = new HashMap<String, ComponentORMProvider>();
    private final Map<String, GenerationContext> contexts = new HashMap<String, GenerationContext>();
    private final Map<String, IComponentMetadataProviderFactoryService> factories = new HashMap<String, IComponentMetadataProviderFactoryService>();

    /** Called by the host for a component loaded beside the plug-in: the factory of its package's provider. */
    public synchronized void addProviderFactory(String packageURI, IComponentMetadataProviderFactoryService factory) {
        factories.put(packageURI, factory);
    }

    /** A new connection to the database, with auto-commit off. */
    public Connection openConnection() {
        try {
            Connection connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to " + url, e); //$NON-NLS-1$
        }
    }

    public IDbProvider getDbProvider() {
        return dbProvider;
    }

    public MediatorDependencies getMediatorDependencies() {
        return new MediatorDependencies(dbProvider, false);
    }

    /** The schema of the component; its id is the namespace URI of its model package. */
    public Schema getSchema(String componentId) throws MappingException {
        return ormProvider(componentId).getSchemaMap().getSchema();
    }

    /** The context the component's schema was made in; each component has one schema. */
    public GenerationContext getGenerationContext(String schemaName, String componentId) {
        ormProvider(componentId);
        return contexts.get(componentId);
    }

    public IComponentMetadataProvider getProviderForPackage(String packageURI) {
        return ormProvider(packageURI);
    }

    public IComponentMetadataProvider getProviderFor(EClass eClass) {
        return getProviderForPackage(eClass.getEPackage().getNsURI());
    }

    /** The provider of the package, made on first use: it maps the package, and the tables are created. */
    public synchronized ComponentORMProvider ormProvider(String packageURI) {
        ComponentORMProvider provider = providers.get(packageURI);
        if (provider != null) {
            return provider;
        }
        if (PLUGIN_COMPONENT.equals(packageURI)) {
            provider = (ComponentORMProvider) getService(IComponentMetadataProviderFactoryService.class).createProvider(packageURI);
        } else if (factories.containsKey(packageURI)) {
            provider = (ComponentORMProvider) factories.get(packageURI).createProvider(packageURI);
        } else {
            provider = new HostORMProvider(this, getService(IMappingService.class), packageURI);
        }
        GenerationContext context = new GenerationContext(dbProvider);
        String schemaName = packageURI.substring(packageURI.lastIndexOf('.') + 1).toUpperCase();
        provider.generateSchema(context, new Schema(schemaName));
        createTables(provider.getSchemaMap().getSchema());
        contexts.put(packageURI, context);
        providers.put(packageURI, provider);
        return provider;
    }

    private void createTables(Schema schema) {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            for (Table table : schema.getTables()) {
                for (String sql : dbProvider.getCreateTableStatements(table)) {
                    statement.executeUpdate(sql);
                }
                for (IIndexStatement index : dbProvider.getCreateIndexStatements(table)) {
                    statement.executeUpdate(index.getStatement());
                }
            }
            connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the tables of schema " + schema.getDbName(), e); //$NON-NLS-1$
        }
    }
}
