/*
 * Reports where a change set can be found and lists a workspace component's folder modification
 * records, both for admin tools. findChangeSet reads the change set's history graph nodes straight
 * from the HISTORY_GRAPH_NODE table over the transaction's JDBC connection. It then follows
 * ancestor links in blocks to collect every successor node, and matches the collected hashes
 * against component entries, suspensions and baselines. The result is a text report built up step
 * by step. getLastModificationRecords runs one query and fetches the full records in batches of
 * 2048; both public methods do their work inside runInTransaction.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.process.common.INamed;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntryHandle;
import com.ibm.team.scm.common.internal.IScmToolsService;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseFolderLastModifiedInWorkspaceEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseSuspendedQueryModel;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tools service for the SCM layer
 * 
 */
public class ToolsService extends AbstractScmService implements IScmToolsService {

	/**
	 * findChangeSet calls this before any other work: it checks the transaction state and then
	 * asserts that the caller holds the "JazzAdmins" permission, which can throw
	 * PermissionDeniedException.
	 */
	private void checkTxnAndPermissions() throws PermissionDeniedException {
		checkValidTransaction(1);
		IPermissionService perms = getService(IPermissionService.class);
		perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
	}

	/**
	 * Adds to result the hash of every history graph node row whose change set column equals cs's
	 * UUID. Table and column names come from the schema metadata, so the SQL uses the database's
	 * own names and the provider's qualified table name.
	 */
	private void findNodesForChangeset(IChangeSetHandle cs, ScmTransactionContext rtc, HashSet<String> result) throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		Schema scm = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table hgnTable = scm.getTable("HISTORY_GRAPH_NODE"); //$NON-NLS-1$
		Column hash = hgnTable.findColumn("HASH"); //$NON-NLS-1$
		Column csId = hgnTable.findColumn("CHANGE_SET"); //$NON-NLS-1$

		// The SQL takes the form SELECT <hash> FROM <table> WHERE <change set> = ?, with the UUID
		// bound as the only parameter.
		String query = new StringBuilder("SELECT ").append(hash.getDbName()).append(" FROM ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(cmpms.getDbProvider().getQualifiedName(hgnTable)).append(" WHERE ").append(csId.getDbName()).append(" = ?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		// Uses the connection of the current transaction. Only the statement and result set are
		// closed here; the connection is left open.
		Connection c = ((IRdbRepositoryDataMediator) rtc.getMediator()).getTxConnection();
		try {
			PreparedStatement ps = c.prepareStatement(query);
			try {
				ps.setString(1, cs.getItemId().getUuidValue());
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						result.add(cmpms.getDbProvider().convertOutputStringData(rs.getString(1)));
					}
					// The result set is closed explicitly and then set to null so the finally
					// block skips a second close. If an exception is thrown first, the finally
					// block closes it and swallows any close error, so the first exception is the
					// one that propagates.
					rs.close();
					rs = null;
				} finally {
					if (rs != null) {
						try { rs.close(); } catch (Throwable e) { }
					}
				}
				ps.close();
				ps = null;
			} finally {
				if (ps != null) {
					try { ps.close(); } catch (Throwable e) { }
				}					
			}
		} catch (SQLException e) {
			// JDBC failures reach callers only as TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
	}

	
	/**
	 * Finds the nodes whose ancestor hash is one of the hashes in toFind. Each hash not yet in
	 * allNodes is added there and also appended to additions. allNodes therefore acts as the
	 * visited set, so a node reached by several paths is queued only once. toFind must hold at
	 * least one hash, because the IN clause is written with one placeholder to begin with.
	 */
	private void findSuccessorNodes(List<String> toFind, HashSet<String> allNodes, List<String> additions, ScmTransactionContext rtc)
			throws TeamRepositoryException
	{
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IDbProvider dbProvider = cmpms.getDbProvider();
		Schema scm = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table hgnTable = scm.getTable("HISTORY_GRAPH_NODE"); //$NON-NLS-1$
		Column hash = hgnTable.findColumn("HASH"); //$NON-NLS-1$
		Column ancestor = hgnTable.findColumn("ANCESTOR_HASH"); //$NON-NLS-1$

		StringBuilder query = new StringBuilder("SELECT ").append(hash.getDbName()).append(" FROM ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(dbProvider.getQualifiedName(hgnTable)).append(" WHERE ").append(ancestor.getDbName()).append(" in (?"); //$NON-NLS-1$ //$NON-NLS-2$
		// This adds size-1 further placeholders; for example, 3 hashes give i = 2 and 1, which
		// produces "in (?, ?, ?)".
		for (int i = toFind.size()-1; i != 0; --i)
			query.append(", ?"); //$NON-NLS-1$
		query.append(")"); //$NON-NLS-1$
		Connection c = ((IRdbRepositoryDataMediator) rtc.getMediator()).getTxConnection();
		try {
			PreparedStatement ps = c.prepareStatement(query.toString());
			try {
				int max = toFind.size();
				// JDBC parameters are 1-based, so hash i binds to position i+1. Each hash goes
				// through the provider's input conversion first.
				for (int i = 0; i != max; ++i)
					ps.setString(i+1, dbProvider.convertInputStringData(toFind.get(i)));
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String nodeHash = dbProvider.convertOutputStringData(rs.getString(1));
						// HashSet.add returns false for a hash already seen, so known nodes are
						// not queued again.
						if (allNodes.add(nodeHash))
							additions.add(nodeHash);
					}
					rs.close();
					rs = null;
				} finally {
					if (rs != null) {
						try { rs.close(); } catch (Throwable e) { }
					}
				}
				ps.close();
				ps = null;
			} finally {
				if (ps != null) {
					try { ps.close(); } catch (Throwable e) { }
				}					
			}
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	
	/**
	 * Returns a multi-line text report for the change set. It starts with a header naming the
	 * component and then lists streams, workspaces, suspending contributors, baselines and the
	 * change set's own history nodes. The permission check runs before the null check and before
	 * the transaction starts.
	 */
	public String findChangeSet(final IChangeSetHandle cs,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkTxnAndPermissions();
		if (cs == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());	
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<String>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				// Collects the report; the header line gives the change set UUID and the
				// component's name and UUID.
				StringBuilder locations = new StringBuilder();
				try {
					rtc.checkCancelled(monitor);
					IChangeSet full = (IChangeSet) rtc.fetchLatest(cs);
					IComponent cmp = (IComponent) rtc.fetchLatest(full.getComponent());
					locations.append(new StringBuilder("ChangeSet ").append(full.getItemId().getUuidValue()).append(" in component ").append(cmp.getName()).append(" (") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
							.append(cmp.getItemId().getUuidValue()).append(")\n").toString()); //$NON-NLS-1$
					IServerQueryService qs = getService(IServerQueryService.class);
					rtc.checkCancelled(monitor);
					HashSet<String> origNodes = new HashSet<String>();
					// origNodes keeps only the nodes tied directly to the change set, for the
					// closing "In history node" lines.
					findNodesForChangeset(cs, rtc, origNodes);
					rtc.checkCancelled(monitor);
					// allNodes starts as the visited set and additions as the work queue, both
					// seeded with the original nodes; the loop below ends once no new successor
					// turns up.
					HashSet<String> allNodes = new HashSet<String>(origNodes);
					ArrayList<String> additions = new ArrayList<String>(origNodes);
					// The provider's block size limits how many hashes go into one IN query, both
					// here and in the baseline queries.
					int blockSize = ((IRdbRepositoryDataMediator) rtc.getMediator()).getProvider().getBlockSize();
					while (!additions.isEmpty()) {
						// Takes the last blockSize hashes out of additions, then queries them;
						// findSuccessorNodes appends the new hashes to additions. For example, with
						// 5 pending and blockSize 2, indices 3 to 4 are taken out and queried.
						List<String> view = additions.subList(Math.max(0, additions.size() - blockSize), additions.size());
						// The block is copied before view.clear() removes it from additions.
						// findSuccessorNodes then appends to additions, which would break a
						// sublist view that was still in use.
						List<String> subList = new ArrayList<String>(view);
						view.clear();
						findSuccessorNodes(subList, allNodes, additions, rtc);
						rtc.checkCancelled(monitor);
					}
					additions = null;
					// Gets the handles of every component entry of the change set's component. It
					// pages through them all, then fetches the entries in chunks of 2048.
					BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
					IItemQuery q = IItemQuery.FACTORY.newInstance(ceqm);
					q.filter(ceqm.component()._eq(q.newItemHandleArg())); 
					rtc.checkCancelled(monitor);
					List<ComponentEntryHandle> entries = new ArrayList<ComponentEntryHandle>();
					IItemQueryResult page = qs.queryItems(q, new Object[] { full.getComponent() });
					try {
						while (page.hasNext()) {
							entries.add((ComponentEntryHandle) page.nextHandle());
						}
					} finally {
						page.close();
					}
					rtc.checkCancelled(monitor);
					Map<UUID, ToFetchInfo> placesFound = new HashMap<UUID, ToFetchInfo>();
					for (int i = 0; i < entries.size(); i += 2048) {
						List<ComponentEntryHandle> subList = entries.subList(i, Math.min(i + 2048, entries.size()));
						List<ComponentEntry> fetched = rtc.fetchLatest(subList);
						for (ComponentEntry e : fetched) {
							// An entry whose history graph node is in allNodes marks its workspace
							// as a location. Keying by workspace UUID keeps one ToFetchInfo per
							// workspace even when several entries match.
							if (allNodes.contains(e.getHistoryGraphNode())) {
								placesFound.put(e.getWorkspace().getItemId(), new ToFetchInfo(e.getWorkspace()));
							}
						}
					}
					// Large collections are set to null once used, so they are not kept alive for
					// the rest of this long-running method.
					entries = null;
					List<String> allNodesList = new ArrayList<String>(allNodes);
					allNodes = null;
					// Selects the UUID of each contributor with a suspended record for the change
					// set. Each UUID becomes a contributor handle with no state id and is added to
					// the same placesFound map.
					BaseSuspendedQueryModel.SuspendedQueryModel sqm = BaseSuspendedQueryModel.SuspendedQueryModel.ROOT;
					IDataQuery d = IDataQuery.FACTORY.newInstance(sqm);
					d.select(sqm.contributor().itemId());
					d.filter(sqm.changeSet()._eq(d.newItemHandleArg()));
					rtc.checkCancelled(monitor);
					IDataQueryResult dataPage = qs.queryData(d, new Object[] { cs });
					try {
						while (dataPage.hasNext()) {
							IDataRow row = dataPage.nextDataRow();
							IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(row.getUUID(0), null);
							placesFound.put(contributor.getItemId(), new ToFetchInfo(contributor));
						}
					} finally {
						dataPage.close();
					}
					rtc.checkCancelled(monitor);
					// infos groups the workspace infos by owner UUID, and owners keeps one handle
					// per owner. ownerNames stores the names of suspending contributors already
					// fetched, so an owner found there needs no second fetch.
					Map<UUID, List<ToFetchInfo>> infos = new HashMap<UUID, List<ToFetchInfo>>();
					Map<UUID, IAuditableHandle> owners = new HashMap<UUID, IAuditableHandle>();
					List<ToFetchInfo> infoList = new ArrayList<ToFetchInfo>(placesFound.values()); 
					placesFound = null;
					Map<UUID, String> ownerNames = new HashMap<UUID, String>();
					for (int i = 0; i < infoList.size(); i += 2048) {
						List<ToFetchInfo> subList = infoList.subList(i, Math.min(i + 2048, infoList.size()));
						List<IItemHandle> toFetch = new ArrayList<IItemHandle>(subList.size());
						for (ToFetchInfo inf: subList) {
							// Each ToFetchInfo holds exactly one of its two handles, so a single
							// fetch list mixes workspaces and contributors.
							if (inf.wsHandle == null)
								toFetch.add(inf.suspUser);
							else
								toFetch.add(inf.wsHandle);
						}
						List<Item> fetched = rtc.fetchLatest(toFetch);
						// Each fetched item is paired with the info at the same index in subList.
						int j = 0;
						for (IItem item: fetched) {
							ToFetchInfo inf = subList.get(j++);
							if (item instanceof IWorkspace) {
								IWorkspace w = (IWorkspace) item;
								IAuditableHandle owner = w.getOwner();
								List<ToFetchInfo> l = infos.get(owner.getItemId());
								if (l == null) {
									l = new ArrayList<ToFetchInfo>();
									infos.put(owner.getItemId(), l);
								}
								l.add(inf);
								owners.put(owner.getItemId(), owner);
								inf.wsName = w.getName();
								inf.isStream = w.isStream();
							} else {
								IContributor suspUser = (IContributor) item;
								// Owner names take the form "<item type name> <name>", the same
								// format used for fetched owners below.
								inf.ownerName = suspUser.getItemType().getName() + ' ' + suspUser.getName();
								ownerNames.put(suspUser.getItemId(), inf.ownerName);
							}
						}
					}
					List<IAuditableHandle> ownersList = new ArrayList<IAuditableHandle>(owners.values());					
					owners = null;
					// Builds batches of up to 2048 owners that still need fetching. Owners whose
					// name is already in ownerNames are resolved at once and do not count toward
					// the batch. The inner loop stops at 2048 fetches or when i reaches the end of
					// the list.
					for (int i = 0, top = ownersList.size(); i < top; ) {
						List<IAuditableHandle> toFetch = new ArrayList<IAuditableHandle>(2048);
						for (int fetchSize = 0; fetchSize < 2048; ) {
							IAuditableHandle owner = ownersList.get(i++);
							// remove is used because each owner UUID appears only once in
							// ownersList, which was built from map values.
							String name = ownerNames.remove(owner.getItemId());
							if (name != null) {
								List<ToFetchInfo> l = infos.remove(owner.getItemId());
								for (ToFetchInfo inf: l)
									inf.ownerName = name;
							} else {
								++fetchSize;
								toFetch.add(owner);
							}
							if (i == top)
								break;
						}
						@SuppressWarnings("unchecked")
						List<Auditable> fetched = rtc.fetchLatest(toFetch);
						for (IAuditable h: fetched) {
							String name;
							// The name comes from INamed, then from IContributor, and otherwise
							// from toString(); it is then prefixed with the item type name.
							if (h instanceof INamed)
								name = ((INamed)h).getName();
							else
								if (h instanceof IContributor)
									name = ((IContributor)h).getName();
								else
									name = h.toString();
							name = h.getItemType().getName() + ' ' + name;
							// Every workspace info under this owner receives the name; removing
							// the group leaves infos holding only owners not yet named.
							List<ToFetchInfo> l = infos.remove(h.getItemId());
							for (ToFetchInfo inf: l)
								inf.ownerName = name;
						}
					}
					infos = null;
					ownersList = null;
					ownerNames = null;
					// Three passes so the report lists all streams first, then plain workspaces,
					// then suspensions, each in infoList order.
					for (ToFetchInfo inf: infoList) {
						if ((inf.wsHandle != null) && inf.isStream) {
							locations.append(new StringBuilder("  Stream ").append(inf.wsName).append(" (").append(inf.ownerName).append(")\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
					}
					for (ToFetchInfo inf: infoList) {
						if ((inf.wsHandle != null) && !inf.isStream) {
							locations.append(new StringBuilder("  Workspace ").append(inf.wsName).append(" (").append(inf.ownerName).append(")\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
					}
					for (ToFetchInfo inf: infoList) {
						if (inf.wsHandle == null) {
							locations.append(new StringBuilder("  Suspended by ").append(inf.ownerName).append('\n').toString()); //$NON-NLS-1$
						}
					}
					infoList = null;
					BaseBaselineQueryModel.BaselineQueryModel bqm = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
					// In blocks of blockSize hashes, selects the name of every baseline whose
					// history graph node is in the block and appends one line for each.
					for (int i = 0; i < allNodesList.size(); i += blockSize) {
						List<String> subList = allNodesList.subList(i, Math.min(allNodesList.size(), i + blockSize));
						d = IDataQuery.FACTORY.newInstance(bqm);
						Object[] params = new Object[subList.size()];
						IStringInputArg[] args = new IStringInputArg[subList.size()];
						Iterator<String> it = subList.iterator();
						// The arrays are filled from the last index backward while the iterator
						// moves forward. args[j] and params[j] still share index j, so each
						// placeholder gets its matching hash; order does not matter inside an IN
						// list.
						for (int j = subList.size()-1; j >= 0; --j) {
							args[j] = d.newStringArg();
							params[j] = it.next();
						}
						d.select(bqm.name());
						d.filter(bqm.historyGraphNode()._in(args));
						rtc.checkCancelled(monitor);
						dataPage = qs.queryData(d, params);
						try {
							while (dataPage.hasNext()) {
								IDataRow row = dataPage.nextDataRow();
								String name = row.getString(0);
								locations.append(new StringBuilder("  Baseline ").append(name).append('\n').toString()); //$NON-NLS-1$
							}
						} finally {
							dataPage.close();
						}
					}
					allNodesList = null;
					// The report ends with the nodes tied directly to the change set.
					for (String chh: origNodes) {
						locations.append(new StringBuilder("  In history node ").append(chh).append('\n').toString()); //$NON-NLS-1$
					}
				} catch (TeamRepositoryException e) {
					// A TeamRepositoryException thrown anywhere in the body is logged rather than
					// propagated, and the report built so far is returned.
					getLog().error(e);
				}
				return locations.toString();
			}
		}, monitor);
	}
	
	/**
	 * Holds one location: a workspace or a suspending contributor, set by the matching constructor
	 * with the other handle left null. The mutable fields are filled in later by findChangeSet.
	 */
	private static class ToFetchInfo {
		public ToFetchInfo(IWorkspaceHandle workspace) {
			super();
			this.wsHandle = workspace;
			this.suspUser = null;
		}

		public ToFetchInfo(IContributorHandle contributor) {
			super();
			this.wsHandle = null;
			this.suspUser = contributor;
		}

		final IWorkspaceHandle wsHandle;
		final IContributorHandle suspUser;
		/**
		 * wsName and isStream are set only for workspace infos; ownerName is set for both kinds.
		 */
		String wsName;
		String ownerName;
		boolean isStream;
	}

	

	/**
	 * Checks the transaction and rejects a null workspace or component. It then queries the
	 * entries matching both, fetches the full records in batches of 2048 and returns them as an
	 * array, which is empty when nothing matches.
	 */
	public FolderLastModifiedInWorkspaceEntry[] getLastModificationRecords(final IWorkspaceHandle ws, final IComponentHandle comp)
			throws TeamRepositoryException {
		checkValidTransaction(1);
		if (ws == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());	
		}
		if (comp == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());	
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<FolderLastModifiedInWorkspaceEntry[]>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				BaseFolderLastModifiedInWorkspaceEntryQueryModel.FolderLastModifiedInWorkspaceEntryQueryModel model = BaseFolderLastModifiedInWorkspaceEntryQueryModel.FolderLastModifiedInWorkspaceEntryQueryModel.ROOT;
				IItemQuery q = IItemQuery.FACTORY.newInstance(model);
				q.filter(
						model.workspace()._eq(q.newItemHandleArg())
						._and(model.component()._eq(q.newItemHandleArg())));
				// The parameter order matches the order in which the filter created its handle
				// arguments: workspace first, then component.
				Object[] parms = { ws, comp };
				IServerQueryService querySvc = getService(IServerQueryService.class);
				ArrayList<FolderLastModifiedInWorkspaceEntry> result = new ArrayList<FolderLastModifiedInWorkspaceEntry>(2048);
				ArrayList<FolderLastModifiedInWorkspaceEntryHandle> nextPage = new ArrayList<FolderLastModifiedInWorkspaceEntryHandle>(2048);
				IItemQueryResult page = querySvc.queryItems(q, parms);
				try {
					// Each pass takes at most one handle, and a fetch happens when the batch
					// reaches 2048 or when the results run out with handles left over. For
					// example, 4100 handles are fetched as 2048, then 2048, then 4.
					for (;;) {
						boolean hasNext = page.hasNext();
						boolean doFetch;
						if (hasNext) {
							nextPage.add((FolderLastModifiedInWorkspaceEntryHandle) page.nextHandle());
							doFetch = (nextPage.size() == 2048);
						} else {
							doFetch = !nextPage.isEmpty();
						}
						if (doFetch) {
							@SuppressWarnings("unchecked")
							List<FolderLastModifiedInWorkspaceEntry> items = rtc.fetchLatest(nextPage);
							result.addAll(items);
							// The batch list is cleared so it can be reused for the next 2048
							// handles.
							nextPage.clear();
						}
						if (!hasNext)
							break;
					}
				} finally {
					// The query result is closed even if a fetch throws.
					page.close();
				}
				return result.toArray(new FolderLastModifiedInWorkspaceEntry[result.size()]);
			}
		}, null);
	}
}
