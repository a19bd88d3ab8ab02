package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;

/** Verification for the repository tools: sound data passes; a versionable state whose query record is gone is reported. */
public class VerificationJobTest {

    @Test
    public void verify() throws Exception {
        JobFixture f = new JobFixture("verify");
        f.close(f.ws, f.cs);
        IRepositoryVerifier verifier = HostSupport.service(IRepositoryVerifier.class);
        IStatus sound = verifier.verify(10);
        assertTrue(sound.toString(), sound.isOK());

        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection();
                PreparedStatement ps = c.prepareStatement("DELETE FROM SCM.VERSIONABLE_QUERY WHERE STATE IN (SELECT KEY_UUID FROM REPOSITORY.ITEM_STATES WHERE ITEM_UUID = ?)")) {
            c.setAutoCommit(true);
            ps.setString(1, f.folder.getItemId().getUuidValue());
            assertEquals(1, ps.executeUpdate());
        }
        IStatus[] problems = verifier.verify(10).getChildren();
        assertEquals(1, problems.length);
        assertTrue(problems[0].getMessage(), problems[0].getMessage().contains("Folder[" + f.folder.getItemId().getUuidValue() + "]"));
    }
}
