// Stand-in for the source-control API library: the subcomponent data of a component (a text file
// in the component's root folder that lists the ids of its subcomponents, one a line, with an item
// id derived from the component's id) and the building of hierarchies from it.
package com.ibm.team.scm.common.internal.subcomponents;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public final class SubcomponentCommonUtils {

    private static final String INFO_FILE_NAME = ".subcomponents"; //$NON-NLS-1$
    private static final String CONTENT_TYPE = "text/plain"; //$NON-NLS-1$

    private SubcomponentCommonUtils() {
    }

    /** The name of the subcomponent data file in a component's root folder. */
    public static String infoFileName() {
        return INFO_FILE_NAME;
    }

    public static String contentType() {
        return CONTENT_TYPE;
    }

    /** The item id of the subcomponent data file of {@code component}: the same for each call. */
    public static UUID getDataFileID(IComponentHandle component) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest( //$NON-NLS-1$
                    (INFO_FILE_NAME + '/' + component.getItemId().getUuidValue()).getBytes(StandardCharsets.UTF_8));
            return UUID.valueOf('_' + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The subcomponents that the content of a data file lists (ids one a line; blank lines skipped). */
    public static Collection<IComponentHandle> readSubcomponentData(byte[] data) {
        List<IComponentHandle> result = new ArrayList<IComponentHandle>();
        for (String line : new String(data, StandardCharsets.US_ASCII).split("\n")) { //$NON-NLS-1$
            String id = line.trim();
            if (!id.isEmpty()) {
                result.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null));
            }
        }
        return result;
    }

    /**
     * The roots of the structure (parent id to children): the parents that are no one's child;
     * parents that only cycles reach are added too (the first by id of each such cycle).
     */
    public static Collection<UUID> determineRoots(Map<UUID, ? extends Collection<? extends IItemHandle>> structure) {
        Set<UUID> children = new HashSet<UUID>();
        for (Collection<? extends IItemHandle> c : structure.values()) {
            for (IItemHandle child : c) {
                children.add(child.getItemId());
            }
        }
        Set<UUID> roots = new LinkedHashSet<UUID>();
        for (UUID parent : structure.keySet()) {
            if (!children.contains(parent)) {
                roots.add(parent);
            }
        }
        Set<UUID> reached = new HashSet<UUID>();
        for (UUID root : roots) {
            reach(root, structure, reached);
        }
        for (UUID parent : new TreeSet<UUID>(structure.keySet())) {
            if (!reached.contains(parent)) {
                roots.add(parent);
                reach(parent, structure, reached);
            }
        }
        return roots;
    }

    private static void reach(UUID id, Map<UUID, ? extends Collection<? extends IItemHandle>> structure, Set<UUID> reached) {
        if (!reached.add(id)) {
            return;
        }
        Collection<? extends IItemHandle> c = structure.get(id);
        if (c != null) {
            for (IItemHandle child : c) {
                reach(child.getItemId(), structure, reached);
            }
        }
    }

    /**
     * The node of {@code item} with the nodes of its children after {@code structure} (parent id
     * to children). An item already on {@code ancestorPath} closes a cycle: it gets a node without
     * children, and {@code topOfCycle[0]} is lowered to its index on the path. Items in
     * {@code visited} or already expanded in this tree are not expanded again. The nodes stand for
     * the components as {@code workspace} has them; they need nothing more of it.
     */
    public static HierarchyNode createHierarchyNode(IWorkspaceHandle workspace, IItemHandle item, List<UUID> ancestorPath,
            Map<UUID, ? extends Collection<? extends IItemHandle>> structure, Set<UUID> visited, int[] topOfCycle) {
        return createNode(item, new ArrayList<UUID>(ancestorPath), structure, new HashSet<UUID>(visited), topOfCycle);
    }

    private static HierarchyNode createNode(IItemHandle item, List<UUID> path,
            Map<UUID, ? extends Collection<? extends IItemHandle>> structure, Set<UUID> expanded, int[] topOfCycle) {
        HierarchyNode node = new HierarchyNode(item);
        UUID id = item.getItemId();
        int onPath = path.indexOf(id);
        if (onPath >= 0) {
            topOfCycle[0] = Math.min(topOfCycle[0], onPath);
            return node;
        }
        if (!expanded.add(id)) {
            return node;
        }
        Collection<? extends IItemHandle> children = structure.get(id);
        if (children != null) {
            path.add(id);
            for (IItemHandle child : children) {
                node.getChildren().add(createNode(child, path, structure, expanded, topOfCycle));
            }
            path.remove(path.size() - 1);
        }
        return node;
    }
}
