// Stand-in for the host platform: an object inside an imported item, as read from the old data.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IItemHandle;

public interface IWrappedElement {

    /** The element as an object of the new model. */
    Object getHelper();

    /** The item the element refers to, or null. */
    IItemHandle getReferencedItem();

    /** The element's properties the new model does not have. */
    IUnknownProperties getUnknownProperties();
}
