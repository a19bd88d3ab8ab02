package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for operations that compare configurations keyed by component item id; getEntryMap also
 * fills the shared components map as a side effect.
 */
public abstract class AbstractCompareOperation extends ScmServiceOperation {

    public AbstractCompareOperation(ScmTransactionContext rtc) {
        super(rtc);
    }

    /**
     * Filled by getEntryMap and by the snapshot compares; entries accumulate across calls and are never cleared here.
     */
    protected final Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();

    /**
     * Gets the readable baselines of the baseline set.
     * @param bset the baseline set
     * @return a map of ComponentIds to baseline
     * @throws TeamRepositoryException
     */
    protected Map<UUID, IBaseline> getBaselineMap(IBaselineSetHandle bset) throws TeamRepositoryException {
        List<IBaselineHandle> baselineHandles = ((IBaselineSet) rtc.fetchLatest(bset)).getBaselines();
        List<Baseline> baselines = FetchUtil.fetchAllLatest(baselineHandles, rtc);
        // filter for read access
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // Baselines the caller may not read are dropped, so their components are simply absent
        // from the returned map rather than causing an error.
        baselines = validator.filterForReadAccess(baselines);

        Map<UUID, IBaseline> result = new HashMap<UUID, IBaseline>();
        for(Baseline b : baselines){
            // Keyed by component id; if two readable baselines share a component, the later one in
            // fetch order overwrites the earlier.
            result.put(b.getComponent().getItemId(), b);
        }
        return result;
    }

    /**
     * Gets the ComponentEntries from the workspace.
     * @param ws the workspace
     *
     * @return a Map of ComponentIds to ComponentEntries
     *
     * @throws TeamRepositoryException
     */
    protected Map<UUID, ComponentEntry> getEntryMap(IWorkspaceHandle ws) throws TeamRepositoryException {
        // Copied into an ArrayList so subList can be taken by index below.
        List<ComponentEntryHandle> CEHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils
                .findComponentEntriesForWorkspace(ws, rtc));
        Map<UUID, ComponentEntry> result = new HashMap<UUID, ComponentEntry>();
        int left = CEHandles.size();
        int i = 0;
        // fetch the entries in batches of 2048
        while (left > 0) {
            // Batch i starts at i*2048; for 5000 handles the batches are 0-2047, 2048-4095 and
            // 4096-4999 (size 904).
            int from = i * 2048;
            int size = Math.min(2048, left);
            List<ComponentEntry> fetched = rtc.fetchLatest(CEHandles.subList(from, from + size));
            for (ComponentEntry ce : fetched) {
                IComponentHandle component = ce.getComponent();
                result.put(component.getItemId(), ce);
                // Records the component handle so subclasses can look components up by id after
                // the entry map is built.
                components.put(component.getItemId(), component);
            }

            left -= size;
            i++;
        }
        return result;
    }
}
