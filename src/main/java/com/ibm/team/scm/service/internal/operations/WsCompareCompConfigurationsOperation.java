/*
 * Compares the change-history configurations of a caller-chosen list of components between two
 * workspaces, and adds each result to one UpdateReport. run calls operationStart and then
 * getCommonComponents. That method narrows the inherited components map to ids found in both
 * workspaces' entry maps, and throws ComponentNotInWorkspaceException if any requested id is
 * missing from either workspace. It then records each remaining entry as a configuration time
 * dependency and stores its item id string as that side's graph node. run passes each pair of
 * nodes to ConfigurationUtils.compareChangeHistoryConfigurations. The node maps are written in
 * getCommonComponents and read in run, so that call must come first.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WsCompareCompConfigurationsOperation extends
        AbstractCompareOperation {

    private final IWorkspaceHandle target;

    private final IWorkspaceHandle source;

    /**
     * Maps a component id to the UUID string of the source workspace's component entry; the target
     * map holds the entry on the other side.
     */
    private final Map<UUID, String> sourceGraphNodes = new HashMap<UUID, String>();

    private final Map<UUID, String> targetGraphNodes = new HashMap<UUID, String>();

    /**
     * Components the caller asked to compare; each must be in both workspaces, or
     * getCommonComponents throws before any comparison runs.
     */
    private final List<IComponentHandle> commonComponents;

    public WsCompareCompConfigurationsOperation(IWorkspaceHandle sourceWorkspace, IWorkspaceHandle targetWorkspace,
            List<IComponentHandle> commonComponents, ScmTransactionContext rtc) {
        super(rtc);
        this.source = sourceWorkspace;
        this.target = targetWorkspace;
        this.commonComponents = commonComponents;
    }

    @Override
    public UpdateReport run(IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            
            operationStart();
            
            UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
            // If getCommonComponents throws, the loop body never runs and no report is returned.
            for (IComponentHandle comp : getCommonComponents()) {
                String sgn = sourceGraphNodes.get(comp.getItemId());
                String tgn = targetGraphNodes.get(comp.getItemId());
                ConfigurationUtils.compareChangeHistoryConfigurations(comp, sgn, tgn, result, rtc);
            }

            return result;
        }

        // restricts this.components to the components present in both workspaces,
        // fails if a requested component is not in both, records the graph node
        // of each side's component entry and returns the common component handles
        private Collection<IComponentHandle> getCommonComponents() throws TeamRepositoryException {

            Map<UUID, ComponentEntry> sourceEntries = getEntryMap(source);
            Map<UUID, ComponentEntry> targetEntries = getEntryMap(target);

            // Copying the source key set keeps the entry map returned by getEntryMap unchanged
            // while retainAll forms the intersection.
            Set<UUID> commonComponentsIds = new HashSet<UUID>(sourceEntries.keySet());
            commonComponentsIds.retainAll(targetEntries.keySet());
            // Removing keys through keySet() drops the matching entries from components itself, so
            // only components found in both workspaces reach the loop below.
            components.keySet().retainAll(commonComponentsIds);

            // With common ids {B,C} and requested {B,E}, containsAll fails, removeAll leaves {E},
            // and the exception names E; when several ids are missing, only the first one the
            // iterator yields is reported.
            Set<UUID> specified = ConfigUtil.getItemIds(commonComponents);
            if (!commonComponentsIds.containsAll(specified)) {
                specified.removeAll(commonComponentsIds);
                UUID compId = specified.iterator().next();
                // The missing id is mapped back to the caller's handle through a table built from
                // the requested list, so its name tag can fill the localized message.
                IComponentHandle ch = (IComponentHandle) ConfigUtil.tableForItems(commonComponents).get(compId);
                String message = NLS.bind(Messages.getString("WsCompareCompConfigurationsOperation.0"), ComponentUtils.nameTag(ch, rtc), //$NON-NLS-1$
                    new Object[0]);
                throw new ComponentNotInWorkspaceException(message);
            }

            for (IComponentHandle comp : components.values()) {

                UUID compId = comp.getItemId();
                ComponentEntry sourceEntry = sourceEntries.get(compId);
                // Only per-entry configuration time dependencies are registered here, one for each
                // side of each component visited.
                rtc.addConfigurationTimeDependency(sourceEntry);

                ComponentEntry targetEntry = targetEntries.get(compId);
                rtc.addConfigurationTimeDependency(targetEntry);

                // getUuidValue turns each entry's item id into the String stored in the node maps.
                sourceGraphNodes.put(compId, sourceEntry.getItemId().getUuidValue());
                targetGraphNodes.put(compId, targetEntry.getItemId().getUuidValue());
            }

            return components.values();
        }
}
