/*
 * Writes one workspace's side of a compare into a ChangeHistorySyncReport. Its state handle and
 * time go into the local or remote slots, depending on the type given at construction. Each of its
 * components is then added to the matching component list, paired with its basis baseline when one
 * exists. Subclasses supply the workspace handle, component ids, time and bases.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.dto.BasisMapping;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractWorkspaceData implements IWorkspaceData {

	/**
	 * Compared against LOCAL; any other value is written to the remote side of the report.
	 */
	private int type;

	
	public AbstractWorkspaceData(int type) {
		this.type = type;
	}

	public void updateWorkspaceComponentInfo(ChangeHistorySyncReport report,
			Collection<WorkspaceUtils.WorkspaceComponentEntries> localWorkspaceComponentEntries)
			throws TeamRepositoryException {
        // Workspace state is written first, then the components.
        updateWorkspaceInfo(report);
        updateComponentInfo(report);        
	}
	
	/**
	 * Update local or remote workspace state for a WorkspaceData 
	 * 
	 * @param report
	 */
    protected void updateWorkspaceInfo(ChangeHistorySyncReport report) {
        if (this.type == LOCAL) {
            updateLocal(report);
        } else {
            updateRemote(report);
        }        
    }
    
    /**
     * Update local or remote component info for a WorkspaceData 
     * 
     * @param report
     */
    protected void updateComponentInfo(ChangeHistorySyncReport report) {
    	UUID componentId = null;
        // Each component id yields a handle with no state id. A basis mapping is added only when
        // getBasisForComponent returns non-null, but the component handle is added in every case,
        // so the component list can be longer than the bases list.
        for (Iterator<UUID> componentIt = getComponentIds().iterator(); componentIt.hasNext();) {
			componentId = componentIt.next();
			BaselineHandle basis = getBasisForComponent(componentId);
			ComponentHandle componentHandle = (ComponentHandle) IComponent.ITEM_TYPE
					.createItemHandle(componentId, null);
			if (basis != null) {
				// Add a basis mapping
				BasisMapping pair = ScmDtoFactory.eINSTANCE
						.createBasisMapping();
				pair.setBaseline(basis);
				pair.setComponent(componentHandle);
				if (type == LOCAL) {
					report.getLocalBases().add(pair);
				} else {
					report.getRemoteBases().add(pair);
				}
			}
            if (this.type == LOCAL) {
            	report.getLocalComponents().add(componentHandle);
            } else {
            	report.getRemoteComponents().add(componentHandle);
            }				
		}
    }
    
    /**
     * return basis to track for a given component.
     */
    protected abstract BaselineHandle getBasisForComponent(UUID componentId);
    
    
    private void updateLocal(ChangeHistorySyncReport report) {
        report.setLocal(this.getWorkspaceStateHandle());
        report.setLocalTime(this.getWorkspaceTime());
    }

    private void updateRemote(ChangeHistorySyncReport report) {
        report.setRemote(this.getWorkspaceStateHandle());
        report.setRemoteTime(this.getWorkspaceTime());
    }
        
    protected abstract IWorkspaceHandle getWorkspaceStateHandle();

}
