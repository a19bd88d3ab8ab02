package com.ibm.team.scm.service.internal.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService.ContentStatus;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HostSupport;

/** File content: stored content comes back whole, also when stored as a delta and after its base is deleted. */
public class ContentJobTest {

    static ContentHash store(IServerSideVersionedContentService vcs, byte[] bytes, ContentHash hint) throws Exception {
        ContentHash hash = ContentHash.valueOf(MessageDigest.getInstance("SHA-256").digest(bytes));
        vcs.storeContentNoProperties(hash, bytes.length, hint, new ByteArrayInputStream(bytes));
        return hash;
    }

    static byte[] fetch(IServerSideVersionedContentService vcs, ContentHash hash) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        vcs.fetchContentTrusted(null, hash, out);
        return out.toByteArray();
    }

    @Test
    public void storeFetchDeltaDelete() throws Exception {
        HostSupport.signIn("ADMIN");
        IServerSideVersionedContentService vcs = HostSupport.service(IServerSideVersionedContentService.class);
        byte[] first = new byte[8000];
        new Random(System.nanoTime()).nextBytes(first);
        byte[] second = first.clone();
        second[4000] ^= 1;
        ContentHash base = store(vcs, first, null);
        ContentHash next = store(vcs, second, base);
        assertArrayEquals(first, fetch(vcs, base));
        assertArrayEquals(second, fetch(vcs, next));
        assertEquals(second.length, vcs.getContentLengthTrusted(next));

        vcs.deleteContent(base, true);
        assertEquals(ContentStatus.DELETED, vcs.getContentStatusTrusted(new ContentHash[] { base })[0].getContentStatus());
        assertArrayEquals(second, fetch(vcs, next));

        // with read permissions on, a user who uploaded none of three hashes is denied each
        AbstractService contexts = (AbstractService) HostSupport.service(IContextManagerService.class);
        contexts.setConfigProperty("readPermissionEnabled", "true");
        try {
            TeamServiceContext.setCurrent(Host.contextFor("reader" + System.nanoTime(), Set.of("JazzUsers")));
            ContentHash other = ContentHash.valueOf(MessageDigest.getInstance("SHA-256").digest(new byte[] { 1, 2, 3 }));
            ContentStatusResponse[] denied = vcs.getContentStatus(new IVersionableHandle[3], new ContentHash[] { base, next, other });
            assertEquals(List.of(ContentStatus.PERMISSION_DENIED, ContentStatus.PERMISSION_DENIED, ContentStatus.PERMISSION_DENIED),
                    Arrays.stream(denied).map(ContentStatusResponse::getContentStatus).toList());
        } finally {
            contexts.setConfigProperty("readPermissionEnabled", "false");
            HostSupport.signIn("ADMIN");
        }

        // Over HTTP the service answers under its interface; a path it doesn't know is a bad request.
        assertEquals("400", HostSupport.get("/service/com.ibm.team.scm.common.IVersionedContentService/nonsense")[0]);
    }

    /** A delta child too large to rebuild in memory is rebuilt through a file when its base is deleted, and comes back whole. */
    @Test
    public void largeDeltaChildOutlivesItsBase() throws Exception {
        HostSupport.signIn("ADMIN");
        IServerSideVersionedContentService vcs = HostSupport.service(IServerSideVersionedContentService.class);
        VersionedContentService service = (VersionedContentService) vcs;
        String maxBuffer = service.getStringConfigProperty("vcs.compression.maxbuffer");
        service.setConfigProperty("vcs.compression.maxbuffer", "8192");
        service.configurationChanged();
        try {
            byte[] first = new byte[20000];
            new Random(System.nanoTime()).nextBytes(first);
            byte[] second = first.clone();
            second[10000] ^= 1;
            ContentHash base = store(vcs, first, null);
            ContentHash next = store(vcs, second, base);
            vcs.deleteContent(base, true);
            assertArrayEquals(second, fetch(vcs, next));
        } finally {
            service.setConfigProperty("vcs.compression.maxbuffer", maxBuffer);
            service.configurationChanged();
        }
    }
}
