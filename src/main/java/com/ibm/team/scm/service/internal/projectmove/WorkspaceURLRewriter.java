/*
 * Translates repository URIs held in a workspace's flow entries between URL form and the mapping
 * service's JPI form: to URLs when the workspace is fetched and to JPIs when it is saved. Both
 * entry points share one loop over the flow entries.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.impl.RemoteDescriptorImpl;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class WorkspaceURLRewriter implements IRepositoryItemURLRewriter<IWorkspace> {
    public void rewriteItemOnFetch(IJPIMappingService mappingService, IWorkspace item) throws TeamRepositoryException {
        rewriteFlowEntryURLs(mappingService, item, true);
    }

    public void rewriteItemOnSave(IJPIMappingService mappingService, IWorkspace item) throws TeamRepositoryException {
        rewriteFlowEntryURLs(mappingService, item, false);
    }

    private void rewriteFlowEntryURLs(IJPIMappingService mappingService, IWorkspace item, boolean onFetch) throws TeamRepositoryException {
        List<FlowEntry> flows = (List<FlowEntry>) (List<?>) ((Workspace)item).getFlows();
        // Entries are visited last to first; entries without a descriptor or URI are skipped.
        for (int i = flows.size(); --i >= 0;) {
            FlowEntry entry = flows.get(i);
            RemoteDescriptor descriptor = entry.getRemoteDescriptor();
            if (descriptor != null) {
                String sourceURL = descriptor.getRepoURI();
                if (sourceURL != null) {
                    // A null mapping result or an unchanged URI leaves the entry as it is.
                    String targetURL = onFetch ? mappingService.jpiToUrl(sourceURL) : mappingService.urlToJpi(sourceURL);
                    if (targetURL != null && !targetURL.equals(sourceURL)) {
                        // The descriptor is not edited in place; a copy carrying the new URI
                        // replaces it on the entry, leaving the original object unchanged.
                        descriptor = (RemoteDescriptor)EcoreUtil.copy((RemoteDescriptorImpl)descriptor);
                        descriptor.setRepoURI(targetURL);
                        entry.setRemoteDescriptor(descriptor);
                    }
                }
            }
        }
    }
}
