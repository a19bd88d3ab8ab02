/*
 * Supplies the SCM side of moving project areas out of this repository: it lists what to copy,
 * rewrites items just before they are copied, sends versionable content, decides which ids need
 * mappings, and prepares components and streams for deletion. getItemsToCopy returns a lazy state
 * machine that walks each project area's component owners, component states, baselines with their
 * change histories, change sets and versionable states, then its streams with their component
 * entries, histories and configurations. While walking, that iterator keeps a per-type table from
 * source ids to freshly generated target ids. preCopyItemToTarget takes the same iterator as
 * context and rewrites change sets, change histories, component entries, configurations and
 * workspaces against that table. Because rewrites look up ids recorded by earlier rewrites, the
 * emission order matters: a stream's workspace and live histories go out before its component
 * entries and configurations.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;
import com.ibm.team.scm.common.internal.query.BaseConfigurationQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.CacheItemServiceWrapper;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmDataMediator;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ScmProjectMoveSourceHandler extends AbstractProjectMoveSourceHandler implements IAbstractScmService
{
    /**
     * Builds the key under which idMap groups ids: the type's namespace URI, then '#', then its
     * name. A type with namespace "ns" and name "Workspace" yields "ns#Workspace", so handles of
     * one type share one inner map whichever call produced them.
     */
    private static String findItemTypeKey(IItemType itemType)
    {
        return new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append('#').append(itemType.getName()).toString();
    }

    /**
     * Key of the workspace type, compared by shouldAddItemIdMapping; computed once per handler
     * instance.
     */
    private final String WORKSPACE_KEY = findItemTypeKey(IWorkspace.ITEM_TYPE);


    /**
     * Lazy depth-first walk over everything to copy, driven by the state field. Each advance
     * method either sets next to an item or only moves to another state, and hasNext loops until
     * an item appears or DONE is reached. Each nested level keeps its own cursor and current
     * handle, which are cleared when the level is exhausted so the next visit starts fresh.
     */
    private class ScmItemsIterator implements RepositoryIterator<ItemHandleDTO>
    {
        /**
         * Each DONE_* value names the level whose step runs next; for example DONE_CHANGE means
         * the next change of the current change set state is taken. The SEND_* values drive the
         * second pass over a stream's component entries.
         */
        static final int DONE = 0;
        static final int DONE_PROJECT = 1;
        static final int DONE_COMPONENT = 2;
        static final int DONE_BASELINE = 3;
        static final int DONE_CHANGEHISTORY = 4;
        static final int DONE_CHANGESET = 5;
        static final int DONE_STREAM = 6;
        static final int DONE_COMPONENT_OWNER = 7;
        static final int DONE_BASELINE_STATE = 8;
        static final int DONE_COMPONENT_ENTRY = 9;
        static final int DONE_CHANGESET_STATE = 10;
        static final int DONE_VERSIONABLE = 11;
        static final int DONE_CHANGE = 12;
        static final int DONE_AFTER_STATE = 13;
        static final int DONE_MERGE_STATE = 14;
        static final int SEND_COMPONENT_ENTRIES = 15;
        static final int SEND_CONFIGURATION = 16;

        /**
         * Remaining project areas; set to null after the last one is taken.
         */
        private Iterator<IItemHandle> projectAreas;

        /**
         * Starts at DONE_PROJECT so the first hasNext takes the first project area.
         */
        private int state = DONE_PROJECT;

        /**
         * Item type key to a map of source id to target id. It is filled by findOrCreateTargetUuid
         * and read when references are rewritten, so one source item always maps to one target id
         * for the life of the walk.
         */
        private final HashMap<String, HashMap<UUID, UUID>> idMap;
        /**
         * Ids of the project areas being moved, used to decide whether a component's owner or a
         * flow target belongs to the move.
         */
        private final HashSet<UUID> projectAreaSet;

        private IItemHandle currentProject;
        private IComponentHandle currentComponent;
        private IBaselineHandle currentBaseline;
        private ChangeHistoryHandle currentChangeHistory;
        /**
         * True while the current change history is the last one returned for a component entry, as
         * opposed to a baseline history; fixChangeHistory reads it.
         */
        private boolean liveChangeHistory;
        private IChangeSetHandle currentChangeSet;
        private IChange currentChange;
        /**
         * Set from the change set's isActive when its states are first walked; fixChangeSet gives
         * a new id only when this is true.
         */
        private boolean activeChangeSet;
        private IWorkspaceHandle currentStream;
        private ComponentEntryHandle currentComponentEntry;

        /**
         * Item produced by the last advance step and not yet handed out; null means hasNext must
         * keep stepping.
         */
        private ItemHandleDTO next;

        /**
         * Per-level cursors; null means the level has not started for its current parent, and the
         * advance methods create them on first use.
         */
        private ComponentIterator components;
        private BaselineIterator baselines;
        private ChangeHistoryIterator changeHistories;
        private StreamIterator streams;
        private ComponentEntryIterator componentEntries;
        private AuditableStatesIterator componentStates;
        private AuditableStatesIterator baselineStates;
        private Iterator<ChangeHistoryEntry> changeSets;
        private AuditableStatesIterator changesetStates;
        private Iterator<? extends IChange> changes;
        private Iterator<IVersionableHandle> mergeStates;

        public ScmItemsIterator(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException
        {
            this.projectAreas = projectAreasMoved.iterator();
            this.idMap = new HashMap<String, HashMap<UUID,UUID>>();
            // Sized at size * 4 / 3 so the default load factor does not force a rehash; for
            // example 3 project areas give capacity 4.
            this.projectAreaSet = new HashSet<UUID>(projectAreasMoved.size() * 4 / 3);
            for (IItemHandle h : projectAreasMoved)
                this.projectAreaSet.add(h.getItemId());
        }

        public boolean isChangeHistoryLive()
        {
            return liveChangeHistory;
        }

        public boolean isChangeSetActive()
        {
            return activeChangeSet;
        }

        /**
         * Takes an item and manufactures the final item to change to.
         */
        public <T extends ItemHandle> T rewriteToTargetItem(T item)
        {
            // The handle is changed in place and the same object is returned. The generated id is
            // remembered, so later references to the same source item resolve to it through
            // findTargetUuid.
            UUID newId = findOrCreateTargetUuid(item);
            item.setItemId(newId);
            return item;
        }

        /**
         * Finds the new item id to use for an item, creating one if needed.
         */
        public <T extends ItemHandle> UUID findOrCreateTargetUuid(IItemType type, UUID id)
        {
            String key = findItemTypeKey(type);
            HashMap<UUID,UUID> ids = idMap.get(key);
            // A type seen for the first time gets its own inner map.
            if (ids == null)
            {
                ids = new HashMap<UUID, UUID>();
                idMap.put(key, ids);
            }

            UUID newId = ids.get(id);
            // The first request for an id generates a random one and later requests return it, so
            // mapping a stream as a flow target and later rewriting that stream itself yield the
            // same target id.
            if (newId == null)
            {
                newId = UUID.generate();
                ids.put(id, newId);
            }

            return newId;
        }

        /**
         * Finds the new item id to use for an item, creating one if needed.
         */
        public <T extends ItemHandle> UUID findOrCreateTargetUuid(T item)
        {
            return findOrCreateTargetUuid(item.getItemType(), item.getItemId());
        }

        /**
         * Finds the new item id to use for an item
         */
        public <T extends IItemHandle> UUID findTargetUuid(T item)
        {
            return findTargetUuid(item.getItemType(), item.getItemId());
        }

        /**
         * Finds the new item id to use for an item
         */
        public <T extends IItemHandle> UUID findTargetUuid(IItemType type, UUID id)
        {
            // Lookup only: unlike findOrCreateTargetUuid it never adds entries, and it returns
            // null when the type or id has not been mapped, which callers treat as leave unchanged
            // or make remote.
            String key = findItemTypeKey(type);
            HashMap<UUID,UUID> ids = idMap.get(key);
            if (ids == null)
                return null;
            UUID newId = ids.get(id);
            if (newId == null)
                return null;

            return newId;
        }

        public HashSet<UUID> getProjectsToMove()
        {
            // Returns the live set, not a copy; fixWorkspace only reads it.
            return projectAreaSet;
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            // Advance steps often only switch state without producing an item, so the loop keeps
            // stepping. For instance, after the last change of a change set's last state,
            // DONE_CHANGE moves to DONE_VERSIONABLE, which resets and moves to
            // DONE_CHANGESET_STATE, and only that step emits the first change set state.
            while (next == null)
            {
                switch(state)
                {
                case DONE:
                    // Terminal: once the project areas are exhausted hasNext stays false.
                    return false;
                case DONE_PROJECT:
                    advanceproject();
                    break;
                case DONE_COMPONENT:
                    advancecomponent();
                    break;
                case DONE_BASELINE:
                    advancebaseline();
                    break;
                case DONE_CHANGEHISTORY:
                    advancechangehistory();
                    break;
                case DONE_CHANGESET:
                    advancechangeset();
                    break;
                case DONE_STREAM:
                    advancestream();
                    break;
                case DONE_COMPONENT_OWNER:
                    advancecomponentowner();
                    break;
                case DONE_BASELINE_STATE:
                    advancebaselinestate();
                    break;
                case DONE_COMPONENT_ENTRY:
                    advancecomponententry();
                    break;
                case DONE_CHANGESET_STATE:
                    advancechangesetstate();
                    break;
                case DONE_VERSIONABLE:
                    advanceversionable();
                    break;
                case DONE_CHANGE:
                    advancechange();
                    break;
                case DONE_AFTER_STATE:
                    advanceafterstate();
                    break;
                case DONE_MERGE_STATE:
                    advancemergestate();
                    break;
                case SEND_COMPONENT_ENTRIES:
                    advancesendcomponententries();
                    break;
                case SEND_CONFIGURATION:
                    advancesendconfiguration();
                    break;
                }
            }
            return true;
        }

        /**
         * Emits the configuration whose change history is the one recorded from the component
         * entry just sent, then returns to SEND_COMPONENT_ENTRIES for the next entry. It is
         * emitted as current with this iterator attached, so fixConfiguration can translate its
         * history id through idMap.
         */
        void advancesendconfiguration() throws TeamRepositoryException
        {
            IItemQuery q = IItemQuery.FACTORY.newInstance(BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT);
            q.filter(BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT.changeHistory().itemId()._eq(q.newUUIDArg()));
            // Only the first matching configuration is used.
            q.setResultLimit(1);
            // The argument is the source history id taken from the component entry, not a
            // rewritten one.
            IItemQueryResult r = getService(IServerQueryService.class).queryItems(q, new Object[] { currentChangeHistory.getItemId() });
            this.next = new ItemHandleDTO(r.nextHandle(), true, this);
            r.close();
            state = SEND_COMPONENT_ENTRIES;
            currentChangeHistory = null;
        }

        /**
         * Second pass over the stream's component entries, run after all their histories were
         * walked: each entry's current state is emitted, then SEND_CONFIGURATION emits its
         * configuration. When the entries run out the stream is finished and the walk returns to
         * DONE_STREAM.
         */
        void advancesendcomponententries() throws TeamRepositoryException
        {
            // A new query is issued here because advancecomponententry set the field to null when
            // its own pass ended.
            if (this.componentEntries == null)
                this.componentEntries = new ComponentEntryIterator(currentStream);
            if (!this.componentEntries.hasNext())
            {
                this.componentEntries = null;
                state = DONE_STREAM;
                this.currentStream = null;
            }
            else
            {
                ComponentEntryHandle ceh = componentEntries.next();
                ComponentEntry ce = (ComponentEntry) getService(IRepositoryItemService.class).fetchItem(ceh, IRepositoryItemService.COMPLETE);
                this.next = new ItemHandleDTO(ce.getStateHandle(), true, this);
                // Kept only until advancesendconfiguration uses it to find the configuration.
                this.currentChangeHistory = ce.getChangehistory();
                state = SEND_CONFIGURATION;
            }
        }

        /**
         * First pass over a stream's component entries. For each entry the component's owner is
         * resolved to a project area, and the walk fails with an exception unless that project
         * area is one being moved. The entry's change histories are then walked through
         * DONE_CHANGEHISTORY, which comes back here when done; this step emits nothing itself.
         */
        void advancecomponententry() throws TeamRepositoryException
        {
            if (this.componentEntries == null)
                this.componentEntries = new ComponentEntryIterator(currentStream);
            if (!this.componentEntries.hasNext())
            {
                this.componentEntries = null;
                state = SEND_COMPONENT_ENTRIES;
            }
            else
            {
                this.currentComponentEntry = componentEntries.next();


                IRepositoryItemService isvc = getService(IRepositoryItemService.class);
                ComponentEntry ce = (ComponentEntry) isvc.fetchItem(currentComponentEntry, IRepositoryItemService.COMPLETE);
                IAuditableHandle h = getService(IVersionableProjectMoveSourceHandlerHelperService.class).getComponentOwner(ce.getComponent());
                // A team area or other process area owner is reduced to its project area below; an
                // owner that is not a process area fails the move.
                if (!(h instanceof IProcessAreaHandle))
                    throw new TeamRepositoryException("Stream contains a component not owned by a project area");
                IProjectAreaHandle pah;
                if (h instanceof IProjectAreaHandle)
                    pah = (IProjectAreaHandle) h;
                else
                {
                    IProcessArea pa = (IProcessArea) isvc.fetchItem(h, IRepositoryItemService.COMPLETE);
                    pah = pa.getProjectArea();
                }
                if (!projectAreaSet.contains(pah.getItemId()))
                    throw new TeamRepositoryException("Stream contains a component not owned by one of the project areas being moved");
                // currentBaseline is null by now because advancebaselinestate clears it, so
                // advancechangehistory takes this component entry's history chain instead of a
                // baseline's.
                state = DONE_CHANGEHISTORY;
            }
        }


        /**
         * Walks the streams found for the project area, then goes back to DONE_PROJECT for the
         * next project area.
         */
        void advancestream() throws TeamRepositoryException
        {
            if (this.streams == null)
                this.streams = new StreamIterator(this.currentProject);
            if (!this.streams.hasNext())
            {
                this.streams = null;
                this.state = DONE_PROJECT;
                this.currentProject = null;
            }
            else
            {
                this.currentStream = this.streams.next();
                IWorkspace ws = (IWorkspace) getService(IRepositoryItemService.class).fetchItem(currentStream, IRepositoryItemService.COMPLETE);
                // The stream's current state is emitted with this iterator attached, ahead of its
                // component entries, so fixWorkspace can give it a target id before
                // fixComponentEntry looks that id up.
                this.next = new ItemHandleDTO(ws.getStateHandle(), true, this);
                state = DONE_COMPONENT_ENTRY;
            }
        }

        /**
         * Emits one merge state per call and returns to the change list when none remain.
         * Versionable states go out as not current and without the iterator attached.
         */
        void advancemergestate()
        {
            if (!this.mergeStates.hasNext())
            {
                this.mergeStates = null;
                this.currentChange = null;
                state = DONE_CHANGE;
            }
            else
            {
                IVersionableHandle h = this.mergeStates.next();
                // A null entry emits nothing, leaving next empty so hasNext simply steps again.
                if (h != null)
                    this.next = new ItemHandleDTO(h, false);
            }
        }

        /**
         * Runs after a change's after state was emitted: it emits the before state if there is one
         * and queues the merge states, mirroring the no-after-state branch of advancechange.
         */
        void advanceafterstate()
        {
            if (this.currentChange.beforeState() != null)
                this.next = new ItemHandleDTO(this.currentChange.beforeState(), false);
            this.mergeStates = this.currentChange.mergeStates().iterator();
            state = DONE_MERGE_STATE;
        }

        /**
         * Walks the changes of one change set state. Only one item can be emitted per step, so a
         * change with both after and before states needs two steps: the after state goes out here
         * and DONE_AFTER_STATE sends the before state. No de-duplication is done, so a versionable
         * state named by several changes or change set states is emitted each time.
         */
        void advancechange()
        {
            if (!this.changes.hasNext())
            {
                this.changes = null;
                state = DONE_VERSIONABLE;
            }
            else
            {
                currentChange = this.changes.next();
                if (currentChange.afterState() != null)
                {
                    this.next = new ItemHandleDTO(this.currentChange.afterState(), false);
                    state = DONE_AFTER_STATE;
                }
                else
                {
                    if (this.currentChange.beforeState() != null)
                        this.next = new ItemHandleDTO(this.currentChange.beforeState(), false);
                    this.mergeStates = this.currentChange.mergeStates().iterator();
                    state = DONE_MERGE_STATE;
                }
            }
        }

        /**
         * Second pass over the change set's states, after every versionable they reference was
         * emitted. Each state is re-emitted with this iterator attached, keeping the current flag
         * from AuditableStatesIterator; when done, the next entry of the change history is taken.
         */
        void advancechangesetstate() throws TeamRepositoryException
        {
            if (!this.changesetStates.hasNext())
            {
                this.changesetStates = null;
                state = DONE_CHANGESET;
                this.currentChangeSet = null;
            }
            else
            {
                ItemHandleDTO d = this.changesetStates.next();
                this.next = new ItemHandleDTO(d.getItemHandle(), d.isCurrent(), this);
            }
        }

        /**
         * First pass over a change set's states in predecessor order: each state is fetched to
         * read its changes, which DONE_CHANGE then emits. When the states run out the cursor is
         * rewound with reset rather than rebuilt, so DONE_CHANGESET_STATE replays the same order.
         */
        void advanceversionable() throws TeamRepositoryException
        {
            if (this.changesetStates == null)
            {
                IChangeSet cs = (IChangeSet) getService(IRepositoryItemService.class).fetchItem(currentChangeSet, IRepositoryItemService.COMPLETE);
                // Read once per change set, before any of its states are emitted, so fixChangeSet
                // sees the same flag for every state.
                this.activeChangeSet = cs.isActive();
                this.changesetStates = new AuditableStatesIterator(this.currentChangeSet);
            }
            if (!this.changesetStates.hasNext())
            {
                this.changesetStates.reset();
                this.state = DONE_CHANGESET_STATE;
            }
            else
            {
                // Each change set state is fetched in full to read the changes recorded in that
                // state.
                IChangeSet cs = (IChangeSet) getService(IRepositoryItemService.class).fetchState((IAuditableHandle) this.changesetStates.next().getItemHandle(), IRepositoryItemService.COMPLETE);
                this.changes = cs.changes().iterator();
                state = DONE_CHANGE;
            }
        }

        /**
         * Walks the recent entries of the current change history, handing each change set to
         * DONE_VERSIONABLE. Only after all of them does it emit the history's current state, so
         * change set ids rewritten by fixChangeSet are already in idMap when fixChangeHistory
         * translates the entries.
         */
        void advancechangeset() throws TeamRepositoryException
        {
            if (this.changeSets == null)
            {
                ChangeHistory ch = (ChangeHistory) getService(IRepositoryItemService.class).fetchItem(currentChangeHistory, IRepositoryItemService.COMPLETE);
                this.changeSets = ch.getRecentEntries().iterator();
                // From here on currentChangeHistory holds the fetched state handle, which is what
                // gets emitted below.
                this.currentChangeHistory = (ChangeHistoryHandle) ch.getStateHandle();
            }
            if (!changeSets.hasNext())
            {
                this.next = new ItemHandleDTO(this.currentChangeHistory, true, this);
                this.changeSets = null;
                this.state = DONE_CHANGEHISTORY;
            }
            else
            {
                this.currentChangeSet = changeSets.next().getChangeSet();
                state = DONE_VERSIONABLE;
            }
        }

        /**
         * After all of a baseline's histories, emits every state of the baseline in predecessor
         * order, the last flagged current, then moves to the component's next baseline.
         */
        void advancebaselinestate() throws TeamRepositoryException
        {
            if (this.baselineStates == null)
                this.baselineStates = new AuditableStatesIterator(this.currentBaseline);
            if (!this.baselineStates.hasNext())
            {
                this.currentBaseline = null;
                this.baselineStates = null;
                state = DONE_BASELINE;
            }
            else
            {
                this.next = this.baselineStates.next();
            }
        }

        /**
         * Walks a history chain from the current baseline when there is one, and otherwise from
         * the current component entry. When the chain is exhausted it returns to the level that
         * started it, told apart by whether currentBaseline is set.
         */
        void advancechangehistory() throws TeamRepositoryException
        {
            if (this.changeHistories == null)
            {
                if (this.currentBaseline != null)
                {
                    Baseline b = (Baseline) getService(IRepositoryItemService.class).fetchItem(this.currentBaseline, IRepositoryItemService.COMPLETE);
                    changeHistories = new ChangeHistoryIterator(b.getHistory());
                }
                else
                {
                    ComponentEntry ce = (ComponentEntry) getService(IRepositoryItemService.class).fetchItem(currentComponentEntry, IRepositoryItemService.COMPLETE);
                    changeHistories = new ChangeHistoryIterator(ce.getChangehistory());
                }
            }

            if (!this.changeHistories.hasNext())
            {
                this.changeHistories = null;
                if (this.currentBaseline != null)
                    state = DONE_BASELINE_STATE;
                else
                    state = DONE_COMPONENT_ENTRY;
                this.currentChangeHistory = null;
            }
            else
            {
                this.currentChangeHistory = this.changeHistories.next();
                // Only the last history of a component entry's chain is live: with histories H0
                // then H1 returned for an entry, H1 is live and H0 is not, and no baseline history
                // is ever live.
                this.liveChangeHistory = this.currentBaseline == null && !this.changeHistories.hasNext();
                this.state = DONE_CHANGESET;
            }
        }

        /**
         * Queries the component's baselines and walks each through its histories and then its
         * states; after the last baseline the next component owner is taken.
         */
        void advancebaseline() throws TeamRepositoryException
        {
            if (this.baselines == null)
                this.baselines = new BaselineIterator(this.currentComponent);

            if (!this.baselines.hasNext())
            {
                this.baselines = null;
                this.state = DONE_COMPONENT;
                this.currentComponent = null;
            }
            else
            {
                currentBaseline = baselines.next();
                state = DONE_CHANGEHISTORY;
            }
        }

        /**
         * Emits every state of the current component in predecessor order with only the last
         * flagged current, then goes on to its baselines.
         */
        void advancecomponentowner() throws TeamRepositoryException
        {
            if (componentStates == null)
                componentStates = new AuditableStatesIterator(currentComponent);
            if (!componentStates.hasNext())
            {
                componentStates = null;
                state = DONE_BASELINE;
            }
            else
            {
                next = componentStates.next();
            }
        }

        /**
         * Takes the next component owner of the project area, emits the owner's current state, and
         * makes its component the subject of the following component, baseline and history steps.
         * With no owners left the project area's streams come next.
         */
        void advancecomponent() throws TeamRepositoryException
        {
            if (this.components == null)
                this.components = new ComponentIterator(this.currentProject);
            if (!this.components.hasNext())
            {
                this.components = null;
                this.state = DONE_STREAM;
            }
            else
            {
                ComponentOwnerHandle coh = this.components.next();
                ComponentOwner co = (ComponentOwner) getService(IRepositoryItemService.class).fetchItem(coh, IRepositoryItemService.COMPLETE);
                this.currentComponent = co.getComponent();
                // Uses the two-argument form, so no iterator is attached to this item.
                this.next = new ItemHandleDTO(co.getStateHandle(), true);
                state = DONE_COMPONENT_OWNER;
            }
        }

        /**
         * Takes the next moved project area, or ends the walk.
         */
        void advanceproject()
        {
            if (!this.projectAreas.hasNext())
            {
                this.projectAreas = null;
                state = DONE;
            }
            else
            {
                this.currentProject  = this.projectAreas.next();
                state = DONE_COMPONENT;
            }
        }

        /**
         * Steps as needed through hasNext, then hands out and clears the pending item; throws
         * NoSuchElementException once the walk is DONE.
         */
        @Override
        public ItemHandleDTO next() throws TeamRepositoryException
        {
            if (!hasNext())
                throw new NoSuchElementException();
            ItemHandleDTO result = this.next;
            this.next = null;
            return result;
        }

        /**
         * Only copy statuses whose value is 0 or 1 can qualify, and then only workspaces with an
         * entry in the workspace map, whether that entry was made when the workspace itself was
         * rewritten or when fixWorkspace mapped it as a flow target.
         */
        public boolean shouldAddItemIdMapping(IItem item, ItemCopyStatus copyStatus, boolean isCurrent)
        {
            if (copyStatus.getCopyStatus().getValue() != 0)
            {
                if (copyStatus.getCopyStatus().getValue() != 1)
                    return false;
            }
            String key = findItemTypeKey(item.getItemType());
            // Only workspaces whose ids were rewritten by this iterator need a mapping
            if (key.equals(WORKSPACE_KEY))
            {
                return idMap.get(key).containsKey(item.getItemId());
            }
            return false;
        }
    }

    /**
     * Gives an active change set a new id, reusing the one generated for its earlier states, so
     * every state of one change set goes to the same target id; inactive change sets keep their
     * ids.
     */
    private static void fixChangeSet(IItem item, ScmItemsIterator c)
    {
        if (c.isChangeSetActive())
        {
            c.rewriteToTargetItem((ItemHandle) item);
        }
    }

    /**
     * Points a component entry at the target ids of its current change set, change history and
     * workspace. The history and workspace are looked up without a null check, which depends on
     * the stream's workspace and the entry's live history having been rewritten earlier in the
     * walk. A current change set with no mapping, such as an inactive one, keeps its handle.
     */
    private static void fixComponentEntry(ComponentEntry ce, ScmItemsIterator c)
    {
        IChangeSetHandle current = ce.getCurrentChangeSet();
        if (current != null)
        {
            UUID newItemId = c.findTargetUuid(current);
            if (newItemId != null)
                ce.setCurrentChangeSet((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(newItemId, null));
        }
        // Built as a fresh handle carrying only the target id.
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(c.findTargetUuid(ce.getChangehistory()));
        ce.setChangehistory(chh);
        ce.setWorkspace((IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(c.findTargetUuid(ce.getWorkspace()), null));
    }

    /**
     * Only the live history of a stream's component entry gets a new id; baseline histories and
     * the older histories of a chain are copied unchanged. Change set handles in its recent
     * entries are redirected wherever a target id exists.
     */
    private static void fixChangeHistory(IItem item, ScmItemsIterator c)
    {
        if (c.isChangeHistoryLive())
        {
            ChangeHistory ch = (ChangeHistory) item;
            Iterator<ChangeHistoryEntry> it = ch.getRecentEntries().iterator();
            while (it.hasNext())
            {
                ChangeHistoryEntry che = it.next();
                UUID newItemid = c.findTargetUuid(che.getChangeSet());
                if (newItemid != null)
                    che.setChangeSet((IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(newItemid, null));
            }
            // rewriteToTargetItem changes ch in place and returns it, so the handle read here
            // already carries the new id; it overwrites the first slot of the cached predecessor
            // list.
            ChangeHistory rewritten = c.rewriteToTargetItem(ch);
            rewritten.getCachedAllPrevious().set(0, (ChangeHistoryHandle) ch.getItemHandle());
        }
    }

    /**
     * Flattens a configuration that layers overrides on a base into one self-contained set of
     * selections, then gives it a random new id that is not recorded in idMap and translates its
     * change history through idMap. Selections are keyed by item id, so an override replaces the
     * base selection for the same item.
     */
    private void fixConfiguration(Configuration cfg, ScmItemsIterator c) throws TeamRepositoryException
    {
        // generate total configuration as a union of base and override
        if (cfg.getBaseConfiguration() != null)
        {
            Configuration base = (Configuration) getService(IRepositoryItemService.class).fetchItem(cfg.getBaseConfiguration(), IRepositoryItemService.COMPLETE);
            // Sized for base plus overrides at the default load factor; for example 30 selections
            // plus 90 in the base give capacity 160.
            HashMap<UUID, StateSelection> sels = new HashMap<UUID, StateSelection>((int)(cfg.getNumSelections() + cfg.getNumSelectionsInBase()) * 4 / 3);
            for (Object o : base.getSelections())
            {
                StateSelection sel = (StateSelection) o;
                // Base selections are copied, not moved, and each copy is marked as an override by
                // cloneSelection.
                sels.put(sel.getItem().getItemId(), cloneSelection(sel));
            }
            base = null;
            // sameItemId means the configuration keeps its own overrides in its selections.
            if (cfg.getOverridesConfiguration().sameItemId(cfg))
            {
                List overrides = cfg.getSelections();
                for (Object o : overrides)
                {
                    StateSelection sel = (StateSelection) o;
                    // A selection with neither a state nor a lock holder acts as a removal of that
                    // item from the merged set.
                    if (sel.getState() == null && sel.getLockedBy() == null)
                        sels.remove(sel.getItem().getItemId());
                    else
                        // going to transfer ownership
                        sels.put(sel.getItem().getItemId(), sel);
                }
            }
            else
            {
                // When the overrides live in another configuration, its selections are cloned
                // instead of reused.
                Configuration ovr = (Configuration) getService(IRepositoryItemService.class).fetchItem(cfg.getOverridesConfiguration(), IRepositoryItemService.COMPLETE);
                List overrides = ovr.getSelections();
                for (Object o : overrides)
                {
                    StateSelection sel = (StateSelection) o;
                    if (sel.getState() == null && sel.getLockedBy() == null)
                        sels.remove(sel.getItem().getItemId());
                    else
                        sels.put(sel.getItem().getItemId(), cloneSelection(sel));
                }
            }
            // The list is replaced as a whole only after the merge, because the self-override
            // branch read its entries from this same list.
            cfg.getSelections().clear();
            cfg.getSelections().addAll(sels.values());
            // Without a base reference the merged selections stand alone.
            cfg.setBaseConfiguration(null);
        }

        // now fix the other fields
        cfg.setItemId(UUID.generate());

        // With the new id in place, the configuration becomes its own overrides configuration.
        cfg.setOverridesConfiguration((ConfigurationHandle) cfg.getItemHandle());

        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // Expects the live history to have been rewritten already; otherwise the lookup yields
        // null.
        chh.setItemId(c.findTargetUuid(cfg.getChangeHistory()));
        cfg.setChangeHistory(chh);
    }

    /**
     * Moves a workspace to its target id and redirects its flows. Unmapped local flow targets are
     * fetched in batches to find streams of a moved project area, owned directly or through
     * another process area whose project area is moved; those get target ids now. Every other
     * local target becomes a remote reference to this repository, and the current-flow records are
     * translated the same way.
     */
    private void fixWorkspace(Workspace w, ScmItemsIterator c) throws TeamRepositoryException
    {
        c.rewriteToTargetItem(w);
        IRepositoryItemService isvc = getService(IRepositoryItemService.class);
        UUID repoId = isvc.getRepositoryRoot().getItemId();
        String repoURI = this.getPublicRepositoryURL();
        // Keyed by item id so a target named by several flows is fetched once.
        HashMap<UUID,IItemHandle> toFetch = new HashMap<UUID, IItemHandle>();
        for (Object o : w.getFlows())
        {
            FlowEntry fe = (FlowEntry) o;
            if (fe.getRemoteDescriptor() == null)
            {
                IWorkspaceHandle wh = fe.getTargetWorkspace();
                // Targets already mapped, such as streams rewritten earlier in the walk, need no
                // fetch.
                if (c.findTargetUuid(wh) == null)
                    toFetch.put(wh.getItemId(), wh);
            }
        }
        if (!toFetch.isEmpty())
        {
            List<IItemHandle> toFetchList = new ArrayList<IItemHandle>(toFetch.values());
            HashSet<UUID> projectsToMove = c.getProjectsToMove();
            toFetch.clear();
            // so we know what's moved in the next pass, record which streams go to which owner
            HashMap<UUID,ArrayList<UUID>> streamsByOwner = new HashMap<UUID, ArrayList<UUID>>();
            for (int i = 0, max = toFetchList.size(); i < max; )
            {
                // Batches hold at most 2048 handles; for example 5000 targets are fetched as 2048,
                // 2048 and 904.
                int top = Math.min(max, i + 2048);
                IItem[] fetched = isvc.fetchItems(toFetchList.subList(i, top).toArray(new IItemHandle[top - i]), IRepositoryItemService.COMPLETE);
                for (IItem item : fetched)
                {
                    IWorkspace ws = (IWorkspace) item;
                    // Non-stream workspaces are never mapped, so flows to them become remote
                    // references below.
                    if (ws.isStream())
                    {
                        IAuditableHandle owner = ws.getOwner();
                        if (owner instanceof IProjectAreaHandle)
                        {
                            if (projectsToMove.contains(owner.getItemId()))
                                c.findOrCreateTargetUuid((ItemHandle) ws);
                        }
                        else
                        {
                            // owner is not a project area, so fetch the owner itself in the next pass and record the streams under it
                            UUID oid = owner.getItemId();
                            // toFetch was cleared above and now collects owners, one entry per
                            // owner id however many streams share it.
                            toFetch.put(oid, owner);
                            ArrayList<UUID> streams = streamsByOwner.get(oid);
                            if (streams == null)
                            {
                                streams = new ArrayList<UUID>();
                                streamsByOwner.put(oid, streams);
                            }
                            streams.add(ws.getItemId());
                        }
                    }
                }
                i = top;
            }
            if (!toFetch.isEmpty())
            {
                toFetchList = new ArrayList<IItemHandle>(toFetch.values());
                toFetch = null;
                for (int i = 0, max = toFetchList.size(); i < max; )
                {
                    int top = Math.min(max, i + 2048);
                    IItem[] fetched = isvc.fetchItems(toFetchList.subList(i, top).toArray(new IItemHandle[top - i]), IRepositoryItemService.COMPLETE);
                    for (IItem item : fetched)
                    {
                        // Each fetched owner is read as a process area and judged by its project
                        // area.
                        IProcessArea pa = (IProcessArea) item;
                        if (projectsToMove.contains(pa.getProjectArea().getItemId()))
                        {
                            // This owner is not a project area, but belongs to a project area being moved, so record all its streams
                            for (UUID wsId : streamsByOwner.get(pa.getItemId()))
                            {
                                // Streams recorded under the owner in the first pass are mapped
                                // here by id without fetching them again.
                                c.findOrCreateTargetUuid(IWorkspace.ITEM_TYPE, wsId);
                            }
                        }
                    }
                    i = top;
                }
            }
        }
        // rewrite the flow targets
        toFetch = null;
        for (Object o : w.getFlows())
        {
            FlowEntry fe = (FlowEntry) o;
            if (fe.getRemoteDescriptor() == null)
            {
                IWorkspaceHandle wh = fe.getTargetWorkspace();
                UUID newId = c.findTargetUuid(wh);
                if (newId != null)
                {
                    // valid local workspace - fix to point to the cloned copy
                    fe.setTargetWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(newId, null));
                }
                else if (fe.getRemoteDescriptor() == null)
                {
                    // not a cloned object - fix to be a remote reference back to the original source
                    RemoteDescriptor rd = ScmFactory.eINSTANCE.createRemoteDescriptor();
                    // The repository root id and public URL were read once before the loops and
                    // are shared by every remote reference made here.
                    rd.setRepoRoot(repoId);
                    rd.setRepoURI(repoURI);
                    fe.setRemoteDescriptor(rd);
                }
            }
        }
        // rewrite the current flows too
        fixCurrentFlows(c, w.getCurrentFlows());
        // and the current flows of each component
        for (Object o : w.getCurrentComponentFlows())
        {
            ComponentFlow cf = (ComponentFlow) o;
            fixCurrentFlows(c, cf.getCurrentFlows());
        }
    }

    /**
     * Translates the four flow ids held as bare UUIDs, treating each as a workspace id; an id with
     * no mapping, for example a flow to a workspace outside the move, is left as is.
     */
    private static void fixCurrentFlows(ScmItemsIterator c, CurrentFlows cfs)
    {
        UUID newId = c.findTargetUuid(IWorkspace.ITEM_TYPE, cfs.getCurrentAcceptFlow());
        if (newId != null )
            cfs.setCurrentAcceptFlow(newId);
        newId = c.findTargetUuid(IWorkspace.ITEM_TYPE, cfs.getCurrentDeliverFlow());
        if (newId != null)
            cfs.setCurrentDeliverFlow(newId);
        newId = c.findTargetUuid(IWorkspace.ITEM_TYPE, cfs.getDefaultAcceptFlow());
        if (newId != null)
            cfs.setDefaultAcceptFlow(newId);
        newId = c.findTargetUuid(IWorkspace.ITEM_TYPE, cfs.getDefaultDeliverFlow());
        if (newId != null)
            cfs.setDefaultDeliverFlow(newId);
    }

    /**
     * Dispatches by item class to the matching method, which changes the item in place; the same
     * object is returned. The context is cast to the iterator from getItemsToCopy, so it must be
     * that iterator for these five kinds of item; other items pass through untouched.
     */
    public IItem preCopyItemToTarget(IItem item, boolean isCurrent, Object context,
            List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException
    {
        if (item instanceof IChangeSet)
        {
            fixChangeSet(item, (ScmItemsIterator)context);
        }
        else if (item instanceof ComponentEntry)
        {
            fixComponentEntry((ComponentEntry)item, (ScmItemsIterator)context);
        }
        else if (item instanceof ChangeHistory)
        {
            fixChangeHistory(item, (ScmItemsIterator)context);
        }
        else if (item instanceof Configuration)
        {
            fixConfiguration((Configuration)item, (ScmItemsIterator)context);
        }
        else if (item instanceof IWorkspace)
        {
            fixWorkspace((Workspace) item, (ScmItemsIterator)context);
        }
        return item;
    }

    /**
     * Copies the selection's fields into a new object and always marks it as an override, so the
     * merged configuration never shares a selection object with the configuration it was cloned
     * from.
     */
    private static StateSelection cloneSelection(StateSelection ss)
    {
        StateSelection clone = ScmFactory.eINSTANCE.createStateSelection();
        clone.setItem(ss.getItem());
        clone.setLockedBy(ss.getLockedBy());
        clone.setName(ss.getName());
        clone.setParent(ss.getParent());
        clone.setState(ss.getState());
        clone.setOverride(true);
        return clone;
    }

    /**
     * Only versionable items carry extra content; the helper service writes it through a
     * DataOutputStream wrapped around the given stream, and nothing is sent for other items.
     */
    public void sendAdditionalContentToTarget(IItem item, boolean isCurrent,
            Object context, List<IItemHandle> projectAreasMoved,
            OutputStream additionalContent) throws TeamRepositoryException
    {
        if (item instanceof Versionable)
        {
            getService(IVersionableProjectMoveSourceHandlerHelperService.class)
                    .writeContentForVersionable((Versionable) item, new DataOutputStream(additionalContent));
        }
    }

    /**
     * Either the base handler's rule or the iterator's workspace rule is enough; reaching the
     * second check requires the context to be the iterator from getItemsToCopy.
     */
    @Override
    public boolean shouldAddItemIdMapping(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context) throws TeamRepositoryException
    {
        if (super.shouldAddItemIdMapping(sourceItem, copyStatus, isCurrent, context))
            return true;
        return ((ScmItemsIterator)context).shouldAddItemIdMapping(sourceItem, copyStatus, isCurrent);
    }


    /**
     * Before source items are deleted, every component listed by ComponentIterator for each moved
     * project area is given to the authenticated contributor and set private. Owners are fetched
     * in batches of up to 2048 handles.
     */
    public void preDeleteItemsInSource(List<IItemHandle> projectAreasMoved,
            String targetRepositoryURL) throws TeamRepositoryException
    {
        IScmService scm = getService(IScmService.class);
        IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
        for (IItemHandle iph : projectAreasMoved)
        {
            IProjectAreaHandle ph = (IProjectAreaHandle) iph;
            RepositoryIterator<ComponentOwnerHandle> iter = new ComponentIterator(ph);
            List<ComponentOwnerHandle> owners = new ArrayList<ComponentOwnerHandle>(1024);
            while(iter.hasNext())
            {
                owners.add(iter.next());
                // Keeps collecting until the batch holds 2048 owners or the query is exhausted;
                // for example 5000 owners are processed as 2048, 2048 and 904.
                if (iter.hasNext() && owners.size() != 2048)
                {
                    continue;
                }
                ComponentOwnerHandle[] ownersArray = owners.toArray(new ComponentOwnerHandle[owners.size()]);
                IItem[] items = itemSvc.fetchItems(ownersArray,IRepositoryItemService.COMPLETE);
                for (IItem item : items)
                {
                    ComponentOwner owner = (ComponentOwner) item;
                    IComponentHandle component = owner.getComponent();
                    scm.setComponentOwner(component, this.getAuthenticatedContributor(), null, null);
                    scm.setComponentVisibility(component, CustomVisibility.PRIVATE_LITERAL, null, null, null);
                }
                // Starts the next batch empty.
                owners = new ArrayList<ComponentOwnerHandle>(1024);
            }
        }


    }

    /**
     * Yields the ids of component owners for one project area from a data query, turning each row
     * into a handle. The result set is closed and dropped as soon as hasNext finds it empty, after
     * which hasNext keeps returning false.
     */
    private class ComponentIterator implements RepositoryIterator<ComponentOwnerHandle>
    {
        IDataQueryResult components;

        public ComponentIterator(IItemHandle projectArea) throws TeamRepositoryException
        {
            IDataQuery q = IDataQuery.FACTORY.newInstance(BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT);
            // owner is the project area itself, or a team area of that project area
            q.filter(
                    q.or(BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT.owner()._isTypeOf(IProjectArea.ITEM_TYPE)._and(BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT.owner().itemId()._eq(q.newUUIDArg())),
                            BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT.owner()._isTypeOf(ITeamArea.ITEM_TYPE))
                            ._and(BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT.owner()._target(BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT).projectArea().itemId()._eq(q.newUUIDArg())));

            // Only the item id is selected; next builds handles from column 0.
            q.select(BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT.itemId());
            UUID itemId = projectArea.getItemId();
            // Both UUID arguments of the filter are bound to the project area id.
            components = getService(IServerQueryService.class).queryData(q, new Object[] { itemId, itemId });
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            // Null means the result was already closed after reaching its end.
            if (components == null)
                return false;
            boolean result = components.hasNext();
            if (!result)
            {
                components.close();
                components = null;
            }
            return result;
        }

        @Override
        public ComponentOwnerHandle next() throws TeamRepositoryException
        {
            if (!hasNext())
                throw new NoSuchElementException();
            IDataRow row = components.nextDataRow();
            UUID id = row.getUUID(0);
            ComponentOwnerHandle oh = ScmFactory.eINSTANCE.createComponentOwnerHandle();
            oh.setItemId(id);
            return oh;
        }
    }

    /**
     * Lists the component entries whose workspace is the given stream, as handles built from the
     * selected id column, closing the query result once it is exhausted.
     */
    private class ComponentEntryIterator implements RepositoryIterator<ComponentEntryHandle>
    {
        IDataQueryResult componentEntries;

        public ComponentEntryIterator(IWorkspaceHandle wh) throws TeamRepositoryException
        {
            IDataQuery q = IDataQuery.FACTORY.newInstance(BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT);
            q.filter(BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT.workspace().itemId()._eq(q.newUUIDArg()));

            q.select(BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT.itemId());
            componentEntries = getService(IServerQueryService.class).queryData(q, new Object[] { wh.getItemId() });
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            if (componentEntries == null)
                return false;
            boolean result = componentEntries.hasNext();
            if (!result)
            {
                componentEntries.close();
                componentEntries = null;
            }
            return result;
        }

        @Override
        public ComponentEntryHandle next() throws TeamRepositoryException
        {
            if (!hasNext())
                throw new NoSuchElementException();
            IDataRow row = componentEntries.nextDataRow();
            UUID id = row.getUUID(0);
            ComponentEntryHandle ceh = ScmFactory.eINSTANCE.createComponentEntryHandle();
            ceh.setItemId(id);
            return ceh;
        }
    }


    /**
     * Lists the baselines of one component through an item query that returns handles directly,
     * closing the result once hasNext reports the end.
     */
    private class BaselineIterator implements RepositoryIterator<IBaselineHandle>
    {
        IItemQueryResult baselines;

        public BaselineIterator(IComponentHandle component) throws TeamRepositoryException
        {
            IItemQuery q = IItemQuery.FACTORY.newInstance(BaseBaselineQueryModel.BaselineQueryModel.ROOT);
            q.filter(BaseBaselineQueryModel.BaselineQueryModel.ROOT.component().itemId()._eq(q.newUUIDArg()));

            baselines = getService(IServerQueryService.class).queryItems(q, new Object[] { component.getItemId() });
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            if (this.baselines == null)
                return false;
            boolean result = this.baselines.hasNext();
            if (!result)
            {
                this.baselines.close();
                this.baselines = null;
            }
            return result;
        }

        @Override
        public IBaselineHandle next() throws TeamRepositoryException
        {
            if (!hasNext())
                throw new NoSuchElementException();
            return (IBaselineHandle) this.baselines.nextHandle();
        }
    }

    /**
     * Walks the helper's list of a history and its predecessors backwards, so the list's last
     * element comes first and index 0 comes last; advancechangehistory uses the last one returned
     * to mark the live history. next has no guard of its own, so once exhausted the list iterator
     * throws NoSuchElementException.
     */
    private class ChangeHistoryIterator implements RepositoryIterator<ChangeHistoryHandle>
    {
        ListIterator<ChangeHistoryHandle> ch;

        public ChangeHistoryIterator(ChangeHistoryHandle startHistory) throws TeamRepositoryException
        {
            List<ChangeHistoryHandle> histories = getService(IVersionableProjectMoveSourceHandlerHelperService.class).getHistoryAndAllPredecessors(startHistory);
            // Positioned past the end so the walk starts from the last element.
            ch = histories.listIterator(histories.size());
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            return ch.hasPrevious();
        }

        @Override
        public ChangeHistoryHandle next() throws TeamRepositoryException
        {
            return ch.previous();
        }
    }

    /**
     * Orders all states of one auditable item so each state follows its predecessor and merge
     * predecessor, then hands them out with only the final state flagged current. The order is
     * built eagerly in the constructor and kept so reset can replay it.
     */
    private class AuditableStatesIterator implements RepositoryIterator<ItemHandleDTO>
    {
        Iterator<IAuditableHandle> states;
        ArrayList<IAuditableHandle> allStates;

        public AuditableStatesIterator(IAuditableHandle item) throws TeamRepositoryException
        {
            IRepositoryItemService isvc = getService(IRepositoryItemService.class);
            List<IAuditableHandle> l = Arrays.asList(isvc.fetchAllStates(item));
            // The current state id is read separately to check where the sort ends.
            UUID currentState = isvc.fetchItem(item, IRepositoryItemService.COMPLETE).getStateId();
            int max = l.size();
            // Capacity lets max entries fit the default load factor; for example 300 states give
            // 400.
            int capacity = max * 4 / 3;
            HashMap<UUID,ArrayList<IAuditableHandle>> depGraph = new HashMap<UUID, ArrayList<IAuditableHandle>>(capacity);
            HashMap<UUID,Integer> incomingCount = new HashMap<UUID, Integer>(capacity);
            for (int i = 0; i < max; )
            {
                // States are fetched in batches of 2048 to read their two parent links.
                int next = Math.min(max, i + 2048);
                List<IAuditableHandle> subL = l.subList(i, next);
                for (IAuditable s : isvc.fetchStates(subL.toArray(new IAuditableHandle[next - i]), IRepositoryItemService.COMPLETE))
                {
                    IAuditableHandle sh = (IAuditableHandle) s.getStateHandle();
                    IAuditableHandle pr = s.getPredecessorState();
                    // A missing parent is keyed as null, so states without a predecessor hang off
                    // the null root.
                    UUID p = pr == null ? null : pr.getStateId();
                    ArrayList<IAuditableHandle> children = depGraph.get(p);
                    if (children == null)
                    {
                        children = new ArrayList<IAuditableHandle>(1);
                        depGraph.put(p, children);
                    }
                    children.add(sh);
                    pr = s.getMergePredecessorState();
                    p = pr == null ? null : pr.getStateId();
                    children = depGraph.get(p);
                    if (children == null)
                    {
                        children = new ArrayList<IAuditableHandle>(1);
                        depGraph.put(p, children);
                    }
                    children.add(sh);

                    UUID state = sh.getStateId();
                    // Every state counts two incoming edges, one per parent slot, even when a slot
                    // is empty; a first state with no parents therefore appears twice in the null
                    // root's list.
                    Integer cnt = incomingCount.get(state);
                    if (cnt == null)
                        cnt = 2;
                    else
                        cnt = cnt.intValue() + 2;
                    incomingCount.put(state, cnt);
                }
                i = next;
            }
            ArrayList<UUID> toProcess = new ArrayList<UUID>();
            // Depth-first from the null root, using the list as a stack.
            toProcess.add(null);
            ArrayList<IAuditableHandle> sorted = new ArrayList<IAuditableHandle>(max);
            do
            {
                UUID state = toProcess.remove(toProcess.size() - 1);
                // Removing the children list ensures each state's outgoing edges are handled once.
                ArrayList<IAuditableHandle> children = depGraph.remove(state);
                if (children != null)
                {
                    for (IAuditableHandle h : children)
                    {
                        UUID childState = h.getStateId();
                        int cnt = incomingCount.get(childState).intValue();
                        // A count of 1 means this is the state's second and last edge, so both
                        // parents are placed; the count is not lowered further. For state T with
                        // predecessor S and no merge predecessor, the null root lowers T from 2 to
                        // 1, and T is placed only when S is popped.
                        if (cnt == 1)
                        {
                            toProcess.add(childState);
                            sorted.add(h);
                        }
                        else
                        {
                            // First edge seen: one parent is placed, the other is still awaited.
                            incomingCount.put(childState, cnt - 1);
                        }
                    }
                }
            }
            while(!toProcess.isEmpty());
            // A state whose parent is not among the fetched states is never reached, so the size
            // check fails with IllegalStateException.
            if (sorted.size() != max)
                throw new IllegalStateException();
            // The order must end at the item's current state, since next flags only the last state
            // handed out as current.
            if (!sorted.get(max - 1).getStateId().equals(currentState))
                throw new IllegalStateException();
            this.states = sorted.iterator();
            this.allStates = sorted;
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            return states.hasNext();
        }

        @Override
        public ItemHandleDTO next() throws TeamRepositoryException
        {
            IAuditableHandle next = states.next();
            // True only for the final state, which the constructor checked is the current one.
            return new ItemHandleDTO(next, !states.hasNext());
        }

        /**
         * Restarts from the first state of the same order without refetching; used for the second
         * pass over a change set's states.
         */
        public void reset()
        {
            states = allStates.iterator();
        }
    }

    /**
     * Like ComponentIterator but over workspaces flagged as streams; each row's id becomes a
     * workspace handle.
     */
    private class StreamIterator implements RepositoryIterator<IWorkspaceHandle>
    {
        IDataQueryResult streams;

        public StreamIterator(IItemHandle projectArea) throws TeamRepositoryException
        {
            IDataQuery q = IDataQuery.FACTORY.newInstance(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT);
            q.filter(
                    BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.stream()._isTrue()._and(
                            q.or(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.owner()._isTypeOf(IProjectArea.ITEM_TYPE)._and(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.owner().itemId()._eq(q.newUUIDArg())),
                                    BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.owner()._isTypeOf(ITeamArea.ITEM_TYPE))
                                    ._and(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.owner()._target(BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT).projectArea().itemId()._eq(q.newUUIDArg()))));

            q.select(BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT.itemId());
            UUID itemId = projectArea.getItemId();
            // Both UUID arguments are bound to the project area id, as in ComponentIterator.
            streams = getService(IServerQueryService.class).queryData(q, new Object[] { itemId, itemId });
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            if (streams == null)
                return false;
            boolean result = streams.hasNext();
            if (!result)
            {
                streams.close();
                streams = null;
            }
            return result;
        }

        @Override
        public IWorkspaceHandle next() throws TeamRepositoryException
        {
            if (!hasNext())
                throw new NoSuchElementException();
            IDataRow row = streams.nextDataRow();
            UUID id = row.getUUID(0);
            WorkspaceHandle wh = ScmFactory.eINSTANCE.createWorkspaceHandle();
            wh.setItemId(id);
            return wh;
        }
    }

    /**
     * Chains one StreamIterator per project area. All queries are issued in the constructor;
     * hasNext drops exhausted iterators from the head, and next fails with TeamRepositoryException
     * rather than NoSuchElementException when nothing is left.
     */
    private class AllStreamsIterator implements RepositoryIterator<IItemHandle>
    {
        private List<RepositoryIterator<IWorkspaceHandle>> iters = new ArrayList<RepositoryIterator<IWorkspaceHandle>>();
        public AllStreamsIterator(List<IProjectAreaHandle> projectAreas) throws TeamRepositoryException
        {
            for (IProjectAreaHandle ph : projectAreas)
            {
                RepositoryIterator<IWorkspaceHandle> subIter = new StreamIterator(ph);
                this.iters.add(subIter);
            }
        }
        @Override
        public boolean hasNext() throws TeamRepositoryException
        {
            while(!this.iters.isEmpty())
            {
                RepositoryIterator<IWorkspaceHandle> current = this.iters.get(0);
                if(current.hasNext())
                {
                    return true;
                }
                // Removing from the head keeps the active iterator at index 0.
                this.iters.remove(0);
            }
            return false;
        }
        @Override
        public IWorkspaceHandle next() throws TeamRepositoryException
        {
            if (this.iters.isEmpty())
            {
                throw new TeamRepositoryException("No more items");
            }
            RepositoryIterator<IWorkspaceHandle> current = this.iters.get(0);
            if (!current.hasNext())
            {
                throw new TeamRepositoryException("No more items");
            }
            return current.next();
        }
    }
    /**
     * Returns an iterator over all items that should be copied for the moved project areas.
     */
    public RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved)
            throws TeamRepositoryException
    {
        // Each call starts a new walk with an empty id map, so ids generated in one walk are not
        // seen by another.
        return new ScmItemsIterator(projectAreasMoved);
    }

    /**
     * Only the streams of the moved project areas are listed. Each handle is cast to a project
     * area handle, so any other handle type fails with ClassCastException.
     */
    public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved)
            throws TeamRepositoryException
    {
        List<IProjectAreaHandle> projectAreas = new ArrayList<IProjectAreaHandle>(projectAreasMoved.size());
        for (IItemHandle ph : projectAreasMoved)
            projectAreas.add((IProjectAreaHandle) ph);
        return new AllStreamsIterator(projectAreas);
    }

    /**
     * Decides by item kind whether an item belongs to one of the moved project areas: a managed
     * item through the process area ProcessUtils finds for it, a versionable state through the
     * components that contain it, and anything else through the base class.
     */
    @Override
    protected boolean isAppManagedItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved)
            throws TeamRepositoryException
    {
        Set<UUID> projectAreaIds = ConfigUtil.getItemIds(projectAreasMoved);
        IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
        if (item instanceof IManagedItem)
        {
            ItemProvider provider = getProvider(itemSvc);
            IProcessAreaHandle pah = ProcessUtils.getProcessArea((IManagedItem) item, provider);
            if (pah == null)
            {
                return false; // No project area available
            }

            // The process area may be a team area, so it is fetched to reach its project area
            // before the check.
            IProcessArea pa = (IProcessArea) itemSvc.fetchItem(pah, IRepositoryItemService.COMPLETE);
            IProjectAreaHandle project = pa.getProjectArea();
            return projectAreaIds.contains(project.getItemId());
        }
        else if (item instanceof IVersionableHandle)
        {
            // Components are looked up by state, so a handle without a state id is rejected.
            if (!item.hasStateId()  )
                throw new TeamRepositoryException(new IllegalArgumentException("Invalid versionable handle"));
            final IInternalTransactionService internalTxnSvc =
                getService(IInternalTransactionService.class);
            final IVersionableHandle versionable = (IVersionableHandle)item;

            // The component lookup runs inside a repository transaction and uses that
            // transaction's data mediator; the Boolean it returns is the answer.
            return internalTxnSvc.runInTransaction(true, new IRepositoryRunnable<Boolean>() {
                @Override
                public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
                {
                    IMappingService mappingService =
                        getService(IMappingService.class);
                    IComponentMetadataProviderManagerService cmpms =
                        getService(IComponentMetadataProviderManagerService.class);
                    // Wraps the transaction's mediator together with the mapping and metadata
                    // services and a read access mode.
                    ScmDataMediator scm = new ScmDataMediator((IRdbRepositoryDataMediator) txMediator, mappingService, cmpms,
                            IReadOnlyModeProvider.FACTORY.forReadAccess());
                    Map<UUID, Collection<IComponentHandle>> components = scm.getComponentsForStates(Collections.singletonList(versionable),
                            new PendingChangesCollector<>(txMediator, IChangeSet.ITEM_TYPE, false));
                    // The result map is keyed by state id; only the entry for this versionable's
                    // state is read.
                    Collection<IComponentHandle> comps = components.get(versionable.getStateId());

                    ItemProvider provider = getProvider(itemSvc);
                    // Returns true as soon as any containing component's process area belongs to a
                    // moved project area; components without a process area are skipped.
                    for (Iterator<IComponentHandle> iterator = comps.iterator(); iterator.hasNext();) {
                        IComponentHandle comp = iterator.next();
                        IProcessAreaHandle pah = ProcessUtils.getProcessArea(comp, provider);
                        if (pah == null)
                        {
                            // No project area available
                            continue;
                        }
                        IProcessArea pa = (IProcessArea) itemSvc.fetchItem(pah, IRepositoryItemService.COMPLETE);
                        IProjectAreaHandle project = pa.getProjectArea();
                        if (projectAreaIds.contains(project.getItemId())) {
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
        else
        {
            return super.isAppManagedItemAssociatedWithProjectAreas(item, projectAreasMoved);
        }
    }

    /**
     * Builds a new ServerItemProvider on each call from the current services, request URL and
     * authenticated contributor.
     */
    private ItemProvider getProvider(IRepositoryItemService itemSvc)
    {
        IScmService scm = getService(IScmService.class);
        IServerQueryService qs = getService(IServerQueryService.class);
        ITransactionService txn = getService(ITransactionService.class);
        IScmQueryService scmQuery = getService(IScmQueryService.class);
        return new ServerItemProvider(this, scm, itemSvc, qs, scmQuery, txn,
                getRequestRepositoryURL(), getAuthenticatedContributor());
    }

    /**
     * Caching wrapper around the item service, created on first request and cleared by deactivate;
     * volatile so a value set by one thread is seen by others.
     */
    private volatile IRepositoryItemService repositoryItemServiceForScm;


    @Override
    public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException
    {
        if(repositoryItemServiceForScm == null)
        {
            repositoryItemServiceForScm = new CacheItemServiceWrapper(getService(IRepositoryItemService.class),
                    getService(IComponentMetadataProviderManagerService.class));
        }
        return repositoryItemServiceForScm;
    }

    @Override
    public IScmDataMediator getScmMediator() throws TeamRepositoryException
    {
        IInternalTransactionService txnSvc = getService(IInternalTransactionService.class);
        IMappingService mappingService = getService(IMappingService.class);
        IComponentMetadataProviderManagerService cmpms = getService(
                IComponentMetadataProviderManagerService.class);
        // A mediator is obtained from AbstractScmService on each call, from the current
        // transaction, mapping and metadata services.
        return AbstractScmService.getScmMediator(txnSvc, mappingService, cmpms);
    }

    /**
     * Clears the cached item service wrapper after the base deactivation, so a later
     * getRepositoryItemServiceForScm builds a new one.
     */
    @Override
    protected void deactivate()
    {
        super.deactivate();
        this.repositoryItemServiceForScm = null;
    }
}
