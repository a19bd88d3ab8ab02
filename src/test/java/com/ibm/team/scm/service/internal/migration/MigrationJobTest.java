/*
 * Stores one random 5000-byte content and exports content through the
 * VersionedContentMigrationHandler the host holds. It then deletes every row of SCM.CONTENT
 * directly, imports the exported stream and reads the content back. Export has to come before the
 * delete. The NOT_FOUND check between them shows that the import, and not leftover data, supplies
 * the bytes compared at the end.
 */
package com.ibm.team.scm.service.internal.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Random;

import org.junit.Test;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionedContentService.ContentStatus;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HostSupport;

/** Repository tools: the content exported by the content migration handler is imported whole into an emptied content table. */
public class MigrationJobTest {

    @Test
    public void exportAndImportContent() throws Exception {
        HostSupport.signIn("ADMIN");
        IServerSideVersionedContentService vcs = HostSupport.service(IServerSideVersionedContentService.class);
        byte[] bytes = new byte[5000];
        new Random().nextBytes(bytes);
        // The hash is the SHA-256 digest of the bytes themselves, and the length passed with it is
        // 5000.
        ContentHash hash = ContentHash.valueOf(MessageDigest.getInstance("SHA-256").digest(bytes));
        vcs.storeContentNoProperties(hash, bytes.length, null, new ByteArrayInputStream(bytes));
        // Takes the handler instance the host registered under its class name, so export and
        // import run through the same part the host uses.
        VersionedContentMigrationHandler handler = (VersionedContentMigrationHandler) HostSupport.host()
                .getPart(VersionedContentMigrationHandler.class.getName());
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        handler.exportData(exported);

        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection()) {
            // Autocommit makes the delete take effect before the content status is queried.
            c.setAutoCommit(true);
            c.createStatement().executeUpdate("DELETE FROM SCM.CONTENT");
        }
        assertEquals(ContentStatus.NOT_FOUND, vcs.getContentStatusTrusted(new ContentHash[] { hash })[0].getContentStatus());
        // The import reads a fresh stream over the exported bytes, so the export buffer itself is
        // left untouched.
        handler.importData(new ByteArrayInputStream(exported.toByteArray()));
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        vcs.fetchContentTrusted(null, hash, fetched);
        assertArrayEquals(bytes, fetched.toByteArray());
    }
}
