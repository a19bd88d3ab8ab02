/*
 * Fetches versionable item states by handle, each call running inside a transaction opened by
 * runInTransaction. The four public methods check their handles first and then run a runnable that
 * calls doFetchVersionableState or doFetchVersionableStates. The trusted variants pass false, so
 * no read-access check is made. The others build an ScmTransactionContext for the authenticated
 * contributor and validate read access on what was fetched. The batch path sets each state the
 * caller may not read to null and keeps the other positions as they are.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScmItemService extends AbstractScmService implements IScmItemService, IInternalScmItemService {

    /**
     * A shared zero-length result, returned for an empty handle array so that no transaction is
     * opened.
     */
    private static final IVersionable[] EMPTY_VERSIONABLE_ARRAY = new IVersionable[0];

    public ScmItemService() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IVersionable fetchStateTrusted(final IVersionableHandle itemStateHandle, final String[] properties) throws TeamRepositoryException {
        // Rejects a null handle or one missing its item or state id before any transaction starts,
        // wrapping the IllegalArgumentException in the checked TeamRepositoryException.
        if(!isValidStateHandle(itemStateHandle)) throw new TeamRepositoryException(new IllegalArgumentException("IVersionableHandle must have stateId")); //$NON-NLS-1$
        Object result = runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Passing false skips the read-access validation, which is the only difference
                // from fetchState.
                return doFetchVersionableState(txMediator, itemStateHandle, properties, false);
            }
        }); 
        return (IVersionable)result;
    }

    @Override
    public IVersionable[] fetchStatesTrusted(final IVersionableHandle[] itemStateHandles, final String[] properties) throws TeamRepositoryException {
        if(!areValidStateHandles(itemStateHandles)) throw new TeamRepositoryException(new IllegalArgumentException("IVersionableHandle must have stateId")); //$NON-NLS-1$
        if(itemStateHandles.length == 0) return EMPTY_VERSIONABLE_ARRAY;
        // Unlike an invalid handle, an oversized array raises an unchecked
        // IllegalArgumentException directly, without wrapping.
        if (itemStateHandles.length > MAX_FETCHED_STATES_PER_REQUEST) {
            final String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new IllegalArgumentException(String.format(msg, MAX_FETCHED_STATES_PER_REQUEST));
        }
        Object result = runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchVersionableStates(txMediator, itemStateHandles, properties, false);
            }
        }); 
        return (IVersionable[])result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IVersionable fetchState(final IVersionableHandle itemStateHandle, final String[] properties) throws TeamRepositoryException {
        if(!isValidStateHandle(itemStateHandle)) throw new TeamRepositoryException(new IllegalArgumentException("IVersionableHandle must have stateId")); //$NON-NLS-1$
        Object result = runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Passing true makes doFetchVersionableState validate read access for the
                // authenticated contributor.
                return doFetchVersionableState(txMediator, itemStateHandle, properties, true);
            }
        }); 
        return (IVersionable)result;
    }

    @Override
    public IVersionable[] fetchStates(final IVersionableHandle[] itemStateHandles, final String[] properties) throws TeamRepositoryException {
        if(!areValidStateHandles(itemStateHandles)) throw new TeamRepositoryException(new IllegalArgumentException("IVersionableHandle must have stateId")); //$NON-NLS-1$
        if(itemStateHandles.length == 0) return EMPTY_VERSIONABLE_ARRAY;
        if (itemStateHandles.length > MAX_FETCHED_STATES_PER_REQUEST) {
            final String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new IllegalArgumentException(String.format(msg, MAX_FETCHED_STATES_PER_REQUEST));
        }
        Object result = runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchVersionableStates(txMediator, itemStateHandles, properties, true);
            }
        }); 
        return (IVersionable[])result;
    }

    private IVersionable doFetchVersionableState(
            IRepositoryDataMediator txMediator, final IVersionableHandle itemStateHandle, final String[] properties, boolean checkPermissions) throws TeamRepositoryException {
        // The cast to VersionableHandle fails with ClassCastException for any other
        // IVersionableHandle implementation. A null state means nothing was found, so a single
        // fetch never returns null.
        IVersionable versionableState = (IVersionable)txMediator.fetchState((VersionableHandle)itemStateHandle, properties);
        if (versionableState == null) {
            throw new ItemNotFoundException(itemStateHandle);
        }
        if (!checkPermissions) {
            return versionableState;
        }

        // The context uses the same mediator, so the permission check runs within this fetch's
        // transaction.
        ScmTransactionContext rtc = new ScmTransactionContext((ContributorHandle)getAuthenticatedContributor(), txMediator, true, this);

        ReadAccessUtils.getFactory().getValidator(rtc).validateState(versionableState);
        return versionableState;
    }

    private IVersionable[] doFetchVersionableStates(
            IRepositoryDataMediator txMediator, final IVersionableHandle[] itemStateHandles, final String[] properties, boolean checkPermissions) throws TeamRepositoryException {
        // Unlike the single fetch, missing states are not an error here. They stay as null
        // entries, and the array keeps the list's order.
        List itemStates = txMediator.fetchStates(Arrays.asList(itemStateHandles), properties);
        final IVersionable[] result = (IVersionable[])itemStates.toArray(new IVersionable[itemStates.size()]);

        if (!checkPermissions) {
            return result;
        }

        ScmTransactionContext rtc = new ScmTransactionContext((ContributorHandle)getAuthenticatedContributor(), txMediator, true, this);

        // copy result without nulls if any
        IVersionable[] statesWithoutNull = null;
        // The null-free copy is built only when a null is found. Otherwise result is passed to the
        // validator unchanged.
        for (int i = 0; i < result.length; ++i) {
            if (result[i] == null) {
                List itemStatesWithoutNull = new LinkedList(itemStates);
                for (Iterator itr = itemStatesWithoutNull.iterator(); itr.hasNext();) {
                    if (itr.next() == null) {
                        itr.remove();
                    }
                }
                statesWithoutNull = (IVersionable[])itemStatesWithoutNull.toArray(new IVersionable[itemStatesWithoutNull.size()]);
                break;
            }
        }

        // The validator only sees non-null states, so readAccess holds one flag per non-null
        // state, in order, and never lines up with result's positions when nulls exist.
        boolean[] readAccess =
                ReadAccessUtils.getFactory().getValidator(rtc).validateStates(statesWithoutNull == null ? result : statesWithoutNull);

        // filter results with no read permission
        for (int j, i = j = 0; i < result.length; ++i) {
            // j walks readAccess and advances only on non-null entries, mapping each flag back to
            // its slot. For example, result [A, null, B] gives the validator [A, B]. With flags
            // [true, false], result becomes [A, null, null], so callers cannot tell a missing
            // state from an unreadable one.
            if (result[i] != null) {
                if (!readAccess[j]) {
                    result[i] = null;
                }
                ++j;
            }
        }
        return result;
    }

    private boolean isValidStateHandle(IVersionableHandle itemStateHandle) {
        // A handle counts as valid only when it is non-null and carries both an item id and a
        // state id.
        if(itemStateHandle == null) return false;
        if(itemStateHandle.getItemId() == null) return false;
        if (itemStateHandle.getStateId() == null) return false;
        return true;
    }

    private boolean areValidStateHandles(IVersionableHandle[] itemStateHandles) {
        // A null array is invalid, but an empty one passes because the loop never runs. Callers
        // therefore check the length afterwards.
        if(itemStateHandles == null) return false;
        for (int i = 0; i < itemStateHandles.length; i++) {
            IVersionableHandle itemStateHandle = itemStateHandles[i];
            if(!isValidStateHandle(itemStateHandle)) return false;
        }
        return true;
    }
}
