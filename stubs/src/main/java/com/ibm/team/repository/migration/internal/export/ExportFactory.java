// Stand-in for the host platform: creates the objects of the export format.
package com.ibm.team.repository.migration.internal.export;

import com.ibm.team.repository.migration.internal.export.impl.ExportedAuditableImpl;

public final class ExportFactory {

    public static final ExportFactory eINSTANCE = new ExportFactory();

    private ExportFactory() {
    }

    public ExportedAuditable createExportedAuditable() {
        return new ExportedAuditableImpl();
    }
}
