// Stand-in for the host platform: the kinds of marshaller the marshal factory makes.
package com.ibm.team.repository.common.internal.marshal;

public enum MarshallerType {
    /** EMF objects written as XMI. */
    EOBJECT_LITERAL
}
