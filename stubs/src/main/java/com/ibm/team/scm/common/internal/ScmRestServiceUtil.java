// Stand-in for the source-control API library: turns the parameters of the REST services (ids as
// strings) into handles and search criteria.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsLockSearchCriteria;

public final class ScmRestServiceUtil {

    private ScmRestServiceUtil() {
    }

    /** A handle to item {@code itemId} of the item type {@code typeName} in {@code namespace}. */
    public static IItemHandle createHandle(String itemId, String typeName, String namespace) {
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(typeName, namespace);
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type " + namespace + '.' + typeName); //$NON-NLS-1$
        }
        return type.createItemHandle(UUID.valueOf(itemId), null);
    }

    /** The change set criteria of the parameters; the page (start and length) is left to the caller. */
    public static IChangeSetSearchCriteria convertSearchCriteria(ParmsChangeSetSearchCriteria parms) {
        IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
        if (parms.authorContributorId != null) {
            criteria.setAuthor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.authorContributorId), null));
        }
        if (parms.componentItemId != null) {
            criteria.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null));
        }
        if (parms.workspaceItemId != null) {
            criteria.setContext((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null));
        }
        if (parms.versionableItemId != null) {
            criteria.setItem((IVersionableHandle) createHandle(parms.versionableItemId,
                    parms.versionableItemType, parms.versionableItemTypeNamespace));
        }
        if (parms.searchIntermediatesForItem != null) {
            criteria.setSearchIntermediatesForItem(parms.searchIntermediatesForItem.booleanValue());
        }
        if (parms.modifiedAfter != null) {
            criteria.setModifiedAfter(new Timestamp(parms.modifiedAfter.longValue()));
        }
        if (parms.modifiedBefore != null) {
            criteria.setModifiedBefore(new Timestamp(parms.modifiedBefore.longValue()));
        }
        if (parms.suspendedByContributorId != null) {
            criteria.setSuspendedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.suspendedByContributorId), null));
        }
        if (parms.changeType != null) {
            criteria.setChangeType(parms.changeType.intValue());
        }
        if (parms.name != null) {
            criteria.setName(parms.name);
        }
        if (parms.sourceId != null) {
            criteria.setSourceId(UUID.valueOf(parms.sourceId));
        }
        return criteria;
    }

    public static ILockSearchCriteria convertSearchCriteria(ParmsLockSearchCriteria parms) {
        ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
        if (parms.lockedByContributorId != null) {
            criteria.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.lockedByContributorId), null));
        }
        if (parms.streamItemIds != null) {
            for (String id : parms.streamItemIds) {
                criteria.getStreams().add((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null));
            }
        }
        if (parms.componentItemIds != null) {
            for (String id : parms.componentItemIds) {
                criteria.getComponents().add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null));
            }
        }
        if (parms.versionableItemId != null) {
            criteria.getVersionables().add((IVersionableHandle) createHandle(parms.versionableItemId,
                    parms.versionableItemType, parms.versionableItemTypeNamespace));
        }
        return criteria;
    }
}
