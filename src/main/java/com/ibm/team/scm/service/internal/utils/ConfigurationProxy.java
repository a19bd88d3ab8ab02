/*
 * Models one configuration's item-to-selection map as layers: a base and an overrides layer, each
 * held in a PartialConfiguration cache, or a finalized base proxy chained underneath, with this
 * proxy's own unsaved add, update and delete calls in pendingChanges on top. Lookups read
 * pendingChanges first, then the base proxy or the overrides store, then the base store, and
 * gather cache misses into one mediator call whose rows are remembered back into the stores. The
 * lifecycle is ordered: edits and overwrite need a mutable proxy, finalizeUpdates sorts pending
 * changes into new, updated and deleted lists and makes the proxy immutable, and applyChanges
 * writes them through the mediator once any base proxy has applied its own. At apply time the
 * proxy either combines all layers into its own configuration or keeps a base reference and stores
 * only overrides, and the memoized selection counts are checked against what was written.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances come from the static factories: an empty new configuration, an existing one read from
 * an overrides store and an optional base store, or an existing one layered on a finalized base
 * proxy. Base proxies must be finalized before descendants read them and must apply before
 * descendants apply.
 */
public class ConfigurationProxy implements IConfigurationProxy {
    /**
     * This iterator is designed to unify the state selections in a catch-all PartialConfiguration plus any pending
     * changes to be applied on top of the catch-all when finalize.
     * 
     */
    private class SelectionsIterator implements Iterator<StateSelection> {
        /**
         * Walks the merged snapshot built in the constructor; it is set to null once exhausted so
         * hasNext moves on to pending changes.
         */
        Iterator<StateSelection> backingIterator;
        /**
         * One-element look-ahead filled by hasNext and cleared by next; null means nothing is
         * buffered.
         */
        StateSelection next;
        /**
         * Walks the pendingChanges values after the snapshot is used up; it is set to null when
         * exhausted.
         */
        Iterator<SSEntry> myChangesIterator;

        /**
         * Builds a map from item id to the selection visible beneath the pending changes, skipping
         * every item that has a pending change so the change is yielded later instead. Layer order
         * matters: base rows are put first and override rows then replace them or, when
         * non-present, remove them. Example: base {A, B}, overrides {B', non-present C}, pending
         * {A} ends as the snapshot {B'}, with the pending A following.
         */
        SelectionsIterator(IScmDataMediator mediator) throws InternalRepositoryException {
            Map<UUID, StateSelection> selections = new HashMap<UUID, StateSelection>();

            // A base proxy's iterator already yields the merged view of every layer beneath it, so
            // only items with pending changes need to be filtered out.
            if (baseProxy != null) {
                Iterator<StateSelection> it = baseProxy.iterator(mediator);
                while (it.hasNext()) {
                    StateSelection ss = it.next();
                    if (pendingChanges.containsKey(ss.getItem().getItemId())) {
                        continue;
                    }
                    selections.put(ss.getItem().getItemId(), ss);
                }
            } else {
                // Layers whose full selection set is not cached are gathered here for one combined
                // mediator call; the base is added before the overrides, which the first-element
                // and last-element checks below depend on.
                List<ConfigurationHandle> toFetch = new ArrayList<ConfigurationHandle>(2);

                if (baseStore != null) {
                    Map<UUID, StateSelection> base = baseStore.lookupStateSelectionsForAllItems();
                    if (base != null) {
                        for (Iterator<StateSelection> it = base.values().iterator(); it.hasNext();) {
                            StateSelection sel = it.next();
                            // A cached base row must carry a state; one without a state breaks
                            // what this merge assumes, so building the iterator fails with
                            // IllegalStateException.
                            if (sel.getState() == null) {
                                IllegalStateException ise = new IllegalStateException();
                                ConfigurationProxy.logger.error(LogMessageUtil.getISEMessage(), ise);
                                throw ise;
                            }
                            if (pendingChanges.containsKey(sel.getItem().getItemId())) {
                                continue;
                            }
                            selections.put(sel.getItem().getItemId(), sel);
                        }
                    } else {
                        toFetch.add(baseStore.getConfiguration());
                    }
                }
                // Keeps the cached overrides only when they have to wait for a fetched base; once
                // merged they are set to null so the fetch branch below does not merge them again.
                Map<UUID, StateSelection> overrides = null;
                if (overridesStore != null) {
                    overrides = overridesStore.lookupStateSelectionsForAllItems();
                    if (overrides == null) {
                        toFetch.add(overridesStore.getConfiguration());
                    } else if (toFetch.isEmpty()) {
                        for (Iterator<StateSelection> it = overrides.values().iterator(); it.hasNext();) {
                            StateSelection sel = it.next();
                            if (pendingChanges.containsKey(sel.getItem().getItemId())) {
                                continue;
                            }
                            // An overwritten proxy ignores lock status in the overrides layer, so
                            // a locked row is replaced by an unlocked copy before it is merged.
                            if (overwritten) {
                                sel = convertToUnlocked(sel);
                            }
                            // A non-present override, with neither state nor lock, hides the base
                            // row for that item instead of being listed itself.
                            if (sel.getState() == null && sel.getLockedBy() == null) {
                                selections.remove(sel.getItem().getItemId());
                            } else {
                                selections.put(sel.getItem().getItemId(), sel);
                            }
                        }
                        overrides = null;
                    }
                }
                if (!toFetch.isEmpty()) {
                    // The returned list mixes the rows of every fetched configuration;
                    // getInternalId tells them apart.
                    List<StateSelection> allSelections = mediator.retrieveAllStateSelections(toFetch);
                    // The base was fetched exactly when it is the first entry of toFetch, since
                    // the base store is queued first.
                    if (baseStore != null && toFetch.get(0).sameItemId(baseStore.getConfiguration())) {
                        UUID id = baseStore.getConfiguration().getItemId();
                        List<StateSelection> allBaseSelections = new ArrayList<StateSelection>();
                        for (Iterator<StateSelection> it = allSelections.iterator(); it.hasNext();) {
                            StateSelection sel = it.next();
                            // Only rows of the base configuration are taken. The full list,
                            // including items with pending changes, is remembered so the store's
                            // all-items cache is complete for later calls.
                            if (sel.getInternalId().equals(id)) {
                                if (sel.getState() == null) {
                                    IllegalStateException ise = new IllegalStateException();
                                    ConfigurationProxy.logger.error(LogMessageUtil.getISEMessage(), ise);
                                    throw ise;
                                }
                                allBaseSelections.add(sel);
                                if (pendingChanges.containsKey(sel.getItem().getItemId())) {
                                    continue;
                                }
                                selections.put(sel.getItem().getItemId(), sel);
                            }
                        }
                        baseStore.rememberStateSelectionsForAllItems(allBaseSelections);
                    }
                    // Cached overrides held back above are merged now, after the fetched base, so
                    // they take precedence over it.
                    if (overrides != null) {
                        for (StateSelection sel : overrides.values()) {
                            if (pendingChanges.containsKey(sel.getItem().getItemId())) {
                                continue;
                            }
                            if (overwritten) {
                                sel = convertToUnlocked(sel);
                            }
                            if (sel.getState() == null && sel.getLockedBy() == null) {
                                selections.remove(sel.getItem().getItemId());
                            } else {
                                selections.put(sel.getItem().getItemId(), sel);
                            }
                        }
                        overrides = null;
                    } else if (overridesStore != null && toFetch.get(toFetch.size() - 1).sameItemId(overridesStore.getConfiguration())) {
                        UUID id = overridesStore.getConfiguration().getItemId();
                        List<StateSelection> allOverridesSelections = new ArrayList<StateSelection>();
                        for (Iterator<StateSelection> it = allSelections.iterator(); it.hasNext();) {
                            StateSelection sel = it.next();
                            if (sel.getInternalId().equals(id)) {
                                // The row is collected before the pending-change skip and the lock
                                // stripping, so the remembered cache keeps the stored form.
                                allOverridesSelections.add(sel);
                                if (pendingChanges.containsKey(sel.getItem().getItemId())) {
                                    continue;
                                }
                                if (overwritten) {
                                    sel = convertToUnlocked(sel);
                                }

                                if (sel.getState() == null && sel.getLockedBy() == null) {
                                    selections.remove(sel.getItem().getItemId());
                                } else {
                                    selections.put(sel.getItem().getItemId(), sel);
                                }
                            }
                        }
                        overridesStore.rememberStateSelectionsForAllItems(allOverridesSelections);
                    }
                }
            }
            // The snapshot is fixed at this point, while pending changes are read lazily from the
            // live map once the snapshot is used up.
            backingIterator = selections.values().iterator();
            myChangesIterator = pendingChanges.values().iterator();
        }

        /**
         * Advances lazily and buffers what it finds in next, so repeated calls without next()
         * return true without consuming anything. Snapshot elements come first, then pending
         * changes.
         */
        public boolean hasNext() {
            if (next != null) {
                return true;
            }
            if (backingIterator != null) {
                if (backingIterator.hasNext()) {
                    next = backingIterator.next();
                    return true;
                }
                backingIterator = null;
            }
            if (myChangesIterator != null) {
                SSEntry entry;
                for (;;) {
                    if (!myChangesIterator.hasNext()) {
                        myChangesIterator = null;
                        return false;
                    }
                    entry = myChangesIterator.next();
                    // Pending deletions, with neither state nor lock, are skipped; a pending entry
                    // that has a lock but no state is still yielded.
                    if (!(entry.ss.getState() == null && entry.ss.getLockedBy() == null)) {
                        break;
                    }
                }
                next = entry.ss;
                return true;
            }
            return false;
        }

        /**
         * Uses hasNext to fill the look-ahead, then hands it out and clears the buffer so the
         * following call advances.
         */
        public StateSelection next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            StateSelection result = next;
            next = null;
            return result;
        }

        /**
         * The iterator is a read-only view over a snapshot and the pending changes, so removal is
         * refused.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Handle of the configuration this proxy describes; applyChanges writes into it and it serves
     * as the overrides configuration after most apply paths.
     */
    private final ConfigurationHandle self;

    /**
     * A new proxy starts mutable whatever its nodeHash, and applying it without changes makes it
     * its own overrides configuration.
     */
    private final boolean isNew; /* configuration is new */

    private static final Log logger = LogFactory.getLog(ConfigurationProxy.class);

    /**
     * Finalized proxy layered beneath this one. It is set by the proxy-based factory or by an
     * overwrite that may form a basis, and cleared when applyChanges combines. When set, lookups
     * delegate to it before any store.
     */
    private ConfigurationProxy baseProxy;

    /**
     * Cached view of the base configuration; its rows show unless the overrides layer or a pending
     * change replaces them.
     */
    private PartialConfiguration baseStore;

    /**
     * Cached view of the overrides configuration; its rows win over the base, and a non-present
     * row without the override flag means the item falls back to the base.
     */
    private PartialConfiguration overridesStore;

    /**
     * Set by overwrite. Afterwards hasChanges reports true, lock status read from the overrides
     * layer is ignored, and doClear may wipe stored rows before applying.
     */
    private boolean overwritten;

    /**
     * True for proxies built on a base proxy; doClear then does not wipe stored rows even after an
     * overwrite.
     */
    private boolean wasProxy;

    /**
     * Unsaved edits keyed by item id, one entry per item; each records whether the item was added,
     * modified or deleted since creation or the last overwrite.
     */
    private final Map<UUID, SSEntry> pendingChanges = new HashMap<UUID, SSEntry>();

    /**
     * Gates the lifecycle: editing methods need false, while counting, fetching and applying need
     * true. finalizeUpdates sets it, the constructor may start with it set, and only
     * reFinalizeUpdates clears it.
     */
    private boolean isImmutable;

    /**
     * Set once applyChanges finishes; it guards getBase and getOverrides and turns later
     * applyChanges calls into no-ops. A descendant may apply only after its base proxy has this
     * set.
     */
    private boolean updatesApplied;

    /**
     * Base configuration of the saved form; applyChanges leaves it null when it combined
     * everything into self or when the base proxy had no selections to offer as base.
     */
    private ConfigurationHandle baseConfiguration;

    /**
     * Configuration holding this proxy's overrides once applied; it becomes self on every apply
     * path except reusing an unchanged base proxy's configurations.
     */
    private ConfigurationHandle overridesConfiguration;

    /*
     * these are only computed at finalize time for immutable proxies
     */
    private List<StateSelection> newSelections;
    private List<StateSelection> updatedSelections;
    private List<StateSelection> deletedSelections;

    /**
     * Each count is memoized with a companion computed flag; applyChanges fills them from what it
     * wrote and throws if a previously computed value disagrees.
     */
    private long numSelections;
    private boolean computedNumSelections;

    /**
     * Rows reached through the base reference rather than stored in this configuration; zero when
     * combining.
     */
    private long numSelectionsInBase;
    private boolean computedNumSelectionsInBase;

    /**
     * Size of the merged view of all layers and changes, which is the row count a combine writes.
     */
    private long numSelectionsInCombination;
    private boolean computedNumSelectionsInCombination;

    /**
     * History node hash; a null or full hash makes an existing proxy start immutable, and
     * isLiveConfig tests it with checkComponentIdHash.
     */
    private final String nodeHash;

    private final UUID nodeId;

    private final boolean knownToBeSane; // configuration is known to be part of the modeled universe.

    /**
     * An existing proxy whose nodeHash is null or passes the full-hash check is created already
     * immutable, so it can be neither edited nor finalized; the three change lists are created
     * empty here because finalizeUpdates will return early for it. New proxies always start
     * mutable and get their lists in finalizeUpdates.
     */
    private ConfigurationProxy(ConfigurationHandle self, String nodeHash, UUID nodeId, boolean knownToBeSane, boolean isNew) {
        this.self = self;
        this.isNew = isNew;
        this.isImmutable = !isNew && (nodeHash == null || HistoryGraphUtil.checkFullHash(nodeHash));
        if (isImmutable) {
            newSelections = new ArrayList<StateSelection>();
            updatedSelections = new ArrayList<StateSelection>();
            deletedSelections = new ArrayList<StateSelection>();
        }
        this.nodeHash = nodeHash;
        this.nodeId = nodeId;
        this.knownToBeSane = knownToBeSane;
    }

    public ConfigurationHandle getConfiguration() {
        return self;
    }

    /*
     * Returns the configuration of the base proxy, or null if there is none.
     */
    public ConfigurationHandle getPredecessorToSave() {
        // Callable only once finalized; applyChanges clears baseProxy when it combines, after
        // which this returns null.
        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must finalize before calling getPredecessorToSave");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        if (baseProxy != null) {
            return baseProxy.getConfiguration();
        }

        return null;
    }

    public String getHistoryNodeHash() {
        return nodeHash;
    }

    public UUID getHistoryNodeId() {
        return nodeId;
    }

    /*
     * Returns the overrides configuration when it is a different item than `self',
     * otherwise null.
     */
    public ConfigurationHandle getSuccessorToSave() {
        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must finalize before calling getSuccessorToSave");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        if (overridesStore == null) {
            return null;
        }

        // An overrides store that is this proxy's own configuration is no separate successor.
        if (overridesStore.getConfiguration().sameItemId(getConfiguration())) {
            return null;
        }
        return overridesStore.getConfiguration();
    }

    /*
     * Use with great care.
     */
    public ConfigurationHandle getOverrides() {
        // The value is settled only by applyChanges, which reassigns both overridesConfiguration
        // and baseConfiguration.
        if (!updatesApplied) {
            IllegalStateException ise = new IllegalStateException("Must apply updates before calling getOverrides");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        return overridesConfiguration;
    }

    /*
     * Use with great care.
     */
    public ConfigurationHandle getBase() {
        if (!updatesApplied) {
            IllegalStateException ise = new IllegalStateException("Must apply updates before calling getBase");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        return baseConfiguration;
    }

    /**
     * Counts rows reached through the base reference. When combining, the base is merged into this
     * configuration, so none stay there. Otherwise a base proxy with an empty base hands its whole
     * count over as our base, since applyChanges then uses its overrides as our base, while a base
     * proxy that has a base shares that base's count. Without a proxy the base store's count is
     * used. The result is memoized.
     */
    public long numSelectionsInBase(IScmDataMediator mediator) throws InternalRepositoryException {
        long nSelections;

        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must finalize before calling numSelectionsInBase");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (computedNumSelectionsInBase) {
            return numSelectionsInBase;
        }

        if (combineWithBase(mediator)) {
            /*
             * If we are combining, we won't care about elements in base
             * when applying updates.
             */
            nSelections = 0;
        } else {
            if (baseProxy != null) {
                if (baseProxy.numSelectionsInBase(mediator) == 0) {
                    nSelections = baseProxy.numSelections(mediator);
                } else {
                    nSelections = baseProxy.numSelectionsInBase(mediator);
                }
            } else if (baseStore != null) {
                nSelections = baseStore.numSelections();
            } else {
                nSelections = 0;
            }
        }

        numSelectionsInBase = nSelections;
        computedNumSelectionsInBase = true;
        return numSelectionsInBase;
    }

    /**
     * Counts rows stored in this configuration itself after applying: the combined total when
     * combining, else its own new minus deleted rows plus whatever the clone step in applyChanges
     * copies in. Memoized after the first call.
     */
    public long numSelections(IScmDataMediator mediator) throws InternalRepositoryException {
        long nSelections;

        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must be finalized before we can determine number of selections");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (computedNumSelections) {
            return numSelections;
        }

        if (combineWithBase(mediator)) {
            nSelections = determineNumSelectionsForCombine(mediator);
            this.numSelections = nSelections;
            computedNumSelections = true;
            return numSelections;
        }

        // Updated rows replace rows one for one, so only new and deleted change the count.
        // Example: 3 new, 1 deleted and a base proxy that has its own base plus 10 selections of
        // its own gives 3 - 1 + 10 = 12.
        nSelections = newSelections.size() - deletedSelections.size();

        if (baseProxy != null) {
            // A base proxy without a base hands its overrides over as our base, so they add
            // nothing here; with a base, its overrides are cloned into ours and counted.
            if (baseProxy.numSelectionsInBase(mediator) != 0) {
                nSelections += baseProxy.numSelections(mediator);
            }
        } else if (overridesStore != null) {
            // After an overwrite with a non-empty base, only override rows that differ from the
            // base are counted, from the caches when both full sets are cached and by the mediator
            // otherwise.
            if (overridesStore.numSelections() != 0) {
                if (overwritten && baseStore != null && baseStore.numSelections() != 0) {
                    Map<UUID, StateSelection> baseSelections = baseStore.lookupStateSelectionsForAllItems();
                    if (baseSelections != null) {
                        Map<UUID, StateSelection> overrides = overridesStore.lookupStateSelectionsForAllItems();
                        if (overrides != null) {
                            nSelections += countChangedSelectionsInOverridesForClone(baseSelections, overrides);
                            baseSelections = null;
                        } else {
                            baseSelections = null;
                            nSelections += mediator.computeNumChangedSelectionsInOverridesForClone(baseStore.getConfiguration(), overridesStore.getConfiguration());
                        }
                    } else {
                        nSelections += mediator.computeNumChangedSelectionsInOverridesForClone(baseStore.getConfiguration(), overridesStore.getConfiguration());
                    }
                } else {
                    nSelections += overridesStore.numSelections();
                }
            }
        }

        this.numSelections = nSelections;
        computedNumSelections = true;

        return numSelections;
    }

    /**
     * Counts the merged view of the layers beneath and the finalized changes, which is how many
     * rows a combine writes. It starts from the merged count below, then adjusts it by the change
     * lists according to their override flags, and memoizes the result.
     */
    private long determineNumSelectionsForCombine(IScmDataMediator mediator) throws InternalRepositoryException {
        long nSelections;

        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must be finalized before we can determine number of selections in combination");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (computedNumSelectionsInCombination) {
            return numSelectionsInCombination;
        }

        // A base proxy without a base holds everything in its own rows, so its plain count is the
        // merged count; otherwise its own merged count is used recursively.
        if (baseProxy != null) {
            if (baseProxy.numSelectionsInBase(mediator) == 0) {
                nSelections = baseProxy.numSelections(mediator);
            } else {
                nSelections = baseProxy.determineNumSelectionsForCombine(mediator);
            }
        } else {
            if (overridesStore == null || overridesStore.numSelections() == 0) {
                /*
                 * No selections in overrides, so nSelections will be equal to number in base
                 */
                nSelections = (baseStore == null ? 0 : baseStore.numSelections());
            } else {
                // With both layers non-empty, the merge is counted from the cached maps when both
                // are fully cached, else the mediator counts it.
                if (baseStore != null && baseStore.numSelections() != 0) {
                    Map<UUID, StateSelection> baseSelections = baseStore.lookupStateSelectionsForAllItems();
                    if (baseSelections != null) {
                        Map<UUID, StateSelection> overrides = overridesStore.lookupStateSelectionsForAllItems();
                        if (overrides != null) {
                            nSelections = countSelectionsForCombination(baseSelections, overrides);
                            baseSelections = null;
                        } else {
                            baseSelections = null;
                            nSelections = mediator.computeNumSelectionsInCombination(baseStore.getConfiguration(), overridesStore.getConfiguration(), !overwritten);
                        }
                    } else {
                        nSelections = mediator.computeNumSelectionsInCombination(baseStore.getConfiguration(), overridesStore.getConfiguration(), !overwritten);
                    }
                } else {
                    // An empty or missing base leaves the overrides count as the merged count.
                    nSelections = overridesStore.numSelections();
                }
            }
        }

        // Updates flagged as override replace an override row that had hidden the item, so each
        // adds one; unflagged updates that turn the item non-present remove one.
        for (Iterator<StateSelection> it = updatedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (sel.isOverride()) {
                nSelections++;
            } else if (sel.getState() == null && sel.getLockedBy() == null) {
                nSelections--;
            }
        }

        // Deletions drop the override row so the base shows again: flagged, they revive an item
        // the overrides had hidden and add one; unflagged with no state, they remove an item that
        // had only an override row.
        for (Iterator<StateSelection> it = deletedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (sel.isOverride()) {
                nSelections++;
            } else if (sel.getState() == null) {
                nSelections--;
            }
        }

        // New rows flagged as override shadow a present base row, so they add nothing unless they
        // are non-present, which hides that row; unflagged new rows are items absent below and add
        // one.
        for (Iterator<StateSelection> it = newSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (sel.isOverride()) {
                if (sel.getState() == null && sel.getLockedBy() == null) {
                    nSelections--;
                }
            } else {
                nSelections++;
            }
        }

        this.numSelectionsInCombination = nSelections;
        computedNumSelectionsInCombination = true;

        return numSelectionsInCombination;
    }

    /**
     * Counts the merge of two fully cached layers, starting from the base size. After an overwrite
     * only state matters: a stateless override removes a base item and a stated one adds an item
     * the base lacks. Otherwise a row with neither state nor lock removes one, and any other row
     * adds one when the base lacks the item. Example, not overwritten: base {A, B}, overrides {B
     * deleted, C} gives 2 - 1 + 1 = 2.
     */
    private long countSelectionsForCombination(Map<UUID, StateSelection> baseSelections, Map<UUID, StateSelection> overrides) {
        long cnt;

        if (overwritten) {
            cnt = baseSelections.size();
            for (Iterator<StateSelection> it = overrides.values().iterator(); it.hasNext();) {
                StateSelection sel = it.next();
                if (sel.getState() == null) {
                    if (baseSelections.containsKey(sel.getItem().getItemId())) {
                        cnt--;
                    }
                } else if (!baseSelections.containsKey(sel.getItem().getItemId())) {
                    cnt++;
                }
            }
        } else {
            cnt = baseSelections.size();
            for (Iterator<StateSelection> it = overrides.values().iterator(); it.hasNext();) {
                StateSelection sel = it.next();
                if (sel.getState() == null && sel.getLockedBy() == null) {
                    cnt--;
                } else if (!baseSelections.containsKey(sel.getItem().getItemId())) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * Counts override rows that differ from the base: a stateless override counts only when the
     * base has a state for the item, and a stated one counts when the base lacks the item or holds
     * another state. Example: base {A:s1, B:s2}, overrides {A:s1, B:s3, C without state} gives 1.
     */
    private long countChangedSelectionsInOverridesForClone(Map<UUID, StateSelection> baseSelections, Map<UUID, StateSelection> overrides) {
        long cnt = 0;
        for (Iterator<StateSelection> it = overrides.values().iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            StateSelection base = baseSelections.get(sel.getItem().getItemId());
            if (sel.getState() == null) {
                if (base == null || base.getState() == null) {
                    continue;
                }
                cnt++;
            } else if (base == null || !sel.getState().equals(base.getState())) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Decides whether applyChanges merges everything into this configuration instead of keeping a
     * base reference. cnt estimates the rows this configuration would hold on its own and baseSize
     * the rows left in the base, and it combines when cnt is more than half of baseSize. Example:
     * 3 new, 1 deleted, an overrides store of 50 and a base store of 100 give cnt 52, and 104 >
     * 100, so it combines. Without a base store or base proxy it returns false.
     */
    @SuppressWarnings("null")
    /* non null when (baseStore != null || baseProxy != null) && isImmutable */
    private boolean combineWithBase(IScmDataMediator mediator) throws InternalRepositoryException {
        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must finalize before calling combineWithBase");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        if (baseStore == null && baseProxy == null) {
            return false;
        }

        long baseSize;

        long cnt = newSelections.size() - deletedSelections.size();
        if (baseProxy != null) {
            // A base proxy without a base hands over its overrides as our base, so they form the
            // base size; otherwise its base is shared and its overrides count toward our own rows.
            if (baseProxy.numSelectionsInBase(mediator) == 0) {
                baseSize = baseProxy.numSelections(mediator);
            } else {
                baseSize = baseProxy.numSelectionsInBase(mediator);
                cnt += baseProxy.numSelections(mediator);
            }
        } else {
            if (baseStore != null) {
                baseSize = baseStore.numSelections();
            } else {
                baseSize = 0;
            }
            if (overridesStore != null) {
                cnt += overridesStore.numSelections();
            }
        }

        if (cnt * 2 > baseSize) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * This is the object we would clone state selections from if we decide not to combine.
     */
    @SuppressWarnings("null")
    /* non-null when method returns non-null */
    private ConfigurationHandle cloneFrom() {
        // A base proxy's overrides hold its rows beyond its base; getOverrides throws unless that
        // proxy has already applied its changes.
        if (baseProxy != null) {
            return baseProxy.getOverrides();
        }

        if (overridesStore == null) {
            return null;
        }

        // An overrides store that is self already holds the rows, so nothing needs cloning.
        if (getConfiguration().sameItemId(overridesStore.getConfiguration())) {
            return null;
        }

        return overridesStore.getConfiguration();
    }

    /**
     * True only for an existing configuration that was overwritten without having been built on a
     * base proxy; applyChanges then clears its stored rows before writing.
     */
    private boolean doClear() {
        if (!isNew && overwritten && !wasProxy) {
            return true;
        }
        return false;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isKnownToBeSane() {
        return knownToBeSane;
    }

    public boolean isLiveConfig() {
        return HistoryGraphUtil.checkComponentIdHash(nodeHash);
    }

    /**
     * An overwrite counts as a change even with no pending edits, since the whole contents were
     * replaced.
     */
    public boolean hasChanges() {

        if (pendingChanges.isEmpty() && !overwritten) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A new proxy has no layers, so each lookup falls through to a placeholder selection without
     * state until items are added.
     */
    public static ConfigurationProxy forNewEmptyConfiguration(ConfigurationHandle self, String nodeHash, UUID nodeId, boolean knownToBeSane) {
        return new ConfigurationProxy(self, nodeHash, nodeId, knownToBeSane, true);
    }

    /**
     * The proxy's own handle is the overrides configuration, so writes land in the same
     * configuration the overrides layer reads from; baseConfig may be null.
     */
    public static ConfigurationProxy forExistingConfiguration(PartialConfiguration baseConfig, PartialConfiguration overrides,
            String nodeHash, UUID nodeId) {
        ConfigurationProxy proxy = new ConfigurationProxy(overrides.getConfiguration(), nodeHash, nodeId, true, false);
        proxy.overridesStore = overrides;
        proxy.overridesConfiguration = overrides.getConfiguration();
        if (baseConfig != null) {
            proxy.baseStore = baseConfig;
            proxy.baseConfiguration = baseConfig.getConfiguration();
        }

        return proxy;
    }

    /*
     * Create a new ConfigurationProxy whose base is `baseConfig'
     */
    public static ConfigurationProxy forExistingConfiguration(ConfigurationProxy baseConfig, ConfigurationHandle cfg, String nodeHash, UUID nodeId,
            IScmDataMediator mediator) throws InternalRepositoryException {
        // The base proxy is finalized first because the new proxy reads it through methods that
        // need immutability; its configuration references are copied until applyChanges reassigns
        // them.
        baseConfig.finalizeUpdates(mediator);
        ConfigurationProxy proxy = new ConfigurationProxy(cfg, nodeHash, nodeId, true, false);
        proxy.baseProxy = baseConfig;
        proxy.overridesConfiguration = baseConfig.overridesConfiguration;
        proxy.baseConfiguration = baseConfig.baseConfiguration;
        proxy.wasProxy = true;

        return proxy;
    }

    /*
     * Completely overwrites contents of the current proxy (which is presumably brand new)
     * but referencing different partial stores.
     */
    public void overwrite(ConfigurationProxy newBasis, boolean mayFormBasis, IScmDataMediator mediator) throws InternalRepositoryException {
        // The basis must be another proxy known to be sane, and this proxy must still be mutable.
        if (newBasis == this) {
            throw new IllegalArgumentException();
        }
        if (!newBasis.knownToBeSane) {
            throw new IllegalArgumentException();
        }
        if (isImmutable) {
            IllegalStateException ise = new IllegalStateException("You told me it was immutable *****");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        overwritten = true;
        // A basis that may form a basis is finalized and chained beneath as baseProxy, with both
        // stores dropped; otherwise its stores, base proxy and pending changes are copied and the
        // basis is left mutable.
        if (mayFormBasis) {
            newBasis.finalizeUpdates(mediator);
        }
        // Edits made before the overwrite are discarded; the new contents come entirely from the
        // basis.
        pendingChanges.clear();
        if (!mayFormBasis) {
            this.baseStore = newBasis.baseStore;
            this.baseConfiguration = newBasis.baseConfiguration;
            this.overridesStore = newBasis.overridesStore;
            this.baseProxy = newBasis.baseProxy;
            this.overridesConfiguration = newBasis.overridesConfiguration;

            // Copied entries keep their add, modify and delete flags, but the SSEntry copy
            // constructor strips locks, so the copied pending selections carry none.
            for (Iterator<Map.Entry<UUID, SSEntry>> it = newBasis.pendingChanges.entrySet().iterator(); it.hasNext();) {
                Map.Entry<UUID, SSEntry> elem = it.next();
                UUID itemId = elem.getKey();
                SSEntry orig = elem.getValue();
                SSEntry entry = new SSEntry(orig);
                pendingChanges.put(itemId, entry);
            }
        } else {
            this.baseStore = null;
            this.baseConfiguration = newBasis.baseConfiguration;
            this.overridesStore = null;
            this.baseProxy = newBasis;
            this.overridesConfiguration = newBasis.overridesConfiguration;
        }
    }

    /**
     * Adds an item absent from the current view and fails if the resolved selection has a state or
     * a lock. An existing pending entry, such as a pending delete, is reused and marked modified;
     * otherwise a new entry is marked added, which lets a later deleteItem simply drop it.
     */
    public void addItem(StateSelection ss) throws InternalRepositoryException {
        if (isImmutable) {
            IllegalStateException ise = new IllegalStateException("You told me it was immutable *****");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // A selection needs a state or a lock; the combination of neither is how a deletion is
        // represented.
        if (ss.getState() == null && ss.getLockedBy() == null) {
            throw new IllegalArgumentException("State must not be null");
        }

        UUID itemId = ss.getItem().getItemId();

        StateSelection existing = lookupStateSelectionForItem(ss.getItem());

        if (existing != null && (existing.getState() != null || existing.getLockedBy() != null)) {
            InternalRepositoryException ire = new InternalRepositoryException("Item is already in the configuration.  config id = " + self.getItemId() + "; "
                    + " item id = " + itemId + "; " + " item name = '" + ss.getName() + "'");
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }
        SSEntry entry = pendingChanges.get(itemId);
        if (entry != null) {
            entry.ss = ss;
            entry.modified = true;
            entry.deleted = false;
        } else {
            entry = new SSEntry(ss);
            entry.added = true;
            pendingChanges.put(itemId, entry);
        }
    }

    /**
     * Replaces the selection of an item that is not deleted. A first update creates a modified
     * entry; later ones only swap the selection and keep the entry's flags, so an added item stays
     * added.
     */
    public void updateItem(StateSelection ss) throws InternalRepositoryException {
        if (isImmutable) {
            IllegalStateException ise = new IllegalStateException("You told me it was immutable *****");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (ss.getState() == null && ss.getLockedBy() == null) {
            throw new IllegalArgumentException("State must not be null");
        }

        // TODO check for updates that cause parent cycles;
        // TODO check for updates that cause filename collisions;
        // TODO maybe check that the item is same type and uuid as original

        UUID itemId = ss.getItem().getItemId();

        StateSelection existing = lookupStateSelectionForItem(ss.getItem());

        // A resolved selection with neither state nor lock means the item is deleted or unknown,
        // and it cannot be updated.
        if (existing != null && existing.getState() == null && existing.getLockedBy() == null) {
            InternalRepositoryException ire = new InternalRepositoryException(
                    "Can not update an item that has already been deleted from the configuration. config id = "
                            + self.getItemId() + "; " + " item id = " + itemId + "; " + " item name = '" + ss.getName() + "'");
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }

        SSEntry entry = pendingChanges.get(itemId);
        if (entry == null) {
            entry = new SSEntry(ss);
            entry.modified = true;
            pendingChanges.put(itemId, entry);
        } else {
            entry.ss = ss;
        }
    }

    /**
     * Records a deletion with a fully empty selection: no state, parent, name or lock. Deleting an
     * item still pending as added just drops the entry, since it never reached the stored layers;
     * otherwise the entry becomes a delete carrying the empty selection.
     */
    public void deleteItem(StateSelection ss) throws InternalRepositoryException {
        if (isImmutable) {
            IllegalStateException ise = new IllegalStateException("You told me it was immutable *****");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        if (ss.getState() != null) {
            throw new IllegalArgumentException("State must be null");
        }
        // TODO do we like these checks?
        if (ss.getParent() != null) {
            throw new IllegalArgumentException("Parent must be null");
        }
        // An empty name is accepted as well as null.
        if (ss.getName() != null && ss.getName().length() != 0) {
            throw new IllegalArgumentException("Name must be null but is " + ss.getName());
        }
        if (ss.getLockedBy() != null) {
            throw new IllegalArgumentException("Locked by must be null");
        }

        UUID itemId = ss.getItem().getItemId();

        StateSelection existing = lookupStateSelectionForItem(ss.getItem());
        if (existing != null && existing.getState() == null && existing.getLockedBy() == null) {
            InternalRepositoryException ire = new InternalRepositoryException(
                    "Can not delete an item that has already been deleted from the configuration. config id = "
                            + self.getItemId() + "; " + " item id = " + itemId + "; " + " item name = '" + ss.getName() + "'");
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }

        SSEntry entry = pendingChanges.get(itemId);
        if (entry == null) {
            entry = new SSEntry(ss);
            entry.deleted = true;
            pendingChanges.put(itemId, entry);
        } else if (entry.added) {
            pendingChanges.remove(itemId);
        } else {
            entry.modified = false;
            entry.deleted = true;
            entry.ss = ss;
        }
    }

    /**
     * Resolves from caches only: pending changes first, then the base proxy, then overrides over
     * base. Returns null when a store has not cached the item, which callers treat as a need to
     * fetch from the mediator; with no layers at all it returns a fresh selection with only the
     * item set.
     */
    private StateSelection lookupStateSelectionForItem(IVersionableHandle item) {
        UUID itemId = item.getItemId();

        SSEntry entry = pendingChanges.get(itemId);
        if (entry != null) {
            return entry.ss;
        }

        if (baseProxy != null) {
            return baseProxy.lookupStateSelectionForItem(item);
        }

        if (overridesStore != null) {
            StateSelection ss = overridesStore.lookupStateSelectionForItem(item);
            if (ss == null) {
                return null;
            }
            // With a base store, a non-present row without the override flag means the overrides
            // hold nothing for the item, so resolution goes on to the base; without a base the row
            // is returned as is.
            if (baseStore != null) {
                if (ss.getState() == null && !ss.isOverride()) {
                    // not present in overrides means get it from base.
                    ss = null;
                }
            }
            if (ss != null) {
                // Override rows of an overwritten proxy are reported unlocked.
                if (overwritten) {
                    ss = convertToUnlocked(ss);
                }
                return ss;
            }
        }
        // The base store's answer is final here, including null for an uncached item.
        if (baseStore != null) {
            return baseStore.lookupStateSelectionForItem(item);
        }

        /*
         * make a 'new' selection as this is the easiest way to not have it
         * be a live selection.
         */
        StateSelection selection = ScmFactory.eINSTANCE.createStateSelection();
        selection.setItem(item);

        return selection;
    }

    public StateSelection getStateSelectionsForItem(IVersionableHandle handle, IScmDataMediator mediator) throws InternalRepositoryException {
        Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
        getStateSelectionsForItems(Collections.singletonList(handle), results, mediator);
        return results.get(handle.getItemId());
    }

    public Map<UUID, StateSelection> getStateSelectionsForItems(Collection<? extends IVersionableHandle> handles, IScmDataMediator mediator)
            throws InternalRepositoryException {
        Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
        getStateSelectionsForItems(handles, results, mediator);
        return results;
    }

    /**
     * Resolves what it can from caches and pending changes and sends every miss to the mediator in
     * one fetch. Entries are put into the caller's map, replacing any existing entry for the same
     * item.
     */
    public void getStateSelectionsForItems(Collection<? extends IVersionableHandle> handles, Map<UUID, StateSelection> results, IScmDataMediator mediator)
            throws InternalRepositoryException {

        List<IVersionableHandle> needToRetrieve = new ArrayList<IVersionableHandle>();
        for (Iterator<? extends IVersionableHandle> it = handles.iterator(); it.hasNext();) {
            IVersionableHandle handle = it.next();
            StateSelection sel = lookupStateSelectionForItem(handle);
            if (sel != null) {
                results.put(handle.getItemId(), sel);
            } else {
                needToRetrieve.add(handle);
            }
        }

        if (!needToRetrieve.isEmpty()) {
            fetchStateSelectionsForItems(needToRetrieve, results, mediator);
        }
    }

    /**
     * Map form of the list variant below, keyed by item id.
     */
    public void getStateSelectionsForItemsWithoutParent(Map<UUID, StateSelection> results, IScmDataMediator mediator) throws InternalRepositoryException {

        List<StateSelection> roots = getStateSelectionsForItemsWithoutParent(mediator);
        for (Iterator<StateSelection> it = roots.iterator(); it.hasNext();) {
            StateSelection ss = it.next();
            UUID itemId = ss.getItem().getItemId();
            results.put(itemId, ss);
        }
    }

    /**
     * Finds root items, those with a state and no parent, in the merged view. Candidates are
     * gathered from each store's parentless rows, the base proxy's roots and pending changes, then
     * each is resolved through the full lookup, so a root in one layer that a higher layer moved
     * or deleted is dropped.
     */
    public List<StateSelection> getStateSelectionsForItemsWithoutParent(IScmDataMediator mediator) throws InternalRepositoryException {

        Collection<StateSelection> overridesRoots = null;
        List<ConfigurationHandle> toLookup = new ArrayList<ConfigurationHandle>(2);
        // Each store's root list comes from its root cache, else is derived from its all-items
        // cache and remembered, else is left for one mediator call covering both stores.
        if (overridesStore != null) {
            overridesRoots = overridesStore.lookupStateSelectionsForItemsWithoutParents();
            if (overridesRoots == null) {
                Map<UUID, StateSelection> allSel = overridesStore.lookupStateSelectionsForAllItems();
                if (allSel != null) {
                    overridesRoots = new ArrayList<StateSelection>(1);
                    for (Iterator<StateSelection> it = allSel.values().iterator(); it.hasNext();) {
                        StateSelection sel = it.next();
                        if (sel.getParent() == null) {
                            overridesRoots.add(sel);
                        }
                    }
                    overridesStore.rememberStateSelectionsForItemsWithoutParents(overridesRoots);
                } else {
                    toLookup.add(overridesStore.getConfiguration());
                }
            }
        }
        Collection<StateSelection> baseRoots = null;
        if (baseStore != null) {
            baseRoots = baseStore.lookupStateSelectionsForItemsWithoutParents();
            if (baseRoots == null) {
                Map<UUID, StateSelection> allSel = baseStore.lookupStateSelectionsForAllItems();
                if (allSel != null) {
                    baseRoots = new ArrayList<StateSelection>(1);
                    for (Iterator<StateSelection> it = allSel.values().iterator(); it.hasNext();) {
                        StateSelection sel = it.next();
                        if (sel.getParent() == null) {
                            baseRoots.add(sel);
                        }
                    }
                    baseStore.rememberStateSelectionsForItemsWithoutParents(baseRoots);
                } else {
                    toLookup.add(baseStore.getConfiguration());
                }
            }
        }

        if (toLookup.isEmpty() == false) {
            // The combined result is split back per store by internal id, and each store remembers
            // its roots for later calls.
            List<StateSelection> selections = mediator.retrieveStateSelectionsForItemsWithoutParent(toLookup);

            if (overridesStore != null && overridesRoots == null) {
                UUID id = overridesStore.getConfiguration().getItemId();
                overridesRoots = new ArrayList<StateSelection>(1);
                for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
                    StateSelection sel = it.next();
                    if (sel.getInternalId().equals(id)) {
                        overridesRoots.add(sel);
                    }
                }
                overridesStore.rememberStateSelectionsForItemsWithoutParents(overridesRoots);
            }

            if (baseStore != null && baseRoots == null) {
                UUID id = baseStore.getConfiguration().getItemId();
                baseRoots = new ArrayList<StateSelection>(1);
                for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
                    StateSelection sel = it.next();
                    if (sel.getInternalId().equals(id)) {
                        baseRoots.add(sel);
                    }
                }
                baseStore.rememberStateSelectionsForItemsWithoutParents(baseRoots);
            }
        }

        /* Collect the candidate roots; their final selections are resolved below. */
        Set<UUID> items = new HashSet<UUID>(1);
        // Candidates are deduplicated by item id through the set, and the list keeps one handle
        // per item for the resolving lookup.
        List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(1);

        if (baseRoots != null) {
            for (Iterator<StateSelection> it1 = baseRoots.iterator(); it1.hasNext();) {
                StateSelection sel = it1.next();
                if (items.add(sel.getItem().getItemId())) {
                    toFetch.add(sel.getItem());
                }
            }
        }

        if (overridesRoots != null) {
            for (Iterator<StateSelection> it2 = overridesRoots.iterator(); it2.hasNext();) {
                StateSelection sel = it2.next();
                if (items.add(sel.getItem().getItemId())) {
                    toFetch.add(sel.getItem());
                }
            }
        }

        // The base proxy's roots are already resolved; the state and parent test repeats the
        // filter for candidates taken from it.
        if (baseProxy != null) {
            for (Iterator<StateSelection> it1 = baseProxy.getStateSelectionsForItemsWithoutParent(mediator).iterator(); it1.hasNext();) {
                StateSelection ss = it1.next();
                if (ss.getState() != null && ss.getParent() == null) {
                    if (items.add(ss.getItem().getItemId())) {
                        toFetch.add(ss.getItem());
                    }
                }
            }
        }

        /* Check the pendingChanges, i.e. changes not yet persisted but meant for this proxy and not meant for the baseProxy (if there is one)
         * If any of them is a root with known state, we need to collect it in the toFetch list */
        for (Iterator<SSEntry> it = pendingChanges.values().iterator(); it.hasNext();) {
            SSEntry entry = it.next();
            if (entry.ss.getState() != null && entry.ss.getParent() == null) {
                if (items.add(entry.ss.getItem().getItemId())) {
                    toFetch.add(entry.ss.getItem());
                }
            }
        }

        /* first remove any references hanging around */
        baseRoots = null;
        overridesRoots = null;
        // The set is reused to drop duplicate item ids from the resolved results.
        items.clear();

        Map<UUID, StateSelection> selections = getStateSelectionsForItems(toFetch, mediator);
        List<StateSelection> results = new ArrayList<StateSelection>(1);
        for (Iterator<StateSelection> it4 = selections.values().iterator(); it4.hasNext();) {
            StateSelection sel = it4.next();
            // A candidate is a root only if its final selection has a state and no parent.
            if (sel.getParent() == null && sel.getState() != null) {
                if (items.add(sel.getItem().getItemId())) {
                    results.add(sel);
                }
            }
        }

        return results;
    }

    /*
     * Resolves the items in `unknownItems' from cached data.
     * Items already present in results are removed; an item whose selection has a parent
     * is replaced by a folder handle for that parent, otherwise it is removed.
     */
    private void lookupStateSelectionsForItemsAndAncestors(LinkedList<IVersionableHandle> unknownItems, Map<UUID, StateSelection> results) {
        // Walks the list in place: a replaced element is stepped back over so the parent handle is
        // examined next, climbing the ancestor chain from cache until an uncached item or a root
        // is reached. Uncached items stay in the list for the caller to fetch.
        ListIterator<IVersionableHandle> iter = unknownItems.listIterator();
        while (iter.hasNext()) {
            IVersionableHandle item = iter.next();
            if (results.containsKey(item.getItemId())) {
                // this really is paranoia but it's cheap to check (contains).
                iter.remove();
                continue;
            }
            UUID itemId = item.getItemId();
            StateSelection ss = this.lookupStateSelectionForItem(item);
            if (ss == null) {
                // A null value marks the item as seen but uncached; the element stays for the
                // fetch, which overwrites the null with the real selection.
                results.put(itemId, null);
                continue;
            }
            results.put(itemId, ss);
            UUID parentId = ss.getParent();
            if (parentId != null) {
                FolderHandle parent = ScmFactory.eINSTANCE.createFolderHandle();
                parent.setItemId(parentId);
                iter.set(parent);
                // Stepping back makes the following next() return the parent handle just set.
                iter.previous();
            } else {
                iter.remove();
            }
        }
    }

    /**
     * Repeats cache resolution, a mediator fetch for the leftovers and replacing fetched items
     * with their parents until no item remains, then adds placeholders for requested handles still
     * unresolved. Example: for a file under folders F1 and F0 with only the file cached, the first
     * pass caches the file and stops at F1, the fetch resolves F1 and replaces it with F0, and the
     * next pass handles F0 from cache or another fetch.
     */
    public void getStateSelectionsForItemsAndAncestors(Collection<? extends IVersionableHandle> handles, Map<UUID, StateSelection> results,
            IScmDataMediator mediator) throws InternalRepositoryException {
        LinkedList<IVersionableHandle> unknownItems = new LinkedList<IVersionableHandle>(handles);
        while (!unknownItems.isEmpty()) {
            lookupStateSelectionsForItemsAndAncestors(unknownItems, results);
            if (!unknownItems.isEmpty()) {
                fetchStateSelectionsForItems(unknownItems, results, mediator);
                replaceItemIdWithParentId(unknownItems, results);
            }
        }
        addMissingItems(results, handles);
    }

    /**
     * Resolves every child, then looks up the distinct parent folders of those that have a state;
     * deleted children and roots add nothing.
     */
    public void getStateSelectionsForParentsOfItems(Collection<IVersionableHandle> kids, Map<UUID, StateSelection> results, IScmDataMediator mediator)
            throws InternalRepositoryException {
        if (kids.isEmpty()) {
            return;
        }
        Map<UUID, StateSelection> forItems = getStateSelectionsForItems(kids, mediator);
        // Keyed by parent id, so several children in one folder produce a single lookup.
        Map<UUID, IVersionableHandle> parents = new HashMap<UUID, IVersionableHandle>(kids.size(), 0.75f);

        for (Iterator<StateSelection> it = forItems.values().iterator(); it.hasNext();) {
            StateSelection ss = it.next();
            if (ss.getState() == null) {
                continue;
            }
            UUID parentId = ss.getParent();

            if (parentId != null) {
                parents.put(ss.getParent(), (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(ss.getParent(), null));
            }
        }
        getStateSelectionsForItems(parents.values(), results, mediator);
    }

    // TODO consider Iterator<S E>
    public void getStateSelectionsForChildrenOfItems(Collection<? extends IVersionableHandle> parents, Map<UUID, StateSelection> results, IScmDataMediator mediator)
            throws InternalRepositoryException {
        // Candidate children are gathered from every layer, then resolved through the full lookup;
        // only those whose final selection has a state and one of the given parents are kept, so a
        // child moved elsewhere by a higher layer is dropped. An empty parent collection returns
        // without touching results.
        if (parents.isEmpty()) {
            return;
        }
        List<IVersionableHandle> children = new ArrayList<IVersionableHandle>();
        Set<UUID> idSet = new HashSet<UUID>();

        List<ConfigurationHandle> toLookupConfigs = new ArrayList<ConfigurationHandle>(2);
        List<IVersionableHandle> toLookupChildren = new ArrayList<IVersionableHandle>();

        // Each parent's children come from the store's per-parent cache. On the first miss the
        // store's all-items cache, if present, is grouped by parent for that and every later
        // parent and remembered per parent, which ends the loop; if absent, this store joins the
        // mediator fetch and every later uncached parent is queued too.
        if (overridesStore != null) {
            boolean triedAllSelections = false;
            int remaining = parents.size();
            for (Iterator<? extends IVersionableHandle> it = parents.iterator(); it.hasNext();) {
                IVersionableHandle parent = it.next();

                Collection<StateSelection> overridesChildren = overridesStore.lookupStateSelectionsForChildrenOfItem(parent);
                if (overridesChildren != null) {
                    for (Iterator<StateSelection> it2 = overridesChildren.iterator(); it2.hasNext();) {
                        StateSelection sel = it2.next();
                        IVersionableHandle item = sel.getItem();
                        if (idSet.add(item.getItemId())) {
                            children.add(item);
                        }
                    }
                    // should we cache these results?
                } else if (triedAllSelections == false) {
                    triedAllSelections = true;
                    Map<UUID, StateSelection> allSel = overridesStore.lookupStateSelectionsForAllItems();
                    if (allSel == null) {
                        toLookupConfigs.add(overridesStore.getConfiguration());
                        toLookupChildren.add(parent);
                        continue;
                    }

                    /*
                     * group the cached selections by the remaining parents
                     */
                    Map<UUID, Collection<StateSelection>> parentSet = new HashMap<UUID, Collection<StateSelection>>(remaining * 4 / 3);
                    // The shared empty list marks a parent as wanted; it is swapped for a real
                    // list at the first child found, so parents without children have the empty
                    // list remembered.
                    Collection<StateSelection> empty = Collections.emptyList();
                    parentSet.put(parent.getItemId(), empty);
                    // Draining the outer iterator registers every remaining parent; the break
                    // below then ends the outer loop, since they are all handled.
                    while (it.hasNext()) {
                        parentSet.put(it.next().getItemId(), empty);
                    }

                    for (Iterator<StateSelection> it2 = allSel.values().iterator(); it2.hasNext();) {
                        StateSelection sel = it2.next();
                        Collection<StateSelection> currentChildren = parentSet.get(sel.getParent());
                        if (currentChildren != null) {
                            IVersionableHandle item = sel.getItem();
                            if (idSet.add(item.getItemId())) {
                                children.add(item);
                            }
                            if (currentChildren.isEmpty()) {
                                currentChildren = new ArrayList<StateSelection>();
                                parentSet.put(sel.getParent(), currentChildren);
                            }
                            currentChildren.add(sel);
                        }
                    }

                    // Parents answered from the per-parent cache before the miss are not in
                    // parentSet and are skipped.
                    for (Iterator<? extends IVersionableHandle> it2 = parents.iterator(); it2.hasNext();) {
                        IVersionableHandle h = it2.next();
                        Collection<StateSelection> childSelections = parentSet.get(h.getItemId());
                        if (childSelections != null) {
                            overridesStore.rememberChildren(h, childSelections);
                        }
                    }
                    break;
                } else {
                    toLookupChildren.add(parent);
                }
                remaining--;
            }
        }
        // Same procedure for the base store; its configuration is queued after any overrides
        // configuration, which the first and last checks on toLookupConfigs rely on.
        if (baseStore != null) {
            boolean triedAllSelections = false;
            int remaining = parents.size();
            for (Iterator<? extends IVersionableHandle> it = parents.iterator(); it.hasNext();) {
                IVersionableHandle parent = it.next();

                Collection<StateSelection> baseChildren = baseStore.lookupStateSelectionsForChildrenOfItem(parent);
                if (baseChildren != null) {
                    for (Iterator<StateSelection> it2 = baseChildren.iterator(); it2.hasNext();) {
                        StateSelection sel = it2.next();
                        IVersionableHandle item = sel.getItem();
                        if (idSet.add(item.getItemId())) {
                            children.add(item);
                        }
                    }
                } else if (triedAllSelections == false) {
                    triedAllSelections = true;
                    Map<UUID, StateSelection> allSel = baseStore.lookupStateSelectionsForAllItems();
                    if (allSel == null) {
                        toLookupConfigs.add(baseStore.getConfiguration());
                        toLookupChildren.add(parent);
                        continue;
                    }

                    /*
                     * group the cached selections by the remaining parents
                     */
                    Map<UUID, Collection<StateSelection>> parentSet = new HashMap<UUID, Collection<StateSelection>>(remaining * 4 / 3);
                    Collection<StateSelection> empty = Collections.emptyList();
                    parentSet.put(parent.getItemId(), empty);
                    while (it.hasNext()) {
                        parentSet.put(it.next().getItemId(), empty);
                    }

                    for (Iterator<StateSelection> it2 = allSel.values().iterator(); it2.hasNext();) {
                        StateSelection sel = it2.next();
                        Collection<StateSelection> currentChildren = parentSet.get(sel.getParent());
                        if (currentChildren != null) {
                            IVersionableHandle item = sel.getItem();
                            if (idSet.add(item.getItemId())) {
                                children.add(item);
                            }
                            if (currentChildren.isEmpty()) {
                                currentChildren = new ArrayList<StateSelection>();
                                parentSet.put(sel.getParent(), currentChildren);
                            }
                            currentChildren.add(sel);
                        }
                    }

                    for (Iterator<? extends IVersionableHandle> it2 = parents.iterator(); it2.hasNext();) {
                        IVersionableHandle h = it2.next();
                        Collection<StateSelection> childSelections = parentSet.get(h.getItemId());
                        if (childSelections != null) {
                            baseStore.rememberChildren(h, childSelections);
                        }
                    }
                    break;
                } else {
                    toLookupChildren.add(parent);
                }

                remaining--;
            }
        }

        if (!toLookupConfigs.isEmpty()) {
            // One call serves both stores; rows are split by internal id, grouped by parent and
            // remembered for each queued parent, with an empty list for parents that got no rows.
            List<StateSelection> selections = mediator.retrieveStateSelectionsForChildrenOfItems(toLookupConfigs, toLookupChildren);

            if (overridesStore != null && toLookupConfigs.get(0).sameItemId(overridesStore.getConfiguration())) {
                UUID id = overridesStore.getConfiguration().getItemId();
                Map<UUID, List<StateSelection>> childMap = new HashMap<UUID, List<StateSelection>>();
                for (Iterator<StateSelection> it2 = selections.iterator(); it2.hasNext();) {
                    StateSelection sel = it2.next();
                    if (sel.getInternalId().equals(id)) {
                        IVersionableHandle item = sel.getItem();
                        if (idSet.add(item.getItemId())) {
                            children.add(item);
                        }
                        List<StateSelection> parentsChildren = childMap.get(sel.getParent());
                        if (parentsChildren == null) {
                            parentsChildren = new ArrayList<StateSelection>();
                            childMap.put(sel.getParent(), parentsChildren);
                        }
                        parentsChildren.add(sel);
                    }
                }
                for (Iterator<IVersionableHandle> it3 = toLookupChildren.iterator(); it3.hasNext();) {
                    IVersionableHandle parent = it3.next();
                    List<StateSelection> parentsChildren = childMap.get(parent.getItemId());
                    if (parentsChildren == null) {
                        parentsChildren = Collections.emptyList();
                    }
                    overridesStore.rememberChildren(parent, parentsChildren);
                }
            }

            // The base was fetched when it is the last queued configuration, since it is queued
            // after the overrides.
            if (baseStore != null && toLookupConfigs.get(toLookupConfigs.size() - 1).sameItemId(baseStore.getConfiguration())) {
                UUID id = baseStore.getConfiguration().getItemId();
                Map<UUID, List<StateSelection>> childMap = new HashMap<UUID, List<StateSelection>>();
                for (Iterator<StateSelection> it2 = selections.iterator(); it2.hasNext();) {
                    StateSelection sel = it2.next();
                    if (sel.getInternalId().equals(id)) {
                        IVersionableHandle item = sel.getItem();
                        if (idSet.add(item.getItemId())) {
                            children.add(item);
                        }
                        List<StateSelection> parentsChildren = childMap.get(sel.getParent());
                        if (parentsChildren == null) {
                            parentsChildren = new ArrayList<StateSelection>();
                            childMap.put(sel.getParent(), parentsChildren);
                        }
                        parentsChildren.add(sel);
                    }
                }
                for (Iterator<IVersionableHandle> it3 = toLookupChildren.iterator(); it3.hasNext();) {
                    IVersionableHandle parent = it3.next();
                    List<StateSelection> parentsChildren = childMap.get(parent.getItemId());
                    if (parentsChildren == null) {
                        parentsChildren = Collections.emptyList();
                    }
                    baseStore.rememberChildren(parent, parentsChildren);
                }
            }
        }

        // Sized from the parent count divided by the default load factor.
        Set<UUID> parentIds = new HashSet<UUID>((int) (parents.size() / 0.75));
        for (Iterator<? extends IVersionableHandle> it = parents.iterator(); it.hasNext();) {
            parentIds.add(it.next().getItemId());
        }

        // Children visible through the base proxy are already resolved; only those still holding a
        // state under one of the given parents become candidates.
        if (baseProxy != null) {
            Map<UUID, StateSelection> sels = new HashMap<UUID, StateSelection>();
            baseProxy.getStateSelectionsForChildrenOfItems(parents, sels, mediator);
            for (Iterator<StateSelection> it2 = sels.values().iterator(); it2.hasNext();) {
                StateSelection ss = it2.next();
                if (ss.getState() == null) {
                    continue;
                }
                if (parentIds.contains(ss.getParent())) {
                    if (idSet.add(ss.getItem().getItemId())) {
                        children.add(ss.getItem());
                    }
                }
            }
        }

        // Pending additions and moves into one of the parents become candidates too; the final
        // resolution below drops items a pending change moved away.
        for (Iterator<SSEntry> it5 = pendingChanges.values().iterator(); it5.hasNext();) {
            SSEntry e = it5.next();
            if (e.ss.getState() == null) {
                continue;
            }
            if (parentIds.contains(e.ss.getParent())) {
                if (idSet.add(e.ss.getItem().getItemId())) {
                    children.add(e.ss.getItem());
                }
            }
        }
        idSet = null;

        // Resolution applies every layer, so results receive only children whose effective parent
        // is one of the given parents.
        Map<UUID, StateSelection> selections = getStateSelectionsForItems(children, mediator);
        for (Iterator<StateSelection> it4 = selections.values().iterator(); it4.hasNext();) {
            StateSelection sel = it4.next();
            if (sel.getState() == null) {
                continue;
            }
            if (parentIds.contains(sel.getParent())) {
                results.put(sel.getItem().getItemId(), sel);
            }
        }
    }

    /**
     * Fetches items the caches could not resolve. A store is queried only if some item is uncached
     * in it; when every item is cached in the base store those rows are reused and the base is not
     * queried. After one mediator call the rows are remembered and split by internal id, and each
     * item resolves to its override, then its base row, then a placeholder.
     */
    private void fetchStateSelectionsForItems(Collection<? extends IVersionableHandle> items, Map<UUID, StateSelection> results, IScmDataMediator mediator)
            throws InternalRepositoryException {
        List<ConfigurationHandle> configs = new ArrayList<ConfigurationHandle>(2);

        if (overridesStore != null) {
            for (Iterator<? extends IVersionableHandle> it = items.iterator(); it.hasNext();) {
                IVersionableHandle h = it.next();
                StateSelection sel = overridesStore.lookupStateSelectionForItem(h);
                // One uncached item is enough to query the overrides configuration for all items,
                // so it is added once.
                if (sel == null) {
                    configs.add(overridesStore.getConfiguration());
                    break;
                } else if (sel.getState() == null && sel.isOverride() == false) {
                    continue;
                } else {
                    // TODO assert failure
                    throw new IllegalStateException();
                }
            }
        }
        Map<UUID, StateSelection> base = null;
        if (baseStore != null) {
            for (Iterator<? extends IVersionableHandle> it = items.iterator(); it.hasNext();) {
                IVersionableHandle h = it.next();
                StateSelection sel = baseStore.lookupStateSelectionForItem(h);
                if (sel != null) {
                    if (base == null) {
                        base = new HashMap<UUID, StateSelection>();
                    }
                    if (sel.getState() != null) {
                        base.put(sel.getItem().getItemId(), sel);
                    }
                    continue;
                }
                // One uncached item forces a base query for all items, so the partial map of
                // cached rows is discarded.
                base = null;
                configs.add(baseStore.getConfiguration());
                break;
            }
        }

        // With no store left to query, only a base proxy can answer; without one the state is
        // treated as illegal.
        if (configs.size() == 0) {
            // TODO assert failure
            if (baseProxy == null) {
                throw new IllegalStateException();
            }
            baseProxy.getStateSelectionsForItems(items, results, mediator);
            return;
        }

        List<StateSelection> selections = mediator.retrieveStateSelectionsForItems(configs, items);
        rememberSelections(selections);
        if (base == null) {
            base = new HashMap<UUID, StateSelection>();
        }
        Map<UUID, StateSelection> overrides = new HashMap<UUID, StateSelection>();
        UUID baseId = (baseStore == null ? null : baseStore.getConfiguration().getItemId());
        for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            // Non-present rows without the override flag are skipped so the item falls through
            // from the overrides to the base.
            if (sel.getState() == null && sel.isOverride() == false) {
                continue;
            }

            if (sel.getInternalId().equals(baseId)) {
                base.put(sel.getItem().getItemId(), sel);
                continue;
            }
            if (overwritten) {
                sel = convertToUnlocked(sel);
            }
            overrides.put(sel.getItem().getItemId(), sel);
        }
        for (Iterator<? extends IVersionableHandle> it = items.iterator(); it.hasNext();) {
            IVersionableHandle h = it.next();
            StateSelection sel = overrides.get(h.getItemId());
            if (sel == null) {
                sel = base.get(h.getItemId());
                if (sel == null) {
                    // Items found in neither layer get an empty selection rather than no entry.
                    sel = makeMissingSelection(h);
                }
            }
            results.put(h.getItemId(), sel);
        }
    }

    /**
     * Routes each fetched row into the cache of the store whose configuration id matches the row's
     * internal id; rows of other configurations are ignored.
     */
    private void rememberSelections(List<StateSelection> selections) {
        if (baseStore != null) {
            UUID id = baseStore.getConfiguration().getItemId();

            for (Iterator<StateSelection> it1 = selections.iterator(); it1.hasNext();) {
                StateSelection sel = it1.next();
                if (sel.getInternalId().equals(id)) {
                    baseStore.rememberStateSelection(sel);
                }
            }
        }
        if (overridesStore != null) {
            UUID id = overridesStore.getConfiguration().getItemId();
            for (Iterator<StateSelection> it1 = selections.iterator(); it1.hasNext();) {
                StateSelection sel = it1.next();
                if (sel.getInternalId().equals(id)) {
                    overridesStore.rememberStateSelection(sel);
                }
            }
        }
    }

    /*
     * preconditions:
     * unknownItems is contains only items whose parent might not be known
     * results contains state selections for every item in unknownItems
     * 
     * postconditions:
     * every item in unknownItems will be of type FolderHandle and will contain
     * the item id of the desired items parent.
     * if an item has no parent, it __will__ be removed from unknownItems.
     */
    private void replaceItemIdWithParentId(LinkedList<IVersionableHandle> unknownItemIds, Map<UUID, StateSelection> results) {
        ListIterator<IVersionableHandle> iter = unknownItemIds.listIterator();
        while (iter.hasNext()) {
            IVersionableHandle item = iter.next();
            UUID itemId = item.getItemId();
            StateSelection ss = results.get(itemId);
            // Each remaining item was passed to the fetch just before, which puts an entry for
            // each, so a missing entry is treated as an illegal state.
            if (ss == null) {
                // i don't know if i want to throw lowerlevelexception or a runtime exception
                // TODO replace with real exception
                IllegalStateException ise = new IllegalStateException();
                logger.error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            // Deleted items end the ancestor walk just as roots do.
            if (ss.getState() == null) {
                iter.remove();
                continue;
            }
            UUID parentId = ss.getParent();
            if (parentId == null) {
                iter.remove();
                continue;
            }
            FolderHandle parent = ScmFactory.eINSTANCE.createFolderHandle();
            parent.setItemId(parentId);
            iter.set(parent);
        }
    }

    /**
     * Gives each requested handle an entry, using an empty selection where the entry is absent or
     * null, so every requested id maps to a non-null selection.
     */
    private static void addMissingItems(Map<UUID, StateSelection> results, Collection<? extends IVersionableHandle> handles) {
        for (Iterator<? extends IVersionableHandle> it = handles.iterator(); it.hasNext();) {
            IVersionableHandle handle = it.next();
            UUID itemId = handle.getItemId();
            StateSelection ss = results.get(itemId);
            if (ss != null) {
                continue;
            }
            // TODO log warning

            ss = makeMissingSelection(handle);

            results.put(handle.getItemId(), ss);
        }
    }

    /**
     * The placeholder carries only a handle built from the given one by
     * SCMItemUtil.newVersionableHandle and has no state, so callers read it as non-present.
     */
    private static StateSelection makeMissingSelection(IVersionableHandle handle) {
        StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        // TODO search for folder;
        handle = SCMItemUtil.newVersionableHandle(handle, false);
        ss.setItem(handle);
        return ss;
    }

    /**
     * One pending change per item: the selection to store plus flags. added marks an item new to
     * this proxy, so deleting it drops the entry; deleted marks a pending removal; modified marks
     * a replacement of an existing item or the re-adding of a deleted one.
     */
    private static class SSEntry implements Cloneable {
        StateSelection ss;

        boolean added;

        boolean modified;

        boolean deleted;

        SSEntry(StateSelection ss) {
            this.ss = ss;
            this.added = false;
            this.modified = false;
            this.deleted = false;
        }

        /**
         * Copy used by overwrite: the selection loses any lock and the flags are kept.
         */
        SSEntry(SSEntry orig) {
            this.ss = convertToUnlocked(orig.ss);
            this.added = orig.added;
            this.modified = orig.modified;
            this.deleted = orig.deleted;
        }

    }

    /**
     * Without pending changes, a proxy on a base proxy shows exactly the base proxy's view, so
     * that iterator is returned directly; otherwise a merged snapshot is built, which may fetch
     * layers that are not fully cached.
     */
    public Iterator<StateSelection> iterator(IScmDataMediator mediator) throws InternalRepositoryException {
        if (pendingChanges.isEmpty() && baseProxy != null) {
            return baseProxy.iterator(mediator);
        }
        return new SelectionsIterator(mediator);
    }

    /**
     * Re-derives the change lists against a new base proxy. Allowed only when this proxy is
     * finalized and its current base proxy is new; it swaps the base, makes the proxy mutable
     * again and finalizes, which rebuilds all three lists from pendingChanges.
     */
    public void reFinalizeUpdates(IScmDataMediator mediator, ConfigurationProxy newBase) throws InternalRepositoryException {
        if (baseProxy == null) {
            // TODO fix this and the following
            throw new IllegalStateException();
        }
        if (baseProxy.isNew() == false) {
            throw new IllegalStateException();
        }
        if (this.isImmutable == false) {
            throw new IllegalStateException();
        }

        baseProxy = newBase;
        this.isImmutable = false;
        finalizeUpdates(mediator);
    }

    /**
     * Classifies each pending change as new, updated or deleted relative to the layers beneath,
     * then makes the proxy immutable; later calls return at once. On a base proxy, base and
     * override rows for all changed items come from it in one call; otherwise each entry is
     * classified from the store caches where possible and the rest are fetched together.
     */
    public void finalizeUpdates(IScmDataMediator mediator) throws InternalRepositoryException {
        if (isImmutable) {
            // TODO perhaps assert instead
            return;
        }

        List<IVersionableHandle> toLookup = new ArrayList<IVersionableHandle>();

        newSelections = new ArrayList<StateSelection>();
        updatedSelections = new ArrayList<StateSelection>();
        deletedSelections = new ArrayList<StateSelection>();

        if (pendingChanges.isEmpty() == false) {
            if (baseProxy != null) {
                List<IVersionableHandle> items = new ArrayList<IVersionableHandle>(pendingChanges.size());
                for (Iterator<SSEntry> it = pendingChanges.values().iterator(); it.hasNext();) {
                    items.add(it.next().ss.getItem());
                }
                StateSelection[] selections = baseProxy.fetchBaseAndOverrideSelections(items, mediator);
                int top = items.size();
                // The array holds two slots per item, base then override, so j advances twice for
                // each i; the items list fixes the order in which the pendingChanges values were
                // read.
                for (int i = 0, j = 0; i < top; i++) {
                    IVersionableHandle item = items.get(i);
                    StateSelection base = selections[j++];
                    StateSelection override = selections[j++];

                    finalizeSelection(item, override, base);
                }
            } else {
                for (Iterator<SSEntry> it = pendingChanges.values().iterator(); it.hasNext();) {
                    SSEntry e = it.next();
                    if (!processEntryFromCache(e)) {
                        toLookup.add(e.ss.getItem());
                    }
                }
                if (!toLookup.isEmpty()) {
                    processEntriesFromMediator(toLookup, mediator);
                }
            }
        }
        // Set last, so a failing fetch leaves the proxy mutable and the lists are rebuilt on the
        // next attempt.
        isImmutable = true;
    }

    /*
     * postconditions:
     * returns an array twice the length of items
     * even indexed elements hold the base selection of an item, odd indexed
     * elements its override selection; either may be null
     */
    private StateSelection[] fetchBaseAndOverrideSelections(List<IVersionableHandle> items, IScmDataMediator mediator) throws InternalRepositoryException {
        // Called on a base proxy by its descendant, which needs the change lists that finalizing
        // creates.
        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("Must finalize before calling fetchBaseAndOverrideSelections");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        /*
         * Without a base, or when combining with it, the resolved selection of each
         * present item is returned in the base slot and the override slots stay null.
         */
        if ((baseProxy == null && baseStore == null) || combineWithBase(mediator)) {
            StateSelection[] result = new StateSelection[items.size() * 2];
            Map<UUID, StateSelection> sel = getStateSelectionsForItems(items, mediator);
            for (int i = 0, j = 0; i < items.size(); i++) {
                IVersionableHandle h = items.get(i);
                StateSelection s = sel.get(h.getItemId());
                // A resolved selection without a state leaves the base slot null, which
                // finalizeSelection reads as no base.
                if (s.getState() != null) {
                    result[j] = s;
                }
                j += 2;
            }
            return result;
        }
        if (baseProxy == null) {
            return fetchStateSelectionsForBaseAndOverridesWhenNotCombiningAndHaveBase(items, mediator);
        } else {
            return fetchStateSelectionsForBaseAndOverridesWhenNotCombiningAndHaveProxy(items, mediator);
        }
    }

    /*
     * baseProxy != null
     * baseProxy.isImmutable == true
     */
    @SuppressWarnings("null")
    private //
    StateSelection[] fetchStateSelectionsForBaseAndOverridesWhenNotCombiningAndHaveProxy(List<IVersionableHandle> items, IScmDataMediator mediator) //
            throws InternalRepositoryException {

        // Starts from what lies beneath the base proxy, then lays this proxy's finalized changes
        // over the override slots: new and updated rows replace the slot, deletions set it to
        // null, and untouched items keep the value from beneath.
        StateSelection[] mySelections = baseProxy.fetchBaseAndOverrideSelections(items, mediator);

        Map<UUID, StateSelection> overridden = new HashMap<UUID, StateSelection>();

        for (Iterator<StateSelection> it = newSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            overridden.put(sel.getItem().getItemId(), sel);
        }
        for (Iterator<StateSelection> it = updatedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            overridden.put(sel.getItem().getItemId(), sel);
        }
        for (Iterator<StateSelection> it = deletedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            overridden.put(sel.getItem().getItemId(), null);
        }

        // Odd indexes are the override slots; containsKey separates a recorded deletion, stored as
        // a null value, from an item this proxy did not change.
        for (int i = 1, j = 0; j < items.size(); i += 2, j++) {
            IVersionableHandle h = items.get(j);
            StateSelection sel = overridden.get(h.getItemId());
            if (sel == null && !overridden.containsKey(h.getItemId())) {
                continue;
            }
            mySelections[i] = sel;
        }
        return mySelections;
    }

    /*
     * preconditions:
     * baseProxy == null
     * baseStore != null
     * 
     * postconditions:
     * will return array whose length is items.length * 2
     * even indexed elements will contain base selections
     * odd indexed elements will contain override selections
     */
    private //
    StateSelection[] fetchStateSelectionsForBaseAndOverridesWhenNotCombiningAndHaveBase(List<IVersionableHandle> items, IScmDataMediator mediator) //
            throws InternalRepositoryException {

        // Two work sets track the items still lacking an override or a base row; items leave them
        // once answered from the change lists or the caches, and whatever remains is fetched from
        // the mediator in one call.
        Map<UUID, IVersionableHandle> toFetchOverrides = new HashMap<UUID, IVersionableHandle>(items.size() * 4 / 3);
        Map<UUID, IVersionableHandle> toFetchBase = new HashMap<UUID, IVersionableHandle>(items.size() * 4 / 3);
        for (Iterator<IVersionableHandle> it = items.iterator(); it.hasNext();) {
            IVersionableHandle h = it.next();
            toFetchOverrides.put(h.getItemId(), h);
            toFetchBase.put(h.getItemId(), h);
        }

        /* this is where we will place overrides entries */
        Map<UUID, StateSelection> overridesSelections = new HashMap<UUID, StateSelection>(items.size() * 4 / 3);

        // This proxy's finalized changes take priority over the stored overrides; deletions leave
        // the override slot empty without a lookup.
        for (Iterator<StateSelection> it = newSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (toFetchOverrides.remove(sel.getItem().getItemId()) != null) {
                overridesSelections.put(sel.getItem().getItemId(), sel);
            }
        }
        for (Iterator<StateSelection> it = updatedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (toFetchOverrides.remove(sel.getItem().getItemId()) != null) {
                overridesSelections.put(sel.getItem().getItemId(), sel);
            }
        }
        for (Iterator<StateSelection> it = deletedSelections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            toFetchOverrides.remove(sel.getItem().getItemId());
        }

        if (overridesStore != null) {
            for (Iterator<IVersionableHandle> it = toFetchOverrides.values().iterator(); it.hasNext();) {
                IVersionableHandle h = it.next();
                StateSelection sel = overridesStore.lookupStateSelectionForItem(h);
                if (sel == null) {
                    continue;
                }
                // After an overwrite a locked override is kept, unlocked, only if its state
                // differs from the base, or it has a state and there is no base; otherwise it
                // becomes a non-present row, which is skipped below. Example: override state s1
                // locked and base state s1 leave only the base slot filled.
                if (overwritten && sel.getLockedBy() != null) {
                    /*
                     * When we overwrite, we don't get non-present selections in the
                     * overrides. Hence, we consider just the state and completely
                     * ignore the lock status.
                     */
                    StateSelection base = null;
                    if (baseStore != null) {
                        base = baseStore.lookupStateSelectionForItem(h);
                        // With the base row uncached the comparison is postponed: the item stays
                        // in the overrides work set and is decided in the second pass after the
                        // fetch.
                        if (base == null) {
                            // base selection not cached yet; leave the item to be fetched
                            continue;
                        }
                    }
                    boolean willBePresentAfterCopy;
                    if (base == null) {
                        willBePresentAfterCopy = (sel.getState() != null); // we know it's a locked selection
                    } else {
                        willBePresentAfterCopy = !statesEqual(sel, base); // this does not pick the lock because we compare the states
                    }
                    if (willBePresentAfterCopy) {
                        sel = convertToUnlocked(sel);
                    } else {
                        sel = convertToUnlockedNonPresent(sel);
                    }

                }
                // The item counts as answered even when its row is non-present, so it is not
                // fetched again.
                it.remove();
                if (sel.getState() == null && sel.isOverride() == false) {
                    continue;
                }
                overridesSelections.put(h.getItemId(), sel);
            }
        } else {
            /*
             * no overridesStore mean that we don't look for overrides, i.e. all those
             * entries in `toFetchOverrides' are itemId's which do not appear in the overrides
             * list in mediator or in this proxy itself
             */
            toFetchOverrides.clear();
        }

        Map<UUID, StateSelection> baseSelections = new HashMap<UUID, StateSelection>(items.size() * 4 / 3);

        // Base rows come from the cache when present; a non-present row without the override flag
        // leaves the base slot empty.
        for (Iterator<IVersionableHandle> it = toFetchBase.values().iterator(); it.hasNext();) {
            IVersionableHandle h = it.next();
            StateSelection sel = baseStore.lookupStateSelectionForItem(h);
            if (sel == null) {
                continue;
            }
            it.remove();
            if (sel.getState() == null && sel.isOverride() == false) {
                continue;
            }
            baseSelections.put(h.getItemId(), sel);
        }

        // Every item was answered from cache, so no mediator call is needed.
        if (toFetchBase.isEmpty() && toFetchOverrides.isEmpty()) {
            StateSelection[] result = new StateSelection[items.size() * 2];
            for (int i = 0, j = 0; j < items.size(); j++) {
                IVersionableHandle h = items.get(j);
                result[i++] = baseSelections.get(h.getItemId());
                result[i++] = overridesSelections.get(h.getItemId());
            }
            return result;
        }

        // One fetch covers the union of both work sets; a configuration is queried only when its
        // work set is non-empty.
        Map<UUID, IVersionableHandle> combined = new HashMap<UUID, IVersionableHandle>(toFetchBase);
        combined.putAll(toFetchOverrides);

        List<ConfigurationHandle> configs = new ArrayList<ConfigurationHandle>(2);
        if (overridesStore != null && !toFetchOverrides.isEmpty()) {
            configs.add(overridesStore.getConfiguration());
        }
        if (!toFetchBase.isEmpty()) {
            configs.add(baseStore.getConfiguration());
        }
        List<StateSelection> selections = mediator.retrieveStateSelectionsForItems(configs, combined.values());
        rememberSelections(selections);
        UUID baseId = baseStore.getConfiguration().getItemId();
        /*
         * Locked override selections seen while overwriting can only be resolved once
         * all base selections are known, so they are handled in a second pass.
         */
        boolean twopassneeded = false;
        for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (sel.getState() == null && sel.isOverride() == false) {
                continue;
            }

            if (sel.getInternalId().equals(baseId)) {
                if (toFetchBase.containsKey(sel.getItem().getItemId())) {
                    /* second condition is an optimization; other values of selections are not to be of interest to us.*/
                    baseSelections.put(sel.getItem().getItemId(), sel);
                }
                continue;
            }
            if (toFetchOverrides.containsKey(sel.getItem().getItemId())) { /* this second condition is an optimization */
                // Deferred, because the decision needs the base row, which may appear later in the
                // same result list.
                if (overwritten && sel.getLockedBy() != null) {
                    twopassneeded = true;
                    continue;
                }
                overridesSelections.put(sel.getItem().getItemId(), sel);
            }
        }

        // The second pass reads baseSelections, now filled from cache and fetch, and keeps only
        // locked override rows whose state differs from the base; the rest leave the override slot
        // empty.
        if (twopassneeded) {
            UUID overridesId = overridesStore.getConfiguration().getItemId();
            for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
                StateSelection sel = it.next();
                if (sel.getState() == null && sel.isOverride() == false) {
                    continue;
                }
                if (sel.getLockedBy() == null) {
                    continue;
                }
                if (!sel.getInternalId().equals(overridesId)) {
                    continue;
                }
                if (!toFetchOverrides.containsKey(sel.getItem().getItemId())) {
                    continue;
                }

                /*
                 * When overwriting, locked selections become unlocked; only those whose
                 * state differs from the base are kept as overrides.
                 */
                StateSelection base = baseSelections.get(sel.getItem().getItemId());
                boolean willBePresentAfterCopy;
                if (base == null) {
                    willBePresentAfterCopy = (sel.getState() != null); // we know it's a locked selection
                } else {
                    willBePresentAfterCopy = !statesEqual(sel, base); // this does not pick the lock because we compare the states
                }
                if (willBePresentAfterCopy) {
                    sel = convertToUnlocked(sel);
                    overridesSelections.put(sel.getItem().getItemId(), sel);
                }
            }
        }

        // Pairs are written in item order, base slot then override slot.
        StateSelection[] result = new StateSelection[items.size() * 2];
        for (int i = 0, j = 0; j < items.size(); j++) {
            IVersionableHandle h = items.get(j);
            result[i++] = baseSelections.get(h.getItemId());
            result[i++] = overridesSelections.get(h.getItemId());
        }
        return result;
    }

    /**
     * Fetches both stores' rows for the entries the caches could not classify, splits them by
     * internal id into base and override rows, applies the overwrite lock rule, and classifies
     * each item with finalizeSelection.
     */
    private void processEntriesFromMediator(List<IVersionableHandle> items, IScmDataMediator mediator) throws InternalRepositoryException {
        Map<UUID, StateSelection> base = new HashMap<UUID, StateSelection>();
        Map<UUID, StateSelection> overrides = new HashMap<UUID, StateSelection>();

        List<ConfigurationHandle> configs = new ArrayList<ConfigurationHandle>(2);
        if (overridesStore != null) {
            configs.add(overridesStore.getConfiguration());
        }
        if (baseStore != null) {
            configs.add(baseStore.getConfiguration());
        }
        List<StateSelection> selections = mediator.retrieveStateSelectionsForItems(configs, items);
        rememberSelections(selections);
        UUID baseId = (baseStore == null ? null : baseStore.getConfiguration().getItemId());
        for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
            StateSelection sel = it.next();

            if (sel.getState() == null && sel.isOverride() == false) {
                continue;
            }

            if (sel.getInternalId().equals(baseId)) {
                base.put(sel.getItem().getItemId(), sel);
                continue;
            }
            overrides.put(sel.getItem().getItemId(), sel);
        }
        for (Iterator<IVersionableHandle> it = items.iterator(); it.hasNext();) {
            IVersionableHandle h = it.next();
            StateSelection o = overrides.get(h.getItemId());
            StateSelection b = base.get(h.getItemId());
            // An overwritten locked override that would equal the base once unlocked is treated as
            // if the overrides had no row for the item.
            if (overwritten && o != null && o.getLockedBy() != null) {
                boolean willBePresentAfterCopy;
                if (b == null) {
                    willBePresentAfterCopy = (o.getState() != null); // we know it's a locked selection
                } else {
                    willBePresentAfterCopy = !statesEqual(o, b); // this does not pick the lock because we compare the states
                }
                if (willBePresentAfterCopy) {
                    o = convertToUnlocked(o);
                } else {
                    o = null;
                }
            }
            finalizeSelection(h, o, b);
        }
    }

    /**
     * Chooses the list for the pending selection by comparing it with the item's override and base
     * rows, and sets the override flag on the stored copy. A locked selection is new when no
     * override exists and updated otherwise, unless it matches the override in state and lock. An
     * unlocked one equal to the base turns a present override into a deletion, and one differing
     * from it becomes an update of the override or a new override row.
     */
    private void finalizeSelection(IVersionableHandle item, StateSelection override, StateSelection base) {
        StateSelection newSel = pendingChanges.get(item.getItemId()).ss;
        if (newSel.getLockedBy() != null) {
            if (override == null) {
                // Flagged as override when the base has a state, since the new row then shadows
                // that base row.
                newSelections.add(convertSelection(newSel, base != null && base.getState() != null));
            } else {
                if (statesEqual(newSel, override) && locksEquals(newSel, override)) {
                    /* this selection is already set */
                    return;
                }
                // Flagged as override when it replaces an override row with neither state nor
                // lock, an item the overrides had hidden.
                updatedSelections.add(convertSelection(newSel, override.getState() == null && override.getLockedBy() == null));
            }
            return;
        }
        boolean selectionPresentInOverrides = false;
        boolean selectionDeletedInOverrides = false;

        if (override != null) {
            // An unlocked override already holding the same state needs no write.
            if (statesEqual(newSel, override) && override.getLockedBy() == null) {
                /* this selection is already set */
                return;
            }
            selectionPresentInOverrides = true;
            selectionDeletedInOverrides = (override.getState() == null && override.getLockedBy() == null);
        }

        // Example: base s1, override s2 and pending s1 give a deletion, which removes the override
        // so the base shows again; pending s3 instead gives an update of the override.
        if (base != null && base.getState() != null) {
            if (base.getState().equals(newSel.getState())) {
                if (selectionPresentInOverrides) {
                    deletedSelections.add(convertSelection(newSel, selectionDeletedInOverrides));
                }
            } else {
                if (selectionPresentInOverrides) {
                    updatedSelections.add(convertSelection(newSel, selectionDeletedInOverrides));
                } else {
                    newSelections.add(convertSelection(newSel, true));
                }
            }
        } else {
            if (newSel.getState() == null) {
                if (selectionPresentInOverrides) {
                    deletedSelections.add(convertSelection(newSel, selectionDeletedInOverrides));
                } else {
                    /*
                     * this situation is due to the following:
                     * nothing in base
                     * previous selection in overrides is NPS
                     * storing new selection is NPS
                     * hence, nothing to do
                     */
                }
            } else {
                if (selectionPresentInOverrides) {
                    updatedSelections.add(convertSelection(newSel, selectionDeletedInOverrides));
                } else {
                    newSelections.add(convertSelection(newSel, false));
                }
            }
        }
    }

    /**
     * Cache-only form of finalizeSelection for one pending entry. It returns false as soon as a
     * needed row is not cached, leaving the entry to processEntriesFromMediator, and true once
     * classified, including when nothing must be written. The rules match finalizeSelection,
     * applied to cached rows after the overwrite lock rule.
     */
    private boolean processEntryFromCache(SSEntry entry) {
        IVersionableHandle item = entry.ss.getItem();

        if (entry.ss.getLockedBy() != null) {
            /* lockedBy != null implies live selection */
            StateSelection base = null;

            if (overridesStore != null) {
                StateSelection sel = overridesStore.lookupStateSelectionForItem(item);
                if (sel == null) {
                    return false;
                }
                if (overwritten && sel.getLockedBy() != null) {
                    /*
                     * When we overwrite, we don't get non-present selections in the
                     * overrides. Hence, we consider just the state and completely
                     * ignore the lock status.
                     */
                    if (baseStore != null) {
                        base = baseStore.lookupStateSelectionForItem(item);
                        if (base == null) {
                            return false;
                        }
                    }
                    boolean willBePresentAfterCopy;
                    if (base == null) {
                        willBePresentAfterCopy = (sel.getState() != null); // we know it's a locked selection
                    } else {
                        willBePresentAfterCopy = !statesEqual(sel, base); // this does not pick the lock because we compare the states
                    }
                    if (willBePresentAfterCopy) {
                        sel = convertToUnlocked(sel);
                    } else {
                        sel = convertToUnlockedNonPresent(sel);
                    }
                }
                // A locked change equal in state and lock to the stored override needs no write.
                if (statesEqual(sel, entry.ss) && locksEquals(sel, entry.ss)) {
                    return true;
                }
                // A non-present row without the override flag means the overrides do not hold the
                // item, so the locked change becomes a new row, flagged as override when the base
                // has a state.
                if (sel.getState() == null && sel.isOverride() == false) {
                    if (baseStore != null) {
                        base = baseStore.lookupStateSelectionForItem(item);
                        if (base == null) {
                            return false;
                        }
                    }
                    newSelections.add(convertSelection(entry.ss, base != null && base.getState() != null));
                    return true;
                }
                // Otherwise it updates the override row, flagged when that row had neither state
                // nor lock.
                updatedSelections.add(convertSelection(entry.ss, sel.getState() == null && sel
                        .getLockedBy() == null));
                return true;
            } else {
                if (baseStore != null) {
                    base = baseStore.lookupStateSelectionForItem(item);
                    if (base == null) {
                        return false;
                    }
                }
                newSelections.add(convertSelection(entry.ss, base != null && base.getState() != null));
                return true;
            }
        }
        boolean selectionPresentInOverrides = false;
        boolean selectionDeletedInOverrides = false;

        if (overridesStore != null) {
            StateSelection sel = overridesStore.lookupStateSelectionForItem(item);
            if (sel == null) {
                return false;
            }
            if (overwritten && sel.getLockedBy() != null) {
                /*
                 * When we overwrite, we don't get non-present selections in the
                 * overrides. Hence, we consider just the state and completely
                 * ignore the lock status.
                 */
                StateSelection base = null;
                if (baseStore != null) {
                    base = baseStore.lookupStateSelectionForItem(item);
                    if (base == null) {
                        return false;
                    }
                }
                boolean willBePresentAfterCopy;
                if (base == null) {
                    willBePresentAfterCopy = (sel.getState() != null);
                } else {
                    willBePresentAfterCopy = !statesEqual(sel, base);
                }
                if (willBePresentAfterCopy) {
                    sel = convertToUnlocked(sel);
                } else {
                    sel = convertToUnlockedNonPresent(sel);
                }
            }
            // Non-present rows without the override flag count as absent from the overrides,
            // matching how lookups fall through to the base.
            selectionPresentInOverrides = (sel.getState() != null || sel.isOverride() == true);
            if (selectionPresentInOverrides) {
                if (statesEqual(sel, entry.ss) && sel.getLockedBy() == null) {
                    return true;
                }
                selectionDeletedInOverrides = (sel.getState() == null && sel.getLockedBy() == null);
            }
        }

        StateSelection base = null;
        if (baseStore != null) {
            base = baseStore.lookupStateSelectionForItem(item);
            // The base row is needed for the comparison below, so an uncached one sends the entry
            // to the mediator.
            if (base == null) {
                return false;
            }
        }

        if (base != null && base.getState() != null) {
            if (base.getState().equals(entry.ss.getState())) {
                if (selectionPresentInOverrides) {
                    deletedSelections.add(convertSelection(entry.ss, selectionDeletedInOverrides));
                }
            } else {
                if (selectionPresentInOverrides) {
                    updatedSelections.add(convertSelection(entry.ss, selectionDeletedInOverrides));
                } else {
                    newSelections.add(convertSelection(entry.ss, true));
                }
            }
        } else {
            if (entry.ss.getState() == null) {
                if (selectionPresentInOverrides) {
                    deletedSelections.add(convertSelection(entry.ss, selectionDeletedInOverrides));
                } else {
                    /*
                     * this situation is due to the following:
                     * nothing in base
                     * previous selection in overrides is NPS
                     * storing new selection is NPS
                     * hence, nothing to do
                     */
                }
            } else {
                if (selectionPresentInOverrides) {
                    updatedSelections.add(convertSelection(entry.ss, selectionDeletedInOverrides));
                } else {
                    newSelections.add(convertSelection(entry.ss, false));
                }
            }
        }
        return true;
    }

    /**
     * Null-tolerant equality of lock owners; two missing locks are equal.
     */
    private static boolean locksEquals(StateSelection ss1, StateSelection ss2) {
        UUID l1 = ss1.getLockedBy();
        UUID l2 = ss2.getLockedBy();

        if (l1 == l2) {
            return true;
        }
        if (l1 == null) {
            return false;
        }
        return l1.equals(l2);
    }

    /**
     * Null-tolerant equality of states; two missing states are equal, so two non-present
     * selections compare equal.
     */
    private static boolean statesEqual(StateSelection ss1, StateSelection ss2) {
        UUID s1 = ss1.getState();
        UUID s2 = ss2.getState();

        if (s1 == s2) {
            return true;
        }
        if (s1 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * Returns the same object when it is unlocked; otherwise builds a copy with every field but
     * the lock, leaving the original row unmodified.
     */
    private static StateSelection convertToUnlocked(StateSelection ss) {
        if (ss.getLockedBy() == null) {
            return ss;
        }

        StateSelection copy = ScmFactory.eINSTANCE.createStateSelection();
        copy.setInternalId(ss.getInternalId());
        copy.setItem(ss.getItem());
        copy.setName(ss.getName());
        copy.setOverride(ss.isOverride());
        copy.setParent(ss.getParent());
        copy.setState(ss.getState());
        copy.setLockedBy(null);
        return copy;

    }

    /**
     * Produces a plain non-present row, with no state, name, parent, lock or override flag, for
     * the same item and internal id, reusing the input when it already is one.
     */
    private static StateSelection convertToUnlockedNonPresent(StateSelection ss) {
        if (ss.getLockedBy() == null && ss.getState() == null && !ss.isOverride()) {
            return ss;
        }
        StateSelection copy = ScmFactory.eINSTANCE.createStateSelection();
        copy.setInternalId(ss.getInternalId());
        copy.setItem(ss.getItem());
        copy.setName(null);
        copy.setOverride(false);
        copy.setParent(null);
        copy.setState(null);
        copy.setLockedBy(null);
        return copy;

    }

    /**
     * Returns a selection whose override flag equals isOverride, copying every other field when
     * the flag must change so the row held in pendingChanges is not modified.
     */
    private static StateSelection convertSelection(StateSelection ss, boolean isOverride) {

        /*
         * reuse the selection when its override flag already matches
         */
        if (ss.isOverride() == isOverride) {
            return ss;
        }

        StateSelection copy = ScmFactory.eINSTANCE.createStateSelection();
        copy.setInternalId(ss.getInternalId());
        copy.setItem(ss.getItem());
        copy.setName(ss.getName());
        copy.setOverride(isOverride);
        copy.setParent(ss.getParent());
        copy.setState(ss.getState());
        copy.setLockedBy(ss.getLockedBy());
        return copy;
    }

    /**
     * Writes the finalized changes into this configuration and settles which configurations form
     * its base and overrides. Without changes it only records that, taking itself as overrides
     * when new. Otherwise it may clear old rows, then takes one path: combine everything into
     * self, adopt the base proxy's overrides as base, share its base, reuse its configurations
     * unchanged, clone inherited overrides into self, or keep the stores as they are. It then
     * writes the three lists and checks the counts.
     */
    public void applyChanges(IScmDataMediator mediator) throws InternalRepositoryException {
        if (!isImmutable) {
            IllegalStateException ise = new IllegalStateException("All configurations must be finalized before we can start applying updates");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        if (updatesApplied) {
            return;
        }

        if (!hasChanges()) {
            if (isNew()) {
                overridesConfiguration = getConfiguration();
            }
            updatesApplied = true;
            return;
        }

        // A descendant can point at its base proxy's configurations only once that proxy has
        // written them, so the base must apply first.
        if (baseProxy == null || baseProxy.updatesApplied) {
            // ok
        } else {
            IllegalStateException ise = new IllegalStateException("Base must be saved before descendant");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        /*
         * if necessary, lethally wipe the partial configurations
         */
        if (doClear()) {
            mediator.clearAllStateSelections(getConfiguration());
        }

        long nSel;
        long nSelInBase;

        ConfigurationHandle cloneFrom;
        // Combining writes absolute rows, so override flags lose their meaning: flagged updates
        // and deletions, which revive hidden items, become new rows, unflagged updates to
        // non-present become deletions, unflagged deletions with a state become updates, and
        // flagged new rows become updates or deletions of an existing row.
        if (combineWithBase(mediator)) {
            List<StateSelection> newlyNewSelections = new ArrayList<StateSelection>();
            for (ListIterator<StateSelection> it = updatedSelections.listIterator(); it.hasNext();) {
                StateSelection sel = it.next();
                /*
                 * need to move elements from the updated list to
                 * the deleted or new lists?
                 */
                if (sel.isOverride()) {
                    if (sel.getState() == null && sel.getLockedBy() == null) {
                        IllegalStateException ise = new IllegalStateException("Deleted in overrides and we want to update?");
                        logger.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                    it.remove();
                    newlyNewSelections.add(sel);
                } else {
                    if (sel.getState() == null && sel.getLockedBy() == null) {
                        it.remove();
                        deletedSelections.add(sel);
                    }
                }
            }

            for (ListIterator<StateSelection> it = deletedSelections.listIterator(); it.hasNext();) {
                StateSelection sel = it.next();
                /*
                 * need to move elements from the deleted list to
                 * the updated or new lists?
                 */
                if (sel.isOverride()) {
                    if (sel.getState() == null && sel.getLockedBy() == null) {
                        IllegalStateException ise = new IllegalStateException("Deleted in overrides and we want to delete?");
                        logger.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                    it.remove();
                    newlyNewSelections.add(sel);
                } else {
                    if (sel.getState() != null) {
                        it.remove();
                        updatedSelections.add(sel);
                    }
                }
            }

            for (ListIterator<StateSelection> it = newSelections.listIterator(); it.hasNext();) {
                StateSelection sel = it.next();
                /*
                 * need to move elements from the new list to
                 * the deleted or updated lists?
                 */
                if (sel.isOverride()) {
                    it.remove();
                    if (sel.getState() == null && sel.getLockedBy() == null) {
                        deletedSelections.add(sel);
                    } else {
                        updatedSelections.add(sel);
                    }
                }
            }
            // Added after the scan of newSelections so the moved rows are not reclassified.
            newSelections.addAll(newlyNewSelections);

            newlyNewSelections = null;

            ConfigurationHandle ovrCfg;
            ConfigurationHandle baseCfg;
            if (baseProxy != null) {
                ovrCfg = baseProxy.getOverrides();
                baseCfg = baseProxy.getBase();

                if (baseCfg == null) {
                    /*
                     * no base: treat the overrides as the base.
                     */
                    baseCfg = ovrCfg;
                    ovrCfg = null;
                }
            } else {
                // combineWithBase returns true only with a base store or a base proxy, so the base
                // store exists in this branch.
                ovrCfg = (overridesStore == null ? null : overridesStore.getConfiguration());
                baseCfg = baseStore.getConfiguration();
            }

            // Without overrides the base rows are copied as they are, with the count taken from
            // the base proxy or the base store.
            if (ovrCfg == null) {
                /* this is probably clone */

                if (baseProxy != null) {
                    nSel = baseProxy.numSelections(mediator);
                } else {
                    nSel = baseStore.numSelections();
                }
                if (nSel != 0) {
                    mediator.cloneAllStateSelections(baseCfg, getConfiguration(), nSel);
                }
            } else {
                // When self is the overrides configuration its rows stay and only base rows are
                // merged in, so the count adds the existing overrides; self being the base
                // configuration would be a cycle.
                if (getConfiguration().sameItemId(ovrCfg)) {
                    if (baseProxy != null) {
                        // TODO this is really assert(false)
                        IllegalStateException ise = new IllegalStateException("Cycle in overwrites");
                        logger.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }

                    nSel = overridesStore.numSelections();
                    nSel += mediator.combineConfigurations(baseCfg, getConfiguration());
                } else if (getConfiguration().sameItemId(baseCfg)) {
                    // TODO this is really assert(false)

                    IllegalStateException ise = new IllegalStateException("Cycle in overwrites");
                    logger.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                } else {
                    // Both layers are merged into self, and the mediator's return value is taken
                    // as the combined count.
                    nSel = mediator.combineConfigurations(baseCfg, ovrCfg, getConfiguration());
                }
            }

            /* for consistency reasons, we don't point at parent anymore */
            baseConfiguration = null;
            baseStore = null;
            baseProxy = null;
            // Self now holds the whole view, so it is its own overrides and has no base.
            overridesConfiguration = getConfiguration();
            baseConfiguration = null;
            nSelInBase = 0;
        } else if (baseProxy != null && baseProxy.numSelectionsInBase(mediator) == 0) {
            /*
             * the base proxy keeps all its selections in its overrides;
             * those become our base
             */
            nSel = 0;
            // Example: a base proxy with no base and 40 rows of its own gives nSel 0 and
            // nSelInBase 40, with its overrides serving as our base.
            nSelInBase = baseProxy.numSelections(mediator);
            if (nSelInBase == 0) {
                baseConfiguration = null;
            } else {
                baseConfiguration = baseProxy.getOverrides();
            }
            overridesConfiguration = getConfiguration();
        } else if (baseProxy != null && baseProxy.numSelections(mediator) == 0) {
            /*
             * the base proxy has no selections in its overrides;
             * share its base
             */
            nSel = 0;
            nSelInBase = baseProxy.numSelectionsInBase(mediator);
            baseConfiguration = baseProxy.getBase();
            overridesConfiguration = getConfiguration();
        } else if (baseProxy != null && newSelections.isEmpty() && updatedSelections.isEmpty() && deletedSelections.isEmpty()) {
            /*
             * if there are no changes, then don't make a new overrides config
             */
            nSel = baseProxy.numSelections(mediator);
            nSelInBase = baseProxy.numSelectionsInBase(mediator);
            baseConfiguration = baseProxy.getBase();
            overridesConfiguration = baseProxy.getOverrides();
        } else if ((cloneFrom = cloneFrom()) != null) {
            overridesConfiguration = getConfiguration();
            if (baseProxy == null) {
                nSel = overridesStore.numSelections();
                if (baseStore == null) {
                    nSelInBase = 0;
                    baseConfiguration = null;
                } else {
                    nSelInBase = baseStore.numSelections();
                    baseConfiguration = baseStore.getConfiguration();
                }
            } else {
                nSel = baseProxy.numSelections(mediator);
                nSelInBase = baseProxy.numSelectionsInBase(mediator);
                baseConfiguration = baseProxy.getBase();
            }

            if (nSel != 0) {
                if (nSelInBase != 0 && baseProxy == null) {
                    /* with a stored base only the selections that differ from it are cloned */
                    nSel = mediator.cloneChangedStateSelections(cloneFrom, baseConfiguration, getConfiguration());
                } else {
                    mediator.cloneAllStateSelections(cloneFrom, getConfiguration(), nSel);
                }
            }
        } else {
            // cloneFrom found nothing to copy, so existing rows stay where they are and the counts
            // come straight from the stores.
            overridesConfiguration = getConfiguration();
            nSel = (overridesStore != null ? overridesStore.numSelections() : 0);
            baseConfiguration = baseStore != null ? baseStore.getConfiguration() : null;
            nSelInBase = baseStore != null ? baseStore.numSelections() : 0;
        }

        StateSelection[] ssArray1 = new StateSelection[newSelections.size()];
        newSelections.toArray(ssArray1);
        StateSelection[] ssArray2 = new StateSelection[updatedSelections.size()];
        updatedSelections.toArray(ssArray2);
        StateSelection[] ssArray3 = new StateSelection[deletedSelections.size()];
        deletedSelections.toArray(ssArray3);
        // All three lists are written in one call, after any clear, clone or combine, so the
        // writes land on top of the copied rows.
        mediator.updateStateSelections(getConfiguration(), ssArray1, ssArray2, ssArray3);

        // Updates replace rows one for one; only new and deleted rows change the count.
        nSel += (newSelections.size() - deletedSelections.size());

        // Counts memoized earlier, for example through a descendant's combineWithBase, must match
        // what was actually written; a mismatch is treated as an illegal state.
        if (computedNumSelections && nSel != numSelections) {
            IllegalStateException ise = new IllegalStateException("Computed number of selections differ " + nSel + " != " + numSelections);
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        numSelections = nSel;
        computedNumSelections = true;

        if (computedNumSelectionsInBase && nSelInBase != numSelectionsInBase) {
            IllegalStateException ise = new IllegalStateException("Computed number of selections in base differ " + nSelInBase + " != " + numSelectionsInBase);
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        numSelectionsInBase = nSelInBase;
        computedNumSelectionsInBase = true;

        // The combination count is checked only when one side is empty, because then it must equal
        // the other side.
        if (computedNumSelectionsInCombination) {
            if (nSelInBase == 0 && numSelectionsInCombination != nSel) {
                IllegalStateException ise = new IllegalStateException("Computed number of selections in combination differ " + nSel + " != " + numSelectionsInCombination);
                logger.error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            if (nSel == 0 && numSelectionsInCombination != nSelInBase) {
                IllegalStateException ise = new IllegalStateException("Computed number of selections in combination differ " + nSelInBase + " != " + numSelectionsInCombination);
                logger.error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }

        updatesApplied = true;
    }

    /**
     * Finds items whose final selection has a state and exactly this name; candidates from
     * getItemsWhichPossiblyMatchName are resolved again through every layer.
     */
    public void getStateSelectionsForItemsWhichMatchName(String versionableName, Map<UUID, StateSelection> results, IScmDataMediator mediator)
            throws InternalRepositoryException {

        Map<UUID, IVersionableHandle> handles = new HashMap<UUID, IVersionableHandle>();
        getItemsWhichPossiblyMatchName(versionableName, handles, mediator);

        Map<UUID, StateSelection> sels = getStateSelectionsForItems(handles.values(), mediator);

        for (Iterator<StateSelection> it = sels.values().iterator(); it.hasNext();) {
            StateSelection sel = it.next();
            if (sel.getState() != null && versionableName.equals(sel.getName())) {
                results.put(sel.getItem().getItemId(), sel);
            }
        }
    }

    /*
     * Collects the items whose name may match `versionableName'; callers check the
     * final selections of these candidates.
     */
    void getItemsWhichPossiblyMatchName(String versionableName, Map<UUID, IVersionableHandle> result, IScmDataMediator mediator)
            throws InternalRepositoryException {
        // A base proxy supplies candidates from its layers; this proxy's pending changes are
        // applied after either branch.
        if (baseProxy != null) {
            baseProxy.getItemsWhichPossiblyMatchName(versionableName, result, mediator);
        } else {

            List<ConfigurationHandle> configs = new ArrayList<ConfigurationHandle>(2);

            // Base rows are added by name only; the overrides pass then adds matching rows with a
            // state and removes each other item it lists.
            if (baseStore != null) {
                Map<UUID, StateSelection> sels = baseStore.lookupStateSelectionsForAllItems();

                if (sels != null) {
                    for (Iterator<StateSelection> it1 = sels.values().iterator(); it1.hasNext();) {
                        StateSelection sel = it1.next();
                        if (versionableName.equals(sel.getName())) {
                            result.put(sel.getItem().getItemId(), sel.getItem());
                        }
                    }
                } else {
                    configs.add(baseStore.getConfiguration());
                }
            }

            if (overridesStore != null) {
                Map<UUID, StateSelection> sels = overridesStore.lookupStateSelectionsForAllItems();

                if (sels != null) {
                    for (Iterator<StateSelection> it1 = sels.values().iterator(); it1.hasNext();) {
                        StateSelection sel = it1.next();
                        if (versionableName.equals(sel.getName()) && sel.getState() != null) {
                            result.put(sel.getItem().getItemId(), sel.getItem());
                        } else {
                            result.remove(sel.getItem().getItemId());
                        }
                    }
                } else {
                    configs.add(overridesStore.getConfiguration());
                }
            }

            if (!configs.isEmpty()) {

                // Fetched rows are added when named and present, then every overrides row that is
                // unnamed or stateless removes its item, so overrides take precedence whatever the
                // order of the results.
                List<StateSelection> selections = mediator.retrieveStateSelectionsWhichMatchName(configs, versionableName);
                rememberSelections(selections);
                UUID overridesId = (overridesStore == null ? null : overridesStore.getConfiguration().getItemId());
                for (Iterator<StateSelection> it1 = selections.iterator(); it1.hasNext();) {
                    StateSelection sel = it1.next();
                    if (versionableName.equals(sel.getName()) && sel.getState() != null) {
                        result.put(sel.getItem().getItemId(), sel.getItem());
                    }
                }
                for (Iterator<StateSelection> it1 = selections.iterator(); it1.hasNext();) {
                    StateSelection sel = it1.next();
                    if (sel.getInternalId().equals(overridesId)) {
                        if (sel.getState() == null || !versionableName.equals(sel.getName())) {
                            result.remove(sel.getItem().getItemId());
                        }
                    }
                }
            }

        }

        // Pending changes are applied last: a pending selection with this name and a state adds
        // the item, and any other pending change removes it.
        for (Iterator<Map.Entry<UUID, SSEntry>> it = pendingChanges.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, SSEntry> entry = it.next();
            UUID itemId = entry.getKey();
            StateSelection ss = entry.getValue().ss;
            if (versionableName.equals(ss.getName()) && ss.getState() != null) {
                result.put(itemId, ss.getItem());
            } else {
                result.remove(itemId);
            }
        }
    }

    /**
     * Collects locked selections: stored locked rows from the overrides layer unless the proxy was
     * overwritten, which ignores those locks, plus locked pending changes. Without the full
     * overrides cache, the mediator is asked for the locked rows and they are remembered.
     */
    public void getStateSelectionsForLockedItems(IScmDataMediator scmMediator, Map<UUID, StateSelection> results) throws InternalRepositoryException {
        if (overridesStore != null && !overwritten) {
            Map<UUID, StateSelection> allItems = overridesStore.lookupStateSelectionsForAllItems();
            if (allItems == null) {
                List<StateSelection> selections = scmMediator.retrieveStateSelectionsForLockedItems(overridesStore.getConfiguration());
                rememberSelections(selections);
                for (Iterator<StateSelection> it = selections.iterator(); it.hasNext();) {
                    StateSelection ss = it.next();
                    UUID id = ss.getItem().getItemId();
                    // Items with a pending change are left to the pass below, which adds them only
                    // if the pending selection is locked.
                    if (pendingChanges.containsKey(id)) {
                        continue;
                    }
                    results.put(id, ss);
                }
            } else {
                for (Iterator<StateSelection> it = allItems.values().iterator(); it.hasNext();) {
                    StateSelection sel = it.next();
                    if (sel.getLockedBy() != null) {
                        UUID id = sel.getItem().getItemId();
                        if (pendingChanges.containsKey(id)) {
                            continue;
                        }
                        results.put(sel.getItem().getItemId(), sel);
                    }
                }
            }
        }
        for (Iterator<Map.Entry<UUID, SSEntry>> it = pendingChanges.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, SSEntry> entry = it.next();
            UUID itemId = entry.getKey();
            StateSelection ss = entry.getValue().ss;
            UUID lockedBy = ss.getLockedBy();
            if (lockedBy != null) {
                results.put(itemId, ss);
            }
        }
    }

}
