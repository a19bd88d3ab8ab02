// Stand-in for the source-control API library: writes objects for the debug archive: model objects
// (items, helpers, data objects) as XMI of a copy, with copies of the objects it refers to that
// stand in no resource (handles, items), and so on, as further roots; other objects as their text.
package com.ibm.team.scm.common.internal.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class DebugMarshaller {

    private final Map<?, ?> saveOptions;

    /** @param saveOptions options of the XMI save, or null for the defaults */
    public DebugMarshaller(Map<?, ?> saveOptions) {
        this.saveOptions = saveOptions != null ? saveOptions : Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
    }

    public void marshal(Object object, OutputStream out) throws IOException {
        if (object instanceof EObject) {
            XMIResourceImpl resource = new XMIResourceImpl(URI.createURI("debug.xmi")); //$NON-NLS-1$
            EcoreUtil.Copier copier = new EcoreUtil.Copier();
            List<EObject> roots = new ArrayList<EObject>(Collections.singletonList((EObject) object));
            for (int i = 0; i < roots.size(); i++) {
                resource.getContents().add(copier.copy(roots.get(i)));
                for (EObject referenced : EcoreUtil.CrossReferencer.find(Collections.singleton(roots.get(i))).keySet()) {
                    if (referenced.eResource() == null && !copier.containsKey(referenced) && !roots.contains(referenced)) {
                        roots.add(referenced);
                    }
                }
            }
            copier.copyReferences();
            resource.save(out, saveOptions);
        } else {
            out.write(String.valueOf(object).getBytes(StandardCharsets.UTF_8));
        }
    }
}
