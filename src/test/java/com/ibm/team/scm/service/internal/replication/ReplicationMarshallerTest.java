/*
 * Round-trips replication messages through ReplicationMarshaller. Each object is written to bytes
 * under a numeric message type with a shared marshalling context, read back from a stream, and
 * compared field by field. The tests cover workspace description requests and results, change
 * history requests, version identifiers and exceptions. They also cover rejection of unknown types
 * on both the writing and the reading side. JUnit makes a new test object for each test method, so
 * a client configuration set on the context in one test applies only to the round trips in that
 * test.
 */
package com.ibm.team.scm.service.internal.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;

/** What one server writes for a replication peer, the peer reads back as the same objects. */
public class ReplicationMarshallerTest {
    /**
     * Both directions of every round trip are handed this same context instance.
     */
    private final ReplicationMarshallingContext context = new ReplicationMarshallingContext(6, "http://peer/");

    /**
     * Only the writer is given the type, so the reader must work out the kind of object from the
     * bytes alone. Each test's cast then checks that the reader produced the class that was
     * written.
     */
    private Object roundTrip(int type, Object object) throws TeamRepositoryException {
        ReplicationMarshaller m = ReplicationMarshaller.getMarshaller();
        return m.demarshalInputStreamToObject(new ByteArrayInputStream(m.marshalObjectToBytes(type, object, context)), context);
    }

    @Test
    public void workspaceDescriptionRequestWithItsFilterRoundTrips() throws Exception {
        UUID ws = UUID.generate();
        Set<UUID> local = Set.of(UUID.generate(), UUID.generate());
        Set<UUID> filtered = Set.of(UUID.generate());
        // The request carries a workspace handle, the ids of the local components and an inclusion
        // filter. The workspace id, both id sets and the inclusion flag must all come back equal.
        WorkspaceDescriptionRequest read = (WorkspaceDescriptionRequest) roundTrip(ReplicationMarshaller.WORKSPACE_DESCRIPTION_REQUEST,
                new WorkspaceDescriptionRequest((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(ws, null), local,
                        new ComponentFilter(filtered, true)));
        assertEquals(ws, read.getWorkspaceHandle().getItemId());
        assertEquals(local, read.getLocalComponents());
        assertEquals(filtered, read.getFilter().getComponentIds());
        assertTrue(read.getFilter().isInclusion());
    }

    @Test
    public void workspaceDescriptionResultKeepsHistoryAndConflicts() throws Exception {
        // Separate ids for the component, the basis baseline, the change set, the conflicting
        // versionable and the merge state, so a field swapped in transit cannot go unnoticed.
        UUID comp = UUID.generate(), basis = UUID.generate(), cs = UUID.generate(), file = UUID.generate(), merge = UUID.generate();
        Conflict conflict = ScmFactory.eINSTANCE.createConflict();
        conflict.setVersionable((IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(file, null));
        conflict.setMergeStateId(merge);
        conflict.setIncidental(true);
        // These values map to the getters checked further down: node-2 to the graph node, 5 to the
        // index, 44 to the date, basis to the basis id, 3 to the basis count, basis-node to the
        // basis hash and 6 to the basis rank. The entry carries one conflict.
        HistoricBasisEntry entry = new HistoricBasisEntry(UUID.generate(), comp, "node-2", OperationKind.ACCEPT_COMBINED, 5,
                UUID.generate(), 44L, basis, 3, "basis-node", 6, List.of(conflict));
        ComponentEntryHandle ce = ScmFactory.eINSTANCE.createComponentEntryHandle();
        ce.setItemId(UUID.generate());
        // The description for comp holds a component entry, the basis baseline, one change set
        // after the basis, two history graph nodes and the one historic entry.
        WorkspaceComponentDescription desc = new WorkspaceComponentDescription(comp, ce,
                (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(basis, null),
                List.of((ChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(cs, null)), List.of("node-1", "node-2"), List.of(entry));
        // a peer at the 6.0 level answers
        context.setClientConfiguration("com.ibm.team.rtc=6.0");
        // The client configuration is set before marshalling, so both the write and the read see
        // it. The result maps comp to its description and carries time 99.
        WorkspaceDescriptionResult read = (WorkspaceDescriptionResult) roundTrip(ReplicationMarshaller.WORKSPACE_DESCRIPTION_RESULT,
                new WorkspaceDescriptionResult((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.generate(), null), 99L, Map.of(comp, desc)));
        assertEquals(99L, read.getTime());
        assertEquals(basis, read.getBasisForComponent(comp).getItemId());
        assertEquals(ce.getItemId(), read.getComponentEntry(comp).getItemId());
        assertEquals(cs, read.getChangeSetsAfterBasis(comp).get(0).getItemId());
        assertEquals(List.of("node-1", "node-2"), read.getRecentHistoryGraphNodes(comp));
        HistoricBasisEntry e = read.getRecentHistoricEntries(comp).get(0);
        // The fields are compared as one list, so a mismatch shows every value at once. List.of
        // boxes 5L, 3L and 6L as Long, and Long never equals Integer, so the index, count and rank
        // getters must return long values for this to pass.
        assertEquals(List.of(OperationKind.ACCEPT_COMBINED, "node-2", 5L, 44L, basis, 3L, "basis-node", 6L),
                List.of(e.getOperation(), e.getGraphNodeId(), e.getIndex(), e.getDate(), e.getBasisId(), e.getBasisCount(), e.getBasisHash(), e.getBasisRank()));
        // The conflict must keep its versionable id, its merge state id and the incidental flag.
        Conflict c = e.getConflicts().get(0);
        assertEquals(file, c.getVersionable().getItemId());
        assertEquals(merge, c.getMergeStateId());
        assertTrue(c.isIncidental());
    }

    @Test
    public void changeHistoryRequestKeepsItsHistorySource() throws Exception {
        // History providers come in two shapes here: one set by a workspace-component pair and one
        // set by a graph node id. Each round trip must keep whichever field was set.
        IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        WorkspaceComponentPair pair = ScmDtoFactory.eINSTANCE.createWorkspaceComponentPair();
        pair.setWorkspace(ws);
        pair.setComponent(comp);
        HistoryProvider provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
        provider.setWorkspaceComponentPair(pair);
        // The provider made by the DTO factory is cast to ServiceHistoryProvider, so the test only
        // runs if that object implements both types.
        HistoryProvider read = ((ChangeHistoryRequest) roundTrip(ReplicationMarshaller.CHANGE_HISTORY_REQUEST,
                new ChangeHistoryRequest((ServiceHistoryProvider) provider))).getHistoryProvider();
        assertEquals(ws.getItemId(), read.getWorkspaceComponentPair().getWorkspace().getItemId());
        assertEquals(comp.getItemId(), read.getWorkspaceComponentPair().getComponent().getItemId());

        provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
        provider.setGraphNodeId("node-1");
        read = ((ChangeHistoryRequest) roundTrip(ReplicationMarshaller.CHANGE_HISTORY_REQUEST,
                new ChangeHistoryRequest((ServiceHistoryProvider) provider))).getHistoryProvider();
        // The second provider sets only the graph node id, which must come back as node-1.
        assertEquals("node-1", read.getGraphNodeId());
    }

    @Test
    public void versionIdentifierRoundTrips() throws Exception {
        UUID item = UUID.generate(), state = UUID.generate(), repo = UUID.generate();
        // The version identifier is built from the short id 12 and a repository id, and is wrapped
        // with the item and state ids.
        VersionableIdentifierWrapper read = (VersionableIdentifierWrapper) roundTrip(ReplicationMarshaller.VERSION_IDENTIFIER,
                new VersionableIdentifierWrapper(item, state, VersionableIdentifierUtil.createVersionIdentifier("12", repo)));
        assertEquals(item, read.getItemId());
        assertEquals(state, read.getStateId());
        assertEquals("12", read.getIdentifier().getShortVersionId());
        // The repository id is read back out of the identifier itself.
        assertEquals(repo, VersionableIdentifierUtil.getRepositoryId(read.getIdentifier()));
    }

    @Test
    public void exceptionTravelsWithItsData() throws Exception {
        // An exception carrying both a message and data.
        TeamRepositoryException sent = new TeamRepositoryException("boom");
        sent.setData("detail");
        try {
            // Reading an EXCEPTION message throws the exception instead of returning it, so
            // reaching fail means it was returned as an ordinary object.
            roundTrip(ReplicationMarshaller.EXCEPTION, sent);
            fail();
        } catch (TeamRepositoryException read) {
            assertEquals("boom", read.getMessage());
            assertEquals("detail", read.getData());
        }
    }

    @Test
    public void unknownObjectTypesAreRejected() throws Exception {
        try {
            // The writing side rejects an unknown type with an unchecked IllegalArgumentException.
            ReplicationMarshaller.getMarshaller().marshalObjectToBytes(99, "x", context);
            fail();
        } catch (IllegalArgumentException expected) {
            // nothing writes type 99
        }
        try {
            // The reading side reports an unknown type as a checked TeamRepositoryException
            // instead.
            ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(new ByteArrayInputStream(new byte[] { 0, 0, 0, 99 }), context);
            fail();
        } catch (TeamRepositoryException expected) {
            // a peer sent an unknown type
        }
        try {
            // A single marshaller is called directly with an explicit type, bypassing the type
            // lookup used by getMarshaller.
            new WorkspaceDescriptionRequestMarshaller().demarshalInputStreamToObject(new ByteArrayInputStream(new byte[8]), 12, context);
            fail();
        } catch (TeamRepositoryException expected) {
            // a type that marshaller does not handle
        }
    }
}
