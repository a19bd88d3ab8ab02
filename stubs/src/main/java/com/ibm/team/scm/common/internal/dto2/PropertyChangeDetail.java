// Stand-in for the source-control API library: data-transfer object PropertyChangeDetail.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IPropertyChangeDetail;

public interface PropertyChangeDetail extends ChangeDetail, IPropertyChangeDetail {
    String getPropertyName();
    void setPropertyName(String value);
    String getBeforeValue();
    void setBeforeValue(String value);
    String getAfterValue();
    void setAfterValue(String value);
}
