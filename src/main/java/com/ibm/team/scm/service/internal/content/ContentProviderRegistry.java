/*
 * Single shared registry of "contentProvider" extensions contributed under
 * "com.ibm.team.scm.service", each turned into a ContentProviderDescriptor. It is itself a
 * descriptor: getContentProvider hands back the provider of the first registered descriptor. When
 * several are registered it logs an error, and when none exist it returns a provider whose methods
 * all return null. getInstance creates and starts the one instance on first use.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

import java.util.Iterator;

import org.eclipse.core.runtime.IConfigurationElement;

public class ContentProviderRegistry extends ExtensionRegistryReader<IContentProviderDescriptor> implements IContentProviderDescriptor {
    private static final String EXTENSION = "contentProvider"; //$NON-NLS-1$
    /**
     * Created on first getInstance call and only read or written while holding the class lock.
     */
    private static ContentProviderRegistry singleton;

    /**
     * Used when no provider extension is registered; every method returns null, so callers must
     * accept null results.
     */
    private static class GracefullyDegradedContentProvider implements IContentProvider {
        public IVersionedContent getContent(IVersionable itemState) throws TeamRepositoryException {
            return null;
        }

        public IVersionable createFile(String name, IFolderHandle parent, String encoding, String contentType, byte[] contents) throws TeamRepositoryException {
            return null;
        }

        public IVersionable updateContent(IVersionable file, String encoding, byte[] contents) throws TeamRepositoryException {
            return null;
        }

        public IVersionableHandle createHandle(UUID contentItemId, UUID contentStateId) {
            return null;
        }
    }

	public static ContentProviderRegistry getInstance() {
		// Creating and starting inside the class lock means concurrent first callers cannot build
		// two registries or obtain one before start has run.
		synchronized (ContentProviderRegistry.class){
			if (singleton == null) {
					singleton = new ContentProviderRegistry();
					singleton.start();
			}
			return singleton;
		}
	}

	/**
	 * Private so that getInstance is the only way to obtain a registry.
	 */
	private ContentProviderRegistry() {
	    super("com.ibm.team.scm.service", EXTENSION); //$NON-NLS-1$
	}
    
    @Override
    protected IContentProviderDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Each added extension element becomes a descriptor whose element name is
        // "contentProvider".
        return new ContentProviderDescriptor(element, EXTENSION);
    }
    
    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IContentProviderDescriptor descriptor) throws Exception {
    }

    // re-implementation of IContentProviderDescriptor, delegating to first provider

    public IContentProvider getContentProvider() throws TeamRepositoryException {
        // "First" depends on the iteration order of getDescriptors.
        Iterator<IContentProviderDescriptor> descriptors = getDescriptors().iterator();
        if (!descriptors.hasNext())
            return new GracefullyDegradedContentProvider();

        IContentProviderDescriptor d = descriptors.next();
        // Further descriptors are never consulted; their presence is only logged.
        if (descriptors.hasNext())
            logError("Too many subcomponent providers"); //$NON-NLS-1$

        return d.getContentProvider();
    }
}
