// Stand-in for the host platform: stores change events (the feed of what changed in the
// repository).
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IChangeEventService {

    /** Saves the event (a new working copy) and answers the handle of its saved state. */
    IChangeEventHandle save(IChangeEvent event) throws TeamRepositoryException;
}
