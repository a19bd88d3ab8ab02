package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.AcceptSuspendedChangeSetException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
		IScmHistoryValidationService {

	private final ScmTransactionContext rtc;

	@Override
	public IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle localBaselineSetHandle,
			IBaselineSetHandle removeBaselineSetHandle, IComponentHandle[] excludedComponents,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Both baseline sets are checked as a whole, then their baselines are filtered, so
		// unreadable baselines drop out of the comparison silently.
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		BaselineSet local = rtc.fetchLatest(localBaselineSetHandle);
		validator.checkReadAccess(local);
		BaselineSet remote = rtc.fetchLatest(removeBaselineSetHandle);
		validator.checkReadAccess(remote);
		Set<UUID> toExcludeIds = ConfigUtil.getItemIds(Arrays.asList(excludedComponents));
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		Map<UUID, Baseline> localByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, Baseline> remoteByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, String> historyByBaseline = new HashMap<UUID, String>();
		List<BaselineHandle> bh = local.getBaselines();
		List<Baseline> b = rtc.fetchLatest(bh);
		List<Baseline> localBaselines = validator.filterForReadAccess(b);
		bh = remote.getBaselines();
		b = rtc.fetchLatest(bh);
		List<Baseline> remoteBaselines = validator.filterForReadAccess(b);
		// A component on the exclude list appears in neither map. If one set holds two baselines
		// for the same component, the later one in the list wins.
		for(Baseline bb : localBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				localByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		for(Baseline bb : remoteBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				remoteByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		// Only components present on both sides are compared. Components on one side only still
		// appear in the local or remote component lists.
		Set<UUID> commonComponentIds = new HashSet<UUID>(localByComponent.keySet());
		commonComponentIds.retainAll(remoteByComponent.keySet());
		for (UUID compId : localByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getLocalComponents().add(comp);
		}
		for (UUID compId : remoteByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getRemoteComponents().add(comp);
		}
		for(UUID componentId : commonComponentIds) {
			ComponentHandle component = (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			BaselineHandle localBasisHandle = localByComponent.get(componentId);
			BaselineHandle remoteBasisHandle = remoteByComponent.get(componentId);
			String localNodeHash = historyByBaseline.get(localBasisHandle.getItemId());
			String remoteNodeHash = historyByBaseline.get(remoteBasisHandle.getItemId());
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(new LocalComponentData(localNodeHash, localBasisHandle, rtc), new LocalComponentData(remoteNodeHash, remoteBasisHandle, rtc), 0);
			SyncReportUtils.appendToSyncReport(report, component, result.getIncomingChangeSets(), result.getIncomingBaselines(), Collections.emptyList(), result.getOutgoingChangeSets(), result.getOutgoingBaselines(), Collections.emptyList(), result.getCommonBaseline(), false);
		}
		return report;
	}

	@Override
	public IUpdateReport conflictReport(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Sync times are validated before the workspace is fetched or checked.
		validateSyncTimes(syncTimes);
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(
				WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		// must not leak workspace
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
		// The time dependency is added only after the read check passes.
		rtc.addWorkspaceTimeDependency(workspace);
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
		UpdateReport conflictReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (ComponentEntry e : entries) {
			IComponent comp = rtc.fetchLatest(e.getComponent());
			// Entries whose component the caller cannot read are left out without an error, and no
			// history dependency is added for them.
			if (!validator.validateManagedItem((IManagedItem) comp))
				continue;
			rtc.addChangeHistoryTimeDependency(e);
			for (@SuppressWarnings("rawtypes") Iterator i = e.getConflicts().iterator(); i.hasNext();) {
				Conflict conflict = (Conflict) i.next();
				conflictReport.conflicts().add(ConflictUtils.createItemConflictReport(conflict, e.getComponent()));
			}
			internalSetUnchangedConfigurationStateSummaries(e, conflictReport);
		}
		// Before and after are both the current workspace time, because this report describes
		// state and changes nothing.
		conflictReport.setStateAfter(workspace.getTime());
		conflictReport.setStateBefore(workspace.getTime());
		return conflictReport;
	}

	private ComponentEntry addComponentEntry(ConfigurationHandle sourceConfig, boolean mayFromBasis,
											 Workspace workspace, IComponentHandle componentHandle, String hgn, BaselineHandle basis,
											 CurrentFlows flows)
			throws TeamRepositoryException {
		return WorkspaceUtils
				.addComponentEntry(workspace, componentHandle, hgn, basis, flows, sourceConfig, mayFromBasis, rtc);
	}

	/**
	 * Accepts the given change sets into the workspace, component by component.
	 *
	 * @param workspace the workspace to accept into
	 * @param flags the accept flags
	 * @param handles the change sets to accept
	 * @param monitor the progress monitor
	 * @return the report of the accept
	 * @throws TeamRepositoryException
	 */
	private UpdateReport internalAccept(final Workspace workspace, int flags, IChangeSetHandle[] handles,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		updateReport.setStateBefore(workspace.getTime());
		rtc.addWorkspaceTimeDependency(workspace);
		// Serves twice: first to list each component once, then, after workspace entries are
		// removed from it, as the set of components the workspace lacks.
		Set<UUID> unseenComponentIds = new HashSet<UUID>();
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
		List<ChangeSet> fetchedItems = rtc.fetchLatest(Arrays.asList(handles));
		for (ChangeSet changeSet :fetchedItems) {
			changeSets.put(changeSet.getItemId(), changeSet);
			if (unseenComponentIds.add(changeSet.getComponent().getItemId()))
				components.add(changeSet.getComponent());
		}
		// suspended change sets cannot be accepted
		final Map<UUID, IChangeSetHandle> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc
				.getLoggedInContributor(), rtc);
		// The requested ids minus the suspended ones. If this differs from the requested set, at
		// least one requested change set is suspended, and the whole accept is refused before any
		// component is touched.
		Set<UUID> union = new HashSet<UUID>(changeSets.keySet());
		union.removeAll(suspendedChangeSets.keySet());
		if (!union.equals(changeSets.keySet())) {
			// Some suspended changes would be accepted
			Set<UUID> difference = new HashSet<UUID>(changeSets.keySet());
			difference.removeAll(union);
			// HashSet order, so which suspended change set is attached to the exception is
			// arbitrary.
			final UUID first = difference.iterator().next();
			TeamRepositoryException tre = new AcceptSuspendedChangeSetException(
					Messages.getString("ScmServiceInternal.6")); //$NON-NLS-1$
			tre.setData(changeSets.get(first));
			throw tre;
		}
		// every component of the change sets must be in the workspace
		Collection<ComponentEntry> componentEntries
				= WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components, rtc);
		for (ComponentEntry e : componentEntries)
			unseenComponentIds.remove(e.getComponent().getItemId());
		if (!unseenComponentIds.isEmpty()) {
			UUID componentId = unseenComponentIds.iterator().next();
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
					Messages.getString("ScmServiceInternal.7"), ComponentUtils.nameTag(comp, rtc)), comp); //$NON-NLS-1$

		}
		AcceptChangeSetsWithGapsOperation portOperation = null;
		for (Iterator iter = componentEntries.iterator(); iter.hasNext();) {
			// Cancellation is checked between components, so components already handled stay
			// handled.
			rtc.checkCancelled(monitor);
			ComponentEntry workspaceComponentEntry = (ComponentEntry) iter.next();
			rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);
			// collect the change sets belonging to this component entry
			List<IChangeSetHandle> perComponentEntries = new ArrayList<IChangeSetHandle>();
			for (ChangeSet changeSet : fetchedItems) {
				ComponentHandle entryComponent = null;
				entryComponent = (ComponentHandle) changeSet.getComponent();
				if (entryComponent.sameItemId(workspaceComponentEntry.getComponent()))
					perComponentEntries.add((IChangeSetHandle) changeSet.getItemHandle());
			}
			// flag 0x1: preflight
			boolean preflight = (flags & 1) != 0;
			if (!perComponentEntries.isEmpty()) {
				AcceptOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
				operation.setWorkspace(workspaceComponentEntry.getWorkspace());
				operation.setComponents(workspaceComponentEntry.getComponent());
				final List<IChangeSetHandle> changeSetHandles = perComponentEntries;
				operation.getChangeSets().addAll(changeSetHandles);
				List<ChangeSet> csets = rtc.fetchLatest(changeSetHandles);
				boolean acceptSuccessful = false;
				final HistoryGraphUtil.Ordering[] orderings;
				// flag 0x10: only use the original ordering
				if ((flags & 0x10) != 0)
					orderings = new HistoryGraphUtil.Ordering[] { HistoryGraphUtil.Ordering.ORIGINAL };
				else
					orderings = HistoryGraphUtil.Ordering.values();
				List<TeamRepositoryException> exceptionsfromOrderings = new ArrayList<TeamRepositoryException>(orderings.length);
				// using a list instead of a set because HistoryGraphUtil.sameOrdering() is used instead
				// of perComponentEntries.equals(triedChangeSets)
				List<List<IChangeSetHandle>> triedEntries = new ArrayList<List<IChangeSetHandle>>();


				// accept into workspace.
				orderingsLoop:
				for (HistoryGraphUtil.Ordering ordering : orderings) {
					try {
						// Each ordering reorders the result of the previous attempt, not the
						// caller's list, so the list passed on to gap porting is the last ordering
						// tried.
						perComponentEntries = HistoryGraphUtil.determineOrReorderEntries(ordering, perComponentEntries, rtc, csets,
								workspaceComponentEntry.getItemId().getUuidValue());
						// skip this attempt if we already tried the new ordering
						for (List<IChangeSetHandle> tried : triedEntries) {
							if (HistoryGraphUtil.sameOrdering(tried, perComponentEntries)) {
								continue orderingsLoop;
							}
						}
						// Recorded before the attempt, so an ordering that throws is also not
						// tried again under another ordering name.
						triedEntries.add(perComponentEntries);
						// An empty ordering accepts nothing and leaves acceptSuccessful false.
						// With no exceptions collected, the component still counts as done.
						if (!perComponentEntries.isEmpty()) {
							ItemReportStore itemUpdateReports = AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry,
									perComponentEntries, null, Collections.EMPTY_LIST, preflight, null, rtc, operation);
							itemUpdateReports.addToUpdateReport(updateReport);
							updateAfterCommit(updateReport, workspaceComponentEntry, perComponentEntries, preflight, rtc);
							acceptSuccessful = true;
							break; //..to orderings loop
						}
					} catch (TeamRepositoryException e) {
						// A failed ordering does not abort the accept. The next ordering is tried,
						// and the collected exceptions are ranked only after all have failed.
						exceptionsfromOrderings.add(e);
					}
				}

				TeamRepositoryException exceptionToReport = getAcceptExceptionToReport(exceptionsfromOrderings);
				// Reached with a null exception only when every ordering was skipped or empty.
				if (acceptSuccessful || exceptionToReport == null) {
					// That's enough.
				} else if (exceptionToReport instanceof GapException
						&& !preflight
						&& !workspace.isStream() && (flags & 2) != 0) {
					// flag 0x2: accepting with gaps is allowed, so port the change sets in date order
					List<IChangeSetHandle> dateOrdering = HistoryGraphUtil.determineOrReorderEntries(HistoryGraphUtil.Ordering.BY_DATE, perComponentEntries, rtc,
							csets, workspaceComponentEntry.getHistoryGraphNode());
					// Created once and shared by all components, so one port operation carries the
					// gap change sets of every component.
					if (portOperation == null) {
						portOperation = new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle) workspace
								.getItemHandle(), operation, updateReport, AcceptFlags
								.getCurrentPatchHandlingDirective(flags));
					}
					portOperation.portChangeSets(workspaceComponentEntry.getComponent(), dateOrdering, (GapException) exceptionToReport);

				} else {
					throw exceptionToReport;
				}
			}
		}
		// Porting runs only after every component has been handled, so all direct accepts are
		// recorded in the report first.
		if (portOperation!=null) {
			portOperation.run(monitor);
		}
		return updateReport;
	}

	/**
	 * Ranks the failures: overlap over n-way conflict over gap over anything else. Within each
	 * kind the first one collected wins. An empty list gives null.
	 */
	private TeamRepositoryException getAcceptExceptionToReport(List<TeamRepositoryException> exeptions) {
		TeamRepositoryException toReport = null;
		NWayConflictUnsupportedException nway = null;
		GapException gap = null;
		ActiveChangeSetsOverlapException overlap = null;
		TeamRepositoryException otherTRE = null;

		for (TeamRepositoryException e : exeptions) {
			if (e instanceof ActiveChangeSetsOverlapException && overlap == null) {
				overlap = (ActiveChangeSetsOverlapException) e;
			} else if (e instanceof NWayConflictUnsupportedException && nway == null) {
				nway = (NWayConflictUnsupportedException) e;
			} else if (e instanceof GapException && gap == null) {
				gap = (GapException) e;
			} else if (otherTRE == null) {
				otherTRE = e;
			}
		}

		if (overlap != null) {
			toReport = overlap;
		} else if (nway != null) {
			toReport = nway;
		} else if (gap != null) {
			toReport = gap;
		} else {
			toReport = otherTRE;
		}

		return toReport;
	}

	public static void updateConfiguration(
			Map<UUID, ModifiedStateSelection> modifiedStateSelections, VersionableHandle itemHandle, UUID stateId, UUID parentId,
			String nameInParent, Map<UUID, StateSelection> currentStateSelections) {
		UUID itemId = itemHandle.getItemId();
		ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
		// The first change to an item starts from its current selection. Later calls for the same
		// item overwrite state, parent and name on that same copy.
		if (xsel == null) {
			StateSelection sel2 = currentStateSelections.get(itemId);
			xsel = new ModifiedStateSelection(sel2);
			modifiedStateSelections.put(itemId, xsel);
		}
		xsel.setState(stateId);
		xsel.setParent(parentId);
		xsel.setName(nameInParent);
	}

	public static List<Object[]> internalRetrieveRecentChangePairsAffecting(ChangeHistory history,
			Collection<? extends IVersionableHandle> itemHandles, boolean excludeActive, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// Empty input returns at once, without reading the history.
		if (itemHandles.isEmpty())
			return Collections.emptyList();
		// Sized so that the set holds itemHandles.size() ids under the default 0.75 load factor
		// without rehashing.
		Set<UUID> seeking = new HashSet<UUID>(itemHandles.size() * 4 / 3);
		for (IVersionableHandle v : itemHandles)
			seeking.add(v.getItemId());
		List<ChangeHistoryEntry> entries = history.getRecentEntries();// can be a lot
		if (excludeActive) {
			// Drops the last getActiveCount() entries, so active entries are expected at the end
			// of the recent list.
			entries = entries.subList(0, entries.size() - history.getActiveCount());
		}
		int top = entries.size();
		// change sets are fetched in pages of 2048
		List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(Math.min(2048, top));
		List<Object[]> results = new ArrayList<Object[]>();
		// Example: 5000 entries are fetched as 0..2048, 2048..4096 and 4096..5000, giving three
		// fetches.
		for (int i = 0; i < top; i += 2048) {
			int max = Math.min(i + 2048, top);
			List<ChangeHistoryEntry> subList = entries.subList(i, max);
			for (ChangeHistoryEntry e : subList)
				toFetch.add(e.getChangeSet());
			List<ChangeSet> fetched = rtc.fetchLatest(toFetch);
			// The buffer is reused for the next page.
			toFetch.clear();
			// Each pair is {ChangeSet, Change}. A change set appears once for every matching
			// change it holds, in history order.
			for (ChangeSet cs : fetched) {
				for (Change change : cs.getChanges()) {
					if (seeking.contains(change.getItem().getItemId()))
						results.add(new Object[] { cs, change });
				}
			}
		}
		return results;
	}

}
