/*
 * Tells whether the client making the current request supports symbolic links and item info data,
 * judged from the configuration string it reports under RTC_CONFIG. It also walks outgoing objects
 * to reject symbolic links for clients that do not support them. A static inTests flag, set
 * through setRunningInTests, is shared by all callers and turns both answers false for any client
 * that reports a configuration. check dispatches on the shape of an object, checkEObject feeds EMF
 * structural features back into check, and checkItems does the type test, throwing on the first
 * symbolic link.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.Messages;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Static utilities related to making the current APIs work with old clients.
 * 
 */
public class CompatabilityUtil {

	private static final String TWO_OH_OH_TWO = "2.0.0.2";

	private static final String TWO_DOT_OH = "2.0";

	/**
	 * Has no effect when the requesting configuration is null, because both queries answer true
	 * before reading it.
	 */
	private static boolean inTests = false;

	/**
	 * Is this running as part of a unit test
	 * 
	 * @param runningInTests
	 */
	public static void setRunningInTests(boolean runningInTests) {
		inTests = runningInTests;
	}

	/**
	 * Can this client support symbolic links
	 */
	public static boolean clientSupportsSymbolicLinks() {
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if (config == null)
			return true;
		if (config.equals(TWO_DOT_OH))
			return false;
		if (inTests)
			return false;
		return true;
	}

	/**
	 * Can this client support item info data
	 */
	public static boolean clientSupportsItemInfoData() {
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if (config == null)
			return true;
		if (config.equals(TWO_DOT_OH))
			return false;
		if (config.equals(TWO_OH_OH_TWO))
			return false;
		if (inTests)
			return false;
		return true;

	}

	private static final String RTC_CONFIG = "com.ibm.team.rtc";

	private static final String SYMBOLIC_LINK_TYPENAME = "SymbolicLink";

	private static final String SYMBOLIC_LINK_NSURI = "com.ibm.team.filesystem";
	public static final IItemType SYMBOLIC_LINK_TYPE = ItemUtil.itemTypeFor(SYMBOLIC_LINK_TYPENAME, SYMBOLIC_LINK_NSURI);


	/**
	 * Deep search the objects and any references they encounter for compatibility with old clients IFF clientSupportsSymbolicLinks() returns false.
	 * 
	 * @param o
	 * @throws TeamRepositoryException
	 * 
	 */

	public static void check(Object o) throws TeamRepositoryException {
		// This test runs again at every level of recursion, and for supporting clients nothing is
		// walked.
		if (clientSupportsSymbolicLinks()) {
			return;
		}
		if (o == null)
			return;
		// Objects that are neither EObjects, collections nor object arrays, including primitive
		// arrays, are ignored.
		if (o instanceof EObject) {
			EObject obj = (EObject) o;
			checkEObject(obj);
		} else if (o instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>) o;
			for (Object obj : collection) {
				check(obj);
			}
		} else if (o instanceof Object[]) {
			Object[] array = (Object[]) o;
			for (Object object : array) {
				check(object);
			}
		}

	}

	private static void checkEObject(EObject eObject) throws TeamRepositoryException {
		if (eObject instanceof IVersionableHandle) {
			checkItems((IVersionableHandle) eObject);
		}
		if (eObject instanceof IManagedItemHandle) {
			IManagedItemHandle managed = (IManagedItemHandle) eObject;
			// Item types are compared by reference, and a managed item that is not a change set is
			// not descended into, so the walk stops there.
			if (managed.getItemType() != IChangeSet.ITEM_TYPE)
				return;

		}
		EClass clazz = eObject.eClass();
		EStructuralFeature feature = null;

		// Includes inherited features, so both attribute values and referenced objects are passed
		// back to check.
		List iFeatures = clazz.getEAllStructuralFeatures();

		for (int j = 0; j < iFeatures.size(); j++) {
			feature = (EStructuralFeature) iFeatures.get(j);
			Object f = eObject.eGet(feature);

			check(f);
		}
	}

	public static void checkItems(IVersionableHandle... items) throws TeamRepositoryException {
		if (clientSupportsSymbolicLinks()) {
			return;
		}
		for (IVersionableHandle item : items) {
			// Item types are compared by reference with SYMBOLIC_LINK_TYPE.
			if (item.getItemType() == SYMBOLIC_LINK_TYPE) {
				throw new TeamRepositoryException(Messages.getString("CompatabilityUtil.0")); //$NON-NLS-1$
			}
		}
	}

}
