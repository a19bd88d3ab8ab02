/*
 * Once the outermost transaction has committed, takes a ConfigurationsToSaveDescriptor from the
 * first wrapped argument and has the internal SCM service save it in a new transaction. Stale data
 * is ignored, and any other failure is logged and not rethrown.
 */
package com.ibm.team.scm.service.internal.tasks;

import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.service.internal.ConfigurationsToSaveDescriptor;
import com.ibm.team.scm.service.internal.Messages;

import org.eclipse.emf.ecore.EObject;

/**
 * A task to write configurations in a transaction once the outermost transaction has succeeded.
 */
public class CacheConfigurationForHistoryTask extends AbstractPostOutermostTransactionTask implements
        IPostOutermostTransactionTask {

    public CacheConfigurationForHistoryTask() {
    }

    @Override
    public String getTaskId() {
        return SCMTaskConstants.CACHE_EXISTING;
    }

    /**
     * A failed outer transaction leaves nothing to save, so nothing is done.
     */
    @Override
    public void transactionFailed(EObject[] argument) {
    }

    @Override
    public void transactionSucceeded(EObject[] argument, boolean isReadOnly) {
        IInternalScmService scmService = getService(IInternalScmService.class);
        // Only argument[0] is read. It must be an EObjectWrapper around a
        // ConfigurationsToSaveDescriptor, and because this line is outside the try block, an empty
        // array or a wrong type throws from this method.
        ConfigurationsToSaveDescriptor desc = (ConfigurationsToSaveDescriptor) ((EObjectWrapper) argument[0])
                .getTarget();
        try {
            scmService.cacheConfigurations(desc);
        } catch (StaleDataException e) {
            // NOP
        } catch (Throwable t) {
            getLog().error(Messages.getString("CacheConfigurationForHistoryTask.0"), t); //$NON-NLS-1$
        }
    }
}
