// Stand-in for the host platform: the well-known read contexts of items.
package com.ibm.team.repository.common;

public interface IContext {

    /** Anyone may read items in this context. */
    UUID PUBLIC = UUID.valueOf("_qFxrcGFZEdyA4pNpANTXYw"); //$NON-NLS-1$

    /** The application that stores the item decides who may read it. */
    UUID APPLICATION_MANAGED = UUID.valueOf("_BhTJ0GFaEdyA4pNpANTXYw"); //$NON-NLS-1$
}
