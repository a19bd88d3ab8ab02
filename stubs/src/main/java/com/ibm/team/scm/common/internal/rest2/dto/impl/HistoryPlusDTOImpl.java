// Stand-in for the source-control API library: the plain implementation of HistoryPlusDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContextDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import java.util.ArrayList;
import java.util.List;

public class HistoryPlusDTOImpl extends VirtualImpl implements HistoryPlusDTO {

    private IComponent component;
    private String path;
    private String itemType;
    private String itemId;
    private ContextDTO context;
    private boolean hasNewer;
    private boolean hasOlder;
    private final List<ChangeSetPlusDTO> changeSets = new ArrayList<ChangeSetPlusDTO>();

    public HistoryPlusDTOImpl() {
        super(ScmRest2DtoPackage.eINSTANCE.getHistoryPlusDTO());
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

    public ContextDTO getContext() {
        return context;
    }

    public void setContext(ContextDTO context) {
        this.context = context;
    }

    public boolean isHasNewer() {
        return hasNewer;
    }

    public void setHasNewer(boolean hasNewer) {
        this.hasNewer = hasNewer;
    }

    public boolean isHasOlder() {
        return hasOlder;
    }

    public void setHasOlder(boolean hasOlder) {
        this.hasOlder = hasOlder;
    }

    public List<ChangeSetPlusDTO> getChangeSets() {
        return changeSets;
    }
}
