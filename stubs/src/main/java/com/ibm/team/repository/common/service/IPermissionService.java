// Stand-in for the host platform: checks that the user of the current request is a member of a
// user group (role) of the repository.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

public interface IPermissionService {

    /** The repository's user groups: its administrators and its users. */
    String[] ALL_GROUPS = { "JazzAdmins", "JazzUsers" }; //$NON-NLS-1$ //$NON-NLS-2$

    /** Throws unless the current user is in {@code group}. */
    void assertPermission(String group) throws PermissionDeniedException;

    /** Throws, with {@code message}, unless the current user is in {@code group}. */
    void assertPermissionWithMessage(String group, String message) throws PermissionDeniedException;
}
