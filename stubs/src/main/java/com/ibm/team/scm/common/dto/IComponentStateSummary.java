// Stand-in for the source-control API library: data-transfer object IComponentStateSummary.
package com.ibm.team.scm.common.dto;

public interface IComponentStateSummary {
}
