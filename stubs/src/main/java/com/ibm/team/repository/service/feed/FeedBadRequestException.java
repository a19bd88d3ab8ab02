// Stand-in for the host platform: thrown when a feed request's parameters are wrong.
package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FeedBadRequestException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public FeedBadRequestException(String message) {
        super(message);
    }
}
