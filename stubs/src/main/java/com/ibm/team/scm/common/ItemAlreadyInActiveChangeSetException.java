// Stand-in for the source-control API library: the error an operation raises for:
// item already in active change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IItemOverlapData;

public class ItemAlreadyInActiveChangeSetException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemAlreadyInActiveChangeSetException(String message) {
        super(message);
    }

    public ItemAlreadyInActiveChangeSetException(String message, Throwable cause) {
        super(message, cause);
    }

    /** {@code data} names the item and the two change sets that hold it. */
    public ItemAlreadyInActiveChangeSetException(String message, IItemOverlapData data) {
        super(message);
        setData(data);
    }
}
