/*
 * Backfills the stored customContext and readPermissionMode columns for Workspace rows, then
 * ComponentOwner rows, in two passes run through the inherited runTask helper. Each pass loads a
 * checkpoint time from repository properties and queries items modified at or before it, newest
 * first. It fetches them in batches of 2048 and batch-updates the rows whose context is non-null
 * or whose mode is non-zero. After each batch it saves the oldest modified time seen as the new
 * checkpoint. repairsDone, set only when both passes report completion, makes getFixedDelay return
 * -1; until then it returns 1, and deactivate clears it.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.service.internal.AbstractScmInterruptibleAsyncTask;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Migrates the queryable attributes customContext and readPermissionMode:
 * 
 * Workspace customContext: publicly query-able read permission mode:
 * The migration checks every Workspace in the repository for an assigned 
 * customContext or readPermissionMode and writes the values to the cachedColumns.
 * It runs incrementally to avoid problems when large numbers of Workspaces exist.
 * 
 * ComponentOwner customContext: publicly query-able read permission mode:
 * The migration checks every ComponentOwner in the repository for an assigned 
 * customContext or readPermissionMode and writes the values to the cachedColumns.
 * It runs incrementally to avoid problems when large numbers of ComponentOwners exist.
 */
public class QueryableAttributeMigrationTask extends AbstractScmInterruptibleAsyncTask {

    /**
     * Serves as the task id and as the prefix of every repository property key this task stores.
     */
    private static final String ID = "com.ibm.team.scm.queryableAttributeMigration"; //$NON-NLS-1$

    /**
     * Per-pass key prefix; START_TIME or LAST_MODIFIED is appended, giving for example ID +
     * ".workspace.customContext.lastModified".
     */
    private static final String WORKSPACE_CUSTOM_CONTEXT     = ID+".workspace.customContext"; //$NON-NLS-1$

    private static final String COMPONENT_OWNER_CUSTOM_CONTEXT = ID+".componentOwner.customContext"; //$NON-NLS-1$
    private static final String START_TIME = ".startTime"; //$NON-NLS-1$
    private static final String LAST_MODIFIED = ".lastModified"; //$NON-NLS-1$
    
    /**
     * Volatile so the value written at the end of runTask is visible to whichever thread later
     * calls getFixedDelay.
     */
    private volatile boolean repairsDone = false;

    public String getTaskId() {
        return ID;
    }

    protected void deactivate() {
        repairsDone = false; // allow this task to run again
    }

    protected void runTask() throws TeamRepositoryException {
        IInternalTransactionService txnService = getService(IInternalTransactionService.class);
        // Note: using an array as way to pass this out of the inner class
        boolean[] cancelled = new boolean[] { false };
        // The helper's boolean result says whether this pass finished; it may also set
        // cancelled[0].
        boolean allDone = runTask(new RepairRunnable() { 
                public void run(RdbRepositoryDataMediator mediator, PrintWriter log) throws Throwable { migrateWorkspaceCustomContext(mediator, log); }
            }, WORKSPACE_CUSTOM_CONTEXT, txnService, cancelled);
        // On cancellation the component owner pass is skipped and repairsDone is left unchanged.
        if (cancelled[0]) return;
        
        // The &= makes allDone true only if both passes returned true; the component owner pass
        // still runs when the workspace pass returned false.
        allDone &= runTask(new RepairRunnable() { 
                public void run(RdbRepositoryDataMediator mediator, PrintWriter log) throws Throwable { migrateComponentOwnerCustomContext(mediator, log); }
            }, COMPONENT_OWNER_CUSTOM_CONTEXT, txnService, cancelled);
        
        repairsDone = allDone;
    }

    public long getFixedDelay() {
        if (repairsDone) {
            // Reached only after a runTask call in which both passes reported completion.
            return -1L;
        }
        return 1; // check again ASAP
    }

    // ------------------------------------------------------------------------

    private RepoProperties getRepositoryProperties(RdbRepositoryDataMediator mediator) throws InternalRepositoryException {
        // The properties are read and written over the mediator's transaction connection, so
        // checkpoint updates share the pass's transaction.
        RepositoryQueryRewriter rewriter = new RepositoryQueryRewriter(new Schema [] {
            getService(IPersistentMappingService.class).getSchema() });
        return new RepoProperties(rewriter, mediator.getTxConnection());
    }

    /**
     * Returns the pass's upper time bound. For example, a stored lastModified of "5000" yields
     * Timestamp(5000). A missing or unparseable lastModified falls back to the stored start time,
     * or to now on the first run.
     */
    private Timestamp getLastModifiedTime(RepoProperties properties, String taskId) throws TeamRepositoryException {
        if (properties.containsKey(taskId+LAST_MODIFIED)) {
            String value = properties.get(taskId+LAST_MODIFIED);
            try {
                return new Timestamp(Long.valueOf(value));
            } catch (NumberFormatException e) {
                ; // fall through
            }
        }
        // There is no last-modified yet.  Use the start time if we've run before, else now.
        long startTime = System.currentTimeMillis();
        // A stored but unparseable start time leaves the current time in use without overwriting
        // the bad value.
        if (properties.containsKey(taskId+START_TIME)) {
            String value = properties.get(taskId+START_TIME);
            try {
                startTime = Long.valueOf(value);
            } catch (NumberFormatException e) {
                ; // fall through
            }
        } else {
            // Storing the first start time keeps the upper bound fixed for later runs, so items
            // modified after the migration began are never swept in.
            properties.put(taskId+START_TIME, String.valueOf(startTime));
        }
        return new Timestamp(startTime);
    }

    /**
     * Saved as decimal milliseconds so getLastModifiedTime can parse it back with Long.valueOf.
     */
    private void recordLastModifiedTime(RepoProperties properties, String taskId, Timestamp time) throws TeamRepositoryException {
        properties.put(taskId+LAST_MODIFIED, String.valueOf(time.getTime()));
    }

    // ------------------------------------------------------------------------

    private void migrateWorkspaceCustomContext(RdbRepositoryDataMediator mediator, PrintWriter log) throws TeamRepositoryException { 
        // Column and table names come from the mapping service, so the SQL uses the database names
        // of the item id, state id, customContext and readPermissionMode features.
        IMappingService mappingService = getService(IMappingService.class);
        IServerQueryService queryService = getService(IServerQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        // Create UPDATE statement:
        String WORKSPACE_TABLE = mappingService.getTableMapFor(Workspace.ITEM_TYPE).getQualifiedName();
        String WS_ITEM_ID_COL = mappingService.getColumnDbNameForPath(Workspace.ITEM_TYPE, new EStructuralFeature[] { RepositoryPackage.eINSTANCE.getItemHandle_ItemId() });
        String WS_STATE_ID_COL = mappingService.getColumnDbNameForPath(Workspace.ITEM_TYPE, new EStructuralFeature[] { RepositoryPackage.eINSTANCE.getItemHandle_StateId() });
        String CUSTOM_CONTEXT = mappingService.getColumnDbNameForPath(Workspace.ITEM_TYPE, new EStructuralFeature[] { ScmPackage.eINSTANCE.getWorkspace_CustomContext() });
        String READ_MODE = mappingService.getColumnDbNameForPath(Workspace.ITEM_TYPE, new EStructuralFeature[] { ScmPackage.eINSTANCE.getWorkspace_ReadPermissionMode() });
        // Matching on both item id and state id updates only the exact state that was fetched; a
        // row with a different state id is not touched.
        String UPDATE = "UPDATE "+WORKSPACE_TABLE+ //$NON-NLS-1$
                 " SET "+CUSTOM_CONTEXT+" = ?, "+READ_MODE+" = ?"+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 " WHERE "+WS_ITEM_ID_COL+" = ? AND "+WS_STATE_ID_COL+" = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        RepoProperties properties = getRepositoryProperties(mediator);

        Timestamp startTime = getLastModifiedTime(properties, WORKSPACE_CUSTOM_CONTEXT);

        // Query to find all workspaces in repository with last-modified <= startTime, newest first
        BaseWorkspaceQueryModel.WorkspaceQueryModel model = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // Because the bound is inclusive, items whose time equals a saved checkpoint are fetched
        // again on resume; rewriting the same values does no harm.
        query.filter(model.modified()._ltOrEq(startTime));
        query.orderByDsc(model.modified());

        IItemQueryResult result = queryService.queryItems(query, new Object[0]);
        while (result.hasNext()) {
            // Batches hold at most 2048 handles, which bounds memory and the size of each UPDATE
            // batch.
            IItemHandle [] nextHandles = result.nextHandles(2048);
            IItem [] items = itemService.fetchItems(nextHandles, null);
            // For each "affected" Workspace, set the columns customContext, readPermissionMode
            List<ScopeInfo> entries = new ArrayList<ScopeInfo>();
            for (IItem item : items) {
                Workspace workspace = ((Workspace) item);
                // A column must be modified if we are setting it to non-null or non-zero:
                if (workspace.getCustomContext() != null || workspace.getReadPermissionMode() != 0) {
                    entries.add(new ScopeInfo(workspace));
                }
            }
            // A batch in which every item has a null context and zero mode issues no SQL, though
            // the checkpoint still advances.
            if (entries.size() > 0) {
                updateQueryTable(entries, UPDATE);
            }
            // Last-modified time for the oldest item in this batch:
            if (items.length > 0) {
                Timestamp lastModified = ((Workspace) items[items.length-1]).getModified();
                // Saved after every batch, so an interrupted pass resumes from the last finished
                // batch instead of rescanning from the start.
                recordLastModifiedTime(properties, WORKSPACE_CUSTOM_CONTEXT, lastModified);
            }
        }
    }
    
    /**
     * Holds the four values one UPDATE row needs, copied from a Workspace or a ComponentOwner so
     * updateQueryTable can serve both passes.
     */
    private class ScopeInfo {
        public int readPermissionMode = 0;
        public UUID customContext = null;
        public UUID itemId = null;
        public UUID stateId = null;
        
        public ScopeInfo(Workspace workspace) {
            readPermissionMode = workspace.getReadPermissionMode();
            customContext = workspace.getCustomContext();
            itemId = workspace.getItemId();
            stateId = workspace.getStateId();
        }
        public ScopeInfo(ComponentOwner component) {
            readPermissionMode = component.getReadPermissionMode();
            customContext = component.getCustomContext();
            itemId = component.getItemId();
            stateId = component.getStateId();
        }
    }
    
    /**
     * Mirrors the workspace pass but resolves the ComponentOwner item type by name in the
     * "com.ibm.team.scm" namespace and keeps its checkpoint under its own key prefix.
     */
    private void migrateComponentOwnerCustomContext(RdbRepositoryDataMediator mediator, PrintWriter log) throws TeamRepositoryException {
        IMappingService mappingService = getService(IMappingService.class);
        IServerQueryService queryService = getService(IServerQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        // Create UPDATE statement:
        IItemType componentOwnerType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm"); //$NON-NLS-1$
        String COMPONENT_OWNER_TABLE = mappingService.getTableMapFor(componentOwnerType).getQualifiedName();
        String ITEM_ID_COL = mappingService.getColumnDbNameForPath(componentOwnerType, new EStructuralFeature[] { RepositoryPackage.eINSTANCE.getItemHandle_ItemId() });
        String STATE_ID_COL = mappingService.getColumnDbNameForPath(componentOwnerType, new EStructuralFeature[] { RepositoryPackage.eINSTANCE.getItemHandle_StateId() });
        String CUSTOM_CONTEXT = mappingService.getColumnDbNameForPath(componentOwnerType, new EStructuralFeature[] { ScmPackage.eINSTANCE.getComponentOwner_CustomContext() });
        String READ_MODE = mappingService.getColumnDbNameForPath(componentOwnerType, new EStructuralFeature[] { ScmPackage.eINSTANCE.getComponentOwner_ReadPermissionMode() });
        String UPDATE = "UPDATE "+COMPONENT_OWNER_TABLE+ //$NON-NLS-1$
                 " SET "+CUSTOM_CONTEXT+" = ?, "+READ_MODE+" = ?"+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 " WHERE "+ITEM_ID_COL+" = ? AND "+STATE_ID_COL+" = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        RepoProperties properties = getRepositoryProperties(mediator);

        Timestamp startTime = getLastModifiedTime(properties, COMPONENT_OWNER_CUSTOM_CONTEXT);

        // Query to find all ComponentOwners in repository with last-modified <= startTime, newest first
        BaseComponentOwnerQueryModel.ComponentOwnerQueryModel model = BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // Inclusive upper bound at the checkpoint, newest first, as in the workspace pass.
        query.filter(model.modified()._ltOrEq(startTime));
        query.orderByDsc(model.modified());

        IItemQueryResult result = queryService.queryItems(query, new Object[0]);
        while (result.hasNext()) {
            IItemHandle [] nextHandles = result.nextHandles(2048);
            IItem [] items = itemService.fetchItems(nextHandles, null);
            // For each "affected" ComponentOwner, set the columns customContext, readPermissionMode
            List<ScopeInfo> entries = new ArrayList<ScopeInfo>();
            for (IItem item : items) {
                ComponentOwner owner = ((ComponentOwner) item);
                // A column must be modified if we are setting it to non-null or non-zero:
                if (owner.getCustomContext() != null || owner.getReadPermissionMode() != 0) {
                    entries.add(new ScopeInfo(owner));
                }
            }
            if (entries.size() > 0) {
                updateQueryTable(entries, UPDATE);
            }
            // Last-modified time for the oldest item in this batch:
            if (items.length > 0) {
                // The oldest item in the batch becomes the checkpoint for this pass's key.
                Timestamp lastModified = ((ComponentOwner) items[items.length-1]).getModified();
                recordLastModifiedTime(properties, COMPONENT_OWNER_CUSTOM_CONTEXT, lastModified);
            }
        }
    }
    
    
    // ------------------------------------------------------------------------

    private void updateQueryTable(final List<ScopeInfo> entries, final String UPDATE) throws TeamRepositoryException {
        // Binds parameters in the order of the placeholders in UPDATE: customContext,
        // readPermissionMode, item id, then state id.
        BatchUpdate bu = new BatchUpdate() { 
            public void setParams(PreparedStatement ps, Object arg, int i) throws SQLException {
                ScopeInfo entry = (ScopeInfo) arg;
                // A null customContext is bound as SQL NULL; item and state ids are assumed
                // non-null.
                ps.setString(1, entry.customContext != null ? entry.customContext.getUuidValue() : null);
                ps.setInt(2, entry.readPermissionMode);
                ps.setString(3, entry.itemId.getUuidValue());
                ps.setString(4, entry.stateId.getUuidValue());
            }
            public boolean resultMustBe1() { return false; } 
        };

        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
        // Each batch runs in its own transaction and uses the connection of the mediator handed to
        // this runnable, not the one the migrate method received.
        transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                bu.execute(mediator.getTxConnection(), UPDATE, entries.toArray());
                return null;
            }
        });
    }

}
