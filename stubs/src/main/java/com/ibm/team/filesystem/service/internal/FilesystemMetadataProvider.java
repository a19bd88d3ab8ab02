// Stand-in for the file-system plug-in: the metadata provider of its model package. Files are
// versionables of the source-control plug-in, so their storage is that plug-in's versionable
// storage; no file content has properties hashed into its claims.
package com.ibm.team.filesystem.service.internal;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;

public class FilesystemMetadataProvider extends AbstractVersionableMetadataProvider {

    public FilesystemMetadataProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
            ICounterService counterService, IDistributedOperationService distributedOperationService, String packageURI) {
        super(cmpms, mappingService, counterService, distributedOperationService, packageURI);
    }

    @Override
    protected Collection<EClass> getVersionableEClasses() {
        return Collections.singleton(FilesystemPackage.eINSTANCE.getFileItem());
    }

    @Override
    protected String getNameSuffix() {
        return FilesystemPackage.eINSTANCE.getFileItemType().getName();
    }
}
