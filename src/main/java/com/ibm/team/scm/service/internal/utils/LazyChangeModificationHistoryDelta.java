/*
 * Wraps a change history delta whose update report is filled in on first request. The constructor
 * stores the target workspace, the source and the report object, and getUpdateReport runs the
 * subclass's generate once before returning that same object.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.process.IChangeHistoryModificationDelta;

/**
 * A simple utility that generates the update report for the delta
 * the first time it is requested.
 */
public abstract class LazyChangeModificationHistoryDelta implements IChangeHistoryModificationDelta {
      
      public LazyChangeModificationHistoryDelta(IWorkspaceHandle target, IContextHandle optionalSource, IUpdateReport report) {
            this.target          = target;
            this.source          = optionalSource;
            this.report          = report;
      }

      /**
       * Implementations fill the report object given to the constructor; getUpdateReport returns
       * that object rather than a new one.
       */
      protected abstract void generate() throws TeamRepositoryException;

      /* (non-Javadoc)
       * @see com.ibm.team.scm.common.process.IChangeHistoryModificationDelta#getUpdateReport()
       */
      public IUpdateReport getUpdateReport() throws TeamRepositoryException {
            // hasGenerated is set only after generate returns, so if generate throws, the next
            // call runs it again; once it succeeds, later calls return the report without
            // regenerating it.
            if (!hasGenerated) {
                  generate();
                  hasGenerated = true;
            }
            return report;
      }

      /* (non-Javadoc)
       * @see com.ibm.team.scm.common.process.IChangeHistoryModificationDelta#getTargetWorkspace()
       */
      public IWorkspaceHandle getTargetWorkspace() {
            return target;
      }

      /* (non-Javadoc)
       * @see com.ibm.team.scm.common.process.IChangeHistoryModificationDelta#getHistorySource()
       */
      public IContextHandle getHistorySource() {
            return source;
      }
      
      private final IWorkspaceHandle target;
      private final IContextHandle source;
      private final IUpdateReport report;
      private boolean hasGenerated = false;
}
