/*
 * Declares the target-side step that reads a versionable's streamed content records and stores
 * them in this repository.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.Versionable;

import java.io.DataInputStream;

public interface IVersionableProjectMoveTargetHandlerHelperService {

	public void storeContentForVersionable(Versionable v, DataInputStream dataIn) throws TeamRepositoryException;
}
