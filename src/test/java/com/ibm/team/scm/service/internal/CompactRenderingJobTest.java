/*
 * Asks the item URI of the fixture's change set for the compact rendering media type and checks
 * that the RDF body names the URI, the abbreviation add src and a small preview link, then fetches
 * that preview and checks its HTML.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Compact rendering: a change set link asked for in the compact rendering type is answered with its title, abbreviation and previews; its preview renders as HTML. */
public class CompactRenderingJobTest {

    @Test
    public void renderChangeSet() throws Exception {
        JobFixture f = new JobFixture("compact");
        String uri = "http://localhost:" + HostSupport.host().getPort() + "/resource/itemOid/com.ibm.team.scm.ChangeSet/" + f.cs.getItemId().getUuidValue();
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        c.setRequestProperty("Accept", "application/x-jazz-compact-rendering");
        // getContentType sends the request; the answer must come back in the media type named in
        // Accept.
        assertEquals("application/x-jazz-compact-rendering", c.getContentType());
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(body, body.contains("rdf:about=\"" + uri + "\""));
        assertTrue(body, body.contains("<jp:abbreviation>add src</jp:abbreviation>"));
        assertTrue(body, body.contains("rdf:resource=\"" + uri + "?preview=small\"/>"));

        // HostSupport.get returns the status as text in element 0 and the body in element 1.
        String[] preview = HostSupport.get("/resource/itemOid/com.ibm.team.scm.ChangeSet/" + f.cs.getItemId().getUuidValue() + "?preview=small");
        assertEquals("200", preview[0]);
        assertTrue(preview[1], preview[1].contains("add src</span></body></html>"));
    }
}
