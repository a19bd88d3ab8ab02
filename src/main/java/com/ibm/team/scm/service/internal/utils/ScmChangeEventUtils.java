/*
 * Builds and saves repository change events for source-control operations on streams: change set
 * and baseline deliveries, stream creation and deletion, component add, remove and replace, stream
 * attribute edits, and baseline set add and remove. Each public notify method fetches the items it
 * needs through the transaction context. It binds process-area-localized message templates with
 * XML-escaped names into a title and description, then passes them with a category string, an
 * expiry span and string extensions to createChangeEvent, which fills in the event and saves it.
 * Most notify methods catch TeamRepositoryException and log it, so a failed event does not abort
 * the caller's operation; notifyPostDeliver and createChangeEvent let it propagate.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public class ScmChangeEventUtils {

	/**
	 * Milliseconds in seven days (7 × 24 × 3600 × 1000). It is declared long so the multiples
	 * below use long arithmetic: 26 × 604800000 = 15724800000, which would overflow an int.
	 */
	private static final long ONE_WEEK = 604800000;
	public static final long LONG_CHANGEEVENT_EXPIRES = 26 * ONE_WEEK; // 6 months
	public static final long USER_CHANGEEVENT_EXPIRES = 4 * ONE_WEEK; // 1 month
	/**
	 * Used for both change-set delivery and baseline delivery events: 2 × 604800000 = 1209600000
	 * ms.
	 */
	private static final long DELIVERY_CHANGEEVENT_EXPIRES = 2 * ONE_WEEK; // 2 weeks

	/**
	 * Notification of a deliver of change sets into a stream, used to generate
	 * the ChangeEvent.
	 */
	private static void notifyPostDeliverImpl(
			IChangeSetHandle[] outgoingChangeSetHandles, IWorkspaceHandle targetWorkspaceHandle, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		/* build a summary of what happened */
		Workspace targetWorkspace = rtc
				.fetchLatest(targetWorkspaceHandle);
		// Deliveries into a plain workspace produce no event at all, not even a partial one.
		if (! targetWorkspace.isStream()) {
			/* we only send notifications when delivering into a stream */
			return;
		}
		// The contributor's name is used below as the actor in the title.
		IContributor loggedInContributor = rtc.getLoggedInContributor();

		/* build a description of each changeSet from its context label
		 * and the kinds of changes it holds */
		StringBuffer desc = new StringBuffer();
		// These remember the first fetched change set and its summary. The event is attached to
		// that change set, and for a single delivery the title is built from its summary.
		IChangeSet firstChangeSet = null;
		IChangeSetLinkSummary firstSummary = null;
		IChangeSetHandle[] query;
		// Only the first ten handles are summarized, to bound the description size and the number
		// of fetches; the remainder is reported as a count after the loop.
		if (outgoingChangeSetHandles.length > 10) {
			/* Limit to 10 maximum */
			query = new IChangeSetHandle[10];

			System.arraycopy(outgoingChangeSetHandles, 0, query, 0,
					query.length);
		} else
			query = outgoingChangeSetHandles;
		// Summaries are fetched for the truncated query array, so the loop runs over at most ten
		// entries.
		IChangeSetLinkSummary[] summaries = ChangeSetLinkUtils.getLinkSummaries(rtc, query);

		// The process area of the target stream selects which localized message strings are used
		// for every template in this method.
		IProcessArea processArea = ProcessUtils.getProcessArea(targetWorkspace, rtc.repositoryItemService());

		for (int i = 0; i < summaries.length; i++) {
			IChangeSetLinkSummary summary = summaries[i];

			// The summary carries only a handle, so the full change set is fetched to read its
			// context label and its changes.
			IChangeSet underlyingChangeSet = rtc.fetchLatest(summary
					.getChangeSet());
			if (firstChangeSet == null) {
				firstChangeSet = underlyingChangeSet;
				firstSummary = summary;
			}
			
			// The full context label is escaped as XML text before it is bound into the template,
			// together with the counts text from describe.
			String escapedComment = sanitize(ChangeSetLocationFactory.getFullContextLabel(underlyingChangeSet, "<br>"));
			desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.0", processArea, rtc.repositoryItemService()),
					new Object[] { escapedComment, describe(underlyingChangeSet, processArea, rtc) }));

			// The per-change-set summary line is added only when several change sets were
			// delivered. With exactly one, the summary goes into the title instead. Empty
			// summaries are skipped.
			if (outgoingChangeSetHandles.length > 1
					&& ! "".equals(summary.getSummary())) {
				desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.1", processArea, rtc.repositoryItemService()), 
						XMLString.createFromPlainText(summary.getSummary()).getXMLText()));				
			}
			// A horizontal rule separates the entries of consecutive change sets in the
			// description.
			desc.append("<hr>"); //$NON-NLS-1$
		}
		// This reports how many change sets were left out. For example, 13 delivered handles give
		// 10 described entries and a trailing note binding "3".
		if (outgoingChangeSetHandles.length > 10) {
			desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.36", processArea, rtc.repositoryItemService()), 
					Integer.toString(outgoingChangeSetHandles.length - 10)));
		}

		String title = null;
		// The test uses the original handle count, not the truncated one. With one change set, the
		// title names it by its summary, or by its context label when the escaped summary is
		// empty.
		if (outgoingChangeSetHandles.length == 1) {
			IChangeSetLinkSummary summary = firstSummary;

			String titleExtension = XMLString.createFromPlainText(summary.getSummary()).getXMLText();
			if (titleExtension == null || "".equals(titleExtension)) {
				titleExtension = sanitize(ChangeSetLocationFactory.getFullContextLabel(firstChangeSet, " "));
			}

			title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.2", processArea, rtc.repositoryItemService()), 
					new Object[]{
					XMLString
							.createFromPlainText(loggedInContributor.getName())
							.getXMLText(), titleExtension,
					XMLString.createFromPlainText(targetWorkspace.getName())
							.getXMLText() });
		} else {
			// With several change sets, the title carries the total count, including any beyond
			// the first ten.
			title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.3", processArea, rtc.repositoryItemService()), 
					new Object[]{
							XMLString.createFromPlainText(
									loggedInContributor.getName())
									.getXMLText(), outgoingChangeSetHandles.length, XMLString
									.createFromPlainText(
											targetWorkspace.getName())
									.getXMLText() });
		}
		
		// The extensions record the target stream's UUID under the workspace item type name and
		// flag the event as a delivery. These are the same keys that notifyPostDeliverBaseline
		// sets.
		Map<String, String> stringExtensions = new HashMap<String, String>();
		stringExtensions.put(IWorkspace.ITEM_TYPE.getName(), targetWorkspace.getItemId().getUuidValue());
		stringExtensions.put("com.ibm.team.scm.eventCategory.delivery", "true"); //$NON-NLS-1$
		
		// The event hangs off the first described change set and expires two weeks after now.
		createChangeEvent(rtc, firstChangeSet, "com.ibm.team.scm.eventCategory.delivery",
				title, desc, processArea, DELIVERY_CHANGEEVENT_EXPIRES, null, stringExtensions);
	}

	/* describe the content of a change set by counting its additions,
	 * deletions, modifications and pure moves */
	private static String describe(IChangeSet cs, IProcessAreaHandle processArea, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// All changes are counted. The total passed to each template is changes.size(), which also
		// includes changes that match none of the four counters.
		List<? extends IChange> changes = cs.changes();
		int mods = 0;
		int dels = 0;
		int adds = 0;
		int pure_moves = 0;
		for (IChange change : changes) {
			/* 0 is no change, 1 an addition, 16 a deletion; other kinds are
			 * flags where 2 counts as a modification and 4 or 8 as a pure move */
			switch (change.kind()) {
			case 0:
				break;
			case 1:
				adds++;
				break;
			case 16:
				dels++;
				break;
			default:
				// The tests run in order, so a kind with both bit 2 and bit 4 set is counted once,
				// as a modification. A kind such as 32 that has none of bits 2, 4 or 8 set goes
				// uncounted.
				if ((change.kind() & 2) != 0)
					mods++;
				else if ((change.kind() & 4) != 0
						|| (change.kind() & 8) != 0)
					pure_moves++;
				break;
			}
		}

		// The nested tests pick one of sixteen message keys from which of the four counts are
		// non-zero. Each key is bound with the total first, then the non-zero counts in the order
		// adds, deletions, modifications, moves. For example, 5 changes with 2 adds and 3
		// modifications reach key 10 with {5, 2, 3}.
		if (adds != 0) {
			if (dels != 0) {
				if (mods != 0) {
					if (pure_moves != 0) {
						return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.5", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
								new Object[]{
								changes.size(), adds, dels,
								mods, pure_moves });
					}

					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.6", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
							new Object[]{changes.size(), adds,
							dels, mods });
				}

				if (pure_moves != 0) {
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.7", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
							new Object[]{
							changes.size(), adds, dels,
							pure_moves });
				}

				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.8", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{changes.size(), adds,
						dels });
			}

			if (mods != 0) {
				if (pure_moves != 0) {
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.9", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
							new Object[]{
							changes.size(), adds, mods,
							pure_moves });
				}

				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.10", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{changes.size(), adds,
						mods });
			}

			if (pure_moves != 0) {
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.11", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{changes.size(), adds,
						pure_moves });
			}

			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.12", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{changes.size(), adds });
		}

		// This branch is reached only when there were no additions, so each template here starts
		// its counts with deletions.
		if (dels != 0) {
			if (mods != 0) {
				if (pure_moves != 0) {
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.13", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
							new Object[]{
							changes.size(), dels, mods,
							pure_moves });
				}

				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.14", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{changes.size(), dels,
						mods });
			}

			if (pure_moves != 0) {
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.15", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{
						changes.size(), dels, pure_moves });
			}

			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.16", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{changes.size(), dels });
		}

		// This branch means no additions and no deletions were found.
		if (mods != 0) {
			if (pure_moves != 0) {
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.17", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
						new Object[]{
						changes.size(), mods, pure_moves });
			}

			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.18", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{changes.size(), mods });
		}

		if (pure_moves != 0) {
			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.19", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{changes.size(), pure_moves });
		}

		// This is reached when all four counts are zero, for example for an empty change set or
		// one holding only kind 0 changes. Only the total is reported.
		return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.20", processArea, rtc.repositoryItemService()), //$NON-NLS-1$
				new Object[]{changes.size()});
	}

	/**
	 * Notification of a deliver from an arbitrary workspace, used to generate
	 * the ChangeEvent.
	 * 
	 * @param rtc 			the transaction context
	 * @param outgoingChangeSetHandles		changesets that we just delivered
	 * @param baselineHandles				baseline to deliver, can be empty
	 * @param targetWorkspace			stream to which we delivered
	 * @throws TeamRepositoryException 
	 */
	public static void notifyPostDeliver(ScmTransactionContext rtc, IChangeSetHandle[] outgoingChangeSetHandles,
			IBaselineHandle[] baselineHandles, IWorkspaceHandle targetWorkspace) throws TeamRepositoryException {
		// Change sets and baselines are reported separately. Both can fire in one call, and either
		// is skipped when its array is empty.
		if (outgoingChangeSetHandles.length > 0)
			notifyPostDeliverImpl(outgoingChangeSetHandles, targetWorkspace, rtc);
		if (baselineHandles.length > 0) {
			// The owning component of each baseline is collected in the same order as
			// baselineHandles, because notifyPostDeliverBaseline pairs components with seeds by
			// position.
			List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
			for (int i = 0; i < baselineHandles.length; i++) {
				IBaselineHandle baselineHandle = baselineHandles[i];
				// Unlike the other notify methods, a failure here propagates to the caller instead
				// of being logged.
				IBaseline baseline = rtc.fetchLatest(baselineHandle);
				componentHandles.add(baseline.getComponent());
			}
			notifyPostDeliverBaseline(rtc, targetWorkspace, componentHandles.toArray(new IComponentHandle[0]), baselineHandles);
		}
	}
	
	/**
	 * Notification of a newly created stream, used to generate
	 * the ChangeEvent.
	 * 
	 * @param rtc 			the transaction context
	 * @param streamHandle				new stream
	 */
	public static void notifyPostCreateStream(ScmTransactionContext rtc, IWorkspaceHandle streamHandle) {
		// A failure to fetch or save is logged rather than thrown, so stream creation itself is
		// not undone by a missing event.
		try {
			IWorkspace stream = rtc.fetchLatest(streamHandle);
			IContributor contributor = rtc.getLoggedInContributor();
			// The stream's owner is cast to a process area handle. It picks the localized messages
			// and becomes the event's process area.
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.21", pa, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{XMLString.createFromPlainText(contributor.getName()).getXMLText(),
					XMLString.createFromPlainText(stream.getName()).getXMLText()}); //$NON-NLS-1$
			// The same string serves as both title and description. These stream lifecycle events
			// use the longer expiry.
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.newStream", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, null);
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
		
	}

	/**
	 * Notification of a deleted stream, used to generate
	 * the ChangeEvent.
	 * 
	 * @param rtc 			the transaction context
	 * @param stream				deleted stream
	 */
	public static void notifyPostDeleteStream(ScmTransactionContext rtc, IWorkspace stream) {
		// The deleted stream is passed in as an item and is not fetched again; only the
		// contributor is looked up.
		try {
			IContributor contributor = rtc.getLoggedInContributor();
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.22", pa, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{XMLString.createFromPlainText(contributor.getName()).getXMLText(), 
					XMLString.createFromPlainText(stream.getName()).getXMLText()}); //$NON-NLS-1$
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.deleteStream", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, null);
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
		
	}

	/**
	 * This escapes plain text as XML text, so names and labels can be embedded in the markup of
	 * titles and descriptions.
	 */
	private static String sanitize(String s) {
		return XMLString.createFromPlainText(s).getXMLText();
	}
	
	/**
	 * Notification of a baseline delivery into a stream, 
	 * used to generate the ChangeEvent.
	 * 
	 * @param rtc 			the transaction context
	 * @param streamHandle			stream to which we delivered
	 * @param componentHandles		components of the delivered seeds
	 * @param seedHandles			delivered seeds, one per component
	 */
	public static void notifyPostDeliverBaseline(ScmTransactionContext rtc,
			IWorkspaceHandle streamHandle, IComponentHandle[] componentHandles,
			IContextHandle[] seedHandles) {
		// Non-stream targets are ignored, matching the rule in notifyPostDeliverImpl.
		try{
			IWorkspace stream = rtc.fetchLatest(streamHandle);
			if (!stream.isStream())
				return;
			
			IContributor contributor = rtc.getLoggedInContributor();
			// Both lists are fetched in bulk. components.get(i) is then paired with seeds.get(i),
			// so the two handle arrays must be parallel.
			List<Item> components  = rtc.fetchLatest(Arrays.asList(componentHandles));
			List<Item> seeds  = rtc.fetchLatest(Arrays.asList(seedHandles));
			
			//create mapping from component to baseline
			Map<IComponent, IBaseline> baselines = new HashMap<IComponent, IBaseline>();
			// Seeds that are not baselines, such as workspaces, are skipped, so only baseline
			// deliveries produce events.
			for (int i=0; i < seeds.size(); i++){
				IContextHandle seed = (IContextHandle) seeds.get(i);
				if (seed instanceof IBaseline)
					baselines.put((IComponent) components.get(i), (IBaseline) seed);

			}
			
			// If no seed was a baseline, there is nothing to report.
			if (baselines.isEmpty())
				return;
			
			//for each component create the change event
			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			// One event is created per component. Iteration follows HashMap order, so the order of
			// the events between components is not fixed.
			for (Map.Entry<IComponent, IBaseline> e : baselines.entrySet()) {
				IComponent component = e.getKey();
				IBaseline baseline = e.getValue();
				String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.23", processArea, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{XMLString.createFromPlainText(contributor.getName()).getXMLText(), baseline.getId(), 
						XMLString.createFromPlainText(baseline.getName()).getXMLText(), XMLString.createFromPlainText(component.getName()).getXMLText(), 
						XMLString.createFromPlainText(stream.getName()).getXMLText()});
				// The description adds the baseline's comment, escaped like the names, to the
				// fields used in the title.
				String desc = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.24", processArea, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{XMLString.createFromPlainText(stream.getName()).getXMLText(), 
						XMLString.createFromPlainText(component.getName()).getXMLText(), 
						baseline.getId(), 
						XMLString.createFromPlainText(baseline.getName()).getXMLText(), 
						XMLString.createFromPlainText(baseline.getComment()).getXMLText()});
				
				// This map uses the same workspace-id and delivery-flag extensions as change set
				// delivery, so readers can treat both kinds of delivery alike.
				Map<String, String> stringExtensions = new HashMap<String, String>();
				stringExtensions.put(IWorkspace.ITEM_TYPE.getName(), stream.getItemId().getUuidValue());
				stringExtensions.put("com.ibm.team.scm.eventCategory.delivery", "true"); //$NON-NLS-1$
				
				// record the index if possible
				// XXX what if we're delivering a stream configuration
				List<ComponentEntryHandle> entry = WorkspaceUtils
						.findComponentEntriesForComponentsInWorkspace(stream,
								Collections.singleton(component), rtc
										.service(IInternalTransactionService.class),
								rtc.service(IServerQueryService.class), rtc
										.service(ITransactionService.class),
								rtc
										.service(IComponentMetadataProviderManagerService.class));

				// When the component has an entry in the stream, the first entry's index is
				// recorded as a decimal string. Otherwise the index extension is left out.
				if (! entry.isEmpty()) {
					ComponentEntry ce = rtc.fetchLatest(entry.get(0));
					stringExtensions.put("com.ibm.team.scm.eventCategory.delivery.baselines.index",
							Long.toString(ce.getIndex()));
				}

				// Unlike the other stream events, this one is attached to the baseline rather than
				// to the stream.
				createChangeEvent(rtc, baseline, "com.ibm.team.scm.eventCategory.baselineDelivery", title, desc,
						processArea, DELIVERY_CHANGEEVENT_EXPIRES, null, stringExtensions);
			}
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Notification of a component removed from a stream, used to generate
	 * the ChangeEvent.
	 * 
	 * @param rtc 			the transaction context
	 * @param stream				where the component was dropped from
	 * @param component			component handle to be removed 
	 */
	public static void notifyPostRemoveComponent(ScmTransactionContext rtc, IWorkspace stream, IComponentHandle component) {
		try {
			IContributor contributor = rtc.getLoggedInContributor();
			// The component is fetched so that its name can be shown and its UUID recorded as an
			// extension keyed by the component item type name.
			IComponent comp = (IComponent) rtc.fetchLatest(component);
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String componentName = XMLString.createFromPlainText(comp.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.25", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
					new Object[]{contributorName, componentName, streamName});
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.component.drop", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, 
					Collections.singletonMap(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue()));
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
		
	}
	
	public static void notifyPostUpdateComponents(
			ScmTransactionContext rtc,
			IWorkspace stream, IComponentOpDescriptor[] operations) {
		// The stream check is done once here, so none of the per-operation notifiers is called for
		// a plain workspace.
		if (!stream.isStream())
			return;
		// Each operation is reported on its own. Each notifier catches its own failure, so one
		// failed event does not stop the rest.
		for (IComponentOpDescriptor op : operations) {
			IComponentHandle component = op.getComponent();
			IContextHandle optionalSeed = op.getReplaceOrAddSeed();
			// Only kinds 1, 2 and 3 are handled; any other kind is silently skipped.
			switch (op.getKind()) {
			case 1: // add
				notifyPostAddComponent(rtc, stream, component, optionalSeed);
				break;
				
			case 2: // remove
				notifyPostRemoveComponent(rtc, stream, component);
				break;
				
			case 3: // replace
				notifyPostReplaceComponent(rtc, stream, component, optionalSeed);
				break;
			}
		}
	}
	
	public static void notifyPostAddComponent(ScmTransactionContext rtc, IWorkspace stream, IComponentHandle component, IContextHandle optionalSeedHandle) {	
		try{
			IContributor contributor = rtc.getLoggedInContributor();
			IComponent comp = (IComponent) rtc.fetchLatest(component);
			String title = null;
			// The seed is optional. It is fetched only when given, and it decides which title
			// template is used.
			IItem optionalSeed = getOptionalSeed(rtc, optionalSeedHandle);
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String stream_name = sanitize(stream.getName());
			String comp_name = sanitize(comp.getName());
			String contributor_name = sanitize(contributor.getName());
			// Template 26 is the plain form. It is also the fallback when a workspace or baseline
			// seed has a name that is blank after escaping and trimming.
			if (optionalSeed == null) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributor_name, comp_name, stream_name});	
			} else if (optionalSeed instanceof IWorkspace) {
				String name = sanitize( ((Workspace)optionalSeed).getName() );
				if (name.trim().length() != 0) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.27", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributor_name, comp_name, stream_name, name});
				} else {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributor_name, comp_name, stream_name});	
				}
			} else {
				// Any seed that is not a workspace is treated as a baseline and cast to one.
				String name = sanitize( ((Baseline)optionalSeed).getName()); //XXX do we need to check kind?
				if (name.trim().length() != 0) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.28", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributor_name, comp_name, stream_name, name});		
				} else {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributor_name, comp_name, stream_name});	
				}
			}
			Map<String, String> stringExtensions = new HashMap<String, String>();
			stringExtensions.put(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue());
			// The seed's item type name and UUID are recorded only when a seed handle was given,
			// both read from the handle.
			if (optionalSeedHandle != null) {
				stringExtensions.put("com.ibm.team.scm.eventCategory.stream.extension.seed.kind", optionalSeedHandle.getItemType().getName());			
				stringExtensions.put("com.ibm.team.scm.eventCategory.stream.extension.seed.id", optionalSeedHandle.getItemId().getUuidValue());			
			}
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.component.add", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, stringExtensions);
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
		
	}
	
	public static void notifyPostReplaceComponent(ScmTransactionContext rtc, IWorkspace stream, IComponentHandle component, IContextHandle optionalSeedHandle) {
		try{
			IContributor contributor = rtc.getLoggedInContributor();
			IComponent comp = (IComponent) rtc.fetchLatest(component);
			String title = null;
			// The same seed lookup as for adding a component. Here template 29 is the plain form
			// and the blank-name fallback.
			IItem optionalSeed = getOptionalSeed(rtc, optionalSeedHandle);
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String componentName = XMLString.createFromPlainText(comp.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			// This tests the handle rather than the fetched seed. The result is the same because
			// getOptionalSeed returns null only for a null handle.
			if (optionalSeedHandle == null) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributorName, componentName, streamName});
			} else if (optionalSeed instanceof IWorkspace) {
				String seedName = sanitize(((Workspace)optionalSeed).getName());
				if (seedName.trim().length() != 0){
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.30", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributorName, componentName, streamName, seedName});
				} else {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributorName, componentName, streamName});
				}
			} else {
				String seedName = sanitize(((Baseline)optionalSeed).getName());
				if (seedName.trim().length() != 0){
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.31", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributorName, componentName, streamName, seedName});
				} else {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
						new Object[]{contributorName, componentName, streamName});
				}
			}	
			Map<String, String> stringExtensions = new HashMap<String, String>();
			stringExtensions.put(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue());
			if (optionalSeedHandle != null) {
				// Unlike notifyPostAddComponent, the seed kind is read from the fetched item
				// rather than from the handle.
				stringExtensions.put("com.ibm.team.scm.eventCategory.stream.extension.seed.kind", optionalSeed.getItemType().getName());			
				stringExtensions.put("com.ibm.team.scm.eventCategory.stream.extension.seed.id", optionalSeedHandle.getItemId().getUuidValue());			
			}
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.component.replace", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, stringExtensions);
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
		
	}
	
	/**
	 * Returns null for a null handle. Workspace handles go through the typed fetch so that callers
	 * can cast the result to Workspace; any other context handle uses the generic fetch.
	 */
	private static IItem getOptionalSeed(ScmTransactionContext rtc, IContextHandle optionalSeedHandle)
			throws TeamRepositoryException {
		IItem optionalSeed = null;
		if (optionalSeedHandle != null) {
			if (optionalSeedHandle instanceof IWorkspaceHandle){
				optionalSeed = rtc.fetchLatest((IWorkspaceHandle) optionalSeedHandle);
			} else {
				optionalSeed = rtc.fetchLatest(optionalSeedHandle);
			}
		}
		return optionalSeed;
	}
	
	/**
	 * Builds the event for the given item and saves it through the change event service, returning
	 * the saved handle. The category, title and description are CharSequences, so callers can pass
	 * a StringBuffer as notifyPostDeliverImpl does.
	 */
	public static IChangeEventHandle createChangeEvent(
			ScmTransactionContext rtc,
			IItem item,
			CharSequence category, 
			CharSequence titleSequence, CharSequence descSequence,
			IAuditableHandle processArea,
			long expiration, IContributor user, Map<String, String> stringExtensions)
			throws TeamRepositoryException {
		ChangeEvent event = (ChangeEvent) IChangeEvent.FACTORY.newInstance(item);
		event.setCategory(category.toString());

		String title = titleSequence == null ? null : titleSequence.toString();
		String desc = descSequence == null ? null : descSequence.toString();
		
		// Null text becomes an empty string. Otherwise the text is truncated to the maximum length
		// that the change event model allows for that property.
		event.setTitle(title == null ? "" : ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title));
		event.setDescription(desc == null ? "" : ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, desc));  

		// The author is always the logged-in contributor, whatever user is passed in.
		event.setAuthor(rtc.getLoggedInContributor());

		Auditable auditable = rtc.fetchLatest(processArea);
		// For a process area, the context id is its project area. For any other auditable, the
		// context id comes from the user parameter, which must then be non-null.
		if (auditable instanceof IProcessArea) {
			IProcessArea processAreaItem = (IProcessArea) auditable;
			IProjectAreaHandle pa = processAreaItem.getProjectArea();
			
			event.setProcessArea(processArea);
			event.setContextId(pa.getItemId());
		} else {
			event.setProcessArea(processArea);
			event.setContextId(user.getItemId());
		}

		// The event time is the transaction time, but the expiry counts from the current wall
		// clock. For example, a delivery event expires 1209600000 ms after the moment of saving.
		event.setTime(rtc.getTransactionTime());
		event.setExpiration(new Timestamp(System.currentTimeMillis() + expiration));
		event.setOwnerNamespace("com.ibm.team.scm"); //$NON-NLS-1$		
		// Extensions are optional. When present, each entry becomes one string extension on the
		// event.
		if (stringExtensions != null) {
			for (Map.Entry<String, String> entry : stringExtensions.entrySet()) {
				event.setStringExtension(entry.getKey(), entry.getValue());
			}
		}
		return rtc.service(IChangeEventService.class).save(event);
	}
	

	public static void notifyPostStreamAttributeModification(
			ScmTransactionContext rtc, IWorkspace stream, String attributeName, IProcessAreaHandle ownerOverride) {
		try{
			IContributor contributor = rtc.getLoggedInContributor();
			// A non-null ownerOverride takes precedence over the stream's owner for both the
			// messages and the event's process area.
			IProcessAreaHandle pa = ownerOverride == null ? (IProcessAreaHandle) stream.getOwner() : ownerOverride;
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.32", pa, rtc.repositoryItemService()), //$NON-NLS-1$
					new Object[]{contributorName, attributeName, streamName});		
			// The attribute name appears in the title and is also stored as its own extension.
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.propertyChange", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, 
					Collections.singletonMap("com.ibm.team.scm.eventCategory.stream.extension.attribute", attributeName));
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}	
	}

	public static void notifyPostAddBaselineSet(ScmTransactionContext rtc,
			IWorkspace stream, IBaselineSetHandle baselineSetHandle) {
		try {
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			IContributor contributor = rtc.getLoggedInContributor();
			// The baseline set is fetched for its name, while the extension records the UUID read
			// directly from the handle.
			IBaselineSet baselineSet = (IBaselineSet) rtc.fetchLatest(baselineSetHandle);
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.33", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
					new Object[]{
					XMLString.createFromPlainText(contributor.getName()).getXMLText(),
					XMLString.createFromPlainText(baselineSet.getName()).getXMLText(),
					XMLString.createFromPlainText(stream.getName()).getXMLText()
			});
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.baselineset.add", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null,
					Collections.singletonMap(IBaselineSet.ITEM_TYPE.getName(), baselineSetHandle.getItemId().getUuidValue()));
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}	
	}

	public static void notifyPostRemoveBaselineSet(ScmTransactionContext rtc,
			IWorkspace stream, IBaselineSet deletedBaselineSet) {
		try {
			IContributor contributor = rtc.getLoggedInContributor();
			IProcessAreaHandle pa = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.34", pa, rtc.repositoryItemService()),  //$NON-NLS-1$
					new Object[]{
					XMLString.createFromPlainText(contributor.getName()).getXMLText(),
					XMLString.createFromPlainText(deletedBaselineSet.getName()).getXMLText(),
					XMLString.createFromPlainText(stream.getName()).getXMLText()
			});
			// The removed baseline set is passed in as an item, so its name and UUID are read
			// without a fetch.
			createChangeEvent(rtc, stream, "com.ibm.team.scm.eventCategory.stream.baselineset.remove", title, title, pa, LONG_CHANGEEVENT_EXPIRES, null, 
					Collections.singletonMap(IBaselineSet.ITEM_TYPE.getName(), deletedBaselineSet.getItemId().getUuidValue()));
		} catch (TeamRepositoryException e) {
			rtc.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}	
	}
}
