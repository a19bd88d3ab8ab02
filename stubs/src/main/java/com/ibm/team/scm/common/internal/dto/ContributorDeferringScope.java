// Stand-in for the source-control API library: data-transfer object ContributorDeferringScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IContributorDeferringScope;

public interface ContributorDeferringScope extends IContributorDeferringScope {
}
