// Stand-in for the host platform: creates the process library's response objects.
package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;

public final class ProcessCommon {

    private ProcessCommon() {
    }

    public static IObjectsResponse createObjectsResponse() {
        return new ObjectsResponse();
    }

    private static final class ObjectsResponse implements IObjectsResponse {

        private Object[] clientObjects = new Object[0];
        private IOperationReport operationReport;

        public Object[] getClientObjects() {
            return clientObjects;
        }

        public void setClientObjects(Object[] clientObjects) {
            this.clientObjects = clientObjects;
        }

        public void setOperationReport(IOperationReport operationReport) {
            this.operationReport = operationReport;
        }
    }
}
