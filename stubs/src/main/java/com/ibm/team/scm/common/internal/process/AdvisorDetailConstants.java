// Stand-in for the source-control API library: the elements of the detail markup of advisor
// problems: description, paragraphs, lists, monospaced text, and links to items (a link names the
// repository, the item and, where it matters, the context it is seen in).
package com.ibm.team.scm.common.internal.process;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public final class AdvisorDetailConstants {

    /** The kinds of lists. */
    public enum ListType {
        BULLETS
    }

    private AdvisorDetailConstants() {
    }

    /** A new description element, appended to the document element. */
    public static Element makeDescAndAppend(Document doc) {
        Element desc = doc.createElement("description"); //$NON-NLS-1$
        doc.getDocumentElement().appendChild(desc);
        return desc;
    }

    /** A new paragraph, appended to {@code parent}. */
    public static Element makeParaAndAppend(Document doc, Element parent) {
        Element para = doc.createElement("para"); //$NON-NLS-1$
        parent.appendChild(para);
        return para;
    }

    /** A new list (not yet appended); its entries are "item" elements. */
    public static Element makeList(Document doc, ListType type) {
        Element list = doc.createElement("list"); //$NON-NLS-1$
        list.setAttribute("type", type.name().toLowerCase()); //$NON-NLS-1$
        return list;
    }

    /** {@code text} in monospace. */
    public static Element makeMono(Document doc, String text) {
        Element mono = doc.createElement("mono"); //$NON-NLS-1$
        mono.setTextContent(text);
        return mono;
    }

    public static Element makeComponentLink(Document doc, String text, UUID repoId, IComponentHandle component,
            String title, IContextHandle context) {
        Element link = makeLink(doc, "component", text, repoId, component.getItemId(), title); //$NON-NLS-1$
        setId(link, "context", context); //$NON-NLS-1$
        return link;
    }

    public static Element makeWorkspaceLink(Document doc, String text, UUID repoId, UUID workspaceId, String title) {
        return makeLink(doc, "workspace", text, repoId, workspaceId, title); //$NON-NLS-1$
    }

    public static Element makeProcessAreaLink(Document doc, String text, UUID repoId, IProcessAreaHandle processArea,
            String title) {
        return makeLink(doc, "processArea", text, repoId, processArea.getItemId(), title); //$NON-NLS-1$
    }

    public static Element makeVersionableLink(Document doc, UUID repoId, IContextHandle context,
            IComponentHandle component, String text, IVersionableHandle versionable, String title) {
        Element link = makeLink(doc, "versionable", text, repoId, versionable.getItemId(), title); //$NON-NLS-1$
        setId(link, "context", context); //$NON-NLS-1$
        setId(link, "component", component); //$NON-NLS-1$
        return link;
    }

    private static Element makeLink(Document doc, String kind, String text, UUID repoId, UUID itemId, String title) {
        Element link = doc.createElement("link"); //$NON-NLS-1$
        link.setAttribute("kind", kind); //$NON-NLS-1$
        link.setAttribute("repository", repoId.getUuidValue()); //$NON-NLS-1$
        link.setAttribute("item", itemId.getUuidValue()); //$NON-NLS-1$
        if (title != null) {
            link.setAttribute("title", title); //$NON-NLS-1$
        }
        link.setTextContent(text);
        return link;
    }

    private static void setId(Element element, String name, IItemHandle handle) {
        if (handle != null) {
            element.setAttribute(name, handle.getItemId().getUuidValue());
        }
    }
}
