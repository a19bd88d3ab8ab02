/*
 * Applies a batch of lock requests to versionables in streams: acquiring, transferring, releasing
 * or destroying locks, including subtree forms for folders. run first turns every lock DTO in the
 * parameter into one LockCommand per stream, component and item, merging repeated requests for an
 * item. It also locks the affected component entries and contributor records. It then checks that
 * every target is a stream, fetches each component's configuration, and expands subtree commands
 * into per-item commands. Finally it computes each item's new lock owner, and either finalizes the
 * changes and posts team and user events, or throws one LockOperationFailureException that lists
 * every failed item.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The derived maps below are filled while run executes and are never cleared, so their contents
 * persist for the life of the instance.
 */
public class ApplyItemLocksOperation extends ScmServiceOperation
{

    // Lock commands are kept independent of the lock DTOs so that several operations
    // requested for a single item can be combined into one.
    protected static class LockCommand
    {
        /**
         * The three subtree kinds apply only to folders; convertSubtreesToPrimative turns them
         * into ACQUIRE, RELEASE or DESTROY commands before handleCommand sees them.
         */
        protected enum Type
        {
            ACQUIRE,
            ACQUIRE_SUBTREE,
            RELEASE,
            RELEASE_SUBTREE,
            RELEASE_SUBTREE_AND_DESTROY_SELF,
            DESTROY,
            TRANSFER;
            
            /**
             * Combines two kinds requested for the same item into one kind that covers both, or
             * returns null when they conflict. The table is symmetric, so the order of the two
             * requests does not change the result. For example, RELEASE_SUBTREE merged with
             * DESTROY gives RELEASE_SUBTREE_AND_DESTROY_SELF, whichever of the two came first.
             */
            public Type merge( Type other )
            {
                // addCommand never passes null, but a null result is what it treats as a conflict.
                if( other == null )
                    return null;
                // Identical kinds merge to themselves. This is the only way TRANSFER can merge,
                // since no switch case handles it.
                if( this.equals( other ) )
                    return this;
                switch( this )
                {
                    // A plain acquire is covered by the subtree acquire of the same folder.
                    case ACQUIRE:
                        if( other.equals( ACQUIRE_SUBTREE ) )
                            return other;
                        break;
                    case ACQUIRE_SUBTREE:
                        if( other.equals( ACQUIRE ) )
                            return this;
                        break;
                    // A plain release is absorbed by any wider release, or by a destroy, which
                    // also clears the lock.
                    case RELEASE:
                        if( other.equals( RELEASE_SUBTREE ) || other.equals( RELEASE_SUBTREE_AND_DESTROY_SELF )
                                     || other.equals( DESTROY ) )
                            return other;
                        break;
                    // Releasing the subtree and destroying the item together are expressed by the
                    // combined kind.
                    case RELEASE_SUBTREE:
                        if( other.equals( RELEASE ) )
                            return this;
                        if( other.equals( RELEASE_SUBTREE_AND_DESTROY_SELF ) )
                            return other;
                        if( other.equals( DESTROY ) )
                            return RELEASE_SUBTREE_AND_DESTROY_SELF;
                        break;
                    // The combined kind already covers a plain release, a subtree release and a
                    // destroy.
                    case RELEASE_SUBTREE_AND_DESTROY_SELF:
                        if( other.equals( RELEASE ) || other.equals( RELEASE_SUBTREE ) || other.equals( DESTROY ) )
                            return this;
                        break;
                    // DESTROY plus RELEASE_SUBTREE needs both effects, so it produces the combined
                    // kind. DESTROY plus the combined kind keeps the combined kind.
                    case DESTROY:
                        if( other.equals( RELEASE ) )
                            return this;
                        if( other.equals( RELEASE_SUBTREE ) )
                            return RELEASE_SUBTREE_AND_DESTROY_SELF;
                        if( other.equals( RELEASE_SUBTREE_AND_DESTROY_SELF ) )
                            return other;
                        break;
                    // TRANSFER with any other kind, and any acquire kind with any release or
                    // destroy kind, fall through to null.
                    default:
                        break;
                }
                return null;
            }
        }
        public final IVersionableHandle versionable;
        /**
         * For TRANSFER this is the contributor who receives the lock. The other kinds carry the
         * DTO's contributor, or the logged-in one if the DTO had none, but handleCommand reads
         * this field only for TRANSFER.
         */
        public final IContributorHandle contributor;
        public final Type kind;

        public LockCommand(IVersionableHandle vh, IContributorHandle contrib, Type type)
        {
            this.versionable = vh;
            this.contributor = contrib;
            kind = type;
        }
    }
    
    /**
     * One destroy request per stream, component and contributor DTO. lockAffectedComponentEntries
     * uses it to find who currently holds the items' locks, so that those contributors' records
     * are locked too.
     */
    public static class DestroyCheck
    {
        public final IWorkspaceHandle ws;
        public final IComponentHandle comp;
        /**
         * The list is stored as the DTO supplied it.
         */
        public final List<IVersionableHandle> versionables;
        public DestroyCheck( IWorkspaceHandle ws, IComponentHandle component, List<IVersionableHandle> versionables )
        {
            this.ws = ws;
            this.comp = component;
            this.versionables = versionables;
        }
    }
    
    // input
    private final LockParameter parm;
    
    // derived 
    private final Map<UUID,IWorkspaceHandle> streams = new HashMap<UUID, IWorkspaceHandle>();
    /**
     * Component id to handle for every component named in the request; the read-access check uses
     * these handles.
     */
    private final Map<UUID,IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
    /**
     * Stream handle to the components whose entries must be locked. It is keyed by item id through
     * ItemUtil.itemIdComparator, so different handle objects for the same stream share one entry.
     */
    private TreeMap<IWorkspaceHandle, Collection<IComponentHandle>> toLock;
    /**
     * Stream id to component id to item id to command, so each item holds at most one command per
     * component and stream. Repeated requests are merged in addCommand.
     */
    private final Map<UUID, Map<UUID,Map<UUID,LockCommand>>> commands = new HashMap<UUID, Map<UUID,Map<UUID,LockCommand>>>();
    /**
     * Stream id to component id to configuration, filled by gatherConfigurations. Every pair in
     * commands has an entry by the time later steps run, because gatherConfigurations throws
     * otherwise.
     */
    private final Map<UUID, Map<UUID,ConfigurationHandle>> configurations = new HashMap<UUID, Map<UUID,ConfigurationHandle>>();
    /**
     * Error message to the handles describing the failure: stream, component, versionable and,
     * when known, the contributor holding the lock. Identical messages share one entry.
     */
    private Map<String, IItemHandle[]> errors = new HashMap<String, IItemHandle[]>();
    private final Map<UUID,IContributorHandle> contributors = new HashMap<UUID, IContributorHandle>();
    /**
     * Filled by scanLockDTOs for DESTROY requests and read once in lockAffectedComponentEntries.
     */
    private List<DestroyCheck> destroysToCheck = new ArrayList<DestroyCheck>();
    /**
     * Event descriptions list item paths only when fewer than this many items are involved; at 128
     * or more, the default description is used.
     */
    private static final int THRESHOLD = 128;
    
    /**
     * Only stores its inputs; all work happens in run.
     */
    public ApplyItemLocksOperation(LockParameter parm, ScmTransactionContext rtc)
    {
        super( rtc );
        this.parm = parm;
    }

    /**
     * Set by run so that applyChanges can pass it to FinalizeStateSelectionsOperation.
     */
    private IRepositoryProgressMonitorHandle monitor;
    /**
     * The steps must run in this order. lockAffectedComponentEntries fills commands and streams,
     * which the stream check and gatherConfigurations read, and the conversion and apply steps
     * need the configurations gathered before them.
     */
    @Override
    public Object run( IRepositoryProgressMonitorHandle m ) throws TeamRepositoryException
    {
        this.monitor = m;
        // Builds all commands and takes the database locks before anything is read for
        // modification.
        lockAffectedComponentEntries();
        
        ensureStreamsOnly();
        // Checks for cancellation once the cheap validation is done and before configurations are
        // gathered and entries updated.
        rtc.checkCancelled( m );

        gatherConfigurations();
        
        // Needs configurations, because subtree expansion reads descendants from each component's
        // configuration.
        convertSubtreesToPrimative();
        
        applyChanges();
        
        // Results are written into the transaction context; failures surface as exceptions, never
        // as a return value.
        return null;
    }

    /**
     * Collects, for one component in one stream, the items whose lock state actually changes,
     * grouped by the kind of event to post. Requests that need no change are not added.
     */
    private static class EventCounter
    {
        public List<IVersionableHandle> acquireCount = new ArrayList<IVersionableHandle>();
        public List<IVersionableHandle> releaseCount = new ArrayList<IVersionableHandle>();;
        /**
         * Keyed by the id of the contributor who receives the transferred locks.
         */
        public Map<UUID,List<IVersionableHandle>> transferCounts = new HashMap<UUID,List<IVersionableHandle>>();
        /**
         * Keyed by the id of the contributor whose lock was broken by the destroy.
         */
        public Map<UUID,List<IVersionableHandle>> destroyCounts = new HashMap<UUID,List<IVersionableHandle>>();
    }
    
    
    /**
     * For every stream and component in commands, reads the current state selections of all
     * commanded items in one call. handleCommand then builds modified selections or records
     * errors. A component is finalized and its events created only while no error has been
     * recorded. All components are still checked, so every error is collected before the single
     * exception is thrown. Components finalized before the first error was found have already been
     * added to the transaction.
     */
    private void applyChanges() throws TeamRepositoryException
    {
        // Every acquire, release and transfer is measured against this id: the logged-in
        // contributor is the locker.
        UUID lockerId = rtc.getLoggedInContributorHandle().getItemId();
        
        // For each stream, then each of its components
        for( Map.Entry<UUID,Map<UUID,Map<UUID,LockCommand>>> en : commands.entrySet() )
        {
            UUID streamId = en.getKey();
            Map<UUID,Map<UUID,LockCommand>> byStream = en.getValue();
            // The full stream is needed for its name and owner in messages and events.
            IWorkspace stream = (IWorkspace) rtc.fetchLatest( IWorkspace.ITEM_TYPE.createItemHandle( streamId, null ) );
            
            for( Map.Entry<UUID,Map<UUID,LockCommand>> e : byStream.entrySet() )
            {
                UUID compId = e.getKey();
                IComponent component = (IComponent) rtc.fetchLatest( IComponent.ITEM_TYPE.createItemHandle( compId, null ) );
                
                EventCounter counter = new EventCounter();
                
                // Present for every component here, because gatherConfigurations throws on any
                // component missing from the stream.
                ConfigurationHandle config = getConfiguration(streamId, compId);
                
                Map<UUID,LockCommand> byComponent = e.getValue();
                
                // Filled by handleCommand with the ids of items whose DESTROY command found them
                // locked; passed to FinalizeStateSelectionsOperation.
                Set<UUID> toDestroy = new HashSet<UUID>();
                Collection<IVersionableHandle> items = new ArrayList<IVersionableHandle>();
                for( LockCommand lc : byComponent.values() )
                    items.add( lc.versionable );
                
                // Apply all state modifications at once
                Map<UUID, StateSelection> selections = rtc.retrieveStateSelections( config, items, null, 14 );
                // Sized so that, under HashMap's default 0.75 load factor, the map holds one entry
                // per selection without rehashing; for example, 30 selections give a capacity of
                // 40.
                Map<UUID, ModifiedStateSelection> modifications = new HashMap<UUID, ModifiedStateSelection>( (int) (selections.size() / 0.75 ) );
                // Shared by error messages and event descriptions for this component, so each
                // item's path is looked up at most once.
                Map<UUID,String> pathMap = new HashMap<UUID, String>(); // memory to speed up path lookups
                for( IVersionableHandle vh : items )
                {
                    UUID itemId = vh.getItemId();
                    StateSelection ss = selections.get( itemId );
                    LockCommand lc = byComponent.get( itemId );
                    // Null when the item has no lock; otherwise the id of the contributor holding
                    // it.
                    UUID locked = ss.getLockedBy();
                    
                    handleCommand(lockerId, modifications, ss, vh, lc, locked, toDestroy, counter, stream, (Component) component, config, pathMap );
                    
                }
                
                // Once any item in any component has failed, no further component is finalized,
                // though its commands are still checked for errors.
                if( errors.isEmpty() )
                {
                    FinalizeStateSelectionsOperation fsso = new FinalizeStateSelectionsOperation((Component) component, modifications, config, selections, toDestroy, stream, rtc );
                    IFinalizedStateSelections finalized = fsso.run( monitor );
                    rtc.addConfigurationChanges( config, finalized );
                    // Events are created only after the changes are finalized and added to the
                    // transaction.
                    createEvents( stream, (Component) component, counter, config, pathMap );
                }
            }
        }
        
        // Converts the collected errors into WorkspaceLocks DTOs grouped by stream, then
        // component, then contributor, and attaches them to one exception whose message joins all
        // the error texts.
        if( !errors.isEmpty() )
        {
            StringBuffer buffer = new StringBuffer();
            Map<UUID,WorkspaceLocks> locks = new HashMap<UUID, WorkspaceLocks>();
            for( Map.Entry<String, IItemHandle[]> e : errors.entrySet() )
            {
                String error = e.getKey();
                buffer.append(error);
                IItemHandle[] items = e.getValue();
                // The handle array always holds the stream at index 0, the component at 1 and the
                // versionable at 2, as built in handleCommand.
                IWorkspaceHandle stream = (IWorkspaceHandle) items[0];
                WorkspaceLocks slock = locks.get( stream.getItemId() );
                if( slock == null )
                {
                    slock = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                    slock.setWorkspace( stream );
                    locks.put( stream.getItemId(), slock );
                }
                IComponentHandle comp = (IComponentHandle) items[1];
                ComponentLocks clock = slock.getComponentLock( comp );
                if( clock == null )
                {
                    clock = ScmDtoFactory.eINSTANCE.createComponentLocks();
                    clock.setComponent( comp );
                    slock.getComponentLocks().add( clock );
                }
                IVersionableHandle vh = (IVersionableHandle) items[2];
                // errors for unlocked items carry no contributor
                IContributorHandle contrib = items.length > 3 ? (IContributorHandle) items[3] : null;
                // A transfer of an unlocked item records no contributor, so it is reported under
                // the logged-in contributor.
                if( contrib == null )
                    contrib = rtc.getLoggedInContributor();
                // Reuses the existing entry for the same contributor so that all of that
                // contributor's items are listed together.
                ContributorLocks contributorLock = clock.getContributorLock( contrib );
                if( contributorLock == null )
                {
                    contributorLock = ScmDtoFactory.eINSTANCE.createContributorLocks();
                    contributorLock.setContributor( contrib );
                    clock.getContributorLocks().add( contributorLock );
                }
                contributorLock.getVersionables().add( vh );
            }
            LockOperationFailureException exception = new LockOperationFailureException(buffer.toString());
            WorkspaceLocks[] locksArray = locks.values().toArray( new WorkspaceLocks[locks.size()] );
            // The exception carries both the readable message and the structured list of failed
            // items.
            exception.setData( locksArray ); 
            throw exception;
        }
    }

    /**
     * Posts one team event per kind of change for this component. A single title key is used when
     * the count is one and another otherwise, and the description lists paths only when the count
     * is below THRESHOLD. Destroys and transfers are grouped by contributor; each group gets a
     * team event on the stream and a personal event for the contributor whose lock was broken or
     * who received the locks.
     */
    @SuppressWarnings("restriction")
    private void createEvents(IWorkspace stream, Component component, EventCounter counter, ConfigurationHandle configuration, Map<UUID,String> pathMap ) throws TeamRepositoryException
    {
        IContributor c = rtc.getLoggedInContributor();
        // The stream's owner is used as a process area, both for localized strings and as the
        // event's owner.
        IProcessAreaHandle area = (IProcessAreaHandle) stream.getOwner();
        IRepositoryItemService itemSvc = rtc.repositoryItemService();
        // Used instead of a path list whenever a group reaches THRESHOLD items.
        String defaultDescription = Messages.getProcessAreaString( "ApplyItemLocksOperation.10", area, itemSvc ); //$NON-NLS-1$
        
        // Names are XML-escaped because the descriptions are built as markup with &nbsp;, <br/>
        // and <hr>.
        String contributorName = XMLString.createFromPlainText( c.getName() ).getXMLText();
        String componentName = XMLString.createFromPlainText( component.getName() ).getXMLText();
        String streamName = XMLString.createFromPlainText( stream.getName() ).getXMLText();
        if( counter.acquireCount.size() > 0 )
        {
            String category = "com.ibm.team.scm.eventCategory.stream.lock.acquire"; //$NON-NLS-1$
            String title;
            // Both branches bind the same arguments; only the message key differs between one item
            // and several.
            if( counter.acquireCount.size() == 1 )
            {
                title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.13", area, itemSvc ), //$NON-NLS-1$
                                  new Object[] { contributorName, Integer.valueOf( counter.acquireCount.size() ),
                                                componentName, streamName }, new Object[0] );
            }
            else
            {
                title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.1", area, itemSvc ), //$NON-NLS-1$
                                  new Object[] { contributorName, Integer.valueOf( counter.acquireCount.size() ),
                                                componentName, streamName }, new Object[0] );
            }
            String description = defaultDescription;
            // For example, 127 acquired items give a description listing their paths, while 128
            // give the default description.
            if( counter.acquireCount.size() < THRESHOLD )
                description = createDescription( counter.acquireCount, configuration, pathMap, area, itemSvc );
            // Acquire and release events name no extra contributor.
            createTeamEvent( component, stream, category, title, description, null );
        }
        if( counter.releaseCount.size() > 0 )
        {
            String category = "com.ibm.team.scm.eventCategory.stream.lock.release"; //$NON-NLS-1$
            String title;
            if( counter.releaseCount.size() == 1 )
            {
                title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.14", area, itemSvc ), //$NON-NLS-1$
                                  new Object[] { contributorName, Integer.valueOf( counter.releaseCount.size() ),
                                                componentName, streamName }, new Object[0] );

            }
            else
            {
                title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.2", area, itemSvc ), //$NON-NLS-1$
                                  new Object[] { contributorName, Integer.valueOf( counter.releaseCount.size() ),
                                                componentName, streamName }, new Object[0] );
            }
            String description = defaultDescription;
            if( counter.releaseCount.size() < THRESHOLD )
                description = createDescription( counter.releaseCount, configuration, pathMap, area, itemSvc );
            createTeamEvent( component, stream, category, title, description, null );

        }
        if( counter.destroyCounts.size() > 0 )
        {
            // notify both the team and the former lock owner
            String category = "com.ibm.team.scm.eventCategory.stream.lock.destroy";   //$NON-NLS-1$
            // One pair of events per previous lock owner, each describing only that owner's items.
            for( Map.Entry<UUID,List<IVersionableHandle>> e : counter.destroyCounts.entrySet() )
            {
                UUID ownerId = e.getKey();
                // The key is only an id, so the contributor is fetched to get a name for the
                // title.
                IContributor owner = (IContributor) rtc.fetchLatest( (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle( ownerId, null ) );
                String ownerName = XMLString.createFromPlainText( owner.getName() ).getXMLText();

                String title;
                if( e.getValue().size() == 1 )
                {
                    title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.15", area, itemSvc ), //$NON-NLS-1$
                                      new Object[] { contributorName, Integer.valueOf( e.getValue().size() ),
                                                     ownerName, componentName, streamName }, new Object[0] );

                }
                else
                {
                    title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.3", area, itemSvc ), //$NON-NLS-1$
                                      new Object[] { contributorName, Integer.valueOf( e.getValue().size() ),
                                                     ownerName, componentName, streamName }, new Object[0] );
                }
                String description = defaultDescription;
                if( e.getValue().size() < THRESHOLD )
                    description = createDescription( e.getValue(), configuration, pathMap, area, itemSvc );
                // The team event names the logged-in contributor, who broke the locks.
                createTeamEvent( component, stream, category, title, description, c );

                // The personal event goes to the contributor whose lock was broken, with the same
                // title and description.
                createUserEvent( component, stream, "com.ibm.team.scm.eventCategory.contributor.broken.lock", title, description, owner ); //$NON-NLS-1$
            }
        }
        if( counter.transferCounts.size() > 0 )
        {
            String category = "com.ibm.team.scm.eventCategory.stream.lock.transfer"; //$NON-NLS-1$
            for( Map.Entry<UUID,List<IVersionableHandle>> e : counter.transferCounts.entrySet() )
            {
                // This is the recipient of the transfer, since transferCounts is keyed by the
                // target contributor.
                UUID ownerId = e.getKey();
                IContributorHandle ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle( ownerId, null );
                IContributor owner = (IContributor) rtc.fetchLatest( ownerHandle );
                String ownerName = XMLString.createFromPlainText( owner.getName() ).getXMLText();

                String title;
                if( e.getValue().size() == 1 )
                {
                    title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.16", area, itemSvc ), //$NON-NLS-1$
                                      new Object[] { contributorName, Integer.valueOf( e.getValue().size() ),
                                                     ownerName, componentName, streamName }, new Object[0] );
                }
                else
                {
                    title = NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.4", area, itemSvc ), //$NON-NLS-1$
                                      new Object[] { contributorName, Integer.valueOf( e.getValue().size() ),
                                                     ownerName, componentName, streamName }, new Object[0] );
                }
                String description = defaultDescription;
                if( e.getValue().size() < THRESHOLD )
                    description = createDescription( e.getValue(), configuration, pathMap, area, itemSvc );
                // The team event names the recipient, unlike destroy events, which name the
                // logged-in contributor.
                createTeamEvent( component, stream, category, title, description, ownerHandle );

                // The recipient also gets a personal event about the locks handed over.
                createUserEvent( component, stream, "com.ibm.team.scm.eventCategory.contributor.transfer.lock", title, description, owner ); //$NON-NLS-1$
            }
        }

    }

    /**
     * Builds the markup body of an event. Paths not yet in pathMap are located in one batch and
     * cached, including the unknown marker for items with no ancestor report. Known paths are then
     * listed one per line, and all unknown items are collapsed into one line with their count. For
     * example, three items of which one cannot be located give two path lines and one count line
     * reading 1.
     */
    private String createDescription( List<IVersionableHandle> versionables, ConfigurationHandle configuration,
                                      Map<UUID, String> pathMap, IProcessAreaHandle area, IRepositoryItemService itemSvc ) throws TeamRepositoryException
    {
        StringBuffer buffer = new StringBuffer(  );
        List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>();
        // Only items without a cached path are sent to the batch lookup.
        for( IVersionableHandle vh : versionables )
        {
            String cached = pathMap.get( vh.getItemId() );
            if( cached == null )
                toFetch.add( vh );
        }
        String unknown = Messages.getProcessAreaString( "ApplyItemLocksOperation.9", area, itemSvc ); //$NON-NLS-1$
        if( !toFetch.isEmpty() )
        {
            IVersionableHandle[] array = toFetch.toArray( new IVersionableHandle[toFetch.size()] );
            // The reports are read by index alongside toFetch, so the i-th report belongs to the
            // i-th handle in toFetch.
            AncestorReport[] ancestors = ConfigurationUtils.basicLocateAncestors( configuration, array, rtc );
            for( int i = 0; i < ancestors.length; i++ )
            {
                IVersionableHandle vh = toFetch.get( i );
                AncestorReport ancestor = ancestors[i];
                // A null report means no path could be found, and the item is recorded with the
                // unknown text.
                String value = unknown;
                if( ancestor != null )
                    value = createPath( ancestor );
                // The unknown text is cached as well, which is why the listing loop below compares
                // against it.
                pathMap.put( vh.getItemId(), value );
            }
        }
        // The header comes first, then one line per located item.
        buffer.append( Messages.getProcessAreaString( "ApplyItemLocksOperation.11", area, itemSvc ) ); //$NON-NLS-1$
        int unknownCount = 0;
        for( IVersionableHandle vh : versionables )
        {
            String cached = pathMap.get( vh.getItemId() );
            // Every item in versionables has an entry by now, because uncached items were all
            // filled in above.
            if( cached.equals( unknown ) )
                unknownCount ++;
            else
            {
                buffer.append( "&nbsp;" ); //$NON-NLS-1$
                buffer.append( XMLString.createFromPlainText( cached ).getXMLText() );
                buffer.append( "<br/>" ); //$NON-NLS-1$
            }
        }
        // The count line appears only if at least one item had no path.
        if( unknownCount > 0 )
        {
            buffer.append( "&nbsp;" ); //$NON-NLS-1$
            buffer.append( NLS.bind( Messages.getProcessAreaString( "ApplyItemLocksOperation.12", area, itemSvc ), //$NON-NLS-1$
                                        new Object[] { Integer.valueOf( unknownCount) }, new Object[0] ) );
            buffer.append( "<br/>" ); //$NON-NLS-1$
        }
        // Closes the description with a horizontal rule.
        buffer.append( "<hr>"); //$NON-NLS-1$
        return buffer.toString();
    }

    /**
     * Posts an event on the stream itself. The component id, and the contributor id when one is
     * given, are attached as extension values keyed by item type name.
     */
    private void createTeamEvent(Component component, IWorkspace s, String category, String title, String description, IContributorHandle user) throws TeamRepositoryException
    {
        Map<String,String> extensions = new HashMap<String, String>();
        extensions.put( IComponent.ITEM_TYPE.getName(), component.getItemId().getUuidValue() );
        if( user != null )
            extensions.put( IContributor.ITEM_TYPE.getName(), user.getItemId().getUuidValue() );
        // The trailing l makes the last multiplication long. 182*24*60*60*1000 is 15,724,800,000
        // milliseconds (182 days), which would not fit in an int.
        ScmChangeEventUtils.createChangeEvent( rtc, s, category, title, description, 
                                               (IProcessAreaHandle) s.getOwner(), 182*24*60*60*1000l, null,
                                               extensions );
    }
    
    /**
     * Posts an event addressed to one contributor. The component and stream ids are attached as
     * extensions so that the event can be traced back to where the locks changed.
     */
    private void createUserEvent(Component component, IWorkspace s, String category, String title, String description, IContributor user) throws TeamRepositoryException
    {
        Map<String,String> extensions = new HashMap<String, String>();
        extensions.put( IComponent.ITEM_TYPE.getName(), component.getItemId().getUuidValue() );
        extensions.put( IWorkspace.ITEM_TYPE.getName(), s.getItemId().getUuidValue() );
        // The stream's owner and the same 182-day duration as team events are passed.
        ScmChangeEventUtils.createChangeEvent( rtc, user, category, title, description, 
                                               s.getOwner(), 182*24*60*60*1000l, user,
                                               extensions );
    }
    
    /**
     * Decides one item's new lock state from its command and its current holder. A needed change
     * is recorded as a ModifiedStateSelection in modifications and counted in counter for events.
     * A holder conflict is recorded in errors and the item is left unchanged. A request that
     * already matches the current state does nothing, so it is neither counted nor turned into an
     * event. pathMap is used only to build error messages.
     */
    private void handleCommand(UUID lockerId, Map<UUID, ModifiedStateSelection> modifications, StateSelection ss, IVersionableHandle vh, LockCommand lc, UUID locked, Set<UUID> toDestroy, EventCounter counter, IWorkspace stream, Component component, ConfigurationHandle configuration, Map<UUID,String> pathMap) throws TeamRepositoryException
    {
        UUID itemId = vh.getItemId();
        // Write access is checked for acquires before the current lock holder is considered, so
        // even an item already locked by the caller needs write access.
        if( lc.kind == LockCommand.Type.ACQUIRE )
        {
            // Throws if we don't have write access
            rtc.validateWriteAccess( component, new IVersionableHandle[] { vh }  );
            
            // might already have me as the locker in which case no problem
            if( locked == null )
            {
                // lock it 
                ModifiedStateSelection mss = new ModifiedStateSelection( ss );
                // The new holder is always the logged-in contributor, whatever contributor the DTO
                // named.
                mss.setLockedBy( lockerId );
                modifications.put( itemId, mss );
                // Only new locks are counted; reacquiring one's own lock adds no event.
                counter.acquireCount.add(lc.versionable);
            }
            else if( !locked.equals( lockerId ) )
            {
                // Locked by someone else, make an error and skip it
                IContributor other = (IContributor) rtc.fetchLatest( IContributor.ITEM_TYPE.createItemHandle( locked, null ) );
                String errorMessage = NLS.bind( Messages.getString( "ApplyItemLocksOperation.5" ), //$NON-NLS-1$
                                          new Object[] { stream.getName(), component.getName(),
                                                        getPath( configuration, ss.getItem(), pathMap ), other.getName() }, new Object[0] );
                // Four handles, so the error report lists the item under the contributor who holds
                // it.
                errors.put( errorMessage, new IItemHandle[] { stream, component, ss.getItem(), other }  );                
            }
            // otherwise we are good
        }
        else if( lc.kind == LockCommand.Type.TRANSFER )
        {
            // Only a lock the caller already holds can be transferred, so an unlocked item is an
            // error. Its handle array has no contributor.
            if( locked == null )
            {
                // We only allow transfer of locks NOT to acquire locks
                String errorMessage = NLS.bind( Messages.getString( "ApplyItemLocksOperation.6" ), //$NON-NLS-1$
                                              new Object[] { stream.getName(), component.getName(),
                                                            getPath( configuration, ss.getItem(), pathMap )  }, new Object[0] );
                errors.put( errorMessage, new IItemHandle[] { stream, component, ss.getItem() }  );                
            }
            else if( !locked.equals( lc.contributor.getItemId() ) )
            {
                // The item is held by someone other than the target; the transfer goes ahead only
                // if that someone is the caller.
                if( locked.equals( lockerId ) )
                {                
                    // Transfer it 
                    ModifiedStateSelection mss = new ModifiedStateSelection( ss );
                    // The lock moves from the caller to the target contributor named in the
                    // command.
                    UUID transferToId = lc.contributor.getItemId();
                    mss.setLockedBy( transferToId );
                    modifications.put( itemId, mss );
                    // Transfers are grouped by recipient so that each recipient gets one event.
                    List<IVersionableHandle> tCount = counter.transferCounts.get( transferToId );
                    if( tCount == null )
                    {
                        tCount = new ArrayList<IVersionableHandle>();
                        counter.transferCounts.put( transferToId, tCount );
                    }
                    tCount.add( lc.versionable );
                }
                else
                {
                    // Locked by someone else, make an error and skip it
                    IContributor other = (IContributor) rtc.fetchLatest( IContributor.ITEM_TYPE.createItemHandle( locked, null ) );
                    String errorMessage = NLS.bind( Messages.getString( "ApplyItemLocksOperation.7" ), //$NON-NLS-1$
                                                  new Object[] { stream.getName(), component.getName(),
                                                                getPath( configuration, ss.getItem(), pathMap ), other.getName() }, new Object[0] );
                    errors.put( errorMessage, new IItemHandle[] { stream, component, ss.getItem(), other }  );                
                }
            }
            // otherwise it is already locked by the target contributor
        }
        else if( lc.kind == LockCommand.Type.RELEASE )
        {
            // When releasing the lock, only fail if locked by someone else,
            // not if not locked at all
            if( locked != null )
            {
                // Only the caller's own lock is released. An unlocked item needs nothing, and a
                // lock held by anyone else is an error.
                if( locked.equals( lockerId ) )
                {
                    // unlock it
                    ModifiedStateSelection mss = new ModifiedStateSelection( ss );
                    // A null holder means the item is no longer locked.
                    mss.setLockedBy( null );
                    modifications.put( itemId, mss );
                    counter.releaseCount.add(lc.versionable);
                }
                else
                {
                    // locked by someone else, make an error and skip it
                    IContributor other = (IContributor) rtc.fetchLatest( IContributor.ITEM_TYPE.createItemHandle( locked, null ) );
                    String errorMessage = NLS.bind( Messages.getString( "ApplyItemLocksOperation.8" ), //$NON-NLS-1$
                                          new Object[] { stream.getName(), component.getName(),
                                                        getPath( configuration, ss.getItem(), pathMap ), other.getName() }, new Object[0] );
                    errors.put( errorMessage, new IItemHandle[] { stream, component, ss.getItem(), other }  );
                }
            }
        }
        else if( lc.kind == LockCommand.Type.DESTROY )
        {
            // An unlocked item needs no destroy: it is neither modified nor added to toDestroy. A
            // locked item is destroyed whoever holds it, once write access is confirmed.
            if( locked != null )
            {
                // Throws if we don't have write access
                rtc.validateWriteAccess( component, new IVersionableHandle[] { vh }  );

                // unlock it
                ModifiedStateSelection mss = new ModifiedStateSelection( ss );
                mss.setLockedBy( null );
                modifications.put( itemId, mss );
                // FinalizeStateSelectionsOperation receives this set along with the modifications.
                toDestroy.add( itemId );
                
                // events
                List<IVersionableHandle> destCnt = counter.destroyCounts.get( locked );
                // Destroys are grouped by the contributor who held the lock, so that each one gets
                // an event about their own items.
                if( destCnt == null )
                {
                    destCnt = new ArrayList<IVersionableHandle>();
                    counter.destroyCounts.put( locked, destCnt );
                }
                destCnt.add( lc.versionable );
                counter.destroyCounts.put( locked, destCnt );
            }
        }
        else
            throw new TeamRepositoryException( new IllegalStateException( "Unknown lock type : " + lc.kind ) ); //$NON-NLS-1$
    }

    /**
     * Returns an item's path for an error message, using the shared cache first. A path that is
     * found is cached. When no ancestor report exists, the unknown message is returned without
     * being cached.
     */
    private String getPath(ConfigurationHandle configuration, IVersionableHandle item, Map<UUID,String> pathMap) throws TeamRepositoryException
    {
        UUID itemId = item.getItemId();
        String cached = pathMap.get( itemId );
        if( cached != null )
            return cached;
        // Looks up a single item; createDescription batches its lookups instead.
        AncestorReport ancestor = ConfigurationUtils.basicLocateAncestors( configuration, new IVersionableHandle[] { item }, rtc)[0];
        if( ancestor == null )
            return Messages.getString( "ApplyItemLocksOperation.9" ); //$NON-NLS-1$
        String result = createPath( ancestor );
        pathMap.put( itemId, result );
        return result;
    }

    /**
     * Joins the names in the ancestor report into a slash-separated path, skipping the pair at
     * index 0. For example, pairs named A, src and Main.java give /src/Main.java, and a report
     * with one pair gives an empty string.
     */
    private String createPath( AncestorReport ancestor )
    {
        StringBuffer buff = new StringBuffer();
        for( int i = 1; i < ancestor.getPairs().size(); i++)
        {
            INameItemPair pair = (INameItemPair) ancestor.getPairs().get( i );
            buff.append( "/" ); //$NON-NLS-1$
            buff.append( pair.getName() );
        }
        return buff.toString();
    }

    /**
     * Expands the subtree commands into plain commands for each descendant, failing
     * if a descendant already has a conflicting command.
     * @throws TeamRepositoryException
     */
    private void convertSubtreesToPrimative() throws TeamRepositoryException
    {
        // Subtree commands are collected in a first pass and expanded afterwards, because the
        // expansion puts new entries into byComponent, which cannot change while its values are
        // being iterated.
        for( Map.Entry<UUID,Map<UUID,Map<UUID,LockCommand>>> en : commands.entrySet() )
        {
            UUID streamId = en.getKey();
            Map<UUID,Map<UUID,LockCommand>> byStream = en.getValue();
            for( Map.Entry<UUID, Map<UUID,LockCommand>> e : byStream.entrySet() )
            {
                UUID compId = e.getKey();
                List<FolderHandle> foldersToAcquire = new ArrayList<FolderHandle>();
                List<FolderHandle> foldersToRelease = new ArrayList<FolderHandle>();
                Map<UUID,LockCommand> byComponent = e.getValue();
                // go through the locks that are subtree and extract them
                for( LockCommand cmd : byComponent.values() )
                {
                    if( cmd.kind.equals( LockCommand.Type.ACQUIRE_SUBTREE ))
                    {
                        if( !cmd.versionable.getItemType().equals( IFolder.ITEM_TYPE ) )
                            throw new TeamRepositoryException( new IllegalArgumentException( "Expected folder for subtree command" ) ); //$NON-NLS-1$
                        foldersToAcquire.add( (FolderHandle) cmd.versionable );
                    }
                    else if( cmd.kind.equals( LockCommand.Type.RELEASE_SUBTREE ) || cmd.kind.equals( LockCommand.Type.RELEASE_SUBTREE_AND_DESTROY_SELF ) )
                    {
                        // Subtree commands are only meaningful for folders; any other item type
                        // rejects the whole request.
                        if( !cmd.versionable.getItemType().equals( IFolder.ITEM_TYPE ) )
                            throw new TeamRepositoryException( new IllegalArgumentException( "Expected folder for subtree command" ) ); //$NON-NLS-1$
                        foldersToRelease.add( (FolderHandle) cmd.versionable );
                    }
                }
                // remove them from the byComponent list
                if( !foldersToAcquire.isEmpty() )
                {
                    // Acquire subtree commands are removed before expansion, so a folder inside
                    // another acquired subtree does not conflict with the ACQUIRE that the
                    // expansion puts in its place.
                    byComponent.keySet().removeAll( ConfigUtil.getItemIds( foldersToAcquire ) );

                    // find all descendants and add them as acquire or fail if one is already in the map
                    ConfigurationHandle configuration = getConfiguration(streamId, compId);
                    // Fetches state selections for the requested folders and everything beneath
                    // them in the component's configuration.
                    Map<UUID, StateSelection> selections = rtc.retrieveStateSelectionsForItemsAndDescendants( configuration, (Collection) foldersToAcquire );
                    for( StateSelection ss : selections.values() )
                    {
                        // Expanded commands use the logged-in contributor, since acquiring always
                        // locks for the caller.
                        LockCommand previous = byComponent.put( ss.getItem().getItemId(), new LockCommand( ss.getItem(),
                                                                       rtc.getLoggedInContributorHandle(), LockCommand.Type.ACQUIRE ));
                        if( previous != null )
                        {
                            // An existing plain ACQUIRE is already the same request. Any release,
                            // destroy or transfer on a descendant fails the whole operation.
                            if( previous.kind.equals( LockCommand.Type.ACQUIRE ))
                                continue;
                            throw new TeamRepositoryException( new IllegalArgumentException( "Descendant in acquire subtree has conflicting lock operation " + forItem( ss.getItem() )  ) ); //$NON-NLS-1$
                        }
                    }
                }
                if( !foldersToRelease.isEmpty() )
                {
                    // find all descendants and add them as release or fail if one has a conflicting command
                    ConfigurationHandle configuration = getConfiguration(streamId, compId);
                    // Release subtree commands are not removed first. So when the returned
                    // selections include a requested folder, the put below finds that folder's own
                    // subtree command as previous.
                    Map<UUID, StateSelection> selections = rtc.retrieveStateSelectionsForItemsAndDescendants( configuration, (Collection) foldersToRelease );
                    for( StateSelection ss : selections.values() )
                    {
                        // RELEASE is put first for every returned item; the branches below may
                        // replace it.
                        LockCommand previous = byComponent.put( ss.getItem().getItemId(), new LockCommand( ss.getItem(),
                                                                      rtc.getLoggedInContributorHandle(), LockCommand.Type.RELEASE ));
                        if( previous != null )
                        {
                            // A destroy request, or a folder's own
                            // RELEASE_SUBTREE_AND_DESTROY_SELF command, becomes DESTROY.
                            // handleCommand's DESTROY both clears the lock and destroys, so the
                            // release is still covered.
                            if( previous.kind.equals( LockCommand.Type.RELEASE_SUBTREE_AND_DESTROY_SELF )
                                         || previous.kind.equals( LockCommand.Type.DESTROY ))
                            {
                                byComponent.put( ss.getItem().getItemId(), new LockCommand( ss.getItem(),
                                                    rtc.getLoggedInContributorHandle(), LockCommand.Type.DESTROY ));                                
                                continue;
                            }
                            // Existing release requests are already covered by the RELEASE just
                            // put.
                            if( previous.kind.equals( LockCommand.Type.RELEASE )
                                          || previous.kind.equals( LockCommand.Type.RELEASE_SUBTREE ))
                                continue;
                            // ACQUIRE or TRANSFER on a descendant of a released folder cannot be
                            // combined with a release.
                            throw new TeamRepositoryException( new IllegalArgumentException( "Descendant in release subtree has conflicting lock operation " + forItem( ss.getItem() )  ) ); //$NON-NLS-1$
                        }
                    }                    
                }
            }
        }        
    }

    /**
     * Expects gatherConfigurations to have filled both levels for this pair; otherwise the lookup
     * hits a missing inner map.
     */
    private ConfigurationHandle getConfiguration(UUID streamId, UUID compId)
    {
        return configurations.get( streamId ).get( compId );
    }

    /**
     * Builds the item part of the error messages for duplicate and conflicting commands, using the
     * item type and id.
     */
    private String forItem(IVersionableHandle item)
    {
        return "for item " + item.getItemType() + " id=" + item.getItemId().getUuidValue();    //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * For each stream, finds the component entries of the components that have commands. Each
     * entry is taken as a working copy for a lock update and its lock state advanced, and its
     * configuration is recorded in configurations. If any requested component has no entry in the
     * stream, it throws ComponentNotInWorkspaceException naming the stream and one such component.
     */
    private void gatherConfigurations() throws TeamRepositoryException
    {
        for( Map.Entry<UUID, Map<UUID,Map<UUID,LockCommand>>> en : commands.entrySet() )
        {
            UUID streamId = en.getKey();
            IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle( streamId, null );
            UUID wsId = ws.getItemId();
            // A copy, so that the removals below do not touch the commands map.
            Set<UUID> componentIds = new HashSet<UUID>( en.getValue().keySet() );
            List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>( componentIds.size() );
            for( UUID componentId : componentIds )
            {
                componentHandles.add( (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle( componentId, null ) );
            }
            // Fetches the entries for all of this stream's components in one call.
            Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(ws, componentHandles, rtc);
            for( ComponentEntry ce : entries )
            {
                // Taking a working copy with UPDATE_LOCKS makes the entry part of this
                // transaction's changes.
                ComponentEntry entry = rtc.getWorkingCopy( ce, HistoricEntry.OperationKind.UPDATE_LOCKS );
                // Replaces the entry's lock state with the next time value from
                // ScmTransactionContext, so the entry itself changes whenever locks in its
                // component change.
                entry.setLockState( ScmTransactionContext.getNextTime( entry.getLockState() ) );
                
                ConfigurationHandle config = rtc.getConfigForComponentEntry( entry );
                Map<UUID,ConfigurationHandle> byComponent = configurations.get( wsId );
                if( byComponent == null )
                {
                    byComponent = new HashMap<UUID, ConfigurationHandle>();
                    configurations.put( wsId, byComponent );
                }
                UUID compId = entry.getComponent().getItemId();
                byComponent.put( compId, config );
                // Anything still left after the loop was requested but not found in the stream.
                componentIds.remove( compId );
            }
            if( !componentIds.isEmpty() )
            {
            	// Only the first missing component is reported, even when several are missing.
            	UUID left = componentIds.iterator().next();
            	IComponent comp = (IComponent) rtc.fetchLatest( IComponent.ITEM_TYPE.createItemHandle( left, null ) );
            	IWorkspace stream = (IWorkspace) rtc.fetchLatest( ws );
                throw new ComponentNotInWorkspaceException( NLS.bind(Messages.getString("ApplyItemLocksOperation.0"), //$NON-NLS-1$
                                                                     new Object[] { stream.getName(), comp.getName() }, new Object[0])	 );
            }
        }
    }

    /**
     * Fetches every requested workspace in batches of at most 2048 handles and rejects the whole
     * request if any is not a stream. For example, 5000 handles are fetched as items 0 to 2047,
     * 2048 to 4095 and 4096 to 4999.
     */
    private void ensureStreamsOnly() throws TeamRepositoryException
    {
        List<IWorkspaceHandle> ws = new ArrayList<IWorkspaceHandle>(streams.values());
        int left = ws.size();
        int i = 0;
        while( left > 0 )
        {
            // i counts batches, so from is the start index of the current batch.
            int from = i * 2048;
            int size = Math.min( 2048, left );
            List<Workspace> temp = rtc.fetchLatest( ws.subList( from, from + size ) );
            for( Workspace w : temp )
            {
                // Locks can only be applied to streams.
                if( !w.isStream())
                    throw new TeamRepositoryException( new IllegalArgumentException( "IWorkspace#isStream() must be true for locking configurations" ) ); //$NON-NLS-1$
            }
            left-=size;
            i++;
        }
    }

    /**
     * Turns the request into commands and takes the database locks this operation needs. The
     * component entries to lock are gathered from the DTOs. The contributor records to lock
     * include the DTO contributors, the caller for transfers, and the current holders of items
     * being destroyed. Read access is checked before the locks are taken, and each locked
     * contributor's SCM record then has its lock time advanced.
     */
    private void lockAffectedComponentEntries() throws TeamRepositoryException
    {
        // Keyed by item id, so handles for the same stream from different DTO lists share one
        // entry.
        toLock = new TreeMap<IWorkspaceHandle, Collection<IComponentHandle>>(ItemUtil.itemIdComparator);
        Set<IContributorHandle> contributorLocks = new TreeSet<IContributorHandle>(ItemUtil.itemIdComparator);
        // The DTO lists are scanned in a fixed order. Since merge is symmetric, the order does not
        // change merged kinds; it only decides which contributor a merged command keeps.
        scanLockDTOs( parm.getToAcquire(), toLock, contributorLocks, LockCommand.Type.ACQUIRE );
        scanLockDTOs( parm.getToAcquireSubtree(), toLock, contributorLocks, LockCommand.Type.ACQUIRE_SUBTREE );
        scanLockDTOs( parm.getToTransfer(), toLock, contributorLocks, LockCommand.Type.TRANSFER );
        scanLockDTOs( parm.getToRelease(), toLock, contributorLocks, LockCommand.Type.RELEASE );
        scanLockDTOs( parm.getToReleaseSubtree(), toLock, contributorLocks, LockCommand.Type.RELEASE_SUBTREE );
        scanLockDTOs( parm.getToDestroy(), toLock, contributorLocks, LockCommand.Type.DESTROY );
        // now see if we need to lock anyone who currently has the versionable locked, so they don't
        // hold a lock since the item will no longer exist
        for( DestroyCheck check : destroysToCheck )
        {
            // Collects the items read here so that they can be removed from the transaction's
            // cache at the end of each check.
            List<IItem> toRemove = new ArrayList<IItem>();
            Set<UUID> versionableIds = ConfigUtil.getItemIds( check.versionables );
            // Finds the component entry directly, since configurations have not been gathered yet
            // at this point.
            ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(check.ws, check.comp, rtc);
            toRemove.add( ce );
			ConfigurationHandle configHandle = rtc.getConfigForComponentEntry( ce );
			// Reads all locked items in the component and then keeps only those that are to be
			// destroyed.
			List<StateSelection> selections = rtc.getScmMediator().retrieveStateSelectionsForLockedItems( configHandle );
			for( StateSelection ss : selections )
			{
				// The holder of a lock about to be broken has their contributor record locked as
				// well, because its lock state changes.
				if( versionableIds.contains( ss.getItem().getItemId() ))
				{
				    contributorLocks.add( (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle( ss.getLockedBy(), null ));
				}            
			}
            for( IItem i : toRemove )
                rtc.removeFromCache( i );
        }

        // Throws if the user doesn't have read permission for the requested streams or components
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
		// Checked after all streams and components from every DTO list have been collected, so one
		// check covers the whole request.
		validator.checkReadAccess( streams.values(), components.values() );

		// Only the component entries and contributor records are passed for locking; the other
		// arguments are empty.
		rtc.lock(Collections.EMPTY_LIST, toLock, Collections.EMPTY_MAP, Collections.EMPTY_LIST, new ArrayList(), new HashMap(), new ArrayList(contributorLocks ));
		
		// Update the lock time on the working copy of each contributor's SCM record
		for( IContributorHandle ch : contributorLocks )
		{
		    // Runs after the lock is taken, so each record is updated while locked.
		    ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord( ch );
            SimpleItem full = rtc.fetchLatest( csrh );
		    ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy( full );
		    // Advances the record's lock time the same way component entries advance their lock
		    // state.
		    csr.setLockTime( ScmTransactionContext.getNextTime( csr.getLockTime() ) );
		}
    }

    /**
     * Walks one list of lock DTOs of a single kind. It records streams and components for
     * validation, adds components to toLock and contributors to contributorLocks, and adds one
     * command per versionable. DESTROY requests are also queued for the later holder lookup.
     */
    private void scanLockDTOs(Collection<WorkspaceLocks> locksToScan, Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock, Set<IContributorHandle> contributorLocks, LockCommand.Type type) throws TeamRepositoryException
    {
        // gather all the locks by workspace and components and lock
        for( WorkspaceLocks l : locksToScan )
        {
            IWorkspaceHandle ws = l.getWorkspace();
            // Every stream named in any list is recorded for ensureStreamsOnly and the read-access
            // check.
            streams.put( ws.getItemId(), ws );
            Collection<IComponentHandle> collection = toLock.get( ws );
            if( collection == null )
            {
                // Uses the item-id comparator so that each component appears once per stream.
                collection = new TreeSet<IComponentHandle>( ItemUtil.itemIdComparator );
                toLock.put( ws, collection );
            }
            Collection<ComponentLocks> clocks = l.getComponentLocks();
            for( ComponentLocks cl : clocks )
            {
                collection.add( cl.getComponent() );
                components.put( cl.getComponent().getItemId(), cl.getComponent() );
                
                // also lock the records of the contributors involved
                for( ContributorLocks lock : cl.getContributorLocks() )
                {
                    IContributorHandle contributor = lock.getContributor();
                    // A DTO without a contributor stands for the logged-in contributor.
                    if( contributor == null )
                        contributor = rtc.getLoggedInContributor();
                    contributorLocks.add( contributor );
                    List<IVersionableHandle> versionables = lock.getVersionables();
                    // The current lock holders are not known until the component's locked items
                    // are read, so this is deferred to lockAffectedComponentEntries.
                    if (type == LockCommand.Type.DESTROY) {
                    	// the current lockers of destroyed items are looked up later
                    	destroysToCheck.add(new DestroyCheck(ws, cl.getComponent(), versionables));
                    }
                    else if( type == LockCommand.Type.TRANSFER )
                    {
                        // A transfer changes both the recipient's locks and the caller's, so the
                        // caller's record is locked too.
                        contributorLocks.add( rtc.getLoggedInContributorHandle() );
                    }
                    contributors.put( contributor.getItemId(), contributor );
                    for( IVersionableHandle vh : versionables )
                    {
                        // The command carries the DTO's contributor, which for a transfer is the
                        // recipient.
                        addCommand( ws.getItemId(), cl.getComponent().getItemId(), contributor, vh, type );
                    }
                }
            }
        }
    }

    /**
     * Files a command under its stream and component, creating the nested maps on first use. When
     * the item already has a command, the two kinds are merged through LockCommand.Type.merge, and
     * a conflict fails the whole request.
     */
    private void addCommand( UUID streamId, UUID componentId, IContributorHandle contributor, IVersionableHandle vh, LockCommand.Type type ) throws TeamRepositoryException
    {
        Map<UUID,Map<UUID,LockCommand>> streamMap = commands.get( streamId );
        
        if( streamMap == null )
        {
            streamMap = new HashMap<UUID, Map<UUID,LockCommand>>();
            commands.put( streamId, streamMap );
        }
        Map<UUID,LockCommand> commandsForComponent = streamMap.get( componentId );
        if( commandsForComponent == null )
        {
            commandsForComponent = new HashMap<UUID, LockCommand>();
            streamMap.put( componentId, commandsForComponent );
        }

        // put returns the earlier command for this item, if any, which is the signal to merge.
        LockCommand previous = commandsForComponent.put( vh.getItemId(), new LockCommand(vh, contributor, type) );
        if( previous != null )
        {
            // check if we can coalesce these or if an error (different types of commands for same item)
            LockCommand.Type mergedType = previous.kind.merge( type );
            // For example, ACQUIRE and RELEASE for the same item cannot be combined.
            if( mergedType == null )
                throw new TeamRepositoryException( new IllegalArgumentException( "Duplicate lock operations " + forItem( vh ) ) );  //$NON-NLS-1$
            // The merged command keeps this later call's contributor, so two transfers of one item
            // to different contributors end with the later recipient.
            commandsForComponent.put( vh.getItemId(), new LockCommand(vh, contributor, mergedType) );
        }
    }

}
