// Stand-in for the host platform: tells in which (read access) context a change event is.
package com.ibm.team.repository.service.permission.read;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IChangeEventContextResolver {

    UUID getChangeEventContextId(IChangeEvent changeEvent) throws TeamRepositoryException;
}
