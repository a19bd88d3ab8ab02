// Stand-in for the host platform: the base of a component's handler in the repository tools'
// migration: it is told of each imported item before it is saved, and may change or defer it.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.AbstractService;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class AbstractMigrationHandler extends AbstractService {

    /** The schema version of the exported data being imported: null, as no migration tool here tells one. */
    protected String getVersionOfExportedData() {
        return null;
    }

    /** A status that tells the migration tool the step went well. */
    protected IStatus createOKStatus() {
        return Status.OK_STATUS;
    }

    /** Called once before the first item is handled. */
    public void start() {
        initializeMapping();
    }

    /** Sets up what the handler needs to map old items onto new ones. */
    protected void initializeMapping() {
    }

    /** Called before {@code item} is saved; answers the item to save. */
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties)
            throws TeamRepositoryException {
        return item;
    }

    /** Called before a deferred item is saved; answers the item to save. */
    public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties)
            throws TeamRepositoryException {
        return item;
    }

    /** As above; with {@code preserveRootId} the item keeps its item id. */
    public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties,
            boolean preserveRootId) throws TeamRepositoryException {
        return preDeferredSave(item, isCurrent, unknownProperties);
    }

    /** Called for an item whose type the server no longer knows; by default it is dropped. */
    public void handleUnknownItem(IDynamicItem item, boolean isCurrent) throws TeamRepositoryException {
    }
}
