/*
 * Compares the change-history configurations of the components that two workspaces both contain,
 * and collects the results into one UpdateReport. run calls operationStart and then
 * getCommonComponents. That method passes each workspace's fetchLatest result and each shared
 * component entry to the transaction context's time-dependency methods. It also narrows the
 * inherited components map to ids present in both workspaces' entry maps, and stores each side's
 * entry item id as that side's graph node. run then hands each pair of nodes to
 * ConfigurationUtils.compareChangeHistoryConfigurations. Unlike the snapshot compare, the node
 * here is the component entry's own item id as a string.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WsCompareCommonCompConfigurationsOperation extends
        AbstractCompareOperation {

    private final IWorkspaceHandle target;

    private final IWorkspaceHandle source;

    /**
     * Maps a component id to the UUID string of the source workspace's component entry for it.
     */
    private final Map<UUID, String> sourceGraphNodes = new HashMap<UUID, String>();

    /**
     * Same mapping for the target workspace's component entry.
     */
    private final Map<UUID, String> targetGraphNodes = new HashMap<UUID, String>();

    public WsCompareCommonCompConfigurationsOperation(IWorkspaceHandle sourceWorkspace,
            IWorkspaceHandle targetWorkspace, ScmTransactionContext rtc) {
        super(rtc);
        this.source = sourceWorkspace;
        this.target = targetWorkspace;
    }

    @Override
    public UpdateReport run(IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            
            operationStart();
            
            // One report collects the results for every common component that the loop visits.
            UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
            for (IComponentHandle comp : getCommonComponents()) {
                String sgn = sourceGraphNodes.get(comp.getItemId());
                String tgn = targetGraphNodes.get(comp.getItemId());
                ConfigurationUtils.compareChangeHistoryConfigurations(comp, sgn, tgn, result, rtc);
            }

            return result;
        }

        // registers time dependencies on both workspaces, restricts this.components
        // to the components present in both, records the graph node of each side's
        // component entry and returns the common component handles
        private Collection<IComponentHandle> getCommonComponents() throws TeamRepositoryException {

            // Both workspaces are registered as time dependencies before their entry maps are
            // read.
            rtc.addWorkspaceTimeDependency(rtc.fetchLatest(source));
            rtc.addWorkspaceTimeDependency(rtc.fetchLatest(target));

            Map<UUID, ComponentEntry> sourceEntries = getEntryMap(source);
            Map<UUID, ComponentEntry> targetEntries = getEntryMap(target);

            Set<UUID> commonComponentsIds = new HashSet<UUID>(sourceEntries.keySet());
            commonComponentsIds.retainAll(targetEntries.keySet());
            // Removing keys through keySet() drops entries from components itself; workspace
            // entries {A,B,C} and {B,C,D} keep only B and C.
            components.keySet().retainAll(commonComponentsIds);

            for (IComponentHandle comp : components.values()) {

                UUID compId = comp.getItemId();
                ComponentEntry sourceEntry = sourceEntries.get(compId);
                // Each side's entry is added as a configuration time dependency before its id is
                // recorded.
                rtc.addConfigurationTimeDependency(sourceEntry);

                ComponentEntry targetEntry = targetEntries.get(compId);
                rtc.addConfigurationTimeDependency(targetEntry);

                // getUuidValue turns the entry's item id into the String form that the node maps
                // hold.
                sourceGraphNodes.put(compId, sourceEntry.getItemId().getUuidValue());
                targetGraphNodes.put(compId, targetEntry.getItemId().getUuidValue());
            }

            return components.values();
        }
}
