// Stand-in for the host platform: a content service that hands a content to a receiver instead of
// returning it.
package com.ibm.team.repository.common.transport;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDirectWritingContentService {

    /** Receives one content (its stream is readable during the call). */
    interface ITeamContentReceiver {
        void receiveContent(TeamContent content) throws IOException, TeamRepositoryException;
    }
}
