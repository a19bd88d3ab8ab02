// Stand-in for the host platform: a named type in a namespace (item types, virtual types).
package com.ibm.team.repository.common;

public interface IType {

    String getName();

    String getNamespaceURI();
}
