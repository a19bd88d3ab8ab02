// Stand-in for the host platform: a virtual type, named by the EClass of its data objects.
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IVirtualType;

public final class VirtualTypeImpl implements IVirtualType {

    private final String name;
    private final String namespaceURI;

    public VirtualTypeImpl(String name, String namespaceURI) {
        this.name = name;
        this.namespaceURI = namespaceURI;
    }

    public String getName() {
        return name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IVirtualType && name.equals(((IVirtualType) obj).getName())
                && String.valueOf(namespaceURI).equals(String.valueOf(((IVirtualType) obj).getNamespaceURI()));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
