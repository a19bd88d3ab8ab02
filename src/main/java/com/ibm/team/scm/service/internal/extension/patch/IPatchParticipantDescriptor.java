package com.ibm.team.scm.service.internal.extension.patch;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.internal.patch.IPatchParticipant;

/**
 * Interface for a descriptor of the <code>IPatchParticipant</code> extension point.
 */
public interface IPatchParticipantDescriptor {

	/**
	 * the name of the extension element.
	 */
	public static final String ELEMENT = "patchParticipant";

	/**
	 * Return the namespace uri of the patch participant.
	 * 
	 * @return a non-<code>null</code> string
	 */
	public String getNamespaceUri();

	/**
	 * Return the Extension Service Element Descriptor for the associated patch participant.
	 * 
	 * @return a non-<code>null</code> object
	 */
	public IExtensionServiceElementDescriptor<IPatchParticipant> getExtensionServiceElementDescriptor();

}
