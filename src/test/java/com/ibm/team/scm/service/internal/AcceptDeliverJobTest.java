package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.service.ProcessServerService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.scm.common.DiscardNotInHistoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.process.ChangeHistoryModificationDelta;
import com.ibm.team.scm.service.internal.process.advisors.ProtectVersionableAdvisor;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/**
 * Deliver a change set to a stream (closing it), accept it into another workspace, discard it there
 * (not twice), replace it there with the stream's; a protected folder is not delivered; a member
 * delivers from one stream to another through the public service.
 */
public class AcceptDeliverJobTest {

    @Test
    public void deliverAcceptDiscard() throws Exception {
        JobFixture f = new JobFixture("deliver");
        IChangeSetHandle[] cs = { f.cs };
        HostSupport.internal(scm -> scm.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], cs,
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(1, inWorkspace(f.stream, cs));
        IChangeSet delivered = (IChangeSet) HostSupport.inContext(rtc -> rtc.fetchLatest(f.cs));
        assertFalse("the deliver closes the change set", delivered.isActive());

        IWorkspaceHandle ws2 = f.workspace("deliver-ws2");
        f.addComponent(ws2);
        assertEquals(0, inWorkspace(ws2, cs));
        WorkspaceUpdateReportResult accepted = HostSupport.internal(scm -> scm.accept(ws2, 0, cs, null, IScmService.DELTA_PER_INVOCATION, null, null));
        List<IItemUpdateReport> updates = accepted.getReport().getUpdatesForComponent(f.comp);
        assertEquals(1, inWorkspace(ws2, cs));
        assertEquals(1, updates.size());
        assertEquals(f.folder.getItemId(), updates.get(0).item().getItemId());
        assertNull(updates.get(0).getPreviousState());

        WorkspaceUpdateReportResult discarded = HostSupport.internal(scm -> scm.discardChangeSets(ws2, false, cs, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(0, inWorkspace(ws2, cs));
        assertNull(discarded.getReport().getUpdatesForComponent(f.comp).get(0).getNewCurrentState());
        assertEquals(1, inWorkspace(f.stream, cs));
        try {
            HostSupport.internal(scm -> scm.discardChangeSets(ws2, false, cs, IScmService.DELTA_PER_INVOCATION, null, null));
            fail();
        } catch (DiscardNotInHistoryException expected) {
        }

        // Replacing its component with the stream's entry brings the change set back, and reports it.
        long timeBefore = HostSupport.inContext(rtc -> rtc.fetchLatest(ws2)).getTime();
        UpdateReport replaced = HostSupport.inContext(rtc -> {
            rtc.lock(List.of(ws2), Map.of(ws2, List.of(f.comp), f.stream, List.of(f.comp)), Map.of(ws2, List.of(f.comp)), List.of(), null, null);
            return WorkspaceUtils.replaceComponent(ws2, f.comp, (WorkspaceHandle) f.stream, true, false, false, false, rtc);
        });
        assertEquals(1, inWorkspace(ws2, cs));
        ComponentJobTest.assertReplaced(replaced, timeBefore, f);
    }

    /** The protect-versionable advisor, configured to protect a folder, refuses a delivery that changes it, and lets one that doesn't through. */
    @Test
    public void protectedFolderIsNotDelivered() throws Exception {
        JobFixture f = new JobFixture("protect");
        String src = f.folder.getItemId().getUuidValue();
        IChangeSetHandle[] lib = { f.addFolder(f.ws, "lib") };
        ProcessConfigurationElement protect = new ProcessConfigurationElement("protect")
                .addChild(new ProcessConfigurationElement("items").setAttribute("versionableId", src));
        ((ProcessServerService) HostSupport.service(IProcessServerService.class)).addAdvisor(listedOperation(ProtectVersionableAdvisor.class),
                (IOperationAdvisor) HostSupport.host().getPart(ProtectVersionableAdvisor.class.getName()), protect);
        IChangeSetHandle[] cs = { f.cs };
        try {
            HostSupport.internal(scm -> scm.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], cs,
                    IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
            fail();
        } catch (TeamRepositoryException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("ProtectVersionableAdvisor"));
        }
        assertEquals(0, inWorkspace(f.stream, cs));
        HostSupport.internal(scm -> scm.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], lib,
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(1, inWorkspace(f.stream, lib));
    }

    /** In allow mode the advisor refuses a change to a component that its configuration does not name. */
    @Test
    public void allowModeRefusesChangeInUnlistedComponent() throws Exception {
        JobFixture f = new JobFixture("allow");
        f.close(f.ws, f.cs);
        IWorkspaceHandle ws2 = f.workspace("allow-ws2");
        f.addComponent(ws2);
        UpdateReport report = (UpdateReport) HostSupport.internal(scm -> scm.accept(ws2, 0, new IChangeSetHandle[] { f.cs }, null, IScmService.DELTA_PER_INVOCATION, null, null)).getReport();
        ProcessConfigurationElement allow = new ProcessConfigurationElement("protect").setAttribute("allowMatching", "true")
                .addChild(new ProcessConfigurationElement("items").setAttribute("compId", UUID.generate().getUuidValue())
                        .setAttribute("versionableId", f.folder.getItemId().getUuidValue()));
        // under an operation id of its own, so that no other job meets this configuration
        String operationId = "allowModeRefusesChangeInUnlistedComponent";
        ProcessServerService process = (ProcessServerService) HostSupport.service(IProcessServerService.class);
        process.addAdvisor(operationId, (IOperationAdvisor) HostSupport.host().getPart(ProtectVersionableAdvisor.class.getName()), allow);
        ProcessArea area = (ProcessArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(area, f.admin);
        Object data = new ScmDeltaSource(null, List.of(new ChangeHistoryModificationDelta(ws2, f.ws, report)), List.of(operationId));
        AdvisableOperation op = new AdvisableOperation(operationId, data) {
            public IProcessArea getProcessArea() {
                return area;
            }

            public IContributorHandle getContributor() {
                return f.admin;
            }

            public void execute(IProgressMonitor monitor) {
            }
        };
        IReportInfo[] infos = HostSupport.inContext(rtc -> process.getServerProcess(area).advise(op).getInfos());
        assertEquals(1, infos.length);
        assertEquals("com.ibm.team.scm.service.ProtectVersionableAdvisor", infos[0].getIdentifier());
    }

    /**
     * A member delivers two change sets from one stream of the area to another through the public
     * service; a public deliver from someone else's workspace is still refused by the licence.
     */
    @Test
    public void memberDeliversStreamToStream() throws Exception {
        JobFixture f = new JobFixture("s2s");
        IChangeSetHandle[] cs = { f.cs, f.addFolder(f.ws, "lib") };
        HostSupport.internal(scm -> scm.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], cs,
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
        IProcessAreaHandle area = (IProcessAreaHandle) ((IWorkspace) HostSupport.inContext(rtc -> rtc.fetchLatest(f.stream))).getOwner();
        IWorkspaceHandle stream2 = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createStream(area, "s2s-stream2", "", null, null))
                .getWorkspace().getItemHandle();
        f.addComponent(stream2);
        ScmService scm = HostSupport.service(ScmService.class);
        scm.deliverCombined(f.stream, null, stream2, new IBaselineHandle[0], cs,
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null);
        assertEquals(2, inWorkspace(stream2, cs));

        HostSupport.signIn("s2s-other");
        try {
            scm.deliverCombined(f.ws, null, stream2, new IBaselineHandle[0], cs,
                    IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null);
            fail();
        } catch (LicenseNotGrantedException expected) {
        } finally {
            HostSupport.signIn("ADMIN");
        }
    }

    /** The operation that the plug-in's list of its services names for the advisor. */
    private static String listedOperation(Class<?> advisor) throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(Host.SERVICES_LIST)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("advisor") && words[1].equals(advisor.getName())) {
                    return words[2];
                }
            }
        }
        throw new AssertionError("not listed: " + advisor);
    }

    private static int inWorkspace(IWorkspaceHandle w, IChangeSetHandle[] cs) throws Exception {
        return HostSupport.internal(scm -> scm.changeSetsInWorkspace(w, cs, null, null)).length;
    }
}
