/*
 * Wraps one contentProvider extension element and lazily supplies its content provider
 * implementation. When processChild is handed an "extensionService" child, that child becomes the
 * provider descriptor. getContentProvider later starts that descriptor and returns its
 * implementation. Registry failures are logged and rethrown as TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

public final class ContentProviderDescriptor extends AbstractElementDescriptor implements IContentProviderDescriptor {
    /**
     * Null until an "extensionService" child is processed; if several appear, the last one
     * replaces the earlier ones.
     */
    private IExtensionServiceElementDescriptor<IContentProvider> providerDescriptor;

    ContentProviderDescriptor(IConfigurationElement configElement, String elementName) {
        super(configElement, elementName);
    }
    
    
    @SuppressWarnings("unchecked")
	@Override
    protected void processChild(IConfigurationElement child) {
        String elementName= child.getName();
        if ("extensionService".equals(elementName)) { //$NON-NLS-1$
            // The descriptor is built untyped, so the cast to the IContentProvider-typed interface
            // is unchecked.
            providerDescriptor = (IExtensionServiceElementDescriptor<IContentProvider>) new ExtensionServiceElementDescriptor(child, IContentProvider.class);
        } else {
            // Children with any other name keep the base class handling.
            super.processChild(child);
        }
    }

    public IContentProvider getContentProvider() throws TeamRepositoryException {
        if (providerDescriptor != null) {
            try {
                // The isStarted check means repeated calls start the descriptor only once and then
                // reuse it.
                if (!providerDescriptor.isStarted()) {
                    providerDescriptor.start();
                }
                return providerDescriptor.getImplementation();
            } catch (TeamServiceRegistryException e) {
                // The message names the configured implementation class, so the log shows which
                // provider could not be loaded.
                String implementationClass = providerDescriptor.getImplementationClassAttribute();
                String message = String.format("Internal Error: Failed to find '%s' subcomponent participant implementation class", implementationClass); //$NON-NLS-1$
                logError(message, e);
                throw new TeamRepositoryException(message, e);
            }
        } else {
            // Reached when no "extensionService" child was ever processed for this element.
            throw new TeamRepositoryException("Subcomponent provider not set up"); //$NON-NLS-1$
        }
    }
}
