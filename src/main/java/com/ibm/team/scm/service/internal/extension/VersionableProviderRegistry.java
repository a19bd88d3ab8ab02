/*
 * Maintains a lazily created single registry of versionable item type providers read from
 * extension configuration elements, each tied to a component id. handleExtensionAdded checks each
 * incoming element and wraps it in a VersionableDescriptor. getProviderByComponentId then turns
 * the stored descriptors into their extension service descriptors and starts any that are not yet
 * started. It loads each implementation and maps it by its component id, rebuilding that map on
 * every lookup.
 */
package com.ibm.team.scm.service.internal.extension;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.scm.service.SCMMessageIds;
import com.ibm.team.scm.service.extension.IVersionableItemTypeProvider;
import com.ibm.team.scm.service.internal.SCMServicePlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry reader whose descriptors are IVersionableProviderDescriptor objects built from
 * "versionable" configuration elements.
 */
public class VersionableProviderRegistry extends ExtensionRegistryReader<IVersionableProviderDescriptor> {
	/**
	 * Shared instance created on the first getInstance call; stays null until then.
	 */
	private static VersionableProviderRegistry instance = null;

	public VersionableProviderRegistry() {
		super(SCMServicePlugin.PLUGIN_ID, "versionable"); //$NON-NLS-1$
	}

	/**
	 * Lazily creates the shared registry and starts it once, so the first caller pays for loading
	 * the configuration elements and later callers get the same started instance.
	 */
	public static VersionableProviderRegistry getInstance() {
		if (instance == null) {
			instance = new VersionableProviderRegistry();
			// Start the registry reader. The registry reader must be started to 
			// load the configuration elements for the reader.
			if (!instance.isStarted()) {
				instance.start();
			}
		}
		return instance;
	}

	/**
	 * Rejects a null id, then looks the id up in a provider map built fresh for this call; an id
	 * with no registered or loadable provider yields null.
	 */
	public IVersionableItemTypeProvider getProviderByComponentId(String id) {
		if (id == null)
			throw new IllegalArgumentException();
		Map<String, IVersionableItemTypeProvider> versionableProviders = getVersionableProvidersWithComponentId();
		if (versionableProviders != null) {
			return versionableProviders.get(id);
		} else {
			return null;
		}
	}

	/**
	 * Converts each registered descriptor, in the order getDescriptors returns them, into its
	 * extension service element descriptor; an empty registry gives an empty list.
	 */
	private List<IExtensionServiceElementDescriptor<IVersionableItemTypeProvider>> getExtensionServiceElementDescriptors() {
		List<IVersionableProviderDescriptor> descriptors = getDescriptors();
		int size = descriptors.size();
		List<IExtensionServiceElementDescriptor<IVersionableItemTypeProvider>> result = new ArrayList<IExtensionServiceElementDescriptor<IVersionableItemTypeProvider>>(size);
		for (IVersionableProviderDescriptor descriptor : descriptors) {
			IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
			result.add(extensionServiceElementDescriptor);
		}
		return result;
	}

	/**
	 * Builds a component id to provider map by starting and loading each extension service
	 * descriptor in turn. If two descriptors share a component id, the later one in the list
	 * replaces the earlier one.
	 */
	private Map<String, IVersionableItemTypeProvider> getVersionableProvidersWithComponentId() {
		List<IExtensionServiceElementDescriptor<IVersionableItemTypeProvider>> extensionServiceElementDescriptors = getExtensionServiceElementDescriptors();
		int size = extensionServiceElementDescriptors.size();
		// Capacity of 2*size+1 leaves room for every descriptor under the default load factor,
		// e.g. 3 descriptors ask for 7 slots.
		Map<String,IVersionableItemTypeProvider> providers = new HashMap<String,IVersionableItemTypeProvider>(2*size + 1);
		IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> descriptor;
		for (Iterator<IExtensionServiceElementDescriptor<IVersionableItemTypeProvider>> i = extensionServiceElementDescriptors.iterator(); i.hasNext();) {
			descriptor = i.next();
			try {
				if (!descriptor.isStarted())
					// Get it to load its configuration element
					descriptor.start();
				IVersionableItemTypeProvider provider = descriptor.getImplementation();
				// A descriptor whose implementation comes back null adds no map entry, so lookups
				// for its id return null.
				if (provider != null) {
					String componentId = descriptor.getComponentIdAttribute();
					providers.put(componentId, provider);
				}
			} catch (TeamServiceRegistryException exception) {
				String fullImplClassName = descriptor.getImplementationClassAttribute();
				String msg = String.format("%s : Failed to get '%s' implementation class", SCMMessageIds.CRRTC5000, fullImplClassName);
				logError(msg, exception);
			}
		}
		return providers;
	}

	/**
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement)
	 */
	protected IVersionableProviderDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		// Accepts only elements named IVersionableProviderDescriptor.ELEMENT that carry a
		// componentId attribute and exactly one extensionService child. For example, zero or two
		// such children throw with the actual count in the message.
		if (!element.getName().equals(IVersionableProviderDescriptor.ELEMENT))
			throw new IllegalArgumentException("The configuration element was not named '" + IVersionableProviderDescriptor.ELEMENT + "' as expected");
		
		String componentId = element.getAttribute("componentId");
		if(componentId == null)
			throw new IllegalArgumentException("The configuration element was missing the 'componentId' attribute");
		IConfigurationElement[] children = element.getChildren("extensionService");
		if(children.length != 1)
			throw new IllegalArgumentException(MessageFormat.format("The configuration element should have at exactly 1 {0}, but it had {1}", "extensionService", children.length));
		
		return new VersionableDescriptor(element);
	}

	/**
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionRemoved(IConfigurationElement, Object)
	 */
	protected void handleExtensionRemoved(IConfigurationElement element, IVersionableProviderDescriptor descriptor) throws Exception {
		// There are no additional steps required 
	}

}
