/*
 * Converts consolidated-change query results from the SCM service's interface objects into rich
 * REST DTOs built by RichRestDTOFactory, turning each UUID into its string value and each item
 * handle into an ScmHandle. fillConsolidatedResults handles a whole result and hands its component
 * reports to fillConsolidatedReports. That method converts each report with fillConsolidatedReport
 * and then back-fills every parent folder's affected item indices from the item changes' parent
 * ids. fillChangesReport, fillChangeInfo and createScmStateInfo copy the nested item changes,
 * change entries and states. createPagedFetchDescriptor builds page requests, and
 * fillConsolidatedPathReport converts path reports separately.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.PagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentPathInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedStateInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScmConsolidatedChangesUtil {

	/**
	 * A pageSize of 0 selects the default of 2048 entries, and a negative size throws an
	 * IllegalArgumentException wrapped in a TeamRepositoryException. A nextPageDescriptor of -1 or
	 * 0 asks for the first page; any other value becomes the page to fetch. For example, (0, 3)
	 * gives at most 2048 entries from page 3. Both branches set the page offset to -1.
	 */
	public static IPagedFetchDescriptor createPagedFetchDescriptor(int pageSize, int nextPageDescriptor) throws TeamRepositoryException {
		if (pageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (nextPageDescriptor == -1 || nextPageDescriptor == 0) {
			// The cast only succeeds if the factory returns the internal PagedFetchDescriptor
			// type; any other type throws a ClassCastException.
			PagedFetchDescriptor descriptor = (PagedFetchDescriptor) IPagedFetchDescriptor.FACTORY.maxEntries(pageSize==0?2048:pageSize);
			descriptor.setPageOffset(-1);
			return descriptor;
		} else {
			PagedFetchDescriptor pageDescriptor = ScmDto2Factory.eINSTANCE.createPagedFetchDescriptor();
			pageDescriptor.setMaxToFetch(pageSize==0?2048:pageSize);
			pageDescriptor.setPageToFetch(nextPageDescriptor);
			pageDescriptor.setPageOffset(-1);
			return pageDescriptor;
		}
	}

	public static ScmConsolidatedChangesReport fillConsolidatedResults(IConsolidatedChangesReport results) {
		ScmConsolidatedChangesReport scmResults = RichRestDTOFactory.eINSTANCE.createScmConsolidatedChangesReport();
		scmResults.setInaccessibleComponentCount(results.getInaccessibleComponentCount());
		
		// Inaccessible change sets are passed on only as string ids, while inaccessible components
		// are passed on only as a count.
		for (UUID changeId : results.getInaccessibleChangeSetIds()) {
			scmResults.getInaccessibleChangeSetIds().add(changeId.getUuidValue());
		}

		Collection<IConsolidatedChangesComponentReport> reports = results.getReports();
		scmResults.getReports().addAll(fillConsolidatedReports(reports));
		return scmResults;
	}

	public static List<ScmConsolidatedChangesComponentReport> fillConsolidatedReports(Collection<IConsolidatedChangesComponentReport> reports) {
		// A null or empty input yields an immutable empty list, so callers must not add to the
		// returned list in that case.
		if (reports == null || reports.size() == 0) {
			return Collections.emptyList();
		}
		List<ScmConsolidatedChangesComponentReport> result = new ArrayList<ScmConsolidatedChangesComponentReport>(reports.size());
		for (IConsolidatedChangesComponentReport report : reports) {
			// Affected item kludge...
			ScmConsolidatedChangesComponentReport scmReport = fillConsolidatedReport(report);
			// This must run after fillConsolidatedReport, because the map is built from the DTO's
			// item change list, not from the source report.
			Map<String, List<Integer>> itemMap = mapAffectedItems(scmReport);
			for (ScmConsolidatedParentInfo parentInfo : scmReport.getParentInfos()) {
				// itemMap has no entry for a parent that no item change lists; such a parent
				// keeps an empty list of affected indices.
				List<Integer> indices = itemMap.get(parentInfo.getItemId());
				if (indices != null) {
					parentInfo.getAffectedItemIndices().addAll(indices);
				}
			}
			
			result.add(scmReport);
		}
		return result;
	}

	public static ScmConsolidatedChangesComponentReport fillConsolidatedReport(IConsolidatedChangesComponentReport report) {
		ScmConsolidatedChangesComponentReport result = RichRestDTOFactory.eINSTANCE.createScmConsolidatedChangesComponentReport();
		result.setComponentId(report.getComponentId().getUuidValue());
		result.setComponentName(report.getComponentName());
		result.setComplete(report.isComplete());
		result.setInaccessibleCount(report.getInaccessibleCount());
		if (report.getNextPageDescriptor() == null) {
			// -1 marks that there is no next page. If that value is passed back to
			// createPagedFetchDescriptor, it is read as a request for the first page.
			result.setNextPageDescriptor(-1);
		} else {
			result.setNextPageDescriptor(((PagedFetchDescriptor) report.getNextPageDescriptor()).getPageToFetch());
		}
		
		// Each parent info gets only its item id here. Its affected indices are added later by
		// fillConsolidatedReports, so a caller that uses this method directly gets empty index
		// lists.
		for (UUID uuid : report.getParentFolderIds()) {
			ScmConsolidatedParentInfo info = RichRestDTOFactory.eINSTANCE.createScmConsolidatedParentInfo();
			info.setItemId(uuid.getUuidValue());
			result.getParentInfos().add(info);
		}
		
		// Item changes are appended in getVersionableIds order. Each entry's position in
		// getItemChanges is the index that mapAffectedItems records, so this order determines the
		// affected indices.
		for (UUID uuid : report.getVersionableIds()) {
			IConsolidatedItemChanges changesReport = report.getChangesReport(uuid);
			ScmConsolidatedItemChanges dto = fillChangesReport(changesReport);
			result.getItemChanges().add(dto);
		}
		for (UUID uuid : report.getChangeSetIds()) {
			IConsolidatedChangeSetInfo changeInfo = report.getChangeSetInfo(uuid);
			ScmConsolidatedChangeSetInfo info = RichRestDTOFactory.eINSTANCE.createScmConsolidatedChangeSetInfo();
			info.setComment(changeInfo.getComment());
			info.setItemId(changeInfo.getItemId().getUuidValue());
			// createHandle does no null checks, so a change set info must have an author with an
			// item id and an item type.
			info.setAuthor(createHandle(changeInfo.getAuthor()));
			info.setLastChangeDate(changeInfo.getLastChangeDate());
			info.setActive(changeInfo.isActive());
			result.getChangeSetInfos().add(info);
		}

		return result;
	}

	public static ScmConsolidatedChangeSetsPathReport fillConsolidatedPathReport(IConsolidatedChangeSetsPathReport pathReport) {
		ScmConsolidatedChangeSetsPathReport scmReport = RichRestDTOFactory.eINSTANCE.createScmConsolidatedChangeSetsPathReport();
		scmReport.setComponentId(pathReport.getComponentId().getUuidValue());
		// The DTO's item id comes from the loop's folder id, not from the parent info object.
		for (UUID uuid : pathReport.getParentFolderIds()) {
			IConsolidatedParentPathInfo parentInfo = pathReport.getParentInfo(uuid);
			ScmConsolidatedParentPathInfo info = RichRestDTOFactory.eINSTANCE.createScmConsolidatedParentPathInfo();
			info.setBestPathIndex(parentInfo.getBestPathIndex());
			info.setItemId(uuid.getUuidValue());
			info.setPathInContext(parentInfo.isPathInContext());
			// The possible paths and the best path index are copied unchanged, so the index still
			// refers to the same entry in the copied list.
			info.getPossiblePaths().addAll(parentInfo.getPossiblePaths());
			scmReport.getParentPathInfos().add(info);
		}
		return scmReport;
	}
	
	// Maps each parent id to the indices of the item changes located under it
	private static Map<String, List<Integer>> mapAffectedItems(ScmConsolidatedChangesComponentReport report) {
		// The parent count is only a capacity hint. Parent ids that appear in item changes but not
		// in the parent infos are still added to the map.
		Map<String, List<Integer>> map = new HashMap<String, List<Integer>>(report.getParentInfos().size());
		
		// i is the position of the current entry in getItemChanges. For example, if item 0 lists
		// parents [p1, p2] and item 1 lists [p1], the map is p1 -> [0, 1] and p2 -> [0].
		int i = 0;
		for (ScmConsolidatedItemChanges itemChanges : report.getItemChanges()) {
			// If a parent id is repeated in one item's list, that item's index is added to the
			// parent's list once per repeat.
			for (String parentId : itemChanges.getParentIds()) {
				if (map.containsKey(parentId)) {
					map.get(parentId).add(i);
				} else {
					List<Integer> list = new ArrayList<Integer>();
					list.add(i);
					map.put(parentId, list);
				}
			}
			i++;
		}
		return map;
	}

	private static ScmConsolidatedItemChanges fillChangesReport(IConsolidatedItemChanges changesReport) {

		ScmConsolidatedItemChanges report = RichRestDTOFactory.eINSTANCE.createScmConsolidatedItemChanges();
		report.setHandle(createHandle(changesReport.getVersionableHandle()));
		report.setKind(changesReport.getKind());
		report.setMergeCount(changesReport.getMergeCount());
		report.setSingleLineOfDescent(changesReport.isSingleLineOfDescent());
		// The unique starting and ending states are optional. When either is null, that DTO field
		// is left unset rather than given a placeholder.
		if (changesReport.getUniqueStartingStateId() != null) {
			report.setUniqueStartingState(changesReport.getUniqueStartingStateId().getUuidValue());
		}
		if (changesReport.getUniqueEndingStateId() != null) {
			report.setUniqueEndingState(changesReport.getUniqueEndingStateId().getUuidValue());
		}
		report.setInitialParentIndex(changesReport.getInitialParentIndex());
		report.setFinalParentIndex(changesReport.getFinalParentIndex());
		// Parent ids keep the order returned by getParents, and the parent and name indices next
		// to them are copied without change.
		for (UUID uuid : changesReport.getParents()) {
			report.getParentIds().add(uuid.getUuidValue());
		}
		
		report.setInitialNameIndex(changesReport.getInitialNameIndex());
		report.setFinalNameIndex(changesReport.getFinalNameIndex());
		report.getNames().addAll(changesReport.getNames());
		
		for (IConsolidatedChangeInfo changeInfo : changesReport.getChanges()) {
			report.getChanges().add(fillChangeInfo(changeInfo));
		}
		return report;
	}

	private static ScmConsolidatedChangeInfo fillChangeInfo(IConsolidatedChangeInfo changeInfo) {
		ScmConsolidatedChangeInfo info = RichRestDTOFactory.eINSTANCE.createScmConsolidatedChangeInfo();
		info.setChangeSetId(changeInfo.getChangeSetId().getUuidValue());
		
		info.setKind(changeInfo.getKind());
		
		// A null before or after state stays null in the DTO, because createScmStateInfo returns
		// null for null input.
		info.setBeforeState(createScmStateInfo(changeInfo.getBeforeState()));
		info.setAfterState(createScmStateInfo(changeInfo.getAfterState()));
		for (IConsolidatedStateInfo state : changeInfo.getMergeStates()) {
			info.getMergeStates().add(createScmStateInfo(state));
		}
		
		// Predecessor and successor indices are copied as they are, so they keep their meaning
		// only if the order of the changes list is preserved.
		info.getPredecessorIndices().addAll(changeInfo.getPredecessorIndices());
		info.getSucessorIndices().addAll(changeInfo.getSuccessorIndices());
		
		return info;
	}

	private static ScmConsolidatedStateInfo createScmStateInfo(IConsolidatedStateInfo stateInfo) {
		// A null state maps to null, so fillChangeInfo can pass absent states straight through.
		if (stateInfo == null) {
			return null;
		}
		ScmConsolidatedStateInfo result = RichRestDTOFactory.eINSTANCE.createScmConsolidatedStateInfo();
		
		// The state id is optional, and when it is absent the stateId field stays unset.
		if (stateInfo.getStateId() != null) {
			result.setStateId(stateInfo.getStateId().getUuidValue());
		}
		result.setNameIndex(stateInfo.getNameIndex());
		result.setParentIndex(stateInfo.getParentIndex());
		if (stateInfo.getVersionableIdentifier() != null) {
			ScmVersionableIdentifier vid = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
			vid.setShortVersionId(stateInfo.getVersionableIdentifier().getShortVersionId());
			vid.setLongVersionId(stateInfo.getVersionableIdentifier().getLongVersionId());
			// This reuses the state id set just above, so it is null when the source state has no
			// state id.
			vid.setStateId(result.getStateId());
			result.setVersionableIdentifier(vid);
		}
		return result;
	}

	
	private static ScmHandle createHandle(IItemHandle input) {
		ScmHandle result = RichRestDTOFactory.eINSTANCE.createScmHandle();
		// This needs a non-null handle with an item id and item type, and copies only the id, the
		// type name and the namespace URI.
		result.setItemId(input.getItemId().getUuidValue());
		IItemType itemType = input.getItemType();
		result.setItemType(itemType.getName());
		result.setItemNamespace(itemType.getNamespaceURI());
		return result;
	}

}
