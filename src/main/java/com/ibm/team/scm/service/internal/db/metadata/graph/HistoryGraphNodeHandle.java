/*
 * Wraps a node hash string as a lightweight reference to a HistoryGraphNode, taking equality and
 * hash code from that string alone.
 */
package com.ibm.team.scm.service.internal.db.metadata.graph;

/**
 * @see HistoryGraphNode
 */
public class HistoryGraphNodeHandle {
	private String hashIdentifier;

	/**
	 * Outside the package this is the only way to build a handle; the string is stored without
	 * being checked.
	 */
	public static HistoryGraphNodeHandle create(String historyGraphNode) {
		return new HistoryGraphNodeHandle(historyGraphNode);
	}

	HistoryGraphNodeHandle(String hashIdentifier) {
		this.hashIdentifier = hashIdentifier;
	}

	public String getHashIdentifier() {
		return hashIdentifier;
	}

	@Override
	public String toString() {
		return new StringBuilder("HistoryGraphNodeHandle[").append(hashIdentifier).append("]").toString();
	}

	@Override
	public int hashCode() {
		// Throws on a null hash string, even though equals accepts two nulls as equal.
		return hashIdentifier.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HistoryGraphNodeHandle other = (HistoryGraphNodeHandle) obj;
		if (this.hashIdentifier == null) {
			if (other.hashIdentifier != null)
				return false;
		} else if (!this.hashIdentifier.equals(other.hashIdentifier))
			return false;
		return true;
	}

}
