/*
 * Declares the persistence operations a mediator service must provide for configurations and their
 * state selections: writing a configuration's primary row and its selections, reading selections,
 * and cloning, combining and clearing them between configurations. Every method works on a JDBC
 * Connection supplied by the caller and reports failures as InternalRepositoryException, so the
 * caller keeps control of the transaction scope.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;

import java.sql.Connection;
import java.util.List;

/**
 * DO NOT BREAK API!
 *
 */
public interface IConfigurationMediatorService extends IMediatorService {

    void jdbcUpdateConfigurationPrimary(Connection connection, Configuration configuration) throws InternalRepositoryException;

    /**
     * The record id comes before the connection here, the reverse of the other methods. Three
     * separate arrays let additions, bumps and removals for one configuration record arrive in a
     * single call.
     */
    void jdbcUpdateStateSelections(UUID configurationRecordId, Connection connection, StateSelection[] toAdd, StateSelection[] toBump, StateSelection[] toRemove) throws InternalRepositoryException;

    Configuration selectConfigurationPrimary(Connection connection, UUID configurationRecordId) throws InternalRepositoryException;

    /**
     * These selectors identify configurations by UUID strings rather than handles.
     * selectItemStates, selectChildItemStates and selectItemStatesByName add a second filter,
     * given as either a string array or a single name.
     */
    List<StateSelection> selectRootItemStates(Connection connection, String[] gcconfigUUIDStrings) throws InternalRepositoryException;

    List<StateSelection> selectAllItemStates(Connection connection, String[] gcconfigUUIDStrings) throws InternalRepositoryException;

    List<StateSelection> selectItemStates(Connection connection, String[] gcconfigUUIDStrings, String[] stateIdUUIDStrings) throws InternalRepositoryException;

    List<StateSelection> selectChildItemStates(Connection connection, String[] gcconfigUUIDStrings, String[] itemIdUUIDStrings) throws InternalRepositoryException;

    List<StateSelection> selectItemStatesByName(Connection connection, String[] gcconfigUUIDStrings, String itemName) throws InternalRepositoryException;

    int cloneAllStateSelections(Connection connection, ConfigurationHandle srcConfig, ConfigurationHandle destConfig) throws InternalRepositoryException;

    long computeNumSelectionsInCombination(Connection connection, ConfigurationHandle targetHandle, ConfigurationHandle changedHandle) throws InternalRepositoryException;

    /**
     * There are two overloads: this one takes a third handle named intoHandle, while the next
     * takes only a destination handle and a handle to merge. Both return a long.
     */
    long combineConfigurations(Connection connection, ConfigurationHandle targetHandle, ConfigurationHandle changedHandle, ConfigurationHandle intoHandle) throws InternalRepositoryException;

    long combineConfigurations(Connection connection, ConfigurationHandle destination, ConfigurationHandle wsToMerge) throws InternalRepositoryException;

    int clearAllStateSelections(Connection connection, ConfigurationHandle src) throws InternalRepositoryException;

    List<ConfigurationHandle> locateOrphanConfigurations(Connection connection) throws InternalRepositoryException;

}
