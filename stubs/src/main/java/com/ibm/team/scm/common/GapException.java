// Stand-in for the source-control API library: thrown when an operation would leave a gap in the
// history of some items; its data describes the gap.
package com.ibm.team.scm.common;

import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IGapDescription;

public class GapException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private Map<UUID, Set<UUID>> beginningStates;

    public GapException(String message) {
        super(message);
    }

    public GapException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The states (by item id) that the gapped items had before the operation. */
    public Map<UUID, Set<UUID>> getBeginningStates() {
        return beginningStates;
    }

    public void setBeginningStates(Map<UUID, Set<UUID>> beginningStates) {
        this.beginningStates = beginningStates;
    }

    /** The description of the gap (set with setData). */
    @Override
    public IGapDescription getData() {
        return (IGapDescription) super.getData();
    }
}
