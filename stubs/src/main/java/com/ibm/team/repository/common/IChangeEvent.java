// Stand-in for the host platform: a change event, an entry of the event feed about an item.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;

public interface IChangeEvent extends IUnmanagedItem, IChangeEventHandle {

    IItemType ITEM_TYPE = RepositoryPackage.eINSTANCE.getChangeEventType();

    String TITLE_PROPERTY = "title"; //$NON-NLS-1$

    String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

    IFactory FACTORY = RepositoryFactory.eINSTANCE;

    interface IFactory {
        /** A new event about {@code item}. */
        IChangeEvent newInstance(IItemHandle item);
    }

    String getCategory();

    void setCategory(String category);

    /** The title that a feed shows for the event. */
    String getTitle();

    void setTitle(String title);

    void setDescription(String description);

    IContributorHandle getAuthor();

    void setAuthor(IContributorHandle author);

    IAuditableHandle getProcessArea();

    void setProcessArea(IAuditableHandle processArea);

    void setTime(java.util.Date time);

    void setExpiration(java.util.Date expiration);

    /** The handle of the item the event is about. */
    IItemHandle getItem();

    String getStringExtension(String key);

    void setStringExtension(String key, String value);
}
