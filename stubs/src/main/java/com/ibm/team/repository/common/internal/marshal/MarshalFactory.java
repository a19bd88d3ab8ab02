// Stand-in for the host platform: makes marshallers.
package com.ibm.team.repository.common.internal.marshal;

import java.util.Collections;

import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;

public class MarshalFactory {

    public static final MarshalFactory eINSTANCE = new MarshalFactory();

    public Marshaller getMarshaller(MarshallerType type) {
        switch (type) {
        case EOBJECT_LITERAL:
            return new EObjectMigrationMarshaller(Collections.<String, Object> emptyMap());
        default:
            throw new IllegalArgumentException(String.valueOf(type));
        }
    }
}
