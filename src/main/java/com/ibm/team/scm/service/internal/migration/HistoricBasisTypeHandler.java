/*
 * Converts each HistoricBasis record, one component's basis in one workspace at one index, into a
 * row of the migrated history. The public handle runs the work inside a transaction and passes its
 * raw JDBC connection to the private handle. The private handle resolves the baseline's graph node
 * hash and defers the record when no hash is found. Otherwise it infers the operation kind and
 * saves a HistoricBasisEntry or a plain HistoricEntry. The lastOperations map lives as long as the
 * handler and keeps the last stored operation per component and workspace, so each inferred kind
 * depends on the records handled before it.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator.MigrationInfo;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class HistoricBasisTypeHandler
	extends AbstractScmTypeHandler<HistoricBasis>
{
	/**
	 * Maps component item id to workspace item id to the last stored operation for that pair; only
	 * saveLastOperation writes it and nothing here clears it.
	 */
	private Map<UUID, Map<UUID, OperationKind>> lastOperations = new HashMap<UUID, Map<UUID,OperationKind>>();
	
	@Override
	public void handle(final HistoricBasis historicBasis, Version migratingFromVersion,
			boolean isCurrentState) throws TeamRepositoryException
	{
		statsDone(STATS_MIGRATION_SERVICE);
		IInternalTransactionService transactionService =  getHelper().getTransactionService();
		transactionService.runInTransaction(false, new IRepositoryRunnable() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The cast relies on the transaction service supplying a relational mediator,
				// since the entry is written through its connection.
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				handle(mediator.getTxConnection(), historicBasis);
				return null;
			}
		});
		statsDone(ScmMigrationStats.KIND_HISTORIC_BASIS);
		statsCount(ScmMigrationStats.KIND_HISTORIC_BASIS);
	}
	
	private void handle(Connection connection, HistoricBasis historicBasis)
		throws TeamRepositoryException
	{
		ScmHistoryMigrationHelper helper = getHelper();
		Baseline baseline = null;
		// A null basis means the component left the workspace; baseline stays null, which selects
		// the deleted hash below and a plain HistoricEntry later.
		if(historicBasis.getBasis() != null) {
			baseline = (Baseline)fetchItem(historicBasis.getBasis());
		}
		
		IWorkspaceHandle workspace = historicBasis.getWorkspace();
		IComponentHandle component = historicBasis.getComponent();
		
		MigrationInfo migrationInfo = getMigrationInfo(component);
		
		
		UUID basisId = baseline != null ? baseline.getItemId() : null;
		String graphNode = null;
		
		if(baseline == null) {
			graphNode = HistoricEntry.DELETED_HASH;
		} else {
			graphNode = helper.getGraphNodeHash(connection, migrationInfo, baseline.getHistory());
			// With no hash for the baseline's history node, the record is handed to defer and
			// nothing else changes, lastOperations included.
			if(graphNode == null) {
				statsDone(ScmMigrationStats.KIND_HISTORIC_BASIS);
				defer(historicBasis, baseline.getHistory());
				return;
			}
		}
		
		// Example: index 0 gives ADD_COMPONENT even with a null basis, because the first branch
		// wins; index 5 after a stored REMOVE_COMPONENT gives ADD_COMPONENT; index 5 with no basis
		// gives REMOVE_COMPONENT; index 5 after a stored replace gives REPLACE_COMPONENT.
		OperationKind kind;
		
		OperationKind lastOperation = getLastOperation(workspace, component);
		
		// The component is (re)added if this is the first basis or the previous operation removed it
		if(historicBasis.getIndex()  == 0L || OperationKind.REMOVE_COMPONENT.equals(lastOperation)) {
			// definitely a new basis
			kind = OperationKind.ADD_COMPONENT;
		} else if (historicBasis.getBasis() == null) {
			kind = OperationKind.REMOVE_COMPONENT;
		} else if (OperationKind.REPLACE_COMPONENT.equals(lastOperation)) {
			kind = OperationKind.REPLACE_COMPONENT;
		} else {
			// the best guess we have
			kind = OperationKind.CREATE_BASELINE;
		}
			
		
		
		// The replace flag overrides the chosen kind, so the pair's next record becomes
		// REPLACE_COMPONENT unless it has index 0 or no basis. ADD_COMPONENT is never stored, and
		// CREATE_BASELINE is written only when it is not already stored.
		if(historicBasis.isReplace()) {
			saveLastOperation(workspace, component, OperationKind.REPLACE_COMPONENT);
		} else if(OperationKind.REMOVE_COMPONENT.equals(kind)) {
			saveLastOperation(workspace, component, OperationKind.REMOVE_COMPONENT);
		} else if(!OperationKind.CREATE_BASELINE.equals(lastOperation)){
			saveLastOperation(workspace, component, OperationKind.CREATE_BASELINE);
		}
		
		String basisNodeHash = null;
		long basisRank = 0L;
		// Only a real baseline has a graph node; its hash and rank go into the HistoricBasisEntry.
		if(basisId != null) {
			HistoryGraphNode basisNode = helper.fetchGraphNode(graphNode);
			basisNodeHash = graphNode;
			basisRank = basisNode.getRank();
		}
		
		HistoricEntry e = null;
		// Both entry types receive the record's index and index plus one (3 gives 3 and 4), the
		// deliverer's item id and the delivery time in milliseconds.
		if(basisId != null) {
			e = new HistoricBasisEntry(
					workspace.getItemId(),
					component.getItemId(),
					graphNode,
					historicBasis.getIndex(),
					historicBasis.getDeliveredBy().getItemId(),
					historicBasis.getDeliveryDate().getTime(),
					basisId,
					historicBasis.getIndex() + 1L,
					basisNodeHash,
					basisRank,
					kind);
		} else {
			e = new HistoricEntry(
					workspace.getItemId(),
					component.getItemId(),
					graphNode,
					historicBasis.getIndex(),
					historicBasis.getDeliveredBy().getItemId(),
					historicBasis.getDeliveryDate().getTime(),
					basisId,
					historicBasis.getIndex() + 1L,
					kind);
		}
		
		helper.saveHistoricEntry(connection, e);
		processed(historicBasis);
	}



	@Override
	public void onPreTransactionComplete() throws TeamRepositoryException {
	}

	
	/**
	 * Returns null when nothing is stored for the component or for that workspace; null matches
	 * none of the checks, so the basis alone then decides between REMOVE_COMPONENT and
	 * CREATE_BASELINE.
	 */
	private OperationKind getLastOperation(IWorkspaceHandle workspace, IComponentHandle component) {
		Map<UUID, OperationKind> lastOperation = lastOperations.get(component.getItemId());
		if(lastOperation == null) {
			return null;
		}
		return lastOperation.get(workspace.getItemId());
	}
	
	/**
	 * Creates the inner map on first use for a component, then overwrites any earlier kind for the
	 * workspace.
	 */
	private void saveLastOperation(IWorkspaceHandle workspace, IComponentHandle component, OperationKind kind) {
		Map<UUID, OperationKind> lastOperation = lastOperations.get(component.getItemId());
		if(lastOperation == null) {
			lastOperation = new HashMap<UUID, OperationKind>();
			lastOperations.put(component.getItemId(), lastOperation);
		}
		lastOperation.put(workspace.getItemId(), kind);
	}
}
