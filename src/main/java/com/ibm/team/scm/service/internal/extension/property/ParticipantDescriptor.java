/*
 * Parses one versionablePropertyParticipant extension element. The constructor keeps its
 * componentId attribute. processChild converts an extensionService child into a typed descriptor
 * for IVersionablePropertyParticipant, which PropertyParticipantRegistry starts to obtain the
 * implementation.
 */
package com.ibm.team.scm.service.internal.extension.property;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;

import org.eclipse.core.runtime.IConfigurationElement;

/**
* Descriptor for a <code>versionablePropertyParticipant</code> extension.
*/
public class ParticipantDescriptor extends AbstractElementDescriptor implements IPropertyParticipantDescriptor {

   /**
    * Null until an extensionService child is processed; a second such child would replace the
    * first.
    */
   private IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> extensionServiceElementDescriptor;
   private final String componentId;

   /**
    * Creates a new descriptor based on the given configuration element
    * 
    * @param element the element describing the extension
    */
   protected ParticipantDescriptor(IConfigurationElement element) {
       super(element, ELEMENT);
       // Null when the attribute is missing, though PropertyParticipantRegistry rejects such
       // elements before constructing this descriptor.
       this.componentId = element.getAttribute("componentId");
   }

   public IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> getExtensionServiceElementDescriptor() {
       return this.extensionServiceElementDescriptor;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void processChild(IConfigurationElement child) {
       String name = child.getName();
       // Matched ignoring case, so ExtensionService also counts; any other child is left to the
       // base class handling.
       if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
           IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> descriptor = new ExtensionServiceElementDescriptor<IVersionablePropertyParticipant>(child,
                   IVersionablePropertyParticipant.class);
           setExtensionServiceElementDescriptor(descriptor);
       } else {
           super.processChild(child);
       }
   }

   private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> extensionServiceElementDescriptor) {
       this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
   }

}
