/*
 * Reads extended attribute definitions for one artifact category from the process configuration of
 * the process area that owns a workspace or component. The public overloads first resolve their
 * input to an owner: a versionable to its owner components, a baseline to its component, and a
 * baseline set to its owning workspace. The owner is then fetched, and if it is a process area its
 * project configuration data is loaded under a fixed id and parsed by the private list builder.
 * Each result pairs the parsed entries with that process area, or holds an empty list and a null
 * area when the owner is not a process area.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition.CheckinBehavior;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition.ExtendedAttributeDefinitionEntry;
import com.ibm.team.scm.service.internal.ScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ExtendedAttributeDefinitionUtils {

	/**
	 * Configuration id passed to getProjectConfigurationData in both owner lookups.
	 */
	private static final String EXTENDED_ATTR_DEFINITION_ID = "com.ibm.team.scm.service.extendedAttributeDefinition"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_ELEM = "extendedAttributeDefinition"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_KEY = "extendedAttributeDefinitionKey"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_TYPE = "extendedAttributeDefinitionType"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_MOD = "extendedAttributeDefinitionMod"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_INHERIT = "extendedAttributeDefinitionInherit"; //$NON-NLS-1$
	private static final String EXTENDED_ATTR_DEFINITION_DEFAULT = "extendedAttributeDefinitionDefault"; //$NON-NLS-1$
	/**
	 * These are the only values of the inherit attribute that map to a CheckinBehavior, and they
	 * must match exactly, including case.
	 */
	private static final String DO_NOT_CREATE = "DO_NOT_CREATE"; //$NON-NLS-1$
	private static final String COPY_FROM_PREVIOUS_VERSION = "COPY_FROM_PREVIOUS_VERSION"; //$NON-NLS-1$
	private static final String USE_DEFAULT_VALUE = "USE_DEFAULT_VALUE"; //$NON-NLS-1$

	/**
	 * The category strings are compared with configuration element names ignoring case, so an
	 * element named "File" matches FILE.
	 */
	public static enum ArtifactCategory {
		FILE ("file"), //$NON-NLS-1$
		BASELINE ("baseline"), //$NON-NLS-1$
		BASELINESET ("baselineset"), //$NON-NLS-1$
		STREAM ("stream"), //$NON-NLS-1$
		COMPONENT ("component"); //$NON-NLS-1$

		private final String category;

		private ArtifactCategory(String inCategory) {
			this.category = inCategory;
		}
		public String getCategory(){
			return this.category;
		}
	}

	/**
	 * Builds an entry only when the key, type, mod and inherit attributes are all present and the
	 * type passes supportedType. The default value may be absent and is passed on as null. In
	 * every other case it returns null, and callers skip that entry.
	 */
	private static ExtendedAttributeDefinitionEntry getExtendedAttrDefinition(IProcessConfigurationElement configurationElement) {		
		String key = configurationElement.getAttribute(EXTENDED_ATTR_DEFINITION_KEY);
		String type = configurationElement.getAttribute(EXTENDED_ATTR_DEFINITION_TYPE);
		String mod = configurationElement.getAttribute(EXTENDED_ATTR_DEFINITION_MOD);
		String checkInBehavior = configurationElement.getAttribute(EXTENDED_ATTR_DEFINITION_INHERIT);
		String defaultVal = configurationElement.getAttribute(EXTENDED_ATTR_DEFINITION_DEFAULT);

		CheckinBehavior behavior = checkInBehavior != null ? getCheckinBahavior(checkInBehavior) : null;

		if (key != null && type != null && mod != null && checkInBehavior != null && ExtendedAttributeDefinition.supportedType(type)) {
			return new ExtendedAttributeDefinitionEntry(key, type, mod, behavior, defaultVal);
		}

		return null;		
	}

	/**
	 * Uses an exact, case-sensitive comparison, so "use_default_value" gives null.
	 */
	private static CheckinBehavior getCheckinBahavior(String behavior) {
		if (behavior.compareTo(COPY_FROM_PREVIOUS_VERSION) == 0) {
			return CheckinBehavior.COPY_FROM_PREVIOUS_VERSION;
		} else if (behavior.compareTo(USE_DEFAULT_VALUE) == 0) {
			return CheckinBehavior.USE_DEFAULT_VALUE;
		} else if (behavior.compareTo(DO_NOT_CREATE) == 0) {
			return CheckinBehavior.DO_NOT_CREATE;
		} else return null;
	}

	/**
	 * Looks only at top-level elements and their direct children, and returns an empty list when
	 * configData is null. Top-level definition elements are collected whatever the category. A
	 * top-level element whose name equals inCategory, ignoring case, adds its direct definition
	 * children. For example, with inCategory "baseline", the children of an element named
	 * "Baseline" are added and the children of "file" are not.
	 */
	private static List<ExtendedAttributeDefinitionEntry> getExtendedAttributeDefinitions(IProcessConfigurationData configData, String inCategory)
			throws TeamRepositoryException {
		List<ExtendedAttributeDefinitionEntry> result = new ArrayList<ExtendedAttributeDefinitionEntry>();

		if (configData != null) {
			for (IProcessConfigurationElement configurationElement : configData.getElements()) {
				if (EXTENDED_ATTR_DEFINITION_ELEM.equals(configurationElement.getName())) {
					ExtendedAttributeDefinitionEntry def = getExtendedAttrDefinition(configurationElement);
					if (def != null) {
						result.add(def);
					}
				} else {
					String elementName = configurationElement.getName();
					// Non-definition elements whose names differ from the requested category are
					// skipped without any check.
					if (elementName.compareToIgnoreCase(inCategory) == 0) {
						if (ArtifactCategory.FILE.getCategory().compareToIgnoreCase(elementName) == 0 ||
								ArtifactCategory.BASELINE.getCategory().compareToIgnoreCase(elementName) == 0 ||
								ArtifactCategory.BASELINESET.getCategory().compareToIgnoreCase(elementName) == 0 ||
								ArtifactCategory.STREAM.getCategory().compareToIgnoreCase(elementName) == 0 ||
								ArtifactCategory.COMPONENT.getCategory().compareToIgnoreCase(elementName) == 0) {
							for (IProcessConfigurationElement newElement : configurationElement.getChildren()) {
								if (EXTENDED_ATTR_DEFINITION_ELEM.equals(newElement.getName())) {
									ExtendedAttributeDefinitionEntry def = getExtendedAttrDefinition(newElement);
									if (def != null) {
										result.add(def);
									}
								}
							}
						} else {
							// Reached only when an element matches the requested category but that
							// category is not one of the five known ones. For example, inCategory
							// "folder" with an element named "folder" throws here.
							throw new TeamRepositoryException("Unsupported configuration data");		
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns one definition per owner component, in the order the components are returned, and an
	 * empty list when there are none. Each handle is cast to the internal ComponentHandle before
	 * delegating.
	 */
	public static List<ExtendedAttributeDefinition> getExtendedAttributeDefinitions(IVersionableHandle versionable, String inCategory, ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ExtendedAttributeDefinition> retuerVal = new LinkedList<ExtendedAttributeDefinition>();
		Collection<IComponentHandle> components = ProcessUtils.getOwnerComponents(versionable, rtc);
		for (IComponentHandle component : components) 
			retuerVal.add(ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions((ComponentHandle)component, inCategory, rtc));
		
		return retuerVal;
	}

	public static ExtendedAttributeDefinition getExtendedAttributeDefinitions(IWorkspaceHandle workspace, String inCategory, ScmTransactionContext rtc) throws TeamRepositoryException {
		// Loads the current workspace state so that its owner can be read.
		Workspace ws = rtc.fetchLatest(workspace);
		ScmService scmService = rtc.service(ScmService.class);

		IAuditableHandle owner = ws.getOwner();
		List<ExtendedAttributeDefinitionEntry> result = new ArrayList<ExtendedAttributeDefinitionEntry>();

		// If the owner is not a process area, the method falls through and returns the empty list
		// with no process area.
		if (owner instanceof IProcessAreaHandle) {
			IProcessAreaHandle processHandle = (IProcessAreaHandle) owner;

			// The process area is fetched completely because it is passed to the server process
			// lookup and stored in the result.
			IProcessArea processArea = (IProcessArea) scmService.getRepositoryItemServiceForScm().fetchItem(
					processHandle, IRepositoryItemService.COMPLETE);

			IServerProcess serverProcess = scmService.getService(IProcessServerService.class)
					.getServerProcess(processArea);

			// A null result here is handled by the parser, which then returns an empty list.
			IProcessConfigurationData configData = serverProcess.getProjectConfigurationData(EXTENDED_ATTR_DEFINITION_ID);

			result = getExtendedAttributeDefinitions(configData, inCategory);
			return new ExtendedAttributeDefinition(result, processArea);
		} 

		return new ExtendedAttributeDefinition(result, null);
	}

	/**
	 * Uses the definitions of the baseline's component, so every baseline in a component shares
	 * them.
	 */
	public static ExtendedAttributeDefinition getExtendedAttributeDefinitions(IBaselineHandle bHandle, String inCategory, ScmTransactionContext rtc) throws TeamRepositoryException {
		IBaseline bs = rtc.fetchLatest(bHandle);
		ComponentHandle comp = (ComponentHandle) bs.getComponent();
		return getExtendedAttributeDefinitions(comp, inCategory, rtc);
	}

	/**
	 * Uses the definitions of the workspace that owns the baseline set.
	 */
	public static ExtendedAttributeDefinition getExtendedAttributeDefinitions(IBaselineSetHandle blSetHandle, String inCategory, ScmTransactionContext rtc) throws TeamRepositoryException {
		BaselineSet bs = rtc.fetchLatest(blSetHandle);
		IWorkspaceHandle workspace = bs.getOwner();
		return getExtendedAttributeDefinitions(workspace, inCategory, rtc);
	}

	public static ExtendedAttributeDefinition getExtendedAttributeDefinitions(ComponentHandle component, String inCategory, ScmTransactionContext rtc) throws TeamRepositoryException {
		ScmService scmService = rtc.service(ScmService.class);

		// Fetches the component's owner record completely, because the record, not the handle,
		// names the owning process area.
		ComponentOwner componentOwner = (ComponentOwner) scmService.getRepositoryItemServiceForScm().fetchItem(
				scmService.getComponentOwnerRecord(component), IRepositoryItemService.COMPLETE);

		List<ExtendedAttributeDefinitionEntry> result = new ArrayList<ExtendedAttributeDefinitionEntry>();

		// Follows the same owner check and configuration lookup as the workspace overload, and the
		// result depends only on the owning process area and inCategory.
		if (componentOwner.getOwner() instanceof IProcessAreaHandle) {
			IProcessAreaHandle processHandle = (IProcessAreaHandle) componentOwner.getOwner();

			IProcessArea processArea = (IProcessArea) scmService.getRepositoryItemServiceForScm().fetchItem(
					processHandle, IRepositoryItemService.COMPLETE);

			IServerProcess serverProcess = scmService.getService(IProcessServerService.class)
					.getServerProcess(processArea);

			IProcessConfigurationData configData = serverProcess.getProjectConfigurationData(EXTENDED_ATTR_DEFINITION_ID);
			result = getExtendedAttributeDefinitions(configData, inCategory);
			return new ExtendedAttributeDefinition(result, processArea);
		}

		return new ExtendedAttributeDefinition(result, null);
	}

}
