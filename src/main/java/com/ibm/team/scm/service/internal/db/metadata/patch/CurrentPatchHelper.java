/*
 * Stores and reads one row of patch state per workspace and component pair in the CURRENT_PATCHES
 * table, using a JDBC connection taken from the transaction's mediator. saveCurrentPort and
 * updateCurrentPort turn an ICurrentPatch into a versioned binary DETAILS blob and then insert the
 * row or rewrite only its blob. fetchCurrentPort reads the row and rebuilds a CurrentPatch by
 * decoding the blob in exactly the order it was written. Each versionable change's type-specific
 * details are written and read by an IPatchParticipant, looked up by the item type's namespace
 * URI, falling back to DefaultPatchParticipant. hasCurrentPort only tests whether any row exists
 * for a workspace and a set of components.
 */
package com.ibm.team.scm.service.internal.db.metadata.patch;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.CurrentPatch;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionableChange;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.permissions.VersionablePermissionsHelper;
import com.ibm.team.scm.service.internal.extension.patch.PatchParticipantRegistry;
import com.ibm.team.scm.service.internal.patch.DefaultPatchParticipant;
import com.ibm.team.scm.service.internal.patch.IPatchParticipant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;

public class CurrentPatchHelper {

    public final static Log logger = LogFactory.getLog(VersionablePermissionsHelper.class);
    
    /**
     * Written as the first int of every DETAILS blob; deserializeVersionableChanges rejects any
     * blob whose first int differs, so changing the layout means raising this value.
     */
    public final static int DETAILS_VERSION = 1;

    /**
     * Built once in the constructor from the schema's physical column names and reused by every
     * call on this helper.
     */
    private final String INSERT_RECORD, UPDATE_DETAILS, SELECT_RECORD, DELETE_RECORD, QUERY_BY_WORKSPACE_COMPONENT;
    private ScmTransactionContext rtc;
    private final IComponentMetadataProviderManagerService cmpms;
    /**
     * The transaction connection captured at construction; every statement here runs on it, so a
     * helper is only usable within the transaction whose context built it.
     */
    private Connection connection;
    
    /**
     * Plain holder for one CURRENT_PATCHES row as read by the low-level fetchCurrentPort; id and
     * type are the source's id and type, and details is the raw blob content.
     */
    public static class CurrentPortData {
        public final UUID workspaceId;
        public final UUID componentId;
        public final UUID changeSetId;
        public final byte []details;
        public final UUID id;
        public final int type;
        
        private CurrentPortData(UUID workspaceId, UUID componentId, String changeSetId, UUID id, int type, byte[] details) {
            this.workspaceId = workspaceId;
            this.componentId = componentId;
            // The CHANGE_SET column may be null, which stays null here instead of being passed to
            // UUID.valueOf.
            if (changeSetId == null)
                this.changeSetId = null;
            else
                this.changeSetId = UUID.valueOf(changeSetId);
            this.id = id;
            this.type = type;
            this.details = details;
        }
    }
    
    /**
     * Looks up the CURRENT_PATCHES table in the "com.ibm.team.scm" schema and builds the five SQL
     * strings from its column names and qualified table name, so the SQL follows the schema's
     * naming and not the logical names.
     */
    public CurrentPatchHelper(ScmTransactionContext rtc) throws InternalRepositoryException {
    	this.rtc = rtc;
        // Now set up the SQL statements
        cmpms = rtc.getServiceCalled().getService(IComponentMetadataProviderManagerService.class);

        RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator)rtc.getMediator();
        // The cast requires the context's mediator to be an RdbRepositoryDataMediator, otherwise a
        // ClassCastException ends construction.
        this.connection = rrdm.getTxConnection();

    	// Make sure the schema loads
    	@SuppressWarnings("unused")    	
		ScmPackage spkg = ScmPackage.eINSTANCE;
    	@SuppressWarnings("unused") 
        RepositoryPackage __rpkg = RepositoryPackage.eINSTANCE;
		
        EClass compData = ScmPackage.eINSTANCE.getChangeSet();
        ItemUtil.itemTypeFor(compData);
        
        Schema s = cmpms.getSchema("com.ibm.team.scm");
        Table t = s.getTable("CURRENT_PATCHES");
    	String WORKSPACE = t.getColumnName("WORKSPACE");
        String COMPONENT = t.getColumnName("COMPONENT");
        String CHANGE_SET = t.getColumnName("CHANGE_SET");
        String SOURCE_ID =  t.getColumnName("SOURCE_ID");
        String SOURCE_TYPE = t.getColumnName("SOURCE_TYPE");
        String DETAILS = t.getColumnName("DETAILS");

        String qualifiedTableName = t.getQualifiedName();
        
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(qualifiedTableName);
        sb.append(" (");
        sb.append(WORKSPACE);
        sb.append(", ");
        sb.append(COMPONENT);
        sb.append(", ");
        sb.append(CHANGE_SET);
        sb.append(", ");
        sb.append(SOURCE_ID);
        sb.append(", ");
        sb.append(SOURCE_TYPE);
        sb.append(", ");
        sb.append(DETAILS);
        sb.append(") VALUES (?, ?, ?, ?, ?, ?)");
        INSERT_RECORD = sb.toString();
        
        sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(WORKSPACE);
        sb.append(", ");
        sb.append(COMPONENT);
        sb.append(", ");
        sb.append(CHANGE_SET);
        sb.append(", ");
        sb.append(SOURCE_ID);
        sb.append(", ");
        sb.append(SOURCE_TYPE);
        sb.append(", ");
        sb.append(DETAILS);
        sb.append(" FROM ");
        sb.append(qualifiedTableName);
        // Used only by the low-level fetchCurrentPort, which reads these six columns by position 1
        // to 6, so the column order here must match that method.
        sb.append(" WHERE ");
        sb.append(WORKSPACE);
        sb.append(" = (?) AND ");
        sb.append(COMPONENT);
        sb.append(" = (?)");
        SELECT_RECORD = sb.toString();
        

        sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(qualifiedTableName);
        sb.append(" SET ");
        sb.append(DETAILS);
        sb.append(" = ? WHERE ");
        sb.append(WORKSPACE);
        sb.append(" = ? AND ");
        sb.append(COMPONENT);
        sb.append(" = ?");
        // Changes only DETAILS; the change set, source id and source type stay as first inserted.
        UPDATE_DETAILS = sb.toString();
        
        sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(WORKSPACE);
        sb.append(", ");
        sb.append(COMPONENT);
        sb.append(", ");
        sb.append(CHANGE_SET);
        sb.append(", ");
        sb.append(SOURCE_ID);
        sb.append(", ");
        sb.append(SOURCE_TYPE);
        sb.append(" FROM ");
        sb.append(qualifiedTableName);
        sb.append(" WHERE ");
        sb.append(WORKSPACE);
        sb.append(" = (?) AND ");
        sb.append(COMPONENT);
        sb.append(" IN ");
        // Deliberately ends in " IN " with no list; hasCurrentPort passes this prefix to
        // QueryByBlocksFactory.exec together with the component ids that make up the list.
        QUERY_BY_WORKSPACE_COMPONENT = sb.toString();

        sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(qualifiedTableName);
        sb.append(" WHERE ");
        sb.append(WORKSPACE);
        sb.append(" = ? AND ");
        sb.append(COMPONENT);
        sb.append(" = ?");
        DELETE_RECORD = sb.toString();
    }
    
    /**
     * Inserts one row whose DETAILS column is streamed from details; length must be the exact
     * number of bytes the stream supplies.
     */
    public void addCurrentPort(final UUID workspaceId, final UUID componentId, final UUID targetChangeSetId, final UUID sourceItemId, final int sourceItemType, final InputStream details, long length) throws TeamRepositoryException {
        // setBinaryStream takes an int length, so anything above Integer.MAX_VALUE is refused
        // before the int cast could wrap it to a wrong value.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
        final long l = length;
        IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        AbstractRow row = new AbstractRow((ItemHandle) null) {       
            @Override
            public String getSQL() {
                return INSERT_RECORD;
            }   

            @Override
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setUUID(ps, "workspaceId", 1, workspaceId);
                setUUID(ps, "componentId", 2, componentId);
                setUUID(ps, "changeSetId", 3, targetChangeSetId);
                setUUID(ps, "sourceItemId", 4, sourceItemId);
                setInt(ps, "sourceItemType", 5, sourceItemType);
                try {
                    ps.setBinaryStream(6, details, (int)l);
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
                
            }
            
            public void validateResult(int effect) throws TeamRepositoryException {
                // Anything other than exactly one inserted row is treated as an internal failure.
                if (effect != 1) {
                    throw new InternalRepositoryException("Expected 1 row to be inserted");
                }
            }   
        };
        rr.receiveInsert(row);
    }
    
    /**
     * This only updates the DETAILS blob.
     * 
     * @param workspaceId
     * @param componentId
     * @param details
     * @throws TeamRepositoryException 
     */
    private void updateCurrentPortDetails(final UUID workspaceId, final UUID componentId, final InputStream details, long length) throws TeamRepositoryException {
    	// Same int limit as addCurrentPort, because the length is again cast for setBinaryStream.
    	if(length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
    	final long l = length;
        IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        AbstractRow row = new AbstractRow((ItemHandle) null) {       
	        @Override
	        public String getSQL() {
	            return UPDATE_DETAILS;
	        }   
	
	        @Override
	        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
	           	// The blob is parameter 1 here, since UPDATE_DETAILS puts the SET clause before
	           	// the WHERE keys.
	           	try {
					ps.setBinaryStream(1, details, (int)l);
				} catch (SQLException e) {
					 throw new TeamRepositoryException(e);
				}
	           	setUUID(ps, "workspaceId", 2, workspaceId);
                setUUID(ps, "componentId", 3, componentId);
	        }
	        
	        public void validateResult(int effect) throws TeamRepositoryException {
	            // Zero rows updated means no row exists for the pair yet, so this also fails when
	            // updateCurrentPort is called before saveCurrentPort.
	            if (effect != 1) {
	                throw new InternalRepositoryException("Expected 1 row to be updated");
	            }
	        }   
        };
        rr.receiveUpdate(row);
    }

    /**
     * Returns null when no row matches; if several rows match, only the first one read is used.
     */
    public CurrentPortData fetchCurrentPort(UUID workspaceId, UUID componentId) throws TeamRepositoryException {
        PreparedStatement ps = null;
        
        CurrentPortData result = null;
        try {
            ps = connection.prepareStatement(SELECT_RECORD);
            ps.setString(1, workspaceId.getUuidValue());
            ps.setString(2, componentId.getUuidValue());
            ResultSet sr = ps.executeQuery();

            try {
                if (sr.next()) {
                    String wsi = sr.getString(1);
                    // The row must carry the same workspace and component ids that were queried; a
                    // mismatch is reported as an IllegalStateException.
                    if (!wsi.equals(workspaceId.getUuidValue())) {
                        throw new IllegalStateException();
                    }
                    String csi = sr.getString(2);
                    if (!csi.equals(componentId.getUuidValue())) {
                        throw new IllegalStateException();
                    }

                    String targetChangeSetId = sr.getString(3);
                    String itemId = sr.getString(4);
                    int type = sr.getInt(5);
                    Blob details = sr.getBlob(6);

                    // Blob.getBytes positions start at 1, so this copies the whole blob into
                    // memory, with its length cast to int.
                    result = new CurrentPortData(workspaceId, componentId, targetChangeSetId, UUID.valueOf(itemId), type, details.getBytes(1, (int)details.length()));
                }
                // Closing here and clearing the reference keeps the finally block from closing it
                // a second time; the finally only acts when reading failed.
                sr.close();
                sr = null;
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(SQLException e1) {
                        // Ignored
                    }
                }
            }
            // Same pattern as the result set: the finally block closes the statement only when an
            // exception skipped this line.
            ps.close();
            ps = null;
        } catch (SQLException e) {
            // Converts the SQLException into an InternalRepositoryException that carries the
            // failing SQL text.
            logAndThrow(e, SELECT_RECORD);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch(SQLException e) {
                    // Ignored
                }
            }
        }
        return result;
    }

    /**
     * Removes the row for the pair and fails unless exactly one row was deleted.
     */
    public void deleteCurrentPort(final UUID workspaceId, final UUID componentId) throws TeamRepositoryException {
        IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        AbstractRow row = new AbstractRow((ItemHandle) null) {
            @Override
            public String getSQL() {
                return DELETE_RECORD;
            }
            
            @Override
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setUUID(ps, "workspaceId", 1, workspaceId);
                setUUID(ps, "componentId", 2, componentId);
            }
            
            public void validateResult(int effect) throws TeamRepositoryException {
                if (effect != 1) {
                    throw new InternalRepositoryException("Expected 1 row to be deleted");
                }
            }
	    };
	    rr.receiveDelete(row, 0, false);
	}
	
	/**
	 * Always throws, after logging; the declared return type is never produced.
	 */
	private InternalRepositoryException logAndThrow(SQLException e, String stmt) throws InternalRepositoryException {
	        logger.error(LogMessageUtil.getSQLEMessage(), e);
	        String msg = DbUtil.sqlExceptionString(e);
	        msg = "SQLException(s) while processing statement: " + stmt + "; " + msg;
	        throw new InternalRepositoryException(msg, e);
	}

    /**
     * Rebuilds the DTO from the stored row: target change set id, the given handles, a
     * ChangeSetSource from the source id and type, then the versionable changes decoded from the
     * blob.
     */
    public ICurrentPatch fetchCurrentPort(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        CurrentPortData cpData = fetchCurrentPort(workspace.getItemId(), component.getItemId());
        if (cpData == null)
            return null;

        CurrentPatch cp = ScmDto2Factory.eINSTANCE.createCurrentPatch();
        cp.setTargetChangeSetId(cpData.changeSetId);
        cp.setComponent(component);
        cp.setWorkspace(workspace);
        ChangeSetSource csps = ScmDto2Factory.eINSTANCE.createChangeSetSource();
        csps.setSourceId(cpData.id);
        csps.setSourceType(cpData.type);
        cp.setSource(csps);
        try {
            // A bad version or a truncated blob arrives as IOException and is rethrown as
            // TeamRepositoryException.
            deserializeVersionableChanges(rtc, cp, new DataInputStream(new ByteArrayInputStream(cpData.details)));
        } catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
        return cp;
    }

	/**
	 * Reads the layout written by serializeCurrentPortData: version int, change count int, then
	 * that many changes.
	 */
	private void deserializeVersionableChanges(ScmTransactionContext rtc, CurrentPatch cp, DataInputStream input) 
		throws IOException, TeamRepositoryException {
		
		int version = input.readInt();
		if (version != DETAILS_VERSION) {
			throw new IOException("Invalid version: " + version);
		}
		
		int count = input.readInt();
		
		for (int i=0; i<count; i++) {
			IVersionableChange vc = deserializeVersionableChange(rtc, input);
			// Changes are keyed by their id, so two stored changes with the same id leave only the
			// later one in the map.
			cp.getVersionableChangesMap().put(vc.getId(), vc);
		}
	}

	/**
	 * Reads fields in the same order serializeVersionsableChange writes them; any change to one
	 * side must be made on the other or every following field is misread.
	 */
	private IVersionableChange deserializeVersionableChange(ScmTransactionContext rtc, DataInputStream input) throws TeamRepositoryException {
		try {
			VersionableChange vc = ScmDto2Factory.eINSTANCE.createVersionableChange();
								
			IVersionableHandle versionable = readHandle(input);
			vc.setVersionable(versionable);                       

			UUID beforeState = readUUID(input);
			vc.setBeforeStateId(beforeState);                         

			UUID afterState = readUUID(input);
			vc.setAfterStateId(afterState);  
			
			UUID configurationState = readUUID(input);
            vc.setConfigurationStateId(configurationState);
			
			boolean state = input.readBoolean();
			vc.setResolved(state);                  

			int kind = input.readInt();
			vc.setFlags(kind);                 

			String name = input.readUTF();
			vc.setName(name);

			List<INameItemPair> parentPath = deserializeNameItemPairPath(input);
			vc.getParentPath().addAll(parentPath);
			
			Collection<UUID> childChanges = deserializeChildChanges(input);
			vc.getChildChanges().addAll(childChanges);
			
			UUID dependsOnUUID = readUUID(input);
			vc.setDependsOnId(dependsOnUUID);
			
			// now the change details
			IPatchParticipant pp = PatchParticipantRegistry.getInstance().getPatchParticipant(versionable.getItemType().getNamespaceURI());

			if (pp == null) {
			    pp = DefaultPatchParticipant.getInstance();
			}

			List<IChangeDetail> details  = pp.deserializeChangeDetails(versionable, input);
			// Each detail is linked back to its owning change by id and stored under its own id.
			for(IChangeDetail cd : details) {
				((ChangeDetail)cd).setParentId(vc.getId());
				vc.getDetailedChanges().put(cd.getId(), cd);
			}
							
			return vc;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * The count is read first and then that many UUIDs; a negative count makes the ArrayList
	 * constructor throw IllegalArgumentException.
	 */
	private Collection<UUID> deserializeChildChanges(DataInputStream input) throws IOException {
		int size = input.readInt();
		List<UUID> childChanges = new ArrayList<UUID>(size);
		for (int i=0; i<size; i++) {
			childChanges.add(readUUID(input));
		}
		return childChanges;
	}

    /**
     * Returns an empty list, never null, when the path flag is false, so a null path written by
     * serializeNameItemPairsPath reads back as an empty list.
     */
    public static List<INameItemPair> deserializeNameItemPairPath(DataInputStream input) throws IOException {
		List<INameItemPair> parentPath = new ArrayList<INameItemPair>();

		boolean hasParentPath = input.readBoolean();

		if (hasParentPath) {
			int count = input.readInt();
			
			for (int j=0; j<count; j++) {
				// Each segment has its own flag, so segments with a null name keep that null.
				boolean hasName = input.readBoolean();
				
				String segmentName = null;
				if (hasName) {
					segmentName = input.readUTF();
				}
				
				IVersionableHandle segmentHandle = readHandle(input);

				NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
				p.setName(segmentName);
				p.setItem(segmentHandle);
				
				parentPath.add(p);
			}
		}
		return parentPath;
	}
	
	/**
	 * A null id is written as a zero-length string, which readUUID turns back into null.
	 */
	private static void writeUUID(DataOutputStream dos, UUID id) throws IOException {
		if (id == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(id.getUuidValue());
		}
	}

	/**
	 * A zero-length string means the id was null when written; any other string must be a valid
	 * UUID value.
	 */
	private static UUID readUUID(DataInputStream dis) throws IOException {
		String itemIdString = dis.readUTF();
		if (itemIdString.length() == 0) {
			return null;
		}
		return UUID.valueOf(itemIdString);
	}
	/**
	 * Writes type name, type namespace URI, item id and state id, in that order; readHandle reads
	 * the same four fields.
	 */
	private static void writeHandle(DataOutputStream dos, IVersionableHandle handle) throws IOException {
		dos.writeUTF(handle.getItemType().getName());
		dos.writeUTF(handle.getItemType().getNamespaceURI());
		writeUUID(dos, handle.getItemId());
		writeUUID(dos, handle.getStateId());
	}

	private static IVersionableHandle readHandle(DataInputStream dis) throws IOException {
		String name = dis.readUTF();
		String ns = dis.readUTF();
		UUID itemId = readUUID(dis);
		UUID stateId = readUUID(dis);
		// The type is resolved through the global item type registry, and the created handle is
		// cast to IVersionableHandle, so only versionable types can be stored.
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name, ns);
		return (IVersionableHandle) type.createItemHandle(itemId, stateId);
	}

	/**
	 * Serializes the whole patch in memory and inserts a new row; the target change set id is
	 * stored as null when the patch has no target change set.
	 */
	public void saveCurrentPort(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatch cp) throws TeamRepositoryException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        serializeCurrentPortData(rtc, cp, dos);

        // Calling toByteArray after the data stream was closed still works, since closing a
        // ByteArrayOutputStream has no effect on its content.
        final byte[] bytes = baos.toByteArray();
        IChangeSetSource source = cp.getSource();
        
        addCurrentPort(workspace.getItemId(), component.getItemId(), cp.getTargetChangeSet() == null ? null : cp.getTargetChangeSet().getItemId(), 
                       source.getSourceId(), getPortType(source), new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * Only the DETAILS blob is rewritten; the row must already exist from saveCurrentPort or the
	 * update reports zero rows.
	 */
	public void updateCurrentPort(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatch cp) throws TeamRepositoryException {

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    serializeCurrentPortData(rtc, cp, dos);

	    final byte[] bytes = baos.toByteArray();
	    updateCurrentPortDetails(workspace.getItemId(), component.getItemId(), new ByteArrayInputStream(bytes), bytes.length);
	}
	
	private int getPortType(IChangeSetSource source) {
		return source.getSourceType();
	}

	/**
	 * For a patch with two changes the blob begins with int 1 (the version), int 2 (the count),
	 * then the two changes one after another; the stream is closed whatever happens.
	 */
	private void serializeCurrentPortData(ScmTransactionContext rtc, ICurrentPatch currentPort, DataOutputStream dos) throws TeamRepositoryException {
		try {
			dos.writeInt(DETAILS_VERSION);
			dos.writeInt(currentPort.getVersionableChanges().size());
		
			for (IVersionableChange vc : currentPort.getVersionableChanges()) {
				// Every change must be a VersionableChange, otherwise the cast throws
				// ClassCastException.
				VersionableChange change = (VersionableChange)vc; // ensure its an internal data type
				serializeVersionsableChange(rtc, change, dos);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Writes the fixed fields, then the parent path, child change ids and depends-on id, and
	 * finally the participant's change details, which the reader expects last.
	 */
	private void serializeVersionsableChange(ScmTransactionContext rtc, VersionableChange change, DataOutputStream out) throws TeamRepositoryException {
		try {
			
			writeHandle(out, change.getVersionable());
			writeUUID(out, (change.getBeforeStateId() == null ?  null : change.getBeforeStateId() ));
			writeUUID(out, (change.getAfterStateId() == null ? null : change.getAfterStateId() ));
            writeUUID(out, (change.getConfigurationStateId() == null ? null : change.getConfigurationStateId() ));
			out.writeBoolean(change.isResolved());
			out.writeInt(change.getFlags());
			// writeUTF needs a non-null name and fails with UTFDataFormatException when its
			// encoding exceeds 65535 bytes; the same limit applies to every string written here.
			out.writeUTF(change.getName());
			serializeNameItemPairsPath(out,  change.getParentPath());
			serializeChildChanges(out, change.getChildChanges());
			writeUUID(out, change.getDependsOnId());
			 
		    // The participant is chosen by the versionable's namespace URI with the default as
		    // fallback, which must stay identical to the lookup in deserializeVersionableChange.
		    IPatchParticipant pp = PatchParticipantRegistry.getInstance().getPatchParticipant(change.getVersionable().getItemType().getNamespaceURI());

		    if (pp == null) {
		    	pp = DefaultPatchParticipant.getInstance();
		    }
	       
		    pp.serializeChangeDetails(change.getVersionable(), change.getChanges(), out);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

    /**
     * Writes the count and then each id through writeUUID, so null entries read back as null.
     */
    private void serializeChildChanges(DataOutputStream out, List<UUID> childChanges) throws IOException{
        out.writeInt(childChanges.size());
        for(UUID uuid : childChanges) {
            writeUUID(out, uuid);
        }
    }
	/**
	 * Writes a presence flag, the segment count, and for each segment a name flag, the name when
	 * present, and the segment handle.
	 */
	public static void serializeNameItemPairsPath(DataOutputStream out, List <INameItemPair> parentPath) throws IOException {
		boolean hasParentPath = parentPath != null;
		out.writeBoolean(hasParentPath);
		
		if (hasParentPath) {
			out.writeInt(parentPath.size());
		
			for (INameItemPair pair : parentPath) {
				boolean hasName = pair.getName() != null;
				out.writeBoolean(hasName);

				if (hasName) {
					out.writeUTF(pair.getName());
				}
				writeHandle(out, pair.getItem());
			}
		}
	}


    /**
     * Determine if the workspace has any current ports on the specified components
     * 
     * @param workspace the workspace to consider
     * @param components the components to consider in that workspace
     * @return true if there is a current port for a workspace component; otherwise false
     * @throws TeamRepositoryException
     */
    public boolean hasCurrentPort(final IWorkspaceHandle workspace, final List<IComponentHandle> components) throws TeamRepositoryException {
        // An empty list returns false without touching the database, so the IN list built below is
        // never empty.
        if(components.isEmpty())
            return false;
        
        Object[] componentIds = new Object[components.size()];
        for(int i = 0; i != components.size(); ++i) {
            componentIds[i] = components.get(i).getItemId().getUuidValue();
        }
        ResultSet rs = null;
        // A one-element array because the anonymous FetchRows subclass cannot assign to a local
        // variable; any row that comes back sets it.
        final boolean[] found = new boolean[] { false };
        
        try {
            // The workspace id fills the single fixed parameter and the component id strings
            // supply the values for the IN list, for example two components give one query over
            // both ids.
            rs = QueryByBlocksFactory.exec(connection, QUERY_BY_WORKSPACE_COMPONENT, new Object[] {workspace.getItemId().getUuidValue()}, componentIds, "");

            FetchRows fetcher = new FetchRows(rs) {
                
                @Override
                protected void processRow() throws SQLException {
                    found[0] = true;
                }
            };
            fetcher.execute();
            // After a successful fetch the reference is cleared so the finally block only closes
            // the result set when the fetch failed.
            rs = null;
        } catch(IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
        } finally {
        	if(rs != null)
			{
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
        }
        return found[0];
    }
}
