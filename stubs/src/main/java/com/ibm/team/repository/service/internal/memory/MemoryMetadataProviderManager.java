// Stand-in for the host platform: keeps the metadata provider of each model package, created by
// the factory services the host registered for the package's component. The in-memory host has no
// database, so it has no database provider, schemas or generation contexts to give.
package com.ibm.team.repository.service.internal.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class MemoryMetadataProviderManager extends AbstractService implements IComponentMetadataProviderManagerService {

    private final Map<String, IComponentMetadataProvider> providers = new ConcurrentHashMap<String, IComponentMetadataProvider>();

    private static UnsupportedOperationException noDatabase() {
        return new UnsupportedOperationException("The in-memory host has no database"); //$NON-NLS-1$
    }

    public IDbProvider getDbProvider() {
        throw noDatabase();
    }

    public MediatorDependencies getMediatorDependencies() {
        throw noDatabase();
    }

    public Schema getSchema(String componentId) throws MappingException {
        throw noDatabase();
    }

    public GenerationContext getGenerationContext(String schemaName, String componentId) {
        throw noDatabase();
    }

    /** The provider of the package, created on first use by the registered factory service. */
    public IComponentMetadataProvider getProviderForPackage(String packageURI) {
        return providers.computeIfAbsent(packageURI,
                uri -> getService(IComponentMetadataProviderFactoryService.class).createProvider(uri));
    }

    public IComponentMetadataProvider getProviderFor(EClass eClass) {
        return getProviderForPackage(eClass.getEPackage().getNsURI());
    }
}
