// Stand-in for the source-control API library: data-transfer object IPublicScope.
package com.ibm.team.scm.common.dto;

public interface IPublicScope extends IReadScope {
}
