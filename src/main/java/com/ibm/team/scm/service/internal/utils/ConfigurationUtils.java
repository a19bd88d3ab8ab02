/*
 * Answers configuration queries for the SCM service by turning a configuration into item state
 * selections and deriving update reports, child lists, ancestor paths and display names from them.
 * compareChangeHistoryConfigurations and createUpdateReport fill an UpdateReport with
 * ItemUpdateReports, skipping those UpdateReportUtil deems redundant. basicLocateAncestors walks
 * parent links in a selection table, and getPathname, getPathOrNull, itemNameTag, logUnknownPath
 * and locateAncestorsByName build on it. getConfigurationHandle resolves a provider to a
 * ConfigurationHandle, checking read access in its change history, baseline and workspace
 * branches. Every method is static, and all repository access goes through the
 * ScmTransactionContext passed in.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ConfigurationUtils {

	/**
	 * This method should only be used to compute the updates to bring a workspace
	 * that is in sync with configOld into sync with configNew.
	 * 
	 */
	public static void compareChangeHistoryConfigurations(IComponentHandle component, String oldHash, String newHash,
			UpdateReport updateReport, ScmTransactionContext rtc) throws TeamRepositoryException {

		// Both hashes are resolved to configurations through HistoryGraphUtil with the same flags,
		// and the comparison itself is left to the handle-based overload below.
		ConfigurationHandle oldConfig = HistoryGraphUtil.buildConfiguration(true, oldHash, true, rtc);
		ConfigurationHandle newConfig = HistoryGraphUtil.buildConfiguration(true, newHash, true, rtc);

		compareChangeHistoryConfigurations(component, oldConfig, newConfig, updateReport, rtc);
	}

	/**
	 * This method should only be used to compute the updates to bring a workspace
	 * that is in sync with configOld into sync with configNew.
	 * 
	 */
	public static void compareChangeHistoryConfigurations(IComponentHandle component, ConfigurationHandle oldConfig,
			ConfigurationHandle newConfig, UpdateReport updateReport, ScmTransactionContext rtc) throws TeamRepositoryException {

		// The walk below is a sorted merge. It assumes both arrays are in ascending order of
		// stateSelectionItemIdComparator, so an item id present on one side only is always the
		// smaller of the two heads. Example with ids A < B < C, old [A, C] and new [B, C]: A < B
		// gives a drop report for A, C > B gives a select report for B, and C == C compares the
		// two states of C.
		StateSelection[] oldSelections = fetchOrderedSelections(oldConfig, rtc);
		StateSelection[] newSelections = fetchOrderedSelections(newConfig, rtc);

		int oldIndex = 0;
		int newIndex = 0;

		// New reports are appended to the list the UpdateReport exposes, after any entries it
		// already holds; nothing is cleared first.
		List itemUpdateReports = updateReport.getUpdates();
		while (oldIndex < oldSelections.length && newIndex < newSelections.length) {
			StateSelection oldSel = oldSelections[oldIndex];
			StateSelection newSel = newSelections[newIndex];

			int diff = stateSelectionItemIdComparator.compare(oldSel, newSel);

			// A negative result means the old head's item id sorts before every remaining new id,
			// so the item has left the configuration. The report carries the old state as previous
			// and null as the new current state.
			if (diff < 0) {
				// oldSel is not in the new configuration, so add an ItemUpdateReport to drop the
				// latest selection
				ItemUpdateReport itemUpdateReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
				itemUpdateReport.setComponent(component);
				itemUpdateReport.setItem(oldSel.getItem());
				itemUpdateReport.setNewCurrentStateId(null);
				itemUpdateReport.setPreviousStateId(oldSel.getState());

				if (!UpdateReportUtil.itemUpdateReportRedundant(itemUpdateReport))
					itemUpdateReports.add(itemUpdateReport);

				oldIndex++;
				continue;

			} else if (diff == 0) {
				// Same item on both sides. The reference test is a shortcut, and the equals test
				// then catches distinct UUID objects with the same value. Only a real change of
				// state produces a report with both states, including a change to or from null;
				// two null states produce none.
				if (oldSel.getState() != newSel.getState()) {
					if ((oldSel.getState() != null && oldSel.getState().equals(newSel.getState())) || (newSel.getState() != null && newSel.getState().equals(oldSel.getState()))) {
						// both selections refer to the same state
					} else {
						ItemUpdateReport itemUpdateReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
						itemUpdateReport.setComponent(component);
						itemUpdateReport.setItem(oldSel.getItem());
						itemUpdateReport.setNewCurrentStateId(newSel.getState());
						itemUpdateReport.setPreviousStateId(oldSel.getState());

						if (!UpdateReportUtil.itemUpdateReportRedundant(itemUpdateReport))
							itemUpdateReports.add(itemUpdateReport);
					}
				}

				oldIndex++;
				newIndex++;
			} else {// diff > 0
					// newSel is not in the old configuration, so add an ItemUpdateReport to select the new one

				ItemUpdateReport itemUpdateReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
				itemUpdateReport.setComponent(component);
				itemUpdateReport.setItem(newSel.getItem());
				itemUpdateReport.setNewCurrentStateId(newSel.getState());
				itemUpdateReport.setPreviousStateId(null);

				if (!UpdateReportUtil.itemUpdateReportRedundant(itemUpdateReport))
					itemUpdateReports.add(itemUpdateReport);

				newIndex++;
			}
		}

		// When the main loop ends, one array is exhausted, so at most one of these two tail loops
		// does any work. Leftovers on the old side become drops, and leftovers on the new side
		// become fresh selections.
		if (oldIndex < oldSelections.length) {
			// remaining oldSelections are not in new configuration
			while (oldIndex < oldSelections.length) {
				StateSelection oldSel = oldSelections[oldIndex++];
				ItemUpdateReport itemUpdateReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
				itemUpdateReport.setComponent(component);
				itemUpdateReport.setItem(oldSel.getItem());
				itemUpdateReport.setNewCurrentStateId(null);
				itemUpdateReport.setPreviousStateId(oldSel.getState());

				if (!UpdateReportUtil.itemUpdateReportRedundant(itemUpdateReport))
					itemUpdateReports.add(itemUpdateReport);
			}
		} else if (newIndex < newSelections.length) {
			// remaining newSelections are not in old configuration
			while (newIndex < newSelections.length) {
				StateSelection newSel = newSelections[newIndex++];
				ItemUpdateReport itemUpdateReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
				itemUpdateReport.setComponent(component);
				itemUpdateReport.setItem(newSel.getItem());
				itemUpdateReport.setNewCurrentStateId(newSel.getState());
				itemUpdateReport.setPreviousStateId(null);

				if (!UpdateReportUtil.itemUpdateReportRedundant(itemUpdateReport))
					itemUpdateReports.add(itemUpdateReport);
			}
		}
	}

	/**
	 * @return the latest selections of the given configuration as an array.
	 */
	private static StateSelection[] fetchOrderedSelections(ConfigurationHandle handle, ScmTransactionContext txn) throws TeamRepositoryException {
		// The array keeps the iteration order of the set returned by fetchLatestSelections, and no
		// sort happens here. The merge in compareChangeHistoryConfigurations relies on that order
		// matching stateSelectionItemIdComparator.
		Set selectionSet = txn.fetchLatestSelections(handle);
		StateSelection[] selectionArray = new StateSelection[selectionSet.size()];
		selectionSet.toArray(selectionArray);
		return selectionArray;
	}

	/**
	 * @param selectionTable
	 * @param itemHandle
	 * @return a (possibly empty) collection of handles representing the children
	 *         of the specified itemHandle.
	 */
	public static Collection computeChildrenFromConfiguration(Map selectionTable, IVersionableHandle itemHandle) {
		// Scans every selection in the table, values only, and keeps the items whose recorded
		// parent id equals the given handle's item id. Cost grows with the size of the whole
		// table, not the number of children. Selections with a null parent never match, and an
		// empty table yields an empty list.
		List result = new ArrayList();
		Iterator it = selectionTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			StateSelection sel = (StateSelection) entry.getValue();
			VersionableHandle childHandle = (VersionableHandle) sel.getItem();
			UUID parentId = sel.getParent();
			if (parentId != null && itemHandle.getItemId().equals(parentId)) {
				result.add(childHandle);
			}
		}
		return result;
	}

	/**
	 * @return the (unique) handle for the child with the specified name, or null
	 *         if not found.
	 */
	public static IVersionableHandle getChildByName(ScmTransactionContext rtc, ConfigurationHandle configuration, IFolderHandle parentFolder, String name)
			throws TeamRepositoryException {
		// Returns the first selection, in the collection's order, whose name equals the given
		// name. It comes back as a fresh handle carrying that selection's state id and checked by
		// CompatibilityUtil.checkItems. The result is null when no child matches, including when
		// the folder has no children.
		Collection<StateSelection> selections = internalRetrieveChildStateSelectionsFromConfig(configuration, Collections.singletonList(parentFolder), rtc);
		Iterator iterator = selections.iterator();
		while (iterator.hasNext()) {
			StateSelection selection = (StateSelection) iterator.next();
			if (selection.getName().equals(name)) {
				VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
				h.setStateId(selection.getState());
				CompatibilityUtil.checkItems(h);
				return h;
			}
		}
		return null;
	}

	/*
	 * Retrieves the child selections of all given parents in one call. A null
	 * handle stands for the root and adds the root's children.
	 */
	public static Collection<StateSelection> internalRetrieveChildStateSelectionsFromConfig(ConfigurationHandle configHandle,
			Collection<? extends IVersionableHandle> versionableHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
		Collection<StateSelection> rootSelections = null;
		// Sized to size / 0.75 so the set, holding one id per handle, need not grow under the
		// default load factor; for example 6 handles give an initial capacity of 8. Handles that
		// share an item id are kept once, and the first one wins.
		Set<UUID> includedItems = new HashSet<UUID>((int) (versionableHandles.size() / 0.75));
		List<IVersionableHandle> parents = new ArrayList<IVersionableHandle>(versionableHandles.size());
		for (IVersionableHandle h : versionableHandles) {
			if (h == null) {
				// However many null entries there are, they trigger only one root lookup, made
				// with an empty parent list.
				if (rootSelections == null) {
					rootSelections = rtc.retrieveStateSelections(configHandle, Collections.EMPTY_LIST, null, 1).values();
				}
				continue;
			}
			if (includedItems.add(h.getItemId())) {
				parents.add(h);
			}
		}
		// All non-null parents are fetched together in one call. Root children, if requested, come
		// first in the result, followed by the children of the other parents in the order of the
		// returned map's values.
		Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(configHandle, parents, null, 4);

		List<StateSelection> result = new ArrayList<StateSelection>(selections.size() + (rootSelections == null ? 0 : rootSelections.size()));
		if (rootSelections != null) {
			result.addAll(rootSelections);
		}
		result.addAll(selections.values());
		return result;
	}

	/**
	 * @param partialState
	 * @param selectionTable
	 * @param rtc
	 *            the transaction context to retrieve the full items from
	 * @return the partialState, now guaranteed to be complete
	 */
	public static IVersionable convertItemToFullState(IVersionable partialState, Map selectionTable, ScmTransactionContext rtc) throws TeamRepositoryException {
		// All three arguments are required. A partial state also needs an entry in selectionTable
		// under its item id, because that entry's state id selects which complete state is
		// fetched.
		if (partialState == null || rtc == null || selectionTable == null)
			throw new IllegalArgumentException();
		// A state that is already complete is returned as the same instance, and nothing is
		// fetched.
		if (partialState.isComplete())
			return partialState;
		IVersionableHandle baseState = partialState;
		StateSelection ss = (StateSelection) selectionTable.get(partialState.getItemId());
		Versionable fullBaseState = (Versionable) rtc.scmItemService().fetchStateTrusted(
				(VersionableHandle) baseState.getItemType().createItemHandle(baseState.getItemId(), ss.getState()), IScmItemService.COMPLETE);

		// Both objects are copied, so neither the caller's partial state nor the fetched state is
		// modified. Each feature that is persistent for the full state's class and set on the
		// partial copy overwrites the same feature on the full copy, so partial values win and the
		// fetched state fills only the gaps. The merged copy is returned, not partialState.
		EObject fullBaseStateEObject = EcoreUtil.copy((EObject) fullBaseState);
		EObject partialStateEObject = EcoreUtil.copy((EObject) partialState);

		for (Iterator iter = partialStateEObject.eClass().getEAllStructuralFeatures().iterator(); iter.hasNext();) {
			EStructuralFeature feature = (EStructuralFeature) iter.next();
			if (ItemUtil.isPersistent(fullBaseStateEObject.eClass(), feature) && partialStateEObject.eIsSet(feature)) {
				fullBaseStateEObject.eSet(feature, partialStateEObject.eGet(feature));
			}
		}
		return (Versionable) fullBaseStateEObject;
	}

	/**
	 * @return an update report describing the changes necessary to make the
	 *         specified configuration the current configuration.
	 */
	public static UpdateReport createUpdateReport(ConfigurationHandle config, IComponentHandle component, boolean dropSelections, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();

		// With dropSelections false, each latest selection becomes a report that selects its state
		// from nothing; with true, each becomes a report that drops its state. Redundant reports
		// are skipped, and a copy of each kept report is added to the result.
		Collection selections = rtc.fetchLatestSelections(config);
		for (Iterator iter = selections.iterator(); iter.hasNext();) {
			StateSelection ss = (StateSelection) iter.next();

			ItemUpdateReport report = selectionToItemUpdate(component, ss, dropSelections);

			if (!UpdateReportUtil.itemUpdateReportRedundant(report))
				updateReport.getUpdates().add(EcoreUtil.copy((EObject) report));
		}

		return updateReport;
	}

	/**
	 * @param selection
	 *            the selection to convert
	 * @param dropSelection
	 *            whether the item is to be dropped
	 * @return an item update report describing the specified stateSelection.
	 */
	private static ItemUpdateReport selectionToItemUpdate(IComponentHandle component, StateSelection selection, boolean dropSelection) {
		ItemUpdateReport itemReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
		itemReport.setComponent(component);
		// The item is stored as a new handle built by SCMItemUtil.newVersionableHandle from the
		// selection's item, not as the selection's own object.
		itemReport.setItem(SCMItemUtil.newVersionableHandle((VersionableHandle) selection.getItem(), false));
		if (dropSelection) {
			itemReport.setNewCurrentStateId(null);
			itemReport.setPreviousStateId(selection.getState());
		} else {
			itemReport.setNewCurrentStateId(selection.getState());
			itemReport.setPreviousStateId(null);
		}
		return itemReport;
	}

	public static final AncestorReport[] basicLocateAncestors(ConfigurationHandle configHandle, IVersionableHandle[] versionableItemHandles,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		// The loop below resolves every item and every ancestor from this single table. Any id
		// missing from it, whether an item or an ancestor, raises an exception.
		Map selectionTable = rtc.retrieveStateSelections(configHandle, Arrays.asList(versionableItemHandles), null, 34);
		AncestorReport[] result = new AncestorReport[versionableItemHandles.length];
		for (int i = 0; i < versionableItemHandles.length; i++) {
			List reversePath = new ArrayList();
			IVersionableHandle h = versionableItemHandles[i];
			UUID itemId = h.getItemId();
			List<IVersionableHandle> toCheck = new ArrayList<IVersionableHandle>();
			// Walks from the item up its parent links, recording each level as a name and a handle
			// carrying the selected state, until a selection with no parent ends the chain.
			// Example: file f in folder d under root r gives reversePath [f, d, r], which is
			// reversed to [r, d, f] so the report reads from the root down.
			do {
				StateSelection sel = (StateSelection) selectionTable.get(itemId);
				if (sel == null) {
					// The message uses the path of the requested handle h, even when the missing
					// selection belongs to one of its ancestors. getPathOrNull resolves that path
					// by calling back into this method, and a null from it selects the generic
					// message. The handle is attached as the exception's data.
					String pathOrNull = getPathOrNull(configHandle, h, rtc);
					String message = pathOrNull == null ? Messages.getString("ConfigurationUtils.3") : NLS.bind(Messages.getString("ConfigurationUtils.0"), pathOrNull, new Object[0]); ////$NON-NLS-1$ //$NON-NLS-2$
					TeamRepositoryException tre = new TeamRepositoryException(message);
					tre.setData(h);
					throw tre;
				}

				toCheck.add(sel.getItem());
				ItemType itemType = (ItemType) sel.getItem().getItemType();
				UUID stateId = sel.getState();
				// A null state means the item has a selection but no state in this configuration.
				// The collected path is then discarded, so the item's report is empty rather than
				// partial.
				if (stateId == null) {
					// Item not in config
					reversePath.clear();
					itemId = null;
					break;
				}
				IVersionableHandle stateHandle = SCMItemUtil.createVersionableHandle(itemType, itemId, stateId);
				String name = sel.getName();
				NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
				p.setName(name);
				p.setItem(stateHandle);
				reversePath.add(p);

				UUID parentId = sel.getParent();
				itemId = parentId;
			} while (itemId != null);

			AncestorReport report = ScmDtoFactory.eINSTANCE.createAncestorReport();
			Collections.reverse(reversePath);
			report.getPairs().addAll(reversePath);
			result[i] = report;
			// Every item visited along the chain goes to CompatibilityUtil.checkItems once its
			// report is stored, including one that ended the walk with a null state.
			CompatibilityUtil.checkItems(toCheck.toArray(new IVersionableHandle[toCheck.size()]));
		}
		return result;
	}

	/**
	 * @param configHandle
	 *            the configuration of interest
	 * @param versionable
	 *            the versionable for which the pathname is determined
	 * @return an array of Strings representing the pathname for the given
	 *         versionable
	 * @throws TeamRepositoryException
	 *             if the item cannot be found in the configuration or on I/O
	 *             errors
	 */
	public static String[] getPathname(ConfigurationHandle configHandle, VersionableHandle versionable, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		// For a single handle the result array holds exactly one report, whose pairs run from the
		// root to the item.
		AncestorReport[] pathnames = basicLocateAncestors(configHandle, new VersionableHandle[] { versionable }, rtc);
		if (pathnames == null || pathnames.length == 0)
			throw new TeamRepositoryException(NLS.bind(Messages.getString("ConfigurationUtils.1"), versionable.getItemId().getUuidValue(), new Object[0])); ////$NON-NLS-1$

		List<INameItemPair> pathnamePairs = pathnames[0].getNameItemPairs();
		// may contain nulls

		List<String> resultList = new ArrayList<String>(pathnamePairs.size());
		// Pairs with a null name are dropped, so the result holds only named segments. An item
		// with no state in the configuration yields an empty array rather than an exception.
		for (INameItemPair pair : pathnamePairs) {
			if (pair.getName() != null)
				resultList.add(pair.getName());
		}
		String[] result = new String[resultList.size()];
		return resultList.toArray(result);
	}

	private static String itemNameTag(ConfigurationHandle configHandle, IVersionableHandle versionable, boolean withQuotes, ScmTransactionContext rtc) {
		String result = "";//$NON-NLS-1$
		try {
			String[] pnames = getPathname(configHandle, (VersionableHandle) versionable, rtc);
			if (pnames.length != 0) {
				if (withQuotes) {
					result += "\"";//$NON-NLS-1$
				}
				result = createPathString(result, pnames);
				if (withQuotes) {
					result += "\"";//$NON-NLS-1$
				}
				return result;
			}
			if (versionable.getStateId() != null) {
				IVersionable v = rtc.scmItemService().fetchStateTrusted(versionable, IScmItemService.COMPLETE);
				return result + v.getName() + " ";//$NON-NLS-1$
			}
		} catch (Exception e) {
			// fall back to the item id
		}
		return result + versionable.getItemId();
	}

	private static String createPathString(String result, String[] pnames) {
		// Starts from result and puts a slash before each name. Prefix "" with names [src, a.txt]
		// gives /src/a.txt, and an empty array returns the prefix unchanged.
		StringBuilder sb = new StringBuilder(result);
		for (String pname : pnames) {
			sb.append("/"); //$NON-NLS-1$
			sb.append(pname);
		}
		return sb.toString();
	}

	public static ConfigurationHandle getConfigurationHandle(ScmTransactionContext rtc, ServiceConfigurationProvider provider) throws TeamRepositoryException {

		// Sources are tried in a fixed order: an explicit configuration, a change history, a graph
		// node hash, a baseline, and last a workspace and component pair. The first one present
		// decides the result, and the rest are ignored.
		ConfigurationProvider configProvider = (ConfigurationProvider) provider;

		ConfigurationHandle configHandle = configProvider.getConfiguration();
		if (configHandle != null)
			return configHandle;

		ChangeHistoryHandle changeHistory = configProvider.getChangeHistory();
		if (changeHistory != null) {
			// Read access is checked against the change set of the history graph node before its
			// configuration is built from the node's hash.
			HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(changeHistory.getItemId());
			// Check for read access on history graph node.
			ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(new IChangeSetHandle[] { hgn.getChangeSetHandle() });
			return HistoryGraphUtil.buildConfiguration(false, hgn.getHashIdentifier(), false, rtc);
		}

		String hgnHash = configProvider.getGraphNodeId();
		if (hgnHash != null) {
			return HistoryGraphUtil.buildConfiguration(false, hgnHash, false, rtc);
		}

		IBaselineHandle baseline = configProvider.getBaseline();
		if (baseline != null) {
			// checkReadAccess returns the Baseline itself. Its history graph node serves as the
			// cache key and, on a cache miss, as the source the configuration is built from.
			Baseline b = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baseline);
			// Look in the cache to see if there is an existing config handle for the HGN.
			ConfigurationHandle cachedConfig = rtc.getConfigForHistoryGraphNode(b.getHistoryGraphNode());
			if (cachedConfig != null) {
				return cachedConfig;
			}
			ConfigurationHandle c = HistoryGraphUtil.buildConfiguration(b.getHistoryGraphNode(), true, rtc);
			// If read-only, schedule caching of the frozen config after the
			// outermost transaction.
			if (rtc.isReadOnly()) {
				EObjectWrapper w = ScmDtoFactory.eINSTANCE.createEObjectWrapper();
				w.setTarget(new Object[] { b.getHistoryGraphNode(), true });
				rtc.service(ITransactionService.class).executeTaskAfterCurrentOutermostTransaction("com.ibm.team.scm", "com.ibm.team.scm.build.cache.config.frozen.era", //$NON-NLS-1$ //$NON-NLS-2$
						new EObject[] { (EObject) w });
			}
			return c;
		}

		WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
		// Reaching this point with no pair means the provider set none of the five sources; the
		// error is logged before the IllegalStateException is thrown.
		if (workspaceComponentPair == null) {
			IllegalStateException ise = new IllegalStateException("Should not be reachable : invalid historyProvider"); //$NON-NLS-1$
			rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
		IComponentHandle comp = workspaceComponentPair.getComponent();
		// Access to the workspace and component is checked before the component entry is looked
		// up. When the workspace has no entry for the component,
		// ComponentUtils.throwNotInWorkspaceException is called with it.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(ws, comp);
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
		if (entry == null) {
			ComponentUtils.throwNotInWorkspaceException(comp, rtc);
		}
		return rtc.getConfigForComponentEntry(entry);

	}

	public static IContextHandle getContextHandle(ServiceConfigurationProvider provider) {

		// Only a baseline, or the workspace of a workspace and component pair, counts as a
		// context, with the baseline taking precedence. A provider set only with a configuration,
		// change history or graph node hash yields null.
		ConfigurationProvider configProvider = (ConfigurationProvider) provider;

		IBaselineHandle baseline = configProvider.getBaseline();
		if (baseline != null)
			return baseline;

		WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
		if (workspaceComponentPair != null) {
			return workspaceComponentPair.getWorkspace();
		}

		return null;
	}

	public static String getPathOrNull(ConfigurationHandle configHandle, IVersionableHandle item, ScmTransactionContext rtc) {

		// Unlike itemNameTag, this never falls back. A failed lookup and a path with no named
		// segment both give null; otherwise the result is the slash path, such as /src/a.txt.
		String result = "";//$NON-NLS-1$
		String[] pnames;
		try {
			pnames = getPathname(configHandle, (VersionableHandle) item, rtc);
		} catch (TeamRepositoryException e) {
			return null;
		}

		if (pnames.length != 0) {
			result = createPathString(result, pnames);
		} else {
			// not resolvable - return null
			return null;
		}

		return result;
	}

	public static void logUnknownPath(TeamRepositoryException tre, ConfigurationHandle config, IVersionableHandle iVersionableHandle, ScmTransactionContext rtc) {
		// Logs at info level with the quoted label from itemNameTag, the configuration's UUID and
		// the exception attached. A failure to build the label falls back to the item id and does
		// not stop the logging.
		rtc.getLog().info(
				NLS.bind(
						Messages.getString("ScmServiceInternal.30"), //$NON-NLS-1$
						new Object[] { itemNameTag(config, iVersionableHandle, true, rtc), config.getItemId().getUuidValue() }, new Object[0]), tre);
	}

	/**
	 * Orders selections by the item id of their item, so two selections of the same item compare
	 * equal whatever their states; the ordering itself comes from ItemUtil.AbstractIdComparator.
	 */
	private static final class StateSelectionItemIdComparator extends ItemUtil.AbstractIdComparator {

		@Override
		protected UUID getId(Object o) {
			StateSelection ss = (StateSelection) o;
			return ss.getItem().getItemId();
		}
	}

	/**
	 * Single shared instance, used as the merge order in compareChangeHistoryConfigurations.
	 */
	final static public Comparator<StateSelection> stateSelectionItemIdComparator = new StateSelectionItemIdComparator();

	/**
	 * @param configHandle
	 * @param exactName
	 * @param rtc
	 * @return 0 or more ancestor reports that have an item whose name matches
	 *         the exactName and a path to that item
	 */
	public static IAncestorReport[] locateAncestorsByName(ConfigurationHandle configHandle, final String exactName, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// An empty name lookup returns an empty array at once, without calling
		// basicLocateAncestors.
		List<StateSelection> selections = rtc.retrieveStateSelectionsByVersionableName(configHandle, exactName);
		if (selections.isEmpty()) {
			return new IAncestorReport[0];
		}

		// Skip selections whose items are not in the config.
		List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(selections.size());
		for (StateSelection ss : selections) {
			UUID state = ss.getState();
			if (state != null) {
				IVersionableHandle item = ss.getItem();
				// Each kept match becomes a handle carrying its selected state id, built through
				// the item's own type.
				toFetch.add((IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), state));
			}
		}

		// basicLocateAncestors throws if any match or ancestor lacks a selection, which aborts the
		// whole lookup. Reports that come back empty, where the walk met a null state, are
		// filtered out below, so the result may be shorter than the number of matches.
		AncestorReport[] ancestorReports = ConfigurationUtils.basicLocateAncestors(configHandle, toFetch.toArray(new IVersionableHandle[toFetch.size()]), rtc);
		List<AncestorReport> result = new ArrayList<AncestorReport>(ancestorReports.length);
		for (AncestorReport r : ancestorReports) {
			if (!r.getNameItemPairs().isEmpty()) {
				result.add(r);
			}
		}
		return result.toArray(new AncestorReport[result.size()]);
	}

}
