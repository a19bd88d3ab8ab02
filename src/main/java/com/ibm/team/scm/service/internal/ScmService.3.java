package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

@SuppressWarnings("nls")
public class ScmService extends AbstractScmService implements IScmService , IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService{

	/**
	 * Rejects an instruction when any of its item lists is null or holds a null element, so the
	 * commit code can iterate them without null checks.
	 */
	private void checkInstruction(CommitParameter parm) throws TeamRepositoryException {

		{
			List<IVersionable> itemsToSave = parm.getItemsToSave();
			if (itemsToSave == null)
				throw new TeamRepositoryException(new IllegalArgumentException());

			for (Iterator<IVersionable> it = itemsToSave.iterator(); it.hasNext();) {
				IVersionable item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToDelete = parm.getItemsToDelete();
			if (itemsToDelete == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToDelete.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToRevert = parm.getItemsToRevert();
			if (itemsToRevert == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToRevert.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IFolderHandle> foldersToDeleteSubtree = parm.getFoldersToDeleteSubtree();
			if (foldersToDeleteSubtree == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IFolderHandle> it = foldersToDeleteSubtree.iterator(); it.hasNext();) {
				IFolderHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToUndo = parm.getItemsToUndo();
			if (itemsToUndo == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToUndo.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToMarkAsMerged = parm.getItemsToMarkAsMerged();
			if (itemsToMarkAsMerged == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToMarkAsMerged.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<PredecessorInfo> predecessorInfos = parm.getPredecessorInfos();
			if (predecessorInfos == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<PredecessorInfo> it = predecessorInfos.iterator(); it.hasNext();) {
				PredecessorInfo info = it.next();
				if (info == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

	}

	/**
	 * Commits several change set instructions into one workspace within one transaction, grouped
	 * by component. Arguments are checked and ownership asserted before the transaction starts.
	 */
	public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle, final ICommitParameter[] instructions,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		checkValidTransaction(5);
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		assertNotStream(workspaceHandle, Messages.getString("ScmService.8")); //$NON-NLS-1$
		if (instructions == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// An empty batch is rejected rather than treated as a no-op.
		if (instructions.length == 0)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < instructions.length; i++) {
			// The cast assumes every instruction is a CommitParameter; any other ICommitParameter
			// implementation throws ClassCastException here.
			CommitParameter parm = (CommitParameter) instructions[i];
			if (parm.getChangeSet() == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			checkInstruction(parm);
		}
		WorkspaceUpdateReportResult result;
		checkSyncTimes(syncTimes);
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		// Records whether any commit operation asked for full history validation; the validator
		// after the transaction reads it to choose between full and modified-only validation.
		final Set<Boolean> runValidation = new HashSet<Boolean>(2);
		result = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			@SuppressWarnings("synthetic-access")
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				int len = instructions.length;

				// Lock all components in which instructions reside.
				IChangeSetHandle[] changeSets = new IChangeSetHandle[len];
				int k = 0;
				for (ICommitParameter instruction : instructions) {
					CommitParameter parm = (CommitParameter) instruction;
					changeSets[k++] = parm.getChangeSet();
				}
				// Locks the components of all change sets first, so the access checks and commits
				// below see a stable component state.
				List<IComponentHandle> lockedComponents = ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc,
						workspaceHandle, null, true, changeSets);

				checkReadAccess(rtc, workspaceHandle, lockedComponents.toArray(new IComponentHandle[lockedComponents.size()]));
				final WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, lockedComponents, false, rtc);
				validateSyncTimes(syncTimes);
				rtc.checkCancelled(monitor);
				Workspace w = WorkspaceUtils.retrieve(workspaceHandle, rtc);
				long timeBefore = w.getTime();
				// Compute sufficient capacity for .75 load factor
				Map<UUID, IChangeSetHandle> csetsByIds = new HashMap<UUID, IChangeSetHandle>((int) (len / .75));
				Map<UUID, ICommitParameter> parametersByCsId = new HashMap<UUID, ICommitParameter>((int) (len / .75));
				for (ICommitParameter p : instructions) {

					CommitParameter current = (CommitParameter) p;
					IChangeSetHandle cs = current.getChangeSet();
					csetsByIds.put(cs.getItemId(), cs);
					// Keyed by change set id, so two instructions naming the same change set leave
					// only the later one in both maps.
					parametersByCsId.put(cs.getItemId(), p);
				}
				Map<UUID, List<ChangeSet>> byComponent = ChangeSetUtils.organizeChangeSetHandles(csetsByIds.values().toArray(
						new IChangeSetHandle[len]), rtc);
				// for security write we want to do this all at once before the
				// main
				// operation itself
				List<VersionablePermissionDeniedException> pdes = new ArrayList<VersionablePermissionDeniedException>(1);
				for (IComponentHandle ch : lockedComponents) {
					// Every locked component is assumed to have an entry in byComponent; a
					// component with no grouped change set would give null here and fail in the
					// loop below.
					List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
					Map<UUID, IVersionableHandle> versionables = new HashMap<UUID, IVersionableHandle>();
					for (ChangeSet cs : changeSetsForComponent) {
						ICommitParameter icp = parametersByCsId.get(cs.getItemId());
						CommitParameter cp = (CommitParameter) icp;
						for (Iterator iter = cp.getItemsToSave().iterator(); iter.hasNext();) {
							IVersionable v = (IVersionable) iter.next();
							// Saves, deletes and subtree deletes are merged by item id, so an item
							// touched by several change sets in a component is checked once.
							versionables.put(v.getItemId(), (IVersionableHandle) v.getItemHandle());
						}
						for (Iterator iter = cp.getItemsToDelete().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							versionables.put(v.getItemId(), v);
						}
						for (Iterator iter = cp.getFoldersToDeleteSubtree().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							versionables.put(v.getItemId(), v);
						}
					}
					try {
						rtc.validateWriteAccess(ch, versionables.values().toArray(new IVersionableHandle[versionables.size()]));
					} catch (final VersionablePermissionDeniedException e) {
						pdes.add(e);
					}
				}
				// A single denial is rethrown as it is, with the AML detail attached; several
				// denials are wrapped in one exception built on the repository root.
				if (pdes.size() == 1) {
					VersionablePermissionDeniedException e = pdes.get(0);
					UUID repoId = e.getRepoId();
					generateAml(rtc, w, parametersByCsId, byComponent, e, repoId);
					throw e;
				}
				if (!pdes.isEmpty()) {
					VersionablePermissionDeniedException e = VersionablePermissionDeniedException.exceptionFor(
							NLS.bind(Messages.getString("ScmService.3"), rtc.getLoggedInContributor().getName()), //$NON-NLS-1$
							getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, pdes, false);
					UUID repoId = e.getRepoId();
					generateAml(rtc, w, parametersByCsId, byComponent, e, repoId);
					throw e;

				}
				// Each component's change sets are committed as one CommitOperation, and their
				// reports are merged into a single report afterwards.
				List<UpdateReport> reports = new ArrayList<UpdateReport>(byComponent.size());
				for (List<ChangeSet> perComponent : byComponent.values()) {
					ICommitParameter[] subset = new ICommitParameter[perComponent.size()];
					int i = 0;
					for (i = 0; i < perComponent.size(); i++) {
						subset[i] = parametersByCsId.get(perComponent.get(i).getItemId());
					}
					CommitOperation op = new CommitOperation(workspaceHandle, subset, rtc);
					CommitOperation.Result commitResult = op.run(monitor);
					runValidation.add(commitResult.validateAllHistory());
					reports.add(commitResult.getReport());
				}
				WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
				UpdateReport mergeUpdates = UpdateReportUtil.mergeUpdates(reports);
				// The merged report starts from the workspace time read before any commit ran in
				// this transaction.
				mergeUpdates.setStateBefore(timeBefore);
				result.setReport(mergeUpdates);
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, lockedComponents, true, rtc));
				return getUpdateReportAfterSave(result, workspaceHandle, false);

			}

			// Builds the readable detail attached to a permission-denied exception: one paragraph
			// per denied component, each followed by a bullet list of the items involved.
			@SuppressWarnings("synthetic-access")
			private void generateAml(ScmTransactionContext rtc, Workspace w, Map<UUID, ICommitParameter> parametersByCsId,
					Map<UUID, List<ChangeSet>> byComponent, final VersionablePermissionDeniedException e, UUID repoId) throws TeamRepositoryException {
				Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
				Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
				Text message = doc.createTextNode(e.getMessage());
				desc.appendChild(message);
				for (IComponentHandle ch : e.getComponents()) {
					String componentName = rtc.fetchLatest(ch).getName();
					Element compLink = AdvisorDetailConstants.makeComponentLink(doc, componentName, repoId, ch, componentName, w);
					Element boldCompLink = doc.createElement("b");
					boldCompLink.appendChild(compLink);
					Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
					UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, Messages.getString("ScmService.39"), //$NON-NLS-1$
							new Object[] { boldCompLink });
					// now enumerate the names of the affected versionables
					Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
					List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
					Set<UUID> inaccessible = new HashSet<UUID>();
					for (IVersionableHandle vh : e.getVersionables(ch)) {
						inaccessible.add(vh.getItemId());
					}

					for (ChangeSet cs : changeSetsForComponent) {
						ICommitParameter icp = parametersByCsId.get(cs.getItemId());
						CommitParameter cp = (CommitParameter) icp;
						for (Iterator iter = cp.getItemsToSave().iterator(); iter.hasNext();) {
							IVersionable v = (IVersionable) iter.next();
							// Saved items are listed only when the exception names them as
							// inaccessible. Deleted items and subtree folders are listed for every
							// change set in the component, and they show their item id because no
							// name is at hand.
							if (inaccessible.contains(v.getItemId()))
								VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch,
										(IVersionableHandle) v.getItemHandle(), v.getName());
						}
						for (Iterator iter = cp.getItemsToDelete().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch, v, NLS.bind(Messages
									.getString("ScmService.40"), v.getItemId().getUuidValue())); //$NON-NLS-1$
						}
						for (Iterator iter = cp.getFoldersToDeleteSubtree().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch, v, NLS.bind(Messages
									.getString("ScmService.41"), v.getItemId().getUuidValue())); //$NON-NLS-1$
						}
					}
					desc.appendChild(versionableList);
				}

				((VersionablePermissionDeniedExceptionData) e.getData()).setAml(UnifiedProcessDescriptionUtil.serializeDoc(doc));
			}
		}, new ITransactionValidator() {
			public void validate(ScmTransactionContext rtc) throws TeamRepositoryException {
				// Full validation runs when any commit requested it; otherwise only modified
				// change sets are validated, and a non-empty message becomes a logged
				// IllegalStateException that fails the transaction.
				if (runValidation.contains(Boolean.TRUE))
					defaultValidator.validate(rtc);
				else {
					IScmHistoryValidationService service = (IScmHistoryValidationService) getService(IScmHistoryValidationService.class);
					String v = service.validateModifiedChangesets(monitor);
					if (v.length() != 0) {
						IllegalStateException ise = new IllegalStateException(v.toString());
						rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw new TeamRepositoryException(ise);
					}
				}
			}
		}, monitor);
		return result;
	}

	/**
	 * Moves each item from its source change set to its target change set. The three arrays are
	 * parallel and must be the same length, so index i describes one move.
	 */
	public WorkspaceItemListResult relocateChanges(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] targetChangeSets,
			final IVersionableHandle[] itemsToMove, final IChangeSetHandle[] sourceChangeSets, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Unlike a null workspace, these argument errors throw a bare IllegalArgumentException and
		// are not wrapped in TeamRepositoryException.
		if (targetChangeSets == null)
			throw new IllegalArgumentException();
		if (itemsToMove == null)
			throw new IllegalArgumentException();
		if (sourceChangeSets == null)
			throw new IllegalArgumentException();
		if (targetChangeSets.length != sourceChangeSets.length)
			throw new IllegalArgumentException();
		int size = itemsToMove.length;
		if (size != sourceChangeSets.length)
			throw new IllegalArgumentException();
		Set<UUID> itemIds = new HashSet<UUID>();
		for (int i = 0; i < size; i++) {
			IChangeSetHandle source = sourceChangeSets[i];
			IChangeSetHandle target = targetChangeSets[i];
			IVersionableHandle item = itemsToMove[i];
			if (item == null)
				throw new IllegalArgumentException();
			// An item may appear only once, since moving the same item twice in one call is
			// rejected.
			if (!itemIds.add(item.getItemId()))
				throw new IllegalArgumentException();
			if (source == null)
				throw new IllegalArgumentException();
			if (target == null)
				throw new IllegalArgumentException();
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.9")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		WorkspaceItemListResult result = (WorkspaceItemListResult) runInTransaction(false, new ScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// The actual relocation is delegated to the internal service inside the
				// transaction; its result is wrapped so it can be completed after save.
				WorkspaceItemListResult result = internal.relocateChanges(workspaceHandle, targetChangeSets, itemsToMove, sourceChangeSets, currentState,
						syncTimes, monitor);
				return new ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
		return result;
	}

}
