package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.dto.BasisMapping;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ComponentBaselineEntry;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetEntry;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Utility methods for operating on ChangeHistorySyncReports
 */
public class SyncReportUtils {

    /**
     * Appends multiple bits of report information to the master report
     * 
     * @param master
     *            the report that will be appended
     * @param component
     *            the common component being appended
     * @param incomingChangeSets
     *            a list of incoming change sets
     * @param incomingBaselines
     *            a list of incoming baselines
     * @param incomingAfterBasisChangeSets
     *            a list of incoming ChangeSets after the basis
     * @param outgoingChangeSets
     *            a list of outgoing change sets
     * @param outgoingBaselines
     *            a list of outgoing baselines
     * @param outgoingAfterBasisChangeSets
     *            a list of outgoing change sets after the basis
     * @param commonBaseline
     *            the common baseline of the component, or null if there is none
     * @param isReplaced
     *            whether the component is added to the replaced components
     */
    public static void appendToSyncReport(ChangeHistorySyncReport master, ComponentHandle component, List<ChangeSetHandle> incomingChangeSets,
        List<BaselineHandle> incomingBaselines, List<ChangeSetHandle> incomingAfterBasisChangeSets, List<ChangeSetHandle> outgoingChangeSets,
        List<BaselineHandle> outgoingBaselines, List<ChangeSetHandle> outgoingAfterBasisChangeSets, BaselineHandle commonBaseline, boolean isReplaced) {
        // Each of the six lists becomes its own entry tagged with the component, and an entry is
        // added to the master only when its list is non-empty, so a component with nothing
        // incoming or outgoing leaves those sections of the report untouched. Passing null for any
        // list throws a NullPointerException here.
        ComponentChangeSetEntry incomingChangeSetEntry = ScmDtoFactory.eINSTANCE.createComponentChangeSetEntry();
        incomingChangeSetEntry.setComponent(component);
        if (!incomingChangeSets.isEmpty()) {
            incomingChangeSetEntry.getChangeSets().addAll(incomingChangeSets);
            master.getIncomingComponentChangeSetEntries().add(incomingChangeSetEntry);
        }

        // Entries are always created even when not added; the empty ones are simply discarded.
        ComponentBaselineEntry incomingBaselineEntry = ScmDtoFactory.eINSTANCE.createComponentBaselineEntry();
        incomingBaselineEntry.setComponent(component);
        if (!incomingBaselines.isEmpty()) {
            incomingBaselineEntry.getBaselines().addAll(incomingBaselines);
            master.getIncomingComponentBaselineEntries().add(incomingBaselineEntry);
        }

        ComponentChangeSetEntry incomingChangeSetEntryAfterBasis = ScmDtoFactory.eINSTANCE.createComponentChangeSetEntry();
        incomingChangeSetEntryAfterBasis.setComponent(component);
        if (!incomingAfterBasisChangeSets.isEmpty()) {
            incomingChangeSetEntryAfterBasis.getChangeSets().addAll(incomingAfterBasisChangeSets);
            master.getIncomingComponentChangeSetEntriesAfterBasis().add(incomingChangeSetEntryAfterBasis);
        }

        ComponentChangeSetEntry outgoingChangeSetEntry = ScmDtoFactory.eINSTANCE.createComponentChangeSetEntry();
        outgoingChangeSetEntry.setComponent(component);
        if (!outgoingChangeSets.isEmpty()) {
            outgoingChangeSetEntry.getChangeSets().addAll(outgoingChangeSets);
            master.getOutgoingComponentChangeSetEntries().add(outgoingChangeSetEntry);
        }

        ComponentBaselineEntry outgoingBaselineEntry = ScmDtoFactory.eINSTANCE.createComponentBaselineEntry();
        outgoingBaselineEntry.setComponent(component);
        if (!outgoingBaselines.isEmpty()) {
            outgoingBaselineEntry.getBaselines().addAll(outgoingBaselines);
            master.getOutgoingComponentBaselineEntries().add(outgoingBaselineEntry);
        }

        ComponentChangeSetEntry outgoingChangeSetEntryAfterBasis = ScmDtoFactory.eINSTANCE.createComponentChangeSetEntry();
        outgoingChangeSetEntryAfterBasis.setComponent(component);
        if (!outgoingAfterBasisChangeSets.isEmpty()) {
            outgoingChangeSetEntryAfterBasis.getChangeSets().addAll(outgoingAfterBasisChangeSets);
            master.getOutgoingComponentChangeSetEntriesAfterBasis().add(outgoingChangeSetEntryAfterBasis);
        }

        // A common baseline mapping is recorded only when one exists; null means the component has
        // no shared basis and no mapping is written.
        if (commonBaseline != null) {
            BasisMapping commonBaselineEntry = ScmDtoFactory.eINSTANCE.createBasisMapping();
            commonBaselineEntry.setComponent(component);
            commonBaselineEntry.setBaseline(commonBaseline);
            master.getCommonComponentBaselines().add(commonBaselineEntry);
        }

        // The component is appended without a duplicate check, so calling twice for the same
        // component with isReplaced true lists it twice.
        if (isReplaced) {
            master.getReplacedComponents().add(component);
        }
    }

    /**
     * Appends multiple bits of report information to the master report
     * 
     * @param master
     *            the report that will be appended
     * @param component
     *            the common component being appended
     * @param incomingChangeSets
     *            a list of incoming change sets
     * @param outgoingChangeSets
     *            a list of outgoing change sets
     */
    public static void appendToSyncReport(ChangeHistorySyncReport master, ComponentHandle component, List<ChangeSetHandle> incomingChangeSets,
        List<ChangeSetHandle> outgoingChangeSets) {
        // Baselines, after-basis change sets, the common baseline and the replaced flag are all
        // defaulted to empty, null or false, so only the two change set sections can gain entries.
        appendToSyncReport(master, component, incomingChangeSets, Collections.EMPTY_LIST, Collections.EMPTY_LIST, outgoingChangeSets,
            Collections.EMPTY_LIST, Collections.EMPTY_LIST, null, false);
    }

    /**
     * Updates references that refer to components and baselines in the report using the component entries of the workspaces.
     */
    public static void completeComponentsAndBases(ChangeHistorySyncReport report, IWorkspaceData localData, IWorkspaceData remoteData,
        ScmTransactionContext rtc) throws TeamRepositoryException {
        // One fetch serves both sides: the entries are loaded once and the same collection is
        // handed to the local and the remote data.
        Collection<WorkspaceUtils.WorkspaceComponentEntries> componentEntries = fetchLocalWorkspaceComponentEntries(localData, remoteData, rtc);
        localData.updateWorkspaceComponentInfo(report, componentEntries);
        remoteData.updateWorkspaceComponentInfo(report, componentEntries);
    }
    

    /**
     * Finds the component entries of the local workspace and, if the remote workspace is not distributed, of the remote workspace as well.
     */
    public static Collection<WorkspaceUtils.WorkspaceComponentEntries> fetchLocalWorkspaceComponentEntries(IWorkspaceData localData, IWorkspaceData remoteData,
        ScmTransactionContext rtc) throws TeamRepositoryException {
        ArrayList<IWorkspaceHandle> localWorkspaces = new ArrayList<IWorkspaceHandle>();
        localWorkspaces.add(localData.getWorkspaceHandle());
        // A distributed remote workspace is left out of the lookup, so its component entries must
        // come from the remote data itself rather than from this repository.
        if (!remoteData.isDistributed()) {
            localWorkspaces.add(remoteData.getWorkspaceHandle());
        }
        return WorkspaceUtils.findComponentEntriesForWorkspaces(localWorkspaces, rtc);
    }
}
