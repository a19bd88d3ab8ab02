/*
 * Supplies ORM metadata for versionable item types and computes a hash of versioned content
 * properties. For the EClasses a subclass lists, the base mediator service is wrapped by a
 * versionable mediator that the folder's provider builds. The hash walks up the EMF containment
 * chain to the first Versionable, writes its component id and then the subclass-written properties
 * into a byte buffer, and digests the buffer with SHA-256. Subclasses must supply the versionable
 * classes and a name suffix, and must override writeContentProperties before getPropertiesHash can
 * succeed.
 */
package com.ibm.team.scm.service.metadata;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.internal.repository.rcp.util.StringCoder;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * Metadata provider for versionables. Versionable classes get a versionable mediator service, and the
 * properties hash of versioned content can be computed.
 */
public abstract class AbstractVersionableMetadataProvider extends ComponentORMProvider {

    /**
     * The folder EClass serves only as a key to find the provider that builds versionable mediator
     * services.
     */
    private final EClass FOLDER = ScmPackage.eINSTANCE.getFolder();
    private IDistributedOperationService distributedOperationService;
    private ICounterService counterService;

    /**
     * Changing this algorithm changes the result of getPropertiesHash for the same content, so
     * hashes from before and after a change would not match.
     */
    public static final String PROPERTIES_HASH_ALGO = "SHA-256";

    protected abstract Collection<EClass> getVersionableEClasses();

    public AbstractVersionableMetadataProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, ICounterService counterService, IDistributedOperationService distributedOperationService, String packageURI) {
        super(cmpms, mappingService, packageURI);
        this.counterService = counterService;
        this.distributedOperationService = distributedOperationService;
    }

    public AbstractVersionableMetadataProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, EPackage ePackage) {
        super(cmpms, mappingService, ePackage);
    }

    /**
     * Returns false by default; subclasses whose content carries properties can override it.
     */
    public boolean hasProperties(VersionedContent content) {
        return false;
    }

    public final String getPropertiesHash(VersionedContent content) throws TeamRepositoryException {

        UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
        try {
            DataOutputStream dOut = new DataOutputStream(bOut);

            EObject obj = (EObject) content;
            // The walk starts at the content itself, so content that is itself a Versionable uses
            // its own item type, and nested content uses its nearest Versionable ancestor.
            do {
                if (obj instanceof Versionable) {
                    String componentId = ComponentRegistry.INSTANCE.getComponentId(((Versionable) obj).getItemType());
                    if (componentId == null) {
                        throw new InternalRepositoryException("Cannot find component for " + obj);
                    }
                    // The component id goes first, with writeUTF's two-byte length prefix, so
                    // identical properties under different components give different hashes.
                    dOut.writeUTF(componentId);
                    writeContentProperties(content, dOut);
                    // Flushing makes sure every written byte has reached the buffer before it is
                    // copied for hashing.
                    dOut.flush();
                    byte[] properties = bOut.toByteArray();
                    try {
                        byte[] hash = MessageDigest.getInstance(PROPERTIES_HASH_ALGO).digest(properties);
                        return StringCoder.encode(hash);
                    } catch (NoSuchAlgorithmException e) {
                        throw new InternalRepositoryException(e);
                    }
                }
                obj = obj.eContainer();
            } while (obj != null);

            // This is reached only when the containment chain ends without any Versionable.
            throw new InternalRepositoryException(content + " not contained in a versionable");
        } catch (IOException e) {
            throw new InternalRepositoryException(e);
        }
    }

    /**
     * The default throws, so getPropertiesHash fails for any subclass that does not override this.
     */
    protected void writeContentProperties(VersionedContent content, DataOutputStream dOut) throws TeamRepositoryException, IOException {
        // To be implemented in subclasses.
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the given import stream with one that validates the content. Not supported unless overridden.
     */
    public InputStream wrapWithValidatingInputStreamForImport(InputStream in, VersionedContent content) throws TeamRepositoryException, IOException {
        throw new UnsupportedOperationException();
    }

    protected abstract String getNameSuffix();

    @Override
    protected IMediatorService createMediatorService(EClass eClass) {
        try {
            // Only the subclass-listed classes get a versionable mediator; a null base service is
            // passed through unwrapped.
            if (getVersionableEClasses().contains(eClass)) {
                IMediatorService baseService = super.createMediatorService(eClass);
                if (baseService == null) {
                    return null;
                }
                // The folder's provider is cast to ScmVerticalMetadataProvider2, which wraps the
                // base service with the counter service, the distributed-operation service and
                // this subclass's name suffix.
                return ((ScmVerticalMetadataProvider2) cmpms.getProviderFor(FOLDER)).createVersionableMediatorService(baseService, counterService, distributedOperationService, getNameSuffix());
            } else {
                return super.createMediatorService(eClass);
            }
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
    }
}
