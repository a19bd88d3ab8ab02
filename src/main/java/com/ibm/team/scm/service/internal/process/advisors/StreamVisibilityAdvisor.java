/*
 * Raises a plain problem, with no XML data, when a stream modification makes a stream that was
 * private or team-area private readable by a process area.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.common.process.IModifyStreamOperationData;
import com.ibm.team.scm.common.process.IStreamPropertyChange;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;

import org.eclipse.core.runtime.IProgressMonitor;

/*
 * Advises when the read scope changes from a private scope to a process area scope.
 */
public class StreamVisibilityAdvisor extends AbstractScmService implements IOperationAdvisor {

	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		Object operationData= operation.getOperationData();
		if(!(operationData instanceof IModifyStreamOperationData)) {return;}
		IModifyStreamOperationData opData= (IModifyStreamOperationData)operationData;
		// A null change means this modification leaves visibility alone.
		IStreamPropertyChange visibilityChange= (IStreamPropertyChange)opData.getChange("com.team.ibm.scm.visibility");
		if(visibilityChange==null) {return;};
		IReadScope oldScope= (IReadScope)visibilityChange.getCurrentValue();
		IReadScope newScope= (IReadScope)visibilityChange.getNewValue();
		// Both private scope kinds count as private; any other old scope never triggers the
		// advice.
		boolean privateScope= (oldScope instanceof ITeamAreaPrivateScope  || oldScope instanceof IPrivateScope);
		// All three conditions must hold: the scopes differ according to `ReadScopeUtils`, the old
		// scope is private, and the new one is a process area scope. For example, private to
		// process area reports a problem; process area to private does not.
		if(!ReadScopeUtils.equals(oldScope, newScope) && privateScope && newScope instanceof IProcessAreaScope){
			// Only a title, text and id are given; no severity or data is set on this info.
			collector.addInfo(collector.createProblemInfo(Messages.getString("StreamVisibilityAdvisor.PROBLEM_SUMMARY"), //$NON-NLS-1$
					Messages.getString("StreamVisibilityAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION"), //$NON-NLS-1$
					"com.ibm.team.scm.service.StreamVisibilityAdvisor")); //$NON-NLS-1$
		}
		
	}

}
