// Stand-in for the host platform: the properties of an imported item (or element) that the new
// model no longer has, by name.
package com.ibm.team.repository.migration.blackboard;

import java.util.List;

public interface IUnknownProperties {

    Object getReferencedItem(String name) throws PropertyNotFoundException;

    IWrappedElement getWrappedElement(String name) throws PropertyNotFoundException;

    List<IWrappedElement> getWrappedElements(String name) throws PropertyNotFoundException;
}
