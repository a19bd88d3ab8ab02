/*
 * Drives one change set through the server: the fixture's workspace delivers it to the fixture's
 * stream, a second workspace accepts it and then discards it, and a second discard must fail. Each
 * step is checked by counting the change set with changeSetsInWorkspace in the stream and in ws2,
 * before and after each call. Service calls go through HostSupport.internal, and reads of stored
 * items go through HostSupport.inContext.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.ibm.team.scm.common.DiscardNotInHistoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

/** Deliver a change set to a stream (closing it), accept it into another workspace, discard it there (not twice). */
public class AcceptDeliverJobTest {

    @Test
    public void deliverAcceptDiscard() throws Exception {
        JobFixture f = new JobFixture("deliver");
        IChangeSetHandle[] cs = { f.cs };
        // The empty baseline array means only the change set in cs is delivered.
        HostSupport.internal(scm -> scm.deliverCombined(f.ws, null, f.stream, new IBaselineHandle[0], cs,
                IScmService.DELTA_PER_INVOCATION, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(1, inWorkspace(f.stream, cs));
        IChangeSet delivered = (IChangeSet) HostSupport.inContext(rtc -> rtc.fetchLatest(f.cs));
        assertFalse("the deliver closes the change set", delivered.isActive());

        IWorkspaceHandle ws2 = f.workspace("deliver-ws2");
        f.addComponent(ws2);
        // Zero here shows the new workspace starts without the change set, so the later count of
        // one comes from the accept alone.
        assertEquals(0, inWorkspace(ws2, cs));
        WorkspaceUpdateReportResult accepted = HostSupport.internal(scm -> scm.accept(ws2, 0, cs, null, IScmService.DELTA_PER_INVOCATION, null, null));
        List<IItemUpdateReport> updates = accepted.getReport().getUpdatesForComponent(f.comp);
        assertEquals(1, inWorkspace(ws2, cs));
        assertEquals(1, updates.size());
        assertEquals(f.folder.getItemId(), updates.get(0).item().getItemId());
        // A null previous state means the accept added the folder to ws2 rather than changing a
        // folder already there.
        assertNull(updates.get(0).getPreviousState());

        WorkspaceUpdateReportResult discarded = HostSupport.internal(scm -> scm.discardChangeSets(ws2, false, cs, IScmService.DELTA_PER_INVOCATION, null, null));
        assertEquals(0, inWorkspace(ws2, cs));
        // After the discard the folder has no current state in ws2, while the stream still holds
        // the change set: the discard touches only ws2.
        assertNull(discarded.getReport().getUpdatesForComponent(f.comp).get(0).getNewCurrentState());
        assertEquals(1, inWorkspace(f.stream, cs));
        // The change set is no longer in ws2's history, so discarding it a second time must throw
        // DiscardNotInHistoryException.
        try {
            HostSupport.internal(scm -> scm.discardChangeSets(ws2, false, cs, IScmService.DELTA_PER_INVOCATION, null, null));
            fail();
        } catch (DiscardNotInHistoryException expected) {
        }
    }

    private static int inWorkspace(IWorkspaceHandle w, IChangeSetHandle[] cs) throws Exception {
        return HostSupport.internal(scm -> scm.changeSetsInWorkspace(w, cs, null, null)).length;
    }
}
