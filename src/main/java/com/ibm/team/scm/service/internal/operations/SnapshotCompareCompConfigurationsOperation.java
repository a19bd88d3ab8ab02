/*
 * Compares the change-history configurations of the components that two baseline sets share. The
 * run method starts the operation and creates one empty update report. It then gets the shared
 * components, a step that also fills the two graph-node maps. For each shared component it passes
 * the source and target history graph nodes to ConfigurationUtils along with that one report. The
 * maps are read only after getCommonComponents has filled them.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.Baseline;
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

public class SnapshotCompareCompConfigurationsOperation extends
        AbstractCompareOperation {

    private final IBaselineSetHandle target;

    private final IBaselineSetHandle source;

    /**
     * Maps a component item id to the history graph node of that component's baseline in the
     * source set. targetGraphNodes holds the same for the target set.
     */
    private final Map<UUID, String> sourceGraphNodes = new HashMap<UUID, String>();

    private final Map<UUID, String> targetGraphNodes = new HashMap<UUID, String>();

    /**
     * The components the caller asked to compare. Each one must appear in both baseline sets, or
     * getCommonComponents throws.
     */
    private final List<IComponentHandle> commonComponents;

    public SnapshotCompareCompConfigurationsOperation(IBaselineSetHandle s, IBaselineSetHandle t,
            List<IComponentHandle> commonComponents, ScmTransactionContext rtc) {
        super(rtc);
        this.source = s;
        this.target = t;
        this.commonComponents = commonComponents;
    }

    @Override
    public UpdateReport run(IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            
            operationStart();
            
            UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
            // The collection expression is evaluated once, before the loop starts, so both
            // graph-node maps are filled before the lookups below.
            for (IComponentHandle comp : getCommonComponents()) {
                String sgn = sourceGraphNodes.get(comp.getItemId());
                String tgn = targetGraphNodes.get(comp.getItemId());
                // Every call gets the same result object, so one report gathers the comparison of
                // every shared component.
                ConfigurationUtils.compareChangeHistoryConfigurations(comp, sgn, tgn, result, rtc);
            }

            return result;
        }

        // restricts this.components to the components present in both snapshots,
        // fails if a requested component is not in both, records the history
        // graph node of each side's baseline and returns the common component handles
        private Collection<IComponentHandle> getCommonComponents() throws TeamRepositoryException {

            Map<UUID, IBaseline> sourceEntries = getBaselineMap(source);
            Map<UUID, IBaseline> targetEntries = getBaselineMap(target);
            // Records the baselines' components, as getEntryMap records a workspace's.
            for (IBaseline b : sourceEntries.values()) {
                components.put(b.getComponent().getItemId(), b.getComponent());
            }

            // Intersects the component ids. With source {A,B,C} and target {B,C,D} this leaves
            // {B,C}, and components then keeps only B and C.
            Set<UUID> commonComponentsIds = new HashSet<UUID>(sourceEntries.keySet());
            commonComponentsIds.retainAll(targetEntries.keySet());
            components.keySet().retainAll(commonComponentsIds);

            Set<UUID> specified = ConfigUtil.getItemIds(commonComponents);
            // If the request is {B,E}, E is missing, removeAll leaves {E}, and only one missing
            // component is named in the exception.
            if (!commonComponentsIds.containsAll(specified)) {
                specified.removeAll(commonComponentsIds);
                UUID compId = specified.iterator().next();
                IComponentHandle ch = (IComponentHandle) ConfigUtil.tableForItems(commonComponents).get(compId);
                String message = NLS.bind(Messages.getString("WsCompareCompConfigurationsOperation.0"), ComponentUtils.nameTag(ch, rtc), //$NON-NLS-1$
                    new Object[0]);
                throw new ComponentNotInWorkspaceException(message);
            }

            for (IComponentHandle comp : components.values()) {

                UUID compId = comp.getItemId();
                // The cast reaches getHistoryGraphNode. Both lookups find a baseline because
                // components now holds only ids that are in both maps.
                Baseline s = (Baseline) sourceEntries.get(compId);
                Baseline t = (Baseline) targetEntries.get(compId);

                sourceGraphNodes.put(compId, s.getHistoryGraphNode());
                targetGraphNodes.put(compId, t.getHistoryGraphNode());
            }

            return components.values();
        }
}
