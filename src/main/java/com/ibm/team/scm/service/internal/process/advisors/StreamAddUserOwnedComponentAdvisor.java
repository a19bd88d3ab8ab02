/*
 * Advises against adding components owned by a single contributor to a stream. run accepts only
 * stream-modification data of operation type 4, collects the components from descriptors whose
 * kind is 1, fetches them, and passes them to validateAndAdvise. That method asks the SCM query
 * service for each component's owner and flags those whose owner is a ContributorHandle. Each
 * flagged component then goes through toAml, which builds a rich description with a component
 * link, and through complain, which marshals that description into advisor data and adds a problem
 * to the collector at the severity run passes down.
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
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamAddUserOwnedComponentAdvisor extends AbstractService implements IOperationAdvisor  {
	
	/**
	 * Each guard below returns silently, so data of another type, another operation type, or an
	 * operation without a component change produces no advice.
	 */
	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
			IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {

		Object operationData= operation.getOperationData();
		if(!(operationData instanceof IModifyStreamOperationData)) {return;}
		IModifyStreamOperationData opData= (IModifyStreamOperationData)operationData;
		if(!opData.isOperationType(4)) {return;}
		// The component changes are read under this fixed key, and a null result means the
		// operation carries no component delta.
		IStreamComponentChanges componentChanges= (IStreamComponentChanges)opData.getChange("com.team.ibm.scm.components");
		if(componentChanges==null) {return;}
		
		// The HashSet collapses handles that compare equal, so a component named by several
		// descriptors is fetched only once.
		Collection<IComponentHandle> compCollection= new HashSet<IComponentHandle>();
		
		for(IComponentOpDescriptor deltaReport: componentChanges.getComponentOperations()){
			// Only descriptors whose kind is 1 are collected, and all others are skipped.
			if(deltaReport.getKind()==1) {
				IComponentHandle comp= deltaReport.getComponent();
				compCollection.add(comp);
			}
		}
		// Returning here avoids the repository fetch when no descriptor qualified.
		if(compCollection.isEmpty()) {return;}
		IRepositoryItemService itemService= getService(IRepositoryItemService.class);
		List<IComponent> compList= getComponents(compCollection.toArray(new IComponentHandle[compCollection.size()]), itemService);
		validateAndAdvise(collector, opData.getTargetWorkspace(), compList, 4);
	}
	
	private List<IComponent> getComponents(IComponentHandle[] compHandles, IRepositoryItemService itemService) throws TeamRepositoryException {
		// The COMPLETE fetch returns full items, and each one is cast to IComponent, so the list
		// keeps the order of the handle array.
		IItem[] fetchItems= itemService.fetchItems(compHandles, IRepositoryItemService.COMPLETE);
		List<IComponent> components= new ArrayList<IComponent>(fetchItems.length);
		for (IItem item : fetchItems) {
			components.add((IComponent)item);
		}
		return components;
	}
	
	private void validateAndAdvise(IAdvisorInfoCollector collector, IWorkspaceHandle stream, List<IComponent> compList, int severity) throws TeamRepositoryException{
		Collection<IComponent> errorComps= new HashSet<IComponent>();
		IScmQueryService qs= getService(IScmQueryService.class);
		// The owner array is read in step with compList, so the i-th owner is taken as the owner
		// of the i-th component; for example, owners [contributor, project area, contributor] for
		// components A, B, C flag A and C.
		IAuditableHandle[] owners= qs.findComponentOwners(compList.toArray(new IComponentHandle[compList.size()]), null);
		Iterator compIter= compList.iterator();
		for (IAuditableHandle owner : owners) {
			IComponent temp= null;
			// If there are more owners than components, temp stays null and the extra owner is
			// ignored.
			if(compIter.hasNext()) {temp= (IComponent)compIter.next();}
			if(owner instanceof ContributorHandle && temp!=null) {errorComps.add(temp);}
		}
		if(errorComps.isEmpty()) {return;}
		// One problem entry is added per flagged component, each with the same summary title and
		// the component's name bound into the plain-text description.
		for (IComponent comp : errorComps) {
			complain(collector, Messages.getString("StreamAddUserOwnedComponentAdvisor.PROBLEM_SUMMARY"), NLS.bind(Messages.getString("StreamAddUserOwnedComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION"), comp.getName()),
					toAml(comp.getName(), stream, comp, Messages.getString("StreamAddUserOwnedComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION")), severity);
		}	
		
	}

	private String toAml(String newCompName, IWorkspaceHandle stream, IComponent component, String msg) throws TeamRepositoryException {
		Document doc= UnifiedProcessDescriptionUtil.createXmlDoc();
		Element desc= AdvisorDetailConstants.makeDescAndAppend(doc);
		Element para= AdvisorDetailConstants.makeParaAndAppend(doc, desc);
		// The link is built from the repository root's item id, the component and the target
		// stream.
		Element compEl= AdvisorDetailConstants.makeComponentLink(doc, component.getName(), getService(IRepositoryItemService.class).getRepositoryRoot().getItemId(), component, component.getName(), stream);
		// The message is bound with the monospace component name as argument 0 and the component
		// link as argument 1.
		UnifiedProcessDescriptionUtil.xmlBind(doc, para, msg, new Object[] {AdvisorDetailConstants.makeMono(doc, newCompName), compEl});
		// Append an extra "root" element to the end of the document
		Element future= doc.createElement("root");
		doc.getDocumentElement().appendChild(future);
		return UnifiedProcessDescriptionUtil.serializeDoc(doc);
	}
	
	private void complain(IAdvisorInfoCollector collector, String title, String flatText, String aml, int severity) throws TeamRepositoryException {
		String serialized;
		try {
			Document doc= UnifiedProcessDescriptionUtil.createXmlDoc();
			 // The AML string is wrapped as advisor data with no second payload and marshalled
			 // into a fresh document, so it can be stored as the info's data string.
			 AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(aml, null), doc, null, null);
			 serialized= UnifiedProcessDescriptionUtil.serializeDoc(doc);
		} catch (AdvisorDataMarshaller.MarshallerException e) {
			 // A marshalling failure is rethrown as TeamRepositoryException, so run fails instead
			 // of adding a problem without data.
			 throw new TeamRepositoryException(e);
		}
		 
		IAdvisorInfo info= collector.createProblemInfo(title, flatText, "com.ibm.team.scm.service.StreamAddUserOwnedComponentAdvisor");
		 info.setSeverity(severity);
		 info.setData(serialized);
		 collector.addInfo(info);
	}

}
