package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.DetermineUndoStatesOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/**
 * Change sets in a workspace (licensed jobs, so run as the public methods do behind the check):
 * create, check in a folder, comment, close, discard.
 */
public class ChangeSetJobTest {

    @Test
    public void changeSetLifecycle() throws Exception {
        IContributorHandle user = HostSupport.signIn("csj-user");
        IScmService scm = HostSupport.service(IScmService.class);
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(i -> i.createWorkspace(user, "csj-ws", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        IComponent comp = HostSupport.internal(i -> i.createComponent("csj-comp", user, null, null));
        IComponentHandle ch = (IComponentHandle) comp.getItemHandle();
        HostSupport.internal(i -> i.updateComponents2(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(ch, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));

        IChangeSetHandle cs = create(ws, ch, "first");
        assertTrue(scm.getCurrentChangeSet(ws, ch, null, null).sameItemId(cs));

        IFolder folder = (IFolder) IFolder.ITEM_TYPE.createItem();
        folder.setName("src");
        folder.setParent(comp.getRootFolder());
        ICommitParameter parm = ICommitParameter.FACTORY.create(cs);
        parm.addItemToSave(folder);
        HostSupport.inContext(rtc -> {
            ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, ws, null, true, new IChangeSetHandle[] { cs });
            return new CommitOperation(ws, new ICommitParameter[] { parm }, rtc).run(null);
        });
        HostSupport.internal(i -> i.setComment(cs, "first, commented", null, null));
        IChangeSet stored = fetch(cs);
        assertEquals(1, stored.changes().size());
        assertTrue(stored.changes().get(0).item().sameItemId(folder));
        assertEquals("first, commented", stored.getComment());

        close(ws, cs);
        assertFalse(fetch(cs).isActive());
        // Closing asks for active change sets: a completed one is refused.
        try {
            close(ws, cs);
            fail();
        } catch (CompletedChangeSetException expected) {
        }

        IChangeSetHandle cs2 = create(ws, ch, "second");
        HostSupport.internal(i -> i.discardChangeSets(ws, false, new IChangeSetHandle[] { cs2 }, IScmService.DELTA_PER_INVOCATION, null, null));
        IChangeSetHandle[] in = scm.changeSetsInWorkspace(ws, new IChangeSetHandle[] { cs, cs2 }, null, null);
        assertEquals(1, in.length);
        assertTrue(in[0].sameItemId(cs));
        assertFalse(fetch(cs2).isActive());
    }

    /**
     * The states an undo of the current change set returns to, worked out from the workspace's
     * current node with its configuration cached: the folder the change set adds goes back to no
     * state, and the folder renamed once before goes back to that rename.
     */
    @Test
    public void undoStatesWithCachedConfiguration() throws Exception {
        JobFixture f = new JobFixture("csj-undo");
        f.close(f.ws, f.cs);
        IChangeSetHandle renamed = f.rename(f.ws, "src2");
        f.close(f.ws, renamed);
        IChangeSetHandle cs = f.rename(f.ws, "src3");
        IFolder tmp = (IFolder) IFolder.ITEM_TYPE.createItem();
        tmp.setName("tmp");
        tmp.setParent(f.folder.getParent());
        f.checkIn(f.ws, cs, tmp);
        String node = HostSupport.inContext(rtc -> WorkspaceUtils.findComponentEntryForComponentInWorkspace(f.ws, f.comp, rtc).getHistoryGraphNode());
        HostSupport.service(IInternalScmService.class).cacheHistoryConfigurations(new String[] { node }, new boolean[] { true });
        List<VersionableHandle> states = HostSupport.inContext(rtc -> new DetermineUndoStatesOperation(
                WorkspaceUtils.findComponentEntryForComponentInWorkspace(f.ws, f.comp, rtc), new ChangeSet[] { (ChangeSet) rtc.fetchLatest(cs) },
                List.<IVersionableHandle>of(tmp, f.folder), Collections.emptyMap(), rtc).run().getHandles());
        assertNull(states.get(0));
        assertEquals(after(renamed, f.folder).getStateId(), states.get(1).getStateId());
    }

    /**
     * Files with content (made by the file-system part's content provider) checked in, delivered to
     * a stream, and their content fetched back over HTTP from the versioned content service.
     */
    @Test
    public void filesWithContent() throws Exception {
        JobFixture f = new JobFixture("csj-files");
        IContentProvider provider = ContentProviderRegistry.getInstance().getContentProvider();
        String[] texts = { "one\ntwo\n", "x\r\ny" };
        IVersionable[] files = new IVersionable[texts.length];
        for (int i = 0; i < texts.length; i++) {
            files[i] = provider.createFile("file" + i + ".txt", f.folder, "UTF-8", "text/plain", texts[i].getBytes(StandardCharsets.UTF_8));
            f.checkIn(f.ws, f.cs, files[i]);
        }
        HostSupport.internal(i -> i.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], new IChangeSetHandle[] { f.cs },
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(1, inWorkspace(f.stream, f.cs));

        for (int i = 0; i < texts.length; i++) {
            IVersionableHandle state = after(f.cs, files[i]);
            String[] answer = HostSupport.get("/service/com.ibm.team.scm.common.IVersionedContentService/content/com.ibm.team.filesystem/FileItem/"
                    + state.getItemId().getUuidValue() + "/" + state.getStateId().getUuidValue() + "/" + provider.getContent(files[i]).getHash());
            assertEquals("200", answer[0]);
            assertEquals(texts[i], answer[1]);
        }
    }

    private static int inWorkspace(IWorkspaceHandle w, IChangeSetHandle cs) throws Exception {
        return HostSupport.internal(i -> i.changeSetsInWorkspace(w, new IChangeSetHandle[] { cs }, null, null)).length;
    }

    /** The state of the item that the change set leaves. */
    static IVersionableHandle after(IChangeSetHandle cs, IVersionable item) throws Exception {
        for (IChange change : fetch(cs).changes()) {
            if (change.item().sameItemId(item)) {
                return change.afterState();
            }
        }
        return null;
    }

    private static IChangeSetHandle create(IWorkspaceHandle ws, IComponentHandle ch, String comment) throws Exception {
        WorkspaceItemResult r = HostSupport.inContext(rtc -> {
            rtc.lock(null, Collections.singletonMap(ws, Collections.singletonList(ch)), null, Collections.EMPTY_LIST, null, null);
            return (WorkspaceItemResult) new CreateChangeSetOperation(ws, ch, comment, true, OperationKind.CREATE_CHANGE_SET, rtc).run(null);
        });
        return (IChangeSetHandle) r.getItem();
    }

    private static void close(IWorkspaceHandle ws, IChangeSetHandle cs) throws Exception {
        HostSupport.inContext(rtc -> {
            ScmServiceInternal.lockComponentsForChangeSetsAndSuspendedSetIfNecessary(rtc, ws, true, cs);
            return new CloseChangeSetsOperation(ws, Collections.singletonList(rtc.fetchLatest(cs)), rtc, true, true, OperationKind.CLOSE_CHANGE_SET).run(null);
        });
    }

    private static IChangeSet fetch(IChangeSetHandle cs) throws Exception {
        return (IChangeSet) HostSupport.inContext(rtc -> rtc.fetchLatest(cs));
    }
}
