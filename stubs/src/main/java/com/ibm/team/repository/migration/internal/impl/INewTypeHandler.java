// Stand-in for the host platform: a handler that turns items of an old type into the new model.
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.Version;

public interface INewTypeHandler<T extends IItem> {

    void handle(T item, Version migratingFromVersion, boolean isCurrentState) throws TeamRepositoryException;

    /** Called before the transaction of a batch of items commits. */
    void onPreTransactionComplete() throws TeamRepositoryException;

    /** The object that does the work (this handler, or the one it wraps). */
    Object getImplementation();
}
