// Stand-in for the source-control API library: the plain implementation of ScmAccessGroupList,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroup;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroupList;
import java.util.ArrayList;
import java.util.List;

public class ScmAccessGroupListImpl implements ScmAccessGroupList {

    private final List<ScmAccessGroup> accessGroups = new ArrayList<ScmAccessGroup>();
    private final List<String> unreadableAccessGroups = new ArrayList<String>();

    public List<ScmAccessGroup> getAccessGroups() {
        return accessGroups;
    }

    public List<String> getUnreadableAccessGroups() {
        return unreadableAccessGroups;
    }
}
