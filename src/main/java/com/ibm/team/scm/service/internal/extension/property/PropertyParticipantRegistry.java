/*
 * Turns registered versionable property participant elements into IVersionablePropertyParticipant
 * implementations, all of which getValidators returns together. handleExtensionAdded checks each
 * element before wrapping it in a ParticipantDescriptor. getDescriptors then hands those
 * descriptors to a private pipeline, which maps them to extension service element descriptors and
 * then resolves implementations. Each element descriptor is started on first use, and a failure to
 * load its class is logged per participant. getInstance hands out one shared, started registry.
 */
package com.ibm.team.scm.service.internal.extension.property;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;
import com.ibm.team.scm.service.internal.SCMServicePlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry for the <code>versionablePropertyParticipant</code> extension point.
 */
public class PropertyParticipantRegistry extends ExtensionRegistryReader<IPropertyParticipantDescriptor> {

    /**
     * Volatile, so a thread reading the field outside the lock in getInstance sees an instance
     * published inside it.
     */
    private static volatile PropertyParticipantRegistry instance = null;

    public PropertyParticipantRegistry() {
    	super(SCMServicePlugin.PLUGIN_ID, IPropertyParticipantDescriptor.ELEMENT);
    }

    /**
     * This is the factory operation for this registry class. It is singleton based and returns an object that has been
     * started.
     * 
     * @return a non-<code>null</code> object
     */
    public static PropertyParticipantRegistry getInstance() {
        // Two threads can both pass this check and both start a registry. The synchronized block
        // below lets only the first publish its own.
        if (instance == null) {
            PropertyParticipantRegistry newInstance = new PropertyParticipantRegistry();
            if (!newInstance.isStarted()) {
                newInstance.start();
            }
            boolean added = false;
            synchronized (PropertyParticipantRegistry.class) {
                if (instance == null) {
                    instance = newInstance;
                    added = true;
                }
            }
            // Reached only by the thread that lost the race; its surplus registry is stopped.
            if (!added) {
                // Another thread started instance, stop this one
                newInstance.stop();
            }
        }
        return instance;
    }
    
    /**
     * Yields the map's values, so participants that share a component id collapse to the last one
     * resolved.
     */
    public Collection<IVersionablePropertyParticipant> getValidators() {
    	Map<String, IVersionablePropertyParticipant> versionableProviders = getVersionableProvidersWithComponentId();
        if (versionableProviders != null) {
        	return versionableProviders.values();
        }
        
        return Collections.emptySet();
    }
    
    /**
     * One element descriptor per registered descriptor, in the same order. The list is presized to
     * that count.
     */
    private List<IExtensionServiceElementDescriptor<IVersionablePropertyParticipant>> getExtensionServiceElementDescriptors() {
        List<IPropertyParticipantDescriptor> descriptors = getDescriptors();
        int size = descriptors.size();
        List<IExtensionServiceElementDescriptor<IVersionablePropertyParticipant>> list = new ArrayList<IExtensionServiceElementDescriptor<IVersionablePropertyParticipant>>(size);
        for (IPropertyParticipantDescriptor descriptor : descriptors) {
            IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
            list.add(extensionServiceElementDescriptor);
        }
        return list;
    }
    
	private Map<String, IVersionablePropertyParticipant> getVersionableProvidersWithComponentId() {

		List<IExtensionServiceElementDescriptor<IVersionablePropertyParticipant>> descriptors = getExtensionServiceElementDescriptors();
		int size = descriptors.size();
		// Capacity is count * 2 + 1; for 4 descriptors that is 9, enough for 4 entries without
		// rehashing at the 0.75 load factor.
		Map<String, IVersionablePropertyParticipant> providers = new HashMap<String, IVersionablePropertyParticipant>(size * 2 + 1);
		for (IExtensionServiceElementDescriptor<IVersionablePropertyParticipant> descriptor : descriptors) {
			// A TeamServiceRegistryException from start or getImplementation skips only this
			// descriptor, after logging its implementation class.
			try {
				if (!descriptor.isStarted()) {
					descriptor.start();
				}
				IVersionablePropertyParticipant provider = descriptor.getImplementation();
				if (provider != null) {
					// A descriptor whose implementation is null adds no entry. A repeated
					// component id replaces the earlier provider.
					String componentId = descriptor.getComponentIdAttribute();
					providers.put(componentId, provider);
				}
			} catch (TeamServiceRegistryException exception) {
				final String implementationClass = descriptor.getImplementationClassAttribute();
				String message = String.format("Internal Error: Failed to find '%s' property participant implementation class", implementationClass);
				logError(message, exception);
			}
		}
		return providers;
	}

	/**
	 * Any of three checks can throw IllegalArgumentException instead of returning a descriptor:
	 * the element name, a non-null componentId attribute, and exactly one extensionService child.
	 * For example, zero children gives a message ending in 0.
	 */
	@Override
	protected IPropertyParticipantDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		if (!element.getName().equals(IPropertyParticipantDescriptor.ELEMENT)) {
			throw new IllegalArgumentException("The configuration element was not named 'validator' as expected");
		}
		String componentId = element.getAttribute("componentId");
		if (componentId == null) {
			throw new IllegalArgumentException("The configuration element was missing the 'componentId' attribute");
		}
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		if (children.length != 1) {
			String message = MessageFormat.format("The configuration element should have at exactly 1 extensionService, but it had {0}",
					Integer.valueOf(children.length));
			throw new IllegalArgumentException(message);
		}
		return new ParticipantDescriptor(element);
	}

	/**
	 * Removal needs no handling, because implementations are resolved again from getDescriptors on
	 * each call.
	 */
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, IPropertyParticipantDescriptor descriptor) throws Exception {
		// Do nothing
	}

}
