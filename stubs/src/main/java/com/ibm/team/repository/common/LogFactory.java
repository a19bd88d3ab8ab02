// Stand-in for the host platform: hands out the loggers of the served logging library.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return org.apache.commons.logging.LogFactory.getLog(clazz);
    }

    public static Log getLog(String name) {
        return org.apache.commons.logging.LogFactory.getLog(name);
    }
}
