package com.ibm.team.scm.service.internal.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IWebUIRedirectService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.internal.HostSupport;

/** Web UI links: a stream opens in its project area's web UI, a change set in the project area named by the link (on the host's public URL); a missing workspace gives an error page link. */
public class WebUiJobTest {
    private static final String REPO = "https://host:9443/ccm";

    @Test
    public void links() throws Exception {
        HostSupport.signIn("ADMIN");
        IProjectArea pa = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        ((ProcessArea) pa).setName("Web Project");
        IProcessAreaHandle area = (IProcessAreaHandle) HostSupport.service(IRepositoryItemService.class).saveItem(pa).getItemHandle();
        IWorkspaceHandle stream = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createStream(area, "webui-stream", "", null, null))
                .getWorkspace().getItemHandle();
        IWebUIRedirectService redirector = HostSupport.service(IWebUIRedirectService.class);
        assertEquals(REPO + "/web/projects/Web%20Project#action=com.ibm.team.scm.browseWorkspace&id=" + stream.getItemId().getUuidValue(),
                redirector.getWebUIURI(Location.itemLocation(stream, REPO)));

        IItemHandle cs = IChangeSet.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        String link = redirector.getWebUIURI(Location.itemLocation(cs, REPO, "projectAreaId=" + area.getItemId().getUuidValue(), null));
        assertEquals("http://127.0.0.1:" + HostSupport.host().getPort() + "/web/projects/Web%20Project#action=com.ibm.team.scm.viewChangeSet&changeSetItemId="
                + cs.getItemId().getUuidValue() + "&fromHistory=1", link);

        link = redirector.getWebUIURI(Location.itemLocation(IWorkspace.ITEM_TYPE.createItemHandle(UUID.generate(), null), REPO));
        assertTrue(link, link.startsWith(REPO + "/web#action=com.ibm.team.scm.welcome&error="));
    }
}
