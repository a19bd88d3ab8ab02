/*
 * Declares the hooks for handling one kind of versionable during patching. A participant creates
 * change details for a versionable through a current-patch context and writes them to and reads
 * them from streams. It also refreshes the details held on a change, and applies a batch of
 * operation descriptors to a change.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

public interface IPatchParticipant {

	List<IChangeDetail> createChangeDetails(IVersionableHandle versionableHandle, ICurrentPatchContext context) throws TeamRepositoryException;
	void serializeChangeDetails(IVersionableHandle versionableHandle, Collection<IChangeDetail> changeDetails, OutputStream outputStream) throws TeamRepositoryException;

	List<IChangeDetail> deserializeChangeDetails(IVersionableHandle versionableHandle, InputStream inputStream) throws TeamRepositoryException;
	boolean updateChangeDetails(IVersionableChange change, ICurrentPatchContext context) throws TeamRepositoryException;
	void applyChangeDetailOperations(IVersionableChange versionableChange, Collection<ICurrentPatchOperationDescriptor> operationDescriptors, ICurrentPatchContext context) throws TeamRepositoryException;
		
}
