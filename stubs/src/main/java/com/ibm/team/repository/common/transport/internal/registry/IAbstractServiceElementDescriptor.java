// Stand-in for the host platform: describes a service element of an extension: the class that
// implements it.
package com.ibm.team.repository.common.transport.internal.registry;

public interface IAbstractServiceElementDescriptor {

    /** The implementation class named by the element's "implementationClass" attribute. */
    String getImplementationClassAttribute();
}
