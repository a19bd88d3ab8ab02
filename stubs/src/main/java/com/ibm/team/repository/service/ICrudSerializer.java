// Stand-in for the host platform: writes the item a CRUD request read into the response.
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;

public interface ICrudSerializer {

    void serializeItem(HttpServletRequest request, HttpServletResponse response, Location location, IItem item)
            throws IOException;
}
