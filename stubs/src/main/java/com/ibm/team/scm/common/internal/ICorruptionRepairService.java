// Stand-in for the source-control API library: ICorruptionRepairService.
package com.ibm.team.scm.common.internal;

public interface ICorruptionRepairService {
}
