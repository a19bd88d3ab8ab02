/*
 * Builds a query for the ids of one contributor's suspended items from the model-to-table mapping,
 * and runs it on a given connection. The constructor resolves the table and column names once.
 * querySuspended binds the contributor id and collects the results into a set.
 */
package com.ibm.team.scm.service.internal.db.metadata.suspended;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.internal.ScmPackage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

public class SuspendedQueryHelper {

	/**
	 * Shape: SELECT S.<item id column> FROM <suspended table> S WHERE S.<contributor id column> =
	 * ?; its one parameter is the contributor's UUID string.
	 */
	private String GET_SUSPENDED;

	public SuspendedQueryHelper(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
		
		EClass suspendCls = pkg.getSuspended();
		ItemType suspendType = ItemUtil.itemTypeFor(suspendCls);
		String tableName = mappingService.getTableMapFor(suspendType).getQualifiedName();
		// A one-feature path: the column holding the suspended item's own item id.
		String suspendIdCol = mappingService.getColumnDbNameForPath(suspendType,
				new EStructuralFeature[] { rpkg.getItemHandle_ItemId() });
		
		// A two-step path through the contributor reference to its item id, giving the column that
		// holds the contributor's id.
		String contributorCol = mappingService.getColumnDbNameForPath(suspendType,
				new EStructuralFeature[] { pkg.getSuspended_Contributor(), rpkg.getItemHandle_ItemId() });
		
		String changeSetCol = mappingService.getColumnDbNameForPath(suspendType,
				new EStructuralFeature[] { pkg.getSuspended_ChangeSet(), rpkg.getItemHandle_ItemId()});

		EClass cSetCls = pkg.getChangeSet();
		ItemType changeSet = ItemUtil.itemTypeFor(cSetCls);
		String changeSetTable = mappingService.getTableMapFor(changeSet).getQualifiedName();
		String changeSetId = mappingService.getColumnDbNameForPath(changeSet,
				new EStructuralFeature[] { rpkg.getItemHandle_ItemId() });
		String isModified = mappingService.getColumnDbNameForPath(changeSet, 
				new EStructuralFeature[] { rpkg.getItem_Modified() });
		
		StringBuilder statementBuilder = new StringBuilder();
		statementBuilder.append("SELECT S.").append(suspendIdCol).append(" FROM ").append(tableName)
		.append(" S ");
		
		statementBuilder.append(" WHERE S.").append(contributorCol).append(" = ? ");
		GET_SUSPENDED = statementBuilder.toString();
		
	}

	/**
	 * Queries the DB to find the set of suspended items
	 * for the contributor.
	 * 
	 * @param contributorId  ContributorId to find suspended items for
	 * @param txConnection  Connection to database
	 * @return  Set<UUID> containing item ids of suspended Items
	 * @throws InternalRepositoryException 
	 */
	public Set<UUID> querySuspended(UUID contributorId, Connection txConnection) throws InternalRepositoryException {
		// A set, so repeated rows collapse to one id; no matching rows yield an empty set.
		Set<UUID> result = new HashSet<UUID>();
			PreparedStatement ps = null;
			ResultSet rs = null;
		try {
			ps = txConnection.prepareStatement(GET_SUSPENDED);
			ps.setString(1, contributorId.getUuidValue());
			rs = ps.executeQuery();
			while (rs.next()) {
				// Each row's first column is parsed back into a UUID.
				UUID suspendId = UUID.valueOf(rs.getString(1));
				result.add(suspendId);
			}
			return result;
		} catch (SQLException e) {
			// SQL failures become InternalRepositoryException, as do failures while closing below.
			throw new InternalRepositoryException(e);
		} finally {
			// The result set is closed first, then the statement; an exception thrown from these
			// closes replaces whatever the try block was returning or throwing.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					throw new InternalRepositoryException(e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					throw new InternalRepositoryException(e);
				}
			}
		}
		
	}

}
