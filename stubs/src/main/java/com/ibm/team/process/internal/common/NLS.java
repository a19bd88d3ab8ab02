// Stand-in for the host platform: the process library's message binding; it hands on to
// org.eclipse.osgi.util.NLS.
package com.ibm.team.process.internal.common;

public final class NLS {

    private NLS() {
    }

    public static String bind(String message, Object binding) {
        return org.eclipse.osgi.util.NLS.bind(message, binding);
    }

    public static String bind(String message, Object binding1, Object binding2) {
        return org.eclipse.osgi.util.NLS.bind(message, binding1, binding2);
    }

    public static String bind(String message, Object[] bindings) {
        return org.eclipse.osgi.util.NLS.bind(message, bindings);
    }
}
