// Stand-in for the source-control API library: data-transfer object ISynchronizationTimes.
package com.ibm.team.scm.common.dto;

public interface ISynchronizationTimes {
}
