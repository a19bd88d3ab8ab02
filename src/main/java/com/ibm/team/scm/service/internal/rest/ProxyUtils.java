/*
 * Builds a property result that compares the two sides of a change-history sync report, component
 * by component. createResult splits component ids into local-only, remote-only and shared sets,
 * fetches every component in a single call, and hands each set to an overloaded computeResults.
 * These overloads emit one entry per component, ordered by locale-collated name. Shared components
 * also carry their outgoing and incoming baselines and change sets, rendered through proxies tied
 * to one ConfigurationProxy per component. In each of those lists, baselines come before change
 * sets.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ProxyUtils {

	
	
	/**
	 * Returns components keyed by item id, casting each fetched item to IComponent. With no
	 * handles it returns an empty map and never calls fetchItems.
	 */
	private static Map<UUID, IComponent> getComponents(
			Collection<IComponentHandle> handles, ServiceHelperForScm serviceHelper)
					throws TeamRepositoryException {
		int size = handles.size();
		final Map<UUID, IComponent> result = new HashMap<UUID, IComponent>(size);
		if (size > 0) {
			IItem[] items = JazzProxy.fetchItems(serviceHelper, handles);
			for (IItem current : items) {
				IComponent component = (IComponent) current;
				result.put(component.getItemId(), component);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * If the list holds the same id twice, the handle that comes later in the list replaces the
	 * earlier one.
	 */
	private static Map<UUID, IComponentHandle> getHandlesMap(List<IComponentHandle> l) {
		Map<UUID, IComponentHandle> handlesById = new HashMap<UUID, IComponentHandle>(l.size());
		for (IComponentHandle componentHandle : l) {
			handlesById.put(componentHandle.getItemId(), componentHandle);
		}
		return handlesById;
	}
	
	/**
	 * The local side of the report is treated as the resource and the remote side as the other.
	 * This yields the three result keys for local-only, remote-only and shared components.
	 */
	public static PropertyResult createResult(JazzProxy contextProxy,
			IChangeHistorySyncReport compareReport,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper proxyPropertyHelper,
			ServiceHelperForScm serviceHelper)
	throws TeamRepositoryException {

		Map<UUID, IComponentHandle> localComponentHandles = getHandlesMap(compareReport.localComponents());
		Map<UUID, IComponentHandle> remoteComponentHandles = getHandlesMap(compareReport.remoteComponents());

		// For an id present on both sides, the remote handle overwrites the local one, so each
		// component is fetched only once.
		Map<UUID, IComponentHandle> allComponentHandles = new HashMap<UUID, IComponentHandle>(localComponentHandles);
		allComponentHandles.putAll(remoteComponentHandles);

		Set<UUID> localOnlyComponentKeys = new HashSet<UUID>(localComponentHandles.keySet());
		localOnlyComponentKeys.removeAll(remoteComponentHandles.keySet());

		Set<UUID> remoteOnlyComponentKeys = new HashSet<UUID>(remoteComponentHandles.keySet());
		remoteOnlyComponentKeys.removeAll(localComponentHandles.keySet());

		// Example: local {A,B} and remote {B,C} give local-only {A} and remote-only {C}, and
		// shared = {A,B} minus {A} = {B}.
		Set<UUID> sharedComponentsKeys = new HashSet<UUID>(localComponentHandles.keySet());
		sharedComponentsKeys.removeAll(localOnlyComponentKeys);

		// fetch all of the components in one shot:
		Map<UUID, IComponent> allComponents =
			getComponents(allComponentHandles.values(), serviceHelper);

		PropertyResult results = new PropertyResult();
		
		Object result = computeResults(allComponents,
							   localOnlyComponentKeys,
							   propertyRequest, proxyPropertyHelper, serviceHelper);
		results.put("componentsOnlyInResource", result);

		result = computeResults(allComponents, 
					    remoteOnlyComponentKeys,
					    propertyRequest, proxyPropertyHelper, serviceHelper);
		results.put("componentsOnlyInOther", result);
		
		result = computeResults(allComponents,
							   sharedComponentsKeys, compareReport,
							   contextProxy,
							   propertyRequest, proxyPropertyHelper, serviceHelper);
		results.put("componentsInCommonDiffReport", result);

		
		return results;
	}

	
	/**
	 * Groups ids by component name in a TreeMap ordered by a Collator for the client's locale, so
	 * iterating the keys gives names in that locale's sort order. Ids that share a name stay
	 * together in one list, in the set's iteration order. Every key must be present in
	 * allComponents, otherwise get returns null and getName throws a NullPointerException.
	 */
	private static Map<String, List<UUID>> computeSortedComponentNamesMap(Map<UUID, IComponent> allComponents,
			Set<UUID> componentKeys, ServiceHelperForScm serviceHelper) {
		final Collator collator = Collator.getInstance(serviceHelper.getClientLocale());
		// The TreeMap also uses this comparator to decide key equality, so names the collator
		// reports as equal share a single entry.
		Map<String, List<UUID>> componentName2Uuid = new TreeMap<String, List<UUID>>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return collator.compare(o1, o2);
			}
		});
		for (UUID uuid : componentKeys) {
			IComponent component = allComponents.get(uuid);
			String name = component.getName();
			if (!componentName2Uuid.containsKey(name)) {
				componentName2Uuid.put(name, new ArrayList<UUID>());
			}
			componentName2Uuid.get(name).add(uuid);
		}
		return componentName2Uuid;
	}


	/**
	 * Used for shared components: produces one entry per component in collated name order, each
	 * built by computeComponentEntryResults.
	 */
	private static List<PropertyResult> computeResults(Map<UUID, IComponent> allComponents,
			Set<UUID> sharedComponentsKeys, IChangeHistorySyncReport compareReport,
			JazzProxy contextProxy,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper proxyPropertyHelper, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {

		final int count = sharedComponentsKeys.size();
		Map<String, List<UUID>> componentName2Uuid = computeSortedComponentNamesMap(allComponents, sharedComponentsKeys, serviceHelper);
		List<String> sortedComponentNames = new ArrayList<String>(componentName2Uuid.keySet());
		List<PropertyResult> results =
			new ArrayList<PropertyResult>(count);
		
		for (String name : sortedComponentNames) {
			for (UUID uuid : componentName2Uuid.get(name)) {
				PropertyResult componentEntryResult = 
					computeComponentEntryResults(allComponents.get(uuid),
							compareReport, contextProxy,
							propertyRequest, proxyPropertyHelper, serviceHelper);
				results.add(componentEntryResult);
			}
		}
		return results;
	}

	/**
	 * Each entry holds "component" with the component's own properties. It holds "onlyInResource"
	 * with the report's outgoing baselines and change sets, and "onlyInOther" with the incoming
	 * ones.
	 */
	private static PropertyResult computeComponentEntryResults(IComponent comp,
			IChangeHistorySyncReport compareReport, JazzProxy contextProxy,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper propertyHelper, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		
		PropertyResult componentEntryResult = new PropertyResult();
		ComponentProxy componentProxy = ComponentProxy.create(comp, serviceHelper);
		PropertyResult componentResult = componentProxy.getProperties(propertyRequest, propertyHelper);
		componentEntryResult.put("component", componentResult);
		
		// A single ConfigurationProxy serves both lists, so outgoing and incoming items resolve
		// against the same configuration of this component.
		ConfigurationProxy cp =
			ConfigurationProxy.create(contextProxy, componentProxy, serviceHelper);

		List<PropertyResult> value;
		List<IBaselineHandle> outgoingBaselines = compareReport.outgoingBaselines(comp);
		List<IChangeSetHandle> outgoingChangeSets = compareReport.outgoingChangeSets(comp);
		value = computeResults(cp, outgoingBaselines, outgoingChangeSets, 
				propertyRequest, propertyHelper, serviceHelper);
		componentEntryResult.put("onlyInResource", value);
		
		List<IBaselineHandle> incomingBaselines = compareReport.incomingBaselines(comp);
		List<IChangeSetHandle> incomingChangeSets = compareReport.incomingChangeSets(comp);
		value = computeResults(cp, incomingBaselines, incomingChangeSets,
				propertyRequest, propertyHelper, serviceHelper);
		componentEntryResult.put("onlyInOther", value);

		
		return componentEntryResult;
	}

	/**
	 * Used for local-only and remote-only components: gives only each component's properties, in
	 * collated name order, without any baseline or change-set detail.
	 */
	private static List<PropertyResult> computeResults(Map<UUID, IComponent> allComponents,
			Set<UUID> componentKeys,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper proxyPropertyHelper, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		Map<String, List<UUID>> componentName2Uuid = computeSortedComponentNamesMap(allComponents, componentKeys, serviceHelper);
		List<String> sortedComponentNames = new ArrayList<String>(componentName2Uuid.keySet());
		List<PropertyResult> results =
			new ArrayList<PropertyResult>(componentKeys.size());
		for (String name : sortedComponentNames) {
			for (UUID uuid : componentName2Uuid.get(name)) {
				IComponent comp = allComponents.get(uuid);
				ComponentProxy componentProxy = ComponentProxy.create(comp, serviceHelper);
				PropertyResult componentResult = componentProxy.getProperties(propertyRequest, proxyPropertyHelper);
				results.add(componentResult);
			}
		}
		return results;
	}

	/**
	 * Empty lists are skipped, so no fetch is made for them. The result has the baselines first,
	 * then the change sets.
	 */
	private static List<PropertyResult> computeResults(ConfigurationProxy cp,
			List<IBaselineHandle> baselines,
			List<IChangeSetHandle> changeSets,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper propertyHelper, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		
		List<PropertyResult> results = new ArrayList<PropertyResult>();

		if (baselines.size() > 0) {
			// The array's runtime type is BaselineHandle[], so every element must be a
			// BaselineHandle or toArray throws an ArrayStoreException. The same rule holds for
			// ChangeSetHandle below.
			IBaselineHandle[] baselineHandleArray =
				baselines.toArray(new BaselineHandle[baselines.size()]);
			results.addAll(computeResults(cp, propertyRequest,
					propertyHelper, serviceHelper, baselineHandleArray));
		}

		if (changeSets.size() > 0) {
			IChangeSetHandle[] changeSetHandleArray =
				changeSets.toArray(new ChangeSetHandle[changeSets.size()]);
			results.addAll(computeResults(cp, propertyRequest,
					propertyHelper, serviceHelper, changeSetHandleArray));
		}
		
		return results;
	}

	/**
	 * Fetches all baselines in one call and wraps each one with the configuration's snapshot
	 * proxy. The results follow the order in which fetchItems returns the items.
	 */
	private static List<PropertyResult> computeResults(ConfigurationProxy cp,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper propertyHelper,
			ServiceHelperForScm serviceHelper, IBaselineHandle[] baselineHandleArray) throws TeamRepositoryException {
		SnapshotProxy snapshotProxy = cp.getSnapshotProxy();
		List<PropertyResult> results =
			new ArrayList<PropertyResult>(baselineHandleArray.length);
		for (IItem original :
			JazzProxy.fetchItems(serviceHelper, baselineHandleArray)) {
			
			IBaseline baseline = (IBaseline) original;
			BaselineProxy baselineProxy =
				BaselineProxy.create(snapshotProxy, baseline, serviceHelper);
			PropertyResult diffResult =
				baselineProxy.getProperties(propertyRequest, propertyHelper);
			results.add(diffResult);
		}
		return results;
	}

	/**
	 * Fetches all change sets in one call and then pairs them by index with their DTOs.
	 */
	private static List<PropertyResult> computeResults(ConfigurationProxy cp,
			PropertyRequest propertyRequest, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper,
			ServiceHelperForScm serviceHelper, IChangeSetHandle... changeSetHandleArray) throws TeamRepositoryException {
		List<PropertyResult> results =
			new ArrayList<PropertyResult>(changeSetHandleArray.length);
		IItem[] original = JazzProxy.fetchItems(serviceHelper, changeSetHandleArray);
		IChangeSet[] changeSets = new IChangeSet[changeSetHandleArray.length];
		// The cast is positional: it relies on fetchItems returning one item per handle, in handle
		// order.
		for (int i = 0 ; i < changeSetHandleArray.length ; i++) {
			changeSets[i] = (IChangeSet) original[i];
		}
		List<ChangeSetPlusDTO> changeSetInfo = RestServiceUtil
				.getChangeSetPlusDTOs(changeSets, null, false, serviceHelper);
		// changeSetInfo is read by the same index, so getChangeSetPlusDTOs must return one DTO per
		// change set, in input order.
		for (int i = 0 ; i < changeSetHandleArray.length ; i++) {
			IChangeSet changeSet = changeSets[i];
			ChangeSetPlusDTO plusDTO = changeSetInfo.get(i);
			ChangeSetProxy changeSetProxy =
				ChangeSetProxy.create(changeSet, plusDTO, cp, serviceHelper);
			PropertyResult diffResult =
				changeSetProxy.getProperties(propertyRequest, proxyPropertyHelper);
			results.add(diffResult);
		}
		return results;
	}

	
}
