/*
 * Runs read-only SQL over the change set, change, merge-state, change-history and configuration
 * tables to answer history questions: which change sets or history entries touched an item, which
 * histories precede a given one, the latest state of every item across a list of histories, and
 * the recent changes to given items in one history. The constructor resolves every table and
 * column name once from the EMF model through the mapping service. Each query method concatenates
 * those names into SQL and runs it on the caller's connection. It then turns the rows into handles
 * or model objects. Every SQLException is logged and rethrown as an InternalRepositoryException.
 */
package com.ibm.team.scm.service.internal.db.metadata.history;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Mediator that reads change history metadata (change sets, change history
 * entries, predecessors and latest states) directly from the database.
 */
public class ChangeHistoryMediatorService extends MediatorServiceDelegator implements IChangeHistoryMediatorService {

	/**
	 * Shared by every method here for SQL errors and for unexpected result shapes.
	 */
	static final Log logger = LogFactory.getLog(ChangeHistoryMediatorService.class);

	// Number of change histories joined together in a single predecessor query
	private static final int CHANGE_HISTORY_NEST_LIMIT = 5;

	// Metadata columns
	private final String CHANGE_BEFORE_COL;
	private final String CHANGE_AFTER_COL;
	private final String MERGE_STATE_STATE_COL;
	private final String CHANGE_ID_COL;
	private final String CHANGE_ITEM_ID_COL;
	/**
	 * Discriminator column of the change's item reference; retrieveLatestStateForAllItemsIn maps
	 * its integer value to an ItemType to build a handle of the right kind.
	 */
	private final String CHANGE_ITEM_TYPE_COL;
	private final String MERGE_STATE_ID_COL;
	/**
	 * Position of an entry inside a history's recent entries; the queries treat a higher value as
	 * a later entry.
	 */
	private final String CHANGE_HISTORY_RECENT_POSITION_COL;
	private final String MERGE_STATE_POSITION_COL;
	private final String CHANGE_SET_ITEM_ID_COL;
	private final String CHE_CHANGE_SET_ITEM_ID_COL;
	private final String ACTIVE_COL;
	private final String CHANGE_PARENT_ID_COL;
	private final String MERGE_STATE_PARENT_ID_COL;
	private final String CHANGE_HISTORY_RECENT_PARENT_ID_COL;
	private final String CHANGESET_STATE_ID_COL;
	private final String CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL;
	private final String CHANGE_HISTORY_RECENT_CREATION_DATE_COL;
	private final String CHANGE_HISTORY_ITEM_ID;
	/**
	 * Item id of a history's predecessor; following it from one history row to the next is how the
	 * predecessor walk advances.
	 */
	private final String CHANGE_HISTORY_PREVIOUS_ID;
	
	// DB tables
	private final String RECENT_ENTRIES_TABLE;
	private final String CHANGES_TABLE;
	private final String CHANGE_SET_TABLE;
	private final String MERGES_TABLE;
	private final String CHANGE_HISTORY_TABLE;
	/**
	 * Used to read timestamps from result sets in the database's own way.
	 */
	private final IDbProvider provider;

	// Needed for stopping the predecessor walk at a configuration
	private final String CONFIGURATION_TABLE;
	private final String CONFIGURATION_CHANGE_HISTORY_ID;
	private final String CONFIGURATION_ITEM_ID;
	
	/**
	 * All names are derived from model feature paths rather than written literally, so the SQL
	 * built below follows whatever table layout the mapping service reports. The constructor must
	 * run before any query method, since every query concatenates these fields.
	 */
	public ChangeHistoryMediatorService(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, IMediatorService baseService) throws InternalRepositoryException {
		super(baseService);
		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
		EClass csetCls = pkg.getChangeSet();
		ItemType csetType = ItemUtil.itemTypeFor(csetCls);
		EClass chCls = pkg.getChangeHistory();
		ItemType chType = ItemUtil.itemTypeFor(chCls);
		
		CHANGE_BEFORE_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Before()});
		CHANGE_AFTER_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_After()});
		MERGE_STATE_STATE_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges(),
						pkg.getMergeState_State()});
		CHANGE_ID_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(),
						rpkg.getHelper_InternalId()});
		CHANGE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(),
						pkg.getChange_Item(),
						rpkg.getItemHandle_ItemId()});
		// The item reference is polymorphic, so its type is stored in a separate discriminator
		// column that only the FeatureMap exposes.
		CHANGE_ITEM_TYPE_COL = ((FeatureMap) mappingService.getMapForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(),
						pkg.getChange_Item()})).getReferenceDiscriminatorColumn().getDbName();
		MERGE_STATE_ID_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(),
						pkg.getChange_Merges(),
						rpkg.getHelper_InternalId()});
		// Child tables such as recent entries and merge states keep list order in a position
		// column held by their ChildTableMap.
		CHANGE_HISTORY_RECENT_POSITION_COL = ((ChildTableMap) mappingService.getMapForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries()}).getTableMap()).getPositionColumn().getDbName();
		MERGE_STATE_POSITION_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap()).getPositionColumn().getDbName();
		CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		CHE_CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries(),
						pkg.getChangeHistoryEntry_ChangeSet(),
						rpkg.getItemHandle_ItemId()});
		ACTIVE_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Active()});

		// Parent key columns link each child row back to its owner: a change to its change set, a
		// merge state to its change, a recent entry to its history.
		CHANGE_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes()}).getTableMap()).getParentKeyColumn().getDbName();
		MERGE_STATE_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
				new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap()).getParentKeyColumn().getDbName();
		CHANGE_HISTORY_RECENT_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries()}).getTableMap()).getParentKeyColumn().getDbName();
		CHANGESET_STATE_ID_COL = mappingService.getColumnDbNameForPath(csetType,
				new EStructuralFeature[]{rpkg.getItemHandle_StateId()});
		CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL = mappingService.getColumnDbNameForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries(),
						pkg.getChangeHistoryEntry_CreatedBy(),
						rpkg.getItemHandle_ItemId()});
		CHANGE_HISTORY_RECENT_CREATION_DATE_COL = mappingService.getColumnDbNameForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries(),
						pkg.getChangeHistoryEntry_CreationDate()});
		CHANGE_HISTORY_ITEM_ID = mappingService.getColumnDbNameForPath(chType,
				new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		CHANGE_HISTORY_PREVIOUS_ID = mappingService.getColumnDbNameForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_Previous(),
						rpkg.getItemHandle_ItemId()});

		// Qualified table names, used as-is in the FROM clauses below.
		RECENT_ENTRIES_TABLE = mappingService.getMapForPath(chType,
				new EStructuralFeature[]{pkg.getChangeHistory_RecentEntries()}).getTableMap().getQualifiedName();
		CHANGES_TABLE = mappingService.getMapForPath(csetType, new EStructuralFeature[]{pkg.getChangeSet_Changes()}).getTableMap().getQualifiedName();
		CHANGE_SET_TABLE = mappingService.getTableMapFor(csetType).getQualifiedName();
		MERGES_TABLE = mappingService.getMapForPath(csetType, new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap().getQualifiedName();
		CHANGE_HISTORY_TABLE = mappingService.getTableMapFor(chType).getQualifiedName();
		
		// The configuration table lets the predecessor walk detect a history that some
		// configuration points at.
		CONFIGURATION_TABLE = mappingService.getTableMapForEClass(pkg.getConfiguration()).getQualifiedName();
		CONFIGURATION_CHANGE_HISTORY_ID = mappingService.getColumnDbNameForPath(ItemUtil.itemTypeFor(pkg.getConfiguration()),
				new EStructuralFeature[]{pkg.getConfiguration_ChangeHistory(), rpkg.getItemHandle_ItemId()});
		CONFIGURATION_ITEM_ID = mappingService.getColumnDbNameForPath(ItemUtil.itemTypeFor(pkg.getConfiguration()),
				new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		
		provider = cmpms.getDbProvider();
	}

	/**
	 * Returns handles, including state ids, of the change sets that changed the given item and
	 * that appear in the recent entries of any of the given histories. They are ordered by the
	 * position of the history in eraHandles, then newest entry first within each history. A change
	 * set that appears in several of the listed histories is returned once per history.
	 */
	public List<ChangeSetHandle> retrieveChangeSetsAffecting(Connection conn, List<ChangeHistoryHandle> eraHandles, IVersionableHandle itemHandle) throws InternalRepositoryException{
		// The SQL ends in IN with no list; the id array passed to QueryByBlocksFactory supplies
		// it, and the single-element array binds the item id to the ? placeholder.
		String selectChangesBeforeParamList = 
		"SELECT chr." + CHANGE_HISTORY_RECENT_PARENT_ID_COL + ", chr." + CHANGE_HISTORY_RECENT_POSITION_COL + ", cs." + 
		CHANGE_SET_ITEM_ID_COL + ", cs." + CHANGESET_STATE_ID_COL + "  FROM "
		+ CHANGES_TABLE + " c" + "  JOIN " + CHANGE_SET_TABLE + " cs" + "       ON c." + CHANGE_PARENT_ID_COL
		+ " = cs." + CHANGE_SET_ITEM_ID_COL + "  JOIN " + RECENT_ENTRIES_TABLE +" chr" + "       ON cs." + CHANGE_SET_ITEM_ID_COL
		+ " = chr." + CHE_CHANGE_SET_ITEM_ID_COL + " WHERE c." + CHANGE_ITEM_ID_COL + " = ?" + "   AND chr." + CHANGE_HISTORY_RECENT_PARENT_ID_COL
		+ " IN "; //$NON-NLS-1$

		String[] rawChangeHistoryItemIds = new String[eraHandles.size()];
		for(int i=0; i < rawChangeHistoryItemIds.length; i++){
			ChangeHistoryHandle handle = eraHandles.get(i);
			rawChangeHistoryItemIds[i] = handle.getItemId().getUuidValue();
		}

		List rows = new ArrayList();
		// exec query
		ResultSet rs = null;
		try {
			rs = QueryByBlocksFactory.exec(conn, selectChangesBeforeParamList,
					new String[]{itemHandle.getItemId().getUuidValue()}, rawChangeHistoryItemIds, "");
			while (rs.next()) {
				String raw_change_history_item_id = rs.getString(1);
				int position = rs.getInt(2);
				String raw_change_set_item_id = rs.getString(3);
				String raw_change_set_state_id = rs.getString(4);

				Object[] row = new Object[]{
						raw_change_history_item_id, 
						new Integer(position),
						UUID.valueOf(raw_change_set_item_id), 
						UUID.valueOf(raw_change_set_state_id)};
				rows.add(row);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		//create an index for the changehistory so we can sort
		Map eraIndex = new HashMap();
		int ndx=0;
		for(ChangeHistoryHandle handle : eraHandles)
			eraIndex.put( handle.getItemId().getUuidValue(), ndx++);
		
		//replace the uids with the indices
		Iterator iter = rows.iterator();
		// Column 0 changes from the history's uuid string to an Integer index, so the comparator
		// can sort by the caller's order instead of by uuid.
		while (iter.hasNext()) {
			Object[] row = (Object[]) iter.next();
			String changeHistoryItemIdValue = (String) row[0];
			Integer index = (Integer)eraIndex.get(changeHistoryItemIdValue);
			row[0] = index;
		}
		// Order the rows by era index ascending (the order of eraHandles) and,
		// within the same era, by position descending.
		Comparator cmp = new Comparator() {

			public int compare(Object o1, Object o2) {
				Object[] row1 = (Object[]) o1;
				Object[] row2 = (Object[]) o2;
				Comparable row1col1 = (Comparable) row1[0];
				Comparable row2col1 = (Comparable) row2[0];

				int diff = row1col1.compareTo(row2col1);
				if (diff != 0)
					return diff;

				Comparable row1col2 = (Comparable) row1[1];
				Comparable row2col2 = (Comparable) row2[1];

				diff = row2col2.compareTo(row1col2);
				return diff;
			}
		};
		Collections.sort(rows, cmp);

		// Only the change set item and state ids survive into the result; the history index and
		// position served only to order the rows.
		List<ChangeSetHandle> history = new ArrayList<ChangeSetHandle>(rows.size());
		Iterator iter1 = rows.iterator();
		while (iter1.hasNext()) {
			Object[] row = (Object[]) iter1.next();

			UUID changeSetItemId = (UUID) row[2];
			UUID changeSetStateId = (UUID) row[3];

			ChangeSetHandle handle = (ChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
					changeSetItemId, changeSetStateId);
			history.add(handle);
		}
		return history;
	}
	/**
	 * Same query and ordering as retrieveChangeSetsAffecting, but builds detached
	 * ChangeHistoryEntry objects that carry the contributor who created the entry and its creation
	 * date instead of change set state ids.
	 */
	public List<ChangeHistoryEntry> retrieveChangeEntriesAffecting(Connection conn, List<ChangeHistoryHandle> eraHandles, IVersionableHandle itemHandle) throws InternalRepositoryException {
		String selectChangesBeforeParamList = 
		"SELECT chr." + CHANGE_HISTORY_RECENT_PARENT_ID_COL + ", chr." + CHANGE_HISTORY_RECENT_POSITION_COL + ", cs." + 
		CHANGE_SET_ITEM_ID_COL + "," +"         chr." + CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL + ", chr." + 
		CHANGE_HISTORY_RECENT_CREATION_DATE_COL + "  FROM "
		+ CHANGES_TABLE + " c" + "  JOIN " + CHANGE_SET_TABLE + " cs" + "       ON c." + CHANGE_PARENT_ID_COL
		+ " = cs." + CHANGE_SET_ITEM_ID_COL + "  JOIN " + RECENT_ENTRIES_TABLE +" chr" + "       ON cs." + CHANGE_SET_ITEM_ID_COL
		+ " = chr." + CHE_CHANGE_SET_ITEM_ID_COL + " WHERE c." + CHANGE_ITEM_ID_COL + " = ?" + "   AND chr." + CHANGE_HISTORY_RECENT_PARENT_ID_COL
		+ " IN "; //$NON-NLS-1$

		String[] rawChangeHistoryItemIds = new String[eraHandles.size()];
		for(int i=0; i < rawChangeHistoryItemIds.length; i++){
			ChangeHistoryHandle handle = eraHandles.get(i);
			rawChangeHistoryItemIds[i] = handle.getItemId().getUuidValue();
		}

		List rows = new ArrayList();
		// exec query
		ResultSet rs = null;
		try {
			rs = QueryByBlocksFactory.exec(conn, selectChangesBeforeParamList,
					new String[]{itemHandle.getItemId().getUuidValue()}, rawChangeHistoryItemIds, "");
			while (rs.next()) {
				String raw_change_history_item_id = rs.getString(1);
				int position = rs.getInt(2);
				String raw_change_set_item_id = rs.getString(3);
				String raw_contributor_item_id = rs.getString(4);
				// Read through the DB provider rather than rs.getTimestamp, leaving timestamp
				// handling to the database-specific provider.
				Timestamp timestamp = provider.getTimestamp(rs, 5);

				Object[] row = new Object[]{
						raw_change_history_item_id, 
						new Integer(position),
						UUID.valueOf(raw_change_set_item_id), 
						UUID.valueOf(raw_contributor_item_id),
						timestamp
				};
				rows.add(row);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		//create an index for the changehistory so we can sort
		Map eraIndex = new HashMap();
		int ndx=0;
		for(ChangeHistoryHandle handle : eraHandles)
			eraIndex.put( handle.getItemId().getUuidValue(), ndx++);
		
		//replace the uids with the indices
		Iterator iter = rows.iterator();
		while (iter.hasNext()) {
			Object[] row = (Object[]) iter.next();
			String changeHistoryItemIdValue = (String) row[0];
			Integer index = (Integer)eraIndex.get(changeHistoryItemIdValue);
			// After this loop column 0 holds the index of the history in eraHandles, which the
			// comparator below needs.
			row[0] = index;
		}
		// Order the rows by era index ascending (the order of eraHandles) and,
		// within the same era, by position descending.
		Comparator cmp = new Comparator() {

			public int compare(Object o1, Object o2) {
				Object[] row1 = (Object[]) o1;
				Object[] row2 = (Object[]) o2;
				Comparable row1col1 = (Comparable) row1[0];
				Comparable row2col1 = (Comparable) row2[0];

				int diff = row1col1.compareTo(row2col1);
				if (diff != 0)
					return diff;

				Comparable row1col2 = (Comparable) row1[1];
				Comparable row2col2 = (Comparable) row2[1];

				diff = row2col2.compareTo(row1col2);
				return diff;
			}
		};
		Collections.sort(rows, cmp);
		List<ChangeHistoryEntry> history = new ArrayList<ChangeHistoryEntry>(rows.size());
		Iterator iter1 = rows.iterator();
		while (iter1.hasNext()) {
			Object[] row = (Object[]) iter1.next();

			UUID changeSetItemId = (UUID) row[2];
			ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
			// The change set and contributor handles carry no state id (null), so they refer to
			// the items rather than to particular states.
			ChangeSetHandle cs = (ChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(changeSetItemId, null);
			entry.setChangeSet(cs);

			UUID contributorId = (UUID) row[3];
			IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
			entry.setCreatedBy(contributor);

			Timestamp creationDate = (Timestamp)row[4];
			entry.setCreationDate(creationDate);

			history.add(entry);
		}
		return history;
	}
	 /**
	  * A limit of -1 means no limit: the walk continues until a history has no predecessor.
	  */
	 public ChangeHistoryHandle[] retrieveAllPredecessors(Connection conn, ChangeHistoryHandle history) throws InternalRepositoryException{
		 return retrieveChangeHistories(conn, history, null, -1);
	 }
	 /**
	  * config must be a one-element array used as an out parameter. Its slot is cleared, then set
	  * to the configuration whose history stopped the walk, or left null if the chain ended first.
	  */
	 public ChangeHistoryHandle[] retrieveAllPredecessorsUpToConfiguration(Connection conn, ChangeHistoryHandle history, ConfigurationHandle[] config) throws InternalRepositoryException{
		 if (config == null || config.length != 1)
				throw new IllegalArgumentException();
		 return retrieveChangeHistories(conn, history, config, -1);
	 }
	 /**
	  * The returned array holds at most limit histories, counting the starting one; a limit of 0
	  * yields an empty array.
	  */
	 public ChangeHistoryHandle[] retrieveAllPredecessorsToLimit(Connection conn, ChangeHistoryHandle history, int limit) throws InternalRepositoryException{
		 return retrieveChangeHistories(conn, history, null, limit);
	 }
     /**
      * Walks the predecessor chain from ch in batches, one query per batch, and returns the
      * histories newest first. The query self-joins the history table batchSize times, each alias
      * joined to the previous one's predecessor column, so one row holds batchSize consecutive
      * histories plus the predecessor of the last. The next round binds that predecessor as the
      * new start.
      */
     private ChangeHistoryHandle[] retrieveChangeHistories(Connection conn, ChangeHistoryHandle ch, ConfigurationHandle[] configHandle, int limit) throws InternalRepositoryException{
    	StringBuilder select = new StringBuilder("SELECT ");
		
     	boolean stopAtLimit = false;
		boolean stopAtConfig = false;
		
		if (configHandle == null) {
			stopAtConfig = false;
			if (limit == -1) {
				; // use as many histories as we can fit into a single query
			} else {
				// Limits 0 and 1 need no query: 0 gives an empty array and 1 gives only the
				// starting history.
				if (limit <= 1) {
					ChangeHistoryHandle[] result = new ChangeHistoryHandle[limit];
					if (limit == 1) {
						result[0] = ch;
					}
					return result;
				}
				stopAtLimit = true;
			}
		} else {
			stopAtConfig = true;
			// The out slot starts null, so a walk that ends without meeting a configuration leaves
			// it null.
			configHandle[0] = null;
		}
		
		// With a limit, one history fewer than the limit is selected because the trailing
		// predecessor column can add the last one. Example: limit 3 gives batchSize 2; the query
		// yields h0 and h1 (limit falls to 1), and the predecessor p is then added directly,
		// returning [h0, h1, p] from one query. Limit here is at least 2, so batchSize is at least
		// 1.
		int batchSize = (limit == -1) ? CHANGE_HISTORY_NEST_LIMIT : Math.min(limit - 1, CHANGE_HISTORY_NEST_LIMIT /* and not 0, see above */);
		// Column layout per history: its item id, followed by the matching configuration id when
		// stopping at a configuration. The predecessor of the last alias comes after all of them.
		for (int i = 0; i != batchSize; i++) {
			String history = ("history") + Integer.toString(i); //$NON-NLS-1$
			if (i != 0)
				select.append(',');
			select.append(history + "." + CHANGE_HISTORY_ITEM_ID); //$NON-NLS-1$
			if (stopAtConfig)
				select.append(", config" + Integer.toString(i) + "." + CONFIGURATION_ITEM_ID); //$NON-NLS-1$
		}
		select.append(", history" + Integer.toString(batchSize - 1) + "." + CHANGE_HISTORY_PREVIOUS_ID); //$NON-NLS-1$
	
		select.append(" FROM "); //$NON-NLS-1$
		for (int i = 0; i != batchSize; i++) {
			String history = ("history") + Integer.toString(i); //$NON-NLS-1$
			if (i != 0)
				select.append(" left outer join "); //$NON-NLS-1$
			select.append(CHANGE_HISTORY_TABLE + " " + history); //$NON-NLS-1$
			if (i != 0)
				select.append(" on " + ("history") + Integer.toString(i - 1) + "." + CHANGE_HISTORY_PREVIOUS_ID + "=" + history + "." + CHANGE_HISTORY_ITEM_ID); //$NON-NLS-1$
			if (stopAtConfig) {
				String config = ("config") + Integer.toString(i);
				// A history not referenced by any configuration gets a null config column; a
				// non-null value marks where the walk stops.
				select.append(" left outer join " + CONFIGURATION_TABLE + " " + config + " on " + config //$NON-NLS-1$
						+ "." + CONFIGURATION_CHANGE_HISTORY_ID + " = " + history + "." + CHANGE_HISTORY_ITEM_ID); //$NON-NLS-1$
			}
		}
		
		select.append(" WHERE history0." + CHANGE_HISTORY_ITEM_ID + "=?"); //$NON-NLS-1$

		List<ChangeHistoryHandle> changeHistories = new ArrayList<ChangeHistoryHandle>();
		ScmFactory sf = ScmFactory.eINSTANCE;
		
		// exec query
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String nextStart = ch.getItemId().getUuidValue();
			ps = conn.prepareStatement(select.toString());
			boolean finished = false;
			// Each pass binds nextStart, reads one batch and either finishes or moves nextStart to
			// the predecessor of the batch's last history.
			for (;;) {
				ps.setString(1, nextStart);
				rs = ps.executeQuery();
				// Exactly one row is required, since the start id selects a single history row and
				// every join is outer; no row means the start history was not found.
				if (!rs.next()) {
					InternalRepositoryException ire =  new InternalRepositoryException("Expecting 1 result"); //$NON-NLS-1$
					logger.error(LogMessageUtil.getIREMessage(), ire);
					throw ire;
				}
				// param advances one or two columns per history depending on stopAtConfig, so it
				// always points at the next unread column.
				int param = 1;
				for (int i = 0; i != batchSize; i++) {
					String change_history = rs.getString(param++);
					if (change_history == null) {
						finished = true;
						break;
					}
					// The configuration check comes before the add, so the history a configuration
					// points at is not included; if the starting history itself has one, the
					// result is empty and only the out slot is set.
					if (stopAtConfig) {
						String config = rs.getString(param++);
						if (config != null) {
							ConfigurationHandle c = sf.createConfigurationHandle();
							c.setItemId(UUID.valueOf(config));
							configHandle[0] = c;
							finished = true;
							break;
						}
					}
					
					ChangeHistoryHandle chh = sf.createChangeHistoryHandle();
					chh.setItemId(UUID.valueOf(change_history));
					changeHistories.add(chh);
					// limit counts down the histories still allowed; reaching 0 ends the walk
					// mid-batch. Example: limit 8 takes 5 histories in the first batch (limit 3),
					// then 3 more from the next batch.
					if (stopAtLimit && --limit <= 0) {
						finished = true;
						break;
					}
				}
				// Only when the whole batch was consumed is the trailing predecessor column read;
				// a null there means the last history has no predecessor.
				if (!finished) {
					nextStart = rs.getString(param++);
					if (nextStart == null)
						finished = true;
					else if (stopAtLimit && limit == 1) {
						ChangeHistoryHandle chh = sf.createChangeHistoryHandle();
						chh.setItemId(UUID.valueOf(nextStart));
						changeHistories.add(chh);
						finished = true;
					}
				}
				if (rs.next()) {
					InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result"); //$NON-NLS-1$
					logger.error(LogMessageUtil.getIREMessage(), ire);
					throw ire;
				}
				rs.close();
				rs = null;
				if (finished) {
					ps.close();
					ps = null;
					break;
				}
			}

		} catch (SQLException e) {
			logger.error(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		
		return changeHistories.toArray(new ChangeHistoryHandle[changeHistories.size()]);
    }
	/**
	 * Returns one handle per item changed in any of the given histories, giving the after-state of
	 * that item's latest change. When several histories touch an item, the history earliest in the
	 * array wins. Deleted items (null after-state) are dropped unless includeDeleted is set, in
	 * which case they come back with a null state id. The result follows HashMap order, not the
	 * order of the histories.
	 */
	public IVersionableHandle[] retrieveLatestStateForAllItemsIn(Connection conn, ChangeHistoryHandle[] histories , boolean includeDeleted) throws InternalRepositoryException{
		// The inner query finds, per item and history, the highest recent-entry position among the
		// listed histories; the outer query joins back on item, history and position to fetch the
		// change at that position.
		String selectStatesQueryBefore = new StringBuilder(
				"SELECT  recent.") //$NON-NLS-1$
				.append(CHANGE_HISTORY_RECENT_PARENT_ID_COL)
				.append(", changes.")
				.append(CHANGE_ITEM_ID_COL)
				.append(", changes.")
				.append(CHANGE_AFTER_COL)
				.append(", changes.")
				.append(CHANGE_ITEM_TYPE_COL)
				.append(" ") //$NON-NLS-1$
				.append("FROM") //$NON-NLS-1$
				.append("  ").append(RECENT_ENTRIES_TABLE).append(" recent, ").append(CHANGES_TABLE).append(" changes,") //$NON-NLS-1$ //$NON-NLS-2$
				.append("  (SELECT") //$NON-NLS-1$
				.append("     changes.").append(CHANGE_ITEM_ID_COL).append(" AS itemid,") //$NON-NLS-1$ //$NON-NLS-2$
				.append("     recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(" AS historyid,") //$NON-NLS-1$ //$NON-NLS-2$
				.append("     max(recent.").append(CHANGE_HISTORY_RECENT_POSITION_COL).append(") AS position").append("   FROM") //$NON-NLS-1$ //$NON-NLS-2$
				.append("     ").append(RECENT_ENTRIES_TABLE).append(" recent, ").append(CHANGES_TABLE).append(" changes") //$NON-NLS-1$ //$NON-NLS-2$
				.append("   WHERE").append("     recent.").append(CHE_CHANGE_SET_ITEM_ID_COL).append(" = changes.").append(CHANGE_PARENT_ID_COL).append("     AND recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(" IN ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.toString();

				// Text placed after the IN list: it closes the grouped subquery and adds the outer
				// join conditions.
				String selectStatesQueryAfter = new StringBuilder(
				"   GROUP BY") //$NON-NLS-1$
				.append("     changes.").append(CHANGE_ITEM_ID_COL).append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append("     recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(") ordered ") //$NON-NLS-1$ //$NON-NLS-2$
				.append("WHERE") //$NON-NLS-1$
				.append("  recent.").append(CHE_CHANGE_SET_ITEM_ID_COL).append(" = changes.").append(CHANGE_PARENT_ID_COL).append(" AND") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  ordered.itemid = changes.").append(CHANGE_ITEM_ID_COL).append(" AND") //$NON-NLS-1$ //$NON-NLS-2$
				.append("  ordered.position = recent.").append(CHANGE_HISTORY_RECENT_POSITION_COL).append(" AND") //$NON-NLS-1$ //$NON-NLS-2$
				.append("  ordered.historyid = recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL) //$NON-NLS-1$
				.toString();

				String[] historyUUIDs = new String[histories.length];
				Map<String, Integer> historyOrder = new HashMap<String, Integer>( (int) (histories.length / 0.75));
				// Filled from the end, so if a history appears twice its lowest index is the one
				// kept in historyOrder.
				for (int i = histories.length - 1; i >= 0; i--) {
					historyUUIDs[i] = histories[i].getItemId().getUuidValue();
					historyOrder.put(historyUUIDs[i], new Integer(i));
				}

				ResultSet rs = null;
				try {
					rs = QueryByBlocksFactory.exec(
							conn,
							selectStatesQueryBefore,
							null,
							historyUUIDs,
							selectStatesQueryAfter);

					// Tracks, per item id, the index of the history whose row currently decides
					// that item; it is kept even when the item is dropped as deleted.
					Map<String, Integer> itemIdtoChangeHistoryMap = new HashMap<String, Integer>();
					Map<String, IVersionableHandle> latestStatesMap = new HashMap<String, IVersionableHandle>();

					while (rs.next()) {
						String change_history = rs.getString(1);
						String item_id = rs.getString(2);

						Integer my_order = historyOrder.get(change_history);
						Integer existingHistory = itemIdtoChangeHistoryMap.get(item_id);
						// A row from a history later in the array than the one already recorded is
						// ignored; an equal or earlier index replaces it. Example: histories [H0,
						// H1], item X deleted in H0 and at state S1 in H1. In either row order X
						// ends up absent without includeDeleted, because H0's deletion wins and
						// H1's row is skipped afterwards.
						if (existingHistory != null && existingHistory.intValue() < my_order.intValue())
							continue;

						itemIdtoChangeHistoryMap.put(item_id, my_order);
						String after_state = rs.getString(3);
						// Removing rather than just skipping ensures a state taken from a later
						// history does not survive a deletion in an earlier one.
						if (after_state == null && !includeDeleted) {
							latestStatesMap.remove(item_id);
							continue;
						}

						int type = rs.getInt(4);
						ItemType iType = ItemTypesToDBIDs.INSTANCE.getType(type);
						IVersionableHandle h = (IVersionableHandle)iType.createItemHandle(UUID.valueOf(item_id),
								after_state == null ? null : UUID.valueOf(after_state));
						latestStatesMap.put(item_id, h);
					}
					rs.close();
					rs = null;

					return latestStatesMap.values().toArray(new IVersionableHandle[latestStatesMap.size()]);
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
					throw new InternalRepositoryException(e);
				} finally {
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (SQLException e) {
							logger.error(LogMessageUtil.getSQLEMessage(), e);
						}
					}
				}
	}
	/**
	 * Returns the changes to the given items recorded in one history's recent entries, each with
	 * its merge states, ordered by entry position. With excludeActive, only changes from change
	 * sets whose active column is 0 are kept. Each Change refers to the caller's own handle for
	 * its item.
	 */
	public Change[] retrieveRecentChangesAffecting(Connection conn, ChangeHistoryHandle historyHandle, VersionableHandle[] itemHandles, boolean excludeActive) throws InternalRepositoryException {
		String selectChangesBeforeParamList = 
			"SELECT c."+ CHANGE_ID_COL + " chg_id, c."+ CHANGE_ITEM_ID_COL + "," +
			"       c."+ CHANGE_BEFORE_COL + "," +
			"       c." + CHANGE_AFTER_COL + "," +
			"       ms." + MERGE_STATE_ID_COL + " m_id," +
			"       ms." + MERGE_STATE_STATE_COL + "," +
			"       chr." + CHANGE_HISTORY_RECENT_POSITION_COL + " sort1," +
			"       ms." + MERGE_STATE_POSITION_COL + " sort2" +
			"  FROM " + RECENT_ENTRIES_TABLE + " chr" +
			"       INNER JOIN " + CHANGES_TABLE + " c" +
			"       ON chr." + CHE_CHANGE_SET_ITEM_ID_COL + " = c." + CHANGE_PARENT_ID_COL; //$NON-NLS-1$

		// The inner join to the change set table both filters on the active flag and drops changes
		// whose change set row is missing.
		if (excludeActive) {
			selectChangesBeforeParamList = selectChangesBeforeParamList
					+ "   INNER JOIN " + CHANGE_SET_TABLE + " cs" + "   ON chr." + CHE_CHANGE_SET_ITEM_ID_COL + " = cs." + CHANGE_SET_ITEM_ID_COL
					+ "   AND cs." + ACTIVE_COL + " = 0"; //$NON-NLS-1$
		}				

		// Merge states are outer joined so changes without merges still produce one row, with null
		// merge columns.
		selectChangesBeforeParamList = selectChangesBeforeParamList
			+ "       LEFT OUTER JOIN       " + MERGES_TABLE + " ms" +
			"       ON c." + CHANGE_ID_COL + " = ms." + MERGE_STATE_PARENT_ID_COL +
			" WHERE chr." + CHANGE_HISTORY_RECENT_PARENT_ID_COL + " = ?" +
			"   AND c." + CHANGE_ITEM_ID_COL + " IN "; //$NON-NLS-1$

		// Sorting by entry position and then merge position makes changes come out in history
		// order and each change's merges in list order.
		String selectChangesAfterParamList = " ORDER BY sort1 ASC, sort2 ASC"; //$NON-NLS-1$ 

		String[] rawVersionableItemIds = new String[itemHandles.length];
		for(int i=0; i < itemHandles.length; i++){
			VersionableHandle handle = itemHandles[i];
			rawVersionableItemIds[i] = handle.getItemId().getUuidValue();
		}

		// exec query
		ResultSet rs = null;
		try {
			rs = QueryByBlocksFactory.exec(conn,
					selectChangesBeforeParamList, new String[] {historyHandle.getItemId().getUuidValue()},
					rawVersionableItemIds,
					selectChangesAfterParamList);
			
			// A change with several merge states spans several rows; this map makes the first row
			// build the Change and later rows only add merges to it.
			Map<String, Change> internalIdToChange = new HashMap<String, Change>();
			ArrayList changes = new ArrayList(itemHandles.length);
			Map<String, IVersionableHandle> mapping = new HashMap<String, IVersionableHandle>( (int) (itemHandles.length / 0.75));
			for (IVersionableHandle vh : itemHandles) {
				mapping.put(vh.getItemId().getUuidValue(), vh);
			}

			while (rs.next()) {
				String raw_change_internal_id = rs.getString(1);

				Change change = internalIdToChange.get(raw_change_internal_id);
				if (change == null) {
					String raw_item_uuid = rs.getString(2);
					String raw_before_state = rs.getString(3);
					String raw_after_state = rs.getString(4);

					change = ScmFactory.eINSTANCE.createChange();
					change.setInternalId(UUID.valueOf(raw_change_internal_id));
					change.setItem(lookupVersionableHandle(mapping, raw_item_uuid));
					
					if (raw_before_state != null) {
						change.setBefore(UUID.valueOf(raw_before_state));
					} else {
						change.setBefore(null);
					}
					if (raw_after_state != null) {
						change.setAfter(UUID.valueOf(raw_after_state));
					} else {
						change.setAfter(null);
					}
					changes.add(change);
					internalIdToChange.put(raw_change_internal_id, change);
				}

				// A null merge id means the row came from the outer join alone and the change has
				// no merge state to add.
				String raw_merge_state_internal_id = rs.getString(5);
				if (raw_merge_state_internal_id != null) {
					String raw_merge_state = rs.getString(6);
					MergeState ms = ScmFactory.eINSTANCE.createMergeState();
					ms.setInternalId(UUID.valueOf(raw_merge_state_internal_id));
					if (raw_merge_state == null) {
						ms.setState(null);
					} else {
						ms.setState(UUID.valueOf(raw_merge_state));
					}
					change.getMerges().add(ms);
				}
			}
			rs.close();
			rs = null;

			return (Change[]) changes.toArray(new Change[changes.size()]);
		} catch (SQLException e) {
			logger.error(LogMessageUtil.getSQLEMessage(), e);
			throw new InternalRepositoryException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
	}
	/**
	 * Resolves a uuid read from the database to the handle the caller passed in, so results reuse
	 * the caller's handle objects. An id outside the requested set is logged and raised as an
	 * InternalRepositoryException.
	 */
	private IVersionableHandle lookupVersionableHandle(
			Map<String, IVersionableHandle> mapping, String raw_item_uuid)
			throws InternalRepositoryException {
		IVersionableHandle vh = mapping.get(raw_item_uuid);
		if (vh != null)
			return vh;
		String s = "Fetched an unexpected item_uuid value: " + raw_item_uuid; //$NON-NLS-1$
		InternalRepositoryException ire = new InternalRepositoryException(s);
		logger.error(LogMessageUtil.getIREMessage(), ire);
		throw ire;
	}

	/**
	 * Binds a UUID as its string value, or as SQL NULL typed CHAR when the UUID is null.
	 */
	protected void setUuidParam(PreparedStatement ps, int parm, UUID uuid) throws SQLException {
		if (uuid == null) {
			ps.setNull(parm, Types.CHAR);
		} else {
			ps.setString(parm, uuid.getUuidValue());
		}
	}
}
