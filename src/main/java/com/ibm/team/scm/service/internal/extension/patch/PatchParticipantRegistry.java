/*
 * Turns registered patch participant extension elements into IPatchParticipant implementations,
 * fetched either all together or one by namespace URI. The inherited reader calls
 * handleExtensionAdded for each element, which checks the element and wraps it in a
 * PatchParticipantDescriptor. getDescriptors then feeds those descriptors to both lookups. Each
 * lookup starts an element descriptor only when it is not yet started, and logs a
 * TeamServiceRegistryException instead of passing it on. getInstance shares one started registry
 * among callers.
 */
package com.ibm.team.scm.service.internal.extension.patch;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.scm.service.internal.SCMServicePlugin;
import com.ibm.team.scm.service.internal.patch.IPatchParticipant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class PatchParticipantRegistry extends ExtensionRegistryReader<IPatchParticipantDescriptor> {

	/**
	 * Volatile, so the unlocked null check in getInstance sees a reference that was assigned
	 * inside the lock by another thread.
	 */
	private static volatile PatchParticipantRegistry instance = null;

	public PatchParticipantRegistry() {
		super(SCMServicePlugin.PLUGIN_ID, IPatchParticipantDescriptor.ELEMENT);
	}

	/**
	 * The candidate is built and started outside the lock, so several threads may each start one
	 * at the same time. Only the first to enter the synchronized block publishes it, so every
	 * caller gets the same registry.
	 */
	public static PatchParticipantRegistry getInstance() {
		if (instance == null) {
			PatchParticipantRegistry newInstance = new PatchParticipantRegistry();
			if (!newInstance.isStarted()) {
				newInstance.start();
			}
			boolean added = false;
			synchronized (PatchParticipantRegistry.class) {
				if (instance == null) {
					instance = newInstance;
					added = true;
				}
			}
			// This thread's candidate lost the race, so its start is undone by stop rather than
			// left running.
			if (!added) {
				// Another thread started instance, stop this one
				newInstance.stop();
			}
		}
		return instance;
	}

	/**
	 * The values come from a map keyed by component id, so two participants with the same id yield
	 * only the one put last.
	 */
	public Collection<IPatchParticipant> getPatchParticipants() {
		Map<String, IPatchParticipant> portingParticipants = getPatchParticipantsWithNamespaceUri();
		if (portingParticipants != null) {
			return portingParticipants.values();
		}
		return Collections.emptySet();
	}

	/**
	 * Keeps the order of getDescriptors, and presizes the list to the descriptor count so it never
	 * grows.
	 */
	private List<IExtensionServiceElementDescriptor<IPatchParticipant>> getExtensionServiceElementDescriptors() {
		List<IPatchParticipantDescriptor> descriptors = getDescriptors();
		int size = descriptors.size();
		List<IExtensionServiceElementDescriptor<IPatchParticipant>> list = new ArrayList<IExtensionServiceElementDescriptor<IPatchParticipant>>(
				size);
		for (IPatchParticipantDescriptor descriptor : descriptors) {
			IExtensionServiceElementDescriptor<IPatchParticipant> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
			list.add(extensionServiceElementDescriptor);
		}
		return list;
	}

	private Map<String, IPatchParticipant> getPatchParticipantsWithNamespaceUri() {
		List<IExtensionServiceElementDescriptor<IPatchParticipant>> descriptors = getExtensionServiceElementDescriptors();
		int size = descriptors.size();
		// With 3 descriptors the capacity is 7, which is above the 3 / 0.75 = 4 entries that would
		// force a rehash.
		Map<String, IPatchParticipant> providers = new HashMap<String, IPatchParticipant>(size * 2 + 1);
		for (IExtensionServiceElementDescriptor<IPatchParticipant> descriptor : descriptors) {
			// Catching per descriptor means one participant whose class fails to load is logged
			// and skipped while the rest still load.
			try {
				if (!descriptor.isStarted()) {
					descriptor.start();
				}
				IPatchParticipant provider = descriptor.getImplementation();
				if (provider != null) {
					// The key is the component id attribute, not the namespace URI. A later
					// descriptor with an equal id overwrites the earlier entry.
					String componentId = descriptor.getComponentIdAttribute();
					providers.put(componentId, provider);
				}
			} catch (TeamServiceRegistryException exception) {
				final String implementationClass = descriptor.getImplementationClassAttribute();
				String message = String.format("Internal Error: Failed to find '%s' patch participant implementation class", implementationClass);
				logError(message, exception);
			}
		}
		return providers;
	}

	/**
	 * Rejects, with IllegalArgumentException, an element with the wrong name, a missing
	 * namespaceUri attribute, or an extensionService child count other than one. For example, two
	 * children give a message ending in 2.
	 */
	@Override
	protected IPatchParticipantDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		if (!element.getName().equals(IPatchParticipantDescriptor.ELEMENT)) {
			throw new IllegalArgumentException("The configuration element was not named 'patchParticipant' as expected");
		}
		String namespaceUri = element.getAttribute("namespaceUri");
		if (namespaceUri == null) {
			throw new IllegalArgumentException("The configuration element was missing the 'namespaceUri' attribute");
		}
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		if (children.length != 1) {
			String message = MessageFormat.format("The configuration element should have at exactly 1 extensionService, but it had {0}",
					Integer.valueOf(children.length));
			throw new IllegalArgumentException(message);
		}
		return new PatchParticipantDescriptor(element);
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, IPatchParticipantDescriptor descriptor) throws Exception {
		// Do nothing
	}

	/**
	 * Scans the descriptors in order for one whose namespace URI equals the argument. If starting
	 * it fails, the error is logged and the scan continues with later matches. Returns null when
	 * nothing matches or every match fails.
	 */
	public IPatchParticipant getPatchParticipant(String namespaceURI) {
		List<IPatchParticipantDescriptor> descriptors = getDescriptors();
		for (IPatchParticipantDescriptor pp : descriptors) {
			if (pp.getNamespaceUri().equals(namespaceURI)) {
				IExtensionServiceElementDescriptor<IPatchParticipant> descriptor = pp.getExtensionServiceElementDescriptor();
				try {
					if (!descriptor.isStarted()) {
						descriptor.start();
					}
					// The first match that starts returns at once, even if its implementation is
					// null.
					return descriptor.getImplementation();
				} catch (TeamServiceRegistryException e) {
					final String implementationClass = descriptor.getImplementationClassAttribute();
					String message = String.format("Internal Error: Failed to find '%s' porting participant implementation class",
							implementationClass);
					logError(message, e);
				}
			}
		}
		return null;
	}

}
