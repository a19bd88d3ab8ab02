// Stand-in for the source-control API library: data-transfer object IPrivateScope.
package com.ibm.team.scm.common.dto;

public interface IPrivateScope extends IReadScope {
}
