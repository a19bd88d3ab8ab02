package com.ibm.team.scm.service.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.service.internal.HostSupport;

/** Feeds: creating a stream makes a change event that its history feed shows, linked by its absolute URI; only streams have that feed, an unknown one an empty one; a user's feed, not found for an unknown user. */
public class FeedJobTest {

    @Test
    public void streamHistory() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IProjectArea area = HostSupport.service(IRepositoryItemService.class).saveItem((IProjectArea) IProjectArea.ITEM_TYPE.createItem());
        String name = "fs" + System.nanoTime();
        String stream = HostSupport.internal(scm -> scm.createStream((IProcessAreaHandle) area.getItemHandle(), name, "", null, null))
                .getWorkspace().getItemId().getUuidValue();
        String[] feed = HostSupport.get("/feed/streamHistory?itemId=" + stream);
        assertEquals("200", feed[0]);
        assertTrue("the host's own title", feed[1].contains("\"title\":\"streamHistory\""));
        assertTrue(feed[1], feed[1].contains("\"title\":\"ADMIN created the stream " + name + "\""));
        assertTrue(feed[1], feed[1].contains("\"link\":{\"uri\":\"http://127.0.0.1:" + HostSupport.host().getPort()
                + "/resource/itemOid/com.ibm.team.scm.Workspace/" + stream + "\"}"));
        feed = HostSupport.get("/feed/streamHistory?itemId=" + UUID.generate().getUuidValue());
        assertEquals("200", feed[0]);
        assertTrue(feed[1], feed[1].contains("\"entries\":[]"));

        String workspace = HostSupport.internal(scm -> scm.createWorkspace(admin, name, "", null, null, null, null, null, null))
                .getWorkspace().getItemId().getUuidValue();
        feed = HostSupport.get("/feed/streamHistory?itemId=" + workspace);
        assertEquals("400", feed[0]);
        assertTrue(feed[1], feed[1].contains("not stream"));

        // a user's feed (of broken and transferred locks); an unknown user's is not found
        feed = HostSupport.get("/feed/userHistory?user=ADMIN");
        assertEquals("200", feed[0]);
        assertTrue(feed[1], feed[1].contains("\"title\":\"userHistory\""));
        assertEquals("404", HostSupport.get("/feed/userHistory?user=nobody" + name)[0]);
    }
}
