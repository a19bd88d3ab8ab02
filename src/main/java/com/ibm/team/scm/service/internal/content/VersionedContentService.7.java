package com.ibm.team.scm.service.internal.content;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStream;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IInternalScmItemService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmDataMediator;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

public class VersionedContentService extends TeamRawService implements IVersionedContentService, IScmInternalServerSideContentService {

    private String SELECT_CONTENT_STMT;
    
   
    private String FIND_CONTENT_CLAIM_STMT;
    private class DeltaUncompressContent extends ContentToRandomAccessContentSource {
        private final InputStream deltaStream;
        private final OutputStream out;


        public DeltaUncompressContent(ContentHash deltaPredecessorHash, InputStream deltaStream, OutputStream out) {
            // The hash names the predecessor whose content becomes the parent source. No receiver
            // is passed up to the parent class.
            super(deltaPredecessorHash, null);
            if (deltaStream == null)
                throw new IllegalArgumentException();
            if (out == null)
                throw new IllegalArgumentException();
            this.deltaStream = deltaStream;
            this.out = out;

        }

        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            try {
                // Applies the delta stream to the parent's random-access bytes and writes the
                // rebuilt content to out.
                ContentStorageDelta.apply(parentSource, deltaStream, out);
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
    }
    
    
    private class UndeltaStreamReceiver extends ContentToRandomAccessContentSource {
        private final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        private final InputStream deltaStream;
        private final long length;

        public UndeltaStreamReceiver(ContentHash contentHash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, InputStream deltaStream, long length) throws InternalRepositoryException {
            super(contentHash, null);
            if (receiver == null)
                throw new InternalRepositoryException("Receiver cannot be null"); //$NON-NLS-1$
            this.receiver = receiver;
            this.deltaStream = deltaStream;
            this.length = length;
        }
        
        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            // The receiver gets a stream that rebuilds the content while it reads; it must finish
            // before the parent source is disposed.
            InputStream uncompressed = ContentStorageDelta.getUncompressedStream(parentSource, deltaStream);
            receiver.receiveContent(length, uncompressed);
        }
    }    
    
    
    private static class ContentInfo {
        ContentHash hash;
        long size;
        ContentHash deltaPredecessor;
        long compressedSize;
        CompressionMethod compressionMethod;
        boolean deleted;
    }

    @Override
    public void fetchContentWithReceiver(final IVersionableHandle v, final ContentHash hash, final IServerSideVersionedContentService.IVersionedContentReceiver receiver) throws TeamRepositoryException {
        // A handle without a state id cannot be checked against a specific version, so it is
        // rejected. A null handle is allowed and means an upload-claim check.
        if (v != null && !v.hasStateId()) {
            throw new IllegalArgumentException("Versionable handle must have state id");
        }
        if (receiver == null) {
            throw new IllegalArgumentException();
        }
        if (hash == null) {
            throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
        }
        // The permission check and the access log run before retrieval in the same transaction, so
        // content is never read for a caller who fails the check.
        runInPossiblyExistingTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
                checkPermissions(v, hash, rdbMediator);
                logAccess(v, hash, rdbMediator);
                doRetrieveContent(hash, receiver, rdbMediator);
                return null;
            }
        });
    }

   
    /**
     * Rebuilds delta-compressed content from its delta predecessor and writes it to the given stream.
     */
    private void uncompressToStream(OutputStream out, IRdbRepositoryDataMediator contentMediator, ContentInfo contentInfo, InputStream contentStream) throws IOException, TeamRepositoryException,
        FileNotFoundException {
        if (out == null) 
            throw new IllegalArgumentException("Output Stream cannot be null."); //$NON-NLS-1$

        if (contentInfo.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (contentInfo.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        // The parent source is built from the predecessor hash; the delta stream is then applied
        // on top of it to produce the full bytes.
        DeltaUncompressContent undeltaCallback = new DeltaUncompressContent(contentInfo.deltaPredecessor, contentStream, out);
        try {
            // The predecessor is fetched with allowDeleted and fetchEvenIfDeleted both false, so a
            // deleted delta parent fails with an internal error instead of rebuilding.
            fetchContent(contentInfo.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            // postProcess runs only after the predecessor was fetched; dispose runs in every case
            // to release the parent source.
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }    
    
    
    /**
     * Rebuilds delta-compressed content from its delta predecessor and hands it to the given provider.
     */
    private void uncompressToProvider(IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider, IRdbRepositoryDataMediator contentMediator, ContentInfo contentInfo, InputStream contentStream) throws IOException, TeamRepositoryException,
        FileNotFoundException {
        if (provider == null)
            throw new IllegalArgumentException();
        if (contentInfo.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (contentInfo.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        // contentInfo.size is the uncompressed length handed to the provider, not the compressed
        // size.
        DeltaUncompressContentToProvider undeltaCallback = new DeltaUncompressContentToProvider(contentInfo.deltaPredecessor, contentStream, provider, contentInfo.size);
        try {
            fetchContent(contentInfo.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }
    
    
    private void uncompressToCallback(IServerSideVersionedContentService.IVersionedContentReceiver receiver, IRdbRepositoryDataMediator contentMediator, ContentInfo info, InputStream deltaStream) throws TeamRepositoryException {
        if (info.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (info.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        // info.size is the length reported to the receiver, which gets a stream that rebuilds the
        // content lazily from the parent.
        UndeltaStreamReceiver undeltaCallback = new UndeltaStreamReceiver(info.deltaPredecessor, receiver, deltaStream, info.size);
        try {
            fetchContent(info.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }
    
    
    private void fetchContent(ContentHash hash, AbstractContentReceiver receiver, IRdbRepositoryDataMediator txMediator, boolean allowDeleted, boolean fetchEvenIfDeleted) throws TeamRepositoryException {
        PreparedStatement ps = null;
        try {
            ps = txMediator.getTxConnection().prepareStatement(SELECT_CONTENT_STMT);
            ps.setString(1, hash.toString());
            ResultSet rs = ps.executeQuery();
            try {
                // A missing row is not an error here: the receiver is never called and the method
                // returns quietly.
                if (rs.next()) {
                    ContentInfo info = new ContentInfo();
                    info.hash = hash;
                    info.compressedSize = rs.getLong(2);
                    info.size = rs.getLong(3);
                    info.compressionMethod = CompressionMethod.getCompressionMethod(rs.getInt(4));
                    // The predecessor column is read for every row; it is meant to be used only
                    // when the method is DELTA. Here the stream is passed on as stored, and no
                    // delta is applied.
                    info.deltaPredecessor = ContentHash.valueOf(rs.getString(5));
                    info.deleted = rs.getInt(6) != 0;
                    // Deleted content is refused unless fetchEvenIfDeleted is set. allowDeleted
                    // only picks the exception: the public VersionedContentDeleted when true, an
                    // internal error when false.
                    if (!fetchEvenIfDeleted && info.deleted) {
                        if (allowDeleted) {
                            throw new VersionedContentDeleted(Messages.getString("VersionedContentService.4"), hash); //$NON-NLS-1$
                        }
                        else {
                            throw new InternalRepositoryException(hash.toString() + " has been deleted"); //$NON-NLS-1$
                        }
                    }
                    InputStream cin = null;
                    // A null binary column is treated as empty content, so a zero-length blob
                    // still reaches the receiver.
                    InputStream contentStream = rs.getBinaryStream(7);
                    try {
                        if (contentStream == null) {
                            contentStream = EmptyInputStream.instance;
                        }
                        // Column 7 may continue across further rows of the same result set; the
                        // concatenating stream reads them in order, so rs must stay open until the
                        // receiver is done.
                        cin = new ConcatenatedResultSetInputStream(rs, 7, contentStream);
                        if (info.compressionMethod == CompressionMethod.GZIP) {
                            // GZIP and DEFLATE are decoded here. Any other method, including
                            // DELTA, reaches the receiver undecoded.
                            cin = new GZIPInputStream(cin, 8*1024);
                        }
                        else if (info.compressionMethod == CompressionMethod.DEFLATE) {
                            cin = getInflaterStream(cin);
                        }
                        receiver.receiveContent(info, cin);
                        cin.close();
                        // Both references are nulled after a normal close, so the finally block
                        // does not close them a second time.
                        cin = contentStream = null;
                    } finally {
                        // The outermost wrapper closes the streams it wraps. The raw stream is
                        // closed on its own only when no wrapper was built.
                        if (cin != null) {
                            try { 
                                cin.close(); 
                            } catch (IOException e) {
                                //ignore
                            }
                        }
                        else if (contentStream != null) {
                            try {
                                contentStream.close();
                            } catch (IOException e) {
                                //ignore
                            }
                        }
                    }
                }
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch(SQLException e) { /* swallow */ }
                }
            }
            ps.close();
            ps = null;
        } catch (IOException e) {
            throw new InternalRepositoryException(e);
        } catch (SQLException e) {
           logAndThrow(e, SELECT_CONTENT_STMT);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch(SQLException e) { /* swallow */ }
            }
        }
    }
    
    
    
    private void logAccess(final IVersionableHandle v, ContentHash contentHash, final IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Only accesses made through a versionable are traced; raw-hash reads are not logged.
        if(v == null)
         	return;
        
                
       Log log = LogFactory.getLog("scm_scaa"); //$NON-NLS-1$
       // The extra fetches for the trace line run only when trace is enabled on the scm_scaa log.
       if (log.isTraceEnabled()) {
            ScmDataMediator scmMediator = new ScmDataMediator(txMediator, (IMappingService) getService(IMappingService.class), (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class), IReadOnlyModeProvider.FACTORY.forReadAccess());
            Map<UUID, Collection<IComponentHandle>> record = scmMediator.getComponentsForStates(Collections.singletonList(v), new PendingChangesCollector<IComponentHandle>(txMediator, IChangeSet.ITEM_TYPE, false));
            Collection<IComponentHandle> forState = record.get(v.getStateId());
            // Content whose state maps to no component is not logged.
            if (forState == null || forState.isEmpty()) {
                return;
            }
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // When a state belongs to several components, only the first one returned is logged.
            IComponent component = (IComponent) itemService.fetchItem(forState.iterator().next(), IRepositoryItemService.COMPLETE);
            IVersionable versionable = ((IInternalScmItemService) getService(IInternalScmItemService.class)).fetchStateTrusted(v, IScmItemService.COMPLETE);
            IContributor user = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
            // Commas separate the fields and a slash splits user from type and component name from
            // id. convert keeps these separators from showing up inside field values.
            String message = NLS.bind("SCAA:{0}/{1},{2},{3},{4}/{5},{6}", //$NON-NLS-1$ 
                    new Object[]{
                    convert(user.getUserId(), true),
                    convert(versionable.getItemType().getName(), false),
                    convert(versionable.getName(), false),
                    versionable.getItemId().getUuidValue(),
                    versionable.getStateId().getUuidValue(),
                    convert(component.getName(), false),
                    component.getItemId().getUuidValue()
            });
            log.trace(message);
        }
    }
  
    private String convert(String string, boolean checkSlash) {
        // Commas in a value become "_". With checkSlash, "/" becomes "__". Example: "a,b/c"
        // becomes "a_b__c".
        String trans1 = string.replace(",", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!checkSlash)
            return trans1;
        return trans1.replace("/", "__"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
    private void checkPermissions(IVersionableHandle v, ContentHash contentHash, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
       if (!((IContextManagerService) getService(IContextManagerService.class)).isReadPermissionEnabled()) {
            // Permission checking is turned off.
           return;
        }
       IPermissionService permService = (IPermissionService) getService(IPermissionService.class);
       try {
            // Members of JazzAdmins may read any content; every other caller falls through to the
            // catch block for per-item checks.
            permService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return;
        } catch (PermissionDeniedException e) {
            // With a versionable, the hash must be referenced by that state's content. Without
            // one, it must be content the caller uploaded.
            if (v != null) {
                EObject o = (EObject) ((IScmItemService) getService(IScmItemService.class)).fetchState(v, IScmItemService.COMPLETE);
                Set<ContentHash> contents = new HashSet<ContentHash>();
                collectAllContent(o, contents);
                if (contents.contains(contentHash)) {
                    // item version contains this content.
                    return;
                }
            }
            else {
                if (checkContentUploaded(contentHash, txMediator)) {
                    return;
                }
            }
            // The item id is the fallback name in the message if fetching the contributor's user
            // id fails; that failure is logged, not thrown.
            String name = getAuthenticatedContributor().getItemId().toString();
            try {
                name = ((IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE)).getUserId();
            } catch (Exception e1) {
                getLog().error(Messages.getString("VersionedContentService.1"), e1);                 //$NON-NLS-1$
            }
            throw new PermissionDeniedException(NLS.bind(Messages.getString("VersionedContentService.CannotAccessContent"), new Object[] { name, contentHash })); //$NON-NLS-1$
        }
    }
    
    
   
    /**
     * @return the permissions result for each element in v
     */
    private boolean[] checkPermissions(IVersionableHandle[] v, ContentHash[] hashes, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Every entry starts true, so the early returns for disabled checking and for JazzAdmins
        // grant everything.
        final boolean[] result = new boolean[v.length];
        Arrays.fill(result, true);
        if (!((IContextManagerService) getService(IContextManagerService.class)).isReadPermissionEnabled()) {
            // Permission checking is turned off.
            return result;
        }
        IPermissionService permService = (IPermissionService) getService(IPermissionService.class);
        try {
            permService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return result;
        } catch (PermissionDeniedException e) {
            // Sort by ids and hashes
            HashMap<UUID, HashSet<ContentHash>> toCheck = new HashMap<UUID, HashSet<ContentHash>>(v.length*4/3);
            // Also collect handles
            HashMap<UUID, IVersionableHandle> handles = new HashMap<UUID, IVersionableHandle>(v.length*4/3);
            // Walks the arrays from the last index down; v and hashes are read in step, so hashes
            // must be at least as long as v.
            for (int i = v.length; i != 0; ) {
                i--;
                IVersionableHandle vh = v[i];
                UUID state = vh == null ? null : vh.getStateId();
                // One handle is kept per state id. A second handle with the same state must name
                // the same item and type, otherwise the request is rejected below.
                IVersionableHandle old = handles.put(state, vh);
                HashSet<ContentHash> hashesForState;
                if (old != null) {
                    if (!old.sameItemId(vh) || old.getItemType() != vh.getItemType()) {
                        throw new IllegalArgumentException("Different items with the same state id");
                    }
                    hashesForState = toCheck.get(state);
                }
                else {
                    // All null handles share the single null key, so their hashes pile into one
                    // set that is checked against the caller's own upload claims rather than
                    // against a stored state.
                    if (state == null) {
                        hashesForState = toCheck.get(state);
                        if (hashesForState == null) {
                            hashesForState = new HashSet<ContentHash>();
                            toCheck.put(state, hashesForState);
                        }
                    }
                    else {
                        hashesForState = new HashSet<ContentHash>();
                        toCheck.put(state, hashesForState);
                    }
                }
                hashesForState.add(hashes[i]);
            }
            // The null key was only a collector for handle-less hashes; those have no state to
            // fetch, so the key is dropped before fetchStates.
            handles.remove(null);
            
            HashMap<ContentHash, HashSet<UUID>> permissionDeniedFor = new HashMap<ContentHash, HashSet<UUID>>();
            if (!handles.isEmpty()) {
                
                IVersionableHandle[] toFetch = handles.values().toArray(new IVersionableHandle[handles.size()]);
                IVersionable[] vs = ((IScmItemService) getService(IScmItemService.class)).fetchStates(toFetch, IScmItemService.COMPLETE);
                HashSet<ContentHash> contents = new HashSet<ContentHash>();
    
                for (int i = toFetch.length; i != 0;) {
                    i--;
                    IVersionable ver = vs[i];
                    UUID state = toFetch[i].getStateId();
                    HashSet<ContentHash> notFound = toCheck.get(state);
                    // A state that cannot be fetched grants nothing, so every hash requested
                    // against it is denied for that state.
                    if (ver == null) {
                        // Fail all the rest.
                        for (ContentHash hash : notFound) {
                            HashSet<UUID> states = permissionDeniedFor.get(hash);
                            if (states == null) {
                                states = new HashSet<UUID>();
                                permissionDeniedFor.put(hash, states);
                            }
                            states.add(state);
                        }
                        continue;
                    }
                    // The contents set is reused across iterations and cleared at the end of each
                    // one, so it holds only this version's hashes when notFound is reduced.
                    collectAllContent((EObject) ver, contents);
                    for (ContentHash h : contents) {
                        notFound.remove(h);
                    }
                    for (ContentHash hash : notFound) {
                        HashSet<UUID> states = permissionDeniedFor.get(hash);
                        if (states == null) {
                            states = new HashSet<UUID>();
                            permissionDeniedFor.put(hash, states);
                        }
                        states.add(state);
                    }
    
                    contents.clear();
                }
            }
            HashSet<ContentHash> notFound = toCheck.get(null);
            if (notFound != null) {
                for (ContentHash h : notFound) {
                    if (!checkContentUploaded(h, txMediator)) {
                        HashSet<UUID> states = permissionDeniedFor.get(h);
                        if (states == null) {
                            states = new HashSet<UUID>();
                            permissionDeniedFor.put(h, states);
                        }
                        states.add(null);
                    }
                }
            }
            // A denial is recorded per hash and state pair. An index fails only if its own state,
            // or null when it had no handle, is in the denied set for its hash, so the same hash
            // can pass for one state and fail for another.
            for (int i = v.length; i != 0;) {
                i--;
                HashSet<UUID> states = permissionDeniedFor.get(hashes[i]);
                if (states != null) {
                    IVersionableHandle vh = v[i];
                    UUID state = vh == null ? null : vh.getStateId();
                    if (states.contains(state)) {
                        result[i] = false;
                    }
                }
            }
            return result;
        }
    }
  
    

    private boolean checkContentUploaded(ContentHash contentHash, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Connection conn = txMediator.getTxConnection();
        PreparedStatement ps = null;
        boolean result;
        try {
            ps = conn.prepareStatement(FIND_CONTENT_CLAIM_STMT);
            // Any one matching claim row is enough, so at most one row is fetched.
            ps.setMaxRows(1);
            // The claim is matched to the authenticated contributor, so content uploaded by
            // someone else does not pass.
            ps.setString(1, getAuthenticatedContributor().getItemId().toString());
            ps.setString(2, contentHash.toString());
            ResultSet rs = ps.executeQuery();
            try {
                result = rs.next();
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch(SQLException e) { /* swallow */ }
                }
            }            
            ps.close();
            ps = null;
        } catch (SQLException e) {
            // logAndThrow returns the exception it builds; throwing it here tells the compiler
            // that result is always assigned.
            throw logAndThrow(e, FIND_CONTENT_CLAIM_STMT);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch(SQLException e) { /* swallow */ }
            }
        }
        return result;
    }
   
    
    
    
    
    /**
     * Validates the content referenced by the versionables in toSave: newly uploaded content
     * as well as content that is already stored.
     * 
     * @param toSave The versionables that are going to be saved.
     * @param scmItemService A scm item service instance
     * @param itemService A repository item service instance
     * @throws TeamRepositoryException if any. If validation fails, an IllegalArgumentException will be thrown.
     */
    public static void checkAndFinalizeContentReferences(Collection<Versionable> toSave, IScmItemService scmItemService, IRepositoryItemService itemService, IComponentMetadataProviderManagerService cmpms, IContributor loggedInContributor, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        ArrayList<VersionedContent> content = new ArrayList<VersionedContent>();
        for (Object o : toSave) {
            collectAllContent((EObject) o, content);
        }
        // Newly uploaded content is checked first, then existing content; both work on the same
        // list gathered from every versionable being saved.
        validateNewlyUploadedContent(content, loggedInContributor, cmpms, txMediator);
        validateExistingContent(content, loggedInContributor, scmItemService, cmpms);
    }



    private static void validateNewlyUploadedContent(List<VersionedContent> content, IContributor loggedInContributor, IComponentMetadataProviderManagerService cmpms, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        HashMap<ContentHash, HashSet<String>> uploadedHashes = new HashMap<ContentHash, HashSet<String>>();
        for (VersionedContent c : content) {
            // Only content with no original containing state counts as newly uploaded; the rest is
            // left to validateExistingContent.
            if (c.getOriginalContainingState() == null) {
                HashSet<String> hashes = uploadedHashes.get(c.getHash());
                if (hashes == null) {
                    hashes = new HashSet<String>();
                    uploadedHashes.put(c.getHash(), hashes);
                }
                EObject o = (EObject) c;
                // Climbs the containment chain to the nearest versionable. Its metadata provider
                // supplies the property hashes that go with the upload.
                do {
                    if (o instanceof IVersionable) {
                        AbstractVersionableMetadataProvider provider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(o.eClass());
                        if (provider.hasProperties(c)) {
                            hashes.add(provider.getPropertiesHash(c));
                        }
                        break;
                    }
                    o = o.eContainer();
                }
                while (o != null);
                // Reaching the top without a versionable leaves o null; such content cannot be
                // tied to an upload and is rejected.
                if (o == null) {
                    throw new IllegalArgumentException(c + " is not inside a versionable");
                }
            }
        }

        ArrayList<String> parameters = new ArrayList<String>();
        StringBuilder stmt = new StringBuilder();
        HashMap<ContentHash, HashSet<String>> currentBatch = new HashMap<ContentHash, HashSet<String>>();
        // Validate the uploaded hashes batch by batch.
        while(!uploadedHashes.isEmpty()) {
            // The parameter list, statement buffer and batch map are reused and must be reset
            // before each batch.
            parameters.clear();
            stmt.setLength(0);
            currentBatch.clear();
            buildNextQueryForUploadedContentValidation(uploadedHashes, loggedInContributor, stmt,
                    parameters, currentBatch, cmpms);
            validateUploadedContentBatch(loggedInContributor, stmt.toString(), parameters,
                    currentBatch, txMediator);
        }
    }
}
