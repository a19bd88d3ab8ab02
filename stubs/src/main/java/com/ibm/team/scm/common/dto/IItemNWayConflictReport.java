// Stand-in for the source-control API library: data-transfer object IItemNWayConflictReport.
package com.ibm.team.scm.common.dto;

public interface IItemNWayConflictReport {
}
