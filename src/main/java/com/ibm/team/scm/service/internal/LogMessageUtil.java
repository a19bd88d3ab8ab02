/*
 * Offers static accessors that each look up one fixed key through Messages.getString. A missing
 * key therefore yields the key wrapped in exclamation marks instead of an exception.
 */
package com.ibm.team.scm.service.internal;

public class LogMessageUtil {

    public static String getSQLEMessage() {
        return Messages.getString("LogMessageUtil.0"); //$NON-NLS-1$
    }

    public static String getIREMessage() {
        return Messages.getString("LogMessageUtil.1"); //$NON-NLS-1$

    }

    public static String getChangeEventFailureMessage() {
        return Messages.getString("LogMessageUtil.2"); //$NON-NLS-1$

    }

    public static String getISEMessage() {
        return Messages.getString("LogMessageUtil.INTERNAL_ERROR"); //$NON-NLS-1$
    }

    public static String getTREMessage() {
        return Messages.getString("LogMessageUtil.3"); //$NON-NLS-1$
    }

    public static String getAsyncTaskMessage() {
        return Messages.getString("LogMessageUtil.4"); //$NON-NLS-1$
    }

}
