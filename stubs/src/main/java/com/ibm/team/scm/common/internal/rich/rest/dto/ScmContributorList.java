// Stand-in for the source-control API library: a list of contributors.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmContributorList {

    List<ScmContributor> getContributors();
}
