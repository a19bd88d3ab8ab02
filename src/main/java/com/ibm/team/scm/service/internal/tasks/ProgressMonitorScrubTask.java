package com.ibm.team.scm.service.internal.tasks;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

/**
 * Task to scrub monitors older than each passing interval.
 */
public class ProgressMonitorScrubTask extends AbstractAutoScheduledTask {

    private static final String ID = "com.ibm.team.scm.monitorScrub"; //$NON-NLS-1$
    private static final String EXPIRED_CONFIG_ID = ID + ".expiredTime"; //$NON-NLS-1$

    @Override
    public String getTaskId() {
        return ID;
    }

    @Override
    protected void runTask() throws TeamRepositoryException {
        // Looks to see if the configuration defines an expired time
        Long longConfigProperty = getLongConfigProperty(EXPIRED_CONFIG_ID);
        // if undef then plug in 10 minutes 
        if (longConfigProperty == null) {
            longConfigProperty = 600L;
        }
        long expired = longConfigProperty;
        IInternalScmService internal = getService(IInternalScmService.class);
        // don't need to wrap up in a transaction as the service will do it for
        // us
        internal.pruneProgressMonitors(expired);
    }

}
