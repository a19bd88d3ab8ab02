// Stand-in for the source-control API library: thrown when the caller may not read or change some
// versionables: it names the repository, the context, and the refused versionables by component.
// Its data is a VersionablePermissionDeniedExceptionData, which can carry a markup description.
package com.ibm.team.scm.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;

public class VersionablePermissionDeniedException extends PermissionDeniedException {

    private static final long serialVersionUID = 1L;

    private final UUID repoId;
    private final IContextHandle contextHandle;
    private final Map<UUID, IComponentHandle> components = new LinkedHashMap<UUID, IComponentHandle>();
    private final Map<UUID, List<IVersionableHandle>> versionables = new LinkedHashMap<UUID, List<IVersionableHandle>>();
    private final boolean writeAccess;

    private VersionablePermissionDeniedException(String message, UUID repoId, IContextHandle contextHandle,
            boolean writeAccess) {
        super(message);
        this.repoId = repoId;
        this.contextHandle = contextHandle;
        this.writeAccess = writeAccess;
        setData(ScmDto2Factory.eINSTANCE.createVersionablePermissionDeniedExceptionData());
    }

    private void add(IComponentHandle component, Collection<? extends IVersionableHandle> refused) {
        UUID id = component == null ? null : component.getItemId();
        components.put(id, component);
        List<IVersionableHandle> list = versionables.get(id);
        if (list == null) {
            list = new ArrayList<IVersionableHandle>();
            versionables.put(id, list);
        }
        list.addAll(refused);
    }

    public static VersionablePermissionDeniedException exceptionFor(String message, UUID repoId,
            IContextHandle contextHandle, IComponentHandle component, IVersionableHandle versionable) {
        return exceptionFor(message, repoId, contextHandle, component, versionable, false);
    }

    public static VersionablePermissionDeniedException exceptionFor(String message, UUID repoId,
            IContextHandle contextHandle, IComponentHandle component, IVersionableHandle versionable, boolean writeAccess) {
        return exceptionFor(message, repoId, contextHandle, component, Collections.singletonList(versionable), writeAccess);
    }

    public static VersionablePermissionDeniedException exceptionFor(String message, UUID repoId,
            IContextHandle contextHandle, IComponentHandle component, Collection<? extends IVersionableHandle> refused,
            boolean writeAccess) {
        VersionablePermissionDeniedException result = new VersionablePermissionDeniedException(message, repoId,
                contextHandle, writeAccess);
        result.add(component, refused);
        return result;
    }

    /** One exception that names all the versionables that {@code causes} name. */
    public static VersionablePermissionDeniedException exceptionFor(String message, UUID repoId,
            IContextHandle contextHandle, Collection<VersionablePermissionDeniedException> causes, boolean writeAccess) {
        VersionablePermissionDeniedException result = new VersionablePermissionDeniedException(message, repoId,
                contextHandle, writeAccess);
        for (VersionablePermissionDeniedException cause : causes) {
            for (IComponentHandle component : cause.getComponents()) {
                result.add(component, cause.getVersionables(component));
            }
        }
        return result;
    }

    public UUID getRepoId() {
        return repoId;
    }

    public IContextHandle getContextHandle() {
        return contextHandle;
    }

    public Collection<IComponentHandle> getComponents() {
        return Collections.unmodifiableCollection(components.values());
    }

    /** The refused versionables of {@code component}. */
    public List<IVersionableHandle> getVersionables(IComponentHandle component) {
        List<IVersionableHandle> list = versionables.get(component == null ? null : component.getItemId());
        return list == null ? Collections.<IVersionableHandle>emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Appends to {@code list} an item with a link to the versionable, named by {@code label}, that
     * locates it (repository, context, component, versionable).
     */
    public static Element createVersionableListElement(Element list, Document doc, UUID repoId,
            IContextHandle contextHandle, IComponentHandle component, IVersionableHandle versionable, String label) {
        Element item = doc.createElement("item"); //$NON-NLS-1$
        item.appendChild(AdvisorDetailConstants.makeVersionableLink(doc, repoId, contextHandle, component, label, versionable, null));
        list.appendChild(item);
        return item;
    }
}
