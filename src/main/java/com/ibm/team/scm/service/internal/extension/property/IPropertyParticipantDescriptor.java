package com.ibm.team.scm.service.internal.extension.property;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;

/**
 * Interface for a descriptor of the <code>versionablePropertyParticipant</code> extension point.
 */
public interface IPropertyParticipantDescriptor {

    /**
     * the name of the extension element.
     */
    public static final String ELEMENT = "versionablePropertyParticipant";

    /**
     * Return the descriptor for the service associated with a <code>versionablePropertyParticipant</code> extension.
     * 
     * @return a descriptor instance, possibly <code>null</code>
     */
    public IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> getExtensionServiceElementDescriptor();
    
    
}
