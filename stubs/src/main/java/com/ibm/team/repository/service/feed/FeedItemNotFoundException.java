// Stand-in for the host platform: thrown when the item a feed is asked for does not exist.
package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FeedItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public FeedItemNotFoundException(String message) {
        super(message);
    }
}
