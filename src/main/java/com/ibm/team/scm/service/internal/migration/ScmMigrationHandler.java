/*
 * Adapts SCM items from an older export to the current model while the repository migration
 * framework imports them, then patches the stored data and the database schema afterwards. convert
 * turns the exported schema version string into an ordinal, and every step is gated by comparing
 * that ordinal with a threshold, so newer exports skip older steps. During import, preSave
 * rewrites or defers items and fills several disk-backed maps. preDeferredSave later reads those
 * maps to assign fresh ids and merge configuration selections. postImport then runs
 * repository-wide repairs in transactions using what the maps collected, and postAddTables applies
 * table, index and content changes directly over JDBC connections.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.internal.repository.rcp.dbhm.CachedDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.streams.TeeOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.blackboard.IWrappedElement;
import com.ibm.team.repository.migration.blackboard.PropertyNotFoundException;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.content.CompressionMethod;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * The maps filled by preSave are read by preDeferredSave and postImport on the same instance, so
 * those calls must reach one handler in that order. Each map is created lazily and stays null when
 * no item needed it. addContributorSuspendRecord and moveCurrentChangeSetToComponentEntry treat a
 * null map as nothing to do.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class ScmMigrationHandler extends AbstractMigrationHandler {


    // Ordinal of the exported schema, as returned by convert. The default Integer.MAX_VALUE
    // compares above every threshold, so no version-gated step fires until initImportingVersion
    // has run.
    private int importingVersion = Integer.MAX_VALUE;
    // Service that receives deferred items and id replacements; whichever method needs it first
    // fetches it.
    private IMigrationDataStore dataStore;
    // Internal store used only by fetchDeferredItem to read back deferred item states; it is
    // fetched on first use.
    private IInternalMigrationDataStore internalStore;

    // Maps a contributor id to the set of change set ids already seen in Suspended items for that
    // contributor. trackSuspendedRecords fills it and uses it to drop duplicates, and its key set
    // later drives addContributorSuspendRecord, one record per contributor.
    private Map<String,Set<String>> suspendMigrationMapping;
    // Maps a workspace id to a map of component id to current change set id. The values come from
    // the componentFlows of current workspaces in exports older than 0.25, and
    // moveCurrentChangeSetToComponentEntry copies them onto the stored component entries.
    private Map<String,Map<String,String>> currentChangeSetMapping;
    // Maps an old UUID value to a new UUID value for items, states and internal ids that are
    // renumbered when root ids are not preserved. For the life of this handler a given old id
    // always maps to the same new one, so references rewritten at different times agree.
    private Map<String,String> idMapping;
    // Holds configuration ids seen as a change history's cached configuration or as another
    // configuration's base or overrides; key and value are the same id, so the map serves as a
    // set. After performExtensiveMigrationCheck, only ids without a change history of their own
    // remain.
    private Map<String,String> referencedConfigurations;
    // Maps a configuration id to the id of the change history that caches it, recorded for exports
    // older than 0.31. preDeferredSave returns null for a configuration with no entry here.
    private Map<String,String> configToHistoryMapping;
    // Guards performExtensiveMigrationCheck so that referencedConfigurations is pruned once, just
    // before the first deferred configuration is merged.
    private boolean ranExtensiveMigrationCheck;

    @Override
    public void start() {
        super.start();
    }

    // Ordinals for schema versions 0.7 to 0.44, numbered consecutively from 0. Every gate in this
    // class relies on this ascending order, so a newer version has to follow SCM_SCHEMA_VER_44
    // with the next value.
    public static final int SCM_SCHEMA_VER_07 = 0;
    public static final int SCM_SCHEMA_VER_08 = 1;
    public static final int SCM_SCHEMA_VER_09 = 2;
    public static final int SCM_SCHEMA_VER_10 = 3;
    public static final int SCM_SCHEMA_VER_11 = 4;
    public static final int SCM_SCHEMA_VER_12 = 5;
    public static final int SCM_SCHEMA_VER_13 = 6;
    public static final int SCM_SCHEMA_VER_14 = 7;
    public static final int SCM_SCHEMA_VER_15 = 8;
    public static final int SCM_SCHEMA_VER_16 = 9;
    public static final int SCM_SCHEMA_VER_17 = 10;
    public static final int SCM_SCHEMA_VER_18 = 11;
    public static final int SCM_SCHEMA_VER_19 = 12;
    public static final int SCM_SCHEMA_VER_20 = 13;
    public static final int SCM_SCHEMA_VER_21 = 14;
    public static final int SCM_SCHEMA_VER_22 = 15;
    public static final int SCM_SCHEMA_VER_23 = 16;
    public static final int SCM_SCHEMA_VER_24 = 17;
    public static final int SCM_SCHEMA_VER_25 = 18;
    public static final int SCM_SCHEMA_VER_26 = 19;
    public static final int SCM_SCHEMA_VER_27 = 20;
    public static final int SCM_SCHEMA_VER_28 = 21;
    public static final int SCM_SCHEMA_VER_29 = 22;
    public static final int SCM_SCHEMA_VER_30 = 23;
    public static final int SCM_SCHEMA_VER_31 = 24;
    public static final int SCM_SCHEMA_VER_32 = 25;
    public static final int SCM_SCHEMA_VER_33 = 26;
    public static final int SCM_SCHEMA_VER_34 = 27;
    public static final int SCM_SCHEMA_VER_35 = 28;
    public static final int SCM_SCHEMA_VER_36 = 29;
    public static final int SCM_SCHEMA_VER_37 = 30;
    public static final int SCM_SCHEMA_VER_38 = 31;
    public static final int SCM_SCHEMA_VER_39 = 32;
    public static final int SCM_SCHEMA_VER_40 = 33;
    public static final int SCM_SCHEMA_VER_41 = 34;
    public static final int SCM_SCHEMA_VER_42 = 35;
    public static final int SCM_SCHEMA_VER_43 = 36;
    public static final int SCM_SCHEMA_VER_44 = 37;

    // Maps an exported version string such as "0.25" to its ordinal, here 18, the value of
    // SCM_SCHEMA_VER_25. An export at that version then passes gates written as <
    // SCM_SCHEMA_VER_26 or higher, but not < SCM_SCHEMA_VER_25. Matching uses exact string
    // equality, so "0.25.0" is not recognised.
    public static int convert(String importing) {
        int importingVersion;
        // A missing version is treated like the newest schema, so none of the version-gated steps
        // run.
        if (importing == null) {
            importingVersion = Integer.MAX_VALUE;
        } else if (importing.equals("0.7")) {
            importingVersion = SCM_SCHEMA_VER_07;
        } else if (importing.equals("0.8")) {
            importingVersion = SCM_SCHEMA_VER_08;
        } else if (importing.equals("0.9")) {
            importingVersion = SCM_SCHEMA_VER_09;
        } else if (importing.equals("0.10")) {
            importingVersion = SCM_SCHEMA_VER_10;
        } else if (importing.equals("0.11")) {
            importingVersion = SCM_SCHEMA_VER_11;
        } else if (importing.equals("0.12")) {
            importingVersion = SCM_SCHEMA_VER_12;
        } else if (importing.equals("0.13")) {
            importingVersion = SCM_SCHEMA_VER_13;
        } else if (importing.equals("0.14")) {
            importingVersion = SCM_SCHEMA_VER_14;
        } else if (importing.equals("0.15")) {
            importingVersion = SCM_SCHEMA_VER_15;
        } else if (importing.equals("0.16")) {
            importingVersion = SCM_SCHEMA_VER_16;
        } else if (importing.equals("0.17")) {
            importingVersion = SCM_SCHEMA_VER_17;
        } else if (importing.equals("0.18")) {
            importingVersion = SCM_SCHEMA_VER_18;
        } else if (importing.equals("0.19")) {
            importingVersion = SCM_SCHEMA_VER_19;
        } else if (importing.equals("0.20")) {
            importingVersion = SCM_SCHEMA_VER_20;
        } else if (importing.equals("0.21")) {
            importingVersion = SCM_SCHEMA_VER_21;
        } else if (importing.equals("0.22")) {
            importingVersion = SCM_SCHEMA_VER_22;
        } else if (importing.equals("0.23")) {
            importingVersion = SCM_SCHEMA_VER_23;
        } else if (importing.equals("0.24")) {
            importingVersion = SCM_SCHEMA_VER_24;
        } else if (importing.equals("0.25")) {
            importingVersion = SCM_SCHEMA_VER_25;
        } else if (importing.equals("0.26")) {
            importingVersion = SCM_SCHEMA_VER_26;
        } else if (importing.equals("0.27")) {
            importingVersion = SCM_SCHEMA_VER_27;
        } else if (importing.equals("0.28")) {
            importingVersion = SCM_SCHEMA_VER_28;
        } else if (importing.equals("0.29")) {
            importingVersion = SCM_SCHEMA_VER_29;
        } else if (importing.equals("0.30")) {
            importingVersion = SCM_SCHEMA_VER_30;
        } else if (importing.equals("0.31")) {
            importingVersion = SCM_SCHEMA_VER_31;
        } else if (importing.equals("0.32")) {
            importingVersion = SCM_SCHEMA_VER_32;
        } else if (importing.equals("0.33")) {
            importingVersion = SCM_SCHEMA_VER_33;
        } else if (importing.equals("0.34")) {
            importingVersion = SCM_SCHEMA_VER_34;
        } else if (importing.equals("0.35")) {
            importingVersion = SCM_SCHEMA_VER_35;
        } else if (importing.equals("0.36")) {
            importingVersion = SCM_SCHEMA_VER_36;
        } else if (importing.equals("0.37")) {
            importingVersion = SCM_SCHEMA_VER_37;
        } else if (importing.equals("0.38")) {
            importingVersion = SCM_SCHEMA_VER_38;
        } else if (importing.equals("0.39")) {
            importingVersion = SCM_SCHEMA_VER_39;
        } else if (importing.equals("0.40")) {
            importingVersion = SCM_SCHEMA_VER_40;
        } else if (importing.equals("0.41")) {
            importingVersion = SCM_SCHEMA_VER_41;
        } else if (importing.equals("0.42")) {
            importingVersion = SCM_SCHEMA_VER_42;
        } else if (importing.equals("0.43")) {
            importingVersion = SCM_SCHEMA_VER_43;
        } else if (importing.equals("0.44")) {
            importingVersion = SCM_SCHEMA_VER_44;
        } else 
        {
            // Any string not listed above, for example "1.0", also yields Integer.MAX_VALUE and so
            // skips every migration step.
            importingVersion = Integer.MAX_VALUE;
        }
        return importingVersion;
    }

    // Reads the version recorded in the exported data and stores its ordinal in importingVersion
    // for the gates below.
    private void initImportingVersion() {
        String importing = getVersionOfExportedData();
        importingVersion = convert(importing);
    }

    // For exports older than 0.19 the ordinal is below 12, so no item of any type is imported.
    // From 0.19 on, only repository progress monitor items are refused.
    public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
        if (importingVersion < SCM_SCHEMA_VER_19) {
            return false;
        }
        // Compares by item type name alone, so any type with that name is refused whatever its
        // namespace.
        if (   itemType.equals(IRepositoryProgressMonitor.RepositoryMonitorFactory.ITEM_TYPE.getName())) { 
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#initializeMapping()
     */
    protected void initializeMapping() {
        // Resolving the version here lets the preSave and preDeferredSave gates see the exported
        // ordinal rather than the Integer.MAX_VALUE default.
        initImportingVersion();
    }

    // With preserveRootId the item keeps its ids and goes straight to the version-based preSave.
    // Otherwise, workspaces, change sets, change histories and current component entries are put
    // aside with storeNewDeferredItem and null is returned. The same happens to any item whose
    // references reach those types. These items are later handed to preDeferredSave, where the new
    // ids allocated here are applied.
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties, boolean preserveRootId) throws TeamRepositoryException {
        if (preserveRootId) {
            return preSave(item, isCurrent, unknownProperties);
        }
        // An item without a context gets the application-managed context first, including items
        // that are deferred below.
        if (item.getContextId() == null) {
            item.setContextId(IContext.APPLICATION_MANAGED);
        }
        // Created on the first call that does not preserve root ids. getNewItemIdIfExists and
        // getOrCreateId dereference it, so renumbering in preDeferredSave depends on this method
        // having run.
        if (idMapping == null) {
            idMapping = new CachedDiskBackedHashMap();
        }
        if (dataStore == null) {
            dataStore = getService(IMigrationDataStore.class);
        }
        IChangeSet cs;
        // Every workspace gets a new item id now, together with a replacement record for its old
        // handle; preDeferredSave later requires this id to be present.
        if (item instanceof IWorkspace) {
            getOrCreateNewItemId(item.getItemId(), item.getItemType());
            dataStore.storeNewDeferredItem(item, isCurrent,unknownProperties);
            return null;
        } else
        if (item instanceof IChangeSet) {
            cs = (IChangeSet) item;
            // Only active change sets from current data get a new id here. Other change sets keep
            // their id, because preDeferredSave renumbers a change set only when a mapping exists.
            if (cs.isActive() && isCurrent) {
                getOrCreateNewItemId(item.getItemId(), item.getItemType());
            }
            dataStore.storeNewDeferredItem(item, isCurrent,unknownProperties);
            return null;
        } else
        if (item instanceof ChangeHistory) {
            dataStore.storeNewDeferredItem(item, isCurrent,unknownProperties);
            return null;
        } else
        if (item instanceof ComponentEntry && isCurrent) {
            ComponentEntry ce = (ComponentEntry) item;
            ChangeHistoryHandle chh = ce.getChangehistory();
            getOrCreateNewItemId(chh.getItemId(), chh.getItemType());
            dataStore.storeNewDeferredItem(item, isCurrent,unknownProperties);
            return null;
        }
        // Any other item is deferred if a reference anywhere beneath it reaches one of these six
        // workspace, change history or change set classes or their handles, so fixReferences can
        // rewrite those ids later. Items with no such reference continue through the version-based
        // preSave.
        EObject eobject = (EObject) item.getAdapter(EObject.class);
        List<EClass> eclasses = new ArrayList<EClass>(6);
        eclasses.add(ScmPackage.eINSTANCE.getWorkspace());
        eclasses.add(ScmPackage.eINSTANCE.getChangeHistory());
        eclasses.add(ScmPackage.eINSTANCE.getChangeSet());
        eclasses.add(ScmPackage.eINSTANCE.getWorkspaceHandle());
        eclasses.add(ScmPackage.eINSTANCE.getChangeHistoryHandle());
        eclasses.add(ScmPackage.eINSTANCE.getChangeSetHandle());
        if (containsReference(eobject, eclasses)) {
            dataStore.storeNewDeferredItem(item, isCurrent,unknownProperties);
            return null;
        }
        return preSave(item, isCurrent, unknownProperties);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#preDeferredSave(com.ibm.team.repository.common.IItem, boolean, com.ibm.team.repository.migration.blackboard.IUnknownProperties, boolean)
     */
    @Override
    public  IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties, boolean preserveRootId) throws TeamRepositoryException {
        // With preserved root ids nothing is renumbered, and the inherited behaviour applies.
        if (preserveRootId) {
            return super.preDeferredSave(item, isCurrent, unknownProperties, preserveRootId);
        }
        // A workspace always gets a new state id, generated on first sight of the old one, and its
        // predecessor is mapped the same way. Two items sharing an old state id therefore end up
        // sharing the new one.
        if (item instanceof Workspace) {
            Workspace w = (Workspace) item;
            UUID newItemId = getNewItemIdIfExists(item.getItemId());
            UUID newStateId = getOrCreateNewStateId(item.getStateId());
            // A workspace with no allocated id is logged as an error and the exception is thrown,
            // ending this save.
            if (newItemId == null) {
                TeamRepositoryException tre = new TeamRepositoryException(new IllegalStateException(Messages.getString("ScmMigrationHandler.2"))); //$NON-NLS-1$
                getLog().error(Messages.getString("ScmMigrationHandler.3"), tre); //$NON-NLS-1$
                throw tre;
            }
            w.setItemId(newItemId);
            w.setStateId(newStateId);
            w.setPredecessor(getOrCreateNewStateId(w.getPredecessor()));
            // Flow targets are rewritten both in the workspace-level CurrentFlows and in the
            // CurrentFlows of each component flow.
            CurrentFlows cf = w.getCurrentFlows();
            if (cf != null) {
                updateCurrentFlows(cf);
            }
            List<ComponentFlow> componentFlows = w.getCurrentComponentFlows();
            for (ComponentFlow componentFlow : componentFlows) {
                cf = componentFlow.getCurrentFlows();
                if (cf != null) {
                    updateCurrentFlows(cf);
                }
            }
        }
        // Only change sets that got an id in preSave are renumbered. For those, the internal ids
        // of changes and merge states are also remapped through idMapping, without replacement
        // records, since the item type passed is null.
        if (item instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) item;
            UUID newItemId = getNewItemIdIfExists(item.getItemId());
            if (newItemId != null) {
                cs.setItemId(newItemId);
                cs.setStateId(getOrCreateNewStateId(item.getStateId()));
                cs.setPredecessor(getOrCreateNewStateId(cs.getPredecessor()));
                cs.setMergePredecessor(getOrCreateNewStateId(cs.getMergePredecessor()));
                for (Object object: cs.getChanges()) {
                    Change change = (Change) object;
                    change.setInternalId(getOrCreateId(change.getInternalId(), null));
                    for (Object object2 : change.getMerges()) {
                        MergeState merge = (MergeState) object2;
                        merge.setInternalId(getOrCreateId(merge.getInternalId(), null));
                    }
                }
            }
        }
        // Recent entries get freshly generated internal ids, which, unlike change internal ids,
        // are not recorded in idMapping.
        if (item instanceof ChangeHistory) {
            ChangeHistory ch = (ChangeHistory) item;
            UUID newItemId = getNewItemIdIfExists(ch.getItemId());
            if (newItemId != null) {
                ch.setItemId(newItemId);
                ch.setStateId(getOrCreateNewStateId(ch.getStateId()));
                ch.setPredecessor(getOrCreateNewStateId(ch.getPredecessor()));
                for (Object object: ch.getRecentEntries()) {
                    ChangeHistoryEntry che = (ChangeHistoryEntry) object;
                    che.setInternalId(UUID.generate());
                }
            }
        }
        // Every handle of the six classes anywhere in the item's references is pointed at its new
        // id when one exists; handles to unmapped items keep their old ids.
        EObject eobject = (EObject) item.getAdapter(EObject.class);
        List<EClass> eclasses = new ArrayList<EClass>(6);
        eclasses.add(ScmPackage.eINSTANCE.getWorkspace());
        eclasses.add(ScmPackage.eINSTANCE.getChangeHistory());
        eclasses.add(ScmPackage.eINSTANCE.getChangeSet());
        eclasses.add(ScmPackage.eINSTANCE.getWorkspaceHandle());
        eclasses.add(ScmPackage.eINSTANCE.getChangeHistoryHandle());
        eclasses.add(ScmPackage.eINSTANCE.getChangeSetHandle());
        fixReferences(eobject, eclasses);

        return item;
    }

    // Each of the four flow targets is replaced only when it is set and has a mapping; a flow to
    // an item that was not renumbered keeps its original id.
    private void updateCurrentFlows(CurrentFlows cf) throws TeamRepositoryException {
        UUID newId;
        if (cf.getCurrentAcceptFlow() != null) {
            newId = getNewItemIdIfExists(cf.getCurrentAcceptFlow());
            if (newId != null) {
                cf.setCurrentAcceptFlow(newId);
            }
        }
        if (cf.getCurrentDeliverFlow() != null) {
            newId = getNewItemIdIfExists(cf.getCurrentDeliverFlow());
            if (newId != null) {
                cf.setCurrentDeliverFlow(newId);
            }
        }
        if (cf.getDefaultAcceptFlow() != null) {
            newId = getNewItemIdIfExists(cf.getDefaultAcceptFlow());
            if (newId != null) {
                cf.setDefaultAcceptFlow(newId);
            }
        }
        if (cf.getDefaultDeliverFlow() != null) {
            newId = getNewItemIdIfExists(cf.getDefaultDeliverFlow());
            if (newId != null) {
                cf.setDefaultDeliverFlow(newId);
            }
        }

    }

    // Visits one referenced object. If it is an instance of any listed class, it is treated as an
    // ItemHandle and its item id is replaced when mapped, and the walk then continues into that
    // object's own references. A null value, possible for single-valued references, ends the
    // branch.
    private void fixReferences_rec(EObject object, List<EClass> eclasses) {
        if (object == null) {
            return;
        }
        boolean real = false;
        for (EClass c: eclasses) {
            if (c.isInstance(object)) {
                real = true;
                break;
            }
        }
        if (real) {
            ItemHandle handle = (ItemHandle) object;
            UUID newItemId = getNewItemIdIfExists(handle.getItemId());
            if (newItemId != null) {
                handle.setItemId(newItemId);
            }
        }
        fixReferences(object, eclasses);
    }

    // Walks every reference that the object's EMF class declares or inherits, but only references
    // that are actually set. Each value or list element goes to fixReferences_rec, and the two
    // methods recurse into each other to cover the reference graph below the object.
    private void fixReferences(EObject object, List<EClass> eclasses) {
        List<EReference> features = object.eClass().getEAllReferences();
        for (EReference reference: features) {
            if (object.eIsSet(reference)) {
                Object value = object.eGet(reference);
                if (reference.isMany()) {
                    List values = (List) value;
                    for (int j = 0; j < values.size(); j++) {
                        fixReferences_rec((EObject)values.get(j), eclasses);
                    }
                } else {
                    fixReferences_rec((EObject) value, eclasses);
                }
            }
        }
    }

    // Returns true as soon as the object is an instance of any suspect class; otherwise it
    // searches the object's own references.
    private boolean containsReference_rec(EObject object, List<EClass> suspects) {
        boolean real = false;
        for (EClass c: suspects) {
            if (c.isInstance(object)) {
                real = true;
                break;
            }
        }
        if (real) {
            return true;
        }
        return containsReference(object, suspects);
    }
    /*
     * Returns true if it finds a reference to a yet-to-be migrated object
     * (workspaces, change histories, change sets or their handles).
     */
    private boolean containsReference(EObject object, List<EClass> suspects) {
        List<EReference> features = object.eClass().getEAllReferences();
        for (int i = 0; i < features.size(); i++) {
            EReference reference = features.get(i);
            if (object.eIsSet(reference)) {
                Object value = object.eGet(reference);
                if (reference.isMany()) {
                    List values = (List) value;
                    for (int j = 0; j < values.size(); j++) {
                        if (containsReference_rec((EObject)values.get(j), suspects)) {
                            return true;
                        }
                    }
                } else {
                    if (null != value && containsReference_rec((EObject) value, suspects)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // A null state, such as an absent predecessor, stays null. Any other state id is mapped like
    // an item id, so the same old predecessor in two workspaces yields the same new UUID in both.
    private UUID getOrCreateNewStateId(UUID oldStateId) throws TeamRepositoryException {
        if (oldStateId == null) {
            return null;
        }
        return getOrCreateId(oldStateId, null);
    }

    // Item ids go through getOrCreateId with their type, so a replacement record is stored when
    // the id is first allocated.
    private UUID getOrCreateNewItemId(UUID oldItemId, IItemType itemType) throws TeamRepositoryException {
        return getOrCreateId(oldItemId, itemType);
    }

    // Only looks up and never allocates; a null result is how callers tell items that preSave
    // chose to renumber from items that keep their id.
    private UUID getNewItemIdIfExists(UUID oldItemId) {
        String value = idMapping.get(oldItemId.getUuidValue());
        if (value == null) return null;
        return UUID.valueOf(value);
    }

    // Returns the id already assigned to old, or generates one and records it, so repeated calls
    // agree: the first call for old id X stores X to Y, and every later call returns Y. When an
    // item type is given, the data store also receives a replacement that pairs a dynamic handle
    // for X with a handle of that type for Y.
    private UUID getOrCreateId(UUID old, IItemType itemType) throws TeamRepositoryException {
        String oldValue = old.getUuidValue();
        String value = idMapping.get(oldValue);
        if (value != null) {
            return UUID.valueOf(value);
        }
        UUID newUUID = UUID.generate();
        idMapping.put(oldValue, newUUID.getUuidValue());
        if (itemType != null) {
            IDynamicItemHandle dynamic = BlackboardFactory.eINSTANCE.createDynamicItemHandle(itemType.getNamespaceURI(), itemType.getName(), oldValue, null);
            IItemHandle replacement = itemType.createItemHandle(newUUID, null);
            dataStore.storeNewReplacement(dynamic, replacement);
        }
        return newUUID;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#handleUnknownItem(com.ibm.team.repository.migration.blackboard.IDynamicItem, boolean)
     */
    @Override
    public void handleUnknownItem(IDynamicItem item, boolean isCurrent) throws TeamRepositoryException {
        // For exports older than 0.29, each ContributorSuspendRecord item is rebuilt as a
        // ContributorSCMRecord. The inherited handling then runs for every unknown item, rebuilt
        // or not.
        if (importingVersion < SCM_SCHEMA_VER_29) {
            if (dataStore == null) {
                dataStore = getService(IMigrationDataStore.class);
            }
            if (item.getTypeName().equals("ContributorSuspendRecord")) { //$NON-NLS-1$
                IItemHandle referencedContributor = item.getReferencedItem("contributor"); //$NON-NLS-1$
                // A suspend time of 0 is raised to 1, matching the lock and pending times set
                // below; preSave applies the same floor to ContributorSCMRecord items from exports
                // up to 0.31.
                long suspendTime = item.getLong("time"); //$NON-NLS-1$
                if (suspendTime == 0) {
                    suspendTime++;
                }
                ContributorSCMRecord newItem = ScmFactory.eINSTANCE.createContributorSCMRecord();
                newItem.initNew();
                newItem.setStateId(UUID.generate());
                newItem.setModified(new Timestamp(System.currentTimeMillis()));
                // The new record is stamped as modified now by the administrator contributor. It
                // is stored as deferred with the same isCurrent flag as the source item.
                IContributorHandle admin = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
                newItem.setModifiedBy(admin);
                newItem.setWorkingCopy(false);
                newItem.setContributor((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(referencedContributor.getItemId(),null));
                newItem.setSuspendTime(suspendTime);
                newItem.setLockTime(1);
                newItem.setPendingTime(1);
                dataStore.storeNewDeferredItem(newItem, isCurrent, null);
            }
        }
        super.handleUnknownItem(item, isCurrent);
    }

    // Applies the schema steps in ascending version order, each block gated on the export's
    // ordinal, so an old export passes through many blocks in turn. Some blocks return early: for
    // Suspended items, for current workspaces with unknown properties, for change sets before 0.26
    // and for configurations before 0.31. In those cases the later blocks are not applied to that
    // item. The method returns null for items dropped as duplicates or handed to the deferred
    // store.
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        /**
         * Migrating Workspace ComponentEntry models to ComponentEntry items
         * Setting Versionable.parentId
         */
        if (importingVersion < SCM_SCHEMA_VER_20) {
            // Before 0.20, component entries lived inside the workspace model;
            // fixComponentEntryRefactoring turns them into separate items.
            if (item instanceof Workspace) {
                fixComponentEntryRefactoring((Workspace)item, unknownProperties);
            } else if (item instanceof Versionable) {
                Versionable v = (Versionable)item;
                fixParentReference(v, unknownProperties);
            }
        }
        /**
         * Setting Workspace.time and ComponentEntry times
         */
        if (importingVersion < SCM_SCHEMA_VER_22) {
            // The workspace time is derived from the workspace's state id; see getState.
            if (item instanceof Workspace) {
                fixWorkspaceTime((Workspace)item, unknownProperties);
            } else if (item instanceof ComponentEntry) {
                fixComponentEntryTimes((ComponentEntry) item, unknownProperties);
            }
        }
        /**
         * Tracking Suspended models and the current change set of each component flow
         */
        if (importingVersion < SCM_SCHEMA_VER_25) {
            // Suspended items are tracked so that duplicates for the same contributor and change
            // set are dropped, and so that each contributor later gets a suspend record.
            if (item instanceof Suspended) {
                return trackSuspendedRecords(item);
            } else
            if (item instanceof Workspace && isCurrent && unknownProperties != null) {
                return trackCurrentChangeSet(item, unknownProperties);
            }
        }
        /**
         * Setting ChangeSet.lastUpdatedDate
         * Setting Configuration.numSelections and Configuration.numSelectionsInBase
         * Clearing Configuration.baseConfiguration
         */
        if (importingVersion < SCM_SCHEMA_VER_26) {
            // The last-updated date is set to the change set's modified timestamp. Returning here
            // leaves the later blocks unapplied to these change sets.
            if (item instanceof ChangeSet) {
                ChangeSet cs = (ChangeSet) item;
                cs.setLastUpdatedDate(cs.getModified());
                return cs;
            }
            // Selections are counted, the base is dropped, and each selection's internal id
            // becomes the item id of the versionable it selects. A configuration with three
            // selections thus ends with numSelections 3 and numSelectionsInBase 0.
            if (item instanceof Configuration) {
                Configuration config = (Configuration) item;
                config.setNumSelections(config.getSelections().size());
                config.setBaseConfiguration(null);
                config.setNumSelectionsInBase(0);
                Iterator<StateSelection> ss = config.getSelections().iterator();
                while (ss.hasNext()) {
                    StateSelection sel = ss.next();
                    sel.setInternalId(sel.getItem().getItemId());
                }
            }
        }
        /**
         * Provide the Configuration.overridesConfiguration to be the source configuration
         */
        if (importingVersion < SCM_SCHEMA_VER_27) {
            // Older configurations are made their own source through overridesConfiguration, which
            // preDeferredSave reads as not completely overridden.
            if (item instanceof Configuration) {
                Configuration config = (Configuration) item;
                // Migrate to the new source configuration model.
                config.setOverridesConfiguration((ConfigurationHandle) config.getItemHandle());
            }
        }
        /**
         * Link ChangeHistorys with their configurations, Component with initial and current owner
         */
        if (importingVersion < SCM_SCHEMA_VER_31) {
            // Every item from these exports gets the application-managed context, whatever its
            // type.
            item.setContextId(IContext.APPLICATION_MANAGED);
            // Only the cachedConfiguration unknown property is consulted. When it is null, nothing
            // is recorded for this change history.
            if (item instanceof ChangeHistory) {
                ChangeHistory ch = (ChangeHistory) item;
                IItemHandle cfg = (IItemHandle) unknownProperties.getReferencedItem("cachedConfiguration");
                if (cfg != null) {
                    if (configToHistoryMapping == null) {
                        configToHistoryMapping = new CachedDiskBackedHashMap();
                    }
                    configToHistoryMapping.put(cfg.getItemId().getUuidValue(), ch.getItemId().getUuidValue());
                    if (referencedConfigurations == null) {
                        referencedConfigurations = new CachedDiskBackedHashMap();
                    }
                    referencedConfigurations.put(cfg.getItemId().getUuidValue(), cfg.getItemId().getUuidValue());
                }
            }
            else if (item instanceof Configuration) {
                if (dataStore == null) {
                    dataStore = getService(IMigrationDataStore.class);
                }
                if (referencedConfigurations == null) {
                    referencedConfigurations = new CachedDiskBackedHashMap();
                }
                Configuration cfg = (Configuration)item;
                if (cfg.getBaseConfiguration() != null) {
                    referencedConfigurations.put(cfg.getBaseConfiguration().getItemId().getUuidValue(), cfg.getBaseConfiguration().getItemId().getUuidValue());
                }
                if (cfg.getOverridesConfiguration() != null) {
                    referencedConfigurations.put(cfg.getOverridesConfiguration().getItemId().getUuidValue(), cfg.getOverridesConfiguration().getItemId().getUuidValue());
                }
                dataStore.storeNewDeferredItem(item, isCurrent, null);
                return null;
            }
            else if (item instanceof Component && isCurrent) {
                Component component = (Component) item;
                IAuditableHandle owner = (IAuditableHandle) unknownProperties.getReferencedItem("owner");
                ComponentOwner ownerRecord = ScmFactory.eINSTANCE.createComponentOwner();
                ownerRecord.initNew();
                ownerRecord.setStateId(UUID.generate());
                ownerRecord.setModified(component.getModified());
                ownerRecord.setModifiedBy(component.getModifiedBy());
                ownerRecord.setComponent((IComponentHandle) component.getItemHandle());
                ownerRecord.setOwner(owner);
                ownerRecord.setWorkingCopy(false);
                dataStore.storeNewDeferredItem(ownerRecord, true, null);
            }
        }
        /**
         * fix contributor suspend record counts.
         */
        if (importingVersion <= SCM_SCHEMA_VER_31) {
            if (item instanceof ContributorSCMRecord) {
                ContributorSCMRecord r = (ContributorSCMRecord)item;
                if (r.getLockTime() == 0 ) {
                    r.setLockTime(1);
                }
                if (r.getPendingTime() == 0 ) {
                    r.setPendingTime(1);
                }
                if (r.getSuspendTime() == 0 ) {
                    r.setSuspendTime(1);
                }
            }
        }
        /**
         * real names for workspaces, components, baselines, and baseline set
         */
        if (importingVersion <= SCM_SCHEMA_VER_33) {
            if (item instanceof Workspace) {
                Workspace w = (Workspace) item;
                w.setRealName(w.getName());
            }
            if (item instanceof Component) {
                Component c = (Component) item;
                c.setRealName(c.getName());
            }
            if (item instanceof Baseline) {
                Baseline b = (Baseline) item;
                b.setRealName(b.getName());
            }
            if (item instanceof BaselineSet) {
                BaselineSet b = (BaselineSet) item;
                b.setRealName(b.getName());
            }
        }
        return item;
    }


    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#preDeferredSave(com.ibm.team.repository.common.IItem, boolean, com.ibm.team.repository.migration.blackboard.IUnknownProperties)
     */
    @Override
    public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {

        if (importingVersion < SCM_SCHEMA_VER_31) {
            item.setContextId(IContext.APPLICATION_MANAGED);
            if (item instanceof Configuration) {
                // Before the first configuration is handled, referencedConfigurations is pruned of
                // every configuration that has its own change history. From then on, membership
                // means the configuration is referenced but has no history.
                if (!ranExtensiveMigrationCheck) {
                    ranExtensiveMigrationCheck = true;
                    performExtensiveMigrationCheck();
                }
                Configuration config = (Configuration)item;
                UUID _cfgItemId = item.getItemId();
                String cfgItemId = _cfgItemId.getUuidValue();
                
                // No change history cached this configuration, so null is returned for it.
                String chIdAsString = configToHistoryMapping.get(cfgItemId);
                if (chIdAsString != null) {
                    // True when the configuration's source is another configuration; for these
                    // exports, preSave made unsourced configurations their own source.
                    boolean completelyOverridden = !config.getOverridesConfiguration().getItemId().equals(config.getItemId());
                    // When the source configuration is referenced but has no history of its own,
                    // its selections are folded into this configuration, which then becomes its
                    // own source.
                    if (completelyOverridden && referencedConfigurations.containsKey(config.getOverridesConfiguration().getItemId().getUuidValue())) {
                        //
                        // fetch overrides configuration 
                        // if base configuration was omitted from the export, update configuration selections list.
                        //
                        Configuration ovr = (Configuration) fetchDeferredItem(config.getOverridesConfiguration());
                        // When the base also has no history, the result is the base selections not
                        // named by the source, plus the source selections that carry a state or a
                        // lock, all appended to this configuration's own list. For example, base
                        // selects A and B, and source selects B with no state and C with a state:
                        // A and C are added, and B appears in neither list.
                        if (config.getBaseConfiguration() != null && referencedConfigurations.containsKey(config.getBaseConfiguration().getItemId().getUuidValue())) {
                            List ovrSels = ovr.getSelections();
                            Map<UUID,StateSelection> overridesMap = new HashMap<UUID,StateSelection>(ovrSels.size()*4/3);
                            for (Object o : ovrSels) {
                                StateSelection sel = (StateSelection)o;
                                overridesMap.put(sel.getItem().getItemId(), sel);
                            }
                            Configuration base = (Configuration)fetchDeferredItem(config.getBaseConfiguration());
                            List newSels = config.getSelections();
                            for (Object o : base.getSelections()) {
                                StateSelection sel = (StateSelection)o;
                                if (overridesMap.containsKey(sel.getItem().getItemId())) {
                                    continue;
                                }
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                newSels.add(newSel);
                            }
                            for (StateSelection sel : overridesMap.values()) { 
                                if (sel.getState() == null && sel.getLockedBy() == null) {
                                    continue;
                                }
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                newSels.add(newSel);
                            }
                            config.setBaseConfiguration(null);
                            config.setOverridesConfiguration(config);
                            config.setNumSelections(newSels.size());
                            config.setNumSelectionsInBase(0);
                        } else {
                            // Without a history-less base, every selection of the source is copied
                            // unchanged, including ones with neither state nor lock; the base
                            // reference and the counts are left as they were.
                            config.setOverridesConfiguration(config); // we cannot override
                            List sels = config.getSelections();
                            for (Object o : ovr.getSelections()) {
                                StateSelection sel = (StateSelection)o;
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                sels.add(newSel);
                            }
                        }
                    } else
                    if (config.getBaseConfiguration() != null && referencedConfigurations.containsKey(config.getBaseConfiguration().getItemId().getUuidValue())) {
                        //
                        // fetch base configuration 
                        // merge selections in with configuration selections list.
                        //
                        Configuration base = (Configuration)fetchDeferredItem(config.getBaseConfiguration());
                        // Reached when only the base has no history. If the source is a separate
                        // configuration, it is fetched and merged exactly as in the first branch.
                        if (completelyOverridden) {
                            Configuration ovr = (Configuration) fetchDeferredItem(config.getOverridesConfiguration());
                            List ovrSels = ovr.getSelections();
                            Map<UUID,StateSelection> overridesMap = new HashMap<UUID,StateSelection>(ovrSels.size()*4/3);
                            for (Object o : ovrSels) {
                                StateSelection sel = (StateSelection)o;
                                overridesMap.put(sel.getItem().getItemId(), sel);
                            }
                            List newSels = config.getSelections();
                            for (Object o : base.getSelections()) {
                                StateSelection sel = (StateSelection)o;
                                if (overridesMap.containsKey(sel.getItem().getItemId())) {
                                    continue;
                                }
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                newSels.add(newSel);
                            }
                            for (StateSelection sel : overridesMap.values()) { 
                                if (sel.getState() == null && sel.getLockedBy() == null) {
                                    continue;
                                }
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                newSels.add(newSel);
                            }
                            config.setBaseConfiguration(null);
                            config.setOverridesConfiguration(config);
                            config.setNumSelections(newSels.size());
                            config.setNumSelectionsInBase(0);
                        } else {
                            // When not overridden, the configuration's own selections act as the
                            // overrides. They move into a map, and the list is cleared and rebuilt
                            // from the base entries they do not name, followed by the own entries
                            // with a state or lock. For example, base A and B with own B (stated)
                            // and own C (neither) gives A, B. Own entries are re-added as the same
                            // objects, base entries as copies.
                            List ovrSels = config.getSelections();
                            Map<UUID,StateSelection> overridesMap = new HashMap<UUID,StateSelection>(ovrSels.size()*4/3);
                            for (Object o : ovrSels) {
                                StateSelection sel = (StateSelection)o;
                                overridesMap.put(sel.getItem().getItemId(), sel);
                            }
                            ovrSels.clear();
                            for (Object o : base.getSelections()) {
                                StateSelection sel = (StateSelection)o;
                                if (overridesMap.containsKey(sel.getItem().getItemId())) {
                                    continue;
                                }
                                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                                newSel.setInternalId(sel.getItem().getItemId());
                                newSel.setItem(sel.getItem());
                                newSel.setLockedBy(sel.getLockedBy());
                                newSel.setName(sel.getName());
                                newSel.setParent(sel.getParent());
                                newSel.setState(sel.getState());
                                ovrSels.add(newSel);
                            }
                            for (StateSelection sel : overridesMap.values()) {
                                if (sel.getState() == null && sel.getLockedBy() == null) {
                                    continue;
                                }
                                ovrSels.add(sel);
                            }
                            config.setBaseConfiguration(null);
                            config.setOverridesConfiguration(config);
                            config.setNumSelections(ovrSels.size());
                            config.setNumSelectionsInBase(0);
                        }
                    }
                    // Every configuration that reaches here gets a handle to the change history
                    // that cached it, built from the recorded id.
                    UUID chId = UUID.valueOf(chIdAsString);
                    ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                    chh.setItemId(chId);
                    config.setChangeHistory(chh);
                    return config;
                }
                return null;
            }
        }
        return super.preDeferredSave(item, isCurrent, unknownProperties);
    }

    // Returns the item state of the first handle that fetchDeferredItemStates reports for h, or
    // null when nothing was deferred under it.
    private ISimpleItem fetchDeferredItem(ISimpleItemHandle h) throws TeamRepositoryException {
        if (internalStore == null) {
            internalStore = getService(IInternalMigrationDataStore.class);
        }
        IItemHandle[] handles = internalStore.fetchDeferredItemStates(h);
        if (handles.length == 0) {
            return null;
        }
        return (ISimpleItem) internalStore.fetchDeferredItemState(handles[0]).getItem();
    }

    // Removes from referencedConfigurations every id that is also in configToHistoryMapping, i.e.
    // every configuration cached by some change history. What remains are configurations named
    // only as a base or a source.
    private void performExtensiveMigrationCheck() throws TeamRepositoryException {
        Iterator<String> it = referencedConfigurations.keySet().iterator();
        while (it.hasNext()) {
            String itemId = it.next();
            if (configToHistoryMapping.containsKey(itemId)) {
                it.remove();
                continue;
            }
        }
    }

    // Reads the workspace's componentFlows unknown property. For each flow whose unknown
    // properties reference a currentChangeSet, it records the workspace id, component id and
    // change set id. A missing property at either level is ignored, and the workspace is always
    // returned unchanged.
    private IItem trackCurrentChangeSet(IItem item, IUnknownProperties unknownProperties) {
        Workspace w = (Workspace) item;
        List<IWrappedElement> wrappedElements = null;
        try {
            wrappedElements = unknownProperties.getWrappedElements("componentFlows");
        } catch (PropertyNotFoundException e) {
            // ignore
        }
        if (wrappedElements == null) return item;
        String wsId = w.getItemId().getUuidValue();
        Iterator<IWrappedElement> iterator = wrappedElements.iterator();
        while (iterator.hasNext()) {
            IWrappedElement wrapped = iterator.next();
            IUnknownProperties unknown = wrapped.getUnknownProperties();
            IChangeSetHandle cs = null;
            try {
                cs = (IChangeSetHandle) unknown.getReferencedItem("currentChangeSet");
            } catch (PropertyNotFoundException e) {
                // ignore
                cs = null;
            }
            if (cs == null) continue;
            String csId = cs.getItemId().getUuidValue();
            String compId = ((ComponentFlow)wrapped.getHelper()).getComponent().getItemId().getUuidValue();
            if (currentChangeSetMapping == null) {
                currentChangeSetMapping = new CachedDiskBackedHashMap();
            }
            Map<String,String> compMap = currentChangeSetMapping.get(wsId);
            if (compMap == null) {
                compMap = new HashMap<String,String>();
            }
            compMap.put(compId, csId);
            // The inner map is re-inserted with remove then put after each addition, rather than
            // being relied on to update in place inside the disk-backed map.
            currentChangeSetMapping.remove(wsId);
            currentChangeSetMapping.put(wsId, compMap);
        }
        return item;
    }

    // Returns null for a second Suspended item with the same contributor and change set: with two
    // records for contributor C and change set S, only the first is returned. The updated set is
    // re-inserted the same way as in trackCurrentChangeSet.
    private IItem trackSuspendedRecords(IItem item) {
        if (suspendMigrationMapping == null) {
            suspendMigrationMapping = new CachedDiskBackedHashMap();
        }
        Suspended s = (Suspended) item;
        String csId = s.getChangeSet().getItemId().getUuidValue();
        String contributorId = s.getContributor().getItemId().getUuidValue();
        Set<String> suspended = suspendMigrationMapping.get(contributorId);
        if (suspended == null) {
            suspended = new HashSet<String>();
        }
        if (suspended.contains(csId)) {
            return null; // duplicate
        }
        suspended.add(csId);
        suspendMigrationMapping.remove(contributorId);
        suspendMigrationMapping.put(contributorId, suspended);
        return item;
    }

    // Uses the maps filled during preSave. Each repair is gated on the export's version, and the
    // repairs run in ascending version order.
    public IStatus postImport() throws TeamRepositoryException {
        if (importingVersion < SCM_SCHEMA_VER_20) {
            fixCurrentChangeSet();
        }
        if (importingVersion < SCM_SCHEMA_VER_24) {
            fixIncidentalConflictFlag();
        }
        if (importingVersion < SCM_SCHEMA_VER_25) {
            addContributorSuspendRecord();
            moveCurrentChangeSetToComponentEntry();
        }
        if (importingVersion < SCM_SCHEMA_VER_27) {
            migrateFromLinksToChangeSetHelpers();
            migrateFromLinksToBaselineSetOwners();
        }
        return createOKStatus();
    }



    // Replaces baseline-set links with an owner field. Each link from a workspace to a baseline
    // set is read and deleted, and one owning workspace is chosen per baseline set. The baseline
    // sets are then fetched in batches of 2048, given that owner and saved. Finally it checks that
    // no such link remains.
    private void migrateFromLinksToBaselineSetOwners() throws TeamRepositoryException {
        ILinkService linkSvc = getService(ILinkService.class);
        ILinkServiceLibrary lsl = (ILinkServiceLibrary) linkSvc.getServiceLibrary(ILinkServiceLibrary.class);
        ILinkQueryPage page = lsl.findLinks(new String[]{"com.ibm.team.scm.service.baseline.set.link"});
        if (page.getLinks().isEmpty()) {
            return;
        }
        IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
        // Sized so the expected number of entries fits without rehashing at the default load
        // factor of 0.75.
        Map<UUID,IWorkspace> baselineSetHandles = new HashMap<UUID,IWorkspace>((int)(page.getResultSize() / 0.75));
        // Processes the current page, then follows page.next() while more pages exist.
        while (true) {
            ILinkCollection links = page.getLinks();
            for (Iterator<ILink> i = links.iterator(); i.hasNext(); ) {
                ILink link = i.next();
                try {
                    IWorkspaceHandle ws = (IWorkspaceHandle) link.getSourceRef().resolve();
                    IWorkspace wsFull = (IWorkspace) itemSvc.fetchItem(ws, null);
                    IBaselineSetHandle bs = (IBaselineSetHandle) link.getTargetRef().resolve();
                    IWorkspace previousWs = baselineSetHandles.get(bs.getItemId());
                    // The first workspace seen becomes the owner. A later stream replaces a
                    // non-stream owner, never the other way round, so link order decides only
                    // among streams or among non-streams.
                    if (previousWs == null) {
                        baselineSetHandles.put(bs.getItemId(), wsFull);
                    } else {
                        // check to see if we want to overwrite this one with the ws handle.  we like stream owners.
                        if (!previousWs.isStream() && wsFull.isStream()) {
                            baselineSetHandles.put(bs.getItemId(), wsFull);
                        }
                    }
                } catch (ItemNotFoundException e) {
                    // ignore. nothing we can do
                }
                // Every link is deleted, including ones whose workspace could not be fetched; the
                // baseline set of such a link gets no owner entry from it.
                lsl.deleteLink(link);
            }
            if (page.hasNext()) {
                page = page.next();
                continue;
            }
            break;
        }
        List<IBaselineSetHandle> baselineSets = new ArrayList<IBaselineSetHandle>(baselineSetHandles.size());
        for (Iterator it = baselineSetHandles.keySet().iterator(); it.hasNext(); ) {
            UUID uuid = (UUID) it.next();
            baselineSets.add((IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(uuid, null));
        }

        int left = baselineSets.size();
        int i = 0;
        while (left > 0) {
            // Batch i covers 2048 entries from index i*2048; for example, 5000 sets give batches
            // of 2048, 2048 and 904, starting at 0, 2048 and 4096.
            int from = i * 2048;
            int size = Math.min(2048, left);
            IItem[] fetched = itemSvc.fetchItems(baselineSets.subList(from, from + size).toArray(new IBaselineSetHandle[size]), IRepositoryItemService.COMPLETE);
            for (IItem f : fetched) {
                BaselineSet bs = (BaselineSet) f.getWorkingCopy();
                IWorkspace ws = baselineSetHandles.get(bs.getItemId());
                // Every fetched set came from the map's keys, so a missing owner is logged and
                // thrown as an internal error.
                if (ws == null) {
                    IllegalStateException ise = new IllegalStateException("all baseline sets should be accounted for");
                    getLog().error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
                bs = (BaselineSet) bs.getWorkingCopy();
                bs.setOwner(ws);
                itemSvc.saveItem(bs);
            }
            i++;
            left -= size;
        }
        // A fresh query must find no links left; any remaining link is logged and thrown as an
        // error.
        page = lsl.findLinks(new String[]{"com.ibm.team.scm.service.baseline.set.link"});
        if (page.getResultSize() > 0) {
            IllegalStateException ise = new IllegalStateException("all baseline set links should of been deleted");
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }

    // Converts era links into CrossComponentLink helpers on change sets. Each link's change set
    // and target change history are recorded and the link is deleted. The change sets are then
    // fetched in batches of 2048 and given a helper naming that history and the folders the change
    // set adds.
    private void migrateFromLinksToChangeSetHelpers() throws TeamRepositoryException {
        ILinkService linkSvc = getService(ILinkService.class);
        ILinkServiceLibrary lsl = (ILinkServiceLibrary) linkSvc.getServiceLibrary(ILinkServiceLibrary.class);
        ILinkQueryPage page = lsl.findLinks(new String[]{"com.ibm.team.scm.service.moveitem.era.link"});
        if (page.getLinks().isEmpty()) {
            return;
        }
        IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
        Map<UUID,IChangeSetHandle> changeSetHandles = new HashMap<UUID,IChangeSetHandle>((int)(page.getResultSize() / 0.75));
        Map<UUID,ChangeHistoryHandle> csIdToeraHandles = new HashMap<UUID,ChangeHistoryHandle>((int)(page.getResultSize() / 0.75));
        while (true) {
            ILinkCollection links = page.getLinks();
            for (Iterator<ILink> i = links.iterator(); i.hasNext(); ) {
                ILink link = i.next();
                IChangeSetHandle cs = (IChangeSetHandle) link.getSourceRef().resolve();
                ChangeHistoryHandle era = (ChangeHistoryHandle) link.getTargetRef().resolve();
                changeSetHandles.put(cs.getItemId(), cs);
                // If one change set has several links, the last one read decides its history.
                csIdToeraHandles.put(cs.getItemId(), era);
                lsl.deleteLink(link);
            }
            if (page.hasNext()) {
                page = page.next();
                continue;
            }
            break;
        }
        List<IChangeSetHandle> cSets = new ArrayList<IChangeSetHandle>(changeSetHandles.values());
        Map<UUID,IComponent> components = new HashMap<UUID,IComponent>();

        int left = changeSetHandles.size();
        int i = 0;
        while (left > 0) {
            int from = i * 2048;
            int size = Math.min(2048, left);
            // Batches are cut exactly as for baseline sets above.
            IItem[] fetched = itemSvc.fetchItems(cSets.subList(from, from + size).toArray(new IChangeSetHandle[size]), IRepositoryItemService.COMPLETE);
            for (IItem f : fetched) {
                ChangeSet c = (ChangeSet) f.getWorkingCopy();
                IComponentHandle ch = c.getComponent();
                IComponent component = components.get(ch.getItemId());
                if (component == null) {
                    component = (IComponent) itemSvc.fetchItem(ch, IRepositoryItemService.COMPLETE);
                    components.put(ch.getItemId(), component);
                }
                List<IVersionableHandle> moved = new ArrayList<IVersionableHandle>();
                for (IChange change : c.getChanges()) {
                    // Only folder additions count as moved items, and the after state of each such
                    // change is recorded.
                    if (change.kind() == IChange.ADD && change.item().getItemType().equals(IFolder.ITEM_TYPE)) {
                        moved.add((IFolderHandle) change.afterState());
                    }
                }
                CrossComponentLink helper = ScmFactory.eINSTANCE.createCrossComponentLink();
                helper.setEra(csIdToeraHandles.get(c.getItemId()));
                helper.getItemsMoved().addAll(moved);
                c.setXComponentLink(helper);
                itemSvc.saveItem(c);
            }
            i++;
            left -= size;
        }
    }

    // Within one transaction, walks every component entry ordered by workspace id in batches of
    // 2048 handles, and sets the current change set recorded for that workspace and component.
    // Entries with nothing recorded are not saved.
    private void moveCurrentChangeSetToComponentEntry() throws TeamRepositoryException {
        if (currentChangeSetMapping == null) {
            // nothing to do, no component references in the migration input stream
            return;
        }
        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                IServerQueryService queryService = getService(IServerQueryService.class);
                BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(ceqm);
                q.orderByAsc(ceqm.workspace().itemId());
                ArrayList<ComponentEntryHandle> componentEntries = new ArrayList<ComponentEntryHandle>(2048);
                IItemQueryResult page = queryService.queryItems(q, new Object[0]);
                try {
                    // Each pass adds one handle. A batch is processed when it reaches 2048
                    // handles, or after the last handle if anything is left, so 4100 entries are
                    // handled as 2048, 2048 and 4.
                    while (true) {
                        boolean doMove;
                        boolean hasNext = page.hasNext();
                        if (hasNext) {
                            componentEntries.add((ComponentEntryHandle)page.nextHandle());
                            doMove = componentEntries.size() == 2048;
                        } else {
                            doMove = !componentEntries.isEmpty();
                        }
                        if (doMove) {
                            List<ComponentEntry> toSave = new ArrayList<ComponentEntry>();
                            IItem[] items = itemService.fetchItems(componentEntries.toArray(new IItemHandle[componentEntries.size()]), IRepositoryItemService.COMPLETE);
                            for (IItem item : items) {
                                ComponentEntry ce = (ComponentEntry)item;
                                String wsId = ce.getWorkspace().getItemId().getUuidValue();
                                String compId = ce.getComponent().getItemId().getUuidValue();
                                Map<String,String> subMap = currentChangeSetMapping.get(wsId);
                                if (subMap == null) continue;
                                String csId = subMap.get(compId);
                                if (csId == null) continue;
                                
                                // A working copy is taken only for entries that change, and all of
                                // them are saved after the batch has been scanned.
                                ce = (ComponentEntry) ce.getWorkingCopy();
                                ce.setCurrentChangeSet((IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(csId), null));
                                toSave.add(ce);
                            }
                            for (ComponentEntry ce : toSave) {
                                itemService.saveItem(ce);
                            }
                            componentEntries.clear();
                        }
                        if (!hasNext) {
                            break;
                        }
                    }
                } finally {
                    // The query result is closed even when a fetch or a save throws.
                    page.close();
                }
                return null;
            }
        });
    }

    // Creates one new ContributorSCMRecord, with all three counters at 1, for each contributor
    // that had Suspended items; nothing happens when no Suspended item was seen.
    private void addContributorSuspendRecord() throws TeamRepositoryException {
        if (suspendMigrationMapping == null) {
            return;
        }
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        Iterator<String> it = suspendMigrationMapping.keySet().iterator();
        while (it.hasNext()) {
            String contributorId = it.next();
            ContributorSCMRecord csr = ScmFactory.eINSTANCE.createContributorSCMRecord();
            csr.initNew();
            csr.setSuspendTime(1);
            csr.setLockTime(1);
            csr.setPendingTime(1);
            csr.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorId), null));
            itemService.saveItem(csr);
        }
    }

    // The workspace time becomes the time value carried by the workspace's state id.
    private void fixWorkspaceTime(Workspace w, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        w.setTime(getState(w.getStateId()));
    }

    private void fixComponentEntryTimes(ComponentEntry entry, IUnknownProperties unknownProperties) throws TeamRepositoryException {
    }

    // Interprets the UUID as a sync time and returns its numeric value.
    private long getState(UUID id) throws TeamRepositoryException {
        return ((SyncTime) ISyncTime.FACTORY.convertFromUUID(id)).getValue();
    }

    // parentId is left untouched when the property is absent or null.
    private void fixParentReference(Versionable item, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        // parent may be absent from the exported data
        IItemHandle parent;
        try {
            parent = (IItemHandle) unknownProperties.getReferencedItem("parent");
        } catch (PropertyNotFoundException e) {
            parent = null;
        }
        if (parent != null) {
            item.setParentId(parent.getItemId());
        }
    }

    // For exports before 0.20, each component entry wrapped inside the workspace becomes a new
    // standalone ComponentEntry. It copies basis, component, change history, delivery data and
    // index, and gets a fresh state id and the workspace's modification data. The entry's current
    // flows become a ComponentFlow on the workspace, conflicts listed on the workspace are
    // attached to the entry for their component, and each new entry is deferred as current.
    private void fixComponentEntryRefactoring(Workspace workspace, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        IMigrationDataStore store = dataStore;
        if (store == null) {
            store = dataStore = getService(IMigrationDataStore.class);
        }

        List<IWrappedElement> entries;
        try {
            entries = unknownProperties.getWrappedElements("componentEntries");
        } catch (PropertyNotFoundException e) {
            // A missing componentEntries property is treated as no entries.
            entries = Collections.emptyList();
        }
        // Keyed by component id, so two wrapped entries for the same component leave only the
        // later one; conflicts are looked up by the same key.
        Map<UUID,ComponentEntry> newEntries = new HashMap<UUID,ComponentEntry>((int) (entries.size() / 0.75));
        ScmFactory sf = ScmFactory.eINSTANCE;
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) workspace.getItemHandle();
        Iterator<IWrappedElement> iter;
        for (iter = entries.iterator(); iter.hasNext();) {
            IWrappedElement we = iter.next();
            ComponentEntry oldEntry = (ComponentEntry) we.getReferencedItem();
            ComponentEntry entry = sf.createComponentEntry();
            IComponentHandle component = oldEntry.getComponent();

            entry.initNew();
            entry.setBasis(oldEntry.getBasis());
            entry.setComponent(component);
            entry.setChangehistory(oldEntry.getChangehistory());
            entry.setConfigurationState(oldEntry.getConfigurationState());
            entry.setDeliveredBy(oldEntry.getDeliveredBy());
            entry.setDeliveryDate(oldEntry.getDeliveryDate());
            entry.setIndex(oldEntry.getIndex());
            entry.setWorkspace(workspaceHandle);
            // Both state counters of a new entry start at 1.
            entry.setChangeHistoryState(1L);
            entry.setConfigurationState(1L);
            entry.setStateId(UUID.generate());
            entry.setModified(workspace.getModified());
            entry.setModifiedBy(workspace.getModifiedBy());
            newEntries.put(component.getItemId(), entry);

            IUnknownProperties componentUnknown = we.getUnknownProperties();
            IWrappedElement cwe = componentUnknown.getWrappedElement("currentFlows");
            CurrentFlows currentFlows = (CurrentFlows) cwe.getHelper();

            ComponentFlow cf = sf.createComponentFlow();
            cf.setComponent(component);
            cf.setCurrentFlows(currentFlows);
            workspace.getCurrentComponentFlows().add(cf);
        }
        try {
            // A missing conflicts property is likewise treated as an empty list.
            entries = unknownProperties.getWrappedElements("conflicts");
        } catch (PropertyNotFoundException e) {
            entries = Collections.emptyList();
        }
        for (iter = entries.iterator(); iter.hasNext();) {
            IWrappedElement we = iter.next();
            Conflict conflict = (Conflict) we.getHelper();
            // The conflict's component comes from its unknown properties and selects the new entry
            // to attach the conflict to.
            IComponentHandle component = (IComponentHandle) we.getUnknownProperties().getReferencedItem("component");
            newEntries.get(component.getItemId()).getConflicts().add(conflict);
        }
        Iterator<ComponentEntry> e = newEntries.values().iterator();
        while (e.hasNext()) {
            ComponentEntry ce =  e.next();
            // Each entry is stored as a saved item, not a working copy, and deferred as current.
            ce.setWorkingCopy(false);
            store.storeNewDeferredItem(ce,true,null);
        }
    }

    // Within one transaction, checks every component entry that has a current change set, in
    // batches of 2048. The entry's change history is fetched, and if the change set is not among
    // its active entries, the current change set is cleared and the entry saved.
    private void fixCurrentChangeSet() throws TeamRepositoryException {
        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                IServerQueryService queryService = getService(IServerQueryService.class);
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(ceqm);
                ArrayList<ComponentEntryHandle> componentEntries = new ArrayList<ComponentEntryHandle>(2048);
                IItemQueryResult page = queryService.queryItems(q, new Object[0]);
                try {
                    while (true) {
                        boolean doFix;
                        boolean hasNext = page.hasNext();
                        if (hasNext) {
                            componentEntries.add((ComponentEntryHandle)page.nextHandle());
                            doFix = componentEntries.size() == 2048;
                        } else {
                            doFix = !componentEntries.isEmpty();
                        }
                        if (doFix) {
                            IItem[] items = itemService.fetchItems(componentEntries.toArray(new IItemHandle[componentEntries.size()]), IRepositoryItemService.COMPLETE);
                            List<IItemHandle> toFetch = new ArrayList<IItemHandle>();
                            // Keyed by change history id, so when two entries in one batch share a
                            // history, only the later one is checked.
                            Map<UUID,ComponentEntry> changeHistoryToEntry = new HashMap<UUID,ComponentEntry>();
                            for (int i = 0; i < items.length; i++) {
                                ComponentEntry ce = (ComponentEntry)items[i];
                                if (ce.getCurrentChangeSet() != null) {
                                    toFetch.add(ce.getChangehistory());
                                    changeHistoryToEntry.put(ce.getChangehistory().getItemId(), ce);
                                }
                            }
                            items = null;
                            items = itemService.fetchItems(toFetch.toArray(new IItemHandle[toFetch.size()]), IRepositoryItemService.COMPLETE);
                            toFetch = null;
                            List<ComponentEntry> toSave = null;
                            for (IItem i : items) {
                                ChangeHistory ch = (ChangeHistory) i;
                                ComponentEntry cf = changeHistoryToEntry.get(ch.getItemId());
                                boolean found = false;
                                List<ChangeHistoryEntry> recent = ch.getRecentEntries();
                                // The active entries are the last activeCount recent entries; 10
                                // recent entries with activeCount 3 give indices 7 to 9.
                                for (ChangeHistoryEntry che : recent.subList(recent.size() - ch.getActiveCount(), recent.size())) {
                                    if (che.getChangeSet().sameItemId(cf.getCurrentChangeSet())) {
                                        found = true;
                                        break;
                                    }
                                }
                                // Entries are collected as working copies and saved only after the
                                // whole batch has been checked.
                                if (!found) {
                                    if (toSave == null) {
                                        toSave = new ArrayList<ComponentEntry>();
                                    }
                                    cf = (ComponentEntry) cf.getWorkingCopy();
                                    toSave.add(cf);
                                    cf.setCurrentChangeSet(null);
                                }
                            }
                            items = null;
                            changeHistoryToEntry = null;
                            if (toSave != null) {
                                for (ComponentEntry ce : toSave) {
                                    itemService.saveItem(ce);
                                }
                            }
                            componentEntries.clear();
                        }
                        if (!hasNext) {
                            break;
                        }

                    }
                } finally {
                    page.close();
                }
                return null;
            }
        });
    }

    // Within one transaction, visits every component entry in batches of 2048 and recomputes the
    // incidental flag for entries that have conflicts.
    private void fixIncidentalConflictFlag() throws TeamRepositoryException {
        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                IServerQueryService queryService = getService(IServerQueryService.class);
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                BaseComponentEntryQueryModel.ComponentEntryQueryModel ceqm = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(ceqm);
                ArrayList<ComponentEntryHandle> componentEntries = new ArrayList<ComponentEntryHandle>(2048);
                IItemQueryResult page = queryService.queryItems(q, new Object[0]);
                try {
                    while (true) {
                        boolean doFix;
                        boolean hasNext = page.hasNext();
                        if (hasNext) {
                            componentEntries.add((ComponentEntryHandle)page.nextHandle());
                            doFix = componentEntries.size() == 2048;
                        } else {
                            doFix = !componentEntries.isEmpty();
                        }
                        if (doFix) {
                            IItem[] items = itemService.fetchItems(componentEntries.toArray(new IItemHandle[componentEntries.size()]), IRepositoryItemService.COMPLETE);
                            for (int i = 0; i < items.length; i++) {
                                ComponentEntry ce = (ComponentEntry)items[i];
                                if (!ce.getConflicts().isEmpty()) {
                                    fixIncidentalConflictFlag(ce, itemService);
                                }
                            }
                            componentEntries.clear();
                        }
                        if (!hasNext) {
                            break;
                        }
                    }
                } finally {
                    page.close();
                }
                return null;
            }
        });
    }

    // Decides for each conflict of the entry whether it is incidental. Step one seeds, per
    // conflicted versionable, a set of acceptable predecessor states of the proposed state. Step
    // two walks recent change sets from the last index down, widening that set through before and
    // merge states until the selected state is met (incidental) or the chain breaks. Undecided
    // items are settled by fetching their state in this history's configuration, and conflicts
    // found incidental are flagged in one save.
    private void fixIncidentalConflictFlag(ComponentEntry ce, IRepositoryItemService is) throws TeamRepositoryException {
        // step one: set of predecessors of the proposed change
        Map<UUID,Set<UUID>> predecessorsOfProposed = new HashMap<UUID,Set<UUID>>((int)(ce.getConflicts().size() / 0.75));
        Map<UUID,Conflict> conflictMap = new HashMap<UUID,Conflict>((int)(ce.getConflicts().size() / 0.75));
        ChangeHistory h = (ChangeHistory) is.fetchItem(ce.getChangehistory(), IRepositoryItemService.COMPLETE);
        IItem[] items = null;
        Set<UUID> incidentals;
        Map<UUID,Change> activeChanges = new HashMap<UUID,Change>();
        // When the history has active change sets, all recent change sets are fetched and the
        // changes of the active ones are indexed by item id. The loop runs downward and each put
        // overwrites, so the change from the lowest-indexed active change set wins: with 6 recent
        // and activeCount 2, index 5 is read, then index 4.
        if (h.getActiveCount() != 0) {
            IItemHandle[] toFetch = new IItemHandle[h.getRecentEntries().size()];
            int i = 0;
            for (Iterator<ChangeHistoryEntry> it = h.getRecentEntries().iterator(); it.hasNext(); ) {
                ChangeHistoryEntry e = it.next();
                toFetch[i++] = e.getChangeSet();
            }
            items = is.fetchItems(toFetch, IRepositoryItemService.COMPLETE);
            int min = items.length - h.getActiveCount();
            for (i = items.length - 1; i >= min; i--) {
                ChangeSet cs = (ChangeSet) items[i];
                for (Iterator<Change> it = cs.getChanges().iterator(); it.hasNext(); ) {
                    Change chg = it.next();
                    activeChanges.put(chg.getItem().getItemId(), chg);
                }
            }
        }
        for (Iterator<Conflict> it = ce.getConflicts().iterator(); it.hasNext(); ) {
            Conflict c = it.next();
            // Conflicts whose three states are all null, or all equal to the same non-null
            // selected state, need no check and are skipped.
            if (c.getSelectedContributorStateId() == null && c.getMergeStateId() == null && c.getProposedContributorStateId() == null ||
                    c.getSelectedContributorStateId() != null && c.getSelectedContributorStateId().equals(c.getMergeStateId()) && c.getSelectedContributorStateId().equals(c.getProposedContributorStateId())) {
                continue;
            }
            Set<UUID> states = new HashSet<UUID>();
            // The seed depends on the active change. With no active change, the merge state is
            // acceptable. An active change with a null after state gives the merge state when
            // nothing is selected, else null. An active change ending at the selected state gives
            // the merge state; otherwise its after state is acceptable.
            Change chg = activeChanges.get(c.getVersionable().getItemId());
            if (chg == null) {
                states.add(c.getMergeStateId());
            } else
            if (chg.getAfter() == null) {
                if (c.getSelectedContributorStateId() == null) {
                    states.add(c.getMergeStateId());
                } else {
                    states.add(null);
                }
            } else 
            if (chg.getAfter().equals(c.getSelectedContributorStateId())) {
                states.add(c.getMergeStateId());
            } else {
                states.add(chg.getAfter());
            }
            predecessorsOfProposed.put(c.getVersionable().getItemId(), states);
            conflictMap.put(c.getVersionable().getItemId(), c);
        }
        // Only conflicts that were seeded can be flagged, so an entry with none seeded is left
        // unsaved.
        if (predecessorsOfProposed.isEmpty()) {
            // no conflict in this ce needs its proposed state checked
            return;
        }
        incidentals = new HashSet<UUID>();
        IScmService ss = getService(IScmService.class);

        // step two: wind the active section forward
        if (items == null) {
            IItemHandle[] toFetch = new IItemHandle[h.getRecentEntries().size()];
            int i = 0;
            for (Iterator<ChangeHistoryEntry> it = h.getRecentEntries().iterator(); it.hasNext(); ) {
                ChangeHistoryEntry e = it.next();
                toFetch[i++] = e.getChangeSet();
            }
            items = is.fetchItems(toFetch, IRepositoryItemService.COMPLETE);
        }
        // Walks from the highest index down. A change whose after state is not acceptable ends
        // tracking of that item without flagging it. The outer loop is left once nothing is
        // tracked, so older change sets are not read.
        outer: for (int i = items.length - 1; i >=0; i--) {
            ChangeSet cs = (ChangeSet) items[i];
            for (Iterator<Change> c1 = cs.getChanges().iterator(); c1.hasNext(); ) {
                Change c = c1.next();
                UUID itemId = c.getItem().getItemId();
                Set<UUID> acceptable = predecessorsOfProposed.get(itemId);
                if (acceptable == null) {
                    continue;
                }
                if (!acceptable.contains(c.getAfter())) {
                    predecessorsOfProposed.remove(itemId);
                    if (predecessorsOfProposed.isEmpty()) {
                        break outer;
                    }
                    continue;
                } 
                Conflict conf = conflictMap.get(itemId);

                // In an active change set, reaching the selected state as an after state ends
                // tracking without flagging; null stands for no selection.
                if (cs.isActive()) {
                    if (conf.getSelectedContributorStateId() == null) {
                        if (c.getAfter() == null) {
                            predecessorsOfProposed.remove(itemId);
                            if (predecessorsOfProposed.isEmpty()) {
                                break outer;
                            }
                            continue;
                        }
                    } else
                    if (conf.getSelectedContributorStateId().equals(c.getAfter())) {
                        predecessorsOfProposed.remove(itemId);
                        if (predecessorsOfProposed.isEmpty()) {
                            break outer;
                        }
                        continue;
                    }
                }
                
                //
                // add c.before to acceptable predecessors set if proposed state not in set.
                // - the conflict is incidental if acceptable predecessors set contains proposed state.
                UUID state = c.getBefore();
                // Reaching the selected state as a before state marks the conflict incidental,
                // with null standing for no selection. For example, with selected S and acceptable
                // {P}, a change with after P and before S marks the item incidental.
                if (conf.getSelectedContributorStateId() == null) {
                    if (state == null) {
                        predecessorsOfProposed.remove(itemId);
                        incidentals.add(itemId);
                        if (predecessorsOfProposed.isEmpty()) {
                            break outer;
                        }
                        continue;
                    }
                } else 
                if (conf.getSelectedContributorStateId().equals(state)) {
                    predecessorsOfProposed.remove(itemId);
                    incidentals.add(itemId);
                    if (predecessorsOfProposed.isEmpty()) {
                        break outer;
                    }
                    continue;
                }
                // Otherwise the before state joins the acceptable set, replacing the after state
                // when the change set is active. Each merge state of the change is then checked
                // and added the same way.
                if (cs.isActive()) {
                    acceptable.remove(c.getAfter());
                }
                acceptable.add(state);
                for (Iterator<MergeState> it = c.getMerges().iterator(); it.hasNext(); ) {
                    MergeState ms = it.next();
                    state = ms.getState();
                    if (conf.getSelectedContributorStateId() == null) {
                        if (state == null) {
                            predecessorsOfProposed.remove(itemId);
                            incidentals.add(itemId);
                            if (predecessorsOfProposed.isEmpty()) {
                                break outer;
                            }
                            // This break leaves only the merge loop, so the walk moves on to the
                            // next change of the same change set.
                            break;
                        }
                    } else 
                    if (conf.getSelectedContributorStateId().equals(state)) {
                        predecessorsOfProposed.remove(itemId);
                        incidentals.add(itemId);
                        if (predecessorsOfProposed.isEmpty()) {
                            break outer;
                        }
                        break;
                    }
                    acceptable.add(state);
                }
            }
        }
        // at this point acceptable is set to indicate which items we need to find out.
        // fetch each item and check state anyhow....
        if (predecessorsOfProposed.isEmpty()) {
            // set incidental flag
            updateIncidentalConflicts(ce, incidentals, is);
            return;
        }
        // Items still undecided are resolved from the history's configuration; a history without a
        // previous one is logged and thrown as an error.
        if (h.getPrevious() == null) {
            IllegalStateException ise = new IllegalStateException();
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // Handles are filled in the map's key order, and the loop below pairs fetched[i] with
        // handles[i].
        IVersionableHandle[] handles = new IVersionableHandle[predecessorsOfProposed.size()];
        int i = 0;
        for (Iterator it = predecessorsOfProposed.keySet().iterator(); it.hasNext(); ) {
            UUID id = (UUID) it.next();
            Conflict c = conflictMap.get(id);
            handles[i++] = c.getVersionable();
        }
        ConfigurationProvider provider = ScmDtoFactory.eINSTANCE.createConfigurationProvider();
        provider.setChangeHistory(h);
        IVersionable[] fetched = ss.configurationFetch(provider, handles, IScmService.COMPLETE, null, null);
        for (i = fetched.length - 1; i >= 0; i--) {
            IVersionableHandle vh = handles[i];
            IVersionable v = fetched[i];
            UUID state;
            if (v ==  null) {
                state = null;
            } else {
                state = v.getStateId();
            }
            UUID itemId = vh.getItemId();
            Conflict c = conflictMap.get(itemId);
            // An item that is absent while a state is selected, or present with a state other than
            // the selected one, is incidental; an item absent with nothing selected is left as is.
            if (state == null) {
                if (c.getSelectedContributorStateId() != null) {
                    // the conflict is incidental if the states do not agree, null or otherwise.
                    incidentals.add(itemId);
                    continue;
                }
                continue;
            }
            if (!state.equals(c.getSelectedContributorStateId())) {
                incidentals.add(itemId);
                continue;
            }
        }
        // set incidental flag
        updateIncidentalConflicts(ce, incidentals, is);
    }

    // Does nothing for an empty set. Otherwise it sets the flag on the matching conflicts of a
    // working copy and saves the entry once; conflicts not in the set keep their current flag.
    private void updateIncidentalConflicts(ComponentEntry ce, Set<UUID> incidentals, IRepositoryItemService is) throws TeamRepositoryException {
        if (incidentals.isEmpty()) {
            return;
        }
        ce = (ComponentEntry) ce.getWorkingCopy();
        for (Iterator<Conflict> it = ce.getConflicts().iterator(); it.hasNext(); ) {
            Conflict c = it.next();
            if (incidentals.contains(c.getVersionable().getItemId())) {
                c.setIncidental(true);
            }
        }
        is.saveItem(ce);
    }

    // Drops, in its own transaction, the single-column index on the change history item id column
    // of the ComponentEntry table.
    private void removeComponentEntryIndex() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                        
                dropColumnIndex(mediator, ScmPackage.eINSTANCE.getComponentEntry_Changehistory());
                return null;
            }
        });
    }
   
    // Drops, in its own transaction, the single-column index on the change history item id column
    // of the Configuration table.
    private void removeConfigurationIndex() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                dropColumnIndex(mediator, ScmPackage.eINSTANCE.getConfiguration_ChangeHistory());
                return null;
            }
        });
    }

    // Resolves the database column that stores the item id of the given reference and asks the
    // provider for the table's indices on the transaction's connection. It drops the first index
    // whose only column is that one. Indices that combine this column with others are kept, and
    // finding no match is not an error.
    private void dropColumnIndex(RdbRepositoryDataMediator mediator, EReference reference) throws TeamRepositoryException {
        IMappingService ms = getService(IMappingService.class);
        IComponentMetadataProviderManagerService mpm = getService(IComponentMetadataProviderManagerService.class);
        EClass eClass = reference.getEContainingClass();
        TableMap tm = ms.getTableMapForEClass(eClass);
        Table table = tm.getTable(); 
        IDbProvider provider = mediator.getProvider();
        Column column = tm.getFeatureMap(reference).getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getColumnMaps().get(0).getColumn();
        Connection connection = mediator.getTxConnection();
        @SuppressWarnings("unchecked")
        List<IndexDescriptor> indicesFromDB = provider.getIndices(table, connection);
        String toDrop = null;
        for (IndexDescriptor index : indicesFromDB) {
            List<String> columns = index.getColumns();
            if (columns.size() == 1 && columns.get(0).equals(column.getDbName())) {
                toDrop = index.getName();
                break;
            }
        }
        if (toDrop == null) {
            // nothing to do.
            return;
        }
        Schema schema = mpm.getSchema(eClass.getEPackage().getNsURI());
        dropIndex(mediator, table, schema, toDrop);
        return;
    }

    private void dropIndex(RdbRepositoryDataMediator mediator, Table table, Schema scmSchema, String index) throws TeamRepositoryException {
        IDbProvider provider = mediator.getProvider();
        Connection connection = mediator.getTxConnection();
        String scmSchemaName = provider.useSingleSchema() ? provider.getSingleSchemaName() : scmSchema.getDbName();
        try {
            provider.dropIndices(scmSchemaName, table.getDbName(), Collections.singletonList(index), connection);
        } catch (UnsupportedOperationException e) {
            // drop using a generated DROP INDEX statement
            StringBuilder dropStatement = new StringBuilder();
            dropStatement.append("DROP INDEX ");
            if (scmSchemaName != null && scmSchemaName.length() > 0) {
                dropStatement.append(scmSchemaName).append('.');
            }
            dropStatement.append(index);
            try {
                PreparedStatement ps = connection.prepareStatement(dropStatement.toString());
                try {
                    provider.executeUpdate(ps);
                    // Nulling ps after a successful close lets the finally block close it only on
                    // failure, where close errors are swallowed so they do not replace the
                    // original exception.
                    ps.close();
                    ps = null;
                } finally {
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (SQLException e1) {
                        }
                    }
                }
            } catch (Exception e1) {
                throw new TeamRepositoryException(e1);
            }
        }
    }

    // Creates in the database the index that the model declares on the change set column of the
    // change history recent-entries table; the model index must have that column as its only one,
    // matched by object identity. The first match is created, and a model without such an index
    // raises IllegalStateException.
    private void addChangeHistoryChangeSetIndex() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                IMappingService ms = getService(IMappingService.class);
                TableMap tm = ms.getTableMapForEClass(ScmPackage.eINSTANCE.getChangeHistory());
                tm = tm.getFeatureMap(ScmPackage.eINSTANCE.getChangeHistory_RecentEntries()).getTableMap();
                Column csCol = tm.getFeatureMap(ScmPackage.eINSTANCE.getChangeHistoryEntry_ChangeSet()).getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getColumnMaps().get(0).getColumn();
                boolean found = false;
                Iterator<Index> i = tm.getTable().getIndices().iterator();
                while (i.hasNext()) {
                    Index idx = i.next();
                    List<? extends IColumn> idxCols = idx.getColumns();
                    if (idxCols.size() == 1 && idxCols.get(0) == csCol) {
                        found = true;
                        IDbProvider provider = mediator.getProvider();
                        Connection conn = mediator.getTxConnection();
                        IIndexStatement is = provider.createIndex(idx);
                        try {
                        PreparedStatement ps = conn.prepareStatement(is.getStatement());
                            try {
                                provider.executeUpdate(ps);
                                ps.close();
                                ps = null;
                            } finally {
                                if (ps != null) {
                                    try {
                                        ps.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            throw new TeamRepositoryException(e);
                        }
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalStateException();
                }
                return null;
            }

        });
    }



    // Drops the SCM_AUTH_TOKEN table, discarding its rows, and recreates it with its indices from
    // the model. A missing schema mapping becomes a RuntimeException.
    private void rebuildAuthTable() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;

                IComponentMetadataProviderManagerService ms = getService(IComponentMetadataProviderManagerService.class);
                IDbProvider provider = mediator.getProvider();
                Schema scmSchema;
                Table auth;
                try {
                    scmSchema = ms.getSchema("com.ibm.team.scm");
                    auth = scmSchema.getTable("SCM_AUTH_TOKEN");
                } catch (MappingException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                Connection conn = mediator.getTxConnection();
                String scmSchemaName = provider.useSingleSchema() ? provider.getSingleSchemaName() : scmSchema.getDbName();
                provider.dropTable(scmSchemaName, auth.getDbName(), conn);
                try {
                    // On providers that need it, the drop is committed before the create
                    // statements run.
                    if (provider.requiresCommitToClearPendingDrop()) {
                        conn.commit();
                    }
                    // Table statements run first and index statements second, each prepared,
                    // executed and closed in turn; SQL failures become TeamRepositoryException.
                    for (String stmt: provider.getCreateTableStatements(auth)) {
                        PreparedStatement ps = conn.prepareStatement(stmt);
                        try {
                            provider.executeUpdate(ps);
                            ps.close();
                            ps = null;
                        } finally {
                            if (ps != null) {
                                try {
                                    ps.close();
                                } catch (SQLException e) {
                                }
                            }
                        }
                    }
                    for (IIndexStatement is: provider.getCreateIndexStatements(auth)) {
                        PreparedStatement ps = conn.prepareStatement(is.getStatement());
                        try {
                            provider.executeUpdate(ps);
                            ps.close();
                            ps = null;
                        } finally {
                            if (ps != null) {
                                try {
                                    ps.close();
                                } catch (SQLException e) {
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }

        });
    }

    // Wraps out in a raw deflate stream (nowrap true, so no zlib header) at best compression with
    // an 8 KiB buffer. DeflaterOutputStream does not end a Deflater passed to it, so close is
    // overridden to end it even if the inherited close throws. If construction fails, the finally
    // block ends it instead.
    private DeflaterOutputStream getDeflaterStream(OutputStream out) {
            boolean success = false;
            Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
            DeflaterOutputStream result;
            try {
                result = new DeflaterOutputStream(out, def, (8 * 1024)) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            def.end();
                        }           
                    }
                };
                success = true;
                return result;
            } finally {
                if (!success) {
                    def.end();
                }       
            }
        }

    // Builds the marker content for a deleted content row: the authenticated contributor's id
    // length as an int, its characters at two bytes each, and currentTime as a long. The bytes go
    // through a tee into a raw buffer and a deflated one, and the shorter is returned, with its
    // method written to method[0]. A 20-character id gives 4 + 40 + 8 = 52 raw bytes; deflate is
    // chosen only when strictly smaller.
    private UnsynchronizedByteArrayInputStream getDeletedContentStream(long currentTime, CompressionMethod[] method) throws IOException, TeamRepositoryException {
        UnsynchronizedByteArrayOutputStream bOut1 = new UnsynchronizedByteArrayOutputStream();
        UnsynchronizedByteArrayOutputStream bOut2 = new UnsynchronizedByteArrayOutputStream();
            DeflaterOutputStream defOut = getDeflaterStream(bOut2);
            try {
                TeeOutputStream teeOut = new TeeOutputStream(new OutputStream[] {bOut1, defOut});
                DataOutputStream dOut = new DataOutputStream(teeOut);
                String contributorId = getAuthenticatedContributor().getItemId().getUuidValue();
                dOut.writeInt(contributorId.length());
                dOut.writeChars(contributorId);
                dOut.writeLong(currentTime);
                
                
                // On success defOut is nulled, so the finally block closes it only when writing
                // failed.
                dOut.close();
                defOut = null;
            } finally {
                if (defOut != null) {
                    try {
                        defOut.close();
                    } catch (Throwable e) {
                    }
                }
            }
            int size1 = bOut1.size();   
            int size2 = bOut2.size();
            UnsynchronizedByteArrayOutputStream out;
            int size;
            if (size2 < size1) {
                size = size2;
                out = bOut2;
                method[0] = CompressionMethod.DEFLATE;
            } else {
                size = size1;
                out = bOut1;
                method[0] = CompressionMethod.RAW;
            }       
            // Reads directly from the chosen buffer's backing array, limited to size bytes.
            return new UnsynchronizedByteArrayInputStream(out.getBuffer(), 0, size);
        }

    // Runs in one transaction. It selects the hash and expanded size of every CONTENT row whose
    // DELETED column is non-zero and deletes each row by hash. In its place it stores a marker
    // content under the same hash and expanded size, all built with one timestamp taken before the
    // loop.
    private void migrateDeletedContentToNewFormat() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;

                IComponentMetadataProviderManagerService ms = getService(IComponentMetadataProviderManagerService.class);
                IDbProvider provider = mediator.getProvider();
                Schema scmSchema;
                try {
                    scmSchema = ms.getSchema("com.ibm.team.scm");
                } catch (MappingException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                Connection conn = mediator.getTxConnection();
                Table content = scmSchema.getTable("CONTENT");
                String hashCol = content.getColumnName("HASH_CODE");
                String realSizeCol = content.getColumnName("EXPANDED_SIZE");
                String deletedCol = content.getColumnName("DELETED");
                String contentTable = content.getQualifiedName();
                StringBuilder q = new StringBuilder();
                q.append("SELECT "); //$NON-NLS-1$
                q.append(hashCol);
                q.append(", "); //$NON-NLS-1$
                q.append(realSizeCol);
                q.append(" FROM "); //$NON-NLS-1$
                q.append(contentTable);
                q.append(" WHERE "); //$NON-NLS-1$
                q.append(deletedCol);
                q.append(" <> 0"); //$NON-NLS-1$
                
                long currentTime = System.currentTimeMillis();
                CompressionMethod[] method = new CompressionMethod[1];
                IScmInternalServerSideContentService cs = getService(IScmInternalServerSideContentService.class);
                try {
                    PreparedStatement ps = conn.prepareStatement(q.toString());
                    try {
                        ResultSet rs = ps.executeQuery();
                        try {
                            boolean hasNext = rs.next();
                            // The DELETE statement is prepared only when at least one row matched.
                            if (hasNext) {
                                q.setLength(0);
                                q.append("DELETE FROM ");  //$NON-NLS-1$
                                q.append(contentTable);
                                q.append(" WHERE "); //$NON-NLS-1$
                                q.append(hashCol);
                                q.append(" = ?"); //$NON-NLS-1$
                                PreparedStatement ps2 = conn.prepareStatement(q.toString());
                                try {
                                    do {
                                        String hash = rs.getString(1);
                                        long realSize = rs.getLong(2);
                                        // The cursor is advanced before the delete, so the
                                        // do-while knows whether another row follows.
                                        hasNext = rs.next();
                                        ps2.setString(1, hash);
                                        int numRows = provider.executeUpdate(ps2);
                                        // Each hash must identify exactly one row; any other count
                                        // throws IllegalStateException with the count as its
                                        // message.
                                        if (numRows != 1) {
                                            throw new IllegalStateException(Integer.toString(numRows));
                                        }
                                        InputStream in = getDeletedContentStream(currentTime, method);
                                        // in.available() gives the marker's stored size, while
                                        // realSize carries over the row's expanded size; method[0]
                                        // was set by getDeletedContentStream just before.
                                        cs.storeContentForMigration(ContentHash.valueOf(hash), in.available(), realSize, null, method[0], true, in);
                                    } while (hasNext);
                                    ps2.close();
                                    ps2 = null;
                                } finally {
                                    if (ps2 != null) {
                                        try {
                                            ps2.close();
                                        } catch (Throwable e) {
                                        }
                                    }
                                }
                            }
                            rs.close();
                            rs = null;
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (Throwable e) {
                                }
                            }
                        }
                        ps.close();
                        ps = null;
                    } finally {
                        if (ps != null) {
                            try {
                                ps.close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                } catch (SQLException e) {
                    // SQL failures are rewrapped with a message built by DbUtil; stream failures
                    // from building the marker are wrapped directly.
                    String msg = DbUtil.sqlExceptionString(e);
                    throw new TeamRepositoryException(msg, e);
                }  catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }

        });
    }

    // Hands the change history migration to a ScmHistoryMigrationHandler that writes to this
    // handler's log.
    private void migrateChangeHistory() throws TeamRepositoryException {
        IInternalScmMigrationService migrationService = getService(IInternalScmMigrationService.class);
        ScmHistoryMigrationHandler historyMigration = new ScmHistoryMigrationHandler(migrationService);
        historyMigration.setLog(getLog());
        historyMigration.run();
    }
    

    // Resolves the version itself before running the schema steps in ascending order: the index
    // creation before 0.36, the auth table rebuild before 0.37 and the deleted content conversion
    // before 0.41.
    public IStatus postAddTables() throws TeamRepositoryException {
        initImportingVersion();
        if (importingVersion < SCM_SCHEMA_VER_36) {
            addChangeHistoryChangeSetIndex();
        }
        if (importingVersion < SCM_SCHEMA_VER_37) {
            rebuildAuthTable();
        }
        if (importingVersion < SCM_SCHEMA_VER_41) {
            migrateDeletedContentToNewFormat();
        }
        if (importingVersion < SCM_SCHEMA_VER_44) {
            // For exports before 0.44, except exactly 0.43, drops the component entry index,
            // migrates change histories, then drops the configuration index. For example, 0.42
            // (ordinal 35) runs all three and 0.43 (ordinal 36) runs none.
            if (importingVersion != SCM_SCHEMA_VER_43) {
                removeComponentEntryIndex();
                migrateChangeHistory();
                removeConfigurationIndex();
            }
        }
        return Status.OK_STATUS;
    }
}
