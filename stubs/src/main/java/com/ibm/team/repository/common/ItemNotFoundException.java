// Stand-in for the host platform: thrown when an item or state is not stored in the repository.
package com.ibm.team.repository.common;

public class ItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException() {
        super();
    }

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemNotFoundException(Throwable cause) {
        super(cause);
    }

    /** The handle of the missing item is the data of the exception. */
    public ItemNotFoundException(IItemHandle handle) {
        super(handle, "Item not found: " + handle); //$NON-NLS-1$
    }

    public ItemNotFoundException(String message, IItemHandle handle) {
        super(handle, message);
    }
}
