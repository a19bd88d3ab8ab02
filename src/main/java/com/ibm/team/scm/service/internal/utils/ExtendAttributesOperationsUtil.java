/*
 * Reads and replaces the typed custom attributes on versionables, streams, baselines, baseline
 * sets and components within one ScmTransactionContext. Reads merge an item's string, integer,
 * boolean and timestamp extension maps into one name-to-value map, optionally wrapped in a DTO
 * with the state id. Each public setter builds the full desired attribute map, looks up the
 * attribute definitions for the artifact's category, and then calls the private
 * setCustomAttributes. That method splits the map by value type, rewrites the item's four
 * extension maps, and then calls ensureCanSetCustomAttributes. The check rejects the change if any
 * added, altered or removed attribute is not defined by every owning process area.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

public class ExtendAttributesOperationsUtil {
	
	/**
	 * Prefix marking a defined attribute name as a test entry: whatever follows the prefix is
	 * treated as a name prefix that exempts matching keys from the definition check.
	 */
	private static final String JUINT_ATTR = "Special_Attribute_For_JUnit_Test_StartsWith";	
	
	
	/**
	 * Flattens all four typed extension maps into one map; a null or empty source map is skipped,
	 * and a null attribute yields an empty map. If one name appears in several typed maps, the
	 * later type wins (timestamp over boolean over integer over string).
	 */
	private static Map<String, Object> fetchExtendedAttributes(
			ICustomAttribute ca) {
		Map<String, Object> allAttributes = new HashMap<String, Object>();
		if (ca == null) {
			return allAttributes;
		}
		Map<String, String> mapMed = ca.getMediumStringExtensions();
		if (mapMed != null && !mapMed.isEmpty()) {
			for (Map.Entry<String, String> entry : mapMed.entrySet()) {
				allAttributes.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, Integer> mapInt = ca.getIntExtensions();
		if (mapInt != null && !mapInt.isEmpty()) {
			for (Map.Entry<String, Integer> entry : mapInt.entrySet()) {
				allAttributes.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, Boolean> mapBool = ca.getBooleanExtensions();
		if (mapBool != null && !mapBool.isEmpty()) {
			for (Map.Entry<String, Boolean> entry : mapBool.entrySet()) {
				allAttributes.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, Timestamp> mapTime = ca.getTimestampExtensions();
		if (mapTime != null && !mapTime.isEmpty()) {
			for (Map.Entry<String, Timestamp> entry : mapTime.entrySet()) {
				allAttributes.put(entry.getKey(), entry.getValue());
			}
		}
		return allAttributes;
	}
	
	private static CustomAttributeList fetchExtendedAttributesAsDTO(
			ICustomAttribute ca) {
		// The DTO is created before the null check, so a missing attribute still produces an empty
		// list rather than null, just without a state id.
		CustomAttributeList  extAttributeList =ScmDto2Factory.eINSTANCE.createCustomAttributeList();
		if (ca == null) {
			return extAttributeList;
		}
		Map<String, Object> attributes = fetchExtendedAttributes(ca);
		extAttributeList.setStateID(ca.getStateId());
		extAttributeList.setCustomAttributes(attributes);
		return extAttributeList;
	}
	/**
	 * Returns one DTO per handle in input order, so index i of the result matches handles[i];
	 * handles without a stored custom attribute get an empty DTO. An empty handles array yields a
	 * zero-length array.
	 */
	public static ICustomAttributeList[] getExtendedAttributes(
			IVersionableHandle[] handles, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		List<ICustomAttributeList> listofManyVersionAttrs = new  ArrayList<ICustomAttributeList>();
		for (IVersionableHandle handle : handles) {
			ICustomAttribute ca = rtc.getCustomAttribute((VersionableHandle) handle);
			listofManyVersionAttrs.add(fetchExtendedAttributesAsDTO(ca));
		}
		if (!listofManyVersionAttrs.isEmpty()) {
			return listofManyVersionAttrs
					.toArray(new ICustomAttributeList[listofManyVersionAttrs
							.size()]);
		}
		return new ICustomAttributeList[0];
	}

	/**
	 * Single-handle form that returns the plain merged map without a state id; a handle with no
	 * stored attribute gives an empty map.
	 */
	public static Map<String, Object> getExtendedAttributes(
			IVersionableHandle handle, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		ICustomAttribute ca = rtc.getCustomAttribute((VersionableHandle) handle);
		return fetchExtendedAttributes(ca);
	}

	/**
	 * Wraps one definition in a list so items that are not versionables (streams, baselines,
	 * baseline sets, components) go through the same type split and definition check.
	 */
	private static void setCustomAttributes
	(ExtendedAttributeDefinition attrDefinitions, Item item,
			Map<String, Object> newAttributes, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		List<ExtendedAttributeDefinition> defs = new ArrayList<ExtendedAttributeDefinition>();
		defs.add(attrDefinitions);
		setCustomAttributes(defs, item, newAttributes, rtc);
	}
	/**
	 * For versionables, gets or creates the stored custom attribute and edits its working copy,
	 * which is then passed on as the Item to rewrite.
	 */
	private static void setCustomAttributes(
			List<ExtendedAttributeDefinition>  attrDefinitions,
			IVersionableHandle vHandle, Map<String, Object> newAttributes,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		CustomAttribute ca = getCustomAttributeWorkingCopy(vHandle, rtc);
		setCustomAttributes(attrDefinitions, ca, newAttributes, rtc);
	}

	/**
	 * newAttributes is the complete desired set, not a delta: each typed extension map on the item
	 * is cleared and refilled only with the entries of its type, so names absent from
	 * newAttributes are removed.
	 */
	private static void setCustomAttributes( List<ExtendedAttributeDefinition>  attrDefinitions,
			Item item, Map<String, Object> newAttributes, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		Map<String, Integer> intMap = new HashMap<String, Integer>();
		Map<String, String> mediumMap = new HashMap<String, String>();
		Map<String, Boolean> boolMap = new HashMap<String, Boolean>();
		Map<String, Timestamp> timeMap = new HashMap<String, Timestamp>();

		// Routes each value to a map by its runtime type; any other type aborts with an exception
		// before the item is touched.
		for (Map.Entry<String, Object> attr : newAttributes.entrySet()) {
			if (attr.getValue() instanceof String ) {
				mediumMap.put(attr.getKey(), (String) attr.getValue());
			} else if (attr.getValue() instanceof Integer) {
				intMap.put(attr.getKey(), (Integer) attr.getValue());
			} else if (attr.getValue() instanceof Boolean) {
				boolMap.put(attr.getKey(), (Boolean) attr.getValue());
			} else if (attr.getValue() instanceof Timestamp) {
				timeMap.put(attr.getKey(), (Timestamp) attr.getValue());
			} else {
				throw new TeamRepositoryException(
						"Unsupported attribute type: "
								+ attr.getValue().getClass().getName());
			}
		}

		// oldAttributes collects every existing value across all four types before clearing, so
		// the permission check can compare the previous state with the new one.
		Map<String, Object> oldAttributes = new HashMap<String, Object>();
		Map<String, Integer> intMapNew = item.getIntExtensions();
		if (!intMapNew.isEmpty()) {
			oldAttributes.putAll(intMapNew);
			intMapNew.clear();
		}
		if (!intMap.isEmpty()) {
			intMapNew.putAll(intMap);
		}

		Map<String, String> mediumMapNew = item.getMediumStringExtensions();
		if (!mediumMapNew.isEmpty()) {
			oldAttributes.putAll(mediumMapNew);
			mediumMapNew.clear();
		}
		if (!mediumMap.isEmpty()) {
			mediumMapNew.putAll(mediumMap);
		}

		Map<String, Boolean> boolMapNew = item.getBooleanExtensions();
		if (!boolMapNew.isEmpty()) {
			oldAttributes.putAll(boolMapNew);
			boolMapNew.clear();
		}
		if (!boolMap.isEmpty()) {
			boolMapNew.putAll(boolMap);
		}

		Map<String, Timestamp> timeMapNew = item.getTimestampExtensions();
		if (!timeMapNew.isEmpty()) {
			oldAttributes.putAll(timeMapNew);
			timeMapNew.clear();
		}
		if (!timeMap.isEmpty()) {
			timeMapNew.putAll(timeMap);
		}
		
		// We need to check all the process areas before saving
		ensureCanSetCustomAttributes(attrDefinitions, oldAttributes, newAttributes, rtc);
	}

	/**
	 * Computes the set of changed names in both directions, then requires every definition in the
	 * list to define each changed name. A failure throws one exception naming every process area
	 * that lacks a definition.
	 */
	private static void ensureCanSetCustomAttributes(List<ExtendedAttributeDefinition> attrDefinitions,
			Map<String, Object> oldAttrs, Map<String, Object> newAttrs, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		Set<String> changedAttributes = new HashSet<String>();
		// Example: old {a=1, b="x", d=true}, new {a=2, b="x", c="y"} gives a (value differs) and c
		// (new) from this pass, and d (removed) from the next; b is unchanged and is skipped.
		if (newAttrs != null) {
			if (oldAttrs != null) {
				for (Map.Entry<String, Object> newAttr : newAttrs.entrySet()) {
					Object oldValue = oldAttrs.get(newAttr.getKey());
					if (oldValue == null || !oldValue.equals(newAttr.getValue()))
						changedAttributes.add(newAttr.getKey());
				}
			} else {
				changedAttributes.addAll(newAttrs.keySet());
			}
		}
		if (oldAttrs != null) {
			if (newAttrs != null) {
				for (Map.Entry<String, Object> oldAttr : oldAttrs.entrySet()) {
					if (!newAttrs.containsKey(oldAttr.getKey()))
						changedAttributes.add(oldAttr.getKey());

				}
			} else {
				changedAttributes.addAll(oldAttrs.keySet());
			}
		}
		
		List<String> missingProjectAreas = new ArrayList<String>();
		
        for (ExtendedAttributeDefinition attrDef : attrDefinitions) {
        	// Every definition must carry a process area, because its name is needed for the error
        	// message.
        	if (attrDef.getPrcessArea() == null) {
    			throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.MultipleProjectArea.MissingOwner.error"));
    		}
        	Set<String> junitAttributes = new HashSet<String>();
        	// Example: a defined name equal to the prefix followed by "foo" adds "foo", so any
        	// changed key starting with "foo", such as "foobar", counts as a test attribute for
        	// this definition.
        	for (String attr : attrDef.getAllDefinedAttributes()) {
        		if (attr.startsWith(JUINT_ATTR))
        			junitAttributes.add(attr.substring(JUINT_ATTR.length()));
        	}
        	// JUnit test attributes are not required to be defined
        	for (String key : changedAttributes) {
        		// The tags attribute is exempt and never requires a definition.
        		if (key.equals(QueryOperations.TAGS_NAME))
        	        continue;
        		boolean isJUnitAttr = false;
        		if (!junitAttributes.isEmpty()) {
        			for (String attr : junitAttributes) {
        				if (key.startsWith(attr)) {
        					isJUnitAttr = true;
        					break;
        				}
        			}
        		}
        		
        		// An area name is added once per undefined key, so one area may appear several
        		// times in the message.
        		if ( ! isJUnitAttr && !attrDef.getAllDefinedAttributes().contains(key)) {
        			IProcessArea pa = attrDef.getPrcessArea();
    				missingProjectAreas.add(pa.getName());
    			}
        	}
	    }
        
        // One error message for all missing process areas errors
		String names = "";
        // Joins the names with a trailing space each, for example "AreaA AreaB ", and binds the
        // result into the localized message.
        for (String pName : missingProjectAreas) {
			names += pName + " ";
		}
		if (missingProjectAreas.size() > 0) {
			throw new TeamRepositoryException(NLS.bind(Messages
					.getString("ExtendedAttributes.MultipleProjectArea.error"),names));
		}
	}

	/**
	 * Uses the existing custom attribute if there is one, otherwise creates one; a failed creation
	 * raises an error. Edits are made on the transaction's working copy.
	 */
	private static CustomAttribute  getCustomAttributeWorkingCopy(IVersionableHandle handle,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		CustomAttribute ca = rtc.getCustomAttribute((VersionableHandle) handle);
		if (ca == null) {
			ca = rtc.createCustomAttribute((VersionableHandle) handle);
			if (ca == null)
				throw new TeamRepositoryException(
						Messages.getString("ExtendedAttributes.createattribute.error8"));
		}
		ca = (CustomAttribute) rtc.getWorkingCopy(ca);
		return ca;
	}
	/**
	 * Public entry for a versionable with a caller-supplied definition; attrs replaces the whole
	 * attribute set.
	 */
	public static void setCustomAttributes(ExtendedAttributeDefinition attrDefinitions,
			IVersionableHandle state, Map<String, Object> attrs,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ExtendedAttributeDefinition> attrDefList = new LinkedList<ExtendedAttributeDefinition>();
		attrDefList.add(attrDefinitions);
		setCustomAttributes(attrDefList, state, attrs, rtc);
	}
	
	/**
	 * Looks up the file-category definitions for the versionable, so the check applies every
	 * returned definition.
	 */
	public static void setCustomAttributes(
			IVersionableHandle vHandle, Map<String, Object> attrs,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ExtendedAttributeDefinition> attrDefinitions  = ExtendedAttributeDefinitionUtils.
				getExtendedAttributeDefinitions(vHandle,
						ExtendedAttributeDefinitionUtils.ArtifactCategory.FILE.getCategory(), rtc);
		setCustomAttributes(attrDefinitions, vHandle, attrs, rtc);
	}

	/**
	 * Only streams accept attributes; a plain workspace is rejected before any change. The given
	 * attrs are merged over the current ones and attrToRemove is applied afterwards, so a name in
	 * both is removed.
	 */
	public static void setWorkspaceCustomAttributes(IWorkspaceHandle workspace,
			Map<String, Object> attrs, String[] attrToRemove,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		Assert.isNotNull(workspace);
		Workspace latestWorkspace = rtc.fetchLatest(workspace);
		Assert.isNotNull(latestWorkspace);
		
		if(!latestWorkspace.isStream()){
			throw new TeamRepositoryException("Custom Attributes can be set only for Stream  and not on workspaces");
		}


		// Copying into a new HashMap keeps the fetched stream's own map unchanged while merging.
		Map<String, Object> currentAttr = new HashMap<String, Object>(
				latestWorkspace.getCustomAttributes());
		if (attrs != null && attrs.size() > 0) {
			currentAttr.putAll(attrs);
		}
		if (attrToRemove != null && attrToRemove.length > 0) {
			for (String toRemove : attrToRemove) {
				currentAttr.remove(toRemove);
			}
		}

		ExtendedAttributeDefinition attrDefinitions = 
				ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions(workspace, 
						ExtendedAttributeDefinitionUtils.ArtifactCategory.STREAM.getCategory(), rtc);
		
		// The working copy of the latest stream receives the merged set, and the stream-category
		// definition governs the check.
		setCustomAttributes(attrDefinitions, (Workspace)rtc.getWorkingCopy(latestWorkspace),
				currentAttr, rtc);
	}
	
	/**
	 * Same merge-then-remove order as for streams, using the baseline-category definition.
	 */
	public static void setBaselineCustomAttributes(IBaselineHandle baseline,
			Map<String, Object> attrs, String[] attrToRemove,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		Assert.isNotNull(baseline);
		Baseline latestBaseline = rtc.fetchLatest(baseline);
		Assert.isNotNull(latestBaseline);
		
		IBaseline workingBaseline = (IBaseline)rtc.getWorkingCopy(latestBaseline);
		// The current attributes are read from the working copy here, whereas the other setters
		// read them from the fetched latest item.
		Map<String, Object> currentAttr = new HashMap<String, Object>(workingBaseline.getCustomAttributes());
		if (attrs != null && attrs.size() > 0) {
			currentAttr.putAll(attrs);
		}
		if (attrToRemove != null && attrToRemove.length > 0) {
			for (String toRemove : attrToRemove) {
				currentAttr.remove(toRemove);
			}
		}
		
		ExtendedAttributeDefinition attrDefinitions = 
				ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions(baseline, 
						ExtendedAttributeDefinitionUtils.ArtifactCategory.BASELINE.getCategory(), rtc);
		setCustomAttributes(attrDefinitions, (Baseline)workingBaseline, currentAttr, rtc);
	}
	
	/**
	 * Baseline sets follow the same merge-then-remove flow, reading current attributes from the
	 * latest fetched set and writing to its working copy.
	 */
	public static void setBaselineSetCustomAttributes(IBaselineSetHandle blSetHandle,
			Map<String, Object> attrs, String[] attrToRemove,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		Assert.isNotNull(blSetHandle);
		BaselineSet bs = rtc.fetchLatest(blSetHandle);
		Assert.isNotNull(bs);
		
		Map<String, Object> currentAttr = new HashMap<String, Object>(bs.getCustomAttributes());
		if (attrs != null && attrs.size() > 0) {
			currentAttr.putAll(attrs);
		}
		if (attrToRemove != null && attrToRemove.length > 0) {
			for (String toRemove : attrToRemove) {
				currentAttr.remove(toRemove);
			}
		}
		
		ExtendedAttributeDefinition attrDefinitions = 
				ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions(blSetHandle, 
						ExtendedAttributeDefinitionUtils.ArtifactCategory.BASELINESET.getCategory(), rtc);
		setCustomAttributes(attrDefinitions, (BaselineSet)rtc.getWorkingCopy(bs), currentAttr, rtc);
	}
	
	/**
	 * Components follow the same flow; the handle is cast to ComponentHandle for the definition
	 * lookup, so it must be that concrete type.
	 */
	public static void setComponentCustomAttributes(IComponentHandle componentHandle,
			Map<String, Object> attrs, String[] attrToRemove,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		Assert.isNotNull(componentHandle);
		Component component = rtc.fetchLatest(componentHandle);
		Assert.isNotNull(component);
		
		Map<String, Object> currentAttr = new HashMap<String, Object>(component.getCustomAttributes());
		if (attrs != null && attrs.size() > 0) {
			currentAttr.putAll(attrs);
		}
		if (attrToRemove != null && attrToRemove.length > 0) {
			for (String toRemove : attrToRemove) {
				currentAttr.remove(toRemove);
			}
		}
		
		ExtendedAttributeDefinition attrDefinitions = 
				ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions((ComponentHandle)componentHandle, 
						ExtendedAttributeDefinitionUtils.ArtifactCategory.COMPONENT.getCategory(), rtc);
		setCustomAttributes(attrDefinitions, (Component)rtc.getWorkingCopy(component), currentAttr, rtc);
	}

}
