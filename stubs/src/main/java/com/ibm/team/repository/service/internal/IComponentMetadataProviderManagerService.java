// Stand-in for the host platform: keeps the metadata provider of each component's model package,
// the schemas and the database provider of the relational storage.
package com.ibm.team.repository.service.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public interface IComponentMetadataProviderManagerService {

    IDbProvider getDbProvider();

    MediatorDependencies getMediatorDependencies();

    /** The provider of the model package with the given namespace URI. */
    IComponentMetadataProvider getProviderForPackage(String packageURI);

    /** The provider of the package that defines {@code eClass}. */
    IComponentMetadataProvider getProviderFor(EClass eClass);

    /** The schema of the component with the given id. */
    Schema getSchema(String componentId) throws MappingException;

    GenerationContext getGenerationContext(String schemaName, String componentId);
}
