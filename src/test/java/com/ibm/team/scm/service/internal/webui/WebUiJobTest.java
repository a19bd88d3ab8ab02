package com.ibm.team.scm.service.internal.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.impl.TeamAreaImpl;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IWebUIRedirectService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;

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

    /** Without a project area in the link, a member's personal workspace and change set open in the project area of the member's team area. */
    @Test
    public void linksOfAMember() throws Exception {
        IContributorHandle me = HostSupport.signIn("webui" + System.nanoTime());
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        IProjectArea pa = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        ((ProcessArea) pa).setName("Member Project");
        IProjectAreaHandle project = (IProjectAreaHandle) items.saveItem(pa).getItemHandle();
        TeamAreaImpl team = (TeamAreaImpl) ITeamArea.ITEM_TYPE.createItem();
        team.eSet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea(), project);
        HostSupport.addMember(team, me);
        items.saveItem(team);
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(me, "webui-ws", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        IWebUIRedirectService redirector = HostSupport.service(IWebUIRedirectService.class);
        assertEquals(REPO + "/web/projects/Member%20Project#action=com.ibm.team.scm.browseWorkspace&id=" + ws.getItemId().getUuidValue(),
                redirector.getWebUIURI(Location.itemLocation(ws, REPO)));

        IComponentHandle comp = (IComponentHandle) HostSupport.internal(scm -> scm.createComponent("webui-comp", me, null, null)).getItemHandle();
        HostSupport.internal(scm -> scm.updateComponents2(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(comp, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));
        IChangeSetHandle cs = (IChangeSetHandle) ((WorkspaceItemResult) HostSupport.inContext(rtc -> {
            rtc.lock(null, Collections.singletonMap(ws, Collections.singletonList(comp)), null, Collections.emptyList(), null, null);
            return new CreateChangeSetOperation(ws, comp, "webui", true, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc).run(null);
        })).getItem();
        String link = redirector.getWebUIURI(Location.itemLocation(cs, REPO));
        assertTrue(link, link.endsWith("/web/projects/Member%20Project#action=com.ibm.team.scm.viewChangeSet&changeSetItemId="
                + cs.getItemId().getUuidValue() + "&fromHistory=1"));
    }
}
