/*
 * Resumes a contributor's suspended change sets into a workspace, or only computes the result when
 * bit 0x1 of the flags is set. run groups the requested handles by component and checks that each
 * change set is still on the logged-in contributor's suspended list and that each component is in
 * the workspace. It then replays each component's change sets through AcceptImpl, trying orderings
 * from HistoryGraphUtil until one is accepted. The failures of all orderings are reduced to one
 * exception, and a gap can instead be queued on a shared AcceptChangeSetsWithGapsOperation that
 * runs once after all components. On a real run the change sets are then taken off the suspended
 * list.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.ResumeNonSuspendedChangeSetException;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ResumeOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResumeOperation extends ScmServiceOperation {

  /**
   * Builds a ResumeNonSuspendedChangeSetException from a message; run uses it when a requested
   * change set is not on the contributor's suspended list.
   */
  private static final IExceptionFactory RESUME_NON_SUSPENDED = new IExceptionFactory.AbstractExceptionFactory() {
    @Override
    public TeamRepositoryException createException(String msg) {
      return new ResumeNonSuspendedChangeSetException(msg);
    }
  };

  private Workspace workspace;
  private final int flags;
  /**
   * Fixed-size list view over the same array as suspendedChangeSets, so both hold the caller's
   * handles in request order; run reads this list for grouping and passes the array to
   * SuspendUtils.removeSuspended.
   */
  private final List<IChangeSetHandle> requestedEntries;
  private final IChangeSetHandle[] suspendedChangeSets;
  /**
   * Handed unchanged to every AcceptImpl.acceptIntoComponentSilo call; the constructor allows it
   * to be null.
   */
  private final GapUtil.GapInfoCollector collector;

  /**
   * Rejects a null workspace, handle array or transaction context with IllegalArgumentException;
   * flags is kept as given and decoded only in run.
   */
  public ResumeOperation(Workspace workspace, int flags, IChangeSetHandle[] suspended, ScmTransactionContext rtc,
      GapUtil.GapInfoCollector collector) {
    if (workspace == null || suspended == null || rtc == null) {
      throw new IllegalArgumentException();
    }
    this.workspace = workspace;
    this.flags = flags;
    this.suspendedChangeSets = suspended;
    this.requestedEntries = Arrays.asList(suspended);
    this.rtc = rtc;
    this.collector = collector;
  }

  public IUpdateReport run(IRepositoryProgressMonitorHandle repositoryProgressMonitorHandle)
      throws TeamRepositoryException {
    // The report records the workspace time before any change is made, and the workspace is
    // registered with the transaction context as a time dependency.
    UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
    updateReport.setStateBefore(workspace.getTime());
    rtc.addWorkspaceTimeDependency(workspace);

    Map<UUID, List<IChangeSetHandle>> siloedEntries = new HashMap<UUID, List<IChangeSetHandle>>();
    Map<UUID, List<ChangeSet>> siloedChangeSets = new HashMap<UUID, List<ChangeSet>>();
    Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
    Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
    // Groups handles and fetched change sets by component id in request order; for example h1 and
    // h2 in component A and h3 in B give siloedEntries {A: [h1, h2], B: [h3]}.
    for (IChangeSetHandle entry : requestedEntries) {
      ChangeSet changeSet = rtc.fetchLatest(entry);
      IComponentHandle component = changeSet.getComponent();
      UUID componentItemId = component.getItemId();
      components.put(componentItemId, component);
      List<IChangeSetHandle> entries = siloedEntries.get(componentItemId);
      if (entries == null) {
        entries = new ArrayList<IChangeSetHandle>();
        siloedEntries.put(componentItemId, entries);
      }
      entries.add(entry);

      List<ChangeSet> cSets = siloedChangeSets.get(componentItemId);
      if (cSets == null) {
        cSets = new ArrayList<ChangeSet>();
        siloedChangeSets.put(componentItemId, cSets);
      }
      cSets.add(changeSet);
      changeSets.put(changeSet.getItemId(), changeSet);
    }

    // check if changeSets are on the suspended list to begin with..
    Map<UUID, IChangeSetHandle> suspended = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc);
    // Example: requested ids {c1, c2, c3} against suspended {c1, c3, c9} leave the difference
    // {c2}, which is reported; with several missing ids the one reported depends on HashSet
    // iteration order, not on request order.
    if (!suspended.keySet().containsAll(changeSets.keySet())) {
      Set<UUID> difference = new HashSet<UUID>(changeSets.keySet());
      difference.removeAll(suspended.keySet());
      if (difference.isEmpty()) {
        // should not be possible; log it to gather data
        IllegalStateException ise = new IllegalStateException("There should be a difference between suspended and incoming suspended."); //$NON-NLS-1$
        rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
        throw ise;
      }
     //report first ...
      UUID first = difference.iterator().next();
      throw RESUME_NON_SUSPENDED.createException(Messages.getString("ResumeOperation.0"), changeSets.get(first)); //$NON-NLS-1$
    }

    Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components.values(), rtc);
    Map<UUID,ComponentEntry> entriesMap = new HashMap<UUID,ComponentEntry> ();
    for (ComponentEntry e : entries){
      entriesMap.put(e.getComponent().getItemId(), e);
    }
    // The found ids are removed from components, so the first remaining handle names a component
    // that is absent from the workspace.
    if (!entriesMap.keySet().containsAll(components.keySet())){
      components.keySet().removeAll(entriesMap.keySet());
      ComponentUtils.throwNotInWorkspaceException(components.values().iterator().next(), rtc);
    }
    final boolean active = true;
    // bit 0x1: calculate only
    final boolean preflight = (flags & 1) != 0;
    ResumeOperationDescriptor operation;
    boolean resumeSuccessful;
    AcceptChangeSetsWithGapsOperation portOperation = null;
    // Each component is resumed on its own; a failure that is not a portable gap throws out of
    // run, so removeSuspended is never reached.
    for (Map.Entry<UUID, List<IChangeSetHandle>> siloedEntry : siloedEntries.entrySet()) {
      UUID componentId = siloedEntry.getKey();
      ComponentEntry workspaceComponentEntry = entriesMap.get(componentId);
      // Registers this component's change history with the transaction context as a time
      // dependency.
      rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);
      List<ChangeSet> perComponentChangeSets = siloedChangeSets.get(componentId);
      resumeSuccessful = false;
      // bit 0x10: only the supplied ordering is tried
      HistoryGraphUtil.Ordering[] orderings = (flags & 0x10) != 0 ? new HistoryGraphUtil.Ordering[] {HistoryGraphUtil.Ordering.ORIGINAL} :
          HistoryGraphUtil.Ordering.values();
      // Collects one exception per failed ordering; an ordering that succeeds ends the labelled
      // block, so later orderings are never tried.
      List<TeamRepositoryException> exceptionsfromOrderings = new ArrayList<TeamRepositoryException>(orderings.length);
      List<List<IChangeSetHandle>> triedEntries = new ArrayList<List<IChangeSetHandle>>();
      operation = null;
      attempt : {
        for (HistoryGraphUtil.Ordering ordering : orderings) {
          // For each ordering, only replay if it hasn't been tried already.
          // This is needed in case the supplied ordering duplicates the
          // determined ordering or an ordering we already tried.
          try {
            List<IChangeSetHandle> orderedPerComponentEntries =
              HistoryGraphUtil.determineOrReorderEntries(ordering, siloedEntry.getValue(), rtc, perComponentChangeSets, workspaceComponentEntry.getItemId().getUuidValue() );
            // A mismatch throws a TeamRepositoryException, which is caught below like any accept
            // failure and counted against this ordering only.
            checkEntries(orderedPerComponentEntries, siloedEntry.getValue(), perComponentChangeSets);
            for (List<IChangeSetHandle> tried: triedEntries){
              if (HistoryGraphUtil.sameOrdering(tried, orderedPerComponentEntries)){
                //already tried it... user must have supplied selection that duplicated
                //determined or orders the same starting point
                orderedPerComponentEntries = null;
                break;
              }
            }
            // A duplicate ordering is neither recorded nor replayed; if every ordering is a
            // duplicate or empty and none throws, the component is skipped with no report and no
            // exception.
            if (orderedPerComponentEntries != null){
              triedEntries.add(orderedPerComponentEntries);
            }
            if (orderedPerComponentEntries != null && !orderedPerComponentEntries.isEmpty()) {
              // The descriptor is created before the accept, so if the accept throws, operation
              // still holds it for the gap porting below.
              operation = createDescriptor(workspaceComponentEntry, perComponentChangeSets);     
              ItemReportStore itemUpdateReports = AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry, orderedPerComponentEntries, null,
                  perComponentChangeSets, preflight, collector, rtc, operation);
              itemUpdateReports.addToUpdateReport(updateReport);
              ScmServiceInternal.updateAfterCommit(updateReport, workspaceComponentEntry, orderedPerComponentEntries, preflight, rtc);
              resumeSuccessful = true;
              break attempt;
            }
          } catch (TeamRepositoryException e) {
            exceptionsfromOrderings.add(e);
          }
        }
      }
      // An empty list gives null, which together with no success means nothing was replayed for
      // this component, and it is passed over.
      TeamRepositoryException exceptionToReport = getResumeExceptionToReport(exceptionsfromOrderings);
      if (resumeSuccessful || exceptionToReport == null) {
        continue;
      }

      // bit 0x2: gaps may be ported interactively
      if (exceptionToReport instanceof GapException && !preflight &&
          ! workspace.isStream() && (flags & 2) != 0) {
        // Gaps are ported in date order, not in the ordering that failed; this branch needs a
        // non-preflight run on a workspace that is not a stream, with bit 0x2 set.
        List<IChangeSetHandle> dateOrdering = HistoryGraphUtil.determineOrReorderEntries(HistoryGraphUtil.Ordering.BY_DATE, siloedEntry.getValue(), rtc, perComponentChangeSets, workspaceComponentEntry.getHistoryGraphNode());
        // One port operation is shared across components and is built with the first gapped
        // component's descriptor and the shared report; each later gapped component only adds its
        // own change sets.
        if (portOperation == null) {
          portOperation = new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle)workspace.getItemHandle(),
              operation, updateReport, AcceptFlags.getCurrentPatchHandlingDirective(flags));
        }
        portOperation.portChangeSets(workspaceComponentEntry.getComponent(), dateOrdering, (GapException) exceptionToReport);
      } else {
        // Any other failure, or a gap when porting is not allowed, aborts the whole resume.
        throw exceptionToReport;
      }
    }
    // Queued gap ports run only after every component has been handled, and before the suspended
    // list is changed.
    if (portOperation != null) {
      portOperation.run(repositoryProgressMonitorHandle);
    }

    // A preflight run leaves the suspended list as it was; otherwise every requested handle,
    // including those of components skipped above, is removed with the active flag set.
    if (!preflight) {
      SuspendUtils.removeSuspended(rtc.getLoggedInContributor(), suspendedChangeSets, rtc, active, repositoryProgressMonitorHandle);
    }
    return updateReport;
  }

  /**
   * Returns null for an empty list; otherwise picks one exception by kind rather than by the order
   * of the orderings.
   */
  private TeamRepositoryException getResumeExceptionToReport(List<TeamRepositoryException> exeptions) {
    //TODO: we need a proper way to report multiple exceptions
    TeamRepositoryException toReport = null;
    NWayConflictUnsupportedException nway = null;
    GapException gap = null;
    ActiveChangeSetsOverlapException overlap = null;
    TeamRepositoryException otherTRE = null;
    // Only the first exception of each kind is kept, and later ones of the same kind are dropped.
    for (TeamRepositoryException e: exeptions){
      if (e instanceof ActiveChangeSetsOverlapException){
        if (overlap == null){ //should only get 1
          overlap = (ActiveChangeSetsOverlapException) e;
        }
      } else if (e instanceof NWayConflictUnsupportedException){
        if (nway == null){ //should only get 1
          nway = (NWayConflictUnsupportedException) e;
        }
      }else if (e instanceof GapException){
        if (gap == null){ //should only get 1
          gap = (GapException) e;
        }
      } else {
        if (otherTRE == null) {
          otherTRE = e;
        }
      }
    }
    // Priority is overlap, then N-way conflict, then gap, then any other; for example [gap, other,
    // overlap] yields the overlap.
    if (overlap != null){
      toReport = overlap;
    } else if (nway != null){
      toReport = nway;
    } else if (gap != null){
      toReport = gap;
    } else {
      toReport = otherTRE;
    }
    return toReport;
  }

  /**
   * Describes one component's resume for AcceptImpl and the gap porting: the entry's workspace and
   * component, that component's change sets in request order, and the raw flags.
   */
  private ResumeOperationDescriptor createDescriptor(ComponentEntry workspaceComponentEntry,
      List<ChangeSet> perComponentChangeSets) {
    ResumeOperationDescriptor operation;
    operation = ScmDtoFactory.eINSTANCE.createResumeOperationDescriptor();
    operation.setWorkspace(workspaceComponentEntry.getWorkspace());
    operation.setComponents(workspaceComponentEntry.getComponent());
    operation.getChangeSets().addAll(perComponentChangeSets);
    operation.setFlags(flags);
    return operation;
  }

  /**
   * Checks that the reordering returned as many entries as were requested, and that the requested
   * entries are the change sets given: each id present once, and none left over.
   */
  private void checkEntries(List<IChangeSetHandle> resultEntries, List<IChangeSetHandle> originalEntries,
      List<ChangeSet> changeSets) throws TeamRepositoryException {
    if (originalEntries == null) {
      throw new TeamRepositoryException(new IllegalStateException("perComponentEntries should not be null")); //$NON-NLS-1$
    }
    // The size check uses the reordered list, but only the requested handles are matched by id
    // against the change sets.
    if (originalEntries.size() != resultEntries.size()) {
      throw new TeamRepositoryException(new IllegalStateException("perComponentEntries does not contain all entries")); //$NON-NLS-1$
    }
    Set<UUID> csIds = ConfigUtil.getItemIds(changeSets);
    for (IChangeSetHandle e : originalEntries) {
      // A requested id that is repeated fails on its second removal, because the first removal
      // already took it out of the set.
      if (!csIds.remove(e.getItemId())) {
        throw new TeamRepositoryException(new IllegalStateException("perComponentEntries does not contain all entries")); //$NON-NLS-1$
      }
    }
    // Leftover ids mean a change set had no matching requested handle.
    if (!csIds.isEmpty()) {
      throw new TeamRepositoryException(new IllegalStateException("perComponentEntries does not contain all entries")); //$NON-NLS-1$
    }
  }
}
