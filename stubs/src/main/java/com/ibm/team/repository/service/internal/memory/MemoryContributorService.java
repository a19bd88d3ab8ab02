// Stand-in for the host platform: the contributor service. Contributors and contributor records
// are items in the item store: the host has one contributor, with a record that joins its item id
// (its identity) and its user id, for each user it serves (created on the user's first request),
// plus the built-in administrator and the guest (whose user id is empty). Records that came from
// other repositories are saved as they are.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;

public class MemoryContributorService extends AbstractService implements IContributorService, IInternalContributorService {

    /** The user id of the built-in administrator. */
    public static final String ADMIN_USER_ID = "ADMIN"; //$NON-NLS-1$

    /** The user id of the guest (a request without a user). */
    public static final String GUEST_USER_ID = ""; //$NON-NLS-1$

    /** Creates the built-in administrator and the guest when the host starts the service. */
    @Override
    protected void activate() {
        try {
            create(ADMIN_USER_ID, Contributor.ADMIN_UUID, ContributorRecord.ADMIN_UUID);
            create(GUEST_USER_ID, UUID.generate(), ContributorRecord.GUEST_UUID);
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException("Could not create the built-in contributors", e); //$NON-NLS-1$
        }
    }

    /** Called by the host for the user of a request: the user's contributor, created with its record on first use. */
    public synchronized IContributorHandle contributorFor(String userId) throws TeamRepositoryException {
        Contributor found = runInTransaction(true, () -> findContributor(userId));
        if (found != null) {
            return (IContributorHandle) found.getItemHandle();
        }
        return create(userId, UUID.generate(), UUID.generate());
    }

    private IContributorHandle create(final String userId, final UUID contributorId, final UUID recordId)
            throws TeamRepositoryException {
        return getService(ITransactionService.class).runInNewTransaction(false, () -> {
            IRepositoryItemService items = getService(IRepositoryItemService.class);
            Contributor contributor = (Contributor) IContributor.ITEM_TYPE.createItem();
            contributor.setItemId(contributorId);
            contributor.setUserId(userId);
            contributor.setName(userId);
            items.saveItemInTxn(contributor);
            ContributorRecord record = (ContributorRecord) IContributorRecord.ITEM_TYPE.createItem();
            record.setItemId(recordId);
            record.setName(userId);
            record.getIdentities().add(IContributorIdentity.FACTORY.create(contributorId));
            ContributorUserId id = (ContributorUserId) EcoreUtil.create(RepositoryPackage.eINSTANCE.getContributorUserId());
            id.setUserId(userId);
            record.getUserIds().add(id);
            items.saveItemInTxn(record);
            return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
        });
    }

    private MemoryTransactionService txService() {
        return (MemoryTransactionService) getService(IInternalTransactionService.class);
    }

    /** The contributor with the user id as the running transaction sees it, or null. */
    private Contributor findContributor(String userId) {
        for (Item item : txService().currentItems(RepositoryPackage.eINSTANCE.getContributor())) {
            if (userId.equals(((Contributor) item).getUserId())) {
                return (Contributor) item;
            }
        }
        return null;
    }

    private List<ContributorRecord> records() {
        List<ContributorRecord> result = new ArrayList<ContributorRecord>();
        for (Item item : txService().currentItems(RepositoryPackage.eINSTANCE.getContributorRecord())) {
            result.add((ContributorRecord) item);
        }
        return result;
    }

    private static boolean joins(ContributorRecord record, UUID contributorId) {
        for (IContributorIdentity identity : record.getIdentities()) {
            if (contributorId.equals(identity.getId())) {
                return true;
            }
        }
        return false;
    }

    public IContributorHandle fetchContributorByUserId(final String userId) throws TeamRepositoryException {
        Contributor found = runInTransaction(true, () -> findContributor(userId));
        if (found == null) {
            throw new ItemNotFoundException("No contributor has the user id " + userId); //$NON-NLS-1$
        }
        return (IContributorHandle) found.getItemHandle();
    }

    public IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity)
            throws TeamRepositoryException {
        IContributorRecordHandle[] found = fetchContributorRecordsByIdentities(new IContributorIdentity[] { identity });
        return found.length == 0 ? null : found[0];
    }

    public IContributorRecordHandle[] fetchContributorRecordsByIdentities(final IContributorIdentity[] identities)
            throws TeamRepositoryException {
        return runInTransaction(true, () -> {
            Map<UUID, IContributorRecordHandle> found = new LinkedHashMap<UUID, IContributorRecordHandle>();
            for (IContributorIdentity identity : identities) {
                for (ContributorRecord record : records()) {
                    if (joins(record, identity.getId())) {
                        found.putIfAbsent(record.getItemId(), (IContributorRecordHandle) record.getItemHandle());
                    }
                }
            }
            return found.values().toArray(new IContributorRecordHandle[found.size()]);
        });
    }

    public void updateContributorRecords(final IContributorRecord[] records, Object options) throws TeamRepositoryException {
        runInTransaction(false, () -> {
            for (IContributorRecord record : records) {
                getService(IRepositoryItemService.class).saveItemInTxn(record);
            }
            return null;
        });
    }

    public UUID fetchContributorRecordItemIdByUserId(final String userId) throws TeamRepositoryException {
        return runInTransaction(true, () -> {
            for (ContributorRecord record : records()) {
                for (ContributorUserId id : record.getUserIds()) {
                    if (userId.equals(id.getUserId())) {
                        return record.getItemId();
                    }
                }
            }
            return null;
        });
    }

    /** Saves the details (when given) and then the record that refers to them. */
    public void saveContributorRecordAndDetails(final IContributorRecord record, final IContributorDetails details)
            throws TeamRepositoryException {
        runInTransaction(false, () -> {
            IRepositoryItemService items = getService(IRepositoryItemService.class);
            if (details != null) {
                items.saveItemInTxn(details);
            }
            items.saveItemInTxn(record);
            return null;
        });
    }
}
