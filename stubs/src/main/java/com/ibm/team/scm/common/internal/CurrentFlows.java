// Stand-in for the source-control API library: the model side of the current and default accept and deliver flows.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;

public interface CurrentFlows extends Helper {

    UUID getCurrentAcceptFlow();

    void setCurrentAcceptFlow(UUID value);

    boolean isSetCurrentAcceptFlow();

    void unsetCurrentAcceptFlow();

    UUID getCurrentDeliverFlow();

    void setCurrentDeliverFlow(UUID value);

    boolean isSetCurrentDeliverFlow();

    void unsetCurrentDeliverFlow();

    UUID getDefaultAcceptFlow();

    void setDefaultAcceptFlow(UUID value);

    boolean isSetDefaultAcceptFlow();

    void unsetDefaultAcceptFlow();

    UUID getDefaultDeliverFlow();

    void setDefaultDeliverFlow(UUID value);

    boolean isSetDefaultDeliverFlow();

    void unsetDefaultDeliverFlow();
}
