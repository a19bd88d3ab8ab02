/*
 * Extends a historic entry with the hash and rank of a basis graph node, and is only built for
 * operation kinds that isBasisOperation accepts. toString splices these basis fields into the
 * parent's text ahead of its conflicts section.
 */
package com.ibm.team.scm.service.internal.db.metadata.historic;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.Conflict;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class HistoricBasisEntry extends HistoricEntry {
	private String basisHash;
	private long basisRank;

	/**
	 * Copies an existing basis entry under a new graph node id and basis node hash, keeping the
	 * original entry's rank.
	 */
	public HistoricBasisEntry(HistoricBasisEntry entry,
			String graphNodeId,
			String basisNodeHash) {
		super(entry, graphNodeId);

		if (!HistoricEntry.isBasisOperation(entry.getOperation().ordinal())) {
			throw new IllegalArgumentException();
		}

		this.basisHash = basisNodeHash;
		this.basisRank = entry.basisRank;
	}

	/**
	 * This constructor rejects a null basis id, a non-basis operation, a null basis hash and a
	 * negative rank.
	 */
	public HistoricBasisEntry(UUID workspaceId,
			UUID componentId,
			String graphNodeId,
			long index,
			UUID contributorId,
			long date,
			UUID basisId,
			long basisCount,
			String basisNodeHash,
			long basisNodeRank,
			OperationKind operationKind) {
		super(workspaceId, componentId, graphNodeId,
				index, contributorId, date, basisId, basisCount, operationKind);

		if (basisId == null) {
			throw new IllegalArgumentException("basis id must not be null");
		}
		if (!HistoricEntry.isBasisOperation(operationKind.ordinal())) {
			throw new IllegalArgumentException("operation must be a basis operation");
		}
		if (basisNodeHash == null
				|| basisNodeRank < 0) {
			throw new IllegalArgumentException();
		}
		this.basisHash = basisNodeHash;
		this.basisRank = basisNodeRank;
	}

	/**
	 * This constructor, which takes conflicts, checks only the basis id and the operation kind;
	 * the hash and rank are stored as given.
	 */
	public HistoricBasisEntry(UUID workspaceId, UUID componentId, String graphNodeId,
		OperationKind k, long index, UUID contributorId, long date, UUID basisId,
		long basisCount, String basisNodeHash,
		long basisNodeRank, List<Conflict> conflicts) {
		super(workspaceId, componentId, graphNodeId,
				k, index, contributorId, date, basisId, basisCount,
				conflicts);

		if (basisId == null) {
			throw new IllegalArgumentException("basis id must not be null");
		}
		if (!HistoricEntry.isBasisOperation(k.ordinal())) {
			throw new IllegalArgumentException("operation must be a basis operation");
		}
		this.basisHash = basisNodeHash;
		this.basisRank = basisNodeRank;
	}

	public String getBasisHash() {
		return this.basisHash;
	}

	public long getBasisRank() {
		return this.basisRank;
	}

	/**
	 * Provide a display friendly representation of this entry
	 *
	 * @return display friendly string
	 */
	@Override
    public String toString() {
		String entryString = super.toString();

		// If the parent text has a conflicts section, the basis lines go just before it, so
		// "X\tconflicts:[..]" becomes X, then the two basis lines, then the conflicts part. If
		// there is no such section, "no conflicts" is added after the basis lines.
		int idx = entryString.indexOf("\tconflicts:[");

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		if (idx == -1) {
			writer.println(entryString);
		} else {
			writer.println(entryString.substring(0, idx));
		}

		writer.println("\tbasis hash: " + basisHash);
		writer.println("\trank           : " + this.basisRank);

		if (idx == -1) {
			writer.println("\tno conflicts");
		} else {
			writer.println(entryString.substring(idx));
		}
		writer.close();
		return String.valueOf(stringWriter.getBuffer());
	}
}
