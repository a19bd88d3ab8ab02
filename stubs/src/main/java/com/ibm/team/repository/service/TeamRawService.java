// Stand-in for the host platform: the base of the services that answer raw HTTP requests under
// their path; the host calls the perform_ method of the request's method. Methods a service does
// not answer are refused.
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TeamRawService extends AbstractService {

    private static void refuse(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        refuse(response);
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        refuse(response);
    }

    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        refuse(response);
    }

    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        refuse(response);
    }

    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        refuse(response);
    }
}
