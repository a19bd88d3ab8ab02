/*
 * Encodes and decodes the messages that replicate component history between repositories, writing
 * them to a DataOutputStream and reading them back from a DataInputStream. Two switch methods
 * route each object type constant to a matching pair of marshal and demarshal methods. Each pair
 * must write and read the same fields in the same order, because the stream holds bare values with
 * no field names. Nested values go through the inherited marshalObject and marshalList helpers.
 * Fields that depend on the peer's replication service version or client level are written and
 * read only when the shared ReplicationMarshallingContext reports that support on both sides.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.compare.Era;
import com.ibm.team.scm.service.internal.compare.RemoteChangeSet;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.NameParentInfoCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers used here but not declared here, such as writeUUID, readUUID, writeHandle, readHandle,
 * writeHandles, readHandles, writeUuidSet, readUuidSet, marshalList, demarshalList, marshalObject
 * and reportUnknownObjectType, come from the inherited type hierarchy. Every IOException raised
 * while writing or reading is wrapped in a TeamRepositoryException before it leaves this class.
 */
@SuppressWarnings("restriction")
public class ComponentHistoryMarshaller extends AbstractReplicationMarshaller {
	
	/**
	 * Marker written in the slot where an item type name normally goes. When demarshalItemHandle
	 * reads it, it treats the next string as a graph node id instead of a namespace and two UUIDs.
	 * An item type whose name equals this marker would therefore be misread.
	 */
	private static final String GRAPH_NODE_HANDLE = "HistoryGraphNodeHandle"; //$NON-NLS-1$

    /**
     * Wraps the stream once and hands it to the method for the given type. Any case added here
     * needs a matching case with the same constant in demarshalInputStreamToObject, or the reader
     * cannot decode what this side writes.
     */
    @Override
    public void marshalObjectToOutputStream(Object object, int objectType, OutputStream outputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        DataOutputStream dataOutputStream = asDataOutputStream(outputStream);
        switch (objectType) {
        case ReplicationMarshaller.REQUEST_COMPONENT_HISTORY:
            marshalRequest(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.COMPONENT_HISTORY_RESULT:
            marshalResult(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.ERA:
            marshalEra(dataOutputStream, object);
            break;
        case ReplicationMarshaller.CHANGE_SET:
            marshalChangeSet(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.CHANGE:
            marshalChange(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.MERGE_STATE:
            marshalMergeState(dataOutputStream, object);
            break;
        case ReplicationMarshaller.VERSIONABLE_QUERY_RECORD:
            marshalVersionableQueryRecord(dataOutputStream, object);
            break;
        case ReplicationMarshaller.ITEM_HANDLE:
            marshalItemHandle(dataOutputStream, object);
            break;
        case ReplicationMarshaller.FETCH_VERSIONABLES_REQUEST:
            marshalFetchVersionablesRequest(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.FETCH_VERSIONABLES_RESULT:
            marshalFetchVersionablesResult(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.STRING:
            marshalString(dataOutputStream, object);
            break;
        case ReplicationMarshaller.CHANGE_HISTORY_REQUEST:
            marshalChangeHistoryRequest(dataOutputStream, object);
            break;
        case ReplicationMarshaller.CHANGE_HISTORY_RESULT:
            marshalChangeHistoryResult(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.FETCH_ERAS_REQUEST:
            marshalFetchErasRequest(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.FETCH_ERAS_RESULT:
            marshalFetchErasResult(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_REQUEST:
            marshalHistoricBasisEntryRequest(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_RESULT:
            marshalHistoricBasisEntryResult(dataOutputStream, object, replicationContext);
            break;
        case ReplicationMarshaller.HISTORY_GRAPH_NODE:
            marshalHistoryGraphNode(dataOutputStream, object, replicationContext);
            break;
        // For a type with no case, this method writes nothing itself and leaves the handling to
        // reportUnknownObjectType.
        default:
            reportUnknownObjectType(objectType);
            break;
        }
    }
	
    /**
     * Reads one object of the given type from the stream, using the same constants and field order
     * as marshalObjectToOutputStream.
     */
    @Override
    public Object demarshalInputStreamToObject(InputStream inputStream, int objectType, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        DataInputStream dataInputStream = asDataInputStream(inputStream);
        switch (objectType) {
        case ReplicationMarshaller.REQUEST_COMPONENT_HISTORY: 
            return demarshalRequest(dataInputStream, replicationContext);
        case ReplicationMarshaller.COMPONENT_HISTORY_RESULT: 
            return demarshalResult(dataInputStream, replicationContext);
        case ReplicationMarshaller.ERA: 
            return demarshalEra(dataInputStream);
        case ReplicationMarshaller.CHANGE_SET:
            return demarshalChangeSet(dataInputStream, replicationContext);
        case ReplicationMarshaller.CHANGE:
            return demarshalChange(dataInputStream, replicationContext);
        case ReplicationMarshaller.MERGE_STATE:
            return demarshalMergeState(dataInputStream);
        case ReplicationMarshaller.VERSIONABLE_QUERY_RECORD:
            return demarshalVersionableQueryRecord(dataInputStream);
        case ReplicationMarshaller.ITEM_HANDLE:
            return demarshalItemHandle(dataInputStream);
        case ReplicationMarshaller.FETCH_VERSIONABLES_REQUEST:
            return demarshalFetchVersionablesRequest(dataInputStream, replicationContext);
        case ReplicationMarshaller.FETCH_VERSIONABLES_RESULT:
            return demarshalFetchVersionablesResult(dataInputStream, replicationContext);
        case ReplicationMarshaller.STRING:
            return demarshalString(dataInputStream);
        case ReplicationMarshaller.CHANGE_HISTORY_REQUEST:
            return demarshalChangeHistoryRequest(dataInputStream, replicationContext);
        case ReplicationMarshaller.CHANGE_HISTORY_RESULT:
            return demarshalChangeHistoryResult(dataInputStream, replicationContext);
        case ReplicationMarshaller.FETCH_ERAS_REQUEST:
            return demarshalFetchErasRequest(dataInputStream, replicationContext);
        case ReplicationMarshaller.FETCH_ERAS_RESULT:
            return demarshalFetchErasResult(dataInputStream, replicationContext);
        case ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_REQUEST:
            return demarshalHistoricEntryWrapperRequest(dataInputStream, replicationContext);
        case ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_RESULT:
            return demarshalHistoricEntryWrapperResult(dataInputStream, replicationContext);
        case ReplicationMarshaller.HISTORY_GRAPH_NODE:
        	return demarshalHistoryGraphNode(dataInputStream, replicationContext);
        default:
            reportUnknownObjectType(objectType);
            break;
        }
        // Reached only for an unknown type, and only if reportUnknownObjectType returns normally,
        // so callers can get null here.
        return null;
    }

	/**
	 * Writes exactly one form of the history provider, in this order of priority: change history
	 * handle, then baseline handle, then a workspace handle followed by a component handle, then
	 * the graph node marker followed by its id. If none of the four is set, nothing is written.
	 * The handles are written directly with marshalItemHandle, and demarshalChangeHistoryRequest
	 * reads them back with demarshalItemHandle.
	 */
	private void marshalChangeHistoryRequest(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
		ChangeHistoryRequest request = (ChangeHistoryRequest) object;
		HistoryProvider historyProvider = request.getHistoryProvider();
		if (historyProvider.getChangeHistory() != null) {
			marshalItemHandle(dataOutputStream, historyProvider.getChangeHistory());
		} else if (historyProvider.getBaseline() != null) {
			marshalItemHandle(dataOutputStream, historyProvider.getBaseline());
		} else if (historyProvider.getWorkspaceComponentPair() != null) {
			WorkspaceComponentPair pair = historyProvider.getWorkspaceComponentPair();
			marshalItemHandle(dataOutputStream, pair.getWorkspace());
			marshalItemHandle(dataOutputStream, pair.getComponent());
		} else if (historyProvider.getGraphNodeId() != null) {
			// The marker takes the type-name slot, so the reader's first readUTF sees it and then
			// reads the id as a second string.
			marshalString(dataOutputStream, GRAPH_NODE_HANDLE);
			marshalString(dataOutputStream, historyProvider.getGraphNodeId());
		}
	}

	/**
	 * Writes the component handle first, then the change list with the element type that the
	 * result itself reports. demarshalChangeHistoryResult reads them back in that order.
	 */
	private void marshalChangeHistoryResult(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		ChangeHistoryResult changeHistoryResult = (ChangeHistoryResult) object;
		marshalObject(dataOutputStream, changeHistoryResult.getComponentHandle(), ReplicationMarshaller.ITEM_HANDLE, replicationContext);
		marshalList(dataOutputStream, changeHistoryResult.getChanges(), changeHistoryResult.getItemType(), replicationContext);
	}

	/**
	 * Writes only the node list, tagged with the element type that the request reports.
	 */
	private void marshalFetchErasRequest(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		FetchErasRequest fetchErasRequest = (FetchErasRequest) object;
		marshalList(dataOutputStream, fetchErasRequest.getNodes(), fetchErasRequest.getItemType(), replicationContext);
	}

	/**
	 * Writes only the era list, tagged with the element type that the result reports.
	 */
	private void marshalFetchErasResult(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		FetchErasResult fetchErasResult = (FetchErasResult) object;
		marshalList(dataOutputStream, fetchErasResult.getEras(), fetchErasResult.getItemType(), replicationContext);
	}
	
	/**
	 * Writes the component entry handle, then the starting node. A null starting node is written
	 * as an empty string because writeUTF cannot take null. The reader turns an empty string back
	 * into null, so a starting node that really is empty also arrives as null.
	 */
	private void marshalHistoricBasisEntryRequest(DataOutputStream dataOutputStream, Object object,
			ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		HistoricBasisEntryRequest request = (HistoricBasisEntryRequest) object;
		try {
			writeHandle(dataOutputStream, request.getComponentEntryHandle());
			if (request.getStartingNode() != null) {
				dataOutputStream.writeUTF(request.getStartingNode());
			} else {
				dataOutputStream.writeUTF(""); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Layout: component handle, next node hash (empty for null), entry count, then each entry.
	 * demarshalHistoricEntryWrapperResult reads these in the same order.
	 */
	private void marshalHistoricBasisEntryResult(DataOutputStream dataOutputStream, Object object,
			ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		HistoricBasisEntryResult result = (HistoricBasisEntryResult) object;
		try {
			writeHandle(dataOutputStream, result.getComponentHandle());
			if (result.getNextNodeHash() != null) {
				dataOutputStream.writeUTF(result.getNextNodeHash());
			} else {
				dataOutputStream.writeUTF(""); //$NON-NLS-1$
			}
			// The count lets the reader know how many entries to read. It is checked there by
			// readCount.
			dataOutputStream.writeInt(result.getHistoricBasisEntries().size());
			for (HistoricBasisEntry wrapper : result.getHistoricBasisEntries()) {
				writeHistoricEntry(dataOutputStream, wrapper);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Writes the node in the layout of writeHistoryGraphNode. This is the element format used when
	 * a list is tagged HISTORY_GRAPH_NODE.
	 */
	private void marshalHistoryGraphNode(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		try {
			writeHistoryGraphNode(dataOutputStream, (HistoryGraphNode) object);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Reads the first value with demarshalItemHandle, and its runtime type decides which provider
	 * field is filled. A String is a graph node id. A workspace handle means a component handle
	 * follows. A ChangeHistoryHandle is kept as the change history. Anything else is cast to
	 * IBaselineHandle, which throws ClassCastException for any other handle type.
	 */
	private Object demarshalChangeHistoryRequest(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		HistoryProvider historyProvider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
		Object item = demarshalItemHandle(dataInputStream);
		if (item instanceof String) {
			historyProvider.setGraphNodeId((String) item);
		} else if (item instanceof IWorkspaceHandle){
			IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) item;
			IComponentHandle componentHandle = (IComponentHandle) demarshalItemHandle(dataInputStream);
			WorkspaceComponentPair workspaceComponentPair = ScmDtoFactory.eINSTANCE.createWorkspaceComponentPair();
			workspaceComponentPair.setWorkspace(workspaceHandle);
			workspaceComponentPair.setComponent(componentHandle);
			historyProvider.setWorkspaceComponentPair(workspaceComponentPair);
		} else if (item instanceof ChangeHistoryHandle) {
			historyProvider.setChangeHistory((ChangeHistoryHandle) item);
		} else {
			historyProvider.setBaseline((IBaselineHandle) item);
		}
		Map<String, String> configuration = replicationContext.getClientConfiguration();
		ChangeHistoryRequest changeHistoryRequest = new ChangeHistoryRequest(historyProvider);
		
		// Compatibility mode is switched on only when the client sent a configuration and that
		// configuration is below the 500 client level. If no configuration was sent, the flag is
		// left as the request's constructor set it.
		if (configuration != null && CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_500, configuration)) {
			changeHistoryRequest.setCompatibilityMode(true);
		}
		
		return changeHistoryRequest;
	}

	/**
	 * Reads the handle written by marshalChangeHistoryResult through marshalObject, then the
	 * change list. The element type is not passed in here, so demarshalList has to recover it from
	 * the stream.
	 */
	private Object demarshalChangeHistoryResult(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		IComponentHandle componentHandle = (IComponentHandle) demarshalObject(dataInputStream, replicationContext);
        List changes = demarshalList(dataInputStream, replicationContext);
		return new ChangeHistoryResult(componentHandle, changes);
	}

	/**
	 * Reads the node list written by marshalFetchErasRequest. The local name eras does not change
	 * what the list holds.
	 */
	private Object demarshalFetchErasRequest(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		List eras = demarshalList(dataInputStream, replicationContext);
		return new FetchErasRequest(eras);
	}
	
	/**
	 * Reads the handle and starting node in the order marshalHistoricBasisEntryRequest writes
	 * them. An empty string is turned back into null. Unlike the other readHandle calls in this
	 * class, this one passes a newly created ComponentEntryHandle instead of an item type.
	 */
	private Object demarshalHistoricEntryWrapperRequest(DataInputStream dataInputStream,
			ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		try {
			ComponentEntryHandle componentEntryHandle = (ComponentEntryHandle) readHandle(dataInputStream, ScmFactory.eINSTANCE.createComponentEntryHandle());
			String startingNode = dataInputStream.readUTF();
			return new HistoricBasisEntryRequest(startingNode.isEmpty() ? null : startingNode, componentEntryHandle);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
	}

	/**
	 * The string read here is the next node hash that marshalHistoricBasisEntryResult writes.
	 */
	private Object demarshalHistoricEntryWrapperResult(DataInputStream dataInputStream,
			ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		try {
			ComponentHandle componentHandle = (ComponentHandle) readHandle(dataInputStream, IComponent.ITEM_TYPE);
			String nextNodeHash = dataInputStream.readUTF();
			// readCount rejects a negative count. For example, -1 raises an IOException, which is
			// wrapped, instead of silently producing an empty list.
			int descrSize = readCount(dataInputStream);
			List<HistoricBasisEntry> wrappers = new ArrayList<HistoricBasisEntry>();
			for (int i = 0; i < descrSize; i++) {
				HistoricBasisEntry wrapper = (HistoricBasisEntry) readHistoricEntry(dataInputStream);
				wrappers.add(wrapper);
			}
			// An empty hash becomes null, which undoes the empty-for-null substitution done when
			// writing.
			return new HistoricBasisEntryResult(componentHandle, wrappers, nextNodeHash.isEmpty() ? null : nextNodeHash);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Reads a node laid out by writeHistoryGraphNode.
	 */
	private Object demarshalHistoryGraphNode(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		try {
			return readHistoryGraphNode(dataInputStream);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private Object demarshalFetchErasResult(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		List eras = demarshalList(dataInputStream, replicationContext);
		return new FetchErasResult(eras);
	}

	/**
	 * writeUTF writes a two-byte length followed by modified UTF-8 bytes. A string whose encoding
	 * is longer than 65535 bytes makes it throw UTFDataFormatException, which is wrapped here like
	 * any other IOException.
	 */
	private void marshalString(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
		try {
            dataOutputStream.writeUTF((String) object);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	private Object demarshalString(DataInputStream dataInputStream) throws TeamRepositoryException {
		try {
            return dataInputStream.readUTF();
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	/**
	 * Writes the fetched items as a list whose elements are tagged VERSIONABLE.
	 */
	private void marshalFetchVersionablesResult(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		FetchVersionablesResult result = (FetchVersionablesResult) object;
		marshalList(dataOutputStream, result.getItems(), ReplicationMarshaller.VERSIONABLE, replicationContext);
	}

	private Object demarshalFetchVersionablesResult(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		 return new FetchVersionablesResult(demarshalList(dataInputStream, replicationContext));
	}

	/**
	 * Writes the requested handles as a list whose elements are tagged ITEM_HANDLE.
	 */
	private void marshalFetchVersionablesRequest(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		FetchVersionablesRequest request = (FetchVersionablesRequest) object;
		marshalList(dataOutputStream, request.getHandles(), ReplicationMarshaller.ITEM_HANDLE, replicationContext);
	}

	private Object demarshalFetchVersionablesRequest(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		return new FetchVersionablesRequest(demarshalList(dataInputStream, replicationContext));
	}

	/**
	 * Writes four fields: item type name, item type namespace URI, item id and state id. The
	 * reader uses the name and namespace to look the type up again in IItemType.IRegistry and
	 * rebuild a handle of the same type.
	 */
	private void marshalItemHandle(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
		IItemHandle handle = (IItemHandle) object;
		try {
            dataOutputStream.writeUTF(handle.getItemType().getName());
            dataOutputStream.writeUTF(handle.getItemType().getNamespaceURI());
            writeUUID(dataOutputStream, handle.getItemId());
            writeUUID(dataOutputStream, handle.getStateId());
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	/**
	 * Can return either a String or an item handle. It returns the String when the first field is
	 * the graph node marker, and in that case only one more string is consumed. Otherwise it reads
	 * the namespace and both UUIDs, then has the registered item type create the handle.
	 */
	private Object demarshalItemHandle(DataInputStream dataInputStream) throws TeamRepositoryException {
		try {
            String entryName = dataInputStream.readUTF();
            if (entryName.equals(GRAPH_NODE_HANDLE)) {
            	return dataInputStream.readUTF();
            }
            
			String namespace = dataInputStream.readUTF();
            UUID itemId = readUUID(dataInputStream);
            UUID stateId = readUUID(dataInputStream);

            IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(entryName, namespace);
            return itemType.createItemHandle(itemId, stateId);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}
	
	/**
	 * Layout: state UUID, then the kind as a four-byte int.
	 */
	private void marshalMergeState(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
		MergeState mergeState = (MergeState) object;
		try {
            writeUUID(dataOutputStream, mergeState.getState());
            dataOutputStream.writeInt(mergeState.getKind());
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}
	
	private Object demarshalMergeState(DataInputStream dataInputStream) throws TeamRepositoryException {
		try {
            MergeState mergeState = ScmFactory.eINSTANCE.createMergeState();
            mergeState.setState(readUUID(dataInputStream));
            mergeState.setKind(dataInputStream.readInt());
            return mergeState;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}
	
	/**
	 * Writes the item through marshalObject, then the before and after state UUIDs, then the merge
	 * list tagged MERGE_STATE. The kind is added only for peers that support replication service
	 * version 3. demarshalChange applies the same version check, so both sides must see the same
	 * context or every later field shifts.
	 */
	private void marshalChange(DataOutputStream dataOutputStream, 
			Object object, 
			ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		Change change = (Change) object;
		try {
            marshalObject(dataOutputStream, change.getItem(), ReplicationMarshaller.ITEM_HANDLE, replicationContext);
            writeUUID(dataOutputStream, change.getBefore());
            writeUUID(dataOutputStream, change.getAfter());
            marshalList(dataOutputStream, change.getMerges(), ReplicationMarshaller.MERGE_STATE, replicationContext);
            if(replicationContext.supportsVersion(ReplicationMarshaller.REPLICATION_SERVICE_VERSION_3)) {
             dataOutputStream.writeInt(change.getKind());
             }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	/**
	 * Reads the fields in the order marshalChange writes them. The item is cast to
	 * IVersionableHandle, and the merges are added to the new change's own list.
	 */
	private Object demarshalChange(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
		try {
            Object item = demarshalObject(dataInputStream, replicationContext);
            UUID before = readUUID(dataInputStream);
            UUID after = readUUID(dataInputStream);
            List merges = demarshalList(dataInputStream, replicationContext);
            Change change = ScmFactory.eINSTANCE.createChange();
            change.setItem((IVersionableHandle) item);
            change.setBefore(before);
            change.setAfter(after);
            change.getMerges().addAll(merges);
            // Same version test as in marshalChange. Without it, a version 3 reader would take the
            // next four bytes of the stream as the kind.
            if(replicationContext.supportsVersion(ReplicationMarshaller.REPLICATION_SERVICE_VERSION_3)) {
             int kind = dataInputStream.readInt();
             change.setKind(kind);
            }
            
            return change;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}
	
	/**
	 * Writes name, stateId, parentId. The constructor used when reading takes parentId, stateId,
	 * name, so the argument order there differs from the stream order.
	 */
	private void marshalVersionableQueryRecord(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
		VersionableQueryRecord rec = (VersionableQueryRecord) object;
		try {
            dataOutputStream.writeUTF(rec.name);
            writeUUID(dataOutputStream, rec.stateId);
            writeUUID(dataOutputStream, rec.parentId);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	private Object demarshalVersionableQueryRecord(DataInputStream dataInputStream) throws TeamRepositoryException {
		String name;
		try {
			name = dataInputStream.readUTF();
			UUID stateId = readUUID(dataInputStream);
			UUID parentId = readUUID(dataInputStream);
			return new VersionableQueryRecord(parentId, stateId, name);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

    /**
     * Writes the change set id, its active flag, then its changes as a list tagged CHANGE, so each
     * change is written by marshalChange.
     */
    private void marshalChangeSet(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        try {
            RemoteChangeSet changeSet = (RemoteChangeSet)object;
            writeUUID(dataOutputStream, changeSet.getItemId());
            dataOutputStream.writeBoolean(changeSet.isActive());
            marshalList(dataOutputStream, changeSet.getChanges(), ReplicationMarshaller.CHANGE, replicationContext);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Reads the id, the active flag and the change list in the order marshalChangeSet writes them.
     */
    private Object demarshalChangeSet(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        try {
            UUID itemId = readUUID(dataInputStream);
            boolean active = dataInputStream.readBoolean();
            List changes = demarshalList(dataInputStream, replicationContext);
            return new RemoteChangeSet(itemId, active, changes);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

	private Object demarshalEra(DataInputStream dataInputStream) throws TeamRepositoryException {
        try {
            return readEra(dataInputStream);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private void marshalEra(DataOutputStream dataOutputStream, Object object) throws TeamRepositoryException {
        try {
            writeEra(dataOutputStream, (Era)object);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Stream layout: a count and that many nodes (eras in compatibility mode), a count and that
     * many baseline handles, the replaced flag, the change-set flag, and if that flag is set a
     * change set list and a query record list. Then come a count of originals, each followed by
     * its set of copy ids, and finally a common graph node unless in compatibility mode.
     * Compatibility is true when the client configuration is below the 500 level.
     */
    Object demarshalResult(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        try {
        	boolean compatibility = CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_500,replicationContext.getClientConfiguration());
        	
        	// With a count of zero this stays the immutable empty list, so code holding the result
        	// must not add to it.
        	List<?> descs = Collections.emptyList();
            
        	int descrSize = readCount(dataInputStream);
        	if (descrSize > 0) {
        		
        		// The list's element type depends on the mode. Adding goes through the unchecked
        		// List<Object> cast below, because a List<?> accepts no elements.
        		descs = 
        			compatibility 
        			? new ArrayList<Era>() 
        			: new ArrayList<HistoryGraphNode>();
        		
        		
        		for (int i = 0; i < descrSize; i++) {
                	@SuppressWarnings("unchecked")
					List<Object> d = (List<Object>) descs;
        			Object e =
        				compatibility
        				? readEra(dataInputStream)
        				: readHistoryGraphNode(dataInputStream);
        			d.add(e);
                }
            }
        	
            // Each baseline is read as a bare handle of the baseline item type, matching the
            // writeHandle loop in marshalResult.
            int baselineSize = readCount(dataInputStream);
            List<BaselineHandle> baselines = new ArrayList<BaselineHandle>();
            for (int i = 0; i < baselineSize; i++) {
            	BaselineHandle baseline = (BaselineHandle)readHandle(dataInputStream, IBaseline.ITEM_TYPE);
            	baselines.add(baseline);
            }
            boolean isReplaced = dataInputStream.readBoolean();
            boolean hasChangeSets = dataInputStream.readBoolean();
            // When the change-set flag is false, both the change sets and the cache stay null in
            // the result.
            List<RemoteChangeSet> changesets = null;
            NameParentInfoCache cache = null;
            if (hasChangeSets) {
            	changesets = demarshalList(dataInputStream, replicationContext);
                List queryRecords = demarshalList(dataInputStream, replicationContext);
                // The cache is rebuilt from the query records, which marshalResult took from the
                // result's versionable properties cache.
                cache = new NameParentInfoCache();
                cache.store(queryRecords);
            }
            // Read with readInt rather than readCount, so a negative value simply skips the loop.
            // For example, -3 yields an empty copy map.
            int originalSize = dataInputStream.readInt();
            // Maps each original change set id to the set of ids of its copies.
            Map<UUID, Set<UUID>> copies = new HashMap<UUID,Set<UUID>>();
            for (int i=0; i< originalSize; i++){
            	UUID originalId = readUUID(dataInputStream);
            	Set<UUID> copySet = readUuidSet(dataInputStream);
            	copies.put(originalId, copySet);
            }
            ChangeSetsWithCopies changesetCopies = new ChangeSetsWithCopies(copies);

            // The common node is read only outside compatibility mode.
            HistoryGraphNode commonNode = compatibility ? null : readHistoryGraphNode(dataInputStream);
            
            return new ComponentHistoryResult(
            		descs, 
            		baselines, 
            		isReplaced,  
            		changesets, 
            		cache,
            		changesetCopies,
            		commonNode);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Writes a ComponentHistoryResult in the layout that demarshalResult reads. The graph node
     * list and the common node are always written.
     */
    void marshalResult(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        ComponentHistoryResult desc = (ComponentHistoryResult)object;
        try {
			dataOutputStream.writeInt(desc.getHistoryGraphNodes().size());
			for (HistoryGraphNode node : desc.getHistoryGraphNodes()) {
				writeHistoryGraphNode(dataOutputStream, node);
			}
			
			dataOutputStream.writeInt(desc.getBaselines().size());
			for (BaselineHandle baseline : desc.getBaselines()) {
				writeHandle(dataOutputStream, baseline);
			}
			dataOutputStream.writeBoolean(desc.isReplaced());
			// The flag goes first so the reader knows whether the two lists follow.
			dataOutputStream.writeBoolean(desc.hasChangeSetInfo());
			if (desc.hasChangeSetInfo()) {
				marshalList(dataOutputStream, desc.getChangeSets(), ReplicationMarshaller.CHANGE_SET, replicationContext);
				marshalList(dataOutputStream, desc.getVersionablePropertiesCache().getVersionableQueryRecords(), ReplicationMarshaller.VERSIONABLE_QUERY_RECORD, replicationContext);
			}
			ChangeSetsWithCopies changesetsWithCopies = desc.getChangeSetCopies();
			// A null copies object is written as a count of zero, so the reader produces an empty
			// map and never a null one.
			if (changesetsWithCopies != null){
				
				Set<UUID> originals = changesetsWithCopies.getOriginalSources();
				dataOutputStream.writeInt(originals.size());
				for (UUID orig : originals){
					writeUUID(dataOutputStream, orig);
					Set<UUID> copies = changesetsWithCopies.getCopiesOfOriginal(orig);
					writeUuidSet(dataOutputStream, copies);
				}
				
			}
			else {
				dataOutputStream.writeInt(0);
			}
			
			
			
			// The common node must come last, after the copy map.
			writeHistoryGraphNode(dataOutputStream, desc.getCommonGraphNode());
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

    /**
     * Reads an era whose id comes first in the stream, then delegates the remaining fields to the
     * overload.
     */
    private Era readEra(DataInputStream dataInputStream) throws IOException {
		UUID id = readUUID(dataInputStream);
		return readEra(dataInputStream, id);
	}

	/**
	 * Reads the previous era id, a count checked by readCount, then that many history entries in
	 * the layout of readComponentHistoryEntry.
	 */
	private Era readEra(DataInputStream dataInputStream, UUID id) throws IOException {
		UUID previous = readUUID(dataInputStream);
		int changeSetCount = readCount(dataInputStream);
		List<ChangeHistoryEntry> changeSets = new ArrayList<ChangeHistoryEntry>();
		for (int j = 0; j < changeSetCount; j++) {
			ChangeHistoryEntry che = readComponentHistoryEntry(dataInputStream);
			changeSets.add(che);
		}
		return new Era(id, previous, changeSets);
	}

	/**
	 * Writes id, previous id, entry count, then each entry. This is the reverse of readEra.
	 */
	private void writeEra(DataOutputStream dataOutputStream, Era era) throws IOException {
		writeUUID(dataOutputStream, era.getItemId());
		writeUUID(dataOutputStream, era.getPrevious());
		dataOutputStream.writeInt(era.getEntries().size());
		for (ChangeHistoryEntry che : era.getEntries()) {
			writeComponentHistoryEntry(dataOutputStream, che);
		}
	}
	
	/**
	 * Reads the ancestor hash, which writeHistoryGraphNode puts first, and passes it to the
	 * overload that reads the remaining fields.
	 */
	private HistoryGraphNode readHistoryGraphNode(DataInputStream dataInputStream) throws IOException, InternalRepositoryException {
		String ancestorHash = dataInputStream.readUTF();
		return readHistoryGraphNode(dataInputStream, ancestorHash);
	}

	private HistoryGraphNode readHistoryGraphNode(DataInputStream dataInputStream, String ancestorHash) throws IOException, InternalRepositoryException {
		UUID id = readUUID(dataInputStream);
		IChangeSetHandle csHandle = (IChangeSetHandle) readHandle(dataInputStream, IChangeSet.ITEM_TYPE);
		long rank = dataInputStream.readLong();
		// An empty hash stands for null because writeHistoryGraphNode writes an empty string in
		// place of a null ancestor hash. A hash that is really empty also comes back as null.
		if( "".equals(ancestorHash)) { //$NON-NLS-1$
			ancestorHash = null;
		}
		// Only the item id and state id of the change set handle are kept. The node is built from
		// these, not from the handle itself.
		return new HistoryGraphNode(id, csHandle.getItemId(), csHandle.getStateId(), ancestorHash, rank);
	}
	
	/**
	 * Layout: ancestor hash (empty for null), node id, change set handle, rank as a long.
	 */
	private void writeHistoryGraphNode(DataOutputStream dataOutputStream, HistoryGraphNode node) throws IOException {
		dataOutputStream.writeUTF(node.getAncestorHash() != null ? node.getAncestorHash() : ""); //$NON-NLS-1$
		writeUUID(dataOutputStream, node.getId());
		writeHandle(dataOutputStream, node.getChangeSetHandle());
		dataOutputStream.writeLong(node.getRank());
	}

	/**
	 * Layout: change set handle, creator contributor handle, creation time as epoch milliseconds.
	 */
	private ChangeHistoryEntry readComponentHistoryEntry(DataInputStream dataInputStream) throws IOException {
		ChangeHistoryEntry che = ScmFactory.eINSTANCE.createChangeHistoryEntry();
		che.setChangeSet((IChangeSetHandle) readHandle(dataInputStream, IChangeSet.ITEM_TYPE));
		che.setCreatedBy((IContributorHandle) readHandle(dataInputStream, IContributor.ITEM_TYPE));
		che.setCreationDate(readTimestamp(dataInputStream));
		return che;
	}

	private void writeComponentHistoryEntry(DataOutputStream dataOutputStream, ChangeHistoryEntry che) throws IOException {
		writeHandle(dataOutputStream, che.getChangeSet());
		writeHandle(dataOutputStream, che.getCreatedBy());
		writeTimestamp(dataOutputStream, che.getCreationDate());
	}

	/**
	 * Rebuilds the time from milliseconds. Sub-millisecond nanoseconds are not written by
	 * writeTimestamp, so they do not survive a round trip.
	 */
	private Timestamp readTimestamp(DataInputStream dataInputStream) throws IOException {
		long time = dataInputStream.readLong();
		return new Timestamp(time);
	}

	private void writeTimestamp(DataOutputStream dataOutputStream, Timestamp timeStamp) throws IOException {
		dataOutputStream.writeLong(timeStamp.getTime());
	}

	/**
	 * Writes the component id, component entry handle and basis. In compatibility mode it then
	 * writes the common era as a handle, and otherwise the common graph node as a string. Next
	 * come the two flag ints, then either era handles plus local eras, or graph node ids plus
	 * local graph nodes. The local basis and the change sets after it follow, and the known set
	 * comes last for version 3 peers.
	 */
	void marshalRequest(DataOutputStream dataOutputStream, Object object, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
        try {
            ComponentHistoryRequest desc = (ComponentHistoryRequest)object;
            writeUUID(dataOutputStream, desc.getComponentId());
            writeHandle(dataOutputStream, desc.getComponentEntryHandle());
            writeHandle(dataOutputStream, desc.getBasis());
            if (desc.isCompatibilityMode()){
            	writeHandle(dataOutputStream, desc.getCommonEra());
            }
            else {
            	dataOutputStream.writeUTF(desc.getCommonGraphNode());
            }
            dataOutputStream.writeInt(desc.getWorkspaceComparisonFlags());
            dataOutputStream.writeInt(desc.getRequestFlags());
            // The era branch writes bare handles and ERA-tagged list elements. The graph branch
            // writes STRING-tagged ids and HISTORY_GRAPH_NODE-tagged nodes.
            if (desc.isCompatibilityMode()) {
	
				writeHandles(dataOutputStream, desc.getEras());
				marshalList(dataOutputStream, desc.getLocalEras(), ReplicationMarshaller.ERA, replicationContext);
            }
            else {
            	marshalList(dataOutputStream, desc.getHistoryGraphNodes(), ReplicationMarshaller.STRING, replicationContext);
            	marshalList(dataOutputStream, desc.getLocalGraphNodes(), ReplicationMarshaller.HISTORY_GRAPH_NODE, replicationContext);
            }
            
            writeHandle(dataOutputStream, desc.getLocalBasis());
			writeHandles(dataOutputStream, desc.getChangeSetsAfterLocalBasis());
			
			// The known set is written only for version 3 peers. demarshalRequest checks the same
			// condition before reading it.
			if (hasKnownEras(replicationContext)) {
				if (desc.isCompatibilityMode()) {
					writeUuidSet(dataOutputStream, desc.getKnownEras());
				}
				else {
					writeStrings(dataOutputStream, desc.getKnownGraphNodes());
				}
			}
        } 
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

	/**
	 * Writes a count followed by each string. readStrings reads this layout.
	 */
	private void writeStrings(DataOutputStream dataOutputStream, Collection<String> strings) throws IOException {
		dataOutputStream.writeInt(strings.size());
		for (String node : strings) {
			dataOutputStream.writeUTF(node);
		}
	}
	
	/**
	 * Reads a count, checked by readCount, and then that many strings in stream order.
	 */
	private List<String> readStrings(DataInputStream dataInputStream) throws IOException {
		int size = readCount(dataInputStream);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			result.add(dataInputStream.readUTF());
		}
		return result;
	}

	/**
	 * Zero is accepted and yields empty collections. A negative count means the stream is out of
	 * step or damaged, so it is rejected before any loop runs. For example, -5 raises an
	 * IOException.
	 */
	private int readCount(DataInputStream dataInputStream) throws IOException {
		int count = dataInputStream.readInt();
		if (count < 0) {
			throw new IOException("Invalid element count: " + count); //$NON-NLS-1$
		}
		return count;
	}

    /**
     * Reads the graph-node form of a request written by marshalRequest: the common node as a
     * string, the node ids, then the local nodes. The resulting request is built with the known
     * graph nodes as a set.
     */
    Object demarshalRequest(DataInputStream dataInputStream, ReplicationMarshallingContext replicationContext) throws TeamRepositoryException {
    	try {
			final UUID componentId = readUUID(dataInputStream);
			final ComponentEntryHandle componentEntry = (ComponentEntryHandle) readHandle(dataInputStream,
					ScmFactory.eINSTANCE.createComponentEntryHandle());
			final BaselineHandle basis = (BaselineHandle) readHandle(dataInputStream, IBaseline.ITEM_TYPE);
			final String commonGraphNode = dataInputStream.readUTF();
			final int compareFlags = dataInputStream.readInt();
			final int requestFlags = dataInputStream.readInt();
			// The element types come from the tags the writer put in the list, so these casts are
			// unchecked.
			@SuppressWarnings("unchecked")
			final List<String> graphNodes = demarshalList(dataInputStream, replicationContext);
			@SuppressWarnings("unchecked")
			final List<HistoryGraphNode> distinctLocalGraphNodes = demarshalList(dataInputStream, replicationContext);
			
			final BaselineHandle localBasis = (BaselineHandle) readHandle(dataInputStream, IBaseline.ITEM_TYPE);
			final List<ChangeSetHandle> changeSetsAfterBasis = readHandles(dataInputStream, IChangeSet.ITEM_TYPE);
			Set<String> knownGraphNodes;
			// For version 3 peers the strings are copied into a HashSet, which drops duplicates.
			// Otherwise an immutable empty set is used.
			if (hasKnownEras(replicationContext)) {
				List<String> known = readStrings(dataInputStream);
				knownGraphNodes = new HashSet<String>(known.size());
				knownGraphNodes.addAll(known);
			} else {
				knownGraphNodes = Collections.emptySet();
			}
			return new ComponentHistoryRequest(componentId, componentEntry, graphNodes, basis, commonGraphNode,
					compareFlags, requestFlags, distinctLocalGraphNodes, localBasis, changeSetsAfterBasis, knownGraphNodes);
    		
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    	
        
    }
    
    /**
     * Known eras or nodes are part of the request only when the context supports replication
     * service version 3.
     */
    private boolean hasKnownEras(ReplicationMarshallingContext replicationContext) {
		return replicationContext.supportsVersion(ReplicationMarshaller.REPLICATION_SERVICE_VERSION_3);
	}

}
