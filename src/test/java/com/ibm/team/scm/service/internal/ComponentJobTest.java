package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/** Components: create, add to and drop from a workspace, hand to a project area, replace with a baseline. */
public class ComponentJobTest {

    @Test
    public void componentLifecycle() throws Exception {
        IContributorHandle user = HostSupport.signIn("cj-user");
        IScmService scm = HostSupport.service(IScmService.class);
        IProcessAreaHandle pa = (IProcessAreaHandle) StreamJobTest.projectArea(user).getItemHandle();
        IComponent comp = scm.createComponent("cj-comp", pa, null, null);
        IComponentHandle ch = (IComponentHandle) comp.getItemHandle();
        assertEquals("cj-comp", comp.getName());
        assertTrue(owner(scm, ch).getOwner().sameItemId(pa));
        // One owned by a contributor (a licensed job) starts private to that contributor.
        IComponent mine = HostSupport.internal(i -> i.createComponent("cj-mine", user, null, null));
        assertEquals(ReadAccessUtils.CUSTOM_PRIVATE, owner(scm, (IComponentHandle) mine.getItemHandle()).getCustomContext());

        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(i -> i.createWorkspace(user, "cj-ws", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        update(ws, IComponentOpDescriptor.FACTORY.addComponent(ch, false));
        assertEquals(1, scm.getComponentsForWorkspace(ws, null).length);
        assertTrue(scm.getComponentsForWorkspace(ws, null)[0].sameItemId(ch));
        update(ws, IComponentOpDescriptor.FACTORY.dropComponent(ch, false));
        assertEquals(0, scm.getComponentsForWorkspace(ws, null).length);

        // A project area owner takes no public scope.
        try {
            scm.setComponentOwnerAndVisibility(ch, pa, IReadScope.FACTORY.createPublicScope(), null, null);
            fail();
        } catch (TeamRepositoryException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        IProcessAreaHandle pa2 = (IProcessAreaHandle) StreamJobTest.projectArea(user).getItemHandle();
        scm.setComponentOwner(ch, pa2, null, null);
        assertTrue(owner(scm, ch).getOwner().sameItemId(pa2));
    }

    /**
     * Item permissions set for the first time on a component take effect in later transactions:
     * a new state of the owner record is saved marked enabled, a member of the read context sees
     * the permissions, and another user sees the items as inaccessible.
     */
    @Test
    public void setPermissionsFirstTime() throws Exception {
        JobFixture f = new JobFixture("cj-perm");
        IProcessAreaHandle pa = (IProcessAreaHandle) StreamJobTest.projectArea(f.admin).getItemHandle();
        HostSupport.internal(i -> i.setComponentOwner(f.comp, pa, null, null));
        PermissionContextProvider context = ScmDto2Factory.eINSTANCE.createPermissionContextProvider();
        context.setFlags(1);
        context.setReadContext(pa);
        IVersionableHandle[] items = { f.root, (IVersionableHandle) f.folder.getItemHandle() };
        ScmService scm = HostSupport.service(ScmService.class);
        UUID ownerState = owner(scm, f.comp).getStateId();
        scm.setPermissions(items, f.comp, context, null, null);

        ComponentOwner saved = owner(scm, f.comp);
        assertTrue(!saved.getStateId().equals(ownerState));
        assertTrue(VersionablePermissionsProvider.hasVersionablePermissionsEnabled(saved));
        IVersionablePermissionsReport[] reports = scm.getPermissions(items, f.comp, null);
        assertEquals(1, reports.length);
        assertTrue(reports[0].getContext().getReadContext().sameItemId(pa));
        assertEquals(Set.of(f.root.getItemId(), f.folder.getItemId()), new HashSet<UUID>(reports[0].getItemsIds()));
        HostSupport.signIn("cj-perm-other");
        try {
            reports = scm.getPermissions(items, f.comp, null);
            assertEquals(1, reports.length);
            assertTrue(reports[0].isReportOfInaccessible());
        } finally {
            HostSupport.signIn("ADMIN");
        }
    }

    /**
     * Subcomponents: the data file of a parent lists its children; delivered to a stream, the
     * stream's hierarchy shows them. The file is made by the content provider of the file-system
     * part as updateSubcomponentData makes it, and checked in here: that operation's own commit
     * looks the file up by path through the public service, whose licence check always refuses.
     */
    @Test
    public void subcomponentHierarchy() throws Exception {
        JobFixture f = new JobFixture("cj-sub");
        IComponentHandle c1 = child(f, "cj-sub-c1");
        IComponentHandle c2 = child(f, "cj-sub-c2");
        try {
            HostSupport.internal(i -> i.updateSubcomponentData(f.stream, f.comp, new IComponentHandle[] { c1 }, new IComponentHandle[] { c1 },
                    null, IScmService.DELTA_PER_INVOCATION, null, null));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        IContentProvider provider = ContentProviderRegistry.getInstance().getContentProvider();
        IVersionable data = provider.createFile(SubcomponentCommonUtils.infoFileName(), f.root, "US-ASCII", SubcomponentCommonUtils.contentType(),
                ids(c1, c2));
        ((ItemHandle) data).setItemId(SubcomponentCommonUtils.getDataFileID(f.comp));
        f.checkIn(f.ws, f.cs, data);
        deliver(f, f.cs);
        assertEquals(Set.of(c1.getItemId(), c2.getItemId()), children(f.stream, f.comp));

        IChangeSetHandle drop = f.changeSet(f.ws, "drop c2");
        f.checkIn(f.ws, drop, provider.updateContent(data, "US-ASCII", ids(c1)));
        deliver(f, drop);
        assertEquals(Set.of(c1.getItemId()), children(f.stream, f.comp));
    }

    /** A new component in the fixture's workspace and stream. */
    private static IComponentHandle child(JobFixture f, String name) throws Exception {
        IComponent c = HostSupport.internal(i -> i.createComponent(name, f.admin, null, null));
        IComponentHandle h = (IComponentHandle) c.getItemHandle();
        update(f.ws, IComponentOpDescriptor.FACTORY.addComponent(h, false));
        update(f.stream, IComponentOpDescriptor.FACTORY.addComponent(h, false));
        return h;
    }

    private static byte[] ids(IComponentHandle... components) {
        StringBuilder text = new StringBuilder();
        for (IComponentHandle c : components) {
            text.append(c.getItemId().getUuidValue()).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void deliver(JobFixture f, IChangeSetHandle cs) throws Exception {
        HostSupport.internal(i -> i.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], new IChangeSetHandle[] { cs },
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
    }

    /** The children of the parent's node among the roots of the workspace's hierarchy. */
    private static Set<UUID> children(IWorkspaceHandle ws, IComponentHandle parent) throws Exception {
        Set<UUID> result = new HashSet<UUID>();
        for (IComponentHierarchyNode root : HostSupport.service(IScmService.class).getComponentHierarchy(ws, null, null).getRoots()) {
            if (root.getComponentHandle().sameItemId(parent)) {
                for (IComponentHierarchyNode child : root.getChildren()) {
                    result.add(child.getComponentHandle().getItemId());
                }
            }
        }
        return result;
    }

    @Test
    public void replaceWithBaseline() throws Exception {
        JobFixture f = new JobFixture("replace");
        IBaselineHandle b1 = (IBaselineHandle) ((IBaseline) HostSupport.internal(scm -> scm.createBaseline(f.ws, f.comp, "b1", "",
                IScmService.DELTA_PER_INVOCATION, null, null)).getItems().get(0)).getItemHandle();
        IWorkspaceHandle ws2 = f.workspace("replace-ws2");
        f.addComponent(ws2);
        long timeBefore = HostSupport.inContext(rtc -> rtc.fetchLatest(ws2)).getTime();
        UpdateReport replaced = HostSupport.inContext(rtc -> {
            rtc.lock(List.of(ws2), Map.of(ws2, List.of(f.comp)), Map.of(ws2, List.of(f.comp)), List.of(), null, null);
            return WorkspaceUtils.replaceComponent(ws2, f.comp, (BaselineHandle) b1, true, false, false, rtc);
        });
        assertReplaced(replaced, timeBefore, f);

        // A stream's replace passes its advisors.
        update(f.stream, IComponentOpDescriptor.FACTORY.replaceComponent(f.comp, b1, false));
        assertEquals(1, HostSupport.internal(scm -> scm.changeSetsInWorkspace(f.stream, new IChangeSetHandle[] { f.cs }, null, null)).length);
    }

    /** Components of a workspace past the IN list size are locked in that workspace only. */
    @Test
    public void lockComponentsPastInListSize() throws Exception {
        JobFixture f = new JobFixture("inlist");
        IComponentHandle c2 = child(f, "inlist-c2");
        AbstractService query = (AbstractService) HostSupport.service(IScmQueryService.class);
        query.setConfigProperty("max.members.in.sql.in.operation", "2");
        try {
            Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
            HostSupport.inContext(rtc -> {
                rtc.lock(null, Map.of(f.ws, List.of(f.comp, c2)), null, List.of(), null, locked);
                return null;
            });
            assertEquals(1, locked.size());
            assertEquals(2, locked.get(f.ws).size());
        } finally {
            query.setConfigProperty("max.members.in.sql.in.operation", "1000");
        }
    }

    /** The report of a replace that brought the fixture's folder into a workspace of the given time. */
    static void assertReplaced(UpdateReport r, long timeBefore, JobFixture f) {
        assertEquals(timeBefore, r.getStateBefore());
        assertTrue(r.getUpdates().stream().anyMatch(u -> u.getItem().sameItemId(f.folder) && u.getPreviousStateId() == null));
        assertEquals(1, r.getComponentDeltas().size());
        assertEquals(IComponentDeltaReport.CHANGED, r.getComponentDeltas().get(0).getKind());
        assertEquals(1, r.getComponentStateSummariesBefore().size());
        assertEquals(ScmTransactionContext.getNextTime(r.getComponentStateSummariesBefore().get(0).getConfigurationState()),
                r.getComponentStateSummaries().get(0).getConfigurationState());
    }

    private static void update(IWorkspaceHandle ws, IComponentOpDescriptor op) throws Exception {
        HostSupport.internal(i -> i.updateComponents2(ws, null, new IComponentOpDescriptor[] { op }, false, false, IScmService.DELTA_PER_INVOCATION, null, null));
    }

    private static ComponentOwner owner(IScmService scm, IComponentHandle ch) throws Exception {
        return (ComponentOwner) HostSupport.inContext(rtc -> rtc.fetchLatest(scm.getComponentOwnerRecord((ComponentHandle) ch)));
    }
}
