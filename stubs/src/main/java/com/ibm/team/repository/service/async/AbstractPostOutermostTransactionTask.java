// Stand-in for the host platform: the base of the tasks run after the outermost transaction that
// scheduled them.
package com.ibm.team.repository.service.async;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;

public abstract class AbstractPostOutermostTransactionTask extends AbstractService implements IPostOutermostTransactionTask {

    public abstract String getTaskId();

    public abstract void transactionSucceeded(EObject[] arguments, boolean isReadOnly);

    public abstract void transactionFailed(EObject[] arguments);
}
