// Stand-in for the host platform: writes an item as an XML document (its EMF form) into the
// response.
package com.ibm.team.repository.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;

public class BaseCrudSerializer implements ICrudSerializer {

    protected final ICrudService crudService;
    protected final String repositoryURL;

    protected BaseCrudSerializer(ICrudService crudService, String repositoryURL) {
        this.crudService = crudService;
        this.repositoryURL = repositoryURL;
    }

    public void serializeItem(HttpServletRequest request, HttpServletResponse response, Location location, IItem item)
            throws IOException {
        response.setContentType("application/xml; charset=UTF-8"); //$NON-NLS-1$
        new DocumentMarshaller().marshalObjectToOutputStream((EObject) item, response.getOutputStream(), StandardCharsets.UTF_8);
    }
}
