/*
 * Declares the data-access operations for configurations and their state selections, each run over
 * a java.sql.Connection that the caller supplies and each able to throw
 * InternalRepositoryException. Reads return Configuration objects or lists of StateSelection.
 * Writes take a Configuration or StateSelection arrays. The clone, combine, count and clear
 * operations work between configurations named by ConfigurationHandle and return a long.
 */
package com.ibm.team.scm.service.internal.db.metadata.config;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.util.List;

public interface IConfigurationMediatorService extends IMediatorService {

	public void jdbcUpdateConfigurationPrimary(Connection connection, Configuration configuration)
	throws InternalRepositoryException;

	/**
	 * Insertions, updates and deletions come in as three separate arrays for one configuration
	 * UUID, so a single call carries all three kinds of change.
	 */
	public void jdbcUpdateStateSelections(final UUID configurationUUID, final Connection connection,
			StateSelection[] insertions, StateSelection[] updates, StateSelection[] deletions)
	throws InternalRepositoryException;

	public Configuration selectConfigurationPrimary(Connection connection, UUID configUUID)
	throws InternalRepositoryException;

	/**
	 * Unlike selectConfigurationPrimary, the key here is a String hash rather than a UUID.
	 */
	public Configuration selectConfigurationPrimaryForHistoryGraphNode(Connection connection, String hash)
	throws InternalRepositoryException;

	/**
	 * The select methods from here on take configuration ids as a String array, so one call can
	 * query several configurations at once.
	 */
	public List<StateSelection> selectRootItemStates(Connection connection, String[] configIds)
	throws InternalRepositoryException;

	public List<StateSelection> selectAllItemStates(Connection connection, String[] configIds)
	throws InternalRepositoryException;

	/**
	 * Item-scoped reads add a second String array of item ids next to the configuration ids.
	 */
	public List<StateSelection> selectItemStates(Connection connection, String[] configIds, final String[] itemIds)
	throws InternalRepositoryException;

	public List<StateSelection> selectChildItemStates(Connection connection, String[] configIds, final String[] itemIds)
	throws InternalRepositoryException;

	/**
	 * Narrows by a single name string instead of by item ids.
	 */
	public List<StateSelection> selectItemStatesByName(Connection connection, String[] configIds, final String name)
	throws InternalRepositoryException;

	public long cloneAllStateSelections(final Connection connection, final ConfigurationHandle sourceConfig,
			final ConfigurationHandle targetConfig)
	throws InternalRepositoryException;

	/**
	 * Like cloneAllStateSelections, but takes baseConfig as well and returns a long count.
	 */
	public long cloneChangedStateSelections(final Connection connection,
			final ConfigurationHandle sourceConfig,
			final ConfigurationHandle baseConfig,
			final ConfigurationHandle targetConfig)
	throws InternalRepositoryException;

	/**
	 * keepLocks is the only boolean switch among the count, clone and combine operations.
	 */
	public long computeNumSelectionsInCombination(final Connection connection,
			final ConfigurationHandle baseConfig, final ConfigurationHandle overridesConfig,
			final boolean keepLocks)
	throws InternalRepositoryException;

	/**
	 * Gives a count that callers can check before calling cloneChangedStateSelections with the
	 * same base and overrides.
	 */
	public long computeNumChangedSelectionsInOverridesForClone(final Connection connection,
			final ConfigurationHandle baseConfig,
			final ConfigurationHandle overridesConfig)
	throws InternalRepositoryException;

	/**
	 * The two combineConfigurations overloads differ only in whether a separate targetConfig is
	 * named.
	 */
	public long combineConfigurations(final Connection connection,
			final ConfigurationHandle baseConfig,
			final ConfigurationHandle overridesConfig, ConfigurationHandle targetConfig)
	throws InternalRepositoryException;

	public long combineConfigurations(final Connection connection,
			final ConfigurationHandle baseConfig,
			final ConfigurationHandle overridesConfig)
	throws InternalRepositoryException;

	public long clearAllStateSelections(final Connection connection,
			final ConfigurationHandle targetConfig)
	throws InternalRepositoryException;

	/**
	 * Takes lists of workspaces and components, an optional-looking owner, item ids and a
	 * maxResults int, and returns an iterator rather than a list.
	 */
	public Merger.ScmIterator<IStreamLockReport> findLocks(
			final Connection connection,
			final List<IWorkspaceHandle> workspaces,
			final List<IComponentHandle> components,
			final IContributorHandle lockOwner,
			final UUID[] versionableItemIds,
			final int maxResults)
	throws InternalRepositoryException;

	/**
	 * Unlike findLocks, this works on one configuration handle and returns a list of selections.
	 */
	public List<StateSelection> selectLockedSelections(
			final Connection connection,
			final ConfigurationHandle target)
	throws InternalRepositoryException;

}
