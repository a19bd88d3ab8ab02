package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Compares two items structurally, feature by feature, recursing into contained objects.
 * Bookkeeping features such as modification data, state id, name and parent id are never compared,
 * so two states that differ only in these count as similar.
 */
public class ItemCompareUtil {
	private EStructuralFeature[] compareExclusions = {
			RepositoryPackage.eINSTANCE.getItem_Modified(),
			RepositoryPackage.eINSTANCE.getItemHandle_StateId(),
			RepositoryPackage.eINSTANCE.getItem_ModifiedBy(),
			RepositoryPackage.eINSTANCE.getItem_WorkingCopy(),
			RepositoryPackage.eINSTANCE.getItemHandle_Immutable(),
			RepositoryPackage.eINSTANCE.getHelper_InternalId(),
			ScmPackage.eINSTANCE.getVersionable_Name(),
			ScmPackage.eINSTANCE.getVersionable_ParentId()
	};

	/**
	 * Orders handles by item id, then by state id when both are versionable or auditable. A null
	 * id sorts before any non-null id, giving unordered handle lists a fixed order that both sides
	 * share.
	 */
	private final Comparator HANDLE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			IItemHandle h1 = (IItemHandle) o1;
			IItemHandle h2 = (IItemHandle) o2;
			int compare = 0;
			if (h1.getItemId() == null) {
				compare = (h2.getItemId() == null) ? 0 : h2.getItemId().compareTo(h1.getItemId());
			} else {
				compare = h1.getItemId().compareTo(h2.getItemId());
			}
			if (compare == 0
					&& (h1 instanceof IVersionableHandle || h1 instanceof IAuditableHandle)
					&& (h2 instanceof IVersionableHandle || h2 instanceof IAuditableHandle)) {
				if (h1.getStateId() == null) {
					compare = (h2.getStateId() == null) ? 0 : -1;
				} else {
					compare = (h2.getStateId() == null) ? 1 : h1.getStateId().compareTo(h2.getStateId());
				}
			}
			return compare;
		}
	};

	/**
	 * Compares the state of two items and return true iff their states are the same.
	 * The first item can be a handle and the second one complete (not the vice-versa).
	 * 
	 * @param actual an item, possibly handle, which criteria are used to compare with expected
	 * @param expected an item of the same type as actual and can be a complete item if actual is a handle
	 * @return true if expected and actual are similar
	 */
	public boolean verifySimilar(IItemHandle actual, IItemHandle expected) {
		return verifySimilar(actual, expected, (EObject) actual, (EObject) expected);
	}

	/**
	 * Utility function used to recursively compare two persistent objects.
	 * Performs similar functionality as verifySimilar(IItemHandle, IItemHandle).
	 * @param actualItem is the top most object we are comparing.
	 * @param expectedItem is also the top most object we are comparing.
	 * @param actual
	 * @param expected
	 */
	private boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EObject actual, EObject expected) {
		boolean comparingHandles = false;
		// A full expected item against a handle actual becomes a handle of the same type, so only
		// handle-level features get compared.
		expected = convertToHandleIfNecessary(actual, expected);
		if (expected instanceof IItemHandle && !(expected instanceof IItem))
			comparingHandles = true;

		EClass actualEClass = actual.eClass();
		// An incomplete actual item has unloaded features and never compares as similar.
		if (actual instanceof IItem)
			if (!((IItem) actual).isComplete())
				return false;

		// Objects of different EClasses are never similar, even if their shared features match.
		if (!expected.eClass().equals(actualEClass))
			return false;

		EStructuralFeature feature = null;
		List iFeatures = actualEClass.getEAllStructuralFeatures();

		for (int j = 0; j < iFeatures.size(); ++j) {
			feature = (EStructuralFeature) iFeatures.get(j);
			if (!verifySimilar(actualItem, expectedItem, actual, expected, comparingHandles, feature))
				return false;
		}
		return true;
	}

	/**
	 * @param actualItem
	 * @param expectedItem
	 * @param actual
	 * @param expected
	 * @param comparingHandles
	 * @param feature
	 */
	private boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EObject actual, EObject expected,
			boolean comparingHandles, EStructuralFeature feature) {
		boolean excluded = false;

		// State ids are not compared between handles
		if (comparingHandles)
			if (feature == RepositoryPackage.eINSTANCE.getItemHandle_StateId())
				excluded = true;

		// Compare excluded?
		if (!excluded)
			excluded = isExcluded(feature, compareExclusions);

		// Compare transient value?
		if (!excluded)
			excluded = !ItemUtil.isPersistent(actual.eClass(), feature);

		if (!excluded) {
			// Compare actual and expected only when neither are excluded
			Object actualValue = actual.eGet(feature);
			Object expectedValue = expected.eGet(feature);

			// Null only matches null; a null on one side is a mismatch.
			if (actualValue == null || expectedValue == null) {
				if (expectedValue != actualValue) { // if either is null, they must be equal
					return false; //One value is null and the other is not.
				}
			} else {
				// Compare values for equality
				List actualValues = null;
				List expectedValues = null;
				if (actualValue instanceof List) {
					actualValues = (List) actualValue;
					expectedValues = (List) expectedValue;
				} else {
					// Single values are wrapped so scalar and many-valued features take the same
					// list path. The copies keep the sort below from touching the EMF lists.
					actualValues = Collections.singletonList(actualValue);
					expectedValues = Collections.singletonList(expectedValue);
				}
				return verifySimilar(actualItem, expectedItem, expected.eClass(), feature, new ArrayList(actualValues),
						new ArrayList(expectedValues));
			}
		}
		return true;
	}

	private boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EClass eClass,
			EStructuralFeature feature, List actualValues, List expectedValues) {
		int actualSize = actualValues.size();
		int expectedSize = expectedValues.size();
		if (expectedSize != actualSize)
			return false;

		boolean fastCompare = false;
		// Index-by-index matching is valid for a single value, an ordered feature, or handle
		// references once both sides are sorted by HANDLE_COMPARATOR.
		if (actualSize == 1) {
			fastCompare = true;
		} else if (feature.isOrdered()) {
			fastCompare = true;
		} else if (feature instanceof EReference && RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(ItemUtil.getTargetClassIfFacade((EReference) feature))) {
			actualValues = new ArrayList(actualValues);
			Collections.sort(actualValues, HANDLE_COMPARATOR);
			expectedValues = new ArrayList(expectedValues);
			Collections.sort(expectedValues, HANDLE_COMPARATOR);
			fastCompare = true;
		}

		if (fastCompare) {
			int count = (actualSize < expectedSize) ? actualSize : expectedSize;
			for (int i = 0; i < count; i++) {
				Object actualObject = actualValues.get(i);
				Object expectedObject = expectedValues.get(i);
				if (actualObject instanceof EObject && expectedObject instanceof EObject) {
					if (!verifySimilar(actualItem, expectedItem, (EObject) actualObject, (EObject) expectedObject)) {
						return false;
					}
				} else {
					if (!objectsEquals(expectedObject, actualObject)) {
						return false;
					}
				}
			}
		} else {
			// Unordered fallback: each actual value must match some expected value. The cost is
			// O(n^2), and duplicates are not counted, so [a,a] matches [a,b] when a is similar to
			// both.
			for (int i = 0; i < actualSize; i++) {
				Object actualObject = actualValues.get(i);
				boolean found = false;
				for (int j = 0; j < expectedSize && !found; j++) {
					Object expectedObject = expectedValues.get(j);
					if (actualObject instanceof EObject && expectedObject instanceof EObject) {
						if (verifySimilar(actualItem, expectedItem, (EObject) actualObject, (EObject) expectedObject)) {
							found = true;
						}
					} else {
						if (objectsEquals(expectedObject, actualObject)) {
							found = true;
						}
					}
				}
				if (!found) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * @return true if the EStructuralFeature argument matches any of the items
	 *         within the second argument.
	 */
	private boolean isExcluded(EStructuralFeature feature, EStructuralFeature[] exclusions) {
		boolean excluded = false;
		for (int i = 0; i < exclusions.length && !excluded; ++i) {
			if (feature == exclusions[i])
				excluded = true;
		}
		return excluded;
	}

	/**
	 * @param actual
	 * @param expected
	 */
	private EObject convertToHandleIfNecessary(EObject actual, EObject expected) {
		// The replacement handle is built with a null state id. State ids are skipped between
		// handles anyway.
		if ((actual instanceof IItemHandle)
				&& !(actual instanceof IItem)
				&& (expected instanceof IItem)) {
			IItem expectedItem = (IItem) expected;
			expected = (EObject) expectedItem.getItemType().createItemHandle(
					expectedItem.getItemId(), null);
		}
		return expected;
	}


	/**
	 * Compares byte arrays by content and other objects with equals.
	 */
	private boolean objectsEquals(Object o1, Object o2) {
		if (o1 == o2)
			return true;
		if (o1 == null)
			return false;
		if (o2 == null)
			return false;
		// Byte arrays use identity equals(), so they are compared element by element.
		if ((o1 instanceof byte[]) && (o2 instanceof byte[])) {
			byte[] a1 = (byte[]) o1;
			byte[] a2 = (byte[]) o2;
			if (a1.length != a2.length)
				return false;
			for (int i = 0; i < a1.length; i++) {
				if (a1[i] != a2[i])
					return false;
			}
			return true;
		}
		return o1.equals(o2);
	}

}
