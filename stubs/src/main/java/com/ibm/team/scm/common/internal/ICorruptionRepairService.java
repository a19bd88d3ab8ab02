// Stand-in for the source-control API library: the service that repairs corrupt source-control
// data (histories, change sets, configurations).
package com.ibm.team.scm.common.internal;

public interface ICorruptionRepairService {
}
