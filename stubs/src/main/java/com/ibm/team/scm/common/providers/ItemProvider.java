// Stand-in for the source-control API library: fetches items, states, versionables and configuration
// data for code that runs on a client or on a server alike; the server side implements it over
// its own services.
package com.ibm.team.scm.common.providers;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;

public interface ItemProvider {

    /** The parent, state id and name of one versionable state. */
    class VRecord {
        public final UUID parentId;
        public final UUID stateId;
        public final String name;

        public VRecord(UUID parentId, UUID stateId, String name) {
            this.parentId = parentId;
            this.stateId = stateId;
            this.name = name;
        }
    }

    IManagedItem fetchItem(IManagedItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IManagedItem> fetchItems(List<? extends IManagedItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IAuditable> fetchStates(List<? extends IAuditableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException;

    List<VRecord> fetchVersionables(List<? extends IVersionableHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IAuditableHandle> fetchAllStateHandles(IAuditableHandle auditable, IProgressMonitor monitor) throws TeamRepositoryException;

    Collection<StateSelection> fetchStateSelections(ConfigurationHandle configuration, IProgressMonitor monitor) throws TeamRepositoryException;

    Collection<ComponentEntry> fetchComponentEntriesFor(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IAuditableHandle> getComponentOwners(List<IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException;

    ComponentOwnerHandle getOwnerRecord(Component component, IProgressMonitor monitor) throws TeamRepositoryException;

    ConfigurationHandle getConfiguration(ChangeHistoryHandle history, IProgressMonitor monitor) throws TeamRepositoryException;

    ConfigurationHandle getConfiguration(ComponentEntryHandle entry, IProgressMonitor monitor) throws TeamRepositoryException;

    IContributor getLoggedInContributor() throws TeamRepositoryException;

    String getRepositoryURI();

    int maxItemsPerRequest();

    int maxStatesPerRequest();

    int maxVersionablesPerRequest();
}
