/*
 * Runs two database cleanup passes on each scheduled run, unless the server is in read-only mode.
 * The first pass removes content claims older than the configured lifetime. The second pass
 * deletes content rows that no claimer references. Each pass runs in its own transaction, and each
 * has its own catch, so a failure in the first is logged and the second still runs. Because stale
 * claims go first, content they were the last claim on can be deleted in the same run.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;

import java.sql.SQLException;

/**
 * Asynchronous task to remove stale content claims, and content that is 
 * no longer claimed
 * 
 */
public class VersionedContentCleanupTask extends AbstractAutoScheduledTask {
  /** Unclaimed content will be deleted once it's older than this (sec) */
  private long UNCLAIMED_CONTENT_LIFETIME;

  protected void activate() {
    super.activate();
    initialize();
  }

  protected void configurationChanged() {
    super.configurationChanged();
    initialize();
  }
  
  /**
   * Runs on activation and on every configuration change, so a new TTL takes effect on the next
   * run without a restart.
   */
  private void initialize() {
    UNCLAIMED_CONTENT_LIFETIME = getLongConfigProperty("versionedContentCleanup.TTL");
    // Any zero or negative setting falls back to 30*60 = 1800 seconds.
    if (UNCLAIMED_CONTENT_LIFETIME <= 0) {
      UNCLAIMED_CONTENT_LIFETIME = 30*60;// 30 minutes
    }
  }

  /**
   * @return the amount of time in seconds to allow content entries to remain when they are no longer claimed.
   */
  public long getUnclaimedContentLifetime() {
    return UNCLAIMED_CONTENT_LIFETIME;
  }

  public String getTaskId() {
    return "versionedContentCleanup";
  }
  /**
   * Always throws: the error is logged with its stack trace, then wrapped with the
   * database-specific text from DbUtil.
   */
  private void logAndThrow(SQLException e) throws InternalRepositoryException {
    getLog().error(LogMessageUtil.getSQLEMessage(), e);
    String msg = DbUtil.sqlExceptionString(e);
    throw new InternalRepositoryException(msg, e);
  }

  protected void runTask() throws TeamRepositoryException {
    IReadOnlyModeService roms = getService(IReadOnlyModeService.class);
    if(roms.isReadOnlyMode()) {
      return;
    }
    
    // Exceptions are logged, not rethrown, so one failing pass never stops the other or fails the
    // task.
    try {
      removeStaleClaims();
    } catch (Exception e) {
      getLog().error(LogMessageUtil.getAsyncTaskMessage(), e);
    }
    
    try {
      removeUnreferencedContent();
    } catch (Exception e) {
      getLog().error(LogMessageUtil.getAsyncTaskMessage(), e);
    }
  }
  
  private void removeStaleClaims() throws TeamRepositoryException {
    getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
      public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        removeStaleClaims((IRdbRepositoryDataMediator)txMediator);
        return null;
      }
    });
  }
  
  /**
   * A fresh deleter is built on each run, so it uses the lifetime value current at the time of the
   * call.
   */
  private void removeStaleClaims(IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
    try {
      StaleClaimerDeleter deleter = new StaleClaimerDeleter(getService(IComponentMetadataProviderManagerService.class),
                                                            UNCLAIMED_CONTENT_LIFETIME);
      boolean success = deleter.run(txMediator);
      // A false result means the deleter did not complete; it is only logged as a warning.
      if (!success) {
        getLog().warn(Messages.getString("VersionedContentCleanupTask.FAILED_TO_CLEANUP"));
      }
    }
    catch (SQLException e) {
      logAndThrow(e);
    }
  }
  
  private void removeUnreferencedContent() throws TeamRepositoryException {
    getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
      public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        removeUnreferencedContent((IRdbRepositoryDataMediator)txMediator);
        return null;
      }
    });
  }

  private void removeUnreferencedContent(IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
    try {
      // The deleter is rebuilt on each run, so its SQL reflects the current schema and the
      // database's row-versioning mode, which decides whether it locks the claim table.
      UnreferencedContentDeleter deleter = new UnreferencedContentDeleter(
          getService(IComponentMetadataProviderManagerService.class),
          getService(IInternalTransactionService.class));
      boolean success = deleter.run(txMediator);
      if (!success) {
        getLog().warn(Messages.getString("VersionedContentCleanupTask.0"));
      }
    }
    catch (SQLException e) {
      logAndThrow(e);
    }
  }

}
