/*
 * Runs a sampled consistency check of SCM repository data and gathers every problem found into one
 * IStatus. verify runs four passes in a fixed order: it checks migrated change histories against
 * history graph nodes, then the component entries of non-stream workspaces against graph nodes,
 * historic entries and configurations, then the history of a component subset of the stream with
 * the most component entries, and last the admin service's sanity report. Each pass records
 * repository failures as statuses in one shared list, so a failing pass does not stop the later
 * ones. The percentage argument, counted in tenths, sets how much of each workspace's entries and
 * of the sample stream's components is checked. The item service and metadata provider are looked
 * up lazily and kept in fields.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;
import com.ibm.team.scm.admin.common.ICorruptConfigurationReport;
import com.ibm.team.scm.admin.common.ISCMAdminService;
import com.ibm.team.scm.admin.common.IScmSanityReport;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.config.IConfigurationMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Repository verifier that checks a sample of the SCM data for inconsistencies.
 */
public class ScmVerifierExtensionService extends AbstractScmService implements IRepositoryVerifier {

    /**
     * Shared empty parameter array for queries that bind no arguments, used by getSampleStream.
     */
    private static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    /**
     * Plug-in identifier attached to every status this verifier creates.
     */
    private static final String PLUGIN_ID = "com.ibm.team.scm.service"; //$NON-NLS-1$
    /**
     * Lazily fetched item service; volatile, so a value set by one thread, or cleared by
     * deactivate, is visible to other threads.
     */
    private volatile IRepositoryItemService repoItemService; 
    /**
     * Metadata provider resolved on first use by getMetadataProvider and reused afterwards.
     */
    private ScmVerticalMetadataProvider2 metadataProvider;
    
    @Override
    protected void deactivate()
    {
        super.deactivate();      
        // Clears the cached item service so the next getItemService call looks it up again instead
        // of reusing the one from before deactivation.
        repoItemService = null;
    }
    
    private IRepositoryItemService getItemService()
    {
        // Check-then-set without locking: two threads may both perform the lookup, and the later
        // write wins.
        if (repoItemService == null)
        {
            repoItemService = getService(IRepositoryItemService.class);
        }
        return repoItemService;
    }
    
    private ScmVerticalMetadataProvider2 getMetadataProvider()
    {
        if (metadataProvider != null)
        {
            return metadataProvider;
        }
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // The provider registered for the scm package must be a ScmVerticalMetadataProvider2,
        // otherwise the cast throws ClassCastException; the graph node, historic entry and
        // migration mediators used below all come from it.
        metadataProvider = (ScmVerticalMetadataProvider2)cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        return metadataProvider;

    }
    
    /**
     * Percentage counts tenths: 1 checks about 10% of each sample and 10 checks everything. Values
     * outside 1..10 throw IllegalArgumentException before any check runs.
     */
    public IStatus verify(int percentage) {
        
        if ((percentage < 1)||(percentage > 10))
        {
            throw new IllegalArgumentException();
        }
        
        // Shared sink for every finding; the helper methods append WARNING or ERROR statuses here
        // for repository failures instead of throwing, so later passes still run after an earlier
        // one fails.
        List<IStatus> errors = new ArrayList<IStatus>();
        Log logger = getLog();
        
        if (logger.isDebugEnabled()) {
            logger.debug(MigrationMessages.verifierStart);
        }     
                
                
        //Perform verification on migrated component change history
        validateMigratedChangeHistory(errors);
        
        //Perform verification on component entry graph nodes, historic entries and configurations
        validateAllWorkspaces(logger, percentage, errors);
       
        //Perform history validation on a sample stream
        IWorkspaceHandle stream = getSampleStream(errors);
        // getSampleStream returns null when no stream has component entries or the query fails;
        // the stream history pass is then skipped.
        if (stream != null)
        {
            validateStream(stream, percentage, logger, errors);
        }
                
        ISCMAdminService admin = getService(ISCMAdminService.class);
        if (logger.isDebugEnabled()) {
            logger.debug(MigrationMessages.verifierStartVersionableStates);
        }
        
        try {
            // The sanity report carries three kinds of findings: corrupt versionables,
            // configurations with dangling handles, and corrupt content claims. Each reported item
            // becomes one ERROR status.
            IScmSanityReport scmSanity = admin.getScmSanityReport();
            if (!scmSanity.getCorruptVersionables().isEmpty())
            {
                Iterator<IUnmanagedItemHandle> it = scmSanity.getCorruptVersionables().iterator();
                while (it.hasNext())
                {
                    IUnmanagedItemHandle item = it.next();
                    // Only versionable handles are reported; other unmanaged items in the corrupt
                    // list are passed over without a status.
                    if (item instanceof IVersionableHandle)
                    {
                        IStatus s = new Status(IStatus.ERROR, 
                               PLUGIN_ID,
                               NLS.bind(MigrationMessages.verifierMissingQueryRecord, 
                                        describeItem(item), 
                                        new Object[]{}));
                        errors.add(s);
                    }
                }
            }
            
            if (!scmSanity.getCorruptConfigurations().isEmpty())
            {

                Iterator<ICorruptConfigurationReport> it = scmSanity.getCorruptConfigurations().iterator();
                while (it.hasNext())
                {

                    ICorruptConfigurationReport corrupt = it.next();
                    UUID configId = corrupt.getConfigurationId();
                    // A bare handle is built from the reported configuration UUID only so
                    // describeItem can print its type name and id; nothing is fetched.
                    ConfigurationHandle config = ScmFactory.eINSTANCE.createConfigurationHandle();
                    config.setItemId(configId);


                    // One status per dangling handle, so a configuration with three dangling
                    // handles yields three statuses naming the same configuration.
                    Iterator<IUnmanagedItemHandle> unmanagedIt = corrupt.getDanglingHandles().iterator();
                    while (unmanagedIt.hasNext())
                    {

                        String message = NLS.bind(MigrationMessages.verifierMissingItem,
                                           describeItem(config),
                                           new Object[]{describeItem(unmanagedIt.next())});
                        IStatus s = new Status(IStatus.ERROR,
                                              PLUGIN_ID,
                                              message);
                        errors.add(s);
                    }
                }
            }

            // Content claims arrive as plain strings and are put into the message as they are.
            for (Iterator<String> it = scmSanity.getCorruptContentClaims().iterator(); it.hasNext();)
            {
                String corrupt = it.next();
                IStatus s = new Status(IStatus.ERROR,
                                       PLUGIN_ID,
                                       NLS.bind(MigrationMessages.verifierMissingContentHash, 
                                                corrupt, 
                                                new Object[]{}));
                errors.add(s);
            }
            

        } catch (TeamRepositoryException tre) {
            // A failing sanity report is recorded as a WARNING and also logged; the statuses
            // gathered by earlier passes are kept.
            IStatus s = new Status(IStatus.WARNING, 
                                   PLUGIN_ID,
                                   MigrationMessages.verifierAdminServiceException, 
                                   tre);
            errors.add(s);
            logger.error(MigrationMessages.verifierAdminServiceException, tre);
            
        }
        if (logger.isDebugEnabled()) {
            logger.debug(MigrationMessages.verifierEndVersionableStates);
        }
        
        // With no findings the result is a single OK status. Otherwise a MultiStatus holds every
        // collected status as a child; IStatus.ERROR is passed as its code, and its severity is
        // derived from the children, so a run with only warnings yields a WARNING result.
        if (errors.isEmpty())
        {
            return new Status(IStatus.OK, 
                              PLUGIN_ID, 
                              Messages.getString("ScmVerifierExtensionService.0")); //$NON-NLS-1$
        }
        else
        {
            return new MultiStatus(PLUGIN_ID, 
                                  IStatus.ERROR, 
                                  errors.toArray(new IStatus[errors.size()]),
                                  Messages.getString("ScmVerifierExtensionService.1"), //$NON-NLS-1$
                                  null);
        }
        
    }
    
     
    /**
     * Takes the first count components of the stream in query order, where count = floor(size ×
     * percentage/10). Example: 25 components at percentage 3 gives 25 × 0.3 = 7.5, truncated to 7.
     * There is no minimum of one here, so 5 components at percentage 1 gives 0 and no component
     * history is validated.
     */
    private List<IComponent> getComponentSubset(IWorkspaceHandle stream, int percentage, List<IStatus> errors)
    {
        float percent = percentage/10.0f;
        ArrayList<UUID> components = getComponents(errors, stream.getItemId());
        // null means the component query itself failed and a warning is already recorded; an empty
        // result list still flows through and gives an empty subset.
        if (components == null)
        {
            return Collections.EMPTY_LIST;
        }
        int numberOfComponents = components.size();
        int count = (int) (numberOfComponents * percent);
        
        IComponentHandle[] handles = new IComponentHandle[count];
        for(int i = 0; i < count; i++)
        {
            // Handles are built from the UUIDs alone, so all selected components are fetched in
            // the single fetchItems call below.
            handles[i] = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(components.get(i), null);
        }
        
        IItem[] items;
        try {
            // A failing batch fetch drops the whole subset with one WARNING, and no component
            // history is checked.
            items = getItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
        } catch (TeamRepositoryException tre)
        {
            IStatus s = new Status(IStatus.WARNING, 
                                   PLUGIN_ID, 
                                   MigrationMessages.verifierComponentFetchException, 
                                   tre);
            errors.add(s);
            return Collections.EMPTY_LIST;
        }
        IComponent[] componentsArray = new IComponent[count];
        // Copies the fetched items into an IComponent array so the returned list has the declared
        // element type; the copy throws ArrayStoreException if an item is not an IComponent.
        System.arraycopy(items, 0, componentsArray, 0, count);
        return Arrays.asList(componentsArray);
    }
    
    /**
     * Renders a handle as TypeName[uuid] for messages. It works on bare handles because only the
     * item type and item id are read.
     */
    private String describeItem(IItemHandle item)
    {
        StringBuilder builder = new StringBuilder(item.getItemType().getName());
        builder.append("[");
        builder.append(item.getItemId().getUuidValue());
        builder.append("]");
        return builder.toString();
    }
   
    
    /**
     * Callback that validateWorkspaces applies to each workspace handle; it lets
     * validateAllWorkspaces supply checks that reuse the connection of its enclosing transaction.
     */
    interface IWorkspaceStreamValidator
    {
        void validate(IWorkspaceHandle workspace) throws TeamRepositoryException;
    }    
    
    /**
     * For each workspace, tests a subset of its component entries for a graph node row, a
     * consistent historic entry index and a primary configuration. Repository failures in the walk
     * are recorded as a WARNING.
     */
    private void validateAllWorkspaces(final Log logger, final int percentage, final List<IStatus> errors) 
    {
        final IScmHistoryValidationService validationService = getService(IScmHistoryValidationService.class);
    
        // Built once and shared by every workspace visited in the transaction below; it loads each
        // workspace's component entries.
        final ServerItemProvider serverItemProvider = new ServerItemProvider(this,
                                                                             getScmService(), 
                                                                             getItemService(), 
                                                                             getQueryService(), 
                                                                             getService(IScmQueryService.class),
                                                                             getService(ITransactionService.class),
                                                                             getRequestRepositoryURL(),
                                                                             getAuthenticatedContributor());
        
        try {
            // The outer transaction supplies the JDBC connection that the three entry checks read
            // from; validateWorkspaces starts its own transaction through the transaction service
            // for the workspace query while this one is still running.
            runInTransaction(true, new IRepositoryRunnable()
            {

                public Object run(IRepositoryDataMediator dataSvc) throws TeamRepositoryException
                {
                    
                    // The cast assumes the relational data mediator, which gives access to the
                    // transaction connection and to the per-type mediator services.
                    RdbRepositoryDataMediator dbMediator = (RdbRepositoryDataMediator) dataSvc;
                    final Connection connection = dbMediator.getTxConnection();
                    IWorkspaceStreamValidator wsValidator = new IWorkspaceStreamValidator(){

                        public void validate(IWorkspaceHandle next) throws TeamRepositoryException
                        {
                            // Copied into a new list so the subList below works on a list this
                            // code owns, whatever collection type the provider returns.
                            List<ComponentEntry> entries = new ArrayList<ComponentEntry>(serverItemProvider.fetchComponentEntriesFor(next, new NullProgressMonitor()));
                            if (entries.isEmpty())
                            {
                                // A workspace with no component entries has nothing to sample and
                                // is skipped.
                                return;
                            }
                    
                            //Subset size
                            float percent = percentage /10.0f;
                            // Same truncation as the stream subset, but at least one entry is
                            // checked whenever any exist: 4 entries at percentage 2 gives 0.8,
                            // truncated to 0, then raised to 1; 25 entries at percentage 10 gives
                            // all 25.
                            int count = (int)(entries.size() * percent);
                            if ((count == 0) && (entries.size() > 0))
                            {
                                count = 1;
                            }
                            // subList is a view of the first count entries in provider order; the
                            // three checks below see only this prefix.
                            entries = entries.subList(0, count);
                            
                            // The three checks run in this order, and each catches its own
                            // repository exceptions, so a failure in one still lets the next run.
                            // An exception from fetching the entries themselves leaves validate,
                            // ends the walk over the remaining workspaces and is recorded at the
                            // outer catch.
                            validateComponentEntryGraphNodes(connection, next, entries, errors);
                            validateComponentEntryHistoricIndex(connection, entries, errors);
                            validateComponentEntryConfigurations(dbMediator, entries, errors);
                        }
                    };
        
                    validateWorkspaces( logger, validationService, errors, wsValidator );
                    return null;
                }
            });
        } catch (TeamRepositoryException e) {

            // Any repository failure from the transaction or from the workspace walk becomes one
            // WARNING and is logged; statuses already added for earlier workspaces remain.
            IStatus s = new Status(IStatus.WARNING, PLUGIN_ID, MigrationMessages.verifierWorkspaceException, e);
            errors.add(s);
            logger.error(s.getMessage(), e);
        }
    }
       
    
    /**
     * Builds a list of graph node hashes parallel to entries, fetches them in one call and pairs
     * the results back by index. The loop relies on fetch returning one result per hash in the
     * same order, with null for a hash that has no row; it runs over nodes.size() results.
     */
    private void validateComponentEntryGraphNodes(Connection connection, IWorkspaceHandle workspace, List<ComponentEntry> entries, List<IStatus> errors)
    {
        //Validate that each of the component entries in the stream has a graph node
        List<String> hashes = new ArrayList<String>(entries.size());
        for (ComponentEntry entry : entries)
        {
            hashes.add(entry.getHistoryGraphNode());
        }
        try
        {
            HistoryGraphNodeMediator mediator = getMetadataProvider().getHistoryGraphNodeMediator();
            List<HistoryGraphNode> nodes = null;
            nodes = mediator.fetch(connection, hashes);
            for (int i = 0; i < nodes.size(); i++)
            {
                HistoryGraphNode node = nodes.get(i);
                ComponentEntry entry = entries.get(i);
                // null marks a hash with no stored graph node; the message names the entry's UUID
                // and the missing hash.
                if (node == null)
                {
                    //Missing graph node
                    String hgn = hashes.get(i);
                    String message = NLS.bind(MigrationMessages.verifierMissingCEGraphNode, entry.getItemId().getUuidValue(), new Object[]{hgn});
                    IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, message);
                    errors.add(s);
                }
                // Checked independently of the node, so one entry can produce both a missing node
                // error and a missing change history error.
                if (entry.getChangehistory() == null)
                {
                    //Missing change history id in the CE
                    String message = NLS.bind(MigrationMessages.verifierCEChangeHistoryId,
                            entry.getItemId().getUuidValue(),
                            new Object[]{"NULL"});
                    IStatus s = new Status(IStatus.ERROR,
                                           PLUGIN_ID,
                                           message);
                    errors.add(s);
                }
                    
            }
        } catch (TeamRepositoryException e)
        {
            //Could not physically fetch the graph node table rows
            String message = NLS.bind(MigrationMessages.verifierWorkpsaceGraphNode,
                                      workspace.getItemId().getUuidValue(),
                                      new Object[]{});
            // A fetch failure is reported once for the whole workspace, identified by its UUID,
            // and none of its entries gets an individual node status.
            IStatus s = new Status(IStatus.ERROR, 
                                   PLUGIN_ID, 
                                   message);
            errors.add(s);
        }
    }

    
    /**
     * For each entry with a positive historic entry index, fetches the historic entry for the
     * entry's workspace and component, passing Long.MAX_VALUE as the last argument, and requires
     * the entry's index to be exactly one more than that historic entry's index.
     */
    private void validateComponentEntryHistoricIndex(Connection connection, List<ComponentEntry> entries, List<IStatus> errors)
    {
        //Validate that the historic entry index is consistent for each component entry
        try
        {
            HistoricEntryMediator mediator = getMetadataProvider().getHistoricEntryMediatorMediator();
            for (ComponentEntry entry : entries)
            {
                // Entries whose index is zero or negative are not checked here.
                if (entry.getHistoricEntryIndex() > 0)
                {
                    HistoricEntry historicEntry = mediator.fetchHistoricEntry(connection, 
                                                                              entry.getWorkspace().getItemId(), 
                                                                              entry.getComponent().getItemId(),
                                                                              Long.MAX_VALUE);
                    if (historicEntry == null)
                    {
                        //Missing historic entry
                        String message = NLS.bind(MigrationMessages.verifyHistoricEntry,
                                                  entry.getItemId().getUuidValue(),
                                                  new Object[]{});
                        errors.add(new Status(IStatus.ERROR,
                                              PLUGIN_ID,
                                              message));
                    }
                    else if (entry.getHistoricEntryIndex() != ( historicEntry.getIndex() + 1))
                    {
                        //Wrong historic entry index
                        String message = NLS.bind(MigrationMessages.verifyHistoricEntryIndex,
                                              entry.getItemId().getUuidValue(),
                                              new Object[]{});
                        // Example: a stored historic entry with index 4 matches only an entry
                        // index of 5; an entry index of 4 or 6 produces this error.
                        errors.add(new Status(IStatus.ERROR,
                                              PLUGIN_ID,
                                              message));
                    }
                }
            }
        } catch (TeamRepositoryException e)
        {
            // A fetch failure stops the loop: one ERROR names HistoricEntry as the failing item,
            // and the remaining entries of this workspace go unchecked.
            String message = NLS.bind(MigrationMessages.verifierItemNotFoundException, "HistoricEntry", new Object[]{});
            errors.add(new Status(IStatus.ERROR,
                    PLUGIN_ID,
                    message));
            return;
        } 

    }
    
    /**
     * Looks up a primary configuration for each entry through the configuration mediator and
     * records one ERROR for each entry where none is returned.
     */
    private void validateComponentEntryConfigurations(RdbRepositoryDataMediator dbMediator, List<ComponentEntry> entries, List<IStatus> errors)
    {
        //Consider each of the component entries and ensure there is a configuration present for the history graph node
        try
        {
            // Same transaction connection as the other checks, taken from the mediator again.
            Connection connection = dbMediator.getTxConnection();
            // The mediator service registered for the Configuration type must implement
            // IConfigurationMediatorService for this cast to hold.
            IConfigurationMediatorService mediatorService = (IConfigurationMediatorService) dbMediator.serviceFor(ScmPackage.eINSTANCE.getConfiguration());
            for (ComponentEntry entry : entries)
            {
                // The lookup key is the entry's own item UUID string, which is also the value
                // printed when no configuration is found.
                String hash = entry.getItemId().getUuidValue();
                Configuration config =  mediatorService.selectConfigurationPrimaryForHistoryGraphNode(connection, hash);
                if (config == null)
                {
                    String message = NLS.bind(MigrationMessages.verifyConfiguration,
                            hash,
                            new Object[]{});
                    errors.add(new Status(IStatus.ERROR,
                                          PLUGIN_ID,
                                                    message));
                }
            }
            
        } catch (TeamRepositoryException e)
        {
            // A failure skips the remaining entries of this workspace and is recorded as a single
            // ERROR carrying the exception.
            errors.add(new Status(IStatus.ERROR,
                                  PLUGIN_ID,
                                  MigrationMessages.verifierWorkspaceException,
                                  e));
        }
        
    }

    /**
     * Queries workspace items and hands each workspace handle to wsValidator inside a transaction
     * run through the transaction service. Exceptions thrown by the validator are not caught here
     * and propagate to the caller.
     */
    private void validateWorkspaces(final Log logger, final IScmHistoryValidationService validationService, final List<IStatus> errors, final IWorkspaceStreamValidator wsValidator) throws TeamRepositoryException
    {
      BaseWorkspaceQueryModel.WorkspaceQueryModel root = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;         
      final IItemQuery query = IItemQuery.FACTORY.newInstance(root);
      // The filter compares the stream flag with a boolean argument; the false value bound at
      // execution selects plain workspaces and leaves streams to the sample-stream pass.
      query.filter(root.stream()._eq(query.newBooleanArg()));
      getService(ITransactionService.class).runInTransaction(true, 
                                                                                    new ITransactionRunnable<Object>(){

        public Object run() throws TeamRepositoryException
        {

            IServerQueryService serverQueryService =  getQueryService();
            // The single parameter false fills the boolean argument of the filter.
            IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[]{false});
            try
            {
                int count = 0;
                while (queryResult.hasNext()) {
                    IItemHandle nextHandle = queryResult.nextHandle();
                    // Results are expected to be workspace handles; anything else is recorded as
                    // an ERROR naming its item type, and the walk continues.
                    if (nextHandle instanceof IWorkspaceHandle)
                    {
                        IWorkspaceHandle next = (IWorkspaceHandle) nextHandle;
                        wsValidator.validate(next);

                    }
                    else
                    {
                        String message = NLS.bind(MigrationMessages.verifierNotWorkspaceOrStream, 
                                nextHandle.getItemType().getName(), new Object[]{});
                        IStatus s = new Status(IStatus.ERROR,PLUGIN_ID, message);
                        errors.add(s);
                        logger.error(message);
                    }
                    // count includes non-workspace results, so the debug total is the number of
                    // rows read, not the number validated.
                    count++;                
                }
                logger.debug(NLS.bind(MigrationMessages.verifierValidatedWorkspaces, count, new Object[]{}));
            }
            finally
            {
                // Closes the result even when a validator throws, before the exception leaves the
                // transaction.
                queryResult.close();
            }
            return null;
        }
       });
    }
  
  
  
    
    /**
     * Fetches the full stream, takes its component subset and runs the history validation service
     * on each component; each per-component failure is recorded and the loop moves on.
     */
    private void validateStream(IWorkspaceHandle streamHandle, int percentage, Log logger, List<IStatus> errors) 
    {
        final IScmHistoryValidationService validationService = getService(IScmHistoryValidationService.class);
        Workspace streamItem = null;
        try {
            // The complete item is needed because getWorkspaceName reads its owner and the
            // messages read its name; if the fetch fails only a WARNING is recorded and no
            // component is checked.
            streamItem = (Workspace) getItemService().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        } catch (TeamRepositoryException e) {
            String message = NLS.bind(MigrationMessages.verifierItemNotFoundException, describeItem(streamHandle), new Object[]{});
            IStatus s = new Status(IStatus.WARNING, 
                                   PLUGIN_ID, 
                                   message,
                                   e);
            errors.add(s);
            return;
        }
       

        if (logger.isDebugEnabled()) {
            logger.debug(MigrationMessages.verifierDetermineComponentSubset);
        }
        // The fetched Workspace also serves as the handle for the component query.
        List<IComponent> components = getComponentSubset(streamItem, percentage, errors);

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(MigrationMessages.verifierVerifyingComponents, components.size(), new Object[]{streamItem.getName()}));
        }
        // 1-based position of the component, used only in debug messages.
        int i = 1;
        for(IComponent component : components)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(NLS.bind(MigrationMessages.verifierStartingComponent, i, new Object[]{component.getName()}));
            }
            try
            {
                // A fresh monitor per component wraps a NullProgressMonitor, so no progress is
                // reported.
                IRepositoryProgressMonitor monitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(new NullProgressMonitor());
                // An empty string means the history passed; any text is wrapped into one ERROR
                // status for this component.
                String result =  validationService.validateHistory(streamItem, getWorkspaceName(streamItem), component, monitor);
                if (!result.isEmpty())
                {
                    IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, "Validation failures: " + result);
                    errors.add(s);
                }
            }
            catch (TeamRepositoryException e)
            {
                // Failures from the owner name lookup or from validation of one component become a
                // WARNING, and the next component is still checked.
                String message = NLS.bind(MigrationMessages.verifierHistoryException, component.getName(), new Object[]{streamItem.getName()});
                IStatus s = new Status(IStatus.WARNING, 
                                       PLUGIN_ID, 
                                       message,
                                       e);
                errors.add(s);
                logger.error(message, e);  
            }
            i++;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(MigrationMessages.verifierStreamComplete);
        }
        
    }
    
    /**
     * Finds a sample stream/workspace to test.
     * We choose the stream with the most component entries
     * 
     * @return sample stream/workspace
     */
    private IWorkspaceHandle getSampleStream(List<IStatus> errors) {
        
        // Counts component entries per stream in one grouped query: each row holds a stream UUID
        // and its entry count.
        BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;        
        IDataQuery query = IDataQuery.FACTORY.newInstance(ceqm);
        query.select(ceqm.workspace().itemId(),
                     query.count());
    
        // Only workspaces flagged as streams are counted.
        IPredicate filter = ceqm.workspace().stream()._isTrue();
        query.filter(filter);

        query.groupBy(ceqm.workspace().itemId());

        Object[] params = EMPTY_OBJ_ARRAY;
        
        IDataQueryResult page = null;
        try {
            
            try {
                page = getQueryService().queryData(query, params);
            }
            catch(TeamRepositoryException tre)
            {
                IStatus s = new Status(IStatus.WARNING, 
                        PLUGIN_ID, 
                        MigrationMessages.verifierWorkspaceQueryException, 
                        tre);
                errors.add(s);
                return null;
            }
            // Tracks the running maximum; the biggestStream == null test makes the first row win
            // regardless of its count.
            UUID biggestStream = null;
            long biggestCount = -1;
            while(true)
            {
                try {
                    if (!page.hasNext()) break;
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                            PLUGIN_ID, 
                            MigrationMessages.verifierQueryRowException, 
                            e);
                    errors.add(s);
                }
                try {
                    IDataRow row = page.nextDataRow();
                    UUID wsId = row.getUUID(0);
                    long cnt = row.getLong(1);
    
                    // Strict greater-than keeps the first stream seen on ties. Example: rows
                    // (A,3), (B,7), (C,7) leave B with count 7.
                    if (biggestStream == null || cnt > biggestCount) 
                    {
                        biggestCount = cnt;
                        biggestStream = wsId;
                    }
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                            PLUGIN_ID, 
                            MigrationMessages.verifierQueryRowException, 
                            e);
                    errors.add(s);
                    // A failing row read records a WARNING and ends the scan; the best stream
                    // found so far is still returned.
                    break;
                }
            }
            // With no rows, or a failing first read, no stream is chosen and null is returned.
            if (biggestStream != null) {
                return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(biggestStream,null);
            }
            return null;
        } finally {
            // The result is closed on every path after a successful query; a close failure only
            // adds a WARNING and does not change the returned handle.
            if (page != null) {
                try {
                    page.close();
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                            PLUGIN_ID, 
                            MigrationMessages.verifierQueryCloseException, 
                            e);
                    errors.add(s);
                }
            }
        }
    }
    
    
    /**
     * Call into RDB to get all the components registered in this 
     * stream.
     */
    private ArrayList<UUID> getComponents(List<IStatus> errors, UUID streamId) {

        // Selects the component UUID of each component entry whose workspace matches streamId, in
        // the order the query returns them.
        BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;        
        IDataQuery query = IDataQuery.FACTORY.newInstance(ceqm);
        query.select(ceqm.component().itemId());
        
        query.filter(ceqm.workspace().itemId()._eq(query.newUUIDArg()));

        // streamId fills the single UUID argument of the filter.
        Object[] params = {streamId};
        
        ArrayList<UUID> result = new ArrayList<UUID>();
        IDataQueryResult page = null;
        try {
            try {
                page = getQueryService().queryData(query, params);
            }
            catch(TeamRepositoryException tre)
            {
              IStatus s = new Status(IStatus.WARNING, 
                                     PLUGIN_ID, 
                                     MigrationMessages.verifierComponentQueryException, 
                                     tre);
                errors.add(s);
                // null rather than an empty list tells the caller that the query itself failed.
                return null;
            }            
            while(true)
            {
                try {
                    if (!page.hasNext()) break;
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                                          PLUGIN_ID, 
                                          MigrationMessages.verifierQueryRowException, 
                                          e);
                    errors.add(s);
                    // A failure while checking for more rows stops reading; the components
                    // gathered so far are still returned.
                    break;
                }
                try {
                    IDataRow row = page.nextDataRow();
                    UUID cmpId = row.getUUID(0);
                    result.add(cmpId);
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                                          PLUGIN_ID, 
                                          MigrationMessages.verifierQueryRowException, 
                                          e);
                    errors.add(s);
                    // A failure reading a row also stops reading, keeping the partial list.
                    break;
                }
            }
            
            return result;
        } finally {
            if (page != null) {
                try {
                    page.close();
                } catch (TeamRepositoryException e) {
                    IStatus s = new Status(IStatus.WARNING, 
                                          PLUGIN_ID, 
                                          MigrationMessages.verifierQueryCloseException, 
                                          e);
                    // A close failure only adds a WARNING; the list already chosen for return is
                    // unaffected.
                    errors.add(s);
                }
            }
        }
    }   
    
   /**
    * Resolves a display name from the workspace owner: a contributor's name or a process area's
    * name. An owner of any other handle type raises a TeamRepositoryException wrapping an
    * IllegalStateException that names the owner's class.
    */
   private String getWorkspaceName(IWorkspace workspace) throws TeamRepositoryException
   {
       IAuditableHandle owner = workspace.getOwner();
       IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
       if (owner instanceof IContributorHandle)
       {
           // A missing contributor is not caught here; its exception reaches validateStream, which
           // records it as a WARNING for that component.
           IContributor contributor = (IContributor) itemSvc.fetchItem(owner, IRepositoryItemService.COMPLETE);
           return contributor.getName();
       }
       else if (owner instanceof IProcessAreaHandle)
       {
           try
           {
               IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(owner, IRepositoryItemService.COMPLETE);
               return processArea.getName();
           }
           catch(ItemNotFoundException e)
           {
               // A process area that can no longer be found falls back to a label built from the
               // workspace UUID, so validation still proceeds.
               return "Workspace UUID = " + workspace.getItemId().getUuidValue();
           }
       }
       else
       {
           throw new TeamRepositoryException(
                                new IllegalStateException(NLS.bind(MigrationMessages.verifierUnknownOwnerType, 
                                                                   owner.getClass(), new Object[]{})));
       }
  }    
   
   
   /**
    * Validate the change history that has been migrated
    * 
    * @param errors error values
    */
   private void validateMigratedChangeHistory(final List<IStatus> errors)
   {
       Log logger = getLog();
       if (logger.isDebugEnabled())
       {
           logger.debug(MigrationMessages.verifierVerifyingComponentHistory);
       }
       try
       {
           // The mediator is obtained before the transaction starts; a failure here or in the
           // transaction itself lands in the outer catch as one ERROR.
           final HistoryMigrationMediator mediator = getMetadataProvider().getHistoryMigrationMediator();
           runInTransaction(true, new IRepositoryRunnable() {
               public Object run(IRepositoryDataMediator dataSvc) throws TeamRepositoryException {
                   RdbRepositoryDataMediator dbMediator = (RdbRepositoryDataMediator) dataSvc;
                   Connection connection = dbMediator.getTxConnection();
                   // The iterator reads migration records over the transaction connection; 2048 is
                   // passed to both hasNext and next.
                   Merger.ScmIterator<HistoryMigrationMediator.MigrationInfo> iterator = mediator.getValidationIterator(connection);
                   try
                   {
                       while (iterator.hasNext(2048))
                       {
                           HistoryMigrationMediator.MigrationInfo info = iterator.next(2048);
                           try
                           {
                               // Each record is checked on its own; a repository failure for one
                               // record becomes an ERROR and the loop continues with the next.
                               validateChangeHistory(info, errors, connection);
                           }
                           catch(TeamRepositoryException tre)
                           {
                               errors.add(new Status(IStatus.ERROR, PLUGIN_ID, MigrationMessages.verifierMigratedHistoryException, tre));
                           }
                       }
                   }
                   finally
                   {
                       // Closed even when the loop throws.
                       iterator.close();
                   }
                   return null;
               }
           });
       }
       catch(TeamRepositoryException tre)
       {
           errors.add(new Status(IStatus.ERROR, PLUGIN_ID, MigrationMessages.verifierMigratedHistoryException, tre));
       }
   }
   
   /**
    * Walks the migrated graph nodes of one component alongside its change history pages, from the
    * last entry of the current page backwards into earlier pages, and stops at the first mismatch
    * with one ERROR. Fetches before the inner try can throw to the caller, which records them.
    */
   private void validateChangeHistory(HistoryMigrationMediator.MigrationInfo info, List<IStatus> errors, Connection connection) throws TeamRepositoryException
   {
       Iterator<Map.Entry<UUID, String>> mappingIterator = info.getHistoryMappings();
       
       @SuppressWarnings("unchecked")
       Map.Entry<UUID, String> mapping = mappingIterator.next();
       // Only the first mapping of the record is checked; it gives the change history UUID and the
       // hash of the graph node to start from.
       UUID changeHistoryId = mapping.getKey();
       String nodeHash = mapping.getValue();
       Log log = getLog();
       // The component is fetched only for its name in the debug message.
       IComponent component = (IComponent)getItemService().fetchItem(info.getComponent(), null);
       log.debug(NLS.bind(MigrationMessages.verifierVerifyingComponentHistory, changeHistoryId.getUuidValue(), new Object[]{component.getName()}));
       ChangeHistoryHandle handle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
       handle.setItemId(changeHistoryId);
       ChangeHistory history = (ChangeHistory)getItemService().fetchItem(handle, null);
       // activeCount is how many of the entries met first must match nodes that carry a change set
       // state id.
       int activeCount = history.getActiveCount();
       // listIterator(size) places the cursor after the last element, so previous() yields the
       // last entry first.
       ListIterator<ChangeHistoryEntry> entryIterator = history.getRecentEntries().listIterator(history.getRecentEntries().size());
       
       try
       {          
           HistoryGraphNodeMediator nodeMediator = getMetadataProvider().getHistoryGraphNodeMediator();
           // Graph nodes are read starting from the mapping's node hash, with 2048 again passed to
           // hasNext and next.
           Merger.ScmIterator<HistoryGraphNode> nodeIterator = nodeMediator.getHistoryGraphNodeIterator(connection, nodeHash);
           try
           {
           
               HistoryGraphNode node = null;
               while (nodeIterator.hasNext(2048))
               {
                   node = nodeIterator.next(2048);
                   // When the current page is exhausted, earlier pages are loaded through
                   // getPrevious; a loop rather than an if, so empty pages are skipped.
                   while (!entryIterator.hasPrevious())
                   {
                       // Running out of pages while nodes remain means the history is shorter than
                       // the graph; it is reported as a corrupt change history naming the node.
                       if (history.getPrevious() == null)
                       {
                           String msg = NLS.bind(MigrationMessages.verifierCorruptChangeHistory, 
                                                 history.getItemId().getUuidValue(), 
                                                 new Object[] { node.getHashIdentifier() });
                           errors.add(new Status(IStatus.ERROR, PLUGIN_ID, msg));
                           
                           log.error(msg);
                           return;
                       }
                       history = (ChangeHistory)getItemService().fetchItem(history.getPrevious(), null);
                       entryIterator = history.getRecentEntries().listIterator(history.getRecentEntries().size());
                   }
                   ChangeHistoryEntry entry = entryIterator.previous();
                   
                   // Each node must name the same change set as its entry, and a state id must be
                   // present exactly while activeCount is still positive. Example with activeCount
                   // 2: the first two nodes need a non-null state id, the third onward a null one;
                   // either kind of mismatch produces one error naming the history, change set and
                   // node.
                   if (!node.getChangeSetId().equals(entry.getChangeSet().getItemId()) || ((activeCount > 0) != (node.getChangeSetStateId() != null)))
                   {
                       String msg = NLS.bind(MigrationMessages.verifierCorruptHistoryEntry, 
                                          history.getItemId().getUuidValue(),
                                          new Object[]{entry.getChangeSet().getItemId().getUuidValue(),
                                                       node.getHashIdentifier()});
                       errors.add(new Status(IStatus.ERROR,
                                             PLUGIN_ID,
                                             msg));
                       
                       log.error(msg);
                       return;
                   }
                   
                   if(activeCount>0)
                   {
                       // Decremented only down to zero, so after the first activeCount matches
                       // every later node must lack a state id.
                       activeCount--;
                   }
               }
               // The nodes are exhausted; any entry still left in the current page means the
               // history is longer than the graph.
               if (entryIterator.hasPrevious())
               {
                   ChangeHistoryEntry entry = entryIterator.previous();
                   String msg = NLS.bind(MigrationMessages.verifierCorruptUnexpectedEndOfHistory, 
                                      history.getItemId().getUuidValue(),                                             
                                      new Object[]{entry.getChangeSet().getItemId().getUuidValue()});
                   errors.add(new Status(IStatus.ERROR,
                                         PLUGIN_ID,
                                         msg));
                   
                   log.error(msg);
                   return;
               }
               // Earlier pages must all be empty as well; the loop fetches them one by one until
               // getPrevious is null and reports the first one holding an entry.
               if (history.getPrevious() != null)
               {
                   for(;;)
                   {
                       if (history.getPrevious() == null) return;                         
                       history = (ChangeHistory)getItemService().fetchItem(history.getPrevious(), null);
                       entryIterator = history.getRecentEntries().listIterator(history.getRecentEntries().size());
                       if (entryIterator.hasPrevious())
                       {
                           ChangeHistoryEntry entry = entryIterator.previous();
                           String msg = NLS.bind(MigrationMessages.verifierCorruptUnexpectedEndOfHistory, 
                                              history.getItemId().getUuidValue(),                                             
                                              new Object[]{entry.getChangeSet().getItemId().getUuidValue()});
                           errors.add(new Status(IStatus.ERROR,
                                                 PLUGIN_ID,
                                                 msg));
                           
                           log.error(msg);
                           return;
                       }
                   }
               }
           }
           finally
           {
               // The node iterator is closed on every return and exception path.
               nodeIterator.close();
           }
       }
       catch(TeamRepositoryException tre)
       {
           // Failures after the change history was loaded are recorded here instead of reaching
           // the caller.
           errors.add(new Status(IStatus.ERROR, PLUGIN_ID, MigrationMessages.verifierMigratedHistoryException, tre));
       }
   }   
  
}
