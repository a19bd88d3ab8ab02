// Stand-in for the source-control API library: IScmAuthService.
package com.ibm.team.scm.common;

public interface IScmAuthService {
}
