// Stand-in for the host platform: carries a repository exception through code that cannot throw
// checked exceptions.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public class UncheckedRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedRepositoryException(TeamRepositoryException cause) {
        super(cause);
    }

    @Override
    public synchronized TeamRepositoryException getCause() {
        return (TeamRepositoryException) super.getCause();
    }
}
