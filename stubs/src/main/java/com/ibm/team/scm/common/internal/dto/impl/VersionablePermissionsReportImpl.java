// Stand-in for the source-control API library: the items governed by one permission context, or
// the items that can't be read.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import java.util.ArrayList;
import java.util.List;

public class VersionablePermissionsReportImpl implements IVersionablePermissionsReport {
    private IPermissionContextProvider context;
    private final List<UUID> itemsIds = new ArrayList<>();
    private boolean reportOfInaccessible;

    public VersionablePermissionsReportImpl(IPermissionContextProvider context, boolean reportOfInaccessible) {
        this.context = context;
        this.reportOfInaccessible = reportOfInaccessible;
    }

    public IPermissionContextProvider getContext() {
        return context;
    }

    public List<UUID> getItemsIds() {
        return itemsIds;
    }

    public boolean isReportOfInaccessible() {
        return reportOfInaccessible;
    }
}
