package com.ibm.team.scm.service.internal;

import java.util.Collections;
import java.util.List;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;

/** A workspace and a stream sharing a new component; the workspace has a change set that adds a folder. */
public class JobFixture {
    final IContributorHandle admin;
    public final IComponentHandle comp;
    public final IWorkspaceHandle ws;
    final IWorkspaceHandle stream;
    public final IChangeSetHandle cs;
    final IFolderHandle root;
    /** The folder checked in last. */
    IFolder folder;

    public JobFixture(String name) throws Exception {
        this(name, "ADMIN");
    }

    /** Run by the given user (a job that makes the user's contributor record makes full refreshes search locks, which needs a licence). */
    JobFixture(String name, String userId) throws Exception {
        admin = HostSupport.signIn(userId);
        ws = workspace(name + "-ws");
        IComponent component = HostSupport.internal(scm -> scm.createComponent(name + "-comp", admin, null, null));
        comp = (IComponentHandle) component.getItemHandle();
        root = component.getRootFolder();
        addComponent(ws);
        IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(area, admin);
        IProjectArea pa = HostSupport.service(IRepositoryItemService.class).saveItem(area);
        stream = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createStream((IProcessAreaHandle) pa.getItemHandle(), name + "-stream", "", null, null))
                .getWorkspace().getItemHandle();
        addComponent(stream);
        cs = addFolder(ws, "src");
    }

    /** A new change set in the workspace that adds a folder of the name under the root. */
    public IChangeSetHandle addFolder(IWorkspaceHandle w, String name) throws Exception {
        IChangeSetHandle c = changeSet(w, "add " + name);
        folder = (IFolder) IFolder.ITEM_TYPE.createItem();
        folder.setName(name);
        folder.setParent(root);
        checkIn(w, c, folder);
        return c;
    }

    /** A new change set in the workspace that renames the folder checked in last. */
    IChangeSetHandle rename(IWorkspaceHandle w, String name) throws Exception {
        IChangeSetHandle c = changeSet(w, "rename to " + name);
        IFolder copy = (IFolder) folder.getWorkingCopy();
        copy.setName(name);
        checkIn(w, c, copy);
        return c;
    }

    IWorkspaceHandle workspace(String name) throws Exception {
        return (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(admin, name, "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
    }

    void addComponent(IWorkspaceHandle w) throws Exception {
        HostSupport.internal(scm -> scm.updateComponents2(w, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(comp, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));
    }

    IChangeSetHandle changeSet(IWorkspaceHandle w, String comment) throws Exception {
        WorkspaceItemResult r = (WorkspaceItemResult) HostSupport.inContext(rtc -> {
            rtc.lock(null, Collections.singletonMap(w, Collections.singletonList(comp)), null, Collections.EMPTY_LIST, null, null);
            return new CreateChangeSetOperation(w, comp, comment, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc).run(null);
        });
        return (IChangeSetHandle) r.getItem();
    }

    void checkIn(IWorkspaceHandle w, IChangeSetHandle c, IVersionable item) throws Exception {
        ICommitParameter parm = ICommitParameter.FACTORY.create(c);
        parm.addItemToSave(item);
        HostSupport.inContext(rtc -> {
            ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, w, null, true, new IChangeSetHandle[] { c });
            return new CommitOperation(w, new ICommitParameter[] { parm }, rtc).run(null);
        });
    }

    void close(IWorkspaceHandle w, IChangeSetHandle c) throws Exception {
        HostSupport.inContext(rtc -> {
            ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, w, null, true, new IChangeSetHandle[] { c });
            return new CloseChangeSetsOperation(w, List.of(rtc.fetchLatest(c)), rtc, true, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET).run(null);
        });
    }
}
