/*
 * Creates an active change set in one component of a workspace and appends it as the new tip of
 * that component's history graph. Run looks up the workspace and its entry for the component,
 * builds and checks the change set, then edits a working copy of the entry to point at a graph
 * node made from the change set on top of the latest fetched tip. The result wraps the new change
 * set.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

public class CreateChangeSetOperation extends ScmServiceOperation
{
    private final IWorkspaceHandle workspaceHandle;
    private final IComponentHandle componentHandle;
    private final String comment;
    /**
     * When true, run also makes the new change set the entry's current change set.
     */
    private final boolean setCurrent;
    private final HistoricEntry.OperationKind op;

    public CreateChangeSetOperation(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String comment, boolean setCurrent, HistoricEntry.OperationKind operation, ScmTransactionContext rtc)
    {
        super(rtc);
        this.op = operation;
        this.workspaceHandle = workspaceHandle;
        this.componentHandle = componentHandle;
        this.comment = comment;
        this.setCurrent = setCurrent;
    }

    @Override
    public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        operationStart();
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);

        ComponentEntry wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);
        // A component with no entry in the workspace ends the operation before any change set is
        // created.
        if (wce == null)
        {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            // Reached only if the call above returns instead of throwing.
            return null;
        }

        // Create a changeset
        ChangeSet changeSet = ScmFactory.eINSTANCE.createChangeSet();
        rtc.initAndAddNewItem(changeSet);
        changeSet.setActive(true);
        changeSet.setOwner(rtc.getLoggedInContributorHandle());
        changeSet.setLastUpdatedDate(rtc.getTransactionTime());

        changeSet.setComponent(wce.getComponent());
        // A null comment is stored as an empty string, so the constraint check below sees a
        // non-null value.
        changeSet.setComment(comment == null ? "" : comment);  //$NON-NLS-1$

        // Runs after every property is set, so the whole change set is checked before the
        // workspace is touched.
        ValidationUtils.checkPropertyConstraints(changeSet);

        // Update the workspace
        wce = rtc.getWorkingCopy(wce, op);

        // This fetches the most up to date tip - wce contains the expected tip
        HistoryGraphNode hgn = HistoryGraphUtil.fetch(rtc, wce.getHistoryGraphNode());

        // Add the changeset to the graph as the new tip
        HistoryGraphNode newGraphNode = rtc.createGraphNode(changeSet, hgn);
        // The entry refers to the new node twice: by hash here and by the node's item id in the
        // change history handle below.
        wce.setHistoryGraphNode(newGraphNode.getHashIdentifier());
        wce.setChangehistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
        wce.getChangehistory().setItemId(newGraphNode.getId());
        // The change history state moves to the next value after the one the entry held.
        wce.setChangeHistoryState(ScmTransactionContext.getNextTime(wce.getChangeHistoryState()));
        
        if (setCurrent)
        {
            wce.setCurrentChangeSet(changeSet);
        }

        WorkspaceItemResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemResult();
        result.setItem(changeSet);
        return result;
    }
}
