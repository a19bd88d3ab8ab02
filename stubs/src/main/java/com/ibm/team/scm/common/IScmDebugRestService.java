// Stand-in for the source-control API library: IScmDebugRestService.
package com.ibm.team.scm.common;

public interface IScmDebugRestService {
}
