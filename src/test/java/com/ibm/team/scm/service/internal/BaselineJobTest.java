package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.utils.BaselineHistoryIterator;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/** A baseline closes the open change set; a snapshot makes a new baseline for new changes; both show in compare and history. */
public class BaselineJobTest {

    /** A component's baseline history goes on past a database block (1000) of graph nodes that carry no baseline. */
    @Test
    public void baselineHistoryPastNodesWithoutBaselines() throws Exception {
        JobFixture f = new JobFixture("baseline-chain");
        IBaseline b1 = (IBaseline) HostSupport.internal(scm -> scm.createBaseline(f.ws, f.comp, "b1", "", IScmService.DELTA_PER_INVOCATION, null, null)).getItems().get(0);
        HostSupport.inContext(rtc -> {
            rtc.lock(null, Collections.singletonMap(f.ws, Collections.singletonList(f.comp)), null, Collections.EMPTY_LIST, null, null);
            for (int i = 0; i < 1001; i++) {
                new CreateChangeSetOperation(f.ws, f.comp, "cs" + i, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc).run(null);
            }
            return null;
        });
        List<UUID> found = HostSupport.inContext(rtc -> {
            Merger.ScmIterator<ChangeHistoryUtils.BaselineDateInHistory> it =
                    new BaselineHistoryIterator(WorkspaceUtils.findComponentEntryForComponentInWorkspace(f.ws, f.comp, rtc), rtc);
            List<UUID> ids = new ArrayList<UUID>();
            while (it.hasNext(10)) {
                ids.add(it.next(10).baseline.getItemId());
            }
            it.close();
            return ids;
        });
        assertEquals("b1, then the component's initial baseline", 2, found.size());
        assertEquals(b1.getItemId(), found.get(0));
    }

    @Test
    public void baselineAndSnapshot() throws Exception {
        JobFixture f = new JobFixture("baseline");
        List<?> items = HostSupport.internal(scm -> scm.createBaseline(f.ws, f.comp, "b1", "first", IScmService.DELTA_PER_INVOCATION, null, null)).getItems();
        IBaseline b1 = (IBaseline) items.get(0);
        assertEquals("b1", b1.getName());
        assertEquals(2, items.size());
        assertTrue(((IChangeSet) items.get(1)).sameItemId(f.cs));
        assertFalse(((IChangeSet) HostSupport.inContext(rtc -> rtc.fetchLatest(f.cs))).isActive());

        IChangeSetHandle cs2 = f.addFolder(f.ws, "lib");
        items = HostSupport.internal(scm -> scm.createBaselineSet2(f.ws, new IComponentHandle[0], "s1", "", 1, IScmService.DELTA_PER_INVOCATION, null, null)).getItems();
        IBaselineSet snapshot = (IBaselineSet) items.get(0);
        assertEquals("s1", snapshot.getName());
        assertEquals(1, snapshot.getBaselines().size());
        IBaselineHandle b2 = snapshot.getBaselines().get(0);
        assertFalse(b2.sameItemId(b1));
        assertTrue(((IChangeSet) items.get(1)).sameItemId(cs2));

        IChangeHistorySyncReport report = HostSupport.internal(scm -> scm.compareBaselines((IBaselineHandle) b1.getItemHandle(), b2, null, null));
        assertEquals(1, report.incomingChangeSets(f.comp).size());
        assertTrue(report.incomingChangeSets(f.comp).get(0).sameItemId(cs2));
        assertTrue(report.outgoingChangeSets(f.comp).isEmpty());

        ServiceHistoryProvider provider = ServiceHistoryProvider.FACTORY.create(f.ws, f.comp);
        List<IBaselineHandle> history = HostSupport.internal(scm -> scm.getBaselinesInHistory(provider, 10, null, null)).getBaselines();
        assertEquals("newest first, down to the component's initial baseline", 3, history.size());
        assertTrue(history.get(0).sameItemId(b2));
        assertTrue(history.get(1).sameItemId(b1));
        history = HostSupport.internal(scm -> scm.getBaselinesInHistory(provider, 1, null, null)).getBaselines();
        assertEquals(1, history.size());
        assertTrue(history.get(0).sameItemId(b2));
    }

    /** A merged baseline history resumed at a baseline that the component's history no longer holds is refused as stale. */
    @Test
    public void mergedHistoryResumedAfterReplaceIsStale() throws Exception {
        JobFixture f = new JobFixture("merged");
        IBaseline b1 = (IBaseline) HostSupport.internal(scm -> scm.createBaseline(f.ws, f.comp, "b1", "", IScmService.DELTA_PER_INVOCATION, null, null)).getItems().get(0);
        // where a page that ended at b1, past the basis history, goes on
        MergedBaselinePositionMarker next = ScmDtoFactory.eINSTANCE.createMergedBaselinePositionMarker();
        next.setBaseline((IBaselineHandle) b1.getItemHandle());
        next.setIndex(-1L);
        assertEquals(1, HostSupport.internal(scm -> scm.getMergedBaselineHistory(f.ws, f.comp, next, 10, null, null)).getBaselines().size());
        HostSupport.inContext(rtc -> {
            rtc.lock(List.of(f.ws), Map.of(f.ws, List.of(f.comp), f.stream, List.of(f.comp)), Map.of(f.ws, List.of(f.comp)), List.of(), null, null);
            return WorkspaceUtils.replaceComponent(f.ws, f.comp, (WorkspaceHandle) f.stream, true, false, false, false, rtc);
        });
        try {
            HostSupport.internal(scm -> scm.getMergedBaselineHistory(f.ws, f.comp, next, 10, null, null));
            fail();
        } catch (StaleDataException expected) {
        }
    }
}
