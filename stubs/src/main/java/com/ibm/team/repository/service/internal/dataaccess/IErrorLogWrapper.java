// Stand-in for the host platform: a statement that can be told whether to log its errors.
package com.ibm.team.repository.service.internal.dataaccess;

public interface IErrorLogWrapper {

    boolean getErrorLogMode();

    void setErrorLogMode(boolean log);
}
