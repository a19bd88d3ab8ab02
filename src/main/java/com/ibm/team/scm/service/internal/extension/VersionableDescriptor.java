/*
 * Holds the parsed form of one versionableItemTypeProvider configuration element. The constructor
 * reads its componentId attribute, and processChild turns an extensionService child into a typed
 * descriptor for IVersionableItemTypeProvider, which the registry later starts to load the
 * provider implementation. Children with any other name are left to the superclass.
 */
package com.ibm.team.scm.service.internal.extension;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.extension.IVersionableItemTypeProvider;

import org.eclipse.core.runtime.IConfigurationElement;

public class VersionableDescriptor extends AbstractElementDescriptor implements IVersionableProviderDescriptor {

	private IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> extensionServiceElementDescriptor;
	private final String componentId;

	protected VersionableDescriptor(IConfigurationElement element) {
		super(element, ELEMENT);
		// Read our own attributes
		componentId = element.getAttribute("componentId");
	}

	/**
	 * Returns null until processChild has seen an extensionService child.
	 */
	public IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> getExtensionServiceElementDescriptor() {
		return extensionServiceElementDescriptor;
	}

	/**
	 * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#processChild(org.eclipse.core.runtime.IConfigurationElement)
	 */
	protected void processChild(IConfigurationElement element) {
		String elementName = element.getName();
		// The name match ignores case, and each match replaces any descriptor stored before it.
		if (elementName.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
			// The class argument types the descriptor so that getImplementation yields an
			// IVersionableItemTypeProvider.
			IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> descriptor = new ExtensionServiceElementDescriptor<IVersionableItemTypeProvider>(element, IVersionableItemTypeProvider.class);
			setExtensionServiceElementDescriptor(descriptor);
		} else {
			super.processChild(element);
		}
	}

	private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> extensionDescripter) {
		this.extensionServiceElementDescriptor = extensionDescripter;
	}

}
