package com.ibm.team.scm.service.internal.db.metadata.graph;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.internal.repository.rcp.util.StringCoder;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Represents an identifier that is used to identify a tip of the active change
 * set chain.
 * <br><br>
 * Clients should not use this class
 */
public class HistoryGraphNode implements ObjectSizer.Sizeable {

	//
	// Well-known identifier used to represent an active change set with an
	// unknown identifier (because it is modified in side a workspace/stream).
	//
	private static final UUID WORKING_COPY_ACTIVE_CHANGE_SET_STATE_ID = UUID.generate();

	/**
	 * The hash is a SHA-256 over the change set id, its state id and the ancestor hash, so a
	 * node's identity covers its whole ancestry; changing the state or ancestor requires
	 * generateHashIdentifier.
	 */
	private String hashIdentifier;
	private final UUID changeSetItemId;
	private UUID changeSetStateId;
	private String ancestorHashIdentifier;
	private final long rank;

	private final UUID id;

	/**
	 * A null state is written as "nullState" and a null ancestor as "nullAncestor", so each gives
	 * a stable hash; a null change set id is rejected.
	 */
	private static String generateHash(UUID changeSetId, UUID changeSetStateId, String ancestor)
	throws InternalRepositoryException {
		if (changeSetId == null) {
			throw new IllegalArgumentException();
		}

		UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			// writeUTF writes a length before each string, so different splits of the same
			// characters do not produce the same bytes.
			dOut.writeUTF(changeSetId.getUuidValue());
			dOut.writeUTF((changeSetStateId == null) ? "nullState" : changeSetStateId.getUuidValue());
			dOut.writeUTF((ancestor == null) ? "nullAncestor" : ancestor);

			dOut.flush();
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			byte[] digest = dig.digest(bOut.toByteArray());
			return StringCoder.encode(digest);
		} catch (IOException e) {
			throw new InternalRepositoryException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalRepositoryException(e);
		}
	}

	HistoryGraphNode(final UUID id, final String hash, final UUID changeSetId,
			UUID changeSetStateId, final String ancestorHash, final long rank)
	throws InternalRepositoryException {
		super();
		// Rank must be zero or more.
		if (rank < 0) {
			throw new IllegalArgumentException();
		}

		this.hashIdentifier = hash;
		this.changeSetItemId = changeSetId;
		this.changeSetStateId = changeSetStateId;
		this.ancestorHashIdentifier = ancestorHash;
		this.rank = rank;
		this.id = id;
	}

	public HistoryGraphNode(final UUID id, final UUID changeSetId, final UUID changeSetStateId,
			final String ancestorHash, final long rank)
	throws InternalRepositoryException {
		this(id, generateHash(changeSetId, changeSetStateId, ancestorHash), changeSetId,
				changeSetStateId, ancestorHash, rank);
	}

	public HistoryGraphNode(final UUID changeSetId, final UUID changeSetStateId,
			final String ancestorHash, final long rank)
	throws InternalRepositoryException {
		this(UUID.generate(), generateHash(changeSetId, changeSetStateId, ancestorHash), changeSetId,
				changeSetStateId, ancestorHash, rank);
	}

	/**
	 * Creates a node that uses the given precomputed hash instead of
	 * generating one.
	 *
	 * @param changeSetId
	 * @param fakeHash
	 * @param stateId
	 * @param ancestorHash
	 * @param rank
	 * @throws InternalRepositoryException
	 */
	public HistoryGraphNode(final UUID changeSetId, final String fakeHash, final UUID stateId,
			final String ancestorHash, final long rank)
	throws InternalRepositoryException {
		// The given hash is used as is and is never checked against the id, state and ancestor.
		this(UUID.generate(), fakeHash, changeSetId, stateId, ancestorHash, rank);
	}

	public HistoryGraphNode(final UUID changeSetId, final String fakeHash, final String ancestorHash, final long rank)
	throws InternalRepositoryException {
		// Every node built this way shares the per-JVM marker state id, which
		// containsActiveChangeSetWithUnknownId checks for.
		this(UUID.generate(), fakeHash, changeSetId, WORKING_COPY_ACTIVE_CHANGE_SET_STATE_ID, ancestorHash, rank);
	}

	public String getHashIdentifier() {
		return this.hashIdentifier;
	}

	public UUID getId() {
		return this.id;
	}

	public UUID getChangeSetId() {
		return this.changeSetItemId;
	}

	public UUID getChangeSetStateId() {
		return this.changeSetStateId;
	}

	public String getAncestorHash() {
		return this.ancestorHashIdentifier;
	}

	public long getRank() {
		return this.rank;
	}

	/**
	 * Leaves out the hash, which equals does not compare either, so equal nodes give equal hash
	 * codes even when they carry different hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.ancestorHashIdentifier == null) ? 0 : this.ancestorHashIdentifier.hashCode());
		result = prime * result + this.changeSetItemId.hashCode();
		result = prime * result + ((this.changeSetStateId == null) ? 0 : this.changeSetStateId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		HistoryGraphNode other = (HistoryGraphNode) obj;
		if (this.ancestorHashIdentifier == null) {
			if (other.ancestorHashIdentifier != null) {
				return false;
			}
		} else if (!this.ancestorHashIdentifier.equals(other.ancestorHashIdentifier)) {
			return false;
		}
		if (!this.changeSetItemId.equals(other.changeSetItemId)) {
			return false;
		}
		if (this.changeSetStateId == null) {
			if (other.changeSetStateId != null) {
				return false;
			}
		} else if (!this.changeSetStateId.equals(other.changeSetStateId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		PrintWriter p = new PrintWriter(w);

		p.println("HistoryGraphNode:");
		p.println("\thash                : " + this.hashIdentifier);
		p.println("\tuuid                : " + this.id);
		p.println("\tchange set          : " + this.changeSetItemId);
		p.println("\tchange set state id : " + this.changeSetStateId);
		p.println("\tancestor hash       : " + this.ancestorHashIdentifier);
		p.println("\trank                : " + this.rank);
		p.close();

		return w.getBuffer() + "";
	}

	/**
	 * Any non-null state id, the marker one included, counts as an active change set.
	 */
	public boolean containsActiveChangeSet() {
		if (this.changeSetStateId != null) {
			return true;
		}

		return false;
	}

	public boolean containsActiveChangeSetWithUnknownId() {
		return WORKING_COPY_ACTIVE_CHANGE_SET_STATE_ID.equals(this.changeSetStateId);
	}

	public void generateHashIdentifier()
	throws InternalRepositoryException {
		this.hashIdentifier = generateHash(this.changeSetItemId, this.changeSetStateId, this.ancestorHashIdentifier);
	}

	/**
	 * Does not recompute the hash; call generateHashIdentifier afterwards.
	 */
	public void setChangeSetStateId(UUID changeSetStateId) {
		this.changeSetStateId = changeSetStateId;
	}

	/**
	 * @param ancestorHashIdentifier the ancestorHashIdentifier to set
	 */
	public void setAncestorHashIdentifier(String ancestorHashIdentifier) {
		this.ancestorHashIdentifier = ancestorHashIdentifier;
	}

	public ChangeSetHandle getChangeSetHandle() {
		final ChangeSetHandle csh = ScmFactory.eINSTANCE.createChangeSetHandle();
		csh.setItemId(getChangeSetId());
		csh.setStateId(getChangeSetStateId());
		return csh;
	}

	public long getObjectSize(final ObjectSizer objectSizer) {
		// Each owned reference is counted as 4 bytes plus whatever the sizer reports for the
		// object.
		long size = 20; // base object overhead

		// dependent Java objects owned by this one and not otherwise counted for
		// application content size (not defines by this method):
		size += objectSizer.getSize(this.hashIdentifier, 4); // the actual String
		size += objectSizer.getSize(this.ancestorHashIdentifier, 4); // the actual String

		// dependent Java objects owned by this one and size-estimated for
		// application content size as part of their specified Sizeable interface:
		size += objectSizer.getSize(this.changeSetItemId, 4); // the actual UUID
		size += objectSizer.getSize(this.changeSetStateId, 4); // the actual UUID
		size += objectSizer.getSize(this.id, 4); // the actual UUID

		return size;
	}
}
