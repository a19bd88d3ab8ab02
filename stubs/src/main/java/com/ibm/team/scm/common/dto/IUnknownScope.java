// Stand-in for the source-control API library: data-transfer object IUnknownScope.
package com.ibm.team.scm.common.dto;

public interface IUnknownScope extends IReadScope {
}
