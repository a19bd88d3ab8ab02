/*
 * Writes and reads a HistoricEntry's conflicts as a binary blob: an int version, an int conflict
 * count, then each conflict's fields in a fixed order. Only version 1 exists, and deserialize
 * rejects any other version. The blob carries no field tags, so the write helpers and the read
 * helpers must visit the fields in the same order.
 */
package com.ibm.team.scm.service.internal.db.metadata.historic;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serializes and de-serializes the conflicts of a {@link HistoricEntry} to and
 * from a versioned binary blob.
 */
public class HistoryEntryPartsSerializer {

	private static final int VERSION_1 = 1;

	/**
	 * Reading a non-null UUID consumes exactly this many chars, so every written UUID value is
	 * expected to be this long.
	 */
	private static final int UUID_LEN = 23;

	public static byte[] serialize(HistoricEntry entry) {
		UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
		DataOutputStream dOut = null;

		try {
			dOut = new DataOutputStream(bOut);
			// The version comes first so that deserialize can choose a layout before reading
			// anything else.
			dOut.writeInt(VERSION_1);
			writeConflicts(dOut, entry.getConflicts());
			// Taken before the finally block closes the stream. DataOutputStream writes straight
			// through to bOut, so all bytes are already present.
			return bOut.toByteArray();
		} catch (IOException e) {
			// IO failures are rethrown unchecked, so callers see an IllegalStateException.
			throw new IllegalStateException(e);
		} finally {
			if (dOut != null) {
				try {
					dOut.close();
				} catch (IOException e) {
					// no-op
				}
			}
		}
	}

	public static void deserialize(byte[] serializedOutput, HistoricEntry entry) {
		DataInputStream dIn = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
		int version;

		try {
			version = dIn.readInt();
			switch (version) {
			case VERSION_1:
				List<Conflict> conflicts = readConflicts(dIn);
				// Replaces whatever conflicts the entry held with the decoded list.
				entry.setConflicts(conflicts);
				break;
			default:
				throw new IllegalStateException("Unsupported version number: " + version); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				dIn.close();
			} catch (IOException e) {
				// no-op
			}
		}
	}

	private static List<Conflict> readConflicts(DataInputStream dIn) throws IOException {
		int len = dIn.readInt();
		// Zero conflicts yields an immutable empty list instead of an allocated one.
		if (len == 0) {
			return Collections.emptyList();
		}

		List<Conflict> result = new ArrayList<Conflict>(len);
		for (int i = 0; i < len; i++) {
			result.add(readConflict(dIn));
		}

		return result;
	}

	private static Conflict readConflict(DataInputStream dIn) throws IOException {
		Conflict c = ScmFactory.eINSTANCE.createConflict();

		// The namespace URI and then the type name, in the order writeConflict used, rebuild the
		// item type so the versionable handle regains its original type.
		String nsURI = readString(dIn);
		String name = readString(dIn);
		IItemType type = ItemUtil.itemTypeFor(name, nsURI);
		
		// The handle is created with a null state id, because only the item id was written.
		c.setVersionable((IVersionableHandle) type.createItemHandle(readUUID(dIn), null));
		c.setCommonAncestorStateId(readUUID(dIn));
		c.setOldCurrent(readUUID(dIn));
		c.setIncidental(dIn.readBoolean());
		c.setMergeStateId(readUUID(dIn));
		c.setOriginalSelectedContributorStateId(readUUID(dIn));
		c.setProposedContributorStateId(readUUID(dIn));
		c.setSelectedContributorStateId(readUUID(dIn));
		return c;
	}

	private static String readString(DataInputStream dIn) throws IOException {
		int len = dIn.readInt();
		StringBuilder buf = new StringBuilder(len);
		// Each char takes two bytes, as written by writeChars; a length of zero gives an empty
		// string.
		for(; len != 0; len--) {
			buf.append(dIn.readChar());
		}
		return buf.toString();
	}

	private static void writeString(DataOutputStream dOut, String str) throws IOException {
		// The length prefix counts chars, not bytes: a 5-char name takes 4 + 10 bytes.
		dOut.writeInt(str.length());
		dOut.writeChars(str);
	}

	private static void writeConflicts(DataOutputStream dOut, List<Conflict> conflicts) throws IOException {
		int size = conflicts.size();
		dOut.writeInt(size);
		for (int i = 0; i < size; i++) {
			writeConflict(dOut, conflicts.get(i));
		}
	}

	private static void writeConflict(DataOutputStream dOut, Conflict conflict) throws IOException {
		IVersionableHandle versionable = conflict.getVersionable();
		IItemType type = versionable.getItemType();
		
		writeString(dOut, type.getNamespaceURI());
		writeString(dOut, type.getName());
		writeUUID(dOut, versionable.getItemId());
		writeUUID(dOut, conflict.getCommonAncestorStateId());
		writeUUID(dOut, conflict.getOldCurrent());
		dOut.writeBoolean(conflict.isIncidental());
		writeUUID(dOut, conflict.getMergeStateId());
		writeUUID(dOut, conflict.getOriginalSelectedContributorStateId());
		writeUUID(dOut, conflict.getProposedContributorStateId());
		writeUUID(dOut, conflict.getSelectedContributorStateId());
	}

	/**
	 * A leading true flag stands for null and has no further bytes. Otherwise the flag is followed
	 * by the UUID value as two-byte chars, so 23 chars take 46 bytes.
	 */
	private static void writeUUID(DataOutputStream dOut, UUID id) throws IOException {
		if (id == null) {
			dOut.writeBoolean(true);
		} else {
			dOut.writeBoolean(false);
			dOut.writeChars(id.getUuidValue());
		}
	}

	private static UUID readUUID(DataInputStream dIn) throws IOException {
		boolean isNull = dIn.readBoolean();
		if (isNull) {
			return null;
		}

		StringBuilder buf = new StringBuilder(UUID_LEN);
		for(int i = 0; i < UUID_LEN; i++) {
			buf.append(dIn.readChar());
		}
		return UUID.valueOf(buf.toString());
	}
}
