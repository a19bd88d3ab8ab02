/*
 * Converts HistoryGraphNode values to and from a byte array for a distributed map. Fields are
 * written in a fixed order: id, hash, change set id, change set state id, ancestor hash, rank.
 * deserialize reads them back in that same order, so both methods must change together. Stream
 * errors, and any InternalRepositoryException raised while rebuilding a node, surface as
 * DistributedOperationException.
 */
package com.ibm.team.scm.service.internal.db.metadata.graph;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HistoryGraphNodeValueSerializer implements IDistributedMap.Serializer<HistoryGraphNode, byte[]> {

	@Override
	public HistoryGraphNode deserialize(byte[] serializedOutput)
			throws DistributedOperationException {
		DataInputStream dIn = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
		try {
			// Java evaluates arguments left to right, which keeps these reads in the order
			// serialize wrote the fields.
			return new HistoryGraphNode(readUUID(dIn), readString(dIn), readUUID(dIn), readUUID(dIn),
							readString(dIn), dIn.readLong());
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		} catch (InternalRepositoryException e) {
			throw new DistributedOperationException(e);
		} finally {
			try {
				dIn.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	public byte[] serialize(HistoryGraphNode originalInput)
			throws DistributedOperationException {
		UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
		DataOutputStream dOut = null;
		try {
			dOut = new DataOutputStream(bOut);
			writeUUID(dOut, originalInput.getId());
			writeString(dOut, originalInput.getHashIdentifier());
			writeUUID(dOut, originalInput.getChangeSetId());
			writeUUID(dOut, originalInput.getChangeSetStateId());
			writeString(dOut, originalInput.getAncestorHash());
			dOut.writeLong(originalInput.getRank());
			dOut.flush();
			return bOut.toByteArray();
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		} finally {
			if (dOut != null) {
				try {
					dOut.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * A non-null UUID takes a 1-byte flag plus 2 bytes per char, so 23 chars make 47 bytes; null
	 * is just the 1-byte true flag.
	 */
	private static void writeUUID(DataOutputStream dOut, UUID id) throws IOException {
		if (id == null) {
			dOut.writeBoolean(true);
		} else {
			dOut.writeBoolean(false);
			dOut.writeChars(id.getUuidValue());
		}
	}

	/**
	 * readUUID reads exactly this many chars, so it relies on every written UUID value being 23
	 * characters long.
	 */
	private static final int UUID_LEN = 23;

	private static UUID readUUID(DataInputStream dIn) throws IOException {
		boolean isNull = dIn.readBoolean();
		if (isNull) {
			return null;
		}
		StringBuilder buf = new StringBuilder(UUID_LEN);
		for (int i = 0; i < UUID_LEN; i++)
			buf.append(dIn.readChar());
		return UUID.valueOf(buf.toString());
	}

	/**
	 * A length prefix of -1 marks null; otherwise an int count is followed by 2 bytes per char, so
	 * "abc" takes 4 + 6 = 10 bytes and an empty string takes 4.
	 */
	private static void writeString(DataOutputStream dOut, String str) throws IOException {
		if (str == null) {
			dOut.writeInt(-1);
		} else {
			dOut.writeInt(str.length());
			dOut.writeChars(str);
		}
	}

	private static String readString(DataInputStream dIn) throws IOException {
    	int len = dIn.readInt();
    	if (len == -1)
    		return null;
    	StringBuilder buf = new StringBuilder(len);
    	while (len != 0) {
    		buf.append(dIn.readChar());
    		--len;
    	}
    	return buf.toString();
    }
}
