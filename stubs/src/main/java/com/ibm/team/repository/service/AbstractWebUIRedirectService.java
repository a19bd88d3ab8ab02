// Stand-in for the host platform: the base of the services that map locations to web UI URLs.
package com.ibm.team.repository.service;

public abstract class AbstractWebUIRedirectService extends AbstractService implements IWebUIRedirectService {
}
