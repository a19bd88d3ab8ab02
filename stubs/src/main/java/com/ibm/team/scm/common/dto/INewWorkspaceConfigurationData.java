// Stand-in for the source-control API library: data-transfer object
// INewWorkspaceConfigurationData.
package com.ibm.team.scm.common.dto;

public interface INewWorkspaceConfigurationData {
}
