/*
 * Compares the change histories of source and target baselines, one component at a time, and
 * collects every difference into a single update report. The constructor checks the arguments and
 * fetches all distinct baselines in one call. It then pairs sources with targets by component
 * rather than by array position. Each component must appear exactly once on each side. run walks
 * the affected components and compares the history graph nodes of that component's source and
 * target baselines.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CompareBaselineConfigsOperation extends ScmServiceOperation {

    /**
     * Target baseline handles keyed by component item id.
     */
    private final Map<UUID, IBaselineHandle> targets;
    /**
     * Source baseline handles keyed by component item id.
     */
    private final Map<UUID, IBaselineHandle> sources;
    /**
     * This can only be computed AFTER baselines are added
     */
    private final Map<UUID, IComponentHandle> affectedComponents;
    /**
     * Fetched source and target baselines keyed by baseline item id, not by component.
     */
    private final Map<UUID, Baseline> baselines;

    public CompareBaselineConfigsOperation(IBaselineHandle[] sourceBaselines, IBaselineHandle[] targetBaselines, final ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Null arguments are reported as a TeamRepositoryException wrapping an
        // IllegalArgumentException, the same form used for every check below.
        if (sourceBaselines == null || rtc == null || targetBaselines == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        this.rtc = rtc;

        // Equal lengths are required. Two empty arrays pass, and run then returns an empty report.
        if (sourceBaselines.length != targetBaselines.length) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        this.targets = new HashMap<UUID, IBaselineHandle>(targetBaselines.length);
        this.sources = new HashMap<UUID, IBaselineHandle>(sourceBaselines.length);
        this.affectedComponents = new HashMap<UUID, IComponentHandle>(sourceBaselines.length);

        // Keyed by item id, so a baseline given twice or on both sides is fetched only once.
        Map<UUID, IBaselineHandle> toFetch = new HashMap<UUID, IBaselineHandle>(sourceBaselines.length);
        // validate the array elements are not null
        for (int i = 0; i < sourceBaselines.length; i++) {
            IBaselineHandle source = sourceBaselines[i];
            if (source == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            IBaselineHandle target = targetBaselines[i];
            if (target == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            toFetch.put(source.getItemId(), source);
            toFetch.put(target.getItemId(), target);
        }
        this.baselines = ConfigUtil.tableForItems(rtc.fetchLatest(new ArrayList<IBaselineHandle>(toFetch.values())));
        for (int i = 0; i < sourceBaselines.length; i++) {
            IBaselineHandle source = sourceBaselines[i];
            IBaseline sourceBaseline = baselines.get(source.getItemId());
            IComponentHandle component = sourceBaseline.getComponent();
            affectedComponents.put(component.getItemId(), component);
            // put returns the previous value, so a second source baseline for the same component
            // fails. For example, two sources in component C make the second put return the first
            // handle.
            if (sources.put(component.getItemId(), source) != null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            IBaselineHandle target = targetBaselines[i];
            IBaseline targetBaseline = baselines.get(target.getItemId());
            // The same one-per-component rule applied to the targets.
            if (targets.put(targetBaseline.getComponent().getItemId(), target) != null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        // Each component needs both a source and a target. For example, sources in {A,B} and
        // targets in {A,C} fail here even though the counts match.
        if (!sources.keySet().equals(targets.keySet())) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }

    @Override
    public IUpdateReport run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        operationStart();
        UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // HashMap order is unspecified, but all comparisons add to the same report.
        for (IComponentHandle component : affectedComponents.values()) {
            IBaselineHandle sourceBaselineHandle = sources.get(component.getItemId());
            Baseline sourceBaseline = baselines.get(sourceBaselineHandle.getItemId());
            IBaselineHandle targetBaselineHandle = targets.get(component.getItemId());
            Baseline targetBaseline = baselines.get(targetBaselineHandle.getItemId());
            ConfigurationUtils
                    .compareChangeHistoryConfigurations(component, sourceBaseline.getHistoryGraphNode(), targetBaseline.getHistoryGraphNode(), result, rtc);
        }
        return result;
    }
}
