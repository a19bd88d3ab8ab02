// Stand-in for the source-control API library: data-transfer object IAcceptCombinedUpdateReport.
package com.ibm.team.scm.common.dto;

public interface IAcceptCombinedUpdateReport {
}
