// Stand-in for the host platform: the base of a component's handler of the data it keeps outside
// items: exported to and imported from a stream by the repository tools.
package com.ibm.team.repository.migration;

import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractDataMigrationHandler extends AbstractService {

    public abstract void exportData(OutputStream outputStream) throws TeamRepositoryException;

    public abstract void importData(InputStream inputStream) throws TeamRepositoryException;
}
