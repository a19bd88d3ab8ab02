// Stand-in for the source-control API library: the plain implementation of HistoryDTO, which holds
// the values set on it. It is a virtual (REST resource) whose EClass is named after the interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.HistoryDTO;
import java.util.ArrayList;
import java.util.List;

public class HistoryDTOImpl extends VirtualImpl implements HistoryDTO {

    private IWorkspace workspace;
    private IComponent component;
    private String path;
    private String itemType;
    private String itemId;
    private final List<ChangeSetDTO> changeSets = new ArrayList<ChangeSetDTO>();

    public HistoryDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getHistoryDTO());
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public IComponent getComponent() {
        return component;
    }

    public void setComponent(IComponent component) {
        this.component = component;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public List<ChangeSetDTO> getChangeSets() {
        return changeSets;
    }
}
