/*
 * Builds and compares the records of a component's change history. Each record holds the workspace
 * and component, the history graph node reached, a position index, the contributor, a date, the
 * operation kind, an optional basis baseline and an optional list of conflicts.
 * createHistoricEntry fills one from a live ComponentEntry, and createFromImport fills one from
 * stored column values; both return a HistoricBasisEntry when a basis id is present. Operation
 * kinds travel as enum ordinals and are decoded through a static ordinal table. Equality and
 * hashing cover the identity fields, the basis and the conflicts.
 */
package com.ibm.team.scm.service.internal.db.metadata.historic;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Encapsulates all the data that are required for capturing entry in the change
 * history table for a component.
 */
public class HistoricEntry {

	/**
	 * The ordinals are the integer codes that toKind, isBasisOperation and createFromImport
	 * decode, so reordering or inserting constants changes how existing codes are read. Appending
	 * new kinds at the end keeps the old codes intact.
	 */
	public enum OperationKind {
		ACCEPT, ACCEPT_COMBINED, DELIVER, CREATE_CHANGE_SET, COMMIT, CLOSE_CHANGE_SET, DISCARD, SUSPEND,
		ADD_COMPONENT, REPLACE_COMPONENT, REMOVE_COMPONENT, MOVE_WITH_HISTORY, HARMONIZE_WORKSPACE_HISTORY, RELOCATE_CHANGES, 
		IMPORT_CHANGE_SET, CREATE_BASELINE, CREATE_BASELINE_SET, CREATE_POST_IMPORT_BASELINE,
		RESUME, UPDATE_LOCKS, SET_CURRENT, UNSET_CURRENT, CREATE_CHANGE_SET_STREAM, DELIVER_COMBINED, 
		DISCARD_BASIS, CREATE_PORT, PORT_ABORT, COMPLETE_PORT, UPDATE_PORT, COMMIT_SUBCOMPONENT_DATA, 
	}

	/**
	 * Filled once in the static block below. It maps each ordinal from 0 to 29 to its constant.
	 */
	private static final Map<Integer, OperationKind> values = new HashMap<Integer, OperationKind>();
	static {
		for (OperationKind k : OperationKind.values()) {
			values.put(Integer.valueOf(k.ordinal()), k);
		}
	}

	/**
	 * Returns null for a code outside the enum, such as -1 or 30. For example, toKind(2) yields
	 * DELIVER.
	 */
	public static OperationKind toKind(int ordinal) {
		return values.get(Integer.valueOf(ordinal));
	}

	/**
	 * Holds the kinds that carry a basis baseline. getBaselineOperations hands this same set to
	 * callers.
	 */
	private static final Set<OperationKind> baselineOperations;
	static {
		baselineOperations = new HashSet<OperationKind>();
		baselineOperations.add(OperationKind.CREATE_BASELINE);
		baselineOperations.add(OperationKind.CREATE_BASELINE_SET);
		baselineOperations.add(OperationKind.REPLACE_COMPONENT);
		baselineOperations.add(OperationKind.ACCEPT_COMBINED);
		baselineOperations.add(OperationKind.REMOVE_COMPONENT);
		baselineOperations.add(OperationKind.ADD_COMPONENT);
		baselineOperations.add(OperationKind.DELIVER_COMBINED);
		baselineOperations.add(OperationKind.DISCARD_BASIS);
	}

	/**
	 * For basis operations, reads the basis baseline and its history graph node to get the node
	 * hash and rank. It then picks one of four constructors, depending on whether a basis was
	 * found and whether the component entry has conflicts.
	 */
	public static HistoricEntry createHistoricEntry(ScmTransactionContext rtc, ComponentEntry ce, OperationKind operation)
			throws TeamRepositoryException {
	
		UUID basisId = null;
		String basisNodeHash = null;
		long basisNodeRank = 0;
		// REMOVE_COMPONENT is in the basis set but is excluded here, so a removal produces an
		// entry with no basis. An ADD_COMPONENT entry, by contrast, takes the basis path.
		if(isBasisOperation(operation.ordinal()) && !OperationKind.REMOVE_COMPONENT.equals(operation)) {
			basisId = ce.getBasis().getItemId();
			// The latest baseline supplies the graph node hash, and fetching that node supplies
			// its rank.
			Baseline baseline = rtc.fetchLatest(ce.getBasis());
			HistoryGraphNode node = rtc.fetchHistoryGraphNode(baseline.getHistoryGraphNode());
			basisNodeHash = baseline.getHistoryGraphNode();
			basisNodeRank = node.getRank();
		}
		
		if (ce.getConflicts().isEmpty()) {
			if(basisId != null) {
				return new HistoricBasisEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), ce
					.getHistoryGraphNode(), ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce
					.getDeliveryDate().getTime(), basisId, ce.getIndex(), basisNodeHash, basisNodeRank, operation);
			}
			else {
				return new HistoricEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), ce
					.getHistoryGraphNode(), ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce
					.getDeliveryDate().getTime(), basisId, ce.getIndex(), operation);
			}
		} else {
			// Copies the conflicts into a new list, so later changes to the component entry's
			// collection do not alter this entry's list.
			List<Conflict> conflicts = new ArrayList<Conflict>(ce.getConflicts());
			if(basisId != null) {
				return new HistoricBasisEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), ce
					.getHistoryGraphNode(), operation, ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce
					.getDeliveryDate().getTime(), basisId, ce.getIndex(), basisNodeHash, basisNodeRank, conflicts);
			}
			else {
				return new HistoricEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), ce
					.getHistoryGraphNode(), operation, ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce
					.getDeliveryDate().getTime(), basisId, ce.getIndex(), conflicts);
			}
		}
	}
	

	/**
	 * Rebuilds an entry from persisted values. The presence of basisId, not the operation code,
	 * decides whether a HistoricBasisEntry is made. A null or empty conflict blob leaves conflicts
	 * unset, and getConflicts then reports an empty list.
	 */
	public static HistoricEntry createFromImport(UUID workspaceId, UUID componentId, String graphNode, long index,
			int operation, UUID contributor, long date, UUID basisId, long basisCount, String basisNodeHash,
			long basisNodeRank, byte[] conflictBlob) {
		// An unknown code gives null here, and the constructor then throws
		// IllegalArgumentException.
		OperationKind operationKind = toKind(operation);

		HistoricEntry entry = null;
		if (basisId != null) {
			entry = new HistoricBasisEntry(workspaceId, componentId, graphNode, index, contributor, date, basisId,
					basisCount, basisNodeHash, basisNodeRank, operationKind);
		}
		else {
			entry = new HistoricEntry(workspaceId, componentId, graphNode, index, contributor, date, basisId, basisCount,
					operationKind);
		}

		if (conflictBlob != null && conflictBlob.length > 0) {
			HistoryEntryPartsSerializer.deserialize(conflictBlob, entry);
		}
		return entry;
	}

	/**
	 * Runs the field checks first by delegating to the other constructor. An empty conflict list
	 * is accepted; only null is rejected.
	 */
	public HistoricEntry(UUID workspaceId, UUID componentId, String graphNodeId, OperationKind operationKind,
			long index, UUID contributorId, long date, UUID basisId, long basisCount, List<Conflict> conflicts) {
		this(workspaceId, componentId, graphNodeId, index, contributorId, date, basisId, basisCount, operationKind);

		if (conflicts == null) {
			throw new IllegalArgumentException("conflicts cannot be null"); //$NON-NLS-1$
		}
		this.conflicts = conflicts;
	}

	/**
	 * Validates every required field. basisId may be null, which marks an entry with no basis.
	 */
	public HistoricEntry(UUID workspaceId, UUID componentId, String graphNodeId, long index, UUID contributorId,
			long date, UUID basisId, long basisCount, OperationKind operationKind) {
		if (workspaceId == null) {
			throw new IllegalArgumentException("Constraint violation: workspaceId == null"); //$NON-NLS-1$
		}

		if (componentId == null) {
			throw new IllegalArgumentException("Constraint violation: componentId == null"); //$NON-NLS-1$
		}

		if (index < 0L) {
			throw new IllegalArgumentException(String.format("Contraint violation: index[%s] < 0", index)); //$NON-NLS-1$
		}

		if (operationKind == null) {
			throw new IllegalArgumentException("Constraint violation: operationKind == null"); //$NON-NLS-1$
		}

		if (graphNodeId == null) {
			throw new IllegalArgumentException("Constraint violation: graphNodeId == null"); //$NON-NLS-1$
		}

		if (contributorId == null) {
			throw new IllegalArgumentException("Constraint violation: contributorId == null"); //$NON-NLS-1$
		}

		if (date < 0L) {
			throw new IllegalArgumentException(String.format("Constraint violation: date[%s] < 0", date)); //$NON-NLS-1$
		}

		if (basisCount < 0L) {
			throw new IllegalArgumentException(String.format("Constraint violation: basisCount[%s] < 0", basisCount)); //$NON-NLS-1$
		}
		
		// basisCount may be at most one more than index. For example, with index 4 a basisCount of
		// 5 passes but 6 throws.
		if(basisCount > index+1) {
			throw new IllegalArgumentException(String.format("Constraint violation: basisCount[%s] > index[%s] + 1", basisCount, index)); //$NON-NLS-1$
		}
		

		this.workspaceId = workspaceId;
		this.componentId = componentId;
		this.index = index;
		this.contributorId = contributorId;
		this.date = date;
		this.operation = operationKind;
		this.graphNodeId = graphNodeId;
		this.basisId = basisId;
		this.basisCount = basisCount;
	}

	/**
	 * Creates a copy of the given entry, substituting in a different graph-node-id
	 */
	public HistoricEntry(HistoricEntry entry, String graphNodeId) {
		// Rejects a source whose node id passes HistoryGraphUtil.checkFullHash, and a new id that
		// passes checkNonEmptyAndNonFullHash. No other field is revalidated.
		if (HistoryGraphUtil.checkFullHash(entry.getGraphNodeId())) {
			throw new IllegalArgumentException(String.format("Constraint violation: entry.getGraphNodeId() = \"%s\"", //$NON-NLS-1$
					entry.getGraphNodeId()));
		}

		if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(graphNodeId)) {
			throw new IllegalArgumentException(
					String.format("Constraint violation: graphNodeId = \"%s\"", graphNodeId)); //$NON-NLS-1$
		}

		this.workspaceId = entry.workspaceId;
		this.componentId = entry.componentId;
		this.index = entry.index;
		this.contributorId = entry.contributorId;
		this.date = entry.date;
		this.operation = entry.operation;
		this.graphNodeId = graphNodeId;
		this.basisId = entry.basisId;
		// Assigns the same list object, not a copy, so changing its contents affects both entries.
		this.conflicts = entry.conflicts;
		this.basisCount = entry.basisCount;
	}


	public static final String DELETED_HASH = "_g7eGEJZ8EeKb2qEq7KiRlw                    "; //$NON-NLS-1$
	private final UUID workspaceId;
	private final UUID componentId;
	private final String graphNodeId;
	private final long index;
	/**
	 * May be null when no conflicts were supplied. getConflicts turns that into an empty list.
	 */
	private List<Conflict> conflicts;
	private final long date;
	private final UUID contributorId;
	private final long basisCount;
	private UUID basisId;
	private OperationKind operation;


	public UUID getWorkspaceId() {
		return this.workspaceId;
	}

	public UUID getComponentId() {
		return this.componentId;
	}

	public OperationKind getOperation() {
		return this.operation;
	}

	public String getGraphNodeId() {
		return this.graphNodeId;
	}

	public long getIndex() {
		return this.index;
	}

	public UUID getBasisId() {
		return this.basisId;
	}
	
	public long getBasisCount() {
		return this.basisCount;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Conflicts are mixed in list order through SCMItemUtil.hashCode.
		result = 31 * result + this.componentId.hashCode();
		for (Conflict c : getConflicts())
			result = 31 * result + SCMItemUtil.hashCode((EObject) c);
		result = 31 * result + this.graphNodeId.hashCode();
		// Folds the 64-bit index into an int by XOR-ing its high and low halves. The date is
		// folded the same way below.
		result = 31 * result + (int) (this.index ^ this.index >>> 32);
		result = 31 * result + this.operation.hashCode();
		result = 31 * result + this.workspaceId.hashCode();
		result = 31 * result + this.contributorId.hashCode();
		result = 31 * result + (int) (this.date ^ this.date >>> 32);
		// A null basis adds nothing, so entries that differ only by having no basis still hash
		// consistently with equals.
		if(this.basisId != null) {
			result = 31 * result + this.basisId.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		HistoricEntry other = (HistoricEntry) obj;
		if (!this.componentId.equals(other.componentId)) {
			return false;
		}
		// Comparing sizes first avoids the per-conflict comparison when the counts differ.
		if (getConflicts().size() != other.getConflicts().size()) {
			return false;
		}
		
		if (!this.graphNodeId.equals(other.graphNodeId)) {
			return false;
		}
		if (this.index != other.index) {
			return false;
		}
		if (this.operation != other.operation) {
			return false;
		}
		if (!this.workspaceId.equals(other.workspaceId)) {
			return false;
		}
		if (!this.contributorId.equals(other.contributorId)) {
			return false;
		}
		if (this.date != other.date) {
			return false;
		}
		if (this.basisId == null) {
			if (other.basisId != null) {
				return false;
			}
		} else if (!this.basisId.equals(other.basisId)) {
			return false;
		}
		
		// Conflicts are matched by versionable item id rather than by list position, then compared
		// with SCMItemUtil.identical.
		Map<UUID, Conflict> otherConflicts = ConflictUtils.createConflictMap(other.getConflicts());
		
		for(Conflict c: getConflicts()) {
			UUID itemId = c.getVersionable().getItemId();
			Conflict equivalentConflict = otherConflicts.get(itemId);
			if(!SCMItemUtil.identical((EObject) c, (EObject) equivalentConflict, true)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public String toString() {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		writer.println("HistoricEntry :"); //$NON-NLS-1$
		writer.println("\tworkspace id: " + this.workspaceId.getUuidValue()); //$NON-NLS-1$
		writer.println("\tcomponent id: " + this.componentId.getUuidValue()); //$NON-NLS-1$
		writer.println("\tindex       : " + this.index); //$NON-NLS-1$
		writer.println("\tcontributor : " + this.contributorId.getUuidValue()); //$NON-NLS-1$
		// Uses an ICU formatter with a US calendar and locale, so the output does not depend on
		// the server's default locale.
		DateFormat format = SimpleDateFormat.getInstance(
				Calendar.getInstance(Locale.US), Locale.US);
		writer.println("\tdate (formatted) : " + format.format(new Date(this.date))); //$NON-NLS-1$
		writer.println("\tdate (raw)       : " + this.date); //$NON-NLS-1$
		if (this.basisId != null) {
			writer.println("\tbasis      : " + this.basisId.getUuidValue()); //$NON-NLS-1$
		}
		writer.println("\toperation  : " + String.valueOf(this.operation)); //$NON-NLS-1$
		writer.println("\tgraph node hash: " + String.valueOf(this.graphNodeId)); //$NON-NLS-1$
		// A null list prints "no conflicts", while an empty list prints empty brackets.
		if (this.conflicts != null) {
			writer.println("\tconflicts:["); //$NON-NLS-1$
			for (Conflict c : this.conflicts) {
				writer.println("\t\tconflict: " + c); //$NON-NLS-1$
			}
			writer.println("\t]"); //$NON-NLS-1$
		} else {
			writer.println("\tno conflicts"); //$NON-NLS-1$
		}
		// Closing flushes the PrintWriter into the StringWriter before the buffer is read.
		writer.close();

		return String.valueOf(stringWriter.getBuffer());
	}

	/**
	 * Never returns null. Callers such as hashCode and equals iterate the result without checking.
	 */
	public List<Conflict> getConflicts() {
		if (this.conflicts == null) {
			return Collections.emptyList();
		}
		return this.conflicts;
	}

	/**
	 * Package-private, so only code in this package can replace the list after construction.
	 */
	void setConflicts(List<Conflict> conflicts) {
		this.conflicts = conflicts;
	}

	public long getDate() {
		return this.date;
	}

	public UUID getContributorId() {
		return this.contributorId;
	}

	/**
	 * Returns false for codes that toKind cannot decode. For example, ordinal 15 (CREATE_BASELINE)
	 * gives true, and so does 10 (REMOVE_COMPONENT), even though createHistoricEntry skips the
	 * basis for it.
	 */
	public static boolean isBasisOperation(int ordinal) {
		OperationKind kind = toKind(ordinal);
		if(kind == null) {
			return false;
		}
		return baselineOperations.contains(kind);
	}
	
	/**
	 * Returns the live static set rather than a copy.
	 */
	public static Set<OperationKind> getBaselineOperations() {
		return baselineOperations;
	}

}
