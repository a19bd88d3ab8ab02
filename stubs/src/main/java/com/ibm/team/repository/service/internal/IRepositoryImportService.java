// Stand-in for the host platform: stores items imported from another repository with the ids and
// states they have there.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;

public interface IRepositoryImportService {

    /** Imports {@code auditable} as the current state of its item. */
    void importAuditableCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException;

    /** Imports {@code auditable} as a state that was current before the current one. */
    void importPreviousCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException;

    void importSimpleItem(ISimpleItem item) throws TeamRepositoryException;

    void importVersionable(IUnmanagedItem item, ItemImportStatus status) throws TeamRepositoryException;
}
