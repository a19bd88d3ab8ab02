// Stand-in for the source-control API library: a page of change history as the second REST API
// shows it.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IComponent;
import java.util.List;

public interface HistoryPlusDTO extends IVirtual {

    IComponent getComponent();

    void setComponent(IComponent component);

    String getPath();

    void setPath(String path);

    String getItemType();

    void setItemType(String itemType);

    String getItemId();

    void setItemId(String itemId);

    ContextDTO getContext();

    void setContext(ContextDTO context);

    boolean isHasNewer();

    void setHasNewer(boolean hasNewer);

    boolean isHasOlder();

    void setHasOlder(boolean hasOlder);

    List<ChangeSetPlusDTO> getChangeSets();
}
