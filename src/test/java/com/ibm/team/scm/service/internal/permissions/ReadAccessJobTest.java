package com.ibm.team.scm.service.internal.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.impl.AccessGroupImpl;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.memory.MemoryContributorService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/** Read access: a private workspace is found by its owner but not by another user who is no administrator. */
public class ReadAccessJobTest {

    static void signInAsUser(String userId) throws Exception {
        MemoryContributorService contributors = (MemoryContributorService) HostSupport.service(IInternalContributorService.class);
        TeamServiceContext.setCurrent(new TeamServiceContext(userId, contributors.contributorFor(userId),
                contributors.fetchContributorRecordItemIdByUserId(userId), Set.of("JazzUsers")));
    }

    static int found(String name) throws Exception {
        IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
        criteria.setExactName(name);
        return HostSupport.service(IScmQueryService.class).findWorkspaces(criteria, 10, null).getItemHandles().size();
    }

    @Test
    public void privateWorkspaceIsHiddenFromOthers() throws Exception {
        String owner = "owner" + System.nanoTime();
        String name = "pws" + System.nanoTime();
        IContributorHandle ownerHandle = HostSupport.signIn(owner);
        HostSupport.internal(scm -> scm.createWorkspace(ownerHandle, name, "", null, null, null, null, null, null));
        AbstractService contexts = (AbstractService) HostSupport.service(IContextManagerService.class);
        contexts.setConfigProperty("readPermissionEnabled", "true");
        try {
            signInAsUser(owner);
            assertEquals(1, found(name));
            signInAsUser("other" + System.nanoTime());
            assertEquals(0, found(name));
        } finally {
            contexts.setConfigProperty("readPermissionEnabled", "false");
        }
    }

    /** A refresh filtered to two components reports the one the user may not read as unreachable, with no component info for it. */
    @Test
    public void filteredRefreshLeavesOutUnreadableComponent() throws Exception {
        String readerId = "reader" + System.nanoTime();
        IContributorHandle reader = HostSupport.signIn(readerId);
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(reader, "filtered", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        IComponentHandle readable = (IComponentHandle) HostSupport.internal(scm -> scm.createComponent("mine", reader, null, null)).getItemHandle();
        IComponentHandle unreadable = (IComponentHandle) HostSupport.internal(scm -> scm.createComponent("theirs", admin, null, null)).getItemHandle();
        for (IComponentHandle c : List.of(readable, unreadable)) {
            HostSupport.internal(scm -> scm.updateComponents2(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(c, false) },
                    false, false, IScmService.DELTA_PER_INVOCATION, null, null));
        }
        AbstractService contexts = (AbstractService) HostSupport.service(IContextManagerService.class);
        contexts.setConfigProperty("readPermissionEnabled", "true");
        try {
            signInAsUser(readerId);
            WorkspaceRefreshResult r = HostSupport.inContext(rtc -> WorkspaceUtils.refresh(ws, null, List.of(readable, unreadable), false, rtc));
            assertEquals(1, r.getNewUnreachableComponents().size());
            assertTrue(((IComponentHandle) r.getNewUnreachableComponents().get(0)).sameItemId(unreadable));
            assertEquals(1, r.getComponents().size());
            assertTrue(r.getComponents().get(0).getComponent().sameItemId(readable));
        } finally {
            contexts.setConfigProperty("readPermissionEnabled", "false");
        }
    }

    /** A stream may be scoped to a stored access group, and is then found through that group's scope; the group is listed by its name. */
    @Test
    public void accessGroupScopedStreamIsFoundThroughItsGroup() throws Exception {
        IContributorHandle user = HostSupport.signIn("ag" + System.nanoTime());
        IProjectArea pa = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(pa, user);
        IProcessAreaHandle area = (IProcessAreaHandle) HostSupport.service(IRepositoryItemService.class).saveItem(pa).getItemHandle();
        AccessGroupImpl group = (AccessGroupImpl) IAccessGroup.ITEM_TYPE.createItem();
        group.setName("Builders" + System.nanoTime());
        group.setGroupContextId(UUID.generate());
        HostSupport.service(IRepositoryItemService.class).saveItem(group);
        IWorkspaceHandle stream = (IWorkspaceHandle) HostSupport.service(IScmService.class).createStream(area, "agstream", "", null, null)
                .getWorkspace().getItemHandle();
        AccessGroupScope scope = (AccessGroupScope) IReadScope.FACTORY.createAccessGroupScope();
        scope.setAccessGroupId(group.getGroupContextId());
        HostSupport.service(IScmService.class).setWorkspaceOwnerAndVisibility(stream, area, scope, null, null);

        IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
        criteria.getFilterByReadScopeOptional().add(scope);
        List<IItemHandle> found = HostSupport.service(IScmQueryService.class).findWorkspaces(criteria, 10, null).getItemHandles();
        assertEquals(1, found.size());
        assertTrue(found.get(0).sameItemId(stream));
        String[] listed = HostSupport.get("/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/accessGroups?nameFilter=" + group.getName());
        assertTrue(listed[1], listed[1].contains(group.getGroupContextId().getUuidValue()));
    }
}
