package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.filesystem.common.internal.impl.FileItemImpl;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.repair.CorruptionRepairTask;

/**
 * Corruption repair: the undone changes table (on request and by the repair task) and the
 * state-to-component lookup are rebuilt from the stored change set states; the line delimiter count
 * of file states is made that of their content, and the kinds of merges those of their states; the
 * states rewritten are fetched again from their rows.
 */
public class RepairJobTest {

    /** Runs the statement with the values as its parameters; the first column of its rows. */
    private static Set<String> sql(String statement, Object... values) throws Exception {
        Set<String> rows = new HashSet<String>();
        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection();
                PreparedStatement s = c.prepareStatement(statement)) {
            c.setAutoCommit(true);
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            if (s.execute()) {
                for (ResultSet rs = s.getResultSet(); rs.next();) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    @Test
    public void repairUndoneChanges() throws Exception {
        JobFixture f = new JobFixture("repair");
        IFolder tmp = (IFolder) IFolder.ITEM_TYPE.createItem();
        tmp.setName("tmp");
        tmp.setParent(f.folder.getParent());
        f.checkIn(f.ws, f.cs, tmp);
        ICommitParameter undo = ICommitParameter.FACTORY.create(f.cs);
        undo.addItemToUndo(tmp);
        HostSupport.inContext(rtc -> {
            ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, f.ws, null, true, new IChangeSetHandle[] { f.cs });
            return new CommitOperation(f.ws, new ICommitParameter[] { undo }, rtc).run(null);
        });
        String cs = f.cs.getItemId().getUuidValue();
        String query = "SELECT VERSIONABLE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = ?";
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query, cs));
        // lose the row and record a change that was not undone
        sql("DELETE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = ?", cs);
        sql("INSERT INTO SCM.UNDONE_CHANGES (CHANGE_SET, VERSIONABLE) VALUES (?, ?)", cs, f.folder.getItemId().getUuidValue());

        String[] answer = HostSupport.get("/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairUndoneChangesTable");
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query, cs));

        // the repair task, its repairs not yet recorded as done, restores the row lost again
        sql("DELETE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = ?", cs);
        sql("DELETE FROM REPOSITORY.REPOSITORY_PROPERTIES WHERE PROP_KEY LIKE ?", "com.ibm.team.scm.corruptionRepair.%");
        Method run = CorruptionRepairTask.class.getDeclaredMethod("runTask");
        run.setAccessible(true);
        run.invoke(HostSupport.host().getPart(CorruptionRepairTask.class.getName()));
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query, cs));

        // The state-to-component lookup rows of the component, lost, come back from the change sets.
        String component = f.comp.getItemId().getUuidValue();
        String lookup = "SELECT STATE FROM SCM.STATE_COMPONENT_LOOKUP WHERE COMPONENT = ?";
        Set<String> states = sql(lookup, component);
        sql("DELETE FROM SCM.STATE_COMPONENT_LOOKUP WHERE COMPONENT = ?", component);
        answer = HostSupport.get("/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairStateComponentLookup");
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        assertEquals(states, sql(lookup, component));
    }

    @Test
    public void repairLineDelimiterCount() throws Exception {
        JobFixture f = new JobFixture("repair-delim");
        IContentProvider provider = ContentProviderRegistry.getInstance().getContentProvider();
        // content, the count stored (as a client that miscounted would store it), the count it has
        String[][] wrong = { { "a\nb\nc\n", "1", "3" }, { "d\n", "0", "1" }, { "\n\n\n\n", "9", "4" } };
        IVersionableHandle[] states = new IVersionableHandle[wrong.length];
        for (int i = 0; i < wrong.length; i++) {
            IVersionable file = provider.createFile("wrong" + i + ".txt", f.folder, "UTF-8", "text/plain", wrong[i][0].getBytes(StandardCharsets.UTF_8));
            ((FileItemImpl) file).getContent().getProperties().put("numLineDelim", wrong[i][1]);
            f.checkIn(f.ws, f.cs, file);
            states[i] = ChangeSetJobTest.after(f.cs, file);
        }
        IVersionable right = provider.createFile("right.txt", f.folder, "UTF-8", "text/plain", "x\r\ny\r\n".getBytes(StandardCharsets.UTF_8));
        f.checkIn(f.ws, f.cs, right);
        String rightState = ChangeSetJobTest.after(f.cs, right).getStateId().getUuidValue();

        String path = "/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairLineDelimiterCount";
        String[] answer = HostSupport.get(path);
        for (int i = 0; i < wrong.length; i++) {
            assertTrue(answer[1], answer[1].contains("Found corrupt file state " + states[i].getStateId().getUuidValue() + " stored line delim: "
                    + wrong[i][1] + " actual line delim: " + wrong[i][2] + "\n"));
        }
        assertFalse(answer[1], answer[1].contains(rightState));
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        // the states, read again from their rows, have the right counts
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        for (int i = 0; i < wrong.length; i++) {
            FileItemImpl state = (FileItemImpl) items.fetchStates2(new IItemHandle[] { states[i] }, null)[0];
            assertEquals(wrong[i][2], state.getContent().getProperties().get("numLineDelim"));
        }
        answer = HostSupport.get(path);
        for (IVersionableHandle state : states) {
            assertFalse("repaired", answer[1].contains(state.getStateId().getUuidValue()));
        }
    }

    /** Merges of the change set's folder change with its own after state, stored as a content change (2). */
    @Test
    public void repairMergeStateKind() throws Exception {
        JobFixture f = new JobFixture("repair-merge");
        // the host's repair task repeats this repair until it is recorded as done: wait for that, lest it repair the change set before the request
        for (int i = 0; i < 300 && sql("SELECT PROP_KEY FROM REPOSITORY.REPOSITORY_PROPERTIES WHERE PROP_KEY = ?",
                "com.ibm.team.scm.corruptionRepair.changesetKindRepair").isEmpty(); i++) {
            Thread.sleep(100);
        }
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        String cs = f.cs.getItemId().getUuidValue();
        String[] saved = new String[2];
        for (int i = 0; i < saved.length; i++) {
            ChangeSet stored = (ChangeSet) items.fetchItem(f.cs, null);
            ChangeSet copy = (ChangeSet) stored.getWorkingCopy();
            copy.setWorkingCopyPredecessor(stored.getStateId());
            Change change = copy.getChanges().get(0);
            if (change.getMerges().isEmpty()) {
                // stored wrong, as an old version that took every merge for a content change would
                MergeState merge = ScmFactory.eINSTANCE.createMergeState();
                merge.setState(change.getAfter());
                merge.setKind(2);
                change.getMerges().add(merge);
            }
            saved[i] = items.saveItem(copy).getStateId().getUuidValue();
        }

        String path = "/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairMergeStateKind";
        String[] answer = HostSupport.get(path);
        for (String state : saved) {
            assertTrue(answer[1], answer[1].contains(" in " + cs + ":" + state + " kind: 2 but should be 0\n"));
        }
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        // the current state and the earlier one, read again from their rows, have the right kind
        ChangeSet current = (ChangeSet) items.fetchItem(f.cs, null);
        assertEquals(0, current.getChanges().get(0).getMerges().get(0).getKind());
        ChangeSet earlier = (ChangeSet) items.fetchState((IAuditableHandle) IChangeSet.ITEM_TYPE.createItemHandle(f.cs.getItemId(), UUID.valueOf(saved[0])), null);
        assertEquals(0, earlier.getChanges().get(0).getMerges().get(0).getKind());
        answer = HostSupport.get(path);
        assertFalse(answer[1], answer[1].contains(cs));
    }
}
