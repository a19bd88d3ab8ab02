package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;

/**
 * The history of an item (only the change sets that touch it, newest first, up to a limit), and of
 * more than 1000 items at once; the history graph of a workspace, and its validation.
 */
public class HistoryJobTest {

    @Test
    public void history() throws Exception {
        JobFixture f = new JobFixture("history");
        IVersionableHandle src = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(f.folder.getItemId(), null);
        f.close(f.ws, f.cs);
        IChangeSetHandle renamed = f.rename(f.ws, "src2");
        f.close(f.ws, renamed);
        IChangeSetHandle lib = f.addFolder(f.ws, "lib");
        ServiceHistoryProvider provider = ServiceHistoryProvider.FACTORY.create(f.ws, f.comp);

        ChangeHistoryEntry[] entries = HostSupport.internal(scm -> scm.getHistoryForVersionable(provider, src, 10, false, null, null));
        assertEquals(2, entries.length);
        assertTrue(entries[0].getChangeSet().sameItemId(renamed));
        assertTrue(entries[1].getChangeSet().sameItemId(f.cs));
        entries = HostSupport.internal(scm -> scm.getHistoryForVersionable(provider, src, 1, false, null, null));
        assertEquals(1, entries.length);

        String head = HostSupport.internal(scm -> ((ScmServiceInternal) scm).getComponentEntry(f.ws, f.comp, null)).getHistoryGraphNode();
        List<HistoryGraphNodeDTO> nodes = HostSupport.internal(scm -> ((ScmServiceInternal) scm).fetchHistoryGraphNodes(head, null)).getNodes();
        assertEquals(head, nodes.get(0).getHashIdentifier());
        assertEquals(lib.getItemId(), nodes.get(0).getChangeSetId());
        assertEquals(renamed.getItemId(), nodes.get(1).getChangeSetId());
        assertEquals(nodes.get(1).getHashIdentifier(), nodes.get(0).getAncestorHash());

        // the folder among 1000 items that no change set touches
        IVersionableHandle[] many = new IVersionableHandle[1001];
        many[0] = src;
        for (int i = 1; i < many.length; i++) {
            many[i] = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        }
        List<UUID> touching = HostSupport.internal(scm -> {
            Merger.ScmIterator<HistoryGraphNode> it = ((ScmServiceInternal) scm).getGraphNodesAffectingVersionableItems(head, many);
            List<UUID> sets = new ArrayList<UUID>();
            while (it.hasNext(10)) {
                sets.add(it.next(10).getChangeSetId());
            }
            it.close();
            return sets;
        });
        assertEquals(List.of(renamed.getItemId(), f.cs.getItemId()), touching);

        IComponent comp = (IComponent) HostSupport.inContext(rtc -> rtc.fetchLatest(f.comp));
        assertEquals("", HostSupport.internal(scm -> ((ScmServiceInternal) scm).validateWorkspace(f.ws, "history", null)));
        assertEquals("", HostSupport.internal(scm -> ((ScmServiceInternal) scm).validateHistory(f.ws, "history", comp, null)));
    }
}
