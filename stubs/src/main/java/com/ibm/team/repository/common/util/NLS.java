// Stand-in for the host platform: binds the values into the {0}, {1}, ... places of a message. The
// forms with a second array bind the values of the first (an array's elements, or the one value)
// and then those of the second.
package com.ibm.team.repository.common.util;

public final class NLS {

    private NLS() {
    }

    public static String bind(String message, Object... bindings) {
        return org.eclipse.osgi.util.NLS.bind(message, bindings);
    }

    public static String bind(String message, Object[] bindings, Object[] moreBindings) {
        Object[] all = java.util.Arrays.copyOf(bindings, bindings.length + moreBindings.length);
        System.arraycopy(moreBindings, 0, all, bindings.length, moreBindings.length);
        return bind(message, all);
    }

    public static String bind(String message, Object binding, Object[] moreBindings) {
        return bind(message, new Object[] { binding }, moreBindings);
    }
}
