package com.ibm.team.scm.service.internal.content;
import com.ibm.team.internal.repository.rcp.streams.TeeOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.utils.UnsynchronizedBufferedOutputStream;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentClaimedByMultipleItems;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.Messages;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionedContentService extends TeamRawService implements IVersionedContentService,
        IScmInternalServerSideContentService {
    private String LOCK_CLAIM_TABLE_STMT;
    private String FIND_MULTIPLE_CLAIMERS_STMT;
    private String COUNT_MULTIPLE_CLAIMERS_STMT;
    private String FIND_CLAIMER_FOR_ITEM_ID_STMT;
    private String COMPUTE_ITEM_PATH_STMT;
    private String FIND_COMPONENT_STMT;

    private static class ContentInfo {
        ContentHash hash;
        long size;
        ContentHash deltaPredecessor;
        long compressedSize;
        CompressionMethod compressionMethod;
        boolean deleted;
    }

    /**
     * Accepts only URIs whose first segment is "content". Content errors map to 404 for not found,
     * 410 for already deleted, and 403 for multiple claimers.
     */
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            String[] segments = parseUri(uri);
            if (segments.length == 0) {
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            if (!segments[0].equals("content")) { //$NON-NLS-1$
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            performDeleteContent(uri, segments, request, response);
            response.flushBuffer();
        }
        catch (IOException e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
        }
        catch (VersionedContentNotFound e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_NOT_FOUND));
        }
        catch (VersionedContentDeleted e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_GONE));
        }
        catch (VersionedContentClaimedByMultipleItems e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_FORBIDDEN));
        }
        catch (TeamRepositoryException e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
        }
        catch (Error e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
            // An Error is reported to the client and then rethrown, unlike exceptions, which end
            // here.
            throw e;
        }
    }

    private void performDeleteContent(String uri, String[] segments, HttpServletRequest request,
            HttpServletResponse response) throws IOException, TeamRepositoryException {
        // The expected form is content/<hash>, exactly two segments.
        if (segments.length != 2) {
            throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        }
        ContentHash contentHash = ContentHash.valueOf(segments[1]);
        String[] val = request.getParameterValues("force"); //$NON-NLS-1$
        boolean force = false;
        if (val != null) {
            // The force parameter is optional but may appear at most once. Any value other than a
            // case-insensitive "true" counts as false.
            if (val.length != 1) {
                throw new BadRequestException("Can only have 1 force value"); //$NON-NLS-1$
            }
            force = Boolean.valueOf(val[0]);
        }

        doDeleteContent(contentHash, force);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void deleteContent(ContentHash hash, boolean force) throws TeamRepositoryException {
        if (hash == null) {
            throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
        }
        doDeleteContent(hash, force);
    }

    private void doDeleteContent(ContentHash hash, boolean force) throws TeamRepositoryException {
        // Every path into the deletion, HTTP or API, requires JazzAdmins.
        IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
        permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

        internalDeleteContent(hash, force);
    }

    /**
     * Shared sentinel that the deletion loop compares by identity (tre != RETRY_TRE). It must be
     * this exact instance; an equal but distinct exception would be rethrown instead of causing a
     * retry.
     */
    static final TeamRepositoryException RETRY_TRE = new TeamRepositoryException(""); //$NON-NLS-1$

    /*
     * This is the part that actually does the work
     */
    private void internalDeleteContent(final ContentHash hash, final boolean force)
            throws TeamRepositoryException {
        // Writes must be allowed before the transaction check and any lookup.
        IReadOnlyModeProvider.FACTORY.forReadOnlyModeService((IReadOnlyModeService) getService(IReadOnlyModeService.class)).assertWritesAllowed();
        // needs to be in a transaction
        (getInternalTransactionService()).checkValidTransaction(1);
        // Each pass reruns the whole deletion from a fresh content lookup. A pass ends normally by
        // returning, with any other exception by rethrowing, or with RETRY_TRE by looping again.
        while (true) {
            try {
                runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>() {
                    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                        ContentInfo info = fetchContentInfos(
                                Collections.singleton(hash), mediator).get(hash);
                        if (info == null) {
                            throw new VersionedContentNotFound(
                                    Messages.getString("VersionedContentService.ContentNotFound"), //$NON-NLS-1$
                                    hash);
                        }

                        // it is deleted, we can just return because for all intents and purposes
                        // deleting it twice is ok
                        if (info.deleted) {
                            return null;
                        }

                        // not allowed to delete content that belongs to multiple items, unless force is true
                        if (!force) {
                            ensureOnlyClaimedByOneItem(hash, mediator);
                        }

                        // first, if it is a delta predecessor, we have to uncompress all the children
                        if (info.deltaPredecessor == null) {
                            // A null deltaPredecessor means this content is stored whole and may
                            // be the base of delta-compressed children. Those children must be
                            // rebuilt as full content before this content's rows go, or they could
                            // no longer be reconstructed.
                            uncompressChildren(hash);
                        }

                        // now we are ready to delete the actual content
                        deleteContentRows(hash, info.deltaPredecessor, mediator);

                        // now we store the deletion record
                        long deletedOn = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(),
                                mediator.getDependencies()).transactionTime().getTime();
                        // The record keeps the original content size even though the content rows
                        // are gone.
                        storeDeletionRecord(getAuthenticatedContributor(), deletedOn, info.size, hash, mediator);

                        // now we can remove all the claims on this content
                        if (info.deltaPredecessor != null) {
                            // deleting a claim for child content is easy
                            deleteDeltaClaim(hash, info.deltaPredecessor, mediator);
                        }
                        else {
                            // we are deleting a predecessor of delta compressed content
                            lockClaimTableForRowVersionedDB(mediator);

                            // check that we really have no more children
                            int urIsolation = getService(IComponentMetadataProviderManagerService.class).getDbProvider().readUncommitted();
                            // A non-null result means a child was delta-compressed against this
                            // content after uncompressChildren finished.
                            ContentHash any = getNextChild(hash, urIsolation);

                            if (any != null) {
                                // a child appeared concurrently; run the whole deletion again
                                throw RETRY_TRE;
                            }
                        }
                        return null;
                    }
                });
                // worked fine
                return;
            }
            catch (TeamRepositoryException tre) {
                // Only the identical sentinel instance means "a child appeared, try again". Every
                // other TeamRepositoryException, including the not-found and multiple-claimer
                // ones, leaves the loop.
                if (tre != RETRY_TRE) {
                    throw tre;
                }
            }
        }
    }

    // IScmInternalServerSideContentService.
    public void storeDeletionRecord(IContributorHandle deletedBy, long deletedOn, long contentSize,
            ContentHash hash, IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        IReadOnlyModeProvider.FACTORY.forReadOnlyModeService((IReadOnlyModeService) getService(IReadOnlyModeService.class)).assertWritesAllowed();
        try {
            // first we store the meta data
            // this is: contributor-len, contributor, deletion date
            UnsynchronizedByteArrayOutputStream bOut1 = new UnsynchronizedByteArrayOutputStream();
            UnsynchronizedByteArrayOutputStream bOut2 = new UnsynchronizedByteArrayOutputStream();
            DeflaterOutputStream defOut = getDeflaterStream(bOut2);
            try {
                // Both buffers receive the same bytes. bOut1 gets them raw and defOut gets them
                // deflated into bOut2, so the two encodings can be compared afterwards.
                OutputStream teeOut = new TeeOutputStream(new OutputStream[] { bOut1, defOut });
                DataOutputStream dOut = new DataOutputStream(teeOut);
                String contributorId = deletedBy.getItemId().getUuidValue();
                // Record layout: int char count, then the id as 2-byte chars, then a long date. An
                // id of n chars gives 4 + 2n + 8 bytes raw, for example 58 bytes for 23 chars.
                dOut.writeInt(contributorId.length());
                dOut.writeChars(contributorId);
                dOut.writeLong(deletedOn);
                dOut.close();
                // defOut is cleared only after dOut.close() succeeds. The finally block therefore
                // closes it itself only when writing failed part way.
                defOut = null;
            }
            finally {
                if (defOut != null) {
                    try {
                        defOut.close();
                    }
                    catch (Throwable t) {
                        // ignore
                    }
                }
            }

            // which one is shorter ?
            int size1 = bOut1.size();
            int size2 = bOut2.size();

            final UnsynchronizedByteArrayOutputStream out;
            final int size;
            final CompressionMethod method;
            // Deflate is used only when strictly shorter. On a tie the raw form is kept, so it
            // needs no inflating on read.
            if (size2 < size1) {
                size = size2;
                out = bOut2;
                method = CompressionMethod.DEFLATE;
            }
            else {
                size = size1;
                out = bOut1;
                method = CompressionMethod.RAW;
            }

            // The backing buffer can be longer than what was written, so the stream is bounded to
            // size bytes.
            InputStream in = new UnsynchronizedByteArrayInputStream(out.getBuffer(), 0, size);
            persistStream(in, hash, size, contentSize, null, method, true, false, false, mediator);
        }
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private void ensureOnlyClaimedByOneItem(ContentHash hash, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // first we need to find at least 1 and at most 5 claimers
        ArrayList<UUID> claimers = new ArrayList<UUID>();

        // this loop is for dealing with delta compressing while we are exploring
        while (true) {
            findClaimersForContent(hash, claimers, mediator);
            // With one claimer or none, the content can be deleted without force.
            if (claimers.size() > 1) {
                // ok, we have to do something here.
                int numClaimers = claimers.size() >= 5 ? countClaimersForContent(hash,
                        mediator) : claimers.size();
                ArrayList<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>(claimers.size());
                for (UUID id : claimers) {
                    // a missing claim means the claims changed meanwhile (e.g. delta compressing
                    // started), so we stop this multi-claimer search and start over
                    IVersionableHandle vh = getClaimerForContentAndItemId(hash, id, mediator);
                    if (vh == null) {
                        claimers.clear();
                        break;
                    }
                    versionables.add(vh);
                }

                // if we really have multiple claimers we throw
                if (!claimers.isEmpty()) {
                    VersionedContentClaimedInMultipleItemsData data = ScmDto2Factory.eINSTANCE
                            .createVersionedContentClaimedInMultipleItemsData();
                    data.setContentHash(hash.toString());
                    data.setTotalClaimers(numClaimers);

                    List claimerData = data.getClaimerData();
                    // Details are built only for the at most 5 sampled claimers, while
                    // setTotalClaimers carries the full count.
                    for (IVersionableHandle h : versionables) {
                        VersionedContentClaimerData cd = ScmDto2Factory.eINSTANCE
                                .createVersionedContentClaimerData();
                        cd.setApproximatePath(computePath(h, mediator));
                        cd.setItemState(h);
                        cd.setComponentName(getContainingComponentName(h, mediator));
                        claimerData.add(cd);
                    }
                    throw new VersionedContentClaimedByMultipleItems(
                            Messages.getString("VersionedContentService.5"), data); //$NON-NLS-1$
                }
                // if claimers was just cleared, let's try it again
            }
            else {
                // either 1 claimer or no claimers left
                return;
            }
        }
    }

    /*
     * Returns the name of the component containing the versionable or null
     */
    private String getContainingComponentName(IVersionableHandle handle, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        Connection conn = mediator.getTxConnection();
        String itemHandle = handle.getItemId().getUuidValue();
        String componentId = null;
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_COMPONENT_STMT);
            try {
                ps.setString(1, itemHandle);
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        componentId = rs.getString(1);
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_COMPONENT_STMT);
        }

        if (componentId != null) {
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(componentId), null);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IComponent component = (IComponent) itemService.fetchItem(componentHandle,
                    IRepositoryItemService.COMPLETE);
            if (component != null) {
                return component.getName();
            }
        }
        return null;
    }

    /**
     * The path is built by walking from the item up through parents, putting each non-empty name
     * in front. A chain of names a and b, with b as the item's own name, gives "/a/b".
     */
    private String computePath(IVersionableHandle versionable, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        Connection conn = mediator.getTxConnection();
        String itemHandle = versionable.getItemId().getUuidValue();
        String path = ""; //$NON-NLS-1$

        // keep track of already processed items to stop on cycles
        HashSet items = new HashSet();
        items.add(itemHandle);

        try {
            IDbProvider provider = mediator.getProvider();
            PreparedStatement ps = conn.prepareStatement(COMPUTE_ITEM_PATH_STMT);
            try {
                while (itemHandle != null) {
                    ps.setString(1, itemHandle);
                    ResultSet rs = ps.executeQuery();
                    try {
                        if (rs.next()) {
                            String name = provider.convertOutputStringData(rs.getString(1));
                            if (name != null && name.length() > 0) {
                                path = '/' + name + path;
                            }
                            // Column 2 is taken as the next item up. A null there ends the while
                            // loop.
                            itemHandle = rs.getString(2);
                            if (!items.add(itemHandle)) {
                                rs.close();
                                rs = null;
                                break;
                            }
                        }
                        else {
                            // no row for this item, so there is nothing further up to walk
                            itemHandle = null;
                        }
                        rs.close();
                        rs = null;
                    }
                    finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            }
                            catch (Throwable t) {
                                // ignored
                            }
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, COMPUTE_ITEM_PATH_STMT);
        }
        // "UNKNOWN" is returned when no name was found at all, for example when the item has no
        // row.
        return path.length() > 0 ? path : "UNKNOWN"; //$NON-NLS-1$
    }

    /**
     * Returns 0 when the count query yields no row.
     */
    private int countClaimersForContent(ContentHash hash, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        int numClaimers = 0;
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(COUNT_MULTIPLE_CLAIMERS_STMT);
            try {
                ps.setString(1, hash.toString());
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        numClaimers = rs.getInt(1);
                    }
                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, COUNT_MULTIPLE_CLAIMERS_STMT);
        }
        return numClaimers;
    }

    private void findClaimersForContent(ContentHash hash, ArrayList<UUID> claimers,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_MULTIPLE_CLAIMERS_STMT);
            try {
                // Besides the driver row limit, the loop also stops at 5, so the list grows by at
                // most 5 per call.
                ps.setMaxRows(5);
                ps.setString(1, hash.toString());
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        claimers.add(UUID.valueOf(rs.getString(1)));
                        if (claimers.size() == 5) {
                            break;
                        }
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_MULTIPLE_CLAIMERS_STMT);
        }
    }

    /**
     * Returns null when no claim links this content to the item. The handle type comes from the
     * stored type id, and the state id from column 1.
     */
    private IVersionableHandle getClaimerForContentAndItemId(ContentHash hash, UUID itemId,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        IVersionableHandle vh = null;
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_CLAIMER_FOR_ITEM_ID_STMT);
            try {
                ps.setMaxRows(1);
                ps.setString(1, hash.toString());
                ps.setString(2, itemId.getUuidValue());
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        UUID stateId = UUID.valueOf(rs.getString(1));
                        IItemType type = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
                        vh = (IVersionableHandle) type.createItemHandle(itemId, stateId);
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_CLAIMER_FOR_ITEM_ID_STMT);
        }
        return vh;
    }

    private void lockClaimTableForRowVersionedDB(IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // Databases that are not row-versioned skip the lock entirely.
        if (!(getInternalTransactionService()).isDBRowVersioned()) {
            return;
        }

        // A row-versioned database with no lock statement configured is treated as an internal
        // error instead of going on unlocked.
        if (LOCK_CLAIM_TABLE_STMT == null) {
            throw new InternalRepositoryException("Don't have a lock statement for " //$NON-NLS-1$
                    + mediator.getProvider().getName());
        }

        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(LOCK_CLAIM_TABLE_STMT);
            try {
                ps.execute();
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            logAndThrow(sqle, LOCK_CLAIM_TABLE_STMT);
        }
    }

    /**
     * Children are found and rebuilt one at a time until none remain. The same child can be seen
     * again only if its rebuild did not remove its claim.
     */
    private void uncompressChildren(final ContentHash hash) throws TeamRepositoryException {
        // The read-uncommitted isolation lets the loop see children whose delta compression has
        // not committed yet.
        int urIsolation = getService(IComponentMetadataProviderManagerService.class).getDbProvider().readUncommitted();

        // each child is un-delta-compressed in its own new transaction
        final IInternalTransactionService txn = getInternalTransactionService();
        while (true) {
            ContentHash child = getNextChild(hash, urIsolation);
            if (child == null) {
                break;
            }
            {
                final ContentHash child2Delta = child;
                final ContentHash hash2Delta = hash;
                // Each child gets its own new transaction, so every rebuilt child commits
                // separately from the outer deletion.
                txn.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                    public Object run() throws TeamRepositoryException {
                        return runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>() {
                            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                                unDeltaCompressChild(child2Delta, hash2Delta, (IRdbRepositoryDataMediator) txMediator);
                                return null;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * This turns one delta-stored child back into full content. The order matters: the child is
     * fully read while the parent's rows still exist, then its delta rows are deleted, then it is
     * stored whole, and only then is its claim on parent dropped.
     */
    private void unDeltaCompressChild(final ContentHash hash, final ContentHash parent,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        // One-element arrays serve as holders the anonymous provider can write to, since it can
        // only capture final locals.
        final File[] f = new File[1];
        try {
            final UnsynchronizedByteArrayOutputStream[] out = new UnsynchronizedByteArrayOutputStream[1];
            final long[] cLength = new long[1];
            doRetrieveContent(hash, new IServerSideVersionedContentService.IVersionedContentOutputStreamProvider() {
                public OutputStream getOutputStreamForContent(long length) throws TeamRepositoryException {
                    cLength[0] = length;
                    // small content is buffered in memory, larger content goes to a temp file
                    if (okToBufferInMemory(length)) {
                        out[0] = new UnsynchronizedByteArrayOutputStream((int) length);
                        return out[0];
                    }
                    else {
                        try {
                            f[0] = createTempContentFile();
                            FileOutputStream fOut = new FileOutputStream(f[0]);
                            UnsynchronizedBufferedOutputStream stream = null;
                            try {
                                stream = new UnsynchronizedBufferedOutputStream(fOut);
                            }
                            finally {
                                // If wrapping failed, the raw file stream is closed here because
                                // the caller never receives it.
                                if (stream == null) {
                                    try {
                                        fOut.close();
                                    }
                                    catch (Throwable t) {
                                        // ignored
                                    }
                                }
                            }
                            return stream;
                        }
                        catch (IOException e) {
                            throw new TeamRepositoryException(e);
                        }
                    }
                }
            }, mediator);

            // delete the old content now
            deleteContentRows(hash, parent, mediator);

            // now store it
            InputStream in = null;
            try {
                // f[0] is set only on the temp-file path. Otherwise the bytes are in out[0],
                // bounded by the length the provider reported.
                if (f[0] != null) {
                    in = new FileInputStream(f[0]);
                }
                else {
                    in = new UnsynchronizedByteArrayInputStream(out[0].getBuffer(), 0, (int) cLength[0]);
                }
                internalStoreContent(hash, cLength[0], null, null, in, mediator, true, true);
                in.close();
                in = null;
            }
            catch (IOException ioe) {
                throw new TeamRepositoryException(ioe);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }

            // On success the temp file is removed here. The outer finally removes it when any step
            // failed.
            if (f[0] != null) {
                f[0].delete();
                f[0] = null;
            }
        }
        finally {
            if (f[0] != null) {
                try {
                    f[0].delete();
                }
                catch (Throwable t) {
                    // ignored
                }
            }
        }
        // the child is no longer stored as a delta of parent, so its delta claim can go
        deleteDeltaClaim(hash, parent, mediator);
    }
}
