package com.ibm.team.scm.service.internal;

import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Comparator;

/**
 * Orders versionable handles by item id only, so two states of the same item compare as equal.
 */
class ConsolidatedChangeSetsReportGenerator$Pager$1 implements Comparator<IVersionableHandle> {
	/**
	 * Kept but not used by compare.
	 */
	final ConsolidatedChangeSetsReportGenerator.Pager pager;
	
	ConsolidatedChangeSetsReportGenerator$Pager$1(ConsolidatedChangeSetsReportGenerator.Pager pager) {
		this.pager = pager;
	}
	public int compare(IVersionableHandle o1, IVersionableHandle o2) {
		return o1.getItemId().compareTo(o2.getItemId());
	}

}
