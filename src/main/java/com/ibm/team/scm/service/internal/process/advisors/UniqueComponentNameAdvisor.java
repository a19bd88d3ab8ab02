/*
 * Checks that a component's name is unique among the components owned by the project area that
 * contains the operation's process area, or by any of its team areas. run resolves that project
 * area through getRoot, builds the owner list, and picks the name to check from the operation
 * type. It then queries for at most one component with that exact name among those owners, and a
 * hit is reported through complain with a description from toAml that links to the project area.
 * Creates and renames always query. An owner change queries only when the previous owner lies
 * outside the hierarchy, and all other operation types are ignored.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.IComponentModificationData.OpType;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UniqueComponentNameAdvisor extends AbstractScmService implements IOperationAdvisor {

    @Override
    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The data is cast without a type check, and only a null value is turned into a
        // TeamRepositoryException.
        IComponentModificationData data = (IComponentModificationData) operation.getOperationData();
        if (data == null) {
            throw new TeamRepositoryException("Missing component data"); //$NON-NLS-1$
        }
        IProjectArea root = getRoot(operation.getProcessArea());
        ArrayList<IAuditableHandle> potentialOwnersInHierarchy = new ArrayList<IAuditableHandle>();
        // The owner list holds every team area the project area returns plus the project area
        // itself, so both the search and the ownership test cover the whole hierarchy.
        potentialOwnersInHierarchy.addAll(root.getTeamAreas());
        potentialOwnersInHierarchy.add(root);

        String compName;
        // CREATE and RENAME check the new name, while CHANGE_OWNER checks the previous name
        // against the hierarchy the component joins.
        if (data.getOpType() == OpType.CREATE || data.getOpType() == OpType.CHANGE_OWNER) {
            if (data.getOpType() == OpType.CREATE) {
                compName = data.getNewName();
            } else {
                compName = data.getPreviousName();
                // For example, moving a component from team area T1 to team area T2 of the same
                // project area returns here, while moving it in from another project area's team
                // area has its name checked.
                if (previousOwnerInHierarchy(potentialOwnersInHierarchy, data.getPreviousOwner())) {
                    // if its in the same owner hierarchy (project area or
                    // any of the team areas), then there can't be a name collision
                    return;
                }
            }
        } else if (data.getOpType() == OpType.RENAME) {
            compName = data.getNewName();
        } else {
            // Any other operation type produces no advice.
            return;
        }

        IScmQueryService querySvc = getService(IScmQueryService.class);
        IComponentSearchCriteria crit = IComponentSearchCriteria.FACTORY.newInstance();
        // The owners go into the filter's optional owner collection and the exact name narrows the
        // matches to this name; a result limit of 1 suffices because any match is a collision.
        crit.getFilterByOwnerOptional().addAll(potentialOwnersInHierarchy);
        crit.setExactName(compName);

        ItemQueryResult comps = querySvc.findComponents(crit, 1, null);
        // A single problem is reported however many components match.
        if (comps.getItemHandles().size() > 0) {
            complain(collector, Messages.getString("UniqueComponentNameAdvisor.COMPONENT_NAME_IN_USE"), //$NON-NLS-1$
                    NLS.bind(Messages.getString("UniqueComponentNameAdvisor.COMPONENT_NAME_IN_USE_DESCRIPTION"), compName, root.getName()), //$NON-NLS-1$
                    toAml(compName, root));

        }
    }

    /**
     * Handles are compared with sameItemId, so handles to the same item match even when they are
     * different objects; an empty list returns false.
     */
    private boolean previousOwnerInHierarchy(ArrayList<IAuditableHandle> potentialOwnersInHierarchy, IAuditableHandle previousOwner) {
        for (IAuditableHandle inHier : potentialOwnersInHierarchy) {
            if (inHier.sameItemId(previousOwner)) {
                return true;
            }
        }
        return false;
    }

    private String toAml(String newCompName, IProjectArea owner) throws TeamRepositoryException {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Element para = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        // The link points to the project area rather than the team area where the operation ran,
        // and it uses the repository root's item id.
        Element ownerEl = AdvisorDetailConstants.makeProcessAreaLink(doc, owner.getName(), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), owner, owner.getName());
        // The message is bound with the monospace component name as argument 0 and the project
        // area link as argument 1.
        UnifiedProcessDescriptionUtil.xmlBind(doc, para, Messages.getString("UniqueComponentNameAdvisor.AML_NAME_ALREADY_EXISTS"), //$NON-NLS-1$
                new Object[] { AdvisorDetailConstants.makeMono(doc, newCompName), ownerEl });
        // Append an extra "root" element to the end of the document
        Element future = doc.createElement("root"); //$NON-NLS-1$
        doc.getDocumentElement().appendChild(future);
        return UnifiedProcessDescriptionUtil.serializeDoc(doc);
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

        // No severity is set, so the info keeps whatever createProblemInfo assigns.
        IAdvisorInfo info = collector.createProblemInfo(title, flatText, "com.ibm.team.process.definitions.server.uniqueComponentName.creation"); //$NON-NLS-1$
        info.setData(serialized);
        collector.addInfo(info);
    }

    private IProjectArea getRoot(IProcessAreaHandle owner) throws TeamRepositoryException {
        IProjectArea pa;
        // A team area handle needs two fetches, first the team area and then its project area,
        // while a project area handle is fetched directly.
        if (owner instanceof ITeamAreaHandle) {
            ITeamArea ta = (ITeamArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
            pa = (IProjectArea) getRepositoryItemServiceForScm().fetchItem(ta.getProjectArea(), IRepositoryItemService.COMPLETE);
        } else if (owner instanceof IProjectAreaHandle) {
            pa = (IProjectArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
        } else {
            // Any other process area type raises IllegalArgumentException, which run does not
            // catch.
            throw new IllegalArgumentException("Unknown owner type: " + owner); //$NON-NLS-1$
        }
        return pa;
    }
}
