/*
 * Adds a link to the changed item to each feed entry for a change event. The link's URI comes from
 * itemToUri. Events on change sets and baselines also carry, in the link's query string, those
 * delivery extension values that are present, and they gain a modifier element holding the
 * author's UUID. Component, workspace and contributor events get a plain link. Events with any
 * other item type, or with no item, come back untouched.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedText;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;

public class ChangeSetEventRenderer extends AbstractService implements
        IChangeEventRenderer {
    /**
     * Always mutates and returns initialEntry itself; no new entry is created.
     */
    public IFeedEntry renderFeedEntry(IFeedFactory feedFactory,
            IFeedEntry initialEntry, IChangeEvent event) {
        IItemHandle changeEventItemHandle = event.getItem();
        // Events not tied to an item get no link.
        if (changeEventItemHandle == null) {
            return initialEntry;
        }

        // IChangeSet and IBaseline events get a link to the item carrying the
        // delivery related event extensions as query parameters
        if (changeEventItemHandle.getItemType() == IChangeSet.ITEM_TYPE 
            || changeEventItemHandle.getItemType() == IBaseline.ITEM_TYPE) 
        {
            StringBuilder query = new StringBuilder();
            // The order of the keys fixes the order of the query parameters; the second key is the
            // workspace item type's name.
            String[] keys = new String[] {"com.ibm.team.scm.eventCategory.delivery.baselines.index" //$NON-NLS-1$
                                        , IWorkspace.ITEM_TYPE.getName()
                                        , "com.ibm.team.scm.eventCategory.delivery" }; //$NON-NLS-1$
            String[] values = new String[keys.length];
            int i = 0;
            for (String key : keys) {
                // An extension the event lacks gives null here.
                values[i++] =  event.getStringExtension(key);
            }
            for (i = 0; i < keys.length; i++) {
                String key = keys[i];
                String value = values[i];
                // Null or empty values are left out; with only the delivery extension set, the
                // query is that key, "=", and its value, while two present values are joined by
                // "&".
                if (value != null && !value.equals("")) { //$NON-NLS-1$
                    if (query.length() != 0) {
                        query.append("&"); //$NON-NLS-1$
                    }
                    query.append(key);
                    query.append("="); //$NON-NLS-1$
                    query.append(value);
                }
            }
            
            // An empty query string is passed on when no extension was present.
            String uri = itemToUri(changeEventItemHandle, query.toString());
            
            IFeedLink link = feedFactory.createLink(uri);
            // Registers the team.feed prefix before the element below uses it.
            initialEntry.addNamespace("team.feed", "http://www.ibm.com/team/Feed"); //$NON-NLS-1$ //$NON-NLS-2$

            String CUSTOM_ELEM_MODIFIER = "team.feed:modifier"; //$NON-NLS-1$
            // Holds the author's UUID as plain text.
            initialEntry.addTextElement(
                    CUSTOM_ELEM_MODIFIER,
                    feedFactory.createText(event.getAuthor().getItemId()
                            .getUuidValue(), IFeedText.Type.TEXT ));
            
            initialEntry.setLink(link);
            return initialEntry;
        }

        
        if (changeEventItemHandle.getItemType() == IComponent.ITEM_TYPE 
         || changeEventItemHandle.getItemType() == IWorkspace.ITEM_TYPE) {

            // No query here, only the item location.
            String uri = itemToUri(changeEventItemHandle, ""); //$NON-NLS-1$
            IFeedLink link = feedFactory.createLink(uri);
            initialEntry.setLink(link);
            return initialEntry;
        }

        // Same plain link as components and workspaces.
        if (changeEventItemHandle.getItemType() == IContributor.ITEM_TYPE) {

            IFeedLink link = feedFactory.createLink(itemToUri(
                    changeEventItemHandle, ""));           //$NON-NLS-1$
            initialEntry.setLink(link);
            return initialEntry;
        }
        return initialEntry;
    }

    /**
     * Resolves the absolute URI of the item under the server's public root.
     */
    private String itemToUri(IItemHandle changeEventItemHandle, String query) {
        IServerDescriptionService descService = getService(IServerDescriptionService.class);
        String root = descService.getPublicUriRoot();
        // Falls back to the repository URL when no public root is configured.
        if (root == null)
            root = getPublicRepositoryURL();
        Location location = Location.itemLocation( changeEventItemHandle, root, query, null);
        String uri = null;
        // Any exception during conversion leaves uri null, and that null is what callers then pass
        // to createLink.
        try {
            uri = location.toAbsoluteUri().toString();
        } catch (Exception e) {
            // ignore
        }
        return uri;
    }

}
