// Stand-in for the source-control API library: thrown when content that is to be deleted is held by
// more than one item; its data tells the hash and the items that hold it.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;

public class VersionedContentClaimedByMultipleItems extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public VersionedContentClaimedByMultipleItems(String message, VersionedContentClaimedInMultipleItemsData data) {
        super(message);
        setData(data);
    }
}
