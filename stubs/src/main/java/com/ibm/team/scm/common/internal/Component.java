// Stand-in for the source-control API library: the model side of a component.
package com.ibm.team.scm.common.internal;

import java.util.Map;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;

public interface Component extends Auditable, ComponentHandle, IComponent {

    String getName();

    void setRealName(String value);

    String getNormalizedName();

    IFolderHandle getRootFolder();

    void setRootFolder(IFolderHandle value);

    IBaselineHandle getInitialBaseline();

    void setInitialBaseline(IBaselineHandle value);

    Map<String, Object> getCustomAttributes();

    Map<String, String> getProperties();

    void unSetCustomAttributes();
}
