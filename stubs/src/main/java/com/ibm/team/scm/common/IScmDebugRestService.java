// Stand-in for the source-control API library: the debug service that writes items and their related data
// into an archive for diagnosis.
package com.ibm.team.scm.common;

public interface IScmDebugRestService {
}
