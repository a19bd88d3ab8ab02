// Stand-in for the host platform: estimates the memory an object takes, for cache size limits.
// Objects that know their own size implement Sizeable.
package com.ibm.team.repository.common.internal.util;

import java.util.Collection;
import java.util.Map;

import com.ibm.team.repository.common.UUID;

public class ObjectSizer {

    /** An object that estimates its own size. */
    public interface Sizeable {
        long getObjectSize(ObjectSizer objectSizer);
    }

    private static final ObjectSizer INSTANCE = new ObjectSizer();

    /** The estimated size in bytes of {@code o} and what it owns (0 for null). */
    public static long getSize(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Sizeable) {
            return ((Sizeable) o).getObjectSize(INSTANCE);
        }
        if (o instanceof String) {
            return 40 + 2L * ((String) o).length();
        }
        if (o instanceof UUID) {
            return 16 + getSize(((UUID) o).getUuidValue());
        }
        if (o instanceof Collection) {
            long size = 24;
            for (Object element : (Collection<?>) o) {
                size += 8 + getSize(element);
            }
            return size;
        }
        if (o instanceof Map) {
            long size = 48;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                size += 32 + getSize(entry.getKey()) + getSize(entry.getValue());
            }
            return size;
        }
        return 16;
    }

    /** The size of {@code o} plus {@code referenceSize} bytes for the reference to it. */
    public long getSize(Object o, int referenceSize) {
        return referenceSize + getSize(o);
    }
}
