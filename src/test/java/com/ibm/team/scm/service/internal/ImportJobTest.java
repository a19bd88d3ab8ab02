/*
 * Drives the import service as an administrator on a fresh JobFixture. Importing a change set must
 * throw LicenseNotGrantedException. Closing the fixture's open change set and creating a
 * post-import baseline must both succeed and record the values passed in.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmImportService;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;

/** Import: importing a change set stops at the licence check; closing one for its author at its time and the post-import baseline run. */
public class ImportJobTest {

    @Test
    public void closeImportedChangeSetAndBaseline() throws Exception {
        JobFixture f = new JobFixture("import");
        // The importee is signed in only to get its contributor handle; signing in ADMIN next
        // makes the calls that follow run as the administrator.
        IContributorHandle author = HostSupport.signIn("importee");
        HostSupport.signIn("ADMIN");
        IScmImportService importer = HostSupport.service(IScmImportService.class);
        try {
            importer.importChangeSet(f.ws, f.comp, "refused", ICommitParameter.FACTORY.create(null), 0L, f.admin, IScmService.DELTA_PER_INVOCATION, null);
            fail();
        } catch (LicenseNotGrantedException expected) {
        }

        // The close is given a time of 1000000 ms and the importee as author; the closed set must
        // carry that owner and that last-updated time, not the caller or the current time.
        ChangeSet cs = (ChangeSet) importer.closeChangeSet(f.ws, f.cs, 1000000L, author, IScmService.DELTA_PER_INVOCATION, null, null).getItems().get(0);
        assertFalse(cs.isActive());
        assertEquals(author.getItemId(), cs.getOwner().getItemId());
        assertEquals(new Timestamp(1000000L), cs.getLastUpdatedDate());

        // The baseline is created in the fixture workspace for the fixture component, under the
        // name given.
        Baseline b = (Baseline) importer.createPostImportBaseline(f.ws, f.comp, "imported", "after import", IScmService.DELTA_PER_INVOCATION, null, null)
                .getItems().get(0);
        assertEquals("imported", b.getName());
        assertEquals(f.comp.getItemId(), b.getComponent().getItemId());
    }
}
