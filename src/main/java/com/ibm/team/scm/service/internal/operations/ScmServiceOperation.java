package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

/**
 * Base class for SCM service operations that run once within a transaction context.
 */
public abstract class ScmServiceOperation {

  protected ScmTransactionContext rtc;
  /**
   * This flag is cleared by operationStart and is never reset.
   */
  boolean firstRun = true;

  /**
   * Construct the operation with the context to read/write information
   * 
   * @param rtc Null is not allowed.
   */
  public ScmServiceOperation(ScmTransactionContext rtc) {
    if (rtc == null) {
      throw new IllegalArgumentException();
    }
    this.rtc = rtc;
  }

  /**
   * This constructor leaves rtc null, so the subclass must assign it before run.
   */
  public ScmServiceOperation() {}

  public abstract Object run(IRepositoryProgressMonitorHandle repositoryProgressMonitorHandle) throws TeamRepositoryException;

  /**
   * Subclasses call this at the start of run so that a second run fails, because operations keep
   * per-run state.
   */
  protected void operationStart() {
    if (!firstRun) {
      throw new UnsupportedOperationException("Operation cannot be run twice.");  //$NON-NLS-1$
    } else {
      this.firstRun = false;
    }
  }
}
