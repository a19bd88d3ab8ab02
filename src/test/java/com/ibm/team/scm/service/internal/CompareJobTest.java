package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;

/**
 * Compare a workspace with a stream, each with a component excluded, snapshots of both, and the stream with a baseline;
 * compare two workspaces that each hold a copy of one change set.
 */
public class CompareJobTest {

    @Test
    public void compare() throws Exception {
        JobFixture f = new JobFixture("compare");
        IFolder lib = (IFolder) IFolder.ITEM_TYPE.createItem();
        lib.setName("lib");
        lib.setParent(f.root);
        f.checkIn(f.ws, f.cs, lib);
        IComponentHandle[] none = {};
        IChangeHistorySyncReport report = HostSupport.internal(scm -> scm.compareWorkspaces(f.ws, f.stream, null, 0, none, null, null));
        assertOnly(f.cs, report.outgoingChangeSets(f.comp));
        assertTrue(report.incomingChangeSets(f.comp).isEmpty());
        report = HostSupport.internal(scm -> scm.compareWorkspaces(f.ws, f.stream, null, 0, new IComponentHandle[] { f.comp }, null, null));
        assertTrue(report.localComponents().isEmpty());

        IBaselineSetHandle streamSnapshot = snapshot(f.stream, "compare-s0");
        IBaselineSetHandle wsSnapshot = snapshot(f.ws, "compare-s1");
        report = HostSupport.internal(scm -> scm.compareBaselineSets(streamSnapshot, wsSnapshot, none, null));
        assertOnly(f.cs, report.incomingChangeSets(f.comp));
        assertTrue(report.outgoingChangeSets(f.comp).isEmpty());
        report = HostSupport.internal(scm -> scm.compareBaselineSets(streamSnapshot, wsSnapshot, new IComponentHandle[] { f.comp }, null));
        assertTrue(report.remoteComponents().isEmpty());
        // The configurations of the snapshots differ by the two folders, whether the component is named or not.
        for (IComponentHandle[] named : List.of(none, new IComponentHandle[] { f.comp })) {
            IUpdateReport updates = HostSupport.internal(scm -> scm.compareBaselineSetConfigurations(streamSnapshot, wsSnapshot, named, null));
            assertEquals(2, updates.getUpdatesForComponent(f.comp).size());
        }

        IBaselineHandle baseline = ((IBaselineSet) HostSupport.inContext(rtc -> rtc.fetchLatest(wsSnapshot))).getBaselines().get(0);
        IBaselineHandle streamBaseline = ((IBaselineSet) HostSupport.inContext(rtc -> rtc.fetchLatest(streamSnapshot))).getBaselines().get(0);
        // 1 adds baselines: the stream's is common to both, the workspace's outgoing
        report = HostSupport.internal(scm -> scm.compareWorkspaces(f.ws, f.stream, null, 1, none, null, null));
        assertTrue(((ChangeHistorySyncReport) report).getCommonComponentBaselines().get(0).getBaseline().sameItemId(streamBaseline));
        assertOnly(baseline, report.outgoingBaselines(f.comp));
        assertTrue(report.incomingBaselines(f.comp).isEmpty());
        report = HostSupport.internal(scm -> scm.compareWorkspaceToBaseline(f.stream, baseline, null, null));
        assertOnly(f.cs, report.incomingChangeSets(f.comp));
        assertTrue(report.outgoingChangeSets(f.comp).isEmpty());
    }

    @Test
    public void copiesOfOneOriginalAreEquivalents() throws Exception {
        JobFixture f = new JobFixture("copies");
        f.close(f.ws, f.cs);
        IChangeSetHandle renamed = f.rename(f.ws, "src2");
        f.close(f.ws, renamed);
        IWorkspaceHandle ws2 = ported(f, renamed, "copies-ws2"), ws3 = ported(f, renamed, "copies-ws3");
        // 0x20: change sets copied from one original on both sides are reported as equivalents
        IChangeHistorySyncReport report = HostSupport.internal(scm -> scm.compareWorkspaces(ws2, ws3, null, 0x20, new IComponentHandle[0], null, null));
        IChangeSetHandle copy2 = report.outgoingChangeSets(f.comp).get(0), copy3 = report.incomingChangeSets(f.comp).get(0);
        ComponentEquivalentsEntry entry = ((ChangeHistorySyncReport) report).getEquivalents().get(0);
        assertEquals(List.of(copy3.getItemId()), entry.getEquivalents().get(copy2.getItemId()).getIds());
        assertEquals(List.of(copy2.getItemId()), entry.getEquivalents().get(copy3.getItemId()).getIds());
    }

    /** A new workspace with the change set ported into it as a current patch, resolved and completed (1: linked to its source). */
    private static IWorkspaceHandle ported(JobFixture f, IChangeSetHandle cs, String name) throws Exception {
        IWorkspaceHandle w = f.workspace(name);
        f.addComponent(w);
        HostSupport.internal(scm -> scm.accept(w, 6, new IChangeSetHandle[] { cs }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        ICurrentPatchOperationDescriptor[] ops = { ICurrentPatchOperationDescriptor.FACTORY.autoResolve(f.folder.getItemId(), false) };
        HostSupport.internal(scm -> scm.applyCurrentPatchOperations(w, f.comp, ops, IScmService.DELTA_PER_INVOCATION, null, null));
        HostSupport.internal(scm -> scm.completeCurrentPatch(w, f.comp, 1, IScmService.DELTA_PER_INVOCATION, null, null));
        return w;
    }

    private static IBaselineSetHandle snapshot(IWorkspaceHandle w, String name) throws Exception {
        List<?> items = HostSupport.internal(scm -> scm.createBaselineSet2(w, new IComponentHandle[0], name, "", 1, IScmService.DELTA_PER_INVOCATION, null, null)).getItems();
        return (IBaselineSetHandle) ((IBaselineSet) items.get(0)).getItemHandle();
    }

    private static void assertOnly(com.ibm.team.repository.common.IItemHandle expected, List<? extends com.ibm.team.repository.common.IItemHandle> actual) {
        assertEquals(1, actual.size());
        assertTrue(actual.get(0).sameItemId(expected));
    }
}
