// Stand-in for the source-control API library: data-transfer object IVersionablePermissionsReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.impl.VersionablePermissionsReportImpl;
import java.util.Collection;
import java.util.List;

public interface IVersionablePermissionsReport {
    IPermissionContextProvider getContext();
    List<UUID> getItemsIds();
    boolean isReportOfInaccessible();
    Factory FACTORY = new Factory();


    /** Creates the reports of which items a permission context governs. */
    final class Factory {
        public IVersionablePermissionsReport create(IPermissionContextProvider context) {
            return new VersionablePermissionsReportImpl(context, false);
        }

        public IVersionablePermissionsReport createReportOfInaccessible(Collection<UUID> itemIds) {
            IVersionablePermissionsReport report = new VersionablePermissionsReportImpl(null, true);
            report.getItemsIds().addAll(itemIds);
            return report;
        }
    }
}
