package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

/** Streams: create in a project area, rename, describe, flows from a workspace, visibility, delete. */
public class StreamJobTest {

    @Test
    public void streamLifecycle() throws Exception {
        IContributorHandle user = HostSupport.signIn("st-user");
        IScmService scm = HostSupport.service(IScmService.class);
        IProjectArea pa = projectArea(user);
        IWorkspaceHandle stream = (IWorkspaceHandle) scm.createStream((IProcessAreaHandle) pa.getItemHandle(), "st1", "first", null, null)
                .getWorkspace().getItemHandle();
        Workspace s = fetch(stream);
        assertTrue(s.isStream());
        assertTrue(s.getOwner().sameItemId(pa));

        scm.setWorkspaceName(stream, "st1-renamed", null, null);
        scm.setWorkspaceDescription(stream, "second", null, null);
        IProjectArea pa2 = projectArea(user);
        scm.setWorkspaceOwnerAndVisibility(stream, (IProcessAreaHandle) pa2.getItemHandle(), IScmService.DEFAULT_VISIBILITY, null, null);
        s = fetch(stream);
        assertEquals("st1-renamed", s.getName());
        assertEquals("second", s.getDescription());
        assertTrue(s.getOwner().sameItemId(pa2));

        // Custom attributes that the owner's process configuration defines: each call merges into those set before.
        ProcessConfigurationElement defs = new ProcessConfigurationElement("data");
        for (String key : new String[] { "team", "tier" }) {
            defs.addChild(new ProcessConfigurationElement("extendedAttributeDefinition").setAttribute("extendedAttributeDefinitionKey", key)
                    .setAttribute("extendedAttributeDefinitionType", "String").setAttribute("extendedAttributeDefinitionMod", "true")
                    .setAttribute("extendedAttributeDefinitionInherit", "DO_NOT_CREATE"));
        }
        IProjectArea configured = (IProjectArea) pa2.getWorkingCopy();
        ((EObject) configured).eSet(ProcessPackage.eINSTANCE.getProjectArea_ConfigurationData(),
                Map.of("com.ibm.team.scm.service.extendedAttributeDefinition", (IProcessConfigurationData) defs::getChildren));
        HostSupport.service(IRepositoryItemService.class).saveItem(configured);
        scm.setWorkspaceCustomAttributes(stream, () -> Map.of("team", "blue"), null, null, null);
        scm.setWorkspaceCustomAttributes(stream, () -> Map.of("tier", "gold"), null, null, null);
        assertEquals(Map.of("team", "blue", "tier", "gold"), fetch(stream).getCustomAttributes());

        // A workspace made with the stream as its default flow accepts from and delivers to it.
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(i -> i.createWorkspace(user, "st1-ws", "", stream, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        Workspace w = fetch(ws);
        assertEquals(2, w.getFlows().size());
        for (IFlowEntry f : w.getFlows()) {
            assertTrue(((FlowEntry) f).getFlowNode().sameItemId(stream));
        }
        assertEquals(stream.getItemId(), w.getCurrentFlows().getCurrentDeliverFlow());
        // A new workspace is private; made public, it gets the public context.
        assertEquals(ReadAccessUtils.CUSTOM_PRIVATE, w.getCustomContext());
        HostSupport.internal(i -> i.setWorkspaceOwnerAndVisibility(ws, user, IReadScope.FACTORY.createPublicScope(), null, null));
        assertEquals(ReadAccessUtils.CUSTOM_PUBLIC, fetch(ws).getCustomContext());

        // The current flows must name entries of the given lists; with none given, none may be current.
        IFlowEntry[] none = new IFlowEntry[0];
        try {
            HostSupport.internal(i -> i.setWorkspaceFlows(ws, none, none, w.getCurrentFlows(), new IComponentHandle[0], new CurrentFlows[0], null, null));
            fail();
        } catch (TeamRepositoryException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        HostSupport.internal(i -> i.setWorkspaceFlows(ws, none, none, ScmFactory.eINSTANCE.createCurrentFlows(), new IComponentHandle[0], new CurrentFlows[0], null, null));
        assertEquals(0, fetch(ws).getFlows().size());

        // Two components in the stream (adding checks owners, a licensed read); one dropped through the public call, with no current state.
        IComponentHandle c1 = (IComponentHandle) scm.createComponent("st1-c1", (IProcessAreaHandle) pa2.getItemHandle(), null, null).getItemHandle();
        IComponent comp2 = scm.createComponent("st1-c2", (IProcessAreaHandle) pa2.getItemHandle(), null, null);
        IComponentHandle c2 = (IComponentHandle) comp2.getItemHandle();
        HostSupport.internal(i -> i.updateComponents2(stream, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(c1, false),
                IComponentOpDescriptor.FACTORY.addComponent(c2, false) }, false, false, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(2, scm.getComponentsForWorkspace(stream, null).length);
        scm.updateComponents2(stream, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.dropComponent(c1, false) }, false, false, null, null, null);
        assertEquals(1, scm.getComponentsForWorkspace(stream, null).length);
        assertTrue(scm.getComponentsForWorkspace(stream, null)[0].sameItemId(c2));

        // A change set made in the stream (a licensed job) with two new folders stays in the stream.
        ICommitParameter parm = ICommitParameter.FACTORY.create(null);
        for (String name : new String[] { "a", "b" }) {
            IFolder folder = (IFolder) IFolder.ITEM_TYPE.createItem();
            folder.setName(name);
            folder.setParent(comp2.getRootFolder());
            parm.addItemToSave(folder);
        }
        IChangeSetHandle cs = HostSupport.internal(i -> i.createChangeSetForStream(stream, c2, "in the stream", parm, null, null));
        assertEquals(2, ((IChangeSet) HostSupport.inContext(rtc -> rtc.fetchLatest(cs))).changes().size());
        assertEquals(1, scm.changeSetsInWorkspace(stream, new IChangeSetHandle[] { cs }, null, null).length);

        scm.deleteWorkspace(stream, null, null);
        try {
            fetch(stream);
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    /** A project area with the given members, who may then run the operations advised in it. */
    static IProjectArea projectArea(IContributorHandle... members) throws Exception {
        ProcessArea pa = (ProcessArea) IProjectArea.ITEM_TYPE.createItem();
        for (IContributorHandle m : members) {
            HostSupport.addMember(pa, m);
        }
        return HostSupport.service(IRepositoryItemService.class).saveItem((IProjectArea) pa);
    }

    private static Workspace fetch(IWorkspaceHandle h) throws Exception {
        return HostSupport.inContext(rtc -> rtc.fetchLatest(h));
    }
}
