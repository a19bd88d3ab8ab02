// Stand-in for the host platform: writes an item (or other model object) as an XML document and
// reads it back.
package com.ibm.team.repository.service.internal.dataaccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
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

    /** Writes a copy of {@code object}; the object itself stays where it is. */
    public void marshalObjectToOutputStream(EObject object, OutputStream out, Charset charset) throws IOException {
        Resource resource = new XMIResourceImpl(URI.createURI("document.xmi")); //$NON-NLS-1$
        resource.getContents().add(EcoreUtil.copy(object));
        resource.save(out, options(charset));
    }

    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws IOException {
        Resource resource = new XMIResourceImpl(URI.createURI("document.xmi")); //$NON-NLS-1$
        resource.load(in, options(charset));
        return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
    }
}
