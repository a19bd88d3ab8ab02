/*
 * Base for participants that build, store and change the detail records of a versionable's changes
 * during a port. Most behaviour is handed to the shared DefaultPatchParticipant instance, and this
 * class passes itself in so that serialization calls come back to its overridable
 * serializeChangeDetail and deserializeChangeDetail. Each detail is written as a fixed header of
 * id, type, resolved flag and flags, followed by type-specific fields, and is read back in the
 * same order. Resolve, reject, unresolve, merge and undo requests are mapped onto a detail's
 * resolved flag in applyChangeDetailOperation.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.service.internal.Messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public abstract class AbstractPatchParticipant extends AbstractService implements IPatchParticipant, IChangeDetailSerializer {

	/**
	 * The type range from 0 to 255 is reserved for Jazz scm 
	 */
	public static final int START_OF_RESERVED_TYPE_RANGE = 0;
	public static final int END_OF_RESERVED_TYPE_RANGE = 255;
	
	/**
	 * Final so every subclass can start from the default details for a versionable and then add
	 * its own.
	 */
	protected final List<IChangeDetail> createBasicChangeDetails(IVersionableHandle versionable, ICurrentPatchContext portingData) throws TeamRepositoryException {
		return DefaultPatchParticipant.getInstance().createChangeDetails(versionable, portingData);
	}

	@Override
	public void serializeChangeDetails(IVersionableHandle versionable, Collection<IChangeDetail> details, OutputStream output) throws TeamRepositoryException {
		// Passing this lets the default serializer call back into this participant for each
		// detail.
		DefaultPatchParticipant.getInstance().serializeChangeDetails(versionable, details, this, output);	
	}

	@Override
	public List<IChangeDetail> deserializeChangeDetails(IVersionableHandle versionable, InputStream input) throws TeamRepositoryException {
		return DefaultPatchParticipant.getInstance().deserializeChangeDetails(versionable, this, input);
	}

	protected int getChangeDetailType(IChangeDetail changeDetail) {
		return DefaultPatchParticipant.getInstance().getChangeDetailType(changeDetail);
	}

	@Override
	public void serializeChangeDetail(IChangeDetail cd, OutputStream output)
			throws IOException {
		DataOutputStream dos = asDataOutputStream(output);
		// The header order, id string, type, resolved and flags, must match the reads in
		// deserializeChangeDetail, or every later field is read from the wrong bytes.
		final int type = getChangeDetailType(cd);
		// These casts require the detail to be a ChangeDetail; any other implementation fails with
		// ClassCastException.
		final boolean resolved = ((ChangeDetail) cd).isResolved();
		final int kind = ((ChangeDetail) cd).getFlags();
		UUID id = cd.getId();
		dos.writeUTF(id.getUuidValue());
		dos.writeInt(type);
		dos.writeBoolean(resolved);
		dos.writeInt(kind);
		serializeChangeDetailFields(cd, output);
	}

	protected void serializeChangeDetailFields(IChangeDetail cd, OutputStream output) throws IOException {
		DefaultPatchParticipant.getInstance().serializeChangeDetailFields(cd, output);
	}
	
	protected DataOutputStream asDataOutputStream(OutputStream output) {
		return DefaultPatchParticipant.getInstance().asDataOutputStream(output);
	}

	@Override
	public IChangeDetail deserializeChangeDetail(InputStream input) throws IOException {
		// The header is read before the detail exists, because its type selects which detail
		// deserializeChangeDetail(input, type) builds.
		DataInputStream dis = asDataInputStream(input);
		String idString = dis.readUTF();
		UUID id = UUID.valueOf(idString);
		int type = dis.readInt();
		boolean resolved = dis.readBoolean();
		int kind = dis.readInt();
		ChangeDetail detail = (ChangeDetail) deserializeChangeDetail(input, type);
		// Id, resolved and flags from the header are set after construction, replacing whatever
		// values the type-specific reader gave the new detail.
		detail.setId(id);
		detail.setResolved(resolved);
		detail.setFlags(kind);
		return detail;
	}
	
	protected IChangeDetail deserializeChangeDetail(InputStream input, int type) throws IOException {
		return DefaultPatchParticipant.getInstance().deserializeChangeDetail(input, type);
	}

	protected DataInputStream asDataInputStream(InputStream input) {
		return DefaultPatchParticipant.getInstance().asDataInputStream(input);
	}
	
	/**
	 * Updates the change details of the given change.
	 * @param change an IVersionableChange
	 * @param portingData an ICurrentPatchContext
	 * @return a boolean indicating whether or not the change has been updated.
	 */
	@Override
	public boolean updateChangeDetails(IVersionableChange change, ICurrentPatchContext portingData) throws TeamRepositoryException {
		// Every detail is recalculated; the loop does not stop at the first change, and the result
		// is true if any detail changed.
		boolean changed = false;
		for (IChangeDetail detail : change.getChanges()) {
			if (calculateChangeKind(change.getVersionable(), detail, portingData)) {
				changed = true;
			}
		}
		return changed;
	}

	protected boolean calculateChangeKind(IVersionableHandle versionableHandle, IChangeDetail detail, ICurrentPatchContext portingData) throws TeamRepositoryException {
		return DefaultPatchParticipant.getInstance().calculateChangeKind(versionableHandle, detail, portingData);
	}

	/**
	 * Performs the given change detail operations.
	 * @param versionableChange an IVersionableChange
	 * @param detailOps - a Collection of ICurrentPatchOperationDescriptor (ops) to perform.
	 * @param versionablePortingData an ICurrentPatchContext.
	 */
	@Override
	public void applyChangeDetailOperations(IVersionableChange versionableChange, Collection<ICurrentPatchOperationDescriptor> detailOps, ICurrentPatchContext versionablePortingData) throws TeamRepositoryException {
		for (ICurrentPatchOperationDescriptor op : detailOps) {
			// Each descriptor is matched to its detail within the change, and the descriptors are
			// applied in collection order.
			IChangeDetail detail = DefaultPatchParticipant.getInstance().getChangeDetail(versionableChange, op);
			applyChangeDetailOperation(versionableChange.getVersionable(), detail, op.getKind(), op.getFlags(), versionablePortingData);
		}
	}
	
	protected void applyChangeDetailOperation(IVersionableHandle versionable, IChangeDetail detail, int kind, int flags,  ICurrentPatchContext versionablePortingData) throws TeamRepositoryException {
		// Kinds outside 1 to 5 fall through with no effect. Resolve and merge differ only in the
		// useResolved argument passed on.
		switch (kind) {
		case 1: // resolve
			if (resolveChangeDetail(versionable, detail, true, flags, versionablePortingData)) {
				((ChangeDetail) detail).setResolved(true);
			} 
			break;
		case 2: // reject
			// Reject only acts on an unresolved detail: it marks it resolved and sets bit 0x400,
			// e.g. flags 0x1 become 0x401, which unresolve checks below.
			if (!detail.isResolved()) {
				((ChangeDetail) detail).setResolved(true);
				((ChangeDetail) detail).setFlags(detail.getFlags() | 0x400);
			}
			break;
		case 3: // unresolve
			if (detail.isResolved()) {
				// Unresolving a resolved detail that lacks bit 0x400 reports an error through the
				// context but still clears the resolved flag; a set 0x400 bit is left in place.
				if ((detail.getFlags() & 0x400) == 0) {
					versionablePortingData.reportError(NLS.bind(Messages.getString("CurrentPatchContext.1"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
				}
				((ChangeDetail) detail).setResolved(false);
			}
			break;
		case 5: // undo
			// The resolved flag is cleared only when the undo reports success; otherwise the
			// detail is left as it was.
			if (undoChangeDetail(versionable, detail, flags, versionablePortingData)) {
				((ChangeDetail) detail).setResolved(false);
			}
			break;
		case 4: // merge
			if (resolveChangeDetail(versionable, detail, false, flags, versionablePortingData)) {
				((ChangeDetail) detail).setResolved(true);
			}
			break;
		}
	}
	
	/**
	 * Undo the change detail from the current patch.
	 * @param detail
	 * @return true if the change detail was undone.
	 * @throws TeamRepositoryException 
	 */
	protected boolean undoChangeDetail(IVersionableHandle versionable, IChangeDetail detail, int flags, ICurrentPatchContext versionablePortingData) throws TeamRepositoryException {
		return DefaultPatchParticipant.getInstance().undoChangeDetail(versionable, detail, flags, versionablePortingData);		
	}
	
	/**
	 * Resolve the change detail. 
	 * @param detail
	 * @param useResolved - true when resolving, false when merging.
	 * @param flags
	 * @return true if the change detail was resolved.
	 * @throws TeamRepositoryException 
	 */
	protected boolean resolveChangeDetail(IVersionableHandle versionable, IChangeDetail detail, boolean useResolved, int flags, ICurrentPatchContext versionablePortingData) throws TeamRepositoryException {
		return DefaultPatchParticipant.getInstance().resolveChangeDetail(versionable, detail, useResolved, flags, versionablePortingData);
	}

	protected void initializeChangeDetail(IVersionableHandle versionableHandle, ChangeDetail detail, ICurrentPatchContext portingData) throws TeamRepositoryException {
		// Only the id is assigned here, with a newly generated UUID on each call.
		detail.setId(UUID.generate());
	}


}
