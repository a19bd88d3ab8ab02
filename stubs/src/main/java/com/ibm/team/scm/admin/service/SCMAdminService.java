// Stand-in for the host platform: the source-control admin service's sanity report, made from the
// stored source-control data in the host's database: the versionable states that have no row in
// the versionable query table, the configurations whose selections name states that are not
// stored, and the claimed content hashes that have no stored content.
package com.ibm.team.scm.admin.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.memory.HostORMProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.admin.common.ICorruptConfigurationReport;
import com.ibm.team.scm.admin.common.ISCMAdminService;
import com.ibm.team.scm.admin.common.IScmSanityReport;
import com.ibm.team.scm.common.internal.ScmPackage;

public class SCMAdminService extends AbstractService implements ISCMAdminService {

    private static final class Report implements IScmSanityReport {
        final List<IUnmanagedItemHandle> versionables = new ArrayList<IUnmanagedItemHandle>();
        final Map<UUID, ConfigurationReport> configurations = new LinkedHashMap<UUID, ConfigurationReport>();
        final List<String> contentClaims = new ArrayList<String>();

        public List<IUnmanagedItemHandle> getCorruptVersionables() {
            return versionables;
        }

        public List<ICorruptConfigurationReport> getCorruptConfigurations() {
            return new ArrayList<ICorruptConfigurationReport>(configurations.values());
        }

        public List<String> getCorruptContentClaims() {
            return contentClaims;
        }
    }

    private static final class ConfigurationReport implements ICorruptConfigurationReport {
        final UUID configurationId;
        final List<IUnmanagedItemHandle> dangling = new ArrayList<IUnmanagedItemHandle>();

        ConfigurationReport(UUID configurationId) {
            this.configurationId = configurationId;
        }

        public UUID getConfigurationId() {
            return configurationId;
        }

        public List<IUnmanagedItemHandle> getDanglingHandles() {
            return dangling;
        }
    }

    public IScmSanityReport getScmSanityReport() throws TeamRepositoryException {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        Schema scm = cmpms.getSchema(ScmPackage.eNS_URI);
        Table states = cmpms.getSchema(RepositoryPackage.eNS_URI).getTable(HostORMProvider.ITEM_STATES);
        Table query = scm.getTable("VERSIONABLE_QUERY"); //$NON-NLS-1$
        Table selections = scm.getTable("CONFIGURATION_SELECTIONS"); //$NON-NLS-1$
        Table claims = scm.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
        Table content = scm.getTable("CONTENT"); //$NON-NLS-1$
        String stateKey = states.getColumnName("KEY_UUID"); //$NON-NLS-1$
        String versionables = "SELECT s." + states.getColumnName("ITEM_UUID") + ", s." + stateKey + ", s." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + states.getColumnName("ITEM_TYPE_DBID") + " FROM " + states.getQualifiedName() + " s WHERE NOT EXISTS (SELECT 1 FROM " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + query.getQualifiedName() + " q WHERE q." + query.getColumnName("STATE") + " = s." + stateKey + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        String dangling = "SELECT c." + selections.getColumnName("PARENT_ID") + ", c." + selections.getColumnName("ITEM_ITEMID") + ", c." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                + selections.getColumnName("STATE") + ", c." + selections.getColumnName("ITEM_TYPE") + " FROM " + selections.getQualifiedName() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + " c WHERE NOT EXISTS (SELECT 1 FROM " + states.getQualifiedName() + " s WHERE s." + stateKey + " = c." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + selections.getColumnName("STATE") + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        String claimed = claims.getColumnName("CLAIMED_CONTENT_HASH"); //$NON-NLS-1$
        String unclaimed = "SELECT DISTINCT c." + claimed + " FROM " + claims.getQualifiedName() + " c WHERE NOT EXISTS (SELECT 1 FROM " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + content.getQualifiedName() + " t WHERE t." + content.getColumnName("HASH_CODE") + " = c." + claimed + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        final Report report = new Report();
        getService(IConnectionPoolService.class).withNewConnection(connection -> {
            for (String[] row : rows(connection, versionables)) {
                IUnmanagedItemHandle handle = versionableHandle(row[0], row[1], row[2]);
                if (handle != null) {
                    report.versionables.add(handle);
                }
            }
            for (String[] row : rows(connection, dangling)) {
                UUID configurationId = UUID.valueOf(row[0]);
                report.configurations.computeIfAbsent(configurationId, ConfigurationReport::new).dangling
                        .add(versionableHandle(row[1], row[2], row[3]));
            }
            for (String[] row : rows(connection, unclaimed)) {
                report.contentClaims.add(row[0]);
            }
            return null;
        });
        return report;
    }

    /** The handle of the state of the item of the numbered type, or null when that type is not a versionable one. */
    private static IUnmanagedItemHandle versionableHandle(String itemId, String stateId, String typeDbid) throws InternalRepositoryException {
        IItemType type = ItemTypesToDBIDs.INSTANCE.getType(Integer.parseInt(typeDbid));
        if (!ScmPackage.eINSTANCE.getVersionable().isSuperTypeOf(ItemUtil.getTypeEClass(type))) {
            return null;
        }
        return (IUnmanagedItemHandle) type.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
    }

    private static List<String[]> rows(Connection connection, String sql) throws InternalRepositoryException {
        List<String[]> rows = new ArrayList<String[]>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(sql, e);
        }
        return rows;
    }
}
