package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmImportService;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;

/** Import: importing a change set stops at the licence check; closing one for its author at its time and the post-import baseline run. */
public class ImportJobTest {

    @Test
    public void closeImportedChangeSetAndBaseline() throws Exception {
        JobFixture f = new JobFixture("import");
        IContributorHandle author = HostSupport.signIn("importee");
        HostSupport.signIn("ADMIN");
        IScmImportService importer = HostSupport.service(IScmImportService.class);
        try {
            importer.importChangeSet(f.ws, f.comp, "refused", ICommitParameter.FACTORY.create(null), 0L, f.admin, IScmService.DELTA_PER_INVOCATION, null);
            fail();
        } catch (LicenseNotGrantedException expected) {
        }

        ChangeSet cs = (ChangeSet) importer.closeChangeSet(f.ws, f.cs, 1000000L, author, IScmService.DELTA_PER_INVOCATION, null, null).getItems().get(0);
        assertFalse(cs.isActive());
        assertEquals(author.getItemId(), cs.getOwner().getItemId());
        assertEquals(new Timestamp(1000000L), cs.getLastUpdatedDate());

        Baseline b = (Baseline) importer.createPostImportBaseline(f.ws, f.comp, "imported", "after import", IScmService.DELTA_PER_INVOCATION, null, null)
                .getItems().get(0);
        assertEquals("imported", b.getName());
        assertEquals(f.comp.getItemId(), b.getComponent().getItemId());
    }

    /**
     * Imported renames closed at times out of their order, so a rename's successor comes after an
     * unrelated rename: the consolidated changes of the folder keep both chains.
     */
    @Test
    public void consolidatedChangesOfRenamesImportedOutOfOrder() throws Exception {
        JobFixture f = new JobFixture("import-chains");
        IScmImportService importer = HostSupport.service(IScmImportService.class);
        f.close(f.ws, f.cs);
        IChangeSetHandle a = renamedAt(f, importer, "a", 3000000L), b = renamedAt(f, importer, "b", 1000000L);
        f.close(f.ws, f.rename(f.ws, "c"));
        IChangeSetHandle d = renamedAt(f, importer, "d", 2000000L);
        IConsolidatedChangesReport report = HostSupport.internal(scm -> scm.getConsolidatedChanges(new IChangeSetHandle[] { a, b, d }, null, null));
        IConsolidatedItemChanges changes = report.getReports().get(0).getChangesReport(f.folder.getItemId());
        assertFalse(changes.isSingleLineOfDescent());
        assertEquals(-1, changes.getKind());
    }

    private static IChangeSetHandle renamedAt(JobFixture f, IScmImportService importer, String name, long time) throws Exception {
        IChangeSetHandle cs = f.rename(f.ws, name);
        importer.closeChangeSet(f.ws, cs, time, f.admin, IScmService.DELTA_PER_INVOCATION, null, null);
        return cs;
    }
}
