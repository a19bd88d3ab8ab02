/*
 * Captures a link from a change set to a work item or URI as a flat value so it can be copied
 * between repositories. The static from method turns a repository link into an instance, or into
 * null for links that are skipped. The nested marshaller writes and reads the handle, the URI and
 * three optional strings as a fixed sequence. On the receiving side, createLink rebuilds a real
 * link: an item link when the extra info names this repository and the target resolves, otherwise
 * a link by URI. getTarPath and isLinkType share the path prefix that marks these entries among
 * tar entries.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class ChangeSetLink {
    /**
     * Fields are written in a fixed order (handle, URI, comment, extra info, content type), and
     * demarshalling must read them back in exactly that order. Null strings go out as empty
     * strings, because writeUTF cannot take null, and come back as null. As a result, an empty
     * comment and a null comment are the same value after a round trip.
     */
    public static class ChangeSetLinkMarshaller extends AbstractReplicationMarshaller {
        @Override
        public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream,
                ReplicationMarshallingContext context) throws TeamRepositoryException {
            try {
                ChangeSetLink link = (ChangeSetLink)object;
                DataOutputStream dos = asDataOutputStream(outputStream);

                marshalObject(dos, link.getChangeSet(), ReplicationMarshaller.ITEM_HANDLE, context);
                // The URI has no null guard, so every link that is marshalled must carry one.
                dos.writeUTF(link.getWorkItemUri().toString());
                dos.writeUTF(ensureNotNull(link.getComment()));
                dos.writeUTF(ensureNotNull(link.getExtraInfo()));
                dos.writeUTF(ensureNotNull(link.getContentType()));
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
        private String ensureNotNull(String string) {
            if (string == null) {
                return ""; //$NON-NLS-1$
            }
            return string;
        }
        @Override
        public Object demarshalInputStreamToObject(InputStream inputStream, int type,
                ReplicationMarshallingContext context) throws TeamRepositoryException {
            try {
                DataInputStream dis = asDataInputStream(inputStream);
                IChangeSetHandle handle = (IChangeSetHandle) demarshalObject(dis, context);
                String uriString = dis.readUTF();
                String comment = makeNullIfEmpty(dis.readUTF());
                String extraInfo = makeNullIfEmpty(dis.readUTF());
                String contentType = makeNullIfEmpty(dis.readUTF());
                return new ChangeSetLink(handle, URI.create(uriString), comment, extraInfo, contentType);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
        /**
         * Reverses ensureNotNull by turning an empty string into null; readUTF never returns null,
         * so the length check is safe.
         */
        private String makeNullIfEmpty(String string) {
            if (string.length() == 0) {
                return null;
            }
            return string;
        }

    }

    /**
     * Shared by getTarPath, which builds entry names, and isLinkType, which recognises them.
     */
    private static final String PATH_PREFIX = "workitemlink/";        //$NON-NLS-1$
    private final IChangeSetHandle changeSet;
    private final URI workItemUri;
    private final String comment;
    private final String extraInfo;
    private final String contentType;

    private static final String WORK_ITEM_TYPE_NAME = "WorkItem";  //$NON-NLS-1$
    private static final String WORK_ITEM_NAMESPACE = "com.ibm.team.workitem"; //$NON-NLS-1$
    
    /**
     * Returns null for links that are skipped: an item source that refers to a different change
     * set, or an item target that is not a work item. A URI target is copied as is. For a work
     * item target, the URI is rebuilt from this request's repository URL. It is a named location
     * when the item can be fetched, and an id-based location when the item is missing or reading
     * it is denied. The extra info records this repository's URL and root id so that createLink
     * can later tell whether the target is local.
     */
    public static ChangeSetLink from(IChangeSet changeSet, 
            ILink link, ScmTransactionContext rtc) throws TeamRepositoryException {
        IReference source = link.getSourceRef();
        // A source that is not an item reference is not checked and falls through to the target
        // handling.
        if (source.isItemReference()) {
            IItemReference ir = (IItemReference) source;
            if (!ir.getReferencedItem().sameItemId(changeSet)) {
                // This is a link that isn't 'outgoing' from our change set so we ignore it
                return null;
            }
        }
        IReference target = link.getTargetRef();
        IItemReference targetRef;
        if (target.isItemReference()) {
            targetRef = (IItemReference) target;
            if (!isWorkItemReference(targetRef)) {
                // Of the item links, only links to work items are migrated
                return null;
            }
        } else {
            // Any target that is not an item reference is treated as a URI reference, keeping its
            // comment, extra info and content type unchanged.
            IURIReference uriRef = (IURIReference) target;
            return new ChangeSetLink(changeSet, uriRef);
        }
        
        

        String repoUri = rtc.getServiceCalled().getRequestRepositoryURL();
        // The repository root's item id identifies this repository in the extra info.
        UUID repoUuid = (rtc.repositoryItemService().getRepositoryRoot()).getItemId();

        // Compute the resource URI for the work item.  Use the repository URL 
        // where the link is currently living.
        Item item = null;
        Location wiLocation = null;
        try {
            item = rtc.fetchLatest(targetRef.getReferencedItem());
            if (item == null) {
                wiLocation = Location.itemLocation(targetRef.getReferencedItem(), repoUri);
            } else {
                wiLocation = Location.namedLocation(item, repoUri);
            }
        } catch(PermissionDeniedException e) {
            item = null;
            wiLocation = Location.itemLocation(targetRef.getReferencedItem(), repoUri);
        }
        URI wiResourceUri = wiLocation.toAbsoluteUri();


        // The extra info identifies the repository the link comes from
        String extraInfo = ChangeSetLinks.serializeExtraInfo(repoUri, repoUuid);
        // The reference's own comment wins. Only when it is null or empty is a description
        // generated from the fetched item, or an empty string used when no item was fetched.
        // Markup is then stripped so the comment is plain text.
        String refComment = target.getComment();
        if (refComment == null || refComment.length() == 0) {
            // No comment on the reference, so describe the item if it could be fetched
            if (item == null) {
                refComment = ""; //$NON-NLS-1$
            } else {
                refComment = ChangeSetLinks.describe(item);
            }
            if (refComment != null) {
                // Strip any markup from the description
                refComment = XMLString.createFromXMLText(refComment).getPlainText();
            }
        }
        // Work item links carry no content type; the marshaller writes that null as an empty
        // string.
        return new ChangeSetLink(changeSet, wiResourceUri, refComment, extraInfo, null);
    }

    /**
     * Both the type name and the namespace must match exactly; a matching name in another
     * namespace is not a work item.
     */
    private static boolean isWorkItemReference(IItemReference targetRef) {
        IItemType itemType = targetRef.getReferencedItem().getItemType();
        if (itemType.getName().equals(WORK_ITEM_TYPE_NAME) && itemType.getNamespaceURI().equals(WORK_ITEM_NAMESPACE)) {
            return true;
        }
        return false;
    }

    public static boolean isLinkType(String tarEntryName) {
        return tarEntryName.startsWith(PATH_PREFIX);
    }

    private ChangeSetLink(IChangeSetHandle changeSet, IURIReference targetRef) {
        this.changeSet = changeSet;
        workItemUri = targetRef.getURI();
        comment = targetRef.getComment();
        extraInfo = targetRef.getExtraInfo();
        contentType = targetRef.getContentType();
    }

    private ChangeSetLink(IChangeSetHandle changeSet, URI wiResourceUri, String comment, String extraInfo, String contentType) {
        this.changeSet = changeSet;
        this.workItemUri = wiResourceUri;
        this.comment = comment;
        this.extraInfo = extraInfo;
        this.contentType = contentType;
    }

    /**
     * Groups entries under the change set's UUID, with the URI hash code as the last segment. The
     * hash may be negative, giving a path such as workitemlink/<uuid>/-1234. The same URI from the
     * same change set always maps to the same path.
     */
    public String getTarPath() {
        return PATH_PREFIX + changeSet.getItemId().getUuidValue() + "/" + workItemUri.hashCode(); //$NON-NLS-1$
    }

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public URI getWorkItemUri() {
        return workItemUri;
    }

    public String getComment() {
        return comment;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * An unknown item yields null rather than an exception; any other failure from the location
     * service propagates.
     */
    public IItemHandle getTargetHandle(ILocationService locationService, ServerProviderFactory serverProviderFactory) throws TeamRepositoryException {
        IItemHandle targetHandle;
        try {
            targetHandle = locationService.resolveItem(Location.location(workItemUri), null);
        } catch (ItemNotFoundException e) {
            targetHandle = null;
        }
        return targetHandle;
    }
    
    /**
     * Resolution is attempted only when the id parsed from the extra info equals this repository's
     * root id. A foreign or missing id, or a target that does not resolve, produces a URI link of
     * the change-request type carrying the stored strings. A resolved target instead gets an item
     * reference linked from the change set and saved through the link provider. In both cases the
     * comment is first truncated to the length allowed for a reference comment, and no workspace
     * is passed.
     */
    public void createLink(ILocationService locationService, ServerProviderFactory serverProviderFactory) throws TeamRepositoryException {
        UUID repoUuid = serverProviderFactory.getItemService().getRepositoryRoot().getItemId();

        // If the link points into this repository, try to resolve the work item
        UUID linkRepoUuid = getLinkRepoUuid();
        IItemHandle targetHandle = null;
        if (linkRepoUuid != null && repoUuid.equals(linkRepoUuid)) {
            targetHandle = getTargetHandle(locationService, serverProviderFactory);
        }

        IWorkspaceHandle workspace = null;

        IHelperType ITEM_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(LinksPackage.eINSTANCE.getReference().getName(), "com.ibm.team.links"); //$NON-NLS-1$
        String COMMENT_PROPERTY = LinksPackage.eINSTANCE.getReference_Comment().getName();
        String tComment = ValidationUtils.truncate(ITEM_TYPE, COMMENT_PROPERTY, comment);

        if (targetHandle == null) {
            // Could not resolve the item, so fall back on a link by URI
            ChangeSetLinkUtils.createLinks(serverProviderFactory, 
                    "com.ibm.team.filesystem.oslc_cm.change_request.change_set", workspace, changeSet, //$NON-NLS-1$
                    new String[] { workItemUri.toString() },
                    new String[] { tComment },
                    new String[] { extraInfo },
                    new String[] { contentType });
        } else {
            IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
            IReference target = referenceFactory.createReferenceToItem(targetHandle, tComment, extraInfo);
            IReference source = ChangeSetLocationFactory.createChangeSetItemReference(serverProviderFactory.getItemProvider(), changeSet, workspace, null);
            ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.team.filesystem.workitems.change_set", //$NON-NLS-1$
                    source, target);
            serverProviderFactory.getLinkProvider().saveLink(link, null);
        }

    }

    /**
     * Takes the text after the first "id=", skips one opening quote if present, and stops at the
     * next quote. For example, extra info ending in id="X" yields X. It returns null when there is
     * no extra info, no "id=", or no closing quote.
     */
    private UUID getLinkRepoUuid() {
        if (extraInfo == null) {
            return null;
        }
        int index = extraInfo.indexOf("id="); //$NON-NLS-1$
        if (index == -1) {
            return null;
        }
        index += 3;

        // The ID may be quoted
        if (extraInfo.charAt(index) == '"') {
            index++;
        }
        int end = extraInfo.indexOf('"', index+1);
        if (end == -1) {
            return null;
        }
        String idString = extraInfo.substring(index, end);

        return UUID.valueOf(idString);
    }

}
