/*
 * Reports a problem when a stream modification of type 8 adds a baseline set whose exact name
 * already exists among the baseline sets owned by the target workspace. run checks the operation
 * data and queries for at most one matching baseline set. On a hit it fetches the workspace to get
 * its name. toAml then builds a rich description that links to that workspace, and complain
 * marshals it into advisor data attached to a new problem info. A missing name raises an exception
 * rather than producing advice.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.process.IModifyStreamOperationData;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ensure that a baseline set name is unique within the target workspace
 */
public class UniqueBaselineSetNameAdvisor extends AbstractScmService implements IOperationAdvisor {

    @Override
    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        Object operationData= operation.getOperationData();
        // Data that is not a stream modification, or any operation type other than 8, returns
        // without advice.
        if(!(operationData instanceof IModifyStreamOperationData)) {return;}
        IModifyStreamOperationData opData= (IModifyStreamOperationData)operationData;
        if(!opData.isOperationType(8)) {return;}
        String name= opData.getAddedBaselineSetName();
        // A null name throws IllegalArgumentException with the operation data in the message, so
        // the operation fails instead of being checked.
        if (name == null) {
            throw new IllegalArgumentException("Name not provided for snapshot: " + operationData);
        }

        IScmQueryService qs= getService(IScmQueryService.class);
        IBaselineSetSearchCriteria parms= IBaselineSetSearchCriteria.FACTORY.newInstance();
        // The search covers only baseline sets of the target workspace with exactly this name and
        // asks for at most one result, since a single match is enough to report.
        parms.setOwnerWorkspaceOptional(opData.getTargetWorkspace());
        parms.setExactName(name);
        ItemQueryResult result = qs.findBaselineSets(parms, 1, null);
        if (!result.getItemHandles().isEmpty()) {
            // The workspace is fetched only after a match, so that its name can appear in both the
            // plain text and the link.
            IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(opData.getTargetWorkspace(),
                    IRepositoryItemService.COMPLETE);
            complain(collector,
                    Messages.getString("UniqueBaselineSetNameAdvisor_0"),
                    NLS.bind(Messages.getString("UniqueBaselineSetNameAdvisor_1"), name, workspace.getName()),
                    toAml(name, workspace)
                );
    }

    }

    private void complain(IAdvisorInfoCollector collector, String title, String flatText, String aml) throws TeamRepositoryException {
        String serialized;
        try {
            Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
            AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(aml, null), doc, null, null);
            serialized = UnifiedProcessDescriptionUtil.serializeDoc(doc);
        } catch (AdvisorDataMarshaller.MarshallerException e) {
            throw new TeamRepositoryException(e);
        }

        // No severity is set here, so the info keeps whatever createProblemInfo assigns.
        IAdvisorInfo info = collector.createProblemInfo(title, flatText, "com.ibm.team.process.definitions.server.uniqueComponentName.creation"); //$NON-NLS-1$
        info.setData(serialized);
        collector.addInfo(info);
    }

    private String toAml(String newBaselineSetName, IWorkspace owner) throws TeamRepositoryException {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Element para = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        // The workspace link combines the repository root's item id with the workspace's own id
        // and name.
        Element ownerEl = AdvisorDetailConstants.makeWorkspaceLink(doc, owner.getName(), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), owner.getItemId(), owner
                .getName());
        // The same message key as the plain-text description is bound here, with the monospace
        // name as argument 0 and the workspace link as argument 1.
        UnifiedProcessDescriptionUtil.xmlBind(doc,
                para,
                Messages.getString("UniqueBaselineSetNameAdvisor_1"), //$NON-NLS-1$
                new Object[] { AdvisorDetailConstants.makeMono(doc, newBaselineSetName), ownerEl });
        // An extra empty root element is appended after the description before serialization.
        Element future = doc.createElement("root"); //$NON-NLS-1$
        doc.getDocumentElement().appendChild(future);
        return UnifiedProcessDescriptionUtil.serializeDoc(doc);
    }

}
