/*
 * Fetches the fixture workspace through the debug REST service with deep=true and reads the
 * gzipped tar stream entry by entry, keeping only the names. The checks fix the order: the
 * workspace entry first, a component entry anywhere, and the workspace's list of components last.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;

/** Debug service: a workspace is fetched deep as a gzipped tar of it, its component entry and component, and the list of its components. */
public class DebugJobTest {

    @Test
    public void fetchWorkspaceAsTar() throws Exception {
        JobFixture f = new JobFixture("debug");
        String ws = f.ws.getItemId().getUuidValue(), comp = f.comp.getItemId().getUuidValue();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSupport.host().getPort()
                + "/service/com.ibm.team.scm.common.IScmDebugRestService/fetch/com.ibm.team.scm.Workspace/" + ws + "?deep=true").openConnection();
        assertEquals(200, c.getResponseCode());
        List<String> names = new ArrayList<String>();
        try (TarInputStream tar = new TarInputStream(new GZIPInputStream(c.getInputStream()))) {
            // getNextEntry returns null at the end of the archive, which ends the loop.
            for (TarEntry e; (e = tar.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.get(0).startsWith("workspaces/" + ws + "-"));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("components/" + comp + "-")));
        // The list of components is named after the workspace id with a .components suffix.
        assertTrue(names.toString(), names.get(names.size() - 1).matches("components/" + ws + "-.*\\.components"));
    }
}
