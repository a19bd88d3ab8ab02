/*
 * Encodes and decodes replication requests, results and their payloads as a tagged binary stream.
 * Each object is written as an int type code, followed by a body produced by the marshaller
 * registered for that code. A lazily created singleton holds the map from code to
 * IReplicationMarshaller, which initialize fills. Decoding reads the code first and dispatches
 * through the same map. Request and result envelopes carry either a repository UUID and version
 * string or a component configuration string, then nest a further tagged object. EMF-based
 * payloads are framed as a long byte count followed by that many bytes, so a reader stops exactly
 * at the end of each object.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.utils.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.migration.internal.util.MigrationXMLResourceImpl;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLPackage;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLRegistry;
import org.eclipse.emf.mapping.ecore2xml.impl.Ecore2XMLRegistryImpl;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLExtendedMetaData;
import org.eclipse.osgi.util.NLS;

/**
 * Marshals objects used directly for replication or indirectly in the requests and results
 * 
 * 
 */
public class ReplicationMarshaller {

    /**
     * Service version numbers. These are a separate value space from the type codes below, even
     * where the numbers coincide: version 2 and REPLICATION_SERVICE_RESULT are both 2.
     */
    public static final int REPLICATION_UNKNOWN_SERVICE_VERSION = 0;
    public static final int REPLICATION_SERVICE_VERSION_2 = 2;
    public static final int REPLICATION_SERVICE_VERSION_3 = 3;
    public static final int REPLICATION_SERVICE_VERSION_4 = 4;
    public static final int REPLICATION_SERVICE_VERSION_5 = 5;
    public static final int REPLICATION_SERVICE_VERSION_6 = 6;

    /**
     * Type codes for the two envelope kinds. Every code in this class is written by
     * marshalObjectToOutputStream as a four-byte int and read back by
     * demarshalInputStreamToObject, so both ends must give each kind the same value.
     */
    public static final int REPLICATION_SERVICE_REQUEST = 1;
    public static final int REPLICATION_SERVICE_RESULT = 2;

    public static final int EXCEPTION = 3;

    /**
     * Used here only as a registry key in initialize; being private, it cannot be named from
     * outside the class.
     */
    private static final int E_OBJECT = 10;
    public static final int WORKSPACE_DESCRIPTION_REQUEST = 11;
    public static final int WORKSPACE_DESCRIPTION_RESULT = 12;
    public static final int WORKSPACE_COMPONENT_DESCRIPTION = 13;
    public static final int REQUEST_COMPONENT_HISTORY = 14;
    public static final int COMPONENT_HISTORY_RESULT = 15;
    public static final int ERA = 16;
    public static final int CHANGE_SET = 17;
    public static final int CHANGE = 18;
    public static final int MERGE_STATE = 19;
    public static final int VERSIONABLE_QUERY_RECORD = 20;
    public static final int ITEM_HANDLE = 21;
    public static final int COMPONENT_FILTER = 22;
    public static final int FETCH_VERSIONABLES_REQUEST = 23;
    public static final int FETCH_VERSIONABLES_RESULT = 24;
    public static final int STRING = 25;
    public static final int VERSIONABLE = 26;
    public static final int REPLICATION_SKELETON = 27;
    public static final int DESCRIBE_REPLICATION_PARAMETER = 28;
    public static final int CHANGE_HISTORY_REQUEST = 29;
    public static final int CHANGE_HISTORY_RESULT = 30;

    public static final int FETCH_ERAS_REQUEST = 31;
    public static final int FETCH_ERAS_RESULT = 32;

    public static final int EXPORTED_AUDITABLE = 33;
    public static final int CHANGE_SET_LINK = 34;

    public static final int HISTORIC_ENTRY_WRAPPER_REQUEST  = 35;
    public static final int HISTORIC_ENTRY_WRAPPER_RESULT = 36;
    public static final int HISTORY_GRAPH_NODE = 37;
    public static final int VERSION_IDENTIFIER = 38;
 
    /**
     * Lazily created shared instance, assigned only inside the synchronized getMarshaller().
     */
    private static ReplicationMarshaller marshaller;

    /**
     * Maps a type code to its marshaller; several codes share one instance. It is filled by
     * initialize and only read by the lookup methods below.
     */
    private Map<Integer, IReplicationMarshaller> marshallers= new HashMap<Integer, IReplicationMarshaller>();

    /**
     * Handles EObject payloads with the generic EMF marshaller, framing each one as a long length
     * prefix followed by that many bytes.
     */
    private static class ReplicationEObjectMarshaller extends AbstractReplicationMarshaller {
        Marshaller marshaller =
          MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);

        public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
            DataInputStream dis = asDataInputStream(inputStream);
            try {
                // The size is the prefix written by writeLong on the marshal side; limiting the
                // stream keeps the EMF parser from reading into whatever tagged object follows in
                // the same stream.
                long size = dis.readLong();
                // read only the announced number of bytes
                return marshaller.demarshalInputStreamToObject(new LengthLimitedInputStream(dis, size));
            } catch (MarshallingException e) {
                // Both marshalling and I/O failures surface as TeamRepositoryException, the only
                // checked exception this method declares.
                throw new TeamRepositoryException(e);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }

        public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
            try {
                // The object is serialized into memory first because the byte count must be
                // written before the body. For example, a 300-byte body yields an 8-byte long
                // holding 300, then the 300 bytes.
                UnsynchronizedByteArrayOutputStream tempOut = new UnsynchronizedByteArrayOutputStream();
                // The body is always encoded as UTF-8, using the marshalling configuration carried
                // by the context.
                marshaller.marshalObjectToOutputStream(object, tempOut, HttpUtil.CharsetEncoding.UTF8.toCharset(), context.getMarshallingConfiguration());
                try {
                    // A failed close is ignored; the bytes are taken from the buffer afterwards.
                    tempOut.close();
                } catch (IOException e) {
                    // ignore
                }
                byte[] bytes = tempOut.toByteArray();
                DataOutputStream dos = asDataOutputStream(outputStream);
                dos.writeLong(bytes.length);
                dos.write(bytes);
            } catch (MarshallingException e) {
                throw new TeamRepositoryException(e);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }

    /**
     * This marshaller saves type information with the marshalled objects
     */
    private static class ExportedAuditableMarshaller extends AbstractReplicationMarshaller {
      /**
       * Configured once per instance with SAVE_TYPE_INFORMATION; initialize registers one
       * instance, under EXPORTED_AUDITABLE only.
       */
      EObjectMigrationMarshaller marshaller =
        new EObjectMigrationMarshaller(Collections.singletonMap("SAVE_TYPE_INFORMATION", Boolean.TRUE)); //$NON-NLS-1$
      /**
       * Load options shared by every demarshal call on this instance; the constructor adds the
       * extended metadata entry.
       */
      Map loadOptions = new HashMap();
      public ExportedAuditableMarshaller() {
        // Local registries are built over the global EMF ones, and the Ecore2XML package is
        // registered by its namespace URI only in the local package registry, not the global one.
        Ecore2XMLRegistry ecore2xmlRegistry = new Ecore2XMLRegistryImpl(Ecore2XMLRegistry.INSTANCE);
        EPackage.Registry ePackageRegistry = new EPackageRegistryImpl(EPackage.Registry.INSTANCE);
        ePackageRegistry.put(Ecore2XMLPackage.eINSTANCE.getNsURI(),Ecore2XMLPackage.eINSTANCE);

        Ecore2XMLExtendedMetaData data = new Ecore2XMLExtendedMetaData(ePackageRegistry, ecore2xmlRegistry);
        loadOptions.put("EXTENDED_META_DATA", data); //$NON-NLS-1$
      }

      public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
          DataInputStream dis = asDataInputStream(inputStream);
          try {
              long size = dis.readLong();
              // A new MigrationXMLResourceImpl is created per call, so no resource is shared
              // between demarshalled objects.
              XMLResourceImpl xmlResource = new MigrationXMLResourceImpl();
              return marshaller.demarshalInputStreamToObject(new LengthLimitedInputStream(dis, size), loadOptions, xmlResource);
          } catch (MarshallingException e) {
              throw new TeamRepositoryException(e);
          } catch (IOException e) {
              throw new TeamRepositoryException(e);
          }
      }

      /**
       * Uses the same length-prefixed framing as ReplicationEObjectMarshaller, but with the
       * migration marshaller, so only the matching demarshal method above can read its output.
       */
      public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
          try {
              UnsynchronizedByteArrayOutputStream tempOut = new UnsynchronizedByteArrayOutputStream();
              marshaller.marshalObjectToOutputStream(object, tempOut, HttpUtil.CharsetEncoding.UTF8.toCharset(), context.getMarshallingConfiguration());
              try {
                  tempOut.close();
              } catch (IOException e) {
                  // ignore
              }
              byte[] bytes = tempOut.toByteArray();
              DataOutputStream dos = asDataOutputStream(outputStream);
              dos.writeLong(bytes.length);
              dos.write(bytes);
          } catch (MarshallingException e) {
              throw new TeamRepositoryException(e);
          } catch (IOException e) {
              throw new TeamRepositoryException(e);
          }
      }
  }


    /**
     * Creates and fills the registry on first use. Synchronization stops concurrent first callers
     * from each creating an instance, and initialize completes before the instance is returned.
     */
    public static synchronized ReplicationMarshaller getMarshaller() {
        if (marshaller==null) {
            marshaller=new ReplicationMarshaller();
            marshaller.initialize();
        }
        return marshaller;
    }

    /**
     * Basic marshaller for the request and result
     */
    private class BasicMarshaller extends AbstractReplicationMarshaller {

        /**
         * A request body is the repository UUID, then the service version as a UTF decimal string
         * (version 6 becomes "6"), then the inner request as a complete tagged object written
         * through the singleton, so its own type code precedes it. A result body is this side's
         * component configuration string, then the inner result tagged the same way.
         */
        public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
            DataOutputStream dos = asDataOutputStream(outputStream);
            try {
                if (type == REPLICATION_SERVICE_REQUEST) {
                    ReplicationServiceRequest request = (ReplicationServiceRequest) object;
                    writeUUID(dos, request.getRepositoryId());
                    dos.writeUTF(Integer.toString(request.getServiceVersion()));
                    ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(request.getType(), request.getRequest(), dos, context);
                } else if (type == REPLICATION_SERVICE_RESULT) {
                    ReplicationServiceResult result = (ReplicationServiceResult) object;
                    dos.writeUTF(CompatibilityUtil.getComponentConfiguration());
                    ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(result.getType(), result.getResult(), dos, context);
                } else {
                    // Codes other than the two envelope kinds write nothing here.
                    reportUnknownObjectType(type);
                }
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }

        /**
         * Reads the fields in the order marshalObjectToOutputStream writes them. The version is
         * checked against the remote repository URI before anything of the inner request is
         * decoded.
         */
        public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
            DataInputStream dis = asDataInputStream(inputStream);
            try {
                if (type == REPLICATION_SERVICE_REQUEST) {
                    UUID repoId = readUUID(dis);
                    String version = dis.readUTF();
                    ReplicationMarshallingContext.verifyVersion(version, context.getRemoteRepoURI());
                    // The inner type code is read directly here rather than through
                    // demarshalInputStreamToObject, so that a new context carrying the received
                    // version can be passed to the request marshaller.
                    int requestType = dis.readInt();
                    // Looks up this instance's own map through the outer reference, which is why
                    // this class is not static.
                    IReplicationMarshaller m = ReplicationMarshaller.this.getMarshaller(requestType);
                    ReplicationMarshallingContext rmc = new ReplicationMarshallingContext(version, context.getRemoteRepoURI());
                    rmc.setClientConfiguration(context.getClientConfiguration());
                    IRemoteReplicationRequest request = (IRemoteReplicationRequest) m.demarshalInputStreamToObject(dis, requestType, rmc);
                    // The envelope takes its version from rmc, the same context the request
                    // marshaller received.
                    return new ReplicationServiceRequest(repoId, rmc.getVersion(), request);
                } else if (type == REPLICATION_SERVICE_RESULT) {
                    String componentConfig = dis.readUTF();
                    // The peer's component configuration is stored on the caller's context, so it
                    // is already set while the inner result is decoded.
                    context.setClientConfiguration(componentConfig);
                    // The recursive call reads the inner type code itself. inputStream and dis are
                    // at the same position because DataInputStream keeps no buffer of its own.
                    Object result = ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(inputStream, context);
                    // Only AbstractReplicationResult instances receive the peer configuration;
                    // other results are returned as decoded.
                    if (result instanceof AbstractReplicationResult) {
                        ((AbstractReplicationResult) result).setRemoteConfiguration(context.getClientConfiguration());
                    }
                    return result;
                } else {
                    reportUnknownObjectType(type);
                    // Reached only if reportUnknownObjectType returns normally.
                    return null;
                }
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }

    }

    /**
     * Initialize the marshaller
     */
    public void initialize() {
        // One BasicMarshaller serves both envelope codes. A further call to initialize replaces
        // the entries with new instances.
        BasicMarshaller basic = new BasicMarshaller();
        marshallers.put(REPLICATION_SERVICE_REQUEST, basic);
        marshallers.put(REPLICATION_SERVICE_RESULT, basic);
        marshallers.put(EXPORTED_AUDITABLE, new ExportedAuditableMarshaller());

        // One EObject marshaller instance serves four codes; its framing is the same for each of
        // them.
        ReplicationEObjectMarshaller eom=new ReplicationEObjectMarshaller();
        marshallers.put(E_OBJECT, eom);
        marshallers.put(VERSIONABLE, eom);
        marshallers.put(REPLICATION_SKELETON, eom);
        marshallers.put(DESCRIBE_REPLICATION_PARAMETER, eom);

        // Workspace description requests and component filters share one marshaller instance.
        WorkspaceDescriptionRequestMarshaller wdrm=new WorkspaceDescriptionRequestMarshaller();
        marshallers.put(WORKSPACE_DESCRIPTION_REQUEST, wdrm);
        marshallers.put(COMPONENT_FILTER, wdrm);

        marshallers.put(WORKSPACE_DESCRIPTION_RESULT, new WorkspaceDescriptionResultMarshaller());
        marshallers.put(WORKSPACE_COMPONENT_DESCRIPTION, new WorkspaceComponentDescriptionMarshaller());

        // A single ComponentHistoryMarshaller covers most history-related codes, including 35 to
        // 37 further down, and receives the code so it can tell them apart.
        ComponentHistoryMarshaller chm=new ComponentHistoryMarshaller();
        marshallers.put(REQUEST_COMPONENT_HISTORY, chm);
        marshallers.put(COMPONENT_HISTORY_RESULT, chm);
        marshallers.put(ERA, chm);
        marshallers.put(CHANGE_SET, chm);
        marshallers.put(CHANGE, chm);
        marshallers.put(MERGE_STATE, chm);
        marshallers.put(VERSIONABLE_QUERY_RECORD, chm);
        marshallers.put(ITEM_HANDLE, chm);
        marshallers.put(FETCH_VERSIONABLES_REQUEST, chm);
        marshallers.put(FETCH_VERSIONABLES_RESULT, chm);
        marshallers.put(STRING, chm);
        marshallers.put(CHANGE_HISTORY_REQUEST, chm);
        marshallers.put(CHANGE_HISTORY_RESULT, chm);
        marshallers.put(FETCH_ERAS_REQUEST, chm);
        marshallers.put(FETCH_ERAS_RESULT, chm);

        // EXCEPTION, CHANGE_SET_LINK and VERSION_IDENTIFIER each get their own marshaller.
        marshallers.put(EXCEPTION, new ExceptionMarshaller());
        marshallers.put(CHANGE_SET_LINK, new ChangeSetLink.ChangeSetLinkMarshaller());
        marshallers.put(HISTORIC_ENTRY_WRAPPER_REQUEST, chm);
        marshallers.put(HISTORIC_ENTRY_WRAPPER_RESULT, chm);
        marshallers.put(HISTORY_GRAPH_NODE, chm);
        marshallers.put(VERSION_IDENTIFIER, new VersionIdentifierMarshaller());
    }

    /**
     * Marshal an object to a byte array
     *
     * @param type
     * @param object
     * @return the byte array
     * @throws TeamRepositoryException
     */
    public byte[] marshalObjectToBytes(int type, Object object, ReplicationMarshallingContext context) throws TeamRepositoryException {
        // Fails with IllegalArgumentException before any buffer is allocated. The returned bytes
        // begin with the four-byte type code.
        IReplicationMarshaller marshaller = marshallers.get(type);
        if (marshaller==null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getString("ReplicationMarshaller_0"), type)); //$NON-NLS-1$
        }
        UnsynchronizedByteArrayOutputStream outputStream = new UnsynchronizedByteArrayOutputStream();
        marshalObjectToOutputStream(type, object, outputStream, context);
        return outputStream.toByteArray();
    }

    /**
     * Demarshal an object from an input stream
     * @param inputStream
     * @return the object
     * @throws TeamRepositoryException
     */
    public Object demarshalInputStreamToObject(InputStream inputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
        // Expects the four-byte type code first. The chosen marshaller reads the body from the
        // original stream, which is positioned just past the code.
        DataInputStream wrapper = new DataInputStream(inputStream);
        try {
            int type = wrapper.readInt();
            IReplicationMarshaller marshaller = getMarshaller(type);
            return marshaller.demarshalInputStreamToObject(inputStream, type, context);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * An unknown code read from a stream raises the checked TeamRepositoryException. The marshal
     * methods raise IllegalArgumentException instead when the caller supplies an unknown code.
     */
    IReplicationMarshaller getMarshaller(int type) throws TeamRepositoryException {
        IReplicationMarshaller marshaller = marshallers.get(type);
        if (marshaller==null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("ReplicationMarshaller_0"), type)); //$NON-NLS-1$
        }
        return marshaller;
    }

    /**
     * Marshal an object into a output stream
     *
     * @param type
     * @param object
     * @param outputStream
     * @throws TeamRepositoryException
     */
    public void marshalObjectToOutputStream(int type, Object object, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
        // Lookup happens before anything is written, so an unknown code leaves the output stream
        // untouched.
        IReplicationMarshaller marshaller = marshallers.get(type);
        if (marshaller==null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getString("ReplicationMarshaller_0"), type)); //$NON-NLS-1$
        }
        try {
            // The wrapper is neither flushed nor closed here; DataOutputStream writes straight
            // through to the underlying stream.
            DataOutputStream wrapper = new DataOutputStream(outputStream);
            // The type code is written first, then the body. For example, a STRING value is
            // written as int 25 followed by whatever ComponentHistoryMarshaller produces for it.
            wrapper.writeInt(type);
            marshaller.marshalObjectToOutputStream(object, type, wrapper, context);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }


}
