/*
 * Declares the lookups a patch participant relies on while working on a current patch. These cover
 * a versionable's before, after, configuration, latest and working-copy states; its name, label
 * and paths; folder lookup by name; existence and move-or-rename tests; and error reporting. Every
 * method except getLabelFor may throw TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.List;

public interface ICurrentPatchContext {
	
	IVersionable getBeforeState(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	IVersionable getAfterState(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	IVersionable getConfigurationState(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	IVersionable getLatestState(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	String getName(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	IVersionable getWorkingCopy(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	List<INameItemPair> getParentPath(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	List<INameItemPair> getPath(IFolderHandle folderHandle) throws TeamRepositoryException;
	String getLabelFor(IVersionableHandle versionableHandle);
	/**
	 * Declared to throw, so reporting an error can stop the caller's work.
	 */
	void reportError(String message) throws TeamRepositoryException;

	IVersionableHandle findVersionable(IFolderHandle folder, String name) throws TeamRepositoryException;
	boolean exists(IVersionableHandle versionableHandle) throws TeamRepositoryException;
	boolean isMoveOrRename(IVersionableHandle versionableHandle) throws TeamRepositoryException;
			
}
