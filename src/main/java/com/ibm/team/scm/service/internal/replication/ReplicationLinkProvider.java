/*
 * Link provider used in replication. Links whose type id is
 * com.ibm.team.filesystem.workitems.change_set are saved as auditable links through the link
 * service. Every other link type is saved the way ServerLinkProvider saves it.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.utils.ServerLinkProvider;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReplicationLinkProvider extends ServerLinkProvider {

	public ReplicationLinkProvider(IAbstractScmService context) {
		super(context);
	}	
	@Override
	public void saveLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// The type id must match exactly. Links of this type return early and are not also
			// passed to super.saveLink.
			if (link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
				// A failure to look up the link service in the OSGi registry is rethrown as a
				// TeamRepositoryException. Links of other types never reach this lookup.
				ILinkService service = (ILinkService) OsgiServicesManager.INSTANCE.getServiceByClass(ILinkService.class);
				service.saveAuditableLink(link);
				return;
			}
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
		super.saveLink(link,  monitor);
	}
	
}
