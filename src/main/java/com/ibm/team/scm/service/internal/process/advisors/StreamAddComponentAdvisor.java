/*
 * Compares the owners of components involved in a stream component change with the owner of the
 * stream, and reports each component whose owner differs. Components added by the operation (kind
 * 1) are checked first with severity 4 and the problem text. Components already on the stream that
 * the operation does not remove (kind 2) are then checked with severity 2 and the warning text.
 * Each finding is rendered as XML with a component link, marshalled and added to the collector as
 * its own advisor info. Operation data of another type, another operation type, or without
 * component changes produces no advice.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.process.IModifyStreamOperationData;
import com.ibm.team.scm.common.process.IStreamComponentChanges;
import com.ibm.team.scm.service.internal.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamAddComponentAdvisor extends AbstractService implements IOperationAdvisor {

    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {

        // the operation data provides access to the set of deltas for the operation
        Object operationData = operation.getOperationData();
        // Unlike a strict advisor, other operation data is skipped silently.
        if (!(operationData instanceof IModifyStreamOperationData)) {
            return;
        }
        IModifyStreamOperationData opData = (IModifyStreamOperationData) operationData;
        // only component changes are of interest
        if (!opData.isOperationType(4)) {
            return;
        }
        IStreamComponentChanges componentChanges = (IStreamComponentChanges) opData.getChange("com.team.ibm.scm.components"); //$NON-NLS-1$
        if (componentChanges == null) {
            return;
        }
        // Keyed by item id, so a component added twice in one operation is checked once.
        Map<UUID, IComponentHandle> compCollection = new HashMap<UUID, IComponentHandle>();
        List<IComponent> compList;
        for (IComponentOpDescriptor deltaReport : componentChanges.getComponentOperations()) {
            // kind 1: component added
            if (deltaReport.getKind() == 1) {
                IComponentHandle comp = deltaReport.getComponent();
                compCollection.put(comp.getItemId(), comp);
            }
        }
        // With no additions the method returns before the existing components are checked, so they
        // get no warnings either.
        if (compCollection.isEmpty()) {
            return;
        }
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        // The fetched components keep the order of the handle array, which validateAndAdvise
        // relies on to pair them with their owners.
        compList = getComponents(compCollection.values().toArray(new IComponentHandle[compCollection.size()]), itemService);
        //should be an error severity
        validateAndAdvise(collector, opData.getTargetWorkspace(), compList, 4);

        //find components that weren't removed by this operation
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        // The stream's current components are gathered; those removed by this same operation are
        // then dropped.
        IComponentHandle[] oldCompHandles = getService(IScmService.class).getComponentsForWorkspace(opData.getTargetWorkspace(),
                null);
        for (IComponentHandle comp : oldCompHandles) {
            components.put(comp.getItemId(), comp);
        }

        for (IComponentOpDescriptor deltaReport : componentChanges.getComponentOperations()) {
            // kind 2: component removed
            if (deltaReport.getKind() == 2) {
                components.remove(deltaReport.getComponent().getItemId());
            }
        }

        //what's left over is those that are currently connected to the stream, that won't be removed by the operation.  We should also
        //warn the user about those.
        Collection<IComponentHandle> existingComps = components.values();
        if (existingComps.isEmpty()) {
            return;
        }
        compList = getComponents(existingComps.toArray(new IComponentHandle[existingComps.size()]), itemService);
        //should be a warning severity
        validateAndAdvise(collector, opData.getTargetWorkspace(), compList, 2);
    }

    /**
     * Casts each fetched item to IComponent, so the returned list has the length and order of
     * fetchItems' result.
     */
    private List<IComponent> getComponents(IComponentHandle[] compHandles, IRepositoryItemService itemService)
            throws TeamRepositoryException {
        IItem[] fetchItems = itemService.fetchItems(compHandles, null);
        List<IComponent> components = new ArrayList<IComponent>(fetchItems.length);
        for (IItem item : fetchItems) {
            components.add((IComponent) item);
        }
        return components;
    }

    private void validateAndAdvise(IAdvisorInfoCollector collector, IWorkspaceHandle stream, List<IComponent> compList, int severity)
            throws TeamRepositoryException {
        // Owners come back as an array that is matched to compList purely by position.
        IAuditableHandle[] owners = getService(IScmQueryService.class).findComponentOwners(
                compList.toArray(new IComponentHandle[compList.size()]), null);
        IWorkspace workspaceItem = (IWorkspace) getService(IRepositoryItemService.class).fetchItem(stream,
                IRepositoryItemService.COMPLETE);
        Iterator compIter = compList.iterator();
        List<IComponent> errorComps = new ArrayList<IComponent>();
        List<IComponent> warningComps = new ArrayList<IComponent>();
        // Each owner is paired with the next component; if there are more owners than components,
        // the extra owners get a null component and are skipped.
        for (IAuditableHandle owner : owners) {
            IComponent temp = null;
            if (compIter.hasNext()) {
                temp = (IComponent) compIter.next();
            }
            // A component is flagged only when its owner's item id differs from the stream
            // owner's.
            if (!owner.sameItemId(workspaceItem.getOwner())) {
                // Severity 2 selects the warning list; any other value selects the error list, so
                // the severity alone decides which description text is used.
                if (severity == 2) {
                    if (temp != null) {
                        warningComps.add(temp);
                    }
                } else {
                    if (temp != null) {
                        errorComps.add(temp);
                    }
                }
            }
        }
        if (!errorComps.isEmpty()) {
            for (IComponent comp : errorComps) {
                // One info per component: the flat text binds the component name, while the AML
                // uses the same template with a formatted name and a component link.
                complain(
                        collector,
                        Messages.getString("StreamAddComponentAdvisor.PROBLEM_SUMMARY"), //$NON-NLS-1$
                        NLS.bind(Messages.getString("StreamAddComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION"), //$NON-NLS-1$
                                comp.getName()),
                        toAml(comp.getName(), stream, comp,
                                Messages.getString("StreamAddComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION")), severity); //$NON-NLS-1$
            }
        }
        if (!warningComps.isEmpty()) {
            for (IComponent comp : warningComps) {
                complain(
                        collector,
                        Messages.getString("StreamAddComponentAdvisor.PROBLEM_SUMMARY"), //$NON-NLS-1$
                        NLS.bind(Messages.getString("StreamAddComponentAdvisor.PLAINTEXT_WARNING_DESCRIPTION"), //$NON-NLS-1$
                                comp.getName()),
                        toAml(comp.getName(), stream, comp,
                                Messages.getString("StreamAddComponentAdvisor.PLAINTEXT_WARNING_DESCRIPTION")), severity); //$NON-NLS-1$
            }
        }
    }

    /**
     * xmlBind places the formatted newCompName as the first argument and the component link as the
     * second into msg; callers pass the component's own name as newCompName.
     */
    private String toAml(String newCompName, IWorkspaceHandle stream, IComponent component, String msg) throws TeamRepositoryException {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Element para = AdvisorDetailConstants.makeParaAndAppend(doc, desc);

        Element compEl = AdvisorDetailConstants.makeComponentLink(doc, component.getName(), getService(IRepositoryItemService.class)
                .getRepositoryRoot().getItemId(), component, component.getName(), stream);
        // The link needs the repository root id and the stream so it resolves the component in
        // that stream.
        UnifiedProcessDescriptionUtil
                .xmlBind(doc, para, msg, new Object[] { AdvisorDetailConstants.makeMono(doc, newCompName), compEl });

        Element future = doc.createElement("root"); //$NON-NLS-1$
        doc.getDocumentElement().appendChild(future);

        return UnifiedProcessDescriptionUtil.serializeDoc(doc);
    }

    /**
     * Marshals the AML into a fresh document and serializes it before creating the info, so a
     * marshalling failure adds nothing; the info gets the given severity and the serialized data.
     */
    private void complain(IAdvisorInfoCollector collector, String title, String flatText, String aml, int severity)
            throws TeamRepositoryException {
        String serialized;
        try {
            Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
            AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(aml, null), doc, null, null);
            serialized = UnifiedProcessDescriptionUtil.serializeDoc(doc);
        } catch (AdvisorDataMarshaller.MarshallerException e) {
            throw new TeamRepositoryException(e);
        }

        final IAdvisorInfo info = collector.createProblemInfo(title, flatText, "com.ibm.team.scm.service.StreamAddComponentAdvisor"); //$NON-NLS-1$
        info.setSeverity(severity);
        info.setData(serialized);
        collector.addInfo(info);
    }

}
