// Stand-in for the host platform: binds the values into the {0}, {1}, ... places of a message. The
// callers give the values one by one, or as a first value and an array of the rest, or as an array
// and an empty array: a value that is an array stands for its elements.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NLS {

    private NLS() {
    }

    public static String bind(String message, Object... bindings) {
        List<Object> values = new ArrayList<Object>();
        for (Object binding : bindings) {
            if (binding instanceof Object[]) {
                values.addAll(Arrays.asList((Object[]) binding));
            } else {
                values.add(binding);
            }
        }
        return org.eclipse.osgi.util.NLS.bind(message, values.toArray());
    }
}
