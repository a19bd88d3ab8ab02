// Stand-in for the host platform: knows the handler of each old item type in a migration.
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;

public interface INewTypeMigrationService {

    /** The handler of the items of {@code itemClass}, or null. */
    INewTypeHandler getNewTypeHandlerForItemType(Class itemClass);
}
