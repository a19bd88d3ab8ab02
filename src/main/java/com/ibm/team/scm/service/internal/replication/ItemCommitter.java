/*
 * Stages replicated items in memory and writes each one to the repository only once every item,
 * state, content or graph node it references exists locally or is staged with it. Callers first
 * seed the root needs with begin, then feed incoming data through the add methods, and call
 * transactionComitted after each batch. That call saves whatever has become satisfiable and
 * returns a ReplicationSkeleton naming the next dependencies to fetch, or null when nothing is
 * outstanding. Two mirrored maps record which keys wait on which, toCommit holds staged items, and
 * liveItems marks live data that is tracked but not saved here; finish rejects any need that never
 * arrived.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IInternalScmItemService;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeHandle;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VersionableMediatorService;
import com.ibm.team.scm.service.internal.migration.ChangeHistoryTypeHandler;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Dependency keys come in several kinds: ItemId for a current item (also used for contributor
 * identities, typed as IContributor), StateId for one state of an item, HistoryGraphNodeHandle for
 * a graph node hash, ContentHash for versioned content, UUID for repository content, and the
 * ChangeSetLink or VersionableIdentifierWrapper object itself. A null key stands for the root
 * waiter registered by begin and addSkeletalDeps.
 */
public class ItemCommitter
{
	/**
	 * Maps each waiter key to the set of keys it still needs. removeDependency deletes an entry
	 * once its set empties, so a missing entry means the waiter is unblocked; transactionComitted
	 * requires this map to be empty once nothing is awaited.
	 */
	final HashMap<Object, HashSet<Object>> waiterToWaitingFor;
	/**
	 * Reverse index of waiterToWaitingFor, from a dependency key to the keys waiting on it.
	 * setDeps and addSkeletalDeps fill both maps together, and an entry goes away when its key is
	 * saved, delivered as content, or released as a satisfied live item.
	 */
	final HashMap<Object, HashSet<Object>> waitingForToWaiter;
	/**
	 * Items staged for saving, keyed as in waiterToWaitingFor. A key present here counts as
	 * satisfied for anything that depends on it, even before it is written;
	 * saveItemsWithSatisfiedDeps removes each entry as it saves it.
	 */
	final HashMap<Object, Object> toCommit;
	/**
	 * Contributor identity keys (ItemId of IContributor type) whose record is staged, mapped to
	 * that record's item UUID. Needs on such an identity count as satisfied; the mapping is
	 * dropped when the record is committed or abandoned.
	 */
	final HashMap<ItemId<IContributor>, UUID> contributorIdentityToContributorRecordToSave;
	/**
	 * Keys of live items. They take part in dependency tracking and satisfy their dependants, but
	 * they are recorded only here and are not put in toCommit by the add methods.
	 */
	final HashSet<Object> liveItems;

	/**
	 * Set as owner on the ComponentOwner item created for each imported component.
	 */
	final IContributorHandle importingContributor;
	final IRepositoryItemService itemSvc;
	final IInternalScmItemService scmItemSvc;
	final IScmService scmService;
	final IScmInternalServerSideContentService scmContentSvc;
	final IScmImportContentService contentSvc;
	final IRepositoryImportService importSvc;
	final IContributorService contribSvc;
	final IInternalContributorService internalContribSvc;
	final IInternalTransactionService txnSvc;
	/**
	 * Supplies the SCM mediator used for graph nodes, history hashes and version identifiers, plus
	 * the service lookup and the log.
	 */
	private final AbstractScmService context;

	/**
	 * When true, baselines and component entries depend on ChangeHistory items, and change
	 * histories are migrated on save; when false they depend on history graph node hashes. It is
	 * read both when dependencies are computed and when items are saved, so it should be set
	 * before items are added.
	 */
	private boolean compatibility= false;

	/**
	 * Upper bound on the weighted count of handles put in one ReplicationSkeleton; unmanaged
	 * states count twice.
	 */
	static final int BATCH_SIZE= 8192;

	/**
	 * Used to recognise component entries among the waiters of a ChangeHistory.
	 */
	static final IItemType COMPONENT_ENTRY_TYPE= ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());

    static final IItemType CHANGE_HISTORY_TYPE = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getChangeHistory());

	/**
	 * Stores the services and starts with empty dependency state; nothing is fetched here.
	 */
	public ItemCommitter(AbstractScmService context, IContributorHandle importingContributor, IScmService scm,
			IRepositoryItemService itemSvc, IInternalScmItemService scmItemSvc, IScmInternalServerSideContentService scmContentSvc,
			IScmImportContentService contentSvc, IRepositoryImportService importSvc, IContributorService contribSvc,
			IInternalContributorService internalConribSvc, IInternalTransactionService txnSvc) throws TeamRepositoryException
	{
		this.context= context;
		this.scmService = scm;
		this.waiterToWaitingFor= new HashMap<>();
		this.waitingForToWaiter= new HashMap<>();
		this.contributorIdentityToContributorRecordToSave= new HashMap<>();
		this.toCommit= new HashMap<>();
		this.liveItems= new HashSet<>();
		this.itemSvc= itemSvc;
		this.scmItemSvc= scmItemSvc;
		this.importingContributor= importingContributor;
		this.importSvc= importSvc;
		this.scmContentSvc= scmContentSvc;
		this.contentSvc= contentSvc;
		this.contribSvc= contribSvc;
		this.internalContribSvc= internalConribSvc;
		this.txnSvc= txnSvc;
	}

	/**
	 * Turns the operation into the set of items it needs, drops those already in the repository,
	 * and registers the rest as needs of the null root waiter. The instanceof branches are tested
	 * in order, so a descriptor matching several types takes the first branch. Any other
	 * descriptor type is rejected with IllegalArgumentException.
	 */
	public void begin(WorkspaceOperationDescriptor operationDescriptor) throws TeamRepositoryException {
		HashSet<Object> deps;

		if (operationDescriptor instanceof UpdateComponentsOperationDescriptor) {
			deps= handleUpdateComponents((UpdateComponentsOperationDescriptor)operationDescriptor);
        } else if (operationDescriptor instanceof NewWorkspaceOperationDescriptor) {
			deps= handleNewWorkspace((NewWorkspaceOperationDescriptor)operationDescriptor);
        } else if (operationDescriptor instanceof DeliverCombinedOperationDescriptor) {
			deps= handleDeliverCombined((DeliverCombinedOperationDescriptor)operationDescriptor);
        } else if (operationDescriptor instanceof AcceptCombinedOperationDescriptor) {
			deps= handleAcceptCombined((AcceptCombinedOperationDescriptor)operationDescriptor);
        } else if (operationDescriptor instanceof AcceptOperationDescriptor) {
			deps= handleAccept((AcceptOperationDescriptor)operationDescriptor);
        } else if (operationDescriptor instanceof CloneSnapshotOperationDescriptor) {
				deps= handleCloneSnapshot((CloneSnapshotOperationDescriptor)operationDescriptor);
		} else if (operationDescriptor instanceof HarmonizeHistoryOperationDescriptor) {
			deps= handleHarmonizeHistory((HarmonizeHistoryOperationDescriptor)operationDescriptor);
		} else {
			throw new IllegalArgumentException();
		}

		// Root needs may point at live items, hence isLive true. An empty result registers
		// nothing, which lets transactionComitted return null straight away.
		removeExisting(deps, true);

		setDeps(null, deps);
	}

	/**
	 * A cloned snapshot needs only the snapshot item itself.
	 */
	HashSet<Object> handleCloneSnapshot(CloneSnapshotOperationDescriptor op)
	{
		HashSet<Object> deps= new HashSet<>();

		deps.add(ItemId.create(op.getSnapshot()));

		return deps;
	}

	/**
	 * Needs every accepted change set, by item id, so each must exist in its current form.
	 */
	HashSet<Object> handleAccept(AcceptOperationDescriptor op)
	{
		HashSet<Object> deps= new HashSet<>();

		List<ChangeSetHandle> changeSets= op.getChangeSets();

		for (ChangeSetHandle h : changeSets) {
			deps.add(ItemId.create(h));
		}

		return deps;
	}

	/**
	 * Union of the accepted change sets and baselines.
	 */
	HashSet<Object> handleAcceptCombined(AcceptCombinedOperationDescriptor op)
	{
		HashSet<Object> deps= new HashSet<>();

		List<ChangeSetHandle> changeSets= op.getChangeSets();

		for (ChangeSetHandle h : changeSets) {
			deps.add(ItemId.create(h));
		}

		List<BaselineHandle> baselines= op.getBaselines();

		for (BaselineHandle h : baselines) {
			deps.add(ItemId.create(h));
		}

		return deps;
	}

	/**
	 * Needs the target workspace plus every delivered change set and baseline.
	 */
	HashSet<Object> handleDeliverCombined(DeliverCombinedOperationDescriptor op)
	{
		HashSet<Object> deps= new HashSet<>();

		deps.add(ItemId.create(op.getWorkspace()));

		List<ChangeSetHandle> changeSets= op.getChangeSets();

		for (ChangeSetHandle h : changeSets) {
			deps.add(ItemId.create(h));
		}

		List<BaselineHandle> baselines= op.getBaselines();

		for (BaselineHandle h : baselines) {
			deps.add(ItemId.create(h));
		}

		return deps;
	}

	/**
	 * Needs only the new workspace item.
	 */
	HashSet<Object> handleNewWorkspace(NewWorkspaceOperationDescriptor op)
	{
		IWorkspaceHandle ws= op.getWorkspace();

		HashSet<Object> deps= new HashSet<>();

		deps.add(ItemId.create(ws));

		return deps;
	}

	/**
	 * Needs the workspace and the component whose history is harmonized.
	 */
	HashSet<Object> handleHarmonizeHistory(HarmonizeHistoryOperationDescriptor op) throws TeamRepositoryException
	{
		HashSet<Object> deps= new HashSet<>();

		deps.add(ItemId.create(op.getWorkspace()));
		deps.add(ItemId.create(op.getComponent()));
		return deps;
	}

	/**
	 * Each component operation contributes its component and, when present, the context it
	 * replaces or adds from. Duplicate components across operations collapse in the set.
	 */
	HashSet<Object> handleUpdateComponents(UpdateComponentsOperationDescriptor op)
	{
		List<IComponentOpDescriptor> componentOperations= op.getComponentOperations();

		HashSet<Object> deps= new HashSet<>();

		for (IComponentOpDescriptor compOp : componentOperations) {
			IComponentHandle component= compOp.getComponent();

			deps.add(ItemId.create(component));

			IContextHandle seed= compOp.getReplaceOrAddSeed();

			if (seed != null) {
				deps.add(ItemId.create(seed));
			}
		}

		return deps;
	}

	/**
	 * Call after the last transactionComitted. Any key still awaited was never delivered, and the
	 * replication is reported as failed.
	 */
	public void finish() throws TeamRepositoryException
	{
		if (! waitingForToWaiter.isEmpty()) {
			throw new TeamRepositoryException("Failed to fetch all required items");
		}
	}

	/**
	 * Called once per transaction. It first saves everything now satisfiable and then decides what
	 * to ask for next. With nothing awaited it returns null, but only if no waiter and no pending
	 * contributor identity is left over; otherwise the state is inconsistent and
	 * IllegalStateException is thrown. Otherwise it walks every waiter's needs and builds a
	 * skeleton of handles that are not already staged, live or mapped.
	 */
	public ReplicationSkeleton transactionComitted(RdbRepositoryDataMediator txMediator) throws TeamRepositoryException
	{
		saveItemsWithSatisfiedDeps(txMediator);

		if (waitingForToWaiter.isEmpty()) {
			if (waiterToWaitingFor.isEmpty() && contributorIdentityToContributorRecordToSave.isEmpty()) {
				return null;
			} else {
				throw new IllegalStateException();
			}
		} else {
			ReplicationSkeleton next= ScmDtoFactory.eINSTANCE.createReplicationSkeleton();

			HashSet<Object> added= new HashSet<>();

			int size= 0;

			// The label lets any branch stop the whole scan once the batch is full. The added set
			// keeps a key shared by several waiters from being requested twice.
			outer:
			for (HashSet<Object> waitingFor : waiterToWaitingFor.values()) {
				for (Object key : waitingFor) {
					if (liveItems.contains(key)) {
						continue;
					} else if (toCommit.containsKey(key)) {
						continue;
					} else if (contributorIdentityToContributorRecordToSave.containsKey(key)) {
						continue;
					} else if (key instanceof StateId) {
						StateId si= (StateId)key;
						ItemHandle h= (ItemHandle)si.toHandle();

						if (h instanceof AuditableHandle) {
							ItemId id= si.getItemId();

							if (added.add(id)) {
								next.getAuditableItemHandles().add(id.toHandle());
								size++;

								if (size == BATCH_SIZE) {
									break outer;
								}
							}
						} else {
							// Unmanaged states are requested state by state and weigh 2, so this
							// check uses >=. From 8191, one addition reaches 8193 and ends the
							// batch, whereas auditables step by 1 and hit 8192 exactly.
							if (added.add(si)) {
								next.getUnmanagedItemHandles().add(h);
								size += 2;

								if (size >= BATCH_SIZE) {
									break outer;
								}
							}
						}
					} else if (key instanceof ItemId) {
						// Current items go to the auditable or the simple list, depending on the
						// handle type.
						if (added.add(key)) {
							IItemHandle h= ((ItemId)key).toHandle();

							if (h instanceof IAuditableHandle) {
								next.getAuditableItemHandles().add(h);
							} else {
								next.getSimpleItemHandles().add(h);
							}

							size++;

							if (size == BATCH_SIZE) {
								break outer;
							}
						}
					} else if (key instanceof HistoryGraphNodeHandle) {
						// ContentHash and UUID keys match none of these branches, so they never
						// appear in the skeleton.
						if (added.add(key)) {
							next.getHistoryGraphNodes().add(((HistoryGraphNodeHandle) key).getHashIdentifier());
							size++;
							if (size == BATCH_SIZE) break outer;
						}
					}
				}
			}

			// Reached when every outstanding need is of a kind the skeleton cannot carry, or is
			// already covered; an empty skeleton is refused.
			if (size == 0) {
				throw new IllegalStateException();
			}

			return next;
		}
	}

	/**
	 * Removes from deps, in place, every key that already exists in the repository, so only
	 * missing items remain to wait on. Keys that are already staged, live or mapped to a pending
	 * contributor record stay in deps untouched. A need on a live item is accepted only for live
	 * callers; a non-live item depending on a live one fails. Lookups are batched 2048 handles at
	 * a time.
	 */
	void removeExisting(HashSet<Object> deps, boolean isLive) throws TeamRepositoryException
	{
		ArrayList<IItemHandle> itemsToFetch= new ArrayList<>();
		ArrayList<IAuditableHandle> auditableStatesToFetch= new ArrayList<>();
		ArrayList<IVersionableHandle> versionablesToFetch= new ArrayList<>();
		ArrayList<IContributorIdentity> identitiesToFetch= new ArrayList<>();
		ArrayList<String> graphNodesToFetch= new ArrayList<>();
        ArrayList<ItemId> changeHistories = new ArrayList<>();

		for (Iterator<Object> it= deps.iterator(); it.hasNext(); ) {
			Object o= it.next();

			if (toCommit.containsKey(o)) {
				continue;
			} else if (liveItems.contains(o)) {
				if (isLive) {
					continue;
				} else {
					throw new TeamRepositoryException("Non live item depends on live item");
				}
			} else if (contributorIdentityToContributorRecordToSave.containsKey(o)) {
				continue;
			} else if (o instanceof ItemId) {
				ItemId id= (ItemId)o;

				// Contributor needs are resolved through their identities, since the local record
				// is found by identity rather than by the incoming item id. The matching records
				// are fetched below like any other item.
				if (id.getItemType() == IContributor.ITEM_TYPE) {
					identitiesToFetch.add(IContributorIdentity.FACTORY.create(id.getItemUUID()));
                } else if (id.getItemType() == CHANGE_HISTORY_TYPE) {
                    itemsToFetch.add(((ItemId)o).toHandle());
                    changeHistories.add((ItemId)o);
				} else {
					itemsToFetch.add(((ItemId)o).toHandle());
				}
			} else if (o instanceof StateId) {
				IItemHandle h= ((StateId)o).toHandle();

				if (h instanceof IVersionableHandle) {
					versionablesToFetch.add((IVersionableHandle)h);
				}
            } else if (o instanceof HistoryGraphNodeHandle) {
                graphNodesToFetch.add(((HistoryGraphNodeHandle)o).getHashIdentifier());
            }
	    }

	    // Record handles for the contributor identities are appended, so a single fetch loop
	    // covers them.
	    IContributorRecordHandle[] records= contribSvc.fetchContributorRecordsByIdentities(identitiesToFetch.toArray(new IContributorIdentity[identitiesToFetch.size()]));

	    itemsToFetch.ensureCapacity(itemsToFetch.size() + records.length);

	    for (IContributorRecordHandle h : records) {
	        itemsToFetch.add(h);
	    }

	    identitiesToFetch= null;
	    records= null;

		int max= itemsToFetch.size();

		for (int i= 0; i < max; ) {
			int top= Math.min(max, i + 2048);

			List<IItemHandle> subList= itemsToFetch.subList(i, top);

			IItem[] items= itemSvc.fetchItems(subList.toArray(new IItemHandle[top - i]), IRepositoryItemService.COMPLETE);

			// fetchItems leaves null where the item is absent. A fetched contributor record also
			// satisfies every identity it carries, which is how identity keys leave deps.
			for (IItem item : items) {
				if (item != null) {
					deps.remove(ItemId.create(item));

					if (item instanceof IContributorRecord) {
						IContributorRecord r= (IContributorRecord)item;

						for (IContributorIdentity id : r.getIdentities()) {
							deps.remove(new ItemId(IContributor.ITEM_TYPE, id.getId()));
						}
					}
				}
			}

			i= top;
		}

		itemsToFetch= null;

        // A change history still missing as an item counts as present if the mediator reports a
        // migrated hash for it. Histories whose hash is null stay in deps.
        if (changeHistories.size() > 0) {
            ArrayList<ChangeHistoryHandle> toCheck= new ArrayList<>(changeHistories.size());
            for (ItemId item : changeHistories) {
                if (deps.contains(item)) {
                    toCheck.add((ChangeHistoryHandle) item.toHandle());
                    }
                }

            max= toCheck.size();
            for (int i= 0, top; i < max; i= top) {
                top= Math.min(max, i + 2048);

                List<ChangeHistoryHandle> subList= toCheck.subList(i, top);

                Map<UUID, String> historyHashes= context.getScmMediator().getMigratedHistoryHashes(subList);
                for (UUID id: historyHashes.keySet()) {
                    if (historyHashes.get(id) != null) deps.remove(new ItemId(CHANGE_HISTORY_TYPE, id));
                }
            }
        }

        changeHistories= null;

		max= auditableStatesToFetch.size();

		for (int i= 0; i < max; ) {
			int top= Math.min(max, i + 2048);

			List<IAuditableHandle> subList= auditableStatesToFetch.subList(i, top);

			IAuditable[] items= itemSvc.fetchStates(subList.toArray(new IAuditableHandle[top - i]), IRepositoryItemService.COMPLETE);

			for (IAuditable item : items) {
				if (item != null) {
					deps.remove(new StateId(item.getItemType(), item.getItemId(), item.getStateId()));
				}
			}

			i= top;
		}

		auditableStatesToFetch= null;

		// Versionable states are fetched with fetchStatesTrusted in chunks of 2048, and each state
		// returned removes its StateId.
		max= versionablesToFetch.size();

		for (int i= 0; i < max; ) {
			int top= Math.min(max, i + 2048);

			List<IVersionableHandle> subList= versionablesToFetch.subList(i, top);

			IVersionable[] items= scmItemSvc.fetchStatesTrusted(subList.toArray(new IVersionableHandle[top - i]), IScmItemService.COMPLETE);

			for (IVersionable item : items) {
				if (item != null) {
					deps.remove(new StateId(item.getItemType(), item.getItemId(), item.getStateId()));
				}
			}

			i= top;
		}

		// Graph nodes are looked up by hash, and each node found drops its handle from deps.
		max= graphNodesToFetch.size();

		for (int i= 0; i < max; ) {
			int top= Math.min(max, i + 2048);

			List<String> subList= graphNodesToFetch.subList(i, top);
            List<HistoryGraphNode> nodes= context.getScmMediator().fetchHistoryGraphNode(subList);
            for (HistoryGraphNode hgn: nodes) {
                if (hgn != null) {
					deps.remove(HistoryGraphNodeHandle.create(hgn.getHashIdentifier()));
                }
			}

			i= top;
		}

		graphNodesToFetch= null;
	}

	/**
	 * Adds the graph node hashes named by a skeleton as needs of the null root waiter. Unlike
	 * setDeps, it merges into an existing root set instead of failing. It does not consult the
	 * repository, so each node stays awaited until it is staged or marked live through
	 * addHistoryGraphNode.
	 */
	void addSkeletalDeps(ReplicationSkeleton skeleton)
	{
		HashSet<Object> deps= new HashSet<>();

		for (String node : skeleton.getHistoryGraphNodes()) {
			deps.add(HistoryGraphNodeHandle.create(node));
		}

		if (! deps.isEmpty()) {
			HashSet<Object> waitingFor= waiterToWaitingFor.get(null);

			if (waitingFor != null) {
				waitingFor.addAll(deps);
			} else {
				waiterToWaitingFor.put(null, deps);
			}

			for (Object o : deps) {
				HashSet<Object> waiters= waitingForToWaiter.get(o);

				if (waiters == null) {
					waiters= new HashSet<>();
					waitingForToWaiter.put(o, waiters);
				}

				waiters.add(null);
			}
		}
	}

	/**
	 * Registers deps as the needs of key and indexes key under each of them in the reverse map.
	 * The set object itself is stored, not a copy, so the caller must not reuse it for another
	 * key. An empty set registers nothing and leaves the key free, while a second non-empty
	 * registration for the same key is an error.
	 */
	void setDeps(Object key, HashSet<Object> deps)
	{
		if (! deps.isEmpty()) {
			if (waiterToWaitingFor.put(key, deps) != null) {
				throw new IllegalStateException("There are already dependancies queued for " + key.toString());
			}

			for (Object o : deps) {
				HashSet<Object> waiters= waitingForToWaiter.get(o);

				if (waiters == null) {
					waiters= new HashSet<>();
					waitingForToWaiter.put(o, waiters);
				}

				waiters.add(key);
			}
		}
	}

	/**
	 * Stages an auditable item. Current versions are keyed by ItemId and earlier states by
	 * StateId, and an earlier state also waits on its own current item, so it is saved only once
	 * that item is staged or exists. Self references are removed first, so an item never waits on
	 * itself. Live items are only recorded in liveItems. Contributor records and details are
	 * rewritten before staging, as described below.
	 */
	public void addAuditable(Auditable a, boolean isCurrent, boolean isLive) throws TeamRepositoryException
	{
		Auditable o= a;

		HashSet<Object> deps= findDependencies(o, isCurrent, isLive);

		ItemId id= ItemId.create((IItemHandle)o);

		StateId si= new StateId(o.getItemType(), o.getItemId(), o.getStateId());

		deps.remove(id);
		deps.remove(si);

		removeExisting(deps, isLive);

		boolean isContributorRecord= o instanceof IContributorRecord;
		boolean isContributorDetails= o instanceof IContributorDetails;

		if (! isCurrent) {
			deps.add(id);
		}

		Object key;

		if (isCurrent) {
			key= id;
		} else {
			key= si;
		}

		if (isLive) {
			liveItems.add(key);
		} else {
			// An incoming contributor record is merged into local records by identity. An identity
			// that something here awaits and that no staged record covers yet becomes needed; if a
			// staged record already covers one, that record is reused. Identities nobody waits for
			// are only used to look up an existing local record, which is adopted only when
			// exactly one matches.
			if (isContributorRecord) {
				IContributorRecord cr= (IContributorRecord)o;

				List<IContributorIdentity> identities= cr.getIdentities();
				int len= identities.size();

				ArrayList<IContributorIdentity> additionalIdentities= new ArrayList<>(len);
				ArrayList<IContributorIdentity> neededIdentities= new ArrayList<>(len);

				UUID existingRecordId= null;

				for (IContributorIdentity i : identities) {
					ItemId rid= new ItemId(IContributor.ITEM_TYPE, i.getId());

					if (waitingForToWaiter.containsKey(rid)) {
						UUID existingMapping= contributorIdentityToContributorRecordToSave.get(rid);

						if (existingMapping == null) {
							neededIdentities.add(i);
						} else {
							if (existingRecordId == null) {
								existingRecordId= existingMapping;
							}
						}
					} else {
						additionalIdentities.add(i);
					}
				}

				// Zero or several matching records both leave existingRecordId null, and a new
				// record is created.
				if (existingRecordId == null) {
					IContributorRecordHandle[] r= contribSvc.fetchContributorRecordsByIdentities(additionalIdentities.toArray(new IContributorIdentity[additionalIdentities.size()]));

					if (r.length == 1) {
						existingRecordId= r[0].getItemId();
					}
				}

				ContributorRecord r;

				// A new local record copies only the archive flag, name and email from the
				// incoming one, is public, and receives only the needed identities. Its need on
				// the incoming details stays in deps.
				if (existingRecordId == null) {
					r= (ContributorRecord)IContributorRecord.ITEM_TYPE.createItem();
					r.setArchived(cr.isArchived());
					r.setContextId(IContext.PUBLIC);
					r.setEmailAddress(cr.getEmailAddress());
					r.setName(cr.getName());

					r.getIdentities().addAll(neededIdentities);
				} else {
					ItemId<IContributorRecord> rid= new ItemId(IContributorRecord.ITEM_TYPE, existingRecordId);
					r= (ContributorRecord)toCommit.get(rid);

					if (r == null) {
						r= (ContributorRecord)itemSvc.fetchItem(rid.toHandle(), IRepositoryItemService.COMPLETE).getWorkingCopy();
					}

					r.getIdentities().addAll(neededIdentities);

					deps.clear();
				}

				// Maps the needed identities to whichever record will be saved, then stages that
				// record under its own ItemId instead of the incoming key.
				existingRecordId= r.getItemId();

				for (IContributorIdentity ident : neededIdentities) {
					contributorIdentityToContributorRecordToSave.put(new ItemId(IContributor.ITEM_TYPE, ident.getId()), existingRecordId);
				}

				key= ItemId.forItem(r);

				o= r;
			} else if (isContributorDetails) {
			    HashSet<Object> waiters= waitingForToWaiter.remove(key);

			    if (waiters != null) {
			    	ContributorDetails cd= (ContributorDetails)o;

			    	cd.setWorkingCopy(true);
			    	cd.setStateId(null);
			    	cd.setWorkingCopyMergePredecessor(null);
			    	cd.setWorkingCopyPredecessor(null);
			    	cd.setPredecessor(null);
			    	cd.setMergePredecessor(null);

			    	boolean first= true;

			    	for (Object waiter : waiters) {
			    		if (! first) {
			    			cd= (ContributorDetails)EcoreUtil.copy((EObject)cd);

			    			if (! deps.isEmpty()) {
			    				deps= new HashSet<>(deps);
			    			}
			    		}

			    		first= false;

			    		cd.setItemId(UUID.generate());

			    		ItemId newKey= ItemId.forItem(cd);

			    		HashSet<Object> waitingFor= waiterToWaitingFor.get(waiter);

                        waitingFor.remove(key);
                        waitingFor.add(newKey);

			    		HashSet<Object> newWaiters= new HashSet<>();

			    		newWaiters.add(waiter);

			    		waitingForToWaiter.put(newKey, newWaiters);
						toCommit.put(newKey, cd);
						setDeps(newKey, deps);
			    	}
                }
			}

            // A baseline may have its history re-pointed at the local graph node's id before
            // staging.
            if (o.getItemType() == Baseline.ITEM_TYPE) {
                toCommit.put(key, updateGraphNodeId((Baseline)o, deps, null));
            } else {
			    if (! isContributorDetails) {
				    toCommit.put(key, o);
                }
            }
		}

		// Details were registered per copy above, so no entry is made for the incoming details
		// key.
		if (! isContributorDetails) {
			setDeps(key, deps);
		}
	}

	/**
	 * When the baseline names a full graph node hash that is not awaited, fetches that node. If
	 * the node's id differs from the baseline's history item id, returns a copy whose history
	 * handle uses the node's id, leaving the passed baseline unmodified. A null node, a short hash
	 * or an awaited node return the baseline as is. With a change history handler, the node is
	 * fetched through its helper.
	 */
	private Baseline updateGraphNodeId(Baseline baseline, Set<Object> deps, ChangeHistoryTypeHandler changeHistoryHandler)
    throws TeamRepositoryException
    {
        String graphNode = baseline.getHistoryGraphNode();
        if (graphNode != null &&
            HistoryGraphUtil.checkFullHash(graphNode) &&
            !deps.contains(HistoryGraphNodeHandle.create(graphNode))) {

            HistoryGraphNode node = null;
            if (changeHistoryHandler != null) {
                node = changeHistoryHandler.getHelper().fetchGraphNode(graphNode);
            } else {
                node = context.getScmMediator().fetchHistoryGraphNode(Collections.singletonList(graphNode)).get(0);
            }
            if (node != null && !node.getId().equals(baseline.getHistory().getItemId())) {
                baseline = (Baseline) EcoreUtil.copy((EObject) baseline);
                ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                chh.setItemId(node.getId());
                baseline.setHistory(chh);
            }
        }
        return baseline;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void getScmContents(EObject currentChild, List<VersionedContent> contents) {
		if (currentChild == null)
			return;
		List<EReference> features = currentChild.eClass().getEAllReferences();
		List values = null;

		for (int i = 0; i < features.size(); i++) {
			EReference reference = features.get(i);
			if (ItemUtil.isPersistent(currentChild.eClass(), reference) && reference.isContainment() && currentChild.eIsSet(reference)) {
				Object value = currentChild.eGet(reference);
				if (reference.isMany()) {
					values = (List) value;
					for (int j = 0; j < values.size(); j++) {
						Object child = values.get(j);
						if (child != null) {
							if (child instanceof VersionedContent) {
								contents.add((VersionedContent) child);
							} else {
								getScmContents((EObject) child, contents);
							}
						}
					}
				} else {
					if (value instanceof VersionedContent) {
						contents.add((VersionedContent) value);
					} else {
						getScmContents((EObject) value, contents);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void getRepoContents(EObject currentChild, List<Content> contents) {
		if (currentChild == null)
			return;
		List<EReference> features = currentChild.eClass().getEAllReferences();
		List values = null;

		for (int i = 0; i < features.size(); i++) {
			EReference reference = features.get(i);
			if (ItemUtil.isPersistent(currentChild.eClass(), reference) && reference.isContainment() && currentChild.eIsSet(reference)) {
				Object value = currentChild.eGet(reference);
				if (reference.isMany()) {
					values = (List) value;
					for (int j = 0; j < values.size(); j++) {
						Object child = values.get(j);
						if (child != null) {
							if (child instanceof Content) {
								contents.add((Content) child);
							} else {
								getRepoContents((EObject) child, contents);
							}
						}
					}
				} else {
					if (value instanceof Content) {
						contents.add((Content) value);
					} else {
						getRepoContents((EObject) value, contents);
					}
				}
			}
		}
    }

    /**
     * Works out which staged and live keys cannot be saved this pass. A key is blocked if any of
     * its needs is not staged, not live and not a pending contributor identity, or if content it
     * names is absent from storage; whatever waits on a blocked key is blocked too. Items with
     * missing content are unstaged on the spot. A missing earlier state of the very item being
     * saved is an error, because that state should have come with the item's history.
     */
    HashSet<Object> getItemsWithMissingRefs() throws TeamRepositoryException
    {
        HashSet<Object> itemsWithMissingRefs= new HashSet<>();

		HashSet<UUID> checkedRepoContent= new HashSet<>();
		HashSet<ContentHash> checkedScmContent= new HashSet<>();

        entries:
        for (Iterator<Map.Entry<Object, Object>> it= new ArrayList<Map.Entry<Object, Object>>(toCommit.entrySet()).iterator(); it.hasNext(); ) {
            Map.Entry<Object, Object> e= it.next();

            Object o= e.getKey();

            HashSet<Object> deps= waiterToWaitingFor.get(o);

            if (deps != null) {
                for (Object dep : deps) {
                	if (toCommit.containsKey(dep) || liveItems.contains(dep) || contributorIdentityToContributorRecordToSave.containsKey(dep)) {
                		// all is well
                		continue;
                	} else if (dep instanceof StateId) {
                        StateId si= (StateId)dep;

					    ItemId ii= null;

					    if (o instanceof ItemId) {
						    ii= (ItemId)o;
					    } else if (o instanceof StateId) {
						    ii= ((StateId)o).getItemId();
					    }

					    // Example: a staged state S2 of item X that needs S1 of X, with S1 neither
					    // staged nor live, throws; if it needed a state of another item, S2 would
					    // just be marked blocked.
					    if (ii != null && si.getItemId().equals(ii)) {
						    throw new TeamRepositoryException(si + " was not sent as part of auditable history");
					    }
				    }

					itemsWithMissingRefs.add(o);
					continue entries;
                }
            }

			boolean mayHaveRepoContent= false;
			boolean mayHaveScmContent= false;
			boolean isContributorDetails= false;

			// Contributor details can carry repository content, and unmanaged states can carry
			// both repository and versioned content. Other items are not checked for content here.
			if (o instanceof ItemId) {
				if (((ItemId)o).getItemType() == IContributorDetails.ITEM_TYPE) {
					mayHaveRepoContent= true;
					isContributorDetails= true;
				}
			} else if (o instanceof StateId) {
				IItemType t= ((StateId)o).getItemType();

				if (t == IContributorDetails.ITEM_TYPE) {
					mayHaveRepoContent= true;
					isContributorDetails= true;
				} else if (t.isUnmanaged()) {
					mayHaveRepoContent= true;
					mayHaveScmContent= true;
				}
			}

			boolean hasMissingContent= false;

			if (mayHaveRepoContent) {
				ArrayList<Content> c= new ArrayList<Content>();
				getRepoContents((EObject)e.getValue(), c);

				if (! c.isEmpty()) {
					for (Content x : c) {
						// Each content id is probed at most once per call, and a repeat is
						// skipped.
						if (! checkedRepoContent.add(x.getContentId())) {
							continue;
						} else if (! contentSvc.contentExists(x.getContentId())) {
							hasMissingContent= true;
							break;
						}
					}
				}
			}

			if ((mayHaveScmContent) && (! hasMissingContent)) {
				ArrayList<VersionedContent> c= new ArrayList<VersionedContent>();
				getScmContents((EObject)e.getValue(), c);

				if (! c.isEmpty()) {
					for (VersionedContent x : c) {
						// A hash staged in toCommit already has a deletion record pending and
						// needs no lookup. Content reported as deleted counts as present; only
						// VersionedContentNotFound blocks the item.
						if (! toCommit.containsKey(x.getHash())) {
							if (checkedScmContent.add(x.getHash())) {
								try {
									scmContentSvc.getContentLengthTrusted(x.getHash());
								} catch (VersionedContentNotFound notFound) {
									hasMissingContent= true;
									break;
								} catch (VersionedContentDeleted deleted) {}
							}
						}
					}
				}
			}

			// An item with missing content is unstaged and its waiters are blocked. For
			// contributor details, the waiting records are unstaged as well, together with their
			// needs and identity mappings, since a record and its details are saved together.
			if (hasMissingContent) {
				toCommit.remove(o);

				HashSet<Object> waiters= waitingForToWaiter.get(o);
				itemsWithMissingRefs.addAll(waiters);

				if (isContributorDetails) {
					waitingForToWaiter.remove(o);

					for (Object crh : waiters) {
						ContributorRecord cr= (ContributorRecord)toCommit.remove(crh);

						for (Object id : cr.getIdentities()) {
							IContributorIdentity identity= (IContributorIdentity)id;

							contributorIdentityToContributorRecordToSave.remove(new ItemId(IContributor.ITEM_TYPE, identity.getId()));
						}

						waiterToWaitingFor.remove(crh);
					}
				}
			}
        }

		checkedRepoContent= null;
		checkedScmContent= null;

        // Live items are checked only for unsatisfied needs, and the first one found is enough to
        // block the item.
        for (Object o : liveItems) {
            HashSet<Object> deps= waiterToWaitingFor.get(o);

            if (deps != null) {
                for (Object dep : deps) {
                	if (toCommit.containsKey(dep) || liveItems.contains(dep) || contributorIdentityToContributorRecordToSave.containsKey(dep)) {
                		// all is well
                		continue;
                	} else if (dep instanceof StateId) {
                        StateId si= (StateId)dep;

					    ItemId ii= null;

					    if (o instanceof ItemId) {
						    ii= (ItemId)o;
					    } else if (o instanceof StateId) {
						    ii= ((StateId)o).getItemId();
					    }

					    if (ii != null && si.getItemId().equals(ii)) {
						    throw new TeamRepositoryException(si + " was not sent as part of auditable history");
					    }
					}

					itemsWithMissingRefs.add(o);
					break;
				}
			}
        }

        // Propagates blocking to all transitive waiters with a worklist. If A waits on B and B is
        // blocked, A is added, and then anything waiting on A. The add check keeps each key from
        // being queued twice, which also ends the loop on cycles.
        ArrayList<Object> toProcess= new ArrayList<>(itemsWithMissingRefs);

        while (! toProcess.isEmpty()) {
        	Object key= toProcess.remove(toProcess.size() - 1);

        	HashSet<Object> waiters= waitingForToWaiter.get(key);

        	if (waiters != null) {
	        	for (Object o : waiters) {
	        		if (itemsWithMissingRefs.add(o)) {
	        			toProcess.add(o);
	        		}
	        	}
        	}
        }

        return itemsWithMissingRefs;
    }

    /**
     * Writes every staged item whose needs are satisfied within the caller's transaction, except
     * contributor records, which go first in a separate transaction. The loop normally runs once.
     * It repeats only after a duplicate-key failure on contributor records has been handled by
     * dropping records that now exist locally. Saved keys are removed from toCommit and released
     * from their waiters.
     */
    void saveItemsWithSatisfiedDeps(final RdbRepositoryDataMediator txMediator) throws TeamRepositoryException
    {
        ArrayList<ItemId> toMigrate= new ArrayList<>();

        retry:
    	while (true) {
            toMigrate.clear();
            HashSet<Object> itemsWithMissingRefs= getItemsWithMissingRefs();

	        ArrayList<Object> toProcess= new ArrayList<>(Math.max(toCommit.size() - itemsWithMissingRefs.size(), 1));
	        final ArrayList<Object> crsToSave= new ArrayList<>();

	        // Records go to crsToSave and, in compatibility mode, change histories go to
	        // toMigrate. Details are skipped because they are saved with their record, and every
	        // other unblocked key is processed below.
	        for (Object key : toCommit.keySet()) {
	            if (itemsWithMissingRefs.contains(key)) {
	                continue;
	            } else if (key instanceof ItemId) {
					IItemType type= ((ItemId)key).getItemType();

					if (type == ContributorRecord.ITEM_TYPE) {
						crsToSave.add(key);
	                } else if (compatibility && type == CHANGE_HISTORY_TYPE){
                        toMigrate.add((ItemId)key);
					} else if (type == ContributorDetails.ITEM_TYPE) {
				        // save contributor details with record
	                } else {
	                    toProcess.add(key);
	                }
	            } else {
	                toProcess.add(key);
	            }
	    	}

	    	try {
		    	if (! crsToSave.isEmpty()) {
		    		// Records are saved in their own new transaction, under a duplicated context
		    		// carrying the admin record UUID that is restored in finally. A record waiting
		    		// on exactly one key must be waiting on its details, which must in turn have
		    		// that record as its sole waiter; the pair is saved together. A record with no
		    		// needs is saved through updateContributorRecords, and any other shape is an
		    		// IllegalStateException.
		    		txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
						public Object run() throws TeamRepositoryException {
                            FlushingMediatorService.disableFlush();
							for (Object key : crsToSave) {
						            ContributorRecord cr= (ContributorRecord)toCommit.get(key);
						            HashSet<Object> waitingFor= waiterToWaitingFor.get(key);

						            if (waitingFor != null) {
						                if (waitingFor.size() == 1) {
						                    ItemId<ContributorDetails> cdH= (ItemId<ContributorDetails>)waitingFor.iterator().next();
						                    ContributorDetails cd= (ContributorDetails)toCommit.get(cdH);

						                    if (cd == null) {
						                        throw new IllegalStateException();
						                    }

						                    HashSet<Object> waiters= waitingForToWaiter.get(cdH);

						                    if (waiters == null) {
						                        throw new IllegalStateException();
						                    } else if (waiters.size() != 1) {
						                        throw new IllegalStateException();
						                    } else if (! waiters.iterator().next().equals(key)) {
						                        throw new IllegalStateException();
						                    }

						                    final TeamServiceContext currentContext = TeamServiceContext.getCurrent();
						                    TeamServiceContext newContext= TeamServiceContext.duplicateContext();
                                            newContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);

                                            TeamServiceContext.setCurrent(newContext);
                                            try {
						                    internalContribSvc.saveContributorRecordAndDetails(cr, cd);
                                            } finally {
						                    TeamServiceContext.setCurrent(currentContext);
						                    }
						                } else {
						                    throw new IllegalStateException();
						                }
						            } else {
	                                    final TeamServiceContext currentContext = TeamServiceContext.getCurrent();
	                                    TeamServiceContext newContext = TeamServiceContext.duplicateContext();
	                                    newContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);

	                                    TeamServiceContext.setCurrent(newContext);
	                                    try {
						                contribSvc.updateContributorRecords(new IContributorRecord[] { cr }, null);
	                                    } finally {
	                                        TeamServiceContext.setCurrent(currentContext);
	                                    }
						            }
							}

							return null;
						}
		    		});
                    // The records and their identities are released only after the record
                    // transaction has returned.
                    FlushingMediatorService.disableFlush();
					for (Object key : crsToSave) {
						comittedContributorRecord(key);
					}
		    	}
	    	} catch (InternalRepositoryException e) {
	    		boolean duplicateKey= false;

	    		Throwable cause= e.getCause();

	    		if (cause instanceof TeamRepositoryException) {
	    			cause= cause.getCause();

	    			if (cause instanceof InternalRepositoryException) {
	    				cause= cause.getCause();

	    				if (cause instanceof SQLException) {
	    					IDbProvider provider= txnSvc.runInTransaction(true, new IRepositoryRunnable<IDbProvider>() {
                                public IDbProvider run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
                                {
                                    return ((RdbRepositoryDataMediator)txMediator).getProvider();
                                }
	    					});

	    					duplicateKey= DBProviderUtil.isDuplicateKeyError(provider, (SQLException)cause);
	    				}
	    			}
	    		}

	    		// On a duplicate key, each staged record with an identity that now resolves to a
	    		// local record is abandoned: the identity is marked committed, the record and its
	    		// details are unstaged, and then all its identity mappings are dropped, so waiters
	    		// on those identities use the local record. If no record could be abandoned, the
	    		// error is rethrown; otherwise the whole pass restarts with a fresh blocked-key
	    		// analysis.
	    		if (duplicateKey) {
	    			FlushingMediatorService.disableFlush();

                    boolean modified= false;

	                for (Object key : crsToSave) {
	                	ContributorRecord cr= (ContributorRecord)toCommit.get(key);
	                	List<IContributorIdentity> identities= cr.getIdentities();

						boolean recordModified= false;

	                	for (IContributorIdentity id : identities) {
	                		ItemId identity= new ItemId(IContributor.ITEM_TYPE, id.getId());

	                		if (contributorIdentityToContributorRecordToSave.containsKey(identity)) {
		                		if (contribSvc.fetchContributorRecordByIdentity(id) != null) {
		                			committedIdentity(identity);

		                			if (! recordModified) {
			                			toCommit.remove(key);
			                			HashSet<Object> waitingFor= waiterToWaitingFor.remove(key);

			                			if (waitingFor != null) {
			        						ItemId<ContributorDetails> cdH= (ItemId<ContributorDetails>)waitingFor.iterator().next();
			                				toCommit.remove(cdH);
			                				waitingForToWaiter.remove(cdH);
			                			}

			                			HashSet<Object> waiters= waitingForToWaiter.remove(key);

			                			if (waiters != null) {
			                				throw new IllegalStateException();
			                			}

			                			recordModified= true;
			                			modified= true;
		                			}
		                		}
	                		}
	                	}

	                	if (recordModified) {
		                	for (IContributorIdentity id : identities) {
		                		ItemId identity= new ItemId(IContributor.ITEM_TYPE, id.getId());

		                		contributorIdentityToContributorRecordToSave.remove(identity);
		                	}
	                	}
	                }

	                if (! modified) {
	                	throw e;
	                }
                    continue retry;
	    		}
	    		throw e;
	    	}

            // In compatibility mode, change histories are not imported as items. Each is handed to
            // ChangeHistoryTypeHandler, unstaged and released from its waiters, and
            // onPreTransactionComplete runs once after all of them. The handler is kept for
            // computing baseline graph nodes below.
            ChangeHistoryTypeHandler changeHistoryHandler = null;
            if (toMigrate.size() > 0) {
                changeHistoryHandler = new ChangeHistoryTypeHandler(context);

                for (ItemId id: toMigrate) {
                    ChangeHistory history= (ChangeHistory)toCommit.remove(id);
                    changeHistoryHandler.handle(history, null, true);

                    HashSet<Object> waiters = waitingForToWaiter.remove(id);
                    if (waiters != null){
                        for (Object o: waiters) {
                            removeDependency(o, id);
                        }
                    }
                }
                changeHistoryHandler.onPreTransactionComplete();
            }

            // Tracks the versionable item ids imported this pass. The first state of an item is
            // imported as ITEM_MAY_EXIST, and later states of the same item as
            // ITEM_ALREADY_IMPORTED.
            final HashSet<Object> savedVersionableItemIds= new HashSet<>();

	        for (Object key : toProcess) {
	            Object item= toCommit.remove(key);

	            // ItemId keys are current versions, imported as new; StateId keys are earlier
	            // states, imported with importPreviousCurrent. Each import is followed by a cache
	            // update on the transaction mediator.
	            if (item instanceof IAuditable) {
	                if (key instanceof ItemId) {
                        // An imported component loses its custom attributes and gains a
                        // ComponentOwner item owned by the importing contributor, application
                        // managed and with the private custom context.
                        if (item instanceof IComponent) {
                            Component comp= (Component)(IAuditable)item;
                            comp.unSetCustomAttributes();
                            ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
                            owner.initNew();
                                owner.setContextId(IContext.APPLICATION_MANAGED);
                                owner.setComponent((IComponentHandle)comp.getItemHandle());
                                owner.setOwner(importingContributor);
                            owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
                            itemSvc.saveItemInTxn(owner);
                        } else if (item instanceof Baseline) {
                            Baseline b = (Baseline)(IAuditable)item;
                            b.unSetCustomAttributes();
                            // In compatibility mode, the baseline's graph node is taken from the
                            // migrated hash of its history, using the migration info when
                            // histories were migrated this pass. updateGraphNodeId then re-points
                            // its history, and the empty set means the node lookup runs whenever
                            // the hash is full.
                            if (compatibility) {
                                String nodeHash = null;
                                if (changeHistoryHandler != null) {
                                    HistoryMigrationMediator.MigrationInfo migrationInfo = changeHistoryHandler.getMigrationInfo(b.getComponent());
                                    nodeHash = context.getScmMediator().getMigratedHistoryHash(migrationInfo, b.getHistory());
                                } else {
                                    nodeHash = context.getScmMediator().getMigratedHistoryHash(b.getHistory().getItemId());
                                }
                                b.setHistoryGraphNode(nodeHash);
                                item = updateGraphNodeId(b, Collections.emptySet(), changeHistoryHandler);
                            }
                        } else if (compatibility && item instanceof ChangeSet) {
                            ChangeSet cs= (ChangeSet)item;

                            CrossComponentLink xComponentLink = cs.getXComponentLink();
                            if (xComponentLink != null) xComponentLink.setHistoryGraphNode("0");
                        }
                        importSvc.importAuditableCurrent((IAuditable)item, ItemImportStatus.ITEM_IS_NEW);
                        txMediator.updateCachesWithPendingState((Auditable)item, null, true, false);
                    } else {
                        if (compatibility && item instanceof ChangeSet) {
                            ChangeSet cs= (ChangeSet)item;

                            CrossComponentLink xComponentLink = cs.getXComponentLink();
                            if (xComponentLink != null) xComponentLink.setHistoryGraphNode("0");
                        }
                        importSvc.importPreviousCurrent((IAuditable)item, ItemImportStatus.ITEM_ALREADY_IMPORTED);
                        txMediator.updateCachesWithPendingState((Auditable)item, null, false, false);
                    }
	            } else if (item instanceof ISimpleItem) {
	                importSvc.importSimpleItem((ISimpleItem)item);
                    txMediator.updateCachesWithPendingState((SimpleItem) item, null, true, false);
                } else if (item instanceof IVersionable) {
                    ItemImportStatus status;

                    if (savedVersionableItemIds.add(((StateId)key).getItemId())) {
                        status= ItemImportStatus.ITEM_MAY_EXIST;
                    } else {
                        status= ItemImportStatus.ITEM_ALREADY_IMPORTED;
                    }

                    // Validation on import is switched on for this call only, and the previous
                    // setting is restored even if the import fails.
                    boolean oldValue = VersionableMediatorService.setValidateOnImport(true);
                    try {
						importSvc.importVersionable((IUnmanagedItem) item, status);
					} finally {
						VersionableMediatorService.setValidateOnImport(oldValue);
					}
                    txMediator.updateCachesWithPendingState((UnmanagedItem) item, null, false, false);
                } else if (item instanceof ChangeSetLink) {
					 // Links are created with a provider factory whose item provider also consults
					 // the staged items in toCommit, and whose link provider is
					 // ReplicationLinkProvider.
					 ServerProviderFactory serverProviderFactory = new ServerProviderFactory(context,
							 itemSvc) {
						 	@Override
							public ItemProvider getItemProvider() {
								return new ServerSideItemProviderWithCache(super.getItemProvider(), toCommit, contribSvc);
							}
							@Override
							public LinkProvider getLinkProvider() {
								return new ReplicationLinkProvider(ItemCommitter.this.context);
							}
						};
					((ChangeSetLink) item).createLink(context
							.getService(ILocationService.class), serverProviderFactory);
				} else if (item instanceof DeletedContentInfo) {
					// A staged deletion record is stored under its content hash key.
					DeletedContentInfo info= (DeletedContentInfo)item;
					scmContentSvc.storeDeletionRecord(info.deletedBy, info.deletedDate, info.originalSize, (ContentHash)key, txMediator);
                } else if (item instanceof HistoryGraphNode) {
                    HistoryGraphNode hgn= (HistoryGraphNode) item;
                    context.getScmMediator().saveHistoryGraphNode(hgn);
				} else if (item instanceof VersionableIdentifierWrapper) {
					VersionableIdentifierWrapper wrapper= (VersionableIdentifierWrapper)item;
					IVersionableIdentifier identifier= wrapper.getIdentifier();
					context.getScmMediator().assignVersionIdentifier(wrapper.getItemId(), wrapper.getStateId(), identifier.getShortVersionId(),
							VersionableIdentifierUtil.getRepositoryId(identifier), true, true);
	            }

	            // Releasing waiters after each save means a retry or a later pass sees them as
	            // unblocked.
	            HashSet<Object> waiters= waitingForToWaiter.remove(key);

	            if (waiters != null) {
	                for (Object o : waiters) {
	                    removeDependency(o, key);
	                }
	            }
	        }

			// Live items are not saved, but once their needs are met they release whoever waits on
			// them. Only the root waiter or another live item may wait on a live item.
			for (Object key : liveItems) {
	            if (itemsWithMissingRefs.contains(key)) {
	                continue;
	            }

	            HashSet<Object> waiters= waitingForToWaiter.remove(key);

	            if (waiters != null) {
	                for (Object o : waiters) {
	                	if (o == null) { // skeleton item
	                	} else if (liveItems.contains(o)) {
	                	} else {
	                		throw new TeamRepositoryException("Non live item depends on live item");
	                	}

	                    removeDependency(o, key);
	                }
	            }
	        }

	        break;
		}
	}

    /**
     * Drops one satisfied need from a waiter and forgets the waiter entirely once it has none
     * left. The waiter must still have an entry in waiterToWaitingFor.
     */
    void removeDependency(Object waiter, Object waitingForKey)
    {
        HashSet<Object> waitingFor= waiterToWaitingFor.get(waiter);
        waitingFor.remove(waitingForKey);
        if (waitingFor.isEmpty()) {
            waiterToWaitingFor.remove(waiter);
        }
    }

	/**
	 * Marks a contributor identity as available locally: its pending mapping is dropped and
	 * everything waiting on it is released.
	 */
	void committedIdentity(ItemId identity)
	{
		contributorIdentityToContributorRecordToSave.remove(identity);
		HashSet<Object> waiters= waitingForToWaiter.remove(identity);

		if (waiters != null) {
			for (Object o2 : waiters) {
			    removeDependency(o2, identity);
			}
        }
	}

	void committedIdentity(IContributorIdentity id)
	{
		ItemId identity= new ItemId(IContributor.ITEM_TYPE, id.getId());
		committedIdentity(identity);
	}

	/**
	 * Clears a record saved by the contributor service. It unstages the record and the details it
	 * waited on, then releases each of its identities. Nothing may wait on the record's own key;
	 * its dependants are released through its identity keys.
	 */
	void comittedContributorRecord(Object key)
	{
		ContributorRecord cr= (ContributorRecord)toCommit.remove(key);
		HashSet<Object> waitingFor= waiterToWaitingFor.remove(key);

		if (waitingFor != null) {
			ItemId<ContributorDetails> cdH= (ItemId<ContributorDetails>)waitingFor.iterator().next();
			toCommit.remove(cdH);
			waitingForToWaiter.remove(cdH);
		}

		HashSet<Object> waiters= waitingForToWaiter.remove(key);

		if (waiters != null) {
			throw new IllegalStateException();
		}

		for (Object o : cr.getIdentities()) {
			IContributorIdentity id= (IContributorIdentity)o;

			committedIdentity(id);
		}
	}

    /**
     * Collects the keys an auditable needs, dispatching on its concrete type. A live item must be
     * current, and unsupported types are rejected.
     */
    HashSet<Object> findDependencies(Auditable a, boolean isCurrent, boolean isLive)
    {
        if (isLive && !isCurrent) {
            throw new IllegalArgumentException();
        }

        HashSet<Object> result= new HashSet<>();

        if (a instanceof ChangeSet) {
            findDependencies((ChangeSet)a, result, isCurrent, isLive);
        } else if (a instanceof Component) {
            findDependencies((Component)a, result, isLive);
        } else if (a instanceof Baseline) {
            findDependencies((Baseline)a, result, isCurrent, isLive);
        } else if (a instanceof ContributorRecord) {
        	findDependencies((ContributorRecord)a, result, isCurrent, isLive);
        } else if (a instanceof ContributorDetails) {
        	findDependencies((ContributorDetails)a, result, isCurrent, isLive);
		} else {
            throw new IllegalArgumentException();
        }

        return result;
    }

	/**
	 * Non-live auditables need their last modifier and any predecessor and merge predecessor
	 * states of the same item, which chains an item's history state by state. Live items skip
	 * these, so they never wait on history.
	 */
	void addGenericAuditableDeps(Auditable a, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
			result.add(ItemId.create(a.getModifiedBy()));

			if (a.getPredecessor() != null) {
				result.add(new StateId(a.getItemType(), a.getItemId(), a.getPredecessor()));
			}

			if (a.getMergePredecessor() != null) {
				result.add(new StateId(a.getItemType(), a.getItemId(), a.getMergePredecessor()));
			}
		}
	}

    /**
     * Needs the owner, the component, every before, after and merge state of the changed
     * versionables, and the original and source change sets; the source is added only when it
     * differs from the original. A current non-live change set must not be active.
     */
    void findDependencies(ChangeSet cs, HashSet<Object> result, boolean isCurrent, boolean isLive)
    {
        if (isCurrent && !isLive && cs.isActive()) {
            throw new IllegalArgumentException();
        }

		addGenericAuditableDeps(cs, result, isLive);

        result.add(ItemId.create(cs.getOwner()));
        result.add(ItemId.create(cs.getComponent()));

        for (Object o : cs.getChanges()) {
            Change c= (Change)o;

            if (c.getBefore() != null) {
                result.add(new StateId(c.getItem().getItemType(), c.getItem().getItemId(), c.getBefore()));
            }

            if (c.getAfter() != null) {
                result.add(new StateId(c.getItem().getItemType(), c.getItem().getItemId(), c.getAfter()));
            }

            for (Object o1: c.getMerges()) {
                MergeState ms = (MergeState)o1;

                if (ms.getState() != null) {
                    result.add(new StateId(c.getItem().getItemType(), c.getItem().getItemId(), ms.getState()));
                }
            }
        }

        if (cs.getOriginalChangeSet() != null) {
            result.add(ItemId.create(cs.getOriginalChangeSet()));
        }

        if (cs.getSourceChangeSet() != null) {
        	if (cs.getOriginalChangeSet() == null || ! cs.getSourceChangeSet().equals(cs.getOriginalChangeSet().getItemId())) {
        		result.add(ItemId.create(cs.getSourceChangeSet()));
        	}
        }
    }

    /**
     * Components are never live. Besides the generic needs, a component needs its initial
     * baseline.
     */
    void findDependencies(Component c, HashSet<Object> result, boolean isLive)
    {
		if (isLive) {
            throw new IllegalArgumentException();
		}

		addGenericAuditableDeps(c, result, false);

		result.add(ItemId.create(c.getInitialBaseline()));
    }

	/**
	 * Baselines need their component, their creator and their history. In compatibility mode that
	 * is the ChangeHistory item, which must be set; otherwise it is the graph node, if the
	 * baseline carries a full hash. A current baseline without a full hash is rejected, while an
	 * earlier state may lack one.
	 */
	void findDependencies(Baseline b, HashSet<Object> result, boolean isCurrent, boolean isLive)
	{
        if (isLive) {
            throw new IllegalArgumentException();
        }

		addGenericAuditableDeps(b, result, false);

		result.add(ItemId.create(b.getComponent()));
        if (compatibility) {
            if (b.getHistory() == null) {
                throw new IllegalArgumentException();
            }
            result.add(ItemId.create(b.getHistory()));
		} else {
            if (b.getHistoryGraphNode() != null && HistoryGraphUtil.checkFullHash(b.getHistoryGraphNode())) {
                result.add(HistoryGraphNodeHandle.create(b.getHistoryGraphNode()));
            } else if (isCurrent) {
                throw new IllegalArgumentException();
            }
        }
		result.add(ItemId.create(b.getCreator()));
	}

	/**
	 * Accepted only as current and non-live; needs its details when they are set.
	 */
	void findDependencies(ContributorRecord c, HashSet<Object> result, boolean isCurrent, boolean isLive)
	{
        if (isLive) {
            throw new IllegalArgumentException();
        }

        if (! isCurrent) {
        	throw new IllegalArgumentException();
        }

        if (c.getDetails() != null) {
        	result.add(ItemId.create(c.getDetails()));
        }
	}

	/**
	 * Accepted only as current and non-live. It needs every repository content id it holds, and
	 * those needs are released when addRepoContent delivers the bytes.
	 */
	void findDependencies(ContributorDetails cd, HashSet<Object> result, boolean isCurrent, boolean isLive)
	{
        if (isLive) {
            throw new IllegalArgumentException();
        }

        if (! isCurrent) {
        	throw new IllegalArgumentException();
        }

		ArrayList<Content> c= new ArrayList<Content>();
		getRepoContents((EObject)cd, c);

		for (Content x : c) {
			result.add(x.getContentId());
		}
	}

	/**
	 * Never live; needs its modifier and its parent.
	 */
	void findDependencies(HierarchyBaseline hb, HashSet<Object> result, boolean isLive)
	{
		if (isLive) {
            throw new IllegalArgumentException();
		}

		addGenericSimpleItemDeps(hb, result, isLive);

		result.add(ItemId.create(hb.getParent()));
	}

	/**
	 * Simple items carry no predecessor chain here, so only the modifier is needed, and only for
	 * non-live items.
	 */
	void addGenericSimpleItemDeps(SimpleItem s, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
			result.add(ItemId.create(s.getModifiedBy()));
		}
	}

	/**
	 * A non-live change history must have no active entries and must not be awaited by a component
	 * entry. It needs its component, its previous history, and the creator and change set of each
	 * recent entry.
	 */
	void findDependencies(ChangeHistory ch, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
            if (ch.getActiveCount() != 0) {
            	throw new IllegalArgumentException();
			}

            HashSet<Object> waiters= waitingForToWaiter.get(ItemId.create(ch));
            if (waiters != null) {
                for (Object o : waiters) {
                    if (o instanceof ItemId) {
                        ItemId i= (ItemId)o;

                        if (i.getItemType() == COMPONENT_ENTRY_TYPE)
							throw new IllegalArgumentException();
					}
				}
			}
		}

		addGenericSimpleItemDeps(ch, result, isLive);

		result.add(ItemId.create(ch.getComponent()));

		if (ch.getPrevious() != null) {
			result.add(ItemId.create(ch.getPrevious()));
		}

		for (Object o : ch.getRecentEntries()) {
			ChangeHistoryEntry che= (ChangeHistoryEntry)o;

			result.add(ItemId.create(che.getCreatedBy()));
			result.add(ItemId.create(che.getChangeSet()));
		}
	}

    /**
     * A graph node needs its ancestor node, when there is one, and its change set; isLive is not
     * consulted.
     */
    void findDependencies(HistoryGraphNode hgn, HashSet<Object> result, boolean isLive)
    {
        if (hgn.getAncestorHash() != null) {
            result.add(HistoryGraphNodeHandle.create(hgn.getAncestorHash()));
        }
        result.add(ItemId.create(hgn.getChangeSetHandle()));
	}

	/**
	 * Workspaces are accepted only as live, and live simple items add no generic needs, so this
	 * yields an empty set.
	 */
	void findDependencies(Workspace w, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
			throw new IllegalArgumentException();
		}

		addGenericSimpleItemDeps(w, result, isLive);
	}

	/**
	 * Live only; needs every baseline in the set.
	 */
	void findDependencies(BaselineSet bs, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
			throw new IllegalArgumentException();
		}

		addGenericSimpleItemDeps(bs, result, isLive);

		for (Object o : bs.getBaselines()) {
			BaselineHandle bh= (BaselineHandle)o;

			result.add(ItemId.create(bh));
		}
	}

	/**
	 * Live only. It needs the workspace, the basis and the component, plus its history either as a
	 * full-hash graph node or, in compatibility mode, as the change history item. An entry with
	 * neither is rejected.
	 */
	void findDependencies(ComponentEntry ce, HashSet<Object> result, boolean isLive)
	{
		if (! isLive) {
			throw new IllegalArgumentException();
		}

		addGenericSimpleItemDeps(ce, result, isLive);

        result.add(ItemId.create(ce.getWorkspace()));
		result.add(ItemId.create(ce.getBasis()));
        if (ce.getHistoryGraphNode() != null && HistoryGraphUtil.checkFullHash(ce.getHistoryGraphNode())) {
            result.add(HistoryGraphNodeHandle.create(ce.getHistoryGraphNode()));
        } else if ( compatibility && ce.getChangehistory() != null) {
            result.add(ItemId.create(ce.getChangehistory()));
		} else {
            throw new IllegalArgumentException();
		}
        result.add(ItemId.create(ce.getComponent()));
	}

	/**
	 * Dispatches a simple item to the rule for its type and rejects other types.
	 */
	HashSet<Object> findDependencies(SimpleItem s, boolean isLive)
	{
		HashSet<Object> result= new HashSet<Object>();

		if (s instanceof ChangeHistory) {
			findDependencies((ChangeHistory)s, result, isLive);
		} else if (s instanceof Workspace) {
			findDependencies((Workspace)s, result, isLive);
		} else if (s instanceof BaselineSet) {
			findDependencies((BaselineSet)s, result, isLive);
		} else if (s instanceof ComponentEntry) {
			findDependencies((ComponentEntry)s, result, isLive);
		} else if (s instanceof HierarchyBaseline) {
			findDependencies((HierarchyBaseline)s, result, isLive);
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Stages a simple item under its ItemId, or only marks it live. Its needs are reduced to those
	 * missing from the repository and then registered.
	 */
	public void addSimpleItem(SimpleItem s, boolean isLive) throws TeamRepositoryException
	{
		HashSet<Object> deps= findDependencies(s, isLive);

		ItemId key= ItemId.create(s);

		deps.remove(key);

		removeExisting(deps, isLive);

		if (isLive) {
			liveItems.add(key);
		} else {
			toCommit.put(key, s);
		}

		setDeps(key, deps);
	}

	/**
	 * Staged with no needs, under the wrapper itself, so it is written on the next save pass.
	 */
	public void addVersionableIdentifier(VersionableIdentifierWrapper identifier) throws TeamRepositoryException {
		Assert.isNotNull(identifier);
		toCommit.put(identifier, identifier);
	}

    /**
     * Stages a graph node keyed by its hash. Liveness is derived from whether the node carries a
     * change set state id, which replaces the isLive argument; a live node is only tracked in
     * liveItems.
     */
    public void addHistoryGraphNode(HistoryGraphNodeDTO dto, boolean isLive) throws TeamRepositoryException
    {
        HistoryGraphNode hgn= ReplicationUtil.createHistoryGraphNode(dto);

        HashSet<Object> deps= new HashSet<>();

        isLive= hgn.getChangeSetStateId() != null;

        findDependencies(hgn, deps, isLive);

        HistoryGraphNodeHandle key= HistoryGraphNodeHandle.create(dto.getHashIdentifier());

		deps.remove(key);

		removeExisting(deps, isLive);

		if (isLive) {
			liveItems.add(key);
		} else {
            toCommit.put(key, hgn);
		}

		setDeps(key, deps);
	}

	/**
	 * Stages one versionable state. Only the modifier is checked against the repository. Every
	 * content hash and content id is added afterwards, so the state waits until each is delivered
	 * through addVersionedContent, addRepoContent or addDeletedContent. Capacity example: 2
	 * versioned contents and 1 content give (2+1+1)*4/3 = 5.
	 */
	public void addVersionable(Versionable v) throws TeamRepositoryException
	{
		ArrayList<VersionedContent> vc= new ArrayList<>();
		getScmContents((EObject)v, vc);

		ArrayList<Content> c= new ArrayList<>();
		getRepoContents((EObject)v, c);

		HashSet<Object> deps= new HashSet<>(((vc.size() + c.size() + 1) * 4/3));

		deps.add(ItemId.create(v.getModifiedBy()));

		removeExisting(deps, false);

		StateId<Versionable> key= new StateId<>(v);

		toCommit.put(key, v);

		for (VersionedContent x : vc) {
			deps.add(x.getHash());
		}

		for (Content x : c) {
			deps.add(x.getContentId());
		}

		setDeps(key, deps);
	}

	/**
	 * Delivers one content stream to every staged item waiting on key, then releases those
	 * waiters; if nobody waits, the stream is left unread. A ContentHash is stored for each
	 * matching VersionedContent of the waiting versionables. A UUID is stored as new repository
	 * content for each waiting contributor details item. Waiters that are no longer staged are
	 * released without storing anything.
	 */
	void saveItemContent(final Object key, final InputStream in, RdbRepositoryDataMediator txMediator) throws TeamRepositoryException, IOException
	{
		HashSet<Object> waiters= waitingForToWaiter.remove(key);

		if (waiters == null) {
			return;
		} else {
			if (key instanceof ContentHash) {
				boolean readStream= false;

				ArrayList<VersionedContent> contents= new ArrayList<>();

				for (Object o : waiters) {
					final IVersionable versionable= (IVersionable)toCommit.get(o);

					if (versionable != null) {
						contents.clear();
						getScmContents((EObject)versionable, contents);

						for (final VersionedContent vc : contents) {
							if (vc.getHash().equals(key)) {
								// The stream can be read once. The first match consumes it, and
								// later matches read back the content just stored under that hash
								// and store it again for their own versionable.
								if (! readStream) {
									scmContentSvc.storeContentForItemInTransaction(vc, versionable, in, false);
									readStream= true;
								} else {
									scmContentSvc.fetchContentWithReceiverTrusted(null, vc.getHash(), new IServerSideVersionedContentService.IVersionedContentReceiver() {
										public void receiveContent(long length, InputStream in) throws TeamRepositoryException
										{
											scmContentSvc.storeContentForItemInTransaction(vc, versionable, in, false);
										}
									});
								}
							}
						}
					}
				}
			} else if (key instanceof UUID) {
				UUID storedId= null;

				for (Object o : waiters) {
					IItem item= (IItem)toCommit.get(o);

					if (item != null) {
						// Only contributor details may wait on repository content.
						if (! (item instanceof IContributorDetails)) {
							throw new IllegalStateException();
						}

						ArrayList<Content> contents= new ArrayList<Content>();
						getRepoContents((EObject)item, contents);

						UUID newId= null;

						// Each details item gets a new content id, and the same id appearing twice
						// in one item reuses it. The first item stores the stream; later items
						// copy from the stored id inside a read transaction with a nested write
						// transaction.
						for (final Content c : contents) {
							if (c.getContentId().equals(key)) {
								if (newId == null) {
									newId= UUID.generate();
									final UUID contentId= newId;

									// Holds the exception a runnable created from a lower-level
									// failure. The catch below can then tell it apart and rethrow
									// the underlying IOException or TeamRepositoryException
									// instead of the wrapper.
									final InternalRepositoryException[] thrown= new InternalRepositoryException[1];

									try {
										if (storedId == null) {
											txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
												public Object run() throws TeamRepositoryException {
													try {
														contentSvc.doPut(c.getContentType(), c.getCharacterEncoding(), c.getLineDelimiter(), contentId, null, in, c.getRawLength(),
																c.getRawHashCode(), false);
														return null;
													} catch(IOException e) {
														thrown[0]= new InternalRepositoryException(e.getMessage(), e);
														throw thrown[0];
													}
												}
											});

											storedId= contentId;
										} else {
											final UUID toRead= storedId;

											txnSvc.runInNewTransaction(true, new ITransactionRunnable<Object>() {
												public Object run() throws TeamRepositoryException
												{
													try {
														contentSvc.getWithReceiver(toRead.getUuidValue(), new IDirectWritingContentService.ITeamContentReceiver() {
															public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException
															{
																try {
																	txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
																		public Object run() throws TeamRepositoryException
																		{
																			try {
																				contentSvc.doPut(c.getContentType(), c.getCharacterEncoding(), c.getLineDelimiter(), contentId, null, tc.getInputStream(), c.getRawLength(), c.getRawHashCode(), false);
																				return null;
																			} catch(IOException e) {
																				thrown[0]= new InternalRepositoryException(e.getMessage(), e);
																				throw thrown[0];
																			}
																		}
																	});
																} catch (InternalRepositoryException e) {
																	throw e;
																} catch (TeamRepositoryException e) {
																	thrown[0]= new InternalRepositoryException(e.getMessage(), e);
																	throw thrown[0];
																}
															}
														});
														return null;
													} catch (IOException e) {
														thrown[0]= new InternalRepositoryException(e.getMessage(), e);
														throw thrown[0];
													}
												}
											});
										}
									} catch (InternalRepositoryException e) {
										if (e == thrown[0]) {
	    									if (e.getCause() instanceof IOException) {
	    										throw ((IOException)e.getCause());
	    									} else {
	    										throw (TeamRepositoryException)e.getCause();
	    									}
	    								}

	    								throw e;
									}

                                    FlushingMediatorService.disableFlush();
								}

								// The content now points at the newly stored copy and no longer at
								// a delta base.
								c.setContentId(newId);
								c.setDeltaPredecessor(null);
							}
						}
					}
				}
			}
		}

		for (Object o : waiters) {
			removeDependency(o, key);
		}
	}

	/**
	 * Entry point for versioned content bytes, keyed by hash.
	 */
	public void addVersionedContent(ContentHash hash, InputStream in, final RdbRepositoryDataMediator txMediator) throws TeamRepositoryException, IOException
	{
		saveItemContent(hash, in, txMediator);
	}

	public void addRepoContent(UUID id, InputStream in, RdbRepositoryDataMediator txMediator) throws TeamRepositoryException, IOException
	{
		saveItemContent(id, in, txMediator);
	}

	/**
	 * Deletion record to be stored for a content hash whose bytes could not be found locally.
	 */
	private static class DeletedContentInfo
	{
		public final IContributorHandle deletedBy;
		public final long deletedDate;
		public final long originalSize;

		public DeletedContentInfo(IContributorHandle deletedBy, long deletedDate, long originalContentLength)
		{
			this.deletedBy= deletedBy;
			this.deletedDate= deletedDate;
			this.originalSize= originalContentLength;
		}
	}

	/**
	 * Receives a deletion notice for a hash. The stream holds an int length, that many chars
	 * forming the deleting contributor's UUID string, then the deletion date and the original size
	 * as longs; a negative length is rejected. Nothing happens if nobody waits on the hash or it
	 * already has registered needs. Otherwise local content is copied to each waiting versionable,
	 * and if any copy finds no content, a deletion record is staged that waits on the deleting
	 * contributor.
	 */
	public void addDeletedContent(ContentHash hash, InputStream in, final RdbRepositoryDataMediator txMediator) throws TeamRepositoryException, IOException
	{
		DataInputStream dataIn= new DataInputStream(new UnsynchronizedBufferedInputStream(in));

		int len= dataIn.readInt();

		if (len < 0) {
			throw new IOException("Invalid contributor id length: " + len);
		}

		StringBuilder chars= new StringBuilder();

		for (int i= 0; i < len; i++) {
			chars.append(dataIn.readChar());
		}

		UUID contributorId= UUID.valueOf(chars.toString());

		final IContributorHandle deletedBy= (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
		long deletedDate= dataIn.readLong();
		long contentSize= dataIn.readLong();

		dataIn.close();

		HashSet<Object> waiters= waitingForToWaiter.get(hash);

		if (waiters == null) {
			return;
		} else if (waiterToWaitingFor.containsKey(hash)) {
			return;
		} else {
			boolean contentNotFound= false;

			ArrayList<VersionedContent> contents= new ArrayList<>();

			contentScan:
			for (Object o : waiters) {
				final IVersionable versionable= (IVersionable)toCommit.get(o);

				if (versionable != null) {
					contents.clear();
					getScmContents((EObject)versionable, contents);

					for (final VersionedContent vc : contents) {
						if (vc.getHash().equals(hash)) {
							try {
								scmContentSvc.fetchContentWithReceiverTrusted(null, vc.getHash(), new IServerSideVersionedContentService.IVersionedContentReceiver() {
									public void receiveContent(long length, InputStream in) throws TeamRepositoryException
									{
										scmContentSvc.storeContentForItemInTransaction(vc, versionable, in, false);
									}
								});
							} catch (VersionedContentDeleted deleted) {
							} catch (VersionedContentNotFound notFound) {
								contentNotFound= true;
								break contentScan;
							}
						}
					}
				}
			}

			// The waiters keep waiting on the hash. The staged deletion record satisfies them, and
			// it is written once its contributor is available.
			if (contentNotFound) {
				ItemId contributor= ItemId.create(deletedBy);

				HashSet<Object> deps= new HashSet<>();

				deps.add(contributor);

				removeExisting(deps, false);

				setDeps(hash, deps);

				DeletedContentInfo deletionInfo= new DeletedContentInfo(deletedBy, deletedDate, contentSize);

				toCommit.put(hash, deletionInfo);
			} else {
				// Every local copy succeeded or found the content deleted, so the hash is
				// released.
				waitingForToWaiter.remove(hash);

				for (Object o : waiters) {
					removeDependency(o, hash);
				}
			}
		}
	}

	/**
	 * Stages a change set link keyed by the link itself; it is saved once its change set exists or
	 * is staged.
	 */
	public void addChangeSetLink(ChangeSetLink link) throws TeamRepositoryException
	{
		IChangeSetHandle changeSet = link.getChangeSet();
		HashSet<Object> deps = new HashSet<Object>();
		deps.add(ItemId.create(changeSet));
		removeExisting(deps, false);
		toCommit.put(link, link);
		setDeps(link, deps);
	}

    public Log getLog() {
        return context.getLog();
    }

    /**
     * Invalid links are only logged as warnings.
     */
    public void handleInvalidChangeSetLink(String message, Exception e) {
        getLog().warn(message, e);
    }

    public void setCompatibilityMode(boolean b)
    {
        this.compatibility= b;
    }

    /**
     * In compatibility mode, converts each live change history era into graph nodes. Active change
     * sets map item id to state id, and eras are keyed by history id, so a later duplicate
     * replaces an earlier one. Each era's component entry is re-pointed at the resulting node's
     * hash and id. Returns DTOs for every node the handler collected, or an empty list outside
     * compatibility mode.
     */
    public List<HistoryGraphNodeDTO> migrateLiveData(List<LiveDataCollection> allLiveData)
			throws TeamRepositoryException {
		if (!compatibility) {
			return Collections.emptyList();
		}

		Map<UUID, LiveEraWrapper> histories = new HashMap<UUID, LiveEraWrapper>();
		Map<UUID, UUID> activeChangeSets = new HashMap<UUID, UUID>();
		for (LiveDataCollection liveData : allLiveData) {
			for (ChangeSet changeSet : liveData.getActiveChangeSets()) {
				activeChangeSets.put(changeSet.getItemId(), changeSet.getStateId());
			}
			for (LiveWorkspaceData wd : liveData.getWorkspaceData()) {
				for (LiveEraWrapper era : wd.getLiveEras()) {
					ChangeHistory changeHistory = era.getEra();
					histories.put(changeHistory.getItemId(), era);
				}
			}
		}
		List<HistoryGraphNode> allLiveNodes = new ArrayList<HistoryGraphNode>();
		ChangeHistoryTypeHandler typeHandler = new ChangeHistoryTypeHandler(
				context);
		for (UUID historyId : histories.keySet()) {
			LiveEraWrapper wrapper = histories.get(historyId);
			ChangeHistory history = wrapper.getEra();
			ComponentEntry entry = wrapper.getEntry();
			HistoryGraphNode node = typeHandler.handleLiveEra(history,
					activeChangeSets, allLiveNodes);
			entry.setHistoryGraphNode(node.getHashIdentifier());
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE
					.createChangeHistoryHandle();
			chh.setItemId(node.getId());
			entry.setChangehistory(chh);
		}
		List<HistoryGraphNodeDTO> dtoResults = new ArrayList<HistoryGraphNodeDTO>(
				allLiveNodes.size());

		for (HistoryGraphNode node : allLiveNodes) {
			dtoResults.add(ReplicationUtil.createHistoryGraphNodeDTO(node));
		}
		return dtoResults;
	}
	}
