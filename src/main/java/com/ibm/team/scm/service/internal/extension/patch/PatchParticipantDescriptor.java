/*
 * Describes one patchParticipant extension. The constructor records the element's namespaceUri
 * attribute. processChild turns an extensionService child into a typed descriptor for
 * IPatchParticipant, which PatchParticipantRegistry later starts to obtain the implementation.
 */
package com.ibm.team.scm.service.internal.extension.patch;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.internal.patch.IPatchParticipant;

import org.eclipse.core.runtime.IConfigurationElement;

public class PatchParticipantDescriptor extends AbstractElementDescriptor implements IPatchParticipantDescriptor {

	/**
	 * Stays null until processChild meets an extensionService child; if several such children
	 * arrive, the last one set wins.
	 */
	private IExtensionServiceElementDescriptor<IPatchParticipant> extensionServiceElementDescriptor;

	private final String namespaceUri;

	protected PatchParticipantDescriptor(IConfigurationElement element) {
		super(element, ELEMENT);
		// getAttribute yields null when the attribute is absent, but PatchParticipantRegistry
		// rejects such elements before constructing this descriptor.
		this.namespaceUri = element.getAttribute("namespaceUri"); //$NON-NLS-1$
	}

	public IExtensionServiceElementDescriptor<IPatchParticipant> getExtensionServiceElementDescriptor() {
		return this.extensionServiceElementDescriptor;
	}

	@Override
	protected void processChild(IConfigurationElement child) {
		String name = child.getName();
		// The name test ignores case, so a child spelled ExtensionService also matches; every
		// other child is left to the base class.
		if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
			IExtensionServiceElementDescriptor<IPatchParticipant> descriptor = new ExtensionServiceElementDescriptor<IPatchParticipant>(
					child, IPatchParticipant.class);
			setExtensionServiceElementDescriptor(descriptor);
		} else {
			super.processChild(child);
		}
	}

	private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IPatchParticipant> extensionServiceElementDescriptor) {
		this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

}
