// Stand-in for the host platform: a component's say in whether the caller may read its items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IComponentPermissionParticipant {

    /** For each item, whether the caller may read it. */
    boolean[] isAuthorizedItems(IManagedItem[] items) throws TeamRepositoryException;

    /** Whether administrators may read every item of the component. */
    boolean allowAdminsToFetchItems();
}
