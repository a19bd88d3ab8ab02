// Stand-in for the source-control API library: SCMLocationUtil.
package com.ibm.team.scm.common.location;

public class SCMLocationUtil {
}
