// Stand-in for the host platform: the location (URI) of an item or a virtual resource.
// Relative form: resource/<kind>/<namespace>.<TypeName>/<segments...>[?query][#fragment], where kind
// is itemOid (segments: itemId[/stateId]), itemName (segment: the item's name), itemPath
// (segments: a path) or virtual (segments: the virtual path). The absolute form puts the
// repository URI before it.
package com.ibm.team.repository.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.impl.VirtualTypeImpl;

public final class Location {

    private static final String RESOURCE = "resource"; //$NON-NLS-1$
    private static final String ITEM_OID = "itemOid"; //$NON-NLS-1$
    private static final String ITEM_NAME = "itemName"; //$NON-NLS-1$
    private static final String ITEM_PATH = "itemPath"; //$NON-NLS-1$
    private static final String VIRTUAL = "virtual"; //$NON-NLS-1$

    private final String repoUri;
    private final String kind;
    private final String namespace;
    private final String typeName;
    private final String[] segments;
    private final String queryString;
    private final String fragment;

    private Location(String repoUri, String kind, String namespace, String typeName, String[] segments,
            String queryString, String fragment) {
        this.repoUri = repoUri == null || !repoUri.endsWith("/") ? repoUri : repoUri.substring(0, repoUri.length() - 1); //$NON-NLS-1$
        this.kind = kind;
        this.namespace = namespace;
        this.typeName = typeName;
        this.segments = segments;
        this.queryString = queryString == null ? "" : queryString; //$NON-NLS-1$
        this.fragment = fragment;
    }

    /** Parses an absolute or relative location URI. */
    public static Location location(URI uri) {
        String path = uri.getRawPath();
        int at = 0;
        if (!path.startsWith(RESOURCE + '/')) {
            at = path.indexOf('/' + RESOURCE + '/') + 1;
            if (at == 0) {
                throw new IllegalArgumentException("Not a resource location: " + uri); //$NON-NLS-1$
            }
        }
        String repo = null;
        if (uri.isAbsolute()) {
            String text = uri.toString();
            repo = text.substring(0, text.indexOf(path) + at - 1);
        }
        String[] parts = path.substring(at).split("/"); //$NON-NLS-1$
        if (parts.length < 3) {
            throw new IllegalArgumentException("Not a resource location: " + uri); //$NON-NLS-1$
        }
        String type = decode(parts[2]);
        int dot = type.lastIndexOf('.');
        String[] rest = new String[parts.length - 3];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = decode(parts[i + 3]);
        }
        return new Location(repo, parts[1], dot < 0 ? null : type.substring(0, dot), type.substring(dot + 1), rest,
                uri.getRawQuery(), uri.getRawFragment());
    }

    /** A copy of {@code location} with the given repository URI and query string (null: none). */
    public static Location location(Location location, String repoUri, String queryString) {
        return new Location(repoUri, location.kind, location.namespace, location.typeName, location.segments,
                queryString, location.fragment);
    }

    public static Location itemLocation(IItemHandle item, String repoUri) {
        return itemLocation(item, repoUri, null, null);
    }

    public static Location itemLocation(IItemHandle item, String repoUri, String queryString, String fragment) {
        IItemType type = item.getItemType();
        return new Location(repoUri, ITEM_OID, type.getNamespaceURI(), type.getName(),
                new String[] { item.getItemId().getUuidValue() }, queryString, fragment);
    }

    public static Location stateLocation(IItemHandle item, String repoUri) {
        IItemType type = item.getItemType();
        return new Location(repoUri, ITEM_OID, type.getNamespaceURI(), type.getName(),
                new String[] { item.getItemId().getUuidValue(), item.getStateId().getUuidValue() }, null, null);
    }

    /**
     * The location of {@code item} by its name (its "userId" feature, else its "name" feature);
     * throws IllegalArgumentException for an item without a name.
     */
    public static Location namedLocation(IItem item, String repoUri) {
        EObject object = (EObject) item;
        String name = null;
        for (String featureName : new String[] { "userId", "name" }) { //$NON-NLS-1$ //$NON-NLS-2$
            EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
            if (name == null && feature != null && object.eGet(feature) instanceof String) {
                name = (String) object.eGet(feature);
            }
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Item has no name: " + item); //$NON-NLS-1$
        }
        IItemType type = item.getItemType();
        return new Location(repoUri, ITEM_NAME, type.getNamespaceURI(), type.getName(), new String[] { name }, null,
                null);
    }

    public static Location pathLocation(IVirtualType type, String repoUri, String[] segments) {
        return new Location(repoUri, VIRTUAL, type.getNamespaceURI(), type.getName(), segments.clone(), null, null);
    }

    public String getRepoUri() {
        return repoUri;
    }

    /** The item type of an item location. */
    public IItemType getItemType() {
        if (VIRTUAL.equals(kind)) {
            throw new IllegalStateException("Not an item location: " + this); //$NON-NLS-1$
        }
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(typeName, namespace);
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + namespace + '.' + typeName); //$NON-NLS-1$
        }
        return type;
    }

    /** The handle named by an item-id location (with the state id, if the location has one). */
    public IItemHandle getItemHandle() {
        if (!ITEM_OID.equals(kind)) {
            throw new IllegalStateException("Not an item id location: " + this); //$NON-NLS-1$
        }
        UUID stateId = segments.length > 1 ? UUID.valueOf(segments[1]) : null;
        return getItemType().createItemHandle(UUID.valueOf(segments[0]), stateId);
    }

    public boolean isItemPath() {
        return ITEM_PATH.equals(kind);
    }

    public String getItemPath() {
        return join(segments);
    }

    /** True for a location that names an item by its name (see namedLocation). */
    public boolean isItemName() {
        return ITEM_NAME.equals(kind);
    }

    /** The name of an item-name location. */
    public String getItemName() {
        return join(segments);
    }

    public IVirtualType getVirtualType() {
        if (!VIRTUAL.equals(kind)) {
            throw new IllegalStateException("Not a virtual location: " + this); //$NON-NLS-1$
        }
        return new VirtualTypeImpl(typeName, namespace);
    }

    public String getVirtualPath() {
        return join(segments);
    }

    public String getQueryString() {
        return queryString;
    }

    public Map<String, String[]> getQueryParms() {
        return LocationUtil.parseQueryParameters(queryString);
    }

    public URI toRelativeUri() {
        StringBuilder b = new StringBuilder(RESOURCE).append('/').append(kind).append('/')
                .append(encode(namespace == null ? typeName : namespace + '.' + typeName));
        for (String segment : segments) {
            b.append('/').append(encode(segment));
        }
        if (queryString.length() > 0) {
            b.append('?').append(queryString);
        }
        if (fragment != null) {
            b.append('#').append(fragment);
        }
        return URI.create(b.toString());
    }

    /** The absolute URI; the location must carry a repository URI. */
    public URI toAbsoluteUri() {
        if (repoUri == null) {
            throw new IllegalStateException("Location has no repository URI: " + toRelativeUri()); //$NON-NLS-1$
        }
        try {
            return new URI(repoUri + '/' + toRelativeUri());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return repoUri == null ? toRelativeUri().toString() : toAbsoluteUri().toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Location && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static String join(String[] parts) {
        return String.join("/", Arrays.asList(parts)); //$NON-NLS-1$
    }

    private static String encode(String s) {
        try {
            return LocationUtil.encode(s);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return LocationUtil.decode(s);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
