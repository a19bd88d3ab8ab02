// Stand-in for the host platform: the distributed operation service of a server that is not part
// of a cluster: there is no other server to share with.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;

public class SingleServerOperationService extends AbstractService implements IDistributedOperationService {
}
