// Stand-in for the host platform: writes an EMF object as XMI and reads it back. The object is
// copied into a new resource; objects it refers to that sit in no resource (such as item handles)
// are copied along as further roots, so the document is complete. Reading answers the first root.
package com.ibm.team.repository.common.internal.marshal.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

public class EObjectMigrationMarshaller implements Marshaller {

    private final Map<String, Object> saveOptions;

    /** {@code saveOptions} are EMF XML save options (e.g. "SAVE_TYPE_INFORMATION"). */
    public EObjectMigrationMarshaller(Map<String, ?> saveOptions) {
        this.saveOptions = new HashMap<String, Object>(saveOptions);
    }

    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset,
            Map<String, String> configuration) throws MarshallingException {
        EObject root = (EObject) object;
        List<EObject> roots = new ArrayList<EObject>();
        roots.add(root);
        Set<EObject> loose = new LinkedHashSet<EObject>();
        collectLoose(root, loose, root);
        roots.addAll(loose);
        EcoreUtil.Copier copier = new EcoreUtil.Copier();
        List<EObject> copies = new ArrayList<EObject>(copier.copyAll(roots));
        copier.copyReferences();
        XMIResourceImpl resource = new XMIResourceImpl(URI.createURI("marshal.xmi")); //$NON-NLS-1$
        resource.getContents().addAll(copies);
        Map<String, Object> options = new HashMap<String, Object>(saveOptions);
        options.put(XMLResource.OPTION_ENCODING, charset.name());
        try {
            resource.save(out, options);
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    /** Adds the trees of the objects {@code top}'s tree refers to (not contained) that sit in no resource. */
    private static void collectLoose(EObject top, Set<EObject> loose, EObject mainRoot) {
        List<EObject> tree = new ArrayList<EObject>();
        tree.add(top);
        for (TreeIterator<EObject> it = top.eAllContents(); it.hasNext();) {
            tree.add(it.next());
        }
        for (EObject o : tree) {
            for (EReference ref : o.eClass().getEAllReferences()) {
                if (ref.isContainment() || ref.isContainer() || ref.isTransient() || !o.eIsSet(ref)) {
                    continue;
                }
                Object value = o.eGet(ref);
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                for (Object v : values) {
                    if (v instanceof EObject && ((EObject) v).eResource() == null && !EcoreUtil.isAncestor(mainRoot, (EObject) v)) {
                        EObject targetRoot = EcoreUtil.getRootContainer((EObject) v);
                        if (loose.add(targetRoot)) {
                            collectLoose(targetRoot, loose, mainRoot);
                        }
                    }
                }
            }
        }
    }

    public Object demarshalInputStreamToObject(InputStream in) throws MarshallingException {
        return demarshalInputStreamToObject(in, new HashMap<Object, Object>(), new XMIResourceImpl(URI.createURI("marshal.xmi"))); //$NON-NLS-1$
    }

    /** Reads into {@code resource} with the EMF load options {@code loadOptions}; answers the first root. */
    public Object demarshalInputStreamToObject(InputStream in, Map<?, ?> loadOptions, XMLResource resource)
            throws MarshallingException {
        try {
            resource.load(in, loadOptions);
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
        if (resource.getContents().isEmpty()) {
            throw new MarshallingException("Nothing to read", null); //$NON-NLS-1$
        }
        return resource.getContents().get(0);
    }
}
