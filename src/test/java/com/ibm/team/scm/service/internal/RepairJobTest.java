package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.repair.CorruptionRepairTask;

/** Corruption repair: the undone changes table is rebuilt from the stored change set states, on request and by the repair task. */
public class RepairJobTest {

    private static Set<String> sql(String statement) throws Exception {
        Set<String> rows = new HashSet<String>();
        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection();
                Statement s = c.createStatement()) {
            c.setAutoCommit(true);
            if (s.execute(statement)) {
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
        String query = "SELECT VERSIONABLE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = '" + cs + "'";
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query));
        // lose the row and record a change that was not undone
        sql("DELETE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = '" + cs + "'");
        sql("INSERT INTO SCM.UNDONE_CHANGES (CHANGE_SET, VERSIONABLE) VALUES ('" + cs + "', '" + f.folder.getItemId().getUuidValue() + "')");

        String[] answer = HostSupport.get("/service/com.ibm.team.scm.common.internal.ICorruptionRepairService/repairUndoneChangesTable");
        assertTrue(answer[1], answer[1].endsWith("Finished\n"));
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query));

        // the repair task, its repairs not yet recorded as done, restores the row lost again
        sql("DELETE FROM SCM.UNDONE_CHANGES WHERE CHANGE_SET = '" + cs + "'");
        sql("DELETE FROM REPOSITORY.REPOSITORY_PROPERTIES WHERE PROP_KEY LIKE 'com.ibm.team.scm.corruptionRepair.%'");
        Method run = CorruptionRepairTask.class.getDeclaredMethod("runTask");
        run.setAccessible(true);
        run.invoke(HostSupport.host().getPart(CorruptionRepairTask.class.getName()));
        assertEquals(Set.of(tmp.getItemId().getUuidValue()), sql(query));
    }
}
