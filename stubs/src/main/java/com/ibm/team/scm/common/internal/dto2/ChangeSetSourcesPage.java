// Stand-in for the source-control API library: data-transfer object ChangeSetSourcesPage.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IPageDescriptor;
import java.util.List;

public interface ChangeSetSourcesPage extends IChangeSetSourcesPage {
    List<IChangeSetSource> getChangeSetSources();
    void setPageDescriptor(IPageDescriptor value);
}
