// Stand-in for the host: loads the part of the file-system plug-in that runs beside this plug-in:
// its model package, the factory of its metadata provider, and its content provider, contributed
// to this plug-in's extension point contentProvider in the extension registry that the host sets
// up here: the served equinox registry without a plug-in runtime, given the declarations as the
// plug-ins' manifests would make them.
package com.ibm.team.repository.service.internal.host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.filesystem.service.internal.FileContentProvider;
import com.ibm.team.filesystem.service.internal.FilesystemMetadataProviderFactory;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;

final class FileSystemPart {

    /** The key to the registry: only the host contributes to it. */
    private static final Object KEY = new Object();

    private FileSystemPart() {
    }

    /** Loads the part into the platform services created; the registry is set up once a process. */
    static synchronized void load() throws Exception {
        ((MemoryMetadataProviderManager) AbstractService.lookup(IComponentMetadataProviderManagerService.class))
                .addProviderFactory(FilesystemPackage.eINSTANCE.getNsURI(), new FilesystemMetadataProviderFactory());
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), KEY, KEY);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        contribute(registry, "com.ibm.team.scm.service", //$NON-NLS-1$
                "<plugin><extension-point id=\"contentProvider\" name=\"Content providers\"/></plugin>"); //$NON-NLS-1$
        contribute(registry, "com.ibm.team.filesystem.service", //$NON-NLS-1$
                "<plugin><extension point=\"com.ibm.team.scm.service.contentProvider\"><contentProvider>" //$NON-NLS-1$
                + "<extensionService componentId=\"" + FilesystemPackage.eNS_URI + "\" implementationClass=\"" //$NON-NLS-1$ //$NON-NLS-2$
                + FileContentProvider.class.getName() + "\"/></contentProvider></extension></plugin>"); //$NON-NLS-1$
    }

    /** Adds the declarations of a plug-in's manifest, for the plug-in of the name. */
    private static void contribute(IExtensionRegistry registry, String plugin, String manifest) {
        RegistryContributor contributor = new RegistryContributor(plugin, plugin, null, null);
        if (!registry.addContribution(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), contributor, false,
                plugin, null, KEY)) {
            throw new IllegalStateException("The registry refused the manifest of " + plugin); //$NON-NLS-1$
        }
    }
}
