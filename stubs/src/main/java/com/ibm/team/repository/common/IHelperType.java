// Stand-in for the host platform: the type of a helper object (an object held inside items); the
// registry finds it by name and namespace.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.HelperType;

public interface IHelperType extends IType {

    interface IRegistry {

        IRegistry INSTANCE = HelperType.REGISTRY;

        IHelperType getHelperType(String name, String namespaceURI);
    }
}
