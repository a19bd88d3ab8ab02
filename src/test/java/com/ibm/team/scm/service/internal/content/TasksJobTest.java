package com.ibm.team.scm.service.internal.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Random;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionedContentService.ContentStatus;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.migration.QueryableAttributeMigrationTask;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.tasks.ProgressMonitorScrubTask;

/**
 * Scheduled tasks, run as the host runs them: old progress monitors are scrubbed, by the run after a
 * failed one too; stale content claims and the content they held are cleaned up, and the content
 * service answers the clean-up task's period; a workspace's read scope is written again to its
 * queryable column.
 */
public class TasksJobTest {

    private static void runTask(Class<?> type) throws Exception {
        Object task = HostSupport.host().getPart(type.getName());
        Method run = type.getDeclaredMethod("runTask");
        run.setAccessible(true);
        run.invoke(task);
    }

    private static IRepositoryProgressMonitor monitor(long age) throws Exception {
        RepositoryProgressMonitor m = (RepositoryProgressMonitor) IRepositoryProgressMonitor.RepositoryMonitorFactory.ITEM_TYPE.createItem();
        m.setRequestedModified(new Timestamp(System.currentTimeMillis() - age));
        return HostSupport.service(IRepositoryItemService.class).saveItem(m);
    }

    @Test
    public void scrubMonitors() throws Exception {
        HostSupport.signIn("ADMIN");
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        IRepositoryProgressMonitor old = monitor(3600000L), recent = monitor(0L);
        runTask(ProgressMonitorScrubTask.class);
        assertFalse(items.itemExists(old));
        assertTrue(items.itemExists(recent));
    }

    @Test
    public void failedTaskRunsAgain() throws Exception {
        HostSupport.signIn("ADMIN");
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        IRepositoryProgressMonitor old = monitor(3600000L);
        ProgressMonitorScrubTask task = (ProgressMonitorScrubTask) HostSupport.host().getPart(ProgressMonitorScrubTask.class.getName());
        task.setConfigProperty("com.ibm.team.scm.monitorScrub.expiredTime", "never");
        task.setConfigProperty(AbstractAutoScheduledTask.FIXED_DELAY_PROPERTY, "1");
        Method schedule = Host.class.getDeclaredMethod("schedule", Object.class);
        schedule.setAccessible(true);
        schedule.invoke(HostSupport.host(), task);
        Thread.sleep(2500); // its runs fail on the setting
        task.setConfigProperty("com.ibm.team.scm.monitorScrub.expiredTime", "600");
        for (int i = 0; i < 50 && items.itemExists(old); i++) {
            Thread.sleep(100);
        }
        task.setConfigProperty(AbstractAutoScheduledTask.FIXED_DELAY_PROPERTY, "60");
        assertFalse(items.itemExists(old));
    }

    @Test
    public void cleanUpContent() throws Exception {
        HostSupport.signIn("ADMIN");
        IServerSideVersionedContentService vcs = HostSupport.service(IServerSideVersionedContentService.class);
        Random random = new Random();
        byte[] stale = new byte[100], fresh = new byte[100];
        random.nextBytes(stale);
        random.nextBytes(fresh);
        ContentHash staleHash = ContentJobTest.store(vcs, stale, null), freshHash = ContentJobTest.store(vcs, fresh, null);
        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE SCM.CONTENT_CLAIMER SET CLAIMED_DATE = ? WHERE CLAIMED_CONTENT_HASH = ?")) {
            c.setAutoCommit(true);
            ps.setTimestamp(1, new Timestamp(0L));
            ps.setString(2, staleHash.toString());
            assertEquals(1, ps.executeUpdate());
        }
        runTask(VersionedContentCleanupTask.class);
        assertEquals(ContentStatus.NOT_FOUND, vcs.getContentStatusTrusted(new ContentHash[] { staleHash })[0].getContentStatus());
        assertArrayEquals(fresh, ContentJobTest.fetch(vcs, freshHash));
        VersionedContentCleanupTask task = (VersionedContentCleanupTask) HostSupport.host().getPart(VersionedContentCleanupTask.class.getName());
        assertEquals(String.valueOf(task.getUnclaimedContentLifetime()), HostSupport.get("/service/com.ibm.team.scm.common.IVersionedContentService/cleanupPeriod")[1]);
    }

    /** Runs the statement with the parameters; answers the first column of the first row of a query. */
    private static String sql(String statement, String... parameters) throws Exception {
        try (Connection c = ((MemoryMetadataProviderManager) HostSupport.service(IComponentMetadataProviderManagerService.class)).openConnection();
                PreparedStatement ps = c.prepareStatement(statement)) {
            c.setAutoCommit(true);
            for (int i = 0; i < parameters.length; i++) {
                ps.setString(i + 1, parameters[i]);
            }
            if (!ps.execute()) {
                return null;
            }
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void migrateQueryableAttributes() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IWorkspace ws = HostSupport.internal(scm -> scm.createWorkspace(admin, "migrated", "", null, null, null, null, null, null)).getWorkspace();
        String select = "SELECT CUSTOM_CONTEXT FROM SCM.WORKSPACE WHERE ITEM_ID = ?";
        sql("UPDATE SCM.WORKSPACE SET CUSTOM_CONTEXT = NULL WHERE ITEM_ID = ?", ws.getItemId().getUuidValue());
        // the migration not yet recorded as done
        sql("DELETE FROM REPOSITORY.REPOSITORY_PROPERTIES WHERE PROP_KEY LIKE 'com.ibm.team.scm.queryableAttributeMigration.%'");
        runTask(QueryableAttributeMigrationTask.class);
        assertEquals(ReadAccessUtils.CUSTOM_PRIVATE.getUuidValue(), sql(select, ws.getItemId().getUuidValue()));
    }
}
