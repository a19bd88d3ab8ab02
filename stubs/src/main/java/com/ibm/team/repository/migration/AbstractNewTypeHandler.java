// Stand-in for the host platform: the base of a handler that turns items of an old type into the
// new model during migration.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractNewTypeHandler<T extends IItem> extends AbstractService implements INewTypeHandler<T> {

    public abstract void handle(T item, Version migratingFromVersion, boolean isCurrentState)
            throws TeamRepositoryException;

    public void onPreTransactionComplete() throws TeamRepositoryException {
    }

    public Object getImplementation() {
        return this;
    }

    /** The version the repository is migrated from: null, as no migration service here tells one. */
    protected Version getMigratingFromVersion() {
        return null;
    }

    /** The class of the old items this handler handles: null, as no migration service here tells one. */
    protected Class<?> getOldItemClass() {
        return null;
    }
}
