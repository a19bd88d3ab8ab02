/*
 * Immutable holder that pairs a database connection with a versionable permissions helper so both
 * can be passed as one object.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.scm.service.internal.db.metadata.permissions.VersionablePermissionsHelper;

import java.sql.Connection;

public class VersionablePermissionsCacheContext {

    public final VersionablePermissionsHelper helper;
    public final Connection connection;

    public VersionablePermissionsCacheContext(Connection connection, VersionablePermissionsHelper helper) {
        this.connection = connection;
        this.helper = helper;
    }
}
