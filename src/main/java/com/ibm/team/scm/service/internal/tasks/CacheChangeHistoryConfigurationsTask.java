/*
 * Runs once the outermost transaction has committed and asks the internal SCM service to build and
 * cache configurations for a batch of history graph nodes. Each wrapped argument carries a node id
 * and a flag, and these are copied into two index-aligned arrays that are passed on in a single
 * call. Stale data is ignored without a log entry, and any other failure is logged and not
 * rethrown.
 */
package com.ibm.team.scm.service.internal.tasks;

import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.service.internal.Messages;

import org.eclipse.emf.ecore.EObject;

/**
 * A task to write history graph node configurations in a transaction once the outermost
 * transaction has succeeded.
 */
public class CacheChangeHistoryConfigurationsTask extends AbstractPostOutermostTransactionTask implements
        IPostOutermostTransactionTask {

    public CacheChangeHistoryConfigurationsTask() {
    }

    @Override
    public String getTaskId() {
        // Shares the build-and-cache task id constant from SCMTaskConstants.
        return SCMTaskConstants.BUILD_AND_CACHE;
    }

    /**
     * A failed outer transaction leaves nothing to cache, so nothing is done.
     */
    @Override
    public void transactionFailed(EObject[] argument) {
    }

    @Override
    public void transactionSucceeded(EObject[] argument, boolean isReadOnly) {
        IInternalScmService scmService = getService(IInternalScmService.class);
        String[] historyGraphNodeIds = new String[argument.length];
        boolean[] sanes = new boolean[argument.length];
        // Each argument must be an EObjectWrapper whose target is an Object[] holding a String id
        // at index 0 and a Boolean at index 1. This unpacking runs before the try block, so a
        // wrong shape or a null Boolean throws out of this method.
        for (int i = 0; i < argument.length; i++) {
            EObjectWrapper wrapper = (EObjectWrapper) argument[i];
            Object[] arguments = (Object[]) wrapper.getTarget();
            historyGraphNodeIds[i] = (String) arguments[0];
            sanes[i] = (Boolean) arguments[1];
        }
        try {
            // Both arrays use the same index for each node, so entry i of the flags belongs to
            // node i.
            scmService.cacheHistoryConfigurations(historyGraphNodeIds, sanes);
        } catch (StaleDataException e) {
            // NOP
        } catch (Throwable t) {
            getLog().error(Messages.getString("CacheChangeHistoryConfigurationsTask.0"), t); //$NON-NLS-1$
        }
    }
}
