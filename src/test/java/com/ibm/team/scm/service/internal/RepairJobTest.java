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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.repair.CorruptionRepairTask;

/**
 * Corruption repair: the undone changes table (on request and by the repair task) and the
 * state-to-component lookup are rebuilt from the stored change set states; the line delimiter count
 * of file states is made that of their content.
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
        IVersionable wrong = provider.createFile("wrong.txt", f.folder, "UTF-8", "text/plain", "a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
        // stored with a count that its content doesn't have, as a client that miscounted would
        ((FileItemImpl) wrong).getContent().getProperties().put("numLineDelim", "1");
        IVersionable right = provider.createFile("right.txt", f.folder, "UTF-8", "text/plain", "x\r\ny\r\n".getBytes(StandardCharsets.UTF_8));
        f.checkIn(f.ws, f.cs, wrong);
        f.checkIn(f.ws, f.cs, right);
        String wrongState = ChangeSetJobTest.after(f.cs, wrong).getStateId().getUuidValue();
        String rightState = ChangeSetJobTest.after(f.cs, right).getStateId().getUuidValue();

        String path = "/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairLineDelimiterCount";
        String[] answer = HostSupport.get(path);
        assertTrue(answer[1], answer[1].contains("Found corrupt file state " + wrongState + " stored line delim: 1 actual line delim: 3\n"));
        assertFalse(answer[1], answer[1].contains(rightState));
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        answer = HostSupport.get(path);
        assertFalse("repaired", answer[1].contains(wrongState));
    }
}
