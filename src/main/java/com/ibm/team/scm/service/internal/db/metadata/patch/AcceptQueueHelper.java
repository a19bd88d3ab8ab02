/*
 * Keeps an ordered accept queue of change set sources per workspace and component in the
 * ACCEPT_QUEUE table, where each row holds a source id, a source type and an order index. The
 * constructor binds the helper to one transaction connection and builds every SQL statement from
 * schema column names. Reads run through QueryByBlocksFactory. Each write first calls
 * assertWritesAllowed and then hands an AbstractRow to an IRowReceiver. New sources are appended
 * after the current highest order index, and movePendingPorts shifts later rows up to open a gap
 * before it renumbers the moved ones. fetchPendingPorts reads the whole queue in index order and
 * pages it in memory.
 */
package com.ibm.team.scm.service.internal.db.metadata.patch;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class AcceptQueueHelper {
	
    public static final Log logger = LogFactory.getLog(AcceptQueueHelper.class);
    
	private final IComponentMetadataProviderManagerService cmpms;
	private final ScmTransactionContext rtc;
	/**
	 * Taken from the mediator's getTxConnection once at construction and reused by every query and
	 * write, so a helper belongs to the transaction context it was built with.
	 */
	private final Connection connection;
	private final String INSERT_RECORD;
	private final String QUERY_BY_WS_AND_COMP_ID;
	private final String FIND_SPECIFIED_ITEMS;
	private final String MAX_ORDER_INDEX_FOR_WS_AND_COMP;
	private final String DELETE_ALL_FOR_WS_AND_COMP;
	private final String DELETE_SPECIFIC_PORT;
	private final String GET_ORDER_INDEX_FOR_PORT;
	private final String UPDATE_RECORD;
	/**
	 * Shifts every row whose order index is above a target by a gap, leaving free slots right
	 * after the target.
	 */
	private final String MAKE_ROOM_FOR_MOVE;
	/**
	 * A page of queue entries together with the full queue length, so callers can tell how many
	 * entries remain beyond this page.
	 */
	public class PendingPortFetchResult
	{
		long totalSize;
		List<IChangeSetSource> result;
		
		public PendingPortFetchResult(long totalSize, List<IChangeSetSource> result) {
			this.totalSize = totalSize;
			this.result = result;
		}
		
		public long getTotalSize()
		{
			return totalSize;
		}
		
		public List<IChangeSetSource> getSources()
		{
			return result;
		}
	}
	
	public AcceptQueueHelper(ScmTransactionContext rtc) throws InternalRepositoryException
	{
		this.rtc = rtc;
		cmpms = rtc.getServiceCalled().getService(IComponentMetadataProviderManagerService.class);
		RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) rtc.getMediator();
		// The cast assumes the context's mediator is an RdbRepositoryDataMediator; any other type
		// fails here with a ClassCastException.
		connection = mediator.getTxConnection();
		final Schema schema = cmpms.getSchema("com.ibm.team.scm");
		final Table accept_queue = schema.getTable("ACCEPT_QUEUE");
		final String workspaceId = accept_queue.getColumnName("WORKSPACE_ID");
		final String componentId = accept_queue.getColumnName("COMPONENT_ID");
		final String portId = accept_queue.getColumnName("SOURCE_ID");
		final String portType = accept_queue.getColumnName("SOURCE_TYPE");
		final String orderIndex = accept_queue.getColumnName("ORDER_INDEX");
		final String acceptQueueTable = accept_queue.getQualifiedName();  
		final String INSERT_RECORD_TEMPLATE = "INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?)"; 
		INSERT_RECORD = String.format(INSERT_RECORD_TEMPLATE, acceptQueueTable, workspaceId, componentId, portId, portType, orderIndex);
		final String QUERY_BY_WS_AND_COMP_ID_TEMPLATE = "SELECT %s, %s FROM %s WHERE %s = ? AND %s = ? ORDER BY %s";
		QUERY_BY_WS_AND_COMP_ID = String.format(QUERY_BY_WS_AND_COMP_ID_TEMPLATE, portId, portType, acceptQueueTable, workspaceId, componentId, orderIndex);
		final String MAX_ORDER_INDEX_FOR_WS_AND_COMP_TEMPLATE = "SELECT MAX(%s) FROM %s WHERE %s = ? AND %s = ?";
		MAX_ORDER_INDEX_FOR_WS_AND_COMP = String.format(MAX_ORDER_INDEX_FOR_WS_AND_COMP_TEMPLATE, orderIndex, acceptQueueTable, workspaceId, componentId);
		final String DELETE_ALL_FOR_WS_AND_COMP_TEMPLATE = "DELETE FROM %s WHERE %s = ? AND %s = ?";
		DELETE_ALL_FOR_WS_AND_COMP = String.format(DELETE_ALL_FOR_WS_AND_COMP_TEMPLATE, acceptQueueTable, workspaceId, componentId);
		final String DELETE_SPECIFIC_PORT_TEMPLATE = "DELETE FROM %s WHERE %s = ? AND %s = ? AND %s = ?";
		DELETE_SPECIFIC_PORT = String.format(DELETE_SPECIFIC_PORT_TEMPLATE, acceptQueueTable, workspaceId, componentId, portId);
		final String GET_ORDER_INDEX_FOR_PORT_TEMPLATE = "SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?";
		GET_ORDER_INDEX_FOR_PORT = String.format(GET_ORDER_INDEX_FOR_PORT_TEMPLATE, orderIndex, acceptQueueTable, workspaceId, componentId, portId);
		final String UPDATE_RECORD_TEMPLATE = "UPDATE %s SET %s = ? where %s = ? AND %s = ? AND %s = ?";
		UPDATE_RECORD = String.format(UPDATE_RECORD_TEMPLATE, acceptQueueTable, orderIndex, workspaceId, componentId, portId);
		final String MAKE_ROOM_FOR_MOVE_TEMPLATE = "UPDATE %s SET %s = (%s + ?) WHERE %s = ? AND %s = ? AND %s > ?";
		MAKE_ROOM_FOR_MOVE = String.format(MAKE_ROOM_FOR_MOVE_TEMPLATE, acceptQueueTable, orderIndex, orderIndex, workspaceId, componentId, orderIndex);
		// Like SELECT in other handlers, this statement ends in IN and is completed with the port
		// id list passed at execution time.
		final String FIND_SPECIFIED_ITEMS_TEMPLATE = "SELECT %s FROM %s where %s = ? AND %s = ? AND %s IN ";
		FIND_SPECIFIED_ITEMS = String.format(FIND_SPECIFIED_ITEMS_TEMPLATE, portId, acceptQueueTable, workspaceId, componentId, portId);
	}
	
    /**
     * Inserts one queue row. The parameter positions follow the INSERT column order: workspace,
     * component, source id, source type, order index.
     */
    private void addPendingPort(final UUID itemId, final UUID workspaceId, final UUID componentId, final int itemType, final int index) throws TeamRepositoryException {
		rtc.assertWritesAllowed();
		IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		rr.receiveInsert(new AbstractRow((ItemHandle) null) {
            public String getSQL()
            {
                return INSERT_RECORD;
            }
            public void setParameters(PreparedStatement stmt) throws TeamRepositoryException
            {
            	setUUID(stmt, "workspaceId", 1, workspaceId); 
            	setUUID(stmt, "componentId", 2, componentId); 
            	setUUID(stmt, "itemId", 3, itemId); 
            	setInt(stmt, "itemType", 4, itemType);
            	setInt(stmt, "index", 5, index);
            }

            public void validateResult(int result) throws TeamRepositoryException {
                // Any count other than one inserted row aborts with an
                // InternalRepositoryException.
                if (result != 1) {
                    throw new InternalRepositoryException("Expected 1 row to be inserted");
                }
            }
		});
    }
    
    /**
     * New sources are first appended at the end and then moved to sit right after afterSourceId;
     * sources already queued are neither added nor moved. The count returned is only the number
     * actually added.
     */
    public int addPendingPortsAfter(UUID workspaceId, UUID componentId, UUID[] source, UUID afterSourceId, int sourceType) throws TeamRepositoryException {
    	UUID[] idsToMove = addPendingPorts(workspaceId, componentId, source, sourceType);
    	movePendingPorts(workspaceId, componentId, idsToMove, afterSourceId);
    	return idsToMove.length;
    }

	/**
	 * Returns the ids that were newly inserted, in source order. An empty source array, or one
	 * whose ids are all already queued, inserts nothing and returns an empty array.
	 */
	public UUID[] addPendingPorts(UUID workspaceId, UUID componentId, UUID[] source, int itemType) throws TeamRepositoryException {
		if (source.length == 0)
		{
			return new UUID[0];
		}
		// One IN query finds which of the given ids are already queued, so they are skipped
		// instead of being inserted twice.
		Set<UUID> existingRecords = queryForRecords(workspaceId, componentId, source);
		List<UUID> idsToMove = new ArrayList<UUID>(source.length);
		if (existingRecords.size() == source.length)
			return new UUID[0];
		// Indexes are given out consecutively from MAX+1: with a highest index of 4, three new ids
		// get 5, 6 and 7.
		int index = getNextOrderIndex(workspaceId, componentId);
		for(UUID next: source)
		{
			if (!existingRecords.contains(next))
			{
				addPendingPort(next, workspaceId, componentId, itemType, index++);
				idsToMove.add(next);
			}
		}
		return idsToMove.toArray(new UUID[idsToMove.size()]);
	}

	private int getNextOrderIndex(UUID workspaceId, UUID componentId) throws TeamRepositoryException {
		// An empty queue makes MAX return SQL NULL, which getInt reads as 0, so the first entry
		// gets index 1.
		return getIntResult(MAX_ORDER_INDEX_FOR_WS_AND_COMP, new Object[]{workspaceId.getUuidValue(), componentId.getUuidValue()}) + 1;
	}

	/**
	 * Reads the first column of the first row as an int and returns 0 when there is no row.
	 * Argument and SQL errors are logged and rethrown as InternalRepositoryException, while a
	 * failure to close the ResultSet is only logged.
	 */
	private int getIntResult(String sqlStatement, Object[] parms) throws TeamRepositoryException {
	       ResultSet rs = null;
	       int result = 0;
	        try {
	            rs = QueryByBlocksFactory.exec(connection, sqlStatement, parms, null, "");
	            if (rs.next()) {
	                result = rs.getInt(1);
	            }
	        } catch (IllegalArgumentException e) {
	            InternalRepositoryException ire = new InternalRepositoryException(e);
	            logger.error(LogMessageUtil.getIREMessage(), ire);
	            throw ire;
	        } catch (SQLException e) {
	            InternalRepositoryException ire = new InternalRepositoryException(e);
	            logger.error(LogMessageUtil.getIREMessage(), ire);
	            throw ire;
	        } finally {
	            if (rs != null) {
	                // close ResultSet as soon as possible
	                try {
	                    rs.close();
	                    rs = null;
	                } catch (SQLException e) {
	                    logger.error(LogMessageUtil.getSQLEMessage(), e);
	                }
	            }
	        }
	        return result;
	}
	
    /**
     * Returns the subset of portIds that already have a row for this workspace and component; ids
     * with no row are simply absent from the set.
     */
    public Set<UUID> queryForRecords(UUID workspaceId, UUID componentId, UUID[] portIds) throws TeamRepositoryException {
    	Set<UUID> results = new HashSet<UUID>();
        ResultSet rs = null;
        try {
            Object[] parms = new Object[] {
                workspaceId.getUuidValue(), componentId.getUuidValue()
            };
            String[] portIdStrs = new String[portIds.length];
            for(int i = 0; i < portIds.length; i++) {
            	portIdStrs[i] = portIds[i].getUuidValue();
            }
            rs = QueryByBlocksFactory.exec(connection, FIND_SPECIFIED_ITEMS, parms, portIdStrs, "");
            // rs will be closed by FetchRows eventually
            FetchRows fetcher = new FetchRows(rs) {
                protected void processRow() throws SQLException {
                    String raw_port_uuid = getString(1);
                    UUID portId = UUID.valueOf(raw_port_uuid);
                    results.add(portId);
                }
            };
            fetcher.execute();
            // Cleared after execute so the finally block does not close a ResultSet that FetchRows
            // has taken over.
            rs = null;
        } catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            if (rs != null) {
                // close ResultSet as soon as possible
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    	return results;
    }
    
    /**
     * Reads the whole queue for a workspace and component in ascending order index. A row of
     * another type raises IllegalStateException, which the catch here does not handle, so it
     * reaches the caller.
     */
    private List<IChangeSetSource> queryForRecords(UUID workspaceId, UUID componentId) throws TeamRepositoryException {
    	List<IChangeSetSource> results = new ArrayList<IChangeSetSource>();
        ResultSet rs = null;
        try {
            Object[] parms = new Object[] {
                workspaceId.getUuidValue(), componentId.getUuidValue()
            };
            rs = QueryByBlocksFactory.exec(connection, QUERY_BY_WS_AND_COMP_ID, parms, null, "");
            // rs will be closed by FetchRows eventually
            FetchRows fetcher = new FetchRows(rs) {
                protected void processRow() throws SQLException {
                    String raw_port_uuid = getString(1);
                    int type = getInt(2);
                    // only pending change sources (type 1) are expected in the queue
                    if (type != 1)
                    	throw new IllegalStateException(NLS.bind("Invalid pending port type encountered for port id {0}: {1}", raw_port_uuid, Integer.valueOf(type)));
                    UUID portId = UUID.valueOf(raw_port_uuid);
                    ChangeSetSource portSource = ScmDto2Factory.eINSTANCE.createChangeSetSource();
                    portSource.setSourceId(portId);
                    portSource.setSourceType(type);
                    results.add(portSource);
                }
            };
            fetcher.execute();
            rs = null;
        } catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            if (rs != null) {
                // close ResultSet as soon as possible
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    	return results;
    }
    
    public PendingPortFetchResult fetchPendingPorts(UUID workspaceId, UUID componentId, long offset, int pageSize) throws TeamRepositoryException {
    	List<IChangeSetSource> pendingPorts = queryForRecords(workspaceId, componentId);
    	return paginatePendingPorts(offset, pageSize, pendingPorts);
    }

	private PendingPortFetchResult paginatePendingPorts(long offset, int pageSize, List<IChangeSetSource> pendingPorts) {
		// end is clamped to the list size. For example, with 5 entries, offset 3 and pageSize 10,
		// end is 5 and the page holds entries 3 and 4.
		long end = Math.min(pendingPorts.size(), offset + pageSize);
		List<IChangeSetSource> result = new ArrayList<IChangeSetSource>();
		// An offset at or past the end yields an empty page, but totalSize still reports the full
		// queue length.
		if (offset < pendingPorts.size())
		{
			for(long i = offset; i < end; i++)
			{
				result.add(pendingPorts.get((int) i));
			}
		}
		return new PendingPortFetchResult(pendingPorts.size(), result);
	}

	/**
	 * Adds gap to the order index of every row above target. The moved rows are then renumbered
	 * into the freed slots target+1 to target+gap.
	 */
	private void makeRoom(UUID workspaceId, UUID componentId, int target, int gap) throws TeamRepositoryException {
		rtc.assertWritesAllowed();
		IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		rr.receiveUpdate(new AbstractRow((ItemHandle) null) {
            public String getSQL()
            {
                return MAKE_ROOM_FOR_MOVE;
            }
            public void setParameters(PreparedStatement stmt) throws TeamRepositoryException
            {
            	setInt(stmt, "gap", 1, gap); 
            	setUUID(stmt, "workspaceId", 2, workspaceId); 
            	setUUID(stmt, "componentId", 3, componentId);
            	setInt(stmt, "target", 4, target);
            }

            // Any number of shifted rows is accepted, including none when nothing lies after the
            // target.
            public void validateResult(int result) throws TeamRepositoryException {
            }
		});
	}

	/**
	 * Empties the queue for a workspace and component; an already empty queue is not an error
	 * because validateResult accepts any row count.
	 */
	public void deletePendingPorts(UUID workspaceId, UUID componentId) throws TeamRepositoryException {
		rtc.assertWritesAllowed();
		IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		rr.receiveDelete(new AbstractRow((ItemHandle) null) {
            public String getSQL()
            {
                return DELETE_ALL_FOR_WS_AND_COMP;
            }
            public void setParameters(PreparedStatement stmt) throws TeamRepositoryException
            {
            	setUUID(stmt, "workspaceId", 1, workspaceId); 
            	setUUID(stmt, "componentId", 2, componentId);

            }

            public void validateResult(int result) throws TeamRepositoryException {
            }
		}, 0, false);
	}

	private void deletePendingPort(final UUID workspaceId, final UUID componentId, final UUID itemId) throws TeamRepositoryException {
		rtc.assertWritesAllowed();
		IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		rr.receiveDelete(new AbstractRow((ItemHandle) null) {
            public String getSQL()
            {
                return DELETE_SPECIFIC_PORT;
            }
            public void setParameters(PreparedStatement stmt) throws TeamRepositoryException
            {
            	setUUID(stmt, "workspaceId", 1, workspaceId); 
            	setUUID(stmt, "componentId", 2, componentId);
            	setUUID(stmt, "portId", 3, itemId);

            }

            // A missing row raises ItemNotFoundException, so the array form of deletePendingPorts
            // stops at the first unknown id after the earlier deletes have already been issued.
            public void validateResult(int result) throws TeamRepositoryException {
                if (result == 0) {
                    throw new ItemNotFoundException();
                }
                if (result != 1) {
                    throw new InternalRepositoryException("Expected 1 row to be deleted");
                }
            }
		}, 0, false);
	}
	
	/**
	 * Deletes the ids one by one in array order, each with its own single-row check.
	 */
	public void deletePendingPorts(UUID workspaceId, UUID componentId, UUID[] portIds) throws TeamRepositoryException {
		for(int i = 0; i < portIds.length; i++) {
			deletePendingPort(workspaceId, componentId, portIds[i]);
		}
	}

	/**
	 * Places portIds in array order right after afterId. A null afterId, or an afterId with no
	 * row, which getIntResult reads as index 0, puts them at the front. Example: with A=1, B=2,
	 * C=3, D=4 and E=5, moving D and E after A shifts every index above 1 by 2 and then sets D=2
	 * and E=3, giving the order A, D, E, B, C.
	 */
	public void movePendingPorts(UUID workspaceId, UUID componentId, UUID[] portIds, UUID afterId) throws TeamRepositoryException {
		int afterIndex = 0;
		if (afterId != null)
		{
			afterIndex = getIntResult(GET_ORDER_INDEX_FOR_PORT, new Object[]{workspaceId.getUuidValue(), componentId.getUuidValue(), afterId.getUuidValue()});
		} 
			
		// The postfix increment passes the old afterIndex to makeRoom as the target and leaves
		// afterIndex at the first freed slot for the loop below.
		makeRoom(workspaceId, componentId, afterIndex++, portIds.length);
		for(int i = 0; i < portIds.length; i++) {
			// Each port gets the next freed slot. The indexes can end up with gaps, but their
			// relative order is what the ORDER BY uses.
			updatePendingPort(workspaceId, componentId, portIds[i], afterIndex++);
		}
	}

	/**
	 * Sets the order index of one queued port; the update must touch exactly one row, or an
	 * InternalRepositoryException is thrown.
	 */
	private void updatePendingPort(final UUID workspaceId, final UUID componentId, final UUID itemId, final int index) throws TeamRepositoryException {
		rtc.assertWritesAllowed();
		IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		rr.receiveUpdate(new AbstractRow((ItemHandle) null) {
            public String getSQL()
            {
                return UPDATE_RECORD;
            }
            public void setParameters(PreparedStatement stmt) throws TeamRepositoryException
            {
            	setInt(stmt, "index", 1, index); 
            	setUUID(stmt, "workspaceId", 2, workspaceId); 
            	setUUID(stmt, "componentId", 3, componentId);
            	setUUID(stmt, "portId", 4, itemId);

            }

            public void validateResult(int result) throws TeamRepositoryException {
                if (result != 1) {
                    throw new InternalRepositoryException("Expected 1 row to be updated");
                }
            }
		});
    }

}
