// Stand-in for the host platform: binds the values into the {0}, {1}, ... places of a message.
package com.ibm.team.repository.common.util;

public final class NLS {

    private NLS() {
    }

    public static String bind(String message, Object... bindings) {
        return org.eclipse.osgi.util.NLS.bind(message, bindings);
    }
}
