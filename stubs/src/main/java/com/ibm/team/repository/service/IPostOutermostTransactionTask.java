// Stand-in for the host platform: a task run once the outermost transaction that scheduled it
// has ended.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

public interface IPostOutermostTransactionTask {

    String getTaskId();

    void transactionSucceeded(EObject[] arguments, boolean isReadOnly);

    void transactionFailed(EObject[] arguments);
}
