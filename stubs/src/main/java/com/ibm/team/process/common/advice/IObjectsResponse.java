// Stand-in for the host platform: the result of an advised operation: objects for the client.
package com.ibm.team.process.common.advice;

public interface IObjectsResponse {

    Object[] getClientObjects();

    void setClientObjects(Object[] clientObjects);

    /** Attaches the report of the advice on the operation. */
    void setOperationReport(IOperationReport report);
}
