// Stand-in for the host platform: a task the host runs again and again: after each run it waits
// getFixedDelay() seconds; a negative delay asks for no further run.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractAutoScheduledTask extends AbstractService {

    /** Configuration property: the delay (s) between runs. */
    public static final String FIXED_DELAY_PROPERTY = "fixedDelay"; //$NON-NLS-1$

    public abstract String getTaskId();

    protected abstract void runTask() throws TeamRepositoryException;

    /** The delay (s) between runs when none is configured. */
    private static final long DEFAULT_FIXED_DELAY = 60;

    /** The delay (s) before the next run: the configured one, or 60 s. */
    public long getFixedDelay() {
        Long delay = getLongConfigProperty(FIXED_DELAY_PROPERTY);
        return delay == null ? DEFAULT_FIXED_DELAY : delay.longValue();
    }
}
