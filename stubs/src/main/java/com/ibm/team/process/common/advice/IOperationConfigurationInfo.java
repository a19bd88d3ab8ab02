// Stand-in for the host platform: information about how an operation is configured in a
// process, which results may carry back to the client.
package com.ibm.team.process.common.advice;

public interface IOperationConfigurationInfo {
}
