// Stand-in for the host platform: writes an item (or other model object) as an XML document and
// reads it back. Objects it refers to without containing them (item handles) are written into the
// same document after it, so that the document holds their values.
package com.ibm.team.repository.service.internal.dataaccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class DocumentMarshaller {

    private static Map<String, Object> options(Charset charset) {
        return Collections.<String, Object>singletonMap(XMLResource.OPTION_ENCODING, charset.name());
    }

    /** Writes a copy of {@code object} and of what it refers to; the objects themselves stay where they are. */
    public void marshalObjectToOutputStream(EObject object, OutputStream out, Charset charset) throws IOException {
        EcoreUtil.Copier copier = new EcoreUtil.Copier();
        Resource resource = new XMIResourceImpl(URI.createURI("document.xmi")); //$NON-NLS-1$
        resource.getContents().add(copier.copy(object));
        List<EObject> referred = new ArrayList<EObject>();
        Deque<EObject> toVisit = new ArrayDeque<EObject>();
        toVisit.add(object);
        while (!toVisit.isEmpty()) {
            EObject next = toVisit.poll();
            List<EObject> tree = new ArrayList<EObject>();
            tree.add(next);
            for (Iterator<EObject> i = next.eAllContents(); i.hasNext();) {
                tree.add(i.next());
            }
            for (EObject o : tree) {
                for (EObject target : o.eCrossReferences()) {
                    if (!copier.containsKey(target) && EcoreUtil.getRootContainer(target) != object) {
                        referred.add(copier.copy(target));
                        toVisit.add(target);
                    }
                }
            }
        }
        copier.copyReferences();
        resource.getContents().addAll(referred);
        resource.save(out, options(charset));
    }

    /** The first object of the document. */
    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws IOException {
        Resource resource = new XMIResourceImpl(URI.createURI("document.xmi")); //$NON-NLS-1$
        resource.load(in, options(charset));
        return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
    }
}
