/*
 * Compares the change-history configurations of the components that two snapshots (baseline sets)
 * both contain, and gathers the results into one UpdateReport. run calls operationStart first and
 * then getCommonComponents. That method intersects the component ids of the two baseline maps,
 * puts a handle for each shared id into the inherited components map, and stores each side's
 * baseline history graph node keyed by component id. run then passes each component's pair of
 * nodes to ConfigurationUtils.compareChangeHistoryConfigurations, which writes into the shared
 * report. The node maps are filled by getCommonComponents and read back in run, so the lookups
 * depend on that call coming first.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotCompareCommonCompConfigurationsOperation extends
        AbstractCompareOperation {

    private final IBaselineSetHandle target;

    private final IBaselineSetHandle source;

    /**
     * Maps a component item id to the history graph node string of that component's baseline in
     * the source snapshot.
     */
    private final Map<UUID, String> sourceGraphNodes = new HashMap<UUID, String>();

    /**
     * Same mapping for the target snapshot; HashMap.get returns null for an id that was never
     * recorded.
     */
    private final Map<UUID, String> targetGraphNodes = new HashMap<UUID, String>();

    public SnapshotCompareCommonCompConfigurationsOperation(IBaselineSetHandle s, IBaselineSetHandle t, ScmTransactionContext rtc) {
        super(rtc);
        this.source = s;
        this.target = t;
    }

    @Override
    public UpdateReport run(IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            
            operationStart();
            
            // A single report is shared by the whole loop, so the results for every component
            // accumulate in it; if no components are returned, it comes back as created.
            UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
            for (IComponentHandle comp : getCommonComponents()) {
                String sgn = sourceGraphNodes.get(comp.getItemId());
                String tgn = targetGraphNodes.get(comp.getItemId());
                ConfigurationUtils.compareChangeHistoryConfigurations(comp, sgn, tgn, result, rtc);
            }

            return result;
        }

        // adds the components present in both snapshots to this.components,
        // records the history graph node of each side's baseline
        // and returns the common component handles
        private Collection<IComponentHandle> getCommonComponents() throws TeamRepositoryException {

            Map<UUID, IBaseline> sourceEntries = getBaselineMap(source);
            Map<UUID, IBaseline> targetEntries = getBaselineMap(target);

            // Copying the source key set before retainAll leaves the map returned by
            // getBaselineMap unchanged; source {A,B,C} and target {B,C,D} leave {B,C}.
            Set<UUID> commonComponentsIds = new HashSet<UUID>(sourceEntries.keySet());
            commonComponentsIds.retainAll(targetEntries.keySet());

            for (UUID componentId : commonComponentsIds) {
                // Each handle is built from the component id alone, with null as the second
                // argument.
                components.put(componentId, (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null));
            }

            for (IComponentHandle comp : components.values()) {

                UUID compId = comp.getItemId();
                // The casts require getBaselineMap to yield Baseline instances, since
                // getHistoryGraphNode is read from Baseline.
                Baseline s = (Baseline) sourceEntries.get(compId);
                Baseline t = (Baseline) targetEntries.get(compId);

                sourceGraphNodes.put(compId, s.getHistoryGraphNode());
                targetGraphNodes.put(compId, t.getHistoryGraphNode());
            }

            return components.values();
        }

}
