// Stand-in for the host platform: thrown when an imported item has no property of the name asked.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.TeamRepositoryException;

public class PropertyNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String name) {
        super("No property " + name); //$NON-NLS-1$
    }
}
