/*
 * Turns gap findings from workspace operations into GapException objects and tries to advise a
 * resume that fills those gaps. GapInfoCollector is handed to a preflight ResumeOperation and
 * records, per component, each gapped item together with its before-state ids; handleGap then
 * turns that record into an exception via createGapException. advise checks read access and gives
 * advice only for resume descriptors. adviseResume preflights the resume, queries suspended change
 * sets whose changes end at a gapped item's before state, intersects the candidates across items,
 * and preflights again with one extra change set added.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentToVersionables;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.DiscardOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ResumeOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.operations.ResumeOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GapUtil {
	
	
	/**
	 * The message is chosen by operation type: deliver, discard and accept each get a fixed text,
	 * and anything else gets a generic text bound to the operation name. A null operation fails
	 * every instanceof test, so it takes the generic branch with "<unknown>" as the name.
	 */
	public static GapException createGapException(Collection<IVersionableHandle> itemsWithGaps, ComponentHandle component, WorkspaceOperationDescriptor operation) {
		String operationName = operation == null ? "<unknown>" : operation.getOperationName(); //$NON-NLS-1$
		String message=""; //$NON-NLS-1$
		if (operation instanceof DeliverCombinedOperationDescriptor) {
			message = Messages.getString("GapUtil.1");         //$NON-NLS-1$
		}
		else if (operation instanceof DiscardOperationDescriptor) {
			message = Messages.getString("GapUtil.2");         //$NON-NLS-1$
		}
		else if (operation instanceof AcceptOperationDescriptor || operation instanceof AcceptCombinedOperationDescriptor) {
		    message = Messages.getString("GapUtil.3");         //$NON-NLS-1$
		}
		else {
			message = (NLS.bind(Messages.getString("GapUtil.0"), operationName));         //$NON-NLS-1$
		}
		GapException ge = new GapException(message);
		// The description carries one ComponentToVersionables entry for the single given
		// component, plus the operation itself, so advise can later read the operation back from
		// the exception data.
		GapDescription desc = ScmDtoFactory.eINSTANCE.createGapDescription();
		ComponentToVersionables versionables = ScmDtoFactory.eINSTANCE.createComponentToVersionables();
		versionables.setComponent(component);
		versionables.getItems().addAll(itemsWithGaps);
		desc.getErrors().add(versionables);
		desc.setOperation(operation);
		ge.setData(desc);
		return ge;
		
		
	}
	


    /**
     * Attempts to create an operation descriptor that will resolve the gaps
     * described by the given {@link GapDescription gap description}. This may
     * include widening the operation to include more components, etc. If
     * multiple operations are required (such as accept and discard), then the
     * return value will be <code>null</code>.
     *
     * @param description
     *
     * @return An advised operation or <code>null</code> if no such advice can
     *         be given by the system.
     * @throws TeamRepositoryException
     */
    public static SiloedWorkspaceOperationDescriptor advise(GapDescription description, ScmTransactionContext rtc) throws TeamRepositoryException {
        WorkspaceOperationDescriptor opDescriptor = description.getOperation();
        // Read access to the operation's workspace is checked before any advice is computed.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(opDescriptor.getWorkspace());
        // Only resume descriptors can receive advice; discard and accept fall through to the null
        // return.
        if (opDescriptor instanceof ResumeOperationDescriptor) {
            return adviseResume((ResumeOperationDescriptor) opDescriptor, description.getItemsForWhichThereAreGaps(), rtc);
        }
        if (opDescriptor instanceof DiscardOperationDescriptor) {
            // TODO: Try to advise for discard.
        }
        if (opDescriptor instanceof AcceptOperationDescriptor) {
            // TODO: Try to advise for accept/deliver.
        }
        return null;
    }

    /**
     * Both maps are keyed by versionable item id, so calling addGapInfo again for the same item
     * replaces its handle and its before-state set.
     */
    private static class ComponentGapData {
        Map<UUID, IVersionableHandle> gappedItems = new HashMap<UUID, IVersionableHandle>();
        Map<UUID, Set<UUID>> beforeStates = new HashMap<UUID, Set<UUID>>();

        public ComponentGapData() {
        }

        public void addGapInfo(IVersionableHandle item, Set<UUID> beginnings) {
            UUID itemId = item.getItemId();
            gappedItems.put(itemId, item);
            beforeStates.put(itemId, beginnings);
        }
    }

    /**
     * producedGap is set by addGapInfo, but tryPreflightResume overwrites it after the run, so the
     * thrown GapException is what decides its final value.
     */
    public static class GapInfoCollector {
        public boolean producedGap = false;

        private Map<UUID, ComponentGapData> gapData = new HashMap<UUID, ComponentGapData>();

        private final WorkspaceOperationDescriptor operation;

        public GapInfoCollector(WorkspaceOperationDescriptor operation) {
            this.operation = operation;
        }

        public void addGapInfo(IComponentHandle componentHandle, IVersionableHandle item, Set<UUID> beginnings) {
            // Per-component data is created on the first gap reported for that component id.
            ComponentGapData data = gapData.get(componentHandle.getItemId());
            if (data == null) {
                data = new ComponentGapData();
                gapData.put(componentHandle.getItemId(), data);
            }
            data.addGapInfo(item, beginnings);
            producedGap = true;
        }

        /**
         * Returns the live key set of the component's before-state map rather than a copy, or an
         * immutable empty set when the component has no gaps.
         */
        public Set<UUID> keySet(IComponentHandle component) {
            ComponentGapData data = gapData.get(component.getItemId());
            if (data == null) {
                return Collections.emptySet();
            }
            return data.beforeStates.keySet();
        }

        /**
         * Returns a fresh copy with null ids removed, so {A, null} becomes {A}. The item id must
         * already be recorded for the component, because the looked-up set is iterated without a
         * null check.
         */
        public Set<UUID> getBeforeStates(IComponentHandle component, UUID itemId) {
            Set<UUID> result = new HashSet<UUID>();
            ComponentGapData data = gapData.get(component.getItemId());
            if (data != null) {
                Set<UUID> unfiltered = data.beforeStates.get(itemId);
                for (UUID id : unfiltered) {
                    if (id != null) {
                        result.add(id);
                    }
                }
                return result;
            }
            return result;
        }

        /**
         * Returns normally when the component has no recorded gaps; otherwise it throws with every
         * gapped item and that component's full before-state map attached.
         */
        public void handleGap(IComponentHandle component) throws GapException {
            if (hasGapForComponent(component)) {
                ComponentGapData data = gapData.get(component.getItemId());
                GapException gu = GapUtil.createGapException(data.gappedItems.values(), (ComponentHandle) component, operation);
                gu.setBeginningStates(data.beforeStates);
                throw gu;
            }
        }

        public boolean hasGapForComponent(IComponentHandle component) {
            return gapData.containsKey(component.getItemId());
        }

        /**
         * @return <code>false</code> - resume cannot yet tolerate the
         *         identification of an approximate common ancestor
         */
        public boolean isApproximateCommonAncestor() {
            return false;
        }
    }

    /**
     * Suspended change sets owned by the logged-in contributor form the candidate pool, and each
     * candidate may fill one or more gaps.
     */
    protected static SiloedWorkspaceOperationDescriptor adviseResume(ResumeOperationDescriptor opDescriptor, Collection<IVersionableHandle> itemsForWhichThereAreGaps, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Preconditions
        // 1. The set of itemsForWhichThereAreGaps is all against the same
        // component
        Map<UUID, IChangeSetHandle> universe = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributorHandle(), rtc);
        List<IChangeSetHandle> changeSets = opDescriptor.getChangeSets();
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets.toArray(new IChangeSetHandle[changeSets.size()]));
        // Change sets already in the resume are removed, so only additional change sets remain as
        // candidates.
        universe.keySet().removeAll(ConfigUtil.getItemIds(changeSets));
        Workspace workspace = rtc.fetchLatest(opDescriptor.getWorkspace());
        // The first preflight uses the caller's own flags; if no gap arises, the original
        // descriptor is returned unchanged as the advice.
        GapInfoCollector collector = tryPreflightResume(workspace, opDescriptor.getFlags(), changeSets, opDescriptor, rtc);
        if (!collector.producedGap) {
            return opDescriptor;
        }
        // pick a change set that fixes all items ...
        // if the universe is empty - fail
        if (universe.isEmpty()) {
            // With no candidates left, nothing can fill the gap.
            return null;
        }
        IServerQueryService qs = rtc.service(IServerQueryService.class);
        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        Map<UUID, Set<UUID>> potentialFillsByItem = new HashMap<UUID, Set<UUID>>();
        // Gapped item ids are read for the descriptor's component only, which relies on the stated
        // single-component precondition.
        Set<UUID> gappedItemIds = collector.keySet(opDescriptor.getComponents());
        for (UUID itemId : gappedItemIds) {
            // For each gapped item, this selects ids of change sets that change the item, end at
            // one of its before states, and belong to the candidate pool. Arguments are bound in
            // the order their UUID args were created: the item id, then the before states, then
            // the pool ids. For example, 2 before states and 3 candidates give 6 arguments.
            IDataQuery query = IDataQuery.FACTORY.newInstance(model);
            query.select(model.itemId());
            List<Object> arguments = new ArrayList<Object>();
            IPredicate predicate = model.changes().item().itemId()._eq(query.newUUIDArg());
            Set<UUID> beforeStates = collector.getBeforeStates(opDescriptor.getComponents(), itemId);
            IUUIDInputArg[] beforeArgs = new IUUIDInputArg[beforeStates.size()];
            for (int i = 0; i < beforeStates.size(); i++) {
                beforeArgs[i] = query.newUUIDArg();
            }
            IUUIDInputArg[] universeArgs = new IUUIDInputArg[universe.size()];
            // The pool args are sized from universe.size(), so their count matches the keys added
            // to arguments below.
            for (int i = 0; i < universeArgs.length; i++) {
                universeArgs[i] = query.newUUIDArg();
            }
            predicate = predicate._and(model.changes().after()._in(beforeArgs));
            predicate = predicate._and(model.itemId()._in(universeArgs));
            arguments.add(itemId);
            arguments.addAll(beforeStates);
            arguments.addAll(universe.keySet());
            query.filter(predicate);

            HashSet<UUID> potentialFillers = new HashSet<UUID>();
            // Every row is drained into the filler set, and the page is closed in finally even if
            // reading fails.
            IDataQueryResult page = qs.queryData(query, arguments.toArray());
            try {
                while (page.hasNext()) {
                    potentialFillers.add(page.nextDataRow().getUUID(0));
                }
            }
            finally {
                page.close();
            }
            potentialFillsByItem.put(itemId, potentialFillers);
        }
        // do some set intersection.
        Set<UUID> intersection = null;
        // Each item's filler set is copied before intersecting, so the stored sets are not
        // changed. For example, {c1,c2} and {c2,c3} leave {c2}. With no gapped items, intersection
        // stays null and no advice results.
        for (UUID itemId : gappedItemIds) {
            Set<UUID> fillaz = new HashSet<UUID>(potentialFillsByItem.get(itemId));
            if (intersection == null) {
                intersection = fillaz;
            }
            else {
                intersection.retainAll(fillaz);
            }
        }
        if (intersection != null && intersection.size() > 0) {
            // create our new operation.
            IChangeSetHandle ch = universe.get(intersection.iterator().next());
            List<IChangeSetHandle> csets = new ArrayList<IChangeSetHandle>(changeSets);
            csets.add(ch);
            // The second preflight runs with flags 0 on the original change sets plus the
            // candidate, to confirm that every gap is now filled.
            GapInfoCollector newCollector = tryPreflightResume(workspace, 0, csets, opDescriptor, rtc);
            if (!newCollector.producedGap) {
                // a resume operator is the perfect advice.
                ResumeOperationDescriptor op = ScmDtoFactory.eINSTANCE.createResumeOperationDescriptor();
                op.setWorkspace(opDescriptor.getWorkspace());
                op.setComponents(opDescriptor.getComponents());
                op.getChangeSets().addAll(csets);
                op.setFlags(0);
                return op;
            }
        }
        // Reached when no single candidate fills every gapped item, or when the widened resume
        // still hits a gap.
        return null;
    }

    /**
     * @param workspace
     * @param flags
     * @param changeSets
     *            - change sets to preflight the resume with
     * @param opDescriptor
     *            - operation descriptor
     * @param rtc
     * @return - collector whose producedGap tells whether the resume ran into
     *         a gap
     */
    private static GapInfoCollector tryPreflightResume(Workspace workspace, int flags, List<IChangeSetHandle> changeSets, ResumeOperationDescriptor opDescriptor, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The collector is bound to the descriptor, so any exception it raises carries the resume
        // operation.
        GapInfoCollector collector = new GapInfoCollector(opDescriptor);
        // Bit 1 is always OR'd into the given flags for the preflight run.
        ResumeOperation resumeOp = new ResumeOperation(workspace, 1 | flags, changeSets.toArray(new IChangeSetHandle[changeSets.size()]), rtc, collector);
        try {
            resumeOp.run(null);
            // A normal run resets producedGap to false even if gaps were recorded; only a
            // GapException sets it to true, and any other exception propagates to the caller.
            collector.producedGap = false;
        }
        catch (GapException e) {
            collector.producedGap = true;
        }
        return collector;
    }
}
