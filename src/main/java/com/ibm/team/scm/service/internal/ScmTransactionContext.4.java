package com.ibm.team.scm.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediatorListener;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

/**
 * A transaction context that tracks modified items and saves them in the transaction
 */
public class ScmTransactionContext extends RepositoryTransactionContext {


	// /////////////////////////
	//
	// 1. Instance Variables
	//
	// /////////////////////////

	private final IScmDataMediator scmMediator;

	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
	// configurations whose save is deferred to a task run after the outermost transaction
	private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();

	/**
	 * Keyed either by a history graph node hash or by a component id; sane-check failures remove
	 * the hash key.
	 */
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();

	private final PartialConfigurationPool partialConfigs;

	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private Map<UUID, Item> itemsToBeHandledForHGN;

	private final IItemType configurationType;

	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	/**
	 * This is kept in step with newGraphNodes when nodes are dropped during save.
	 */
	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();	

	// links to save and to delete at the end of save()
	private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();
	/**
	 * Deleted as one batch after the new links are saved.
	 */
	private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();

	private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
	
	private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
	
	private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();
	
	// /////////////////////////
	//
	// 2. RepositoryTransactionContext overrides
	//
	// /////////////////////////

	// Common method to save all modified items in transaction
	@Override
	public void save() throws TeamRepositoryException {
		protectProjectMove();
		// This is reset on every save, so items collected by an earlier save are not saved again
		// in phase 4.
		itemsToBeHandledForHGN = new HashMap<UUID, Item>();
		// phase 1: save all the history graph nodes
		HistoryGraphNode[] sortedNodes = null;

		if (!newGraphNodes.isEmpty()) {
			//need to sort the nodes by rank
			sortedNodes = new HistoryGraphNode[newGraphNodes.size()];
			newGraphNodes.values().toArray(sortedNodes);
			Arrays.sort(sortedNodes, new Comparator<HistoryGraphNode>() {
				@Override
				public int compare(HistoryGraphNode o1, HistoryGraphNode o2) {
					// The long difference is reduced to -1, 0 or 1 because compare must return an
					// int. The order is ascending by rank.
					long comparedRank = o1.getRank() - o2.getRank();
					if (comparedRank > 0) {
						return 1; //o1 has a larger rank
					}
					if (comparedRank == 0) {
						return 0; //rank is the same
					}
					//o1 has a lower rank
					return -1;
				}
			});
			// remove those HGNs whose ancestor is no longer pending or whose change set is no longer active
			for (int i = 0; i < sortedNodes.length; i++) {
				HistoryGraphNode node = sortedNodes[i];
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(node.getHashIdentifier())) {
					String ancestorHash = node.getAncestorHash();
					boolean doRemove = false;
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						if (ancestor == null) {
							doRemove = true;
						}
					}
					if (!doRemove && node.containsActiveChangeSetWithUnknownId()) {
						ChangeSet cs = (ChangeSet) this.fetchLatest(node.getChangeSetHandle());
						if (!cs.isActive()) {
							doRemove = true;
						}
					}
					if (doRemove) {
						newGraphNodes.remove(node.getHashIdentifier());
						newGraphNodesById.remove(node.getId());
						// A nulled slot is skipped when the nodes are saved below.
						sortedNodes[i] = null;
					}
				}
			}
		}
		// Proxies not known to be sane are dropped before items are saved, together with their
		// cache entry and the new configuration they created.
		for (Iterator<ConfigurationProxy> it = configurationProxies.values().iterator(); it.hasNext();) {
			ConfigurationProxy configProxy = it.next();
			if (!configProxy.isKnownToBeSane()) {
				it.remove();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(configProxy.getHistoryNodeHash());
				this.forgetNewItem(configProxy.getConfiguration());
			}
		}
		// make sure all pending item have been saved
		super.save();
		if (!newGraphNodes.isEmpty()) {
			for (HistoryGraphNode node: sortedNodes) {
				if (node == null) {
					continue;
				}
				String key = node.getHashIdentifier();
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(key)) {
					String ancestorHash = node.getAncestorHash();
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						// Ancestors sort earlier, so the ancestor's hash may already have been
						// revised in this loop; the lookup by the old hash returns the revised
						// node. The ancestor is present because the removal pass dropped nodes
						// whose pending ancestor was missing.
						node.setAncestorHashIdentifier(ancestor.getHashIdentifier());
					}
					if (node.containsActiveChangeSet()) {
						IChangeSet changeSet = (IChangeSet) super.fetchCurrent(node.getChangeSetHandle());
						if (!changeSet.isActive()) {
							// The change set was active during the removal pass; if it is inactive
							// now, the save fails rather than record a stale state id.
							throw new IllegalStateException();
						}
						node.setChangeSetStateId(changeSet.getStateId());
					}
					// The hash is regenerated after the change set state id is set. The node stays
					// reachable under both its old and new hash, so later lookups by the old hash
					// (ancestors, links, baselines, historic entries) resolve to the final hash.
					node.generateHashIdentifier();
					HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
					// Another node already ended up with the same final hash: the old key is
					// pointed at that node, and this duplicate is not saved.
					if (existing != null) {
						newGraphNodes.put(key, existing);
						continue;
					}
					//the node hash might have been revised here, added second entry of the old hash 
					newGraphNodes.put(key, node);
					newGraphNodes.put(node.getHashIdentifier(), node);
				}
				// Nodes whose hash is empty or full are saved without being rehashed.
				getScmMediator().saveHistoryGraphNode(node);
			}
		}

		// phase 2: store all the configuration proxies topologically sorted

		Map<UUID, Set<UUID>> depGraph = new HashMap<UUID, Set<UUID>>(configurationProxies.size() * 4 / 3);
		Map<UUID, Integer> incomingCount = new HashMap<UUID, Integer>(configurationProxies.size() * 4 / 3);
		Set<UUID> startNodes = new HashSet<UUID>(configurationProxies.keySet());
		for (Iterator iterator = configurationProxies.values().iterator(); iterator.hasNext();) {
			IConfigurationProxy configProxy = (IConfigurationProxy) iterator.next();
			configProxy.finalizeUpdates(getScmMediator());
			ConfigurationHandle suc = configProxy.getSuccessorToSave();
			if (suc != null) {
				Set<UUID> sucDeps = depGraph.get(configProxy.getConfiguration().getItemId());
				if (sucDeps == null) {
					sucDeps = new HashSet<UUID>();
					depGraph.put(configProxy.getConfiguration().getItemId(), sucDeps);
				}
				// A duplicate edge is ignored, so each incoming count equals the number of
				// distinct predecessors.
				if (sucDeps.add(suc.getItemId())) {
					startNodes.remove(suc.getItemId());
					Integer cnt = incomingCount.get(suc.getItemId());
					if (cnt == null) {
						cnt = Integer.valueOf(1);
					} else {
						cnt = Integer.valueOf(cnt.intValue() + 1);
					}
					incomingCount.put(suc.getItemId(), cnt);
				}
			}
			ConfigurationHandle pred = configProxy.getPredecessorToSave();
			if (pred != null) {
				Set<UUID> predDeps = depGraph.get(pred.getItemId());
				if (predDeps == null) {
					predDeps = new HashSet<UUID>();
					depGraph.put(pred.getItemId(), predDeps);
				}
				if (predDeps.add(configProxy.getConfiguration().getItemId())) {
					startNodes.remove(configProxy.getConfiguration().getItemId());
					Integer cnt = incomingCount.get(configProxy.getConfiguration().getItemId());
					if (cnt == null) {
						cnt = Integer.valueOf(1);
					} else {
						cnt = Integer.valueOf(cnt.intValue() + 1);
					}
					incomingCount.put(configProxy.getConfiguration().getItemId(), cnt);
				}
			}
		}
		// The first sort consumes the incoming counts, and the second sort below needs the
		// original counts, so they are copied here.
		Map<UUID, Integer> incomingCountBackup = new HashMap<UUID, Integer>(incomingCount);
		// we can only get started if we have a jazz user logged in
		if (!configurationProxies.isEmpty()) {
			assertPermission("JazzUsers");
		}

		// When every configuration has an incoming edge, the graph must contain a cycle.
		if (!configurationProxies.isEmpty() && startNodes.isEmpty()) {
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		} else {
			List<UUID> startNodesList = new ArrayList<UUID>(startNodes);
			List<UUID> sortedList = new ArrayList<UUID>(configurationProxies.size());
			while (!startNodesList.isEmpty()) {
				UUID id = startNodesList.remove(startNodesList.size() - 1);
				sortedList.add(id);
				Set<UUID> outgoing = depGraph.get(id);
				if (outgoing == null) {
					continue;
				}
				for (Iterator iterator = outgoing.iterator(); iterator.hasNext();) {
					UUID target = (UUID) iterator.next();
					Integer cnt = incomingCount.get(target);
					if (cnt.intValue() == 1) {
						startNodesList.add(target);
					} else {
						cnt = Integer.valueOf(cnt.intValue() - 1);
						incomingCount.put(target, cnt);
					}
				}
			}
			incomingCount = incomingCountBackup;
			incomingCountBackup = null;
			startNodesList = null;
			// A cycle that leaves some start nodes still keeps its members out of the order, so a
			// short list also means a cycle.
			if (sortedList.size() != configurationProxies.size()) {
				IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			} else {
				//phase 3: walk the topological ordering in reverse to determine which configurations marked
				// to be saved later must be saved now
				Set<UUID> mustSaveNow = new HashSet<UUID>();
				if (!configurationProxiesToSaveLater.isEmpty()) {
					// Walks the topological order backwards so every successor is decided before
					// the configuration that precedes it. A deferred configuration must be saved
					// now when its successor is not deferred or is itself forced now, and anything
					// saved now forces its deferred predecessor too. For example, with A before B
					// before C, A and B deferred and C not, C marks B, then B marks A, so all
					// three are saved now.
					for (ListIterator<UUID> sortedReverseIt = sortedList.listIterator(sortedList.size()); sortedReverseIt.hasPrevious();) {
						UUID id = (UUID) sortedReverseIt.previous();
						boolean trySaveLater = configurationProxiesToSaveLater.containsKey(id);
						boolean saveNow = mustSaveNow.contains(id);
						IConfigurationProxy cp = configurationProxies.get(id);
						if (trySaveLater && !saveNow) {
							ConfigurationHandle succ = cp.getSuccessorToSave();
							if (succ != null) {
								if (!configurationProxiesToSaveLater.containsKey(succ.getItemId()) || mustSaveNow.contains(succ.getItemId())) {
									mustSaveNow.add(id);
									saveNow = true;
								}
							}
						}
						if (trySaveLater && !saveNow) {
							continue;
						}
						ConfigurationHandle pred = cp.getPredecessorToSave();
						if (pred != null) {
							if (configurationProxiesToSaveLater.containsKey(pred.getItemId())) {
								mustSaveNow.add(pred.getItemId());
							}
						}
					}
				}
				// A start node writes selections in this transaction when it has changes and is
				// either not deferred, or forced now and live. The second sort takes non-writing
				// nodes first.
				List<UUID> writesInCurrentTransactionStartNodes = new ArrayList(startNodes.size());
				List<UUID> noWritesInCurrentTransactionStartNodes = new ArrayList(startNodes.size());
				for (Iterator iterator = startNodes.iterator(); iterator.hasNext();) {
					UUID id = (UUID) iterator.next();
					ConfigurationProxy cp = (ConfigurationProxy)configurationProxies.get(id);
					boolean savesSelectionsInCurrentTransaction = false;
					if (cp.hasChanges()) {
						if (!configurationProxiesToSaveLater.containsKey(id)) {
							savesSelectionsInCurrentTransaction = true;
						} else if (mustSaveNow.contains(id)) {
							savesSelectionsInCurrentTransaction = cp.isLiveConfig(); 
						}
					}
					if (savesSelectionsInCurrentTransaction) {
						writesInCurrentTransactionStartNodes.add(id);
					} else {
						noWritesInCurrentTransactionStartNodes.add(id);
					}
				}
				startNodes = null;
				sortedList.clear();
				// sort again, preferring nodes that do not write selections in the current transaction
				while (!noWritesInCurrentTransactionStartNodes.isEmpty() || !writesInCurrentTransactionStartNodes.isEmpty()) {
					UUID nextId;
					if (!noWritesInCurrentTransactionStartNodes.isEmpty()) {
						nextId = noWritesInCurrentTransactionStartNodes.remove(noWritesInCurrentTransactionStartNodes.size() - 1);
					} else {
						nextId = writesInCurrentTransactionStartNodes.remove(writesInCurrentTransactionStartNodes.size() - 1);
					}
					sortedList.add(nextId);
					Set<UUID> outgoing = depGraph.get(nextId);
					if (outgoing != null) {
						for (Iterator iterator = outgoing.iterator(); iterator.hasNext();) {
							UUID target = (UUID) iterator.next();
							Integer cnt = incomingCount.get(target);
							if (cnt.intValue() == 1) {
								ConfigurationProxy cp = configurationProxies.get(target);
								boolean savesSelectionsInCurrentTransaction = false;
								if (cp.hasChanges()) {
									if (!configurationProxiesToSaveLater.containsKey(target)) {
										savesSelectionsInCurrentTransaction = true;
									} else if (mustSaveNow.contains(target)) {
										savesSelectionsInCurrentTransaction = cp.isLiveConfig(); 
									}
								}
								if (savesSelectionsInCurrentTransaction) {
									writesInCurrentTransactionStartNodes.add(target);
								} else {
									noWritesInCurrentTransactionStartNodes.add(target);
								}
							} else {
								cnt = Integer.valueOf(cnt.intValue() - 1);
								incomingCount.put(target, cnt);
							}
						}
					}
				}
				writesInCurrentTransactionStartNodes = null;
				noWritesInCurrentTransactionStartNodes = null;
				incomingCount = null;
				List<ConfigurationProxy> proxiesToSaveLater = new ArrayList(configurationProxiesToSaveLater.size() - mustSaveNow.size());
				List<Configuration> configurationsToSaveLater = new ArrayList(configurationProxiesToSaveLater.size() - mustSaveNow.size());
				IInternalTransactionService txnSvc = service(IInternalTransactionService.class);
				IMappingService mappingService = service(IMappingService.class);
				IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
				ArrayList<ConfigurationProxy> proxiesToSave = new ArrayList(configurationProxies.size() - configurationProxiesToSaveLater.size() + mustSaveNow.size());
				for (Iterator sortedIt = sortedList.iterator(); sortedIt.hasNext();) {
					UUID nextId = (UUID) sortedIt.next();
					ConfigurationProxy cp = configurationProxies.get(nextId);
					
					// There are three outcomes. A deferred configuration that is not forced is
					// handed to the task that runs after the outermost transaction. A forced
					// configuration that is not live is saved in its own new transaction. Anything
					// else is applied now. Proxies that are unchanged and not new are still
					// applied, but their configuration item is not rewritten.
					if (cp.hasChanges() || cp.isNew()) {
						boolean later = configurationProxiesToSaveLater.containsKey(nextId);
						if (later && !mustSaveNow.contains(nextId)) {
							proxiesToSaveLater.add(cp);
							Configuration config = (Configuration) itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
							// Removing the configuration from the history graph items keeps phase
							// 4 from saving it in this transaction.
							if (itemsToBeHandledForHGN.remove(config.getItemId()) != null) {
								addToModifiedDeletion(config, itemsModifiedInContext, true);
							}
							configurationsToSaveLater.add(config);

						} else if (later && !cp.isLiveConfig()) {

							Configuration config = (Configuration) itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
							saveConfigurationInNewTransaction(cp, config,  txnSvc, repositoryItemService(), mappingService, cmpms,
											IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)), depGraph);
							if (itemsToBeHandledForHGN.remove(config.getItemId()) != null) {
								addToModifiedDeletion(config, itemsModifiedInContext, true);
							}
						} else {
							cp.applyChanges(getScmMediator());
							proxiesToSave.add(cp);
						}
					} else {
						cp.applyChanges(getScmMediator());
					}
				}
				depGraph = null;
				sortedList = null;
				// There are three sources for the configuration item: it is updated in place if it
				// was modified in this context; a new working copy with a fresh state id is saved
				// if it was modified in this transaction; otherwise a new configuration is built.
				Iterator proxiesIt = proxiesToSave.iterator();
				while (proxiesIt.hasNext()) {					
					IConfigurationProxy cp = (IConfigurationProxy)proxiesIt.next();
					Configuration cfg = null;
					UUID configId = cp.getConfiguration().getItemId();
					Map<UUID, IItem> configs = itemsModifiedInContext.get(configurationType);
					if (configs != null) {
						cfg = (Configuration) configs.get(configId);
						if (cfg != null) {
							cfg.setModified(getTransactionTime());
							cfg.setModifiedBy(getLoggedInContributorHandle());
							cfg.setOverridesConfiguration(cp.getOverrides());
							cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
							cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
							cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
							cfg.setNumSelections(cp.numSelections(getScmMediator()));
							cfg.setBaseConfiguration(cp.getBase());
							cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
							updateConfiguration(cfg);
							continue;
						}
					}
					configs = itemsModifiedInTransaction.get(configurationType);
					if (configs != null) {
						cfg = (Configuration) configs.get(configId);
						if (cfg != null) {
							cfg = (Configuration)cfg.getWorkingCopy();
							cfg.setStateId(UUID.generate());
							cfg.setModified(getTransactionTime());
							cfg.setModifiedBy(getLoggedInContributorHandle());
							cfg.setOverridesConfiguration(cp.getOverrides());
							cfg.setNumSelections(cp.numSelections(getScmMediator()));
							cfg.setBaseConfiguration(cp.getBase());
							cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
							cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
							cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
							cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
							updateConfiguration(cfg);
							repositoryItemService().saveItemInTxn(cfg);
							continue;
						}
					}
					cfg = ScmFactory.eINSTANCE.createConfiguration();
					cfg.setItemId(configId);
					cfg.setStateId(UUID.generate());
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					// The new state records the proxy's current state id as its predecessor.
					cfg.setPredecessor(cp.getConfiguration().getStateId());
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					cfg.setWorkingCopy(true);
					updateConfiguration(cfg);
					scmMediator.updateConfigurationPrimary(cfg);
				}
				mustSaveNow = null;
				proxiesToSave = null;
				boolean hasBaselines = false;
				updateComponentEntryHistoryIds();
				// phase 4: save the items collected for the history graph, pointing them at the final node hashes
				for (Iterator hgnIt = itemsToBeHandledForHGN.values().iterator(); hgnIt.hasNext();) {
					Item item = (Item) hgnIt.next();
					if (item instanceof ChangeSet) {					
						CrossComponentLink link = ((ChangeSet)item).getXComponentLink();
						if (link != null) {
							// The link's node hash may have been revised in phase 1; the map
							// lookup by the old hash yields the final one.
							String historyGraphNodeHashIdentifier = getLinkHistoryGraphNode(link,true);
							if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
								HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
								if (historyGraphNode != null) {							
									link.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
								}
							}
						}
					} else if (item instanceof Configuration) {				
						updateConfiguration((Configuration)item);
					} else if (item instanceof Baseline) {
						hasBaselines = true;	
						Baseline baseline = (Baseline)item;
						String historyGraphNodeHashIdentifier = baseline.getHistoryGraphNode();
						if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
							HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
							// Here the baseline's node hash is expected to be a pending node.
							baseline.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
						}							
					}
					IItemHandle handle = repositoryItemService().saveItemInTxn(item);
					currentStates.rememberState(handle);
				}
				
				if (hasBaselines) {
					RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)getMediator();
					final BaselineMediatorService bms = (BaselineMediatorService)mediator.serviceFor(ScmPackage.eINSTANCE.getBaseline());
					// The baseline service holds the mediator only from just before commit until
					// commit or rollback completes.
					mediator.addListener(new IRepositoryDataMediatorListener() {

						@Override
						public void writtenPendingChanges() throws TeamRepositoryException {
						}

						@Override
						public void transactionRolledBack() {
							bms.setMediator(null);
						}

						@Override
						public void transactionCommitted() {
							bms.setMediator(null);
						}

						@Override
						public void preTransactionCommit() throws TeamRepositoryException {
							bms.setMediator(mediator);
						}
						
					});
				}
				// invalidate the cached configurations modified in this context after the transaction
				RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();	
				// Null handles are skipped.
				for (IItemHandle modifiedHandle: getItemsModifiedInContext(configurationType).values()) {
					if (modifiedHandle != null) {
						rrdm.invalidateCachedItemAfterTxn((ConfigurationHandle)modifiedHandle);
					}
				}
				configurationProxies.clear();
				partialConfigs.clear();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.clear();
				ILinkService linkService = service(ILinkService.class);
				for (ILink toBeSaved:newLinksToBeSaved.values()) {
					linkService.saveAuditableLinkInTxn(toBeSaved);
				}
				if (!linksToBeRemoved.isEmpty()) {
					ILink[] toBeSaved = linksToBeRemoved.values().toArray(new ILink[linksToBeRemoved.size()]);
					linkService.deleteAuditableLinks((ILinkHandle[]) toBeSaved);
				}
				if (!configurationProxiesToSaveLater.isEmpty()) {
					EObjectWrapper wrapper = ScmDtoFactory.eINSTANCE.createEObjectWrapper();
					wrapper.setTarget(new ConfigurationsToSaveDescriptor(proxiesToSaveLater, configurationsToSaveLater));
					// Deferred proxies and their configurations are handed over in a wrapper, to
					// be saved after the outermost transaction ends.
					service(ITransactionService.class).executeTaskAfterCurrentOutermostTransaction("com.ibm.team.scm", "com.ibm.team.scm.cache.config.frozen.era", new EObject[] { wrapper });
				}
				// Historic entries are saved first, then deleted entries, then basis entries
				// rewritten with final hashes.
				for (Iterator<HistoricEntry> iterator = historicEntriesToSave.values().iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					getScmMediator().saveHistoricEntry(entry);
				}
				for (Iterator<HistoricEntry> iterator = deletedEntriesToSave.values().iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					getScmMediator().saveHistoricEntry(entry);
				}
				for (Iterator<HistoricEntry> iterator = historicBasisEntries.iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					String historyGraphNodeHashIdentifier = entry.getGraphNodeId();
					HistoryGraphNode historyGraphNode = null;
					if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
						historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
					}
					if (entry instanceof HistoricBasisEntry) {
						String basisNodeHash = ((HistoricBasisEntry)entry).getBasisHash();
						HistoryGraphNode basisNode = null;
						HistoryGraphNode node = newGraphNodes.get(historyGraphNodeHashIdentifier);
						if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(basisNodeHash)) {
							basisNode = newGraphNodes.get(basisNodeHash);
						}
						if (historyGraphNode != null || basisNode != null) {
							// Both the node hash and the basis hash are replaced by their final
							// values; a hash that is not pending is kept as is.
							entry = new HistoricBasisEntry((HistoricBasisEntry)entry, historyGraphNode == null ? historyGraphNodeHashIdentifier : historyGraphNode.getHashIdentifier(), basisNode == null ? basisNodeHash : basisNode.getHashIdentifier());
						} 
					} else {
						if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
							// A plain entry with a non-empty, non-full hash is expected to refer
							// to a pending node.
							entry = new HistoricEntry(entry, historyGraphNode.getHashIdentifier());
						}
					}
					getScmMediator().saveHistoricEntry(entry);
				}
			}
		}
	}

}
