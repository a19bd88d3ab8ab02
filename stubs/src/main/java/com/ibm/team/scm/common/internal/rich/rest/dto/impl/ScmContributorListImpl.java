// Stand-in for the source-control API library: the plain implementation of ScmContributorList,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributorList;
import java.util.ArrayList;
import java.util.List;

public class ScmContributorListImpl implements ScmContributorList {

    private final List<ScmContributor> contributors = new ArrayList<ScmContributor>();

    public List<ScmContributor> getContributors() {
        return contributors;
    }
}
