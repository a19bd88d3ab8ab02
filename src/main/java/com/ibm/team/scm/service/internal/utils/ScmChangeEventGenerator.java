/*
 * Builds and saves repository change events for stream activity: deliveries of change sets and
 * baselines, atomic updates, stream creation and deletion, component add, drop and replace,
 * attribute changes, and baseline set add and remove. Each public notify method fetches the items
 * it needs through the item service. It then builds a title, and for deliveries a description,
 * from message keys looked up for the stream's owning process area, XML-escaping each item name it
 * inserts. It sets category, expiration and string extensions, and every path ends in saveEvent.
 * Most methods log a TeamRepositoryException instead of throwing it; notifyPostAtomicUpdate lets
 * it propagate.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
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
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Holds only static entry points plus an instance run helper; notifyPostDeliver creates a
 * throwaway instance just to reach run, so the class has no fields or shared state beyond the
 * expiration constants.
 */
public class ScmChangeEventGenerator {

	/**
	 * One week in milliseconds: 7*24*60*60*1000 = 604,800,000. Because the literal is long, the
	 * multiples below stay exact: 26 weeks is 15,724,800,000 ms, which would overflow an int, 4
	 * weeks is 2,419,200,000 and 2 weeks is 1,209,600,000.
	 */
	static private final long ONE_WEEK = 7*24*60*60*1000l;
	/** Expiration time of long-lived stream change events is 26 weeks */
	public final static long LONG_CHANGEEVENT_EXPIRES = (26 * ONE_WEEK);
	/** Expiration time of user change events is 4 weeks */
	public final static long USER_CHANGEEVENT_EXPIRES = (4 * ONE_WEEK);
    /** Default expiration time of delivery event is 2 weeks */
	private static final long DELIVERY_CHANGEEVENT_EXPIRES = (2 * ONE_WEEK);

	/**
	 * Shared final step for every event. It stamps the current time, fetches the process area
	 * already set on the event and records that area's project area item id as the context id,
	 * then saves through the change event service. So callers must call setProcessArea before this
	 * method; each notify method does so just before saving.
	 */
	private static void saveEvent(AbstractScmService serviceContext, IChangeEvent workingCopy) throws TeamRepositoryException {
		workingCopy.setTime(new Timestamp(System.currentTimeMillis()));

		IChangeEventService eventService = serviceContext.getService(IChangeEventService.class);
		// A null property list is passed to fetchItem here, while the rest of the class passes
		// COMPLETE or an explicit property array.
		IProcessArea area = (IProcessArea) serviceContext.getRepositoryItemServiceForScm().fetchItem(workingCopy.getProcessArea(), null);
		workingCopy.setContextId(area.getProjectArea().getItemId());
		eventService.save(workingCopy);
	}

	/**
	 * Records a delivery event for one change set applied to a stream. The layout matches
	 * notifyPostDeliverImpl, but the summary is always appended, the label separator is "<br/>",
	 * and the title uses key 35. Nothing is recorded when the target is not a stream, and
	 * repository failures propagate to the caller instead of being logged.
	 */
	public static void notifyPostAtomicUpdate(IChangeSetHandle outgoingChangeSet,
			IWorkspaceHandle targetWorkspaceHandle,
			IRepositoryItemService itemService,
			AbstractScmService serviceContext)
				throws TeamRepositoryException {

		Workspace targetWorkspace = (Workspace)itemService.fetchItem(targetWorkspaceHandle, IRepositoryItemService.COMPLETE);
		// Only streams get delivery events; a plain workspace target returns before any other
		// fetch or message lookup.
		if (!targetWorkspace.isStream())
			return;

		// The full contributor record is fetched because its name goes into the title; the event
		// author below is set from the handle itself.
		IContributor loggedInContributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);

		StringBuffer desc = new StringBuffer();
		IChangeSet firstChangeSet = null;
		IChangeSetLinkSummary firstSummary = null;

		IScmService scmService = serviceContext.getService(IScmService.class);
		// Link summaries are requested for the single change set with no synchronization times, so
		// the loop below normally runs once; each summary names its change set and carries the
		// summary text shown in the event.
		IChangeSetLinkSummary[] summaries = scmService.getChangeSetLinkSummaries(
				new IChangeSetHandle[] { outgoingChangeSet },
				new ISynchronizationTimes[0],
				null);
		// The process area is resolved from the target stream once and reused for every message
		// lookup and for the event itself, so all text is localized for the stream's owning area.
		IProcessArea processArea = ProcessUtils.getProcessArea(targetWorkspace, itemService);
		// Each summary appends one block to the description: the change set label with its change
		// counts, the summary text, and a horizontal rule. The first change set and summary are
		// remembered for the title and as the event's source item.
		for (int i = 0; i < summaries.length; i++) {
			IChangeSetLinkSummary summary = summaries[i];
			// fetch the change set
			ChangeSet underlyingChangeSet = (ChangeSet)itemService.fetchItem(summary.getChangeSet(), IRepositoryItemService.COMPLETE);
			if (firstChangeSet == null) {
				firstChangeSet = underlyingChangeSet;
				firstSummary = summary;
			}

			// The full context label is joined with a line break markup separator and then
			// XML-escaped by sanitize.
			String escapedComment = sanitize(ChangeSetLocationFactory.getFullContextLabel(underlyingChangeSet, "<br/>"));
			// Key 0 is bound with the escaped label and the counts string from describe, so the
			// counts appear next to each change set.
			desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.0", processArea, itemService), new Object[] { escapedComment, describe(underlyingChangeSet, processArea, itemService) }, new Object[] { })); //$NON-NLS-1$
			desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.1", processArea, itemService), XMLString.createFromPlainText(summary.getSummary()).getXMLText(), new Object[] {}));  //$NON-NLS-1$
			desc.append("<hr>");  //$NON-NLS-1$
		}

		String title = null;
		{
			// Title text prefers the first summary's escaped text; when that is empty it falls
			// back to the first change set's context label joined with spaces instead of line
			// breaks, since a title is a single line.
			IChangeSetLinkSummary summary = firstSummary;

			String titleExtension = XMLString.createFromPlainText(summary.getSummary()).getXMLText();
			
			if (titleExtension == null || "".equals(titleExtension))  //$NON-NLS-1$
				titleExtension = sanitize(ChangeSetLocationFactory.getFullContextLabel(firstChangeSet, " ")); //$NON-NLS-1$

			// Key 35 takes three arguments in order: escaped contributor name, title extension,
			// escaped stream name.
			title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.35", processArea, itemService), new Object[] { XMLString.createFromPlainText(loggedInContributor.getName()).getXMLText(), titleExtension, XMLString.createFromPlainText(targetWorkspace.getName()).getXMLText() }, new Object[] {}); //$NON-NLS-1$
		}

		// A description longer than 30,000 characters is replaced wholesale by the fixed text of
		// key 4 rather than cut, so a delivery of many change sets shows that message instead of a
		// partial list.
		if (desc.length() > 30000)
			desc = new StringBuffer(Messages.getProcessAreaString("ScmChangeEventGenerator.4", processArea, itemService)); //$NON-NLS-1$

		// The event is anchored on the first change set, and setTitleAndDescription truncates both
		// strings to the lengths the change event item allows.
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(firstChangeSet);
		event.setAuthor(serviceContext.getAuthenticatedContributor());
		event.setCategory("com.ibm.team.scm.eventCategory.delivery");
		setTitleAndDescription(event, title.toString(), desc.toString());
		event.setProcessArea(processArea);
		// Delivery events expire two weeks after creation, for example created at time T they
		// expire at T + 1,209,600,000 ms.
		event.setExpiration(new Timestamp(System.currentTimeMillis() + DELIVERY_CHANGEEVENT_EXPIRES));
		// The stream's UUID is stored under the workspace item type name and a delivery flag
		// extension is set to "true"; the same two extensions are written by notifyPostDeliverImpl
		// and notifyPostDeliverBaseline.
		event.setStringExtension(IWorkspace.ITEM_TYPE.getName(), targetWorkspace.getItemId().getUuidValue());
		event.setStringExtension("com.ibm.team.scm.eventCategory.delivery", "true");  //$NON-NLS-1$  //$NON-NLS-2$
		saveEvent(serviceContext, event);
	}

	/**
	 * Records one delivery event for any number of change sets delivered to a stream. Like
	 * notifyPostAtomicUpdate, it returns early for a non-stream target, appends one description
	 * block per link summary and anchors the event on the first change set. The title names the
	 * summary when one change set is delivered and the count otherwise.
	 */
	private static void notifyPostDeliverImpl(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] outgoingChangeSetHandles, IWorkspaceHandle targetWorkspaceHandle, IRepositoryItemService itemService, AbstractScmService serviceContext) throws TeamRepositoryException {

		Workspace targetWorkspace = (Workspace)itemService.fetchItem(targetWorkspaceHandle, IRepositoryItemService.COMPLETE);
		if (!targetWorkspace.isStream())
			return;

		IContributor loggedInContributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);

		StringBuffer desc = new StringBuffer();
		IChangeSet firstChangeSet = null;
		IChangeSetLinkSummary firstSummary = null;


		IScmService scmService = serviceContext.getService(IScmService.class);
		IChangeSetLinkSummary[] summaries = scmService.getChangeSetLinkSummaries(
				outgoingChangeSetHandles,
				new ISynchronizationTimes[0],
				null);
		IProcessArea processArea = ProcessUtils.getProcessArea(targetWorkspace, itemService);
		for (int i = 0; i < summaries.length; i++) {
			IChangeSetLinkSummary summary = summaries[i];
			// fetch the change set
			ChangeSet underlyingChangeSet = (ChangeSet)itemService.fetchItem(summary.getChangeSet(), IRepositoryItemService.COMPLETE);
			if (firstChangeSet == null) {
				firstChangeSet = underlyingChangeSet;
				firstSummary = summary;
			}

			String escapedComment = sanitize(ChangeSetLocationFactory.getFullContextLabel(underlyingChangeSet, "<br>"));
			desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.0", processArea, itemService), new Object[] { escapedComment, describe(underlyingChangeSet, processArea, itemService) }, new Object[] { })); //$NON-NLS-1$
			// The per-change-set summary line is added only when more than one change set is
			// delivered and the summary is not empty; with a single change set its summary is
			// already shown in the title instead.
			if (outgoingChangeSetHandles.length > 1 && !"".equals(summary.getSummary()))   //$NON-NLS-1$
				desc.append(NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.1", processArea, itemService), XMLString.createFromPlainText(summary.getSummary()).getXMLText(), new Object[] {}));  //$NON-NLS-1$
			desc.append("<hr>");  //$NON-NLS-1$
		}
		String title = null;
		// The title choice depends on how many handles were passed, not on how many summaries came
		// back. One handle uses key 2 with the summary or label; two or more use key 3 with the
		// count, so delivering 3 change sets binds the number 3 as the second argument.
		if (outgoingChangeSetHandles.length == 1) {
			IChangeSetLinkSummary summary = firstSummary;

			String titleExtension = XMLString.createFromPlainText(summary.getSummary()).getXMLText();
			
			if (titleExtension == null || "".equals(titleExtension))  //$NON-NLS-1$
				titleExtension = sanitize(ChangeSetLocationFactory.getFullContextLabel(firstChangeSet, " ")); //$NON-NLS-1$

			title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.2", processArea, itemService), new Object[] { XMLString.createFromPlainText(loggedInContributor.getName()).getXMLText(), titleExtension, XMLString.createFromPlainText(targetWorkspace.getName()).getXMLText() }, new Object[] {}); //$NON-NLS-1$
		} else
			title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.3", processArea, itemService), new Object[] { XMLString.createFromPlainText(loggedInContributor.getName()).getXMLText(), outgoingChangeSetHandles.length, XMLString.createFromPlainText(targetWorkspace.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$

		// Same 30,000 character cap as the atomic update path: an oversized description becomes
		// the fixed key 4 text.
		if (desc.length() > 30000)
			desc = new StringBuffer(Messages.getProcessAreaString("ScmChangeEventGenerator.4", processArea, itemService)); //$NON-NLS-1$

		IChangeEvent event = IChangeEvent.FACTORY.newInstance(firstChangeSet);
		event.setAuthor(serviceContext.getAuthenticatedContributor());
		event.setCategory("com.ibm.team.scm.eventCategory.delivery");
		setTitleAndDescription(event, title.toString(), desc.toString());
		event.setProcessArea(processArea);
		event.setExpiration(new Timestamp(System.currentTimeMillis() + DELIVERY_CHANGEEVENT_EXPIRES));
		event.setStringExtension(IWorkspace.ITEM_TYPE.getName(), targetWorkspace.getItemId().getUuidValue());
		event.setStringExtension("com.ibm.team.scm.eventCategory.delivery", "true");  //$NON-NLS-1$  //$NON-NLS-2$
		saveEvent(serviceContext, event);
	}

	/**
	 * Builds the counts string for one change set. Each change is classified by its kind value
	 * into adds, deletes, modifications or moves, and one of sixteen message keys (5 to 20) is
	 * picked from which of those four counts are nonzero. The first argument is always
	 * changes.size(), which also counts changes skipped here. For kinds [1, 6, 4, 16, 0] the
	 * counts are adds=1, mods=1, moves=1, dels=1 with size 5, so key 5 is bound with (5, 1, 1, 1,
	 * 1).
	 */
	private static String describe(IChangeSet cs, IProcessAreaHandle processArea, IRepositoryItemService itemService) {
		List<? extends IChange> changes = cs.changes();
		int mods = 0;
		int dels = 0;
		int adds = 0;
		int pure_moves = 0;

		for (IChange change : changes) {
			switch (change.kind()) {
				// A kind of 0 is skipped entirely but still counts toward changes.size() in the
				// result.
				case 0:
					continue;
				// Kinds 1 and 16 are matched exactly, so a kind combining bit 1 or 16 with other
				// bits falls to the default branch.
				case 1:
					adds++;
					break;
				case 16:
					dels++;
					break;
				// In the default branch bit 2 counts as a modification even when bit 4 or 8 is
				// also set, for example kind 6 counts once in mods, and only kinds with bit 4 or 8
				// and without bit 2 count as moves. A kind with none of bits 2, 4 or 8, such as
				// 17, is counted in none of the four totals.
				default:
					// modification bit wins over the move bits
					if ((change.kind() & 2) != 0) {
						mods++;
						break;
					}
					if ((change.kind() & 4) != 0)
						pure_moves++;
					else if ((change.kind() & 8) != 0)
						pure_moves++;
			}
		}
		// The nested tests walk adds, then dels, then mods, then moves; each key takes only the
		// counts that are nonzero, in that order after the total, so for adds=2 and mods=3 only,
		// key 10 gets (size, 2, 3).
		if (adds != 0)
			if (dels != 0)
				if (mods != 0)
					if (pure_moves != 0)
						return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.5", processArea, itemService), new Object[] { changes.size(), adds, dels, mods, pure_moves }, new Object[] {}); //$NON-NLS-1$
					else
						return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.6", processArea, itemService), new Object[] { changes.size(), adds, dels, mods }, new Object[] {}); //$NON-NLS-1$
				else if (pure_moves != 0)
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.7", processArea, itemService), new Object[] { changes.size(), adds, dels, pure_moves }, new Object[] {}); //$NON-NLS-1$
				else
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.8", processArea, itemService), new Object[] { changes.size(), adds, dels }, new Object[] {}); //$NON-NLS-1$
			else if (mods != 0)
				if (pure_moves != 0)
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.9", processArea, itemService), new Object[] { changes.size(), adds, mods, pure_moves }, new Object[] {}); //$NON-NLS-1$
				else
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.10", processArea, itemService), new Object[] { changes.size(), adds, mods }, new Object[] {}); //$NON-NLS-1$
			else if (pure_moves != 0)
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.11", processArea, itemService), new Object[] { changes.size(), adds, pure_moves }, new Object[] {}); //$NON-NLS-1$
			else
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.12", processArea, itemService), new Object[] { changes.size(), adds }, new Object[] {}); //$NON-NLS-1$
		else if (dels != 0)
			if (mods != 0)
				if (pure_moves != 0)
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.13", processArea, itemService), new Object[] { changes.size(), dels, mods, pure_moves }, new Object[] {}); //$NON-NLS-1$
				else
					return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.14", processArea, itemService), new Object[] { changes.size(), dels, mods }, new Object[] {}); //$NON-NLS-1$
			else if (pure_moves != 0)
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.15", processArea, itemService), new Object[] { changes.size(), dels, pure_moves }, new Object[] {}); //$NON-NLS-1$
			else
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.16", processArea, itemService), new Object[] { changes.size(), dels }, new Object[] {}); //$NON-NLS-1$
		else if (mods != 0)
			if (pure_moves != 0)
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.17", processArea, itemService), new Object[] { changes.size(), mods, pure_moves }, new Object[] {}); //$NON-NLS-1$
			else
				return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.18", processArea, itemService), new Object[] { changes.size(), mods }, new Object[] {}); //$NON-NLS-1$
		else if (pure_moves != 0)
			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.19", processArea, itemService), new Object[] { changes.size(), pure_moves }, new Object[] {}); //$NON-NLS-1$
		else
			return NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.20", processArea, itemService), new Object[] { changes.size() }, new Object[] {}); //$NON-NLS-1$
	}

	/**
	 * Generate notifications when change sets and baselines are delivered
	 *
	 * @param workspaceHandle
	 * @param outgoingChangeSetHandles
	 * @param baselineHandles
	 * @param targetWorkspace
	 * @param serviceContext
	 * @param itemService
	 */
	public static void notifyPostDeliver(
			final IWorkspaceHandle workspaceHandle,
			final IChangeSetHandle[] outgoingChangeSetHandles,
			final IBaselineHandle[] baselineHandles,
			final IWorkspaceHandle targetWorkspace,
			final AbstractScmService serviceContext,
			final IRepositoryItemService itemService) {

		// All delivery work runs inside run, which catches every Exception, including runtime
		// ones, and logs it with the "Generating Deliver Events" label, so a failure never reaches
		// the deliver caller. A change set failure also skips the baseline events that would
		// follow in the same runnable.
		new ScmChangeEventGenerator().run("Generating Deliver Events", serviceContext.getLog(), new IScmChangeEventRunnable() { //$NON-NLS-1$
			public void run() throws TeamRepositoryException {
				// Change set and baseline events are generated independently: an empty change set
				// array skips the change set event, and an empty baseline array skips the baseline
				// loop.
				if (outgoingChangeSetHandles.length > 0)
					notifyPostDeliverImpl(workspaceHandle, outgoingChangeSetHandles, targetWorkspace, itemService, serviceContext);
				if (baselineHandles.length > 0) {
					List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
					// Each baseline is fetched to learn its component, building a component list
					// whose index i lines up with baselineHandles[i]; notifyPostDeliverBaseline
					// depends on that alignment to pair them.
					for (int i = 0; i < baselineHandles.length; i++) {
						IBaselineHandle baselineHandle = baselineHandles[i];

						IBaseline baseline = (IBaseline)itemService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
						componentHandles.add(baseline.getComponent());
					}
					// The baseline handles are passed as the seed array, so every seed in that
					// call is a baseline and each component gets its own event.
					notifyPostDeliverBaseline(itemService, serviceContext, targetWorkspace, componentHandles.toArray(new IComponentHandle[componentHandles.size()]), baselineHandles);
				}
			}
		});

	}

	/**
	 * A unit of event work that may throw a repository exception, run by run so its failures are
	 * logged in one place.
	 */
	private interface IScmChangeEventRunnable {
		public void run() throws TeamRepositoryException;
	}

	/**
	 * Generate an event when a stream is created
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param streamHandle
	 */
	public static void notifyPostCreateStream(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			final IWorkspaceHandle streamHandle) {

		try {
			// The stream is fetched in full for its name and owner, while the contributor fetch
			// asks for a single property because only its name is used.
			IWorkspace stream = (IWorkspace)itemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});

			// The event is anchored on the new stream. Title and description are the same key 21
			// string, with the contributor and stream names escaped.
			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.newStream");

			// The stream owner is cast to a process area handle and used both for message lookup
			// and as the event's process area, which saveEvent then uses to find the project area.
			IProcessAreaHandle owner = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.21", owner, itemService), new Object[] { XMLString.createFromPlainText(contributor.getName()).getXMLText(), XMLString.createFromPlainText(stream.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$

			setTitleAndDescription(event, title, title);
			// Stream lifecycle and configuration events use the 26 week expiration rather than the
			// 2 week delivery one.
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(owner);
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			// Failure is logged with the shared change event failure message and swallowed, so the
			// stream creation itself is unaffected.
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate an event when a stream is deleted
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 */
	public static void notifyPostDeleteStream(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			final IWorkspace stream) {

		// The deleted stream is passed in as a full item, not a handle, so its name and owner are
		// read from that object with no fetch; only the contributor is fetched.
		try {
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.deleteStream");

			IProcessAreaHandle owner = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.22", owner, itemService), new Object[] { XMLString.createFromPlainText(contributor.getName()).getXMLText(), XMLString.createFromPlainText(stream.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$

			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(owner);
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Turns plain text into XML-escaped text through XMLString; it is used wherever a name or
	 * label is inserted into event markup.
	 */
	private static String sanitize(String s) {
		return XMLString.createFromPlainText(s).getXMLText();
	}

	/**
	 * Generate an event for each baseline delivered to a stream
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param streamHandle
	 * @param componentHandles
	 * @param seedHandles
	 */
	public static void notifyPostDeliverBaseline(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			IWorkspaceHandle streamHandle,
			IComponentHandle[] componentHandles,
			IContextHandle[] seedHandles) {

		// Emits one event per component that received a baseline. componentHandles[i] must
		// describe the same entry as seedHandles[i], because the fetched arrays are paired by
		// index. Seeds that are not baselines are ignored, and a non-stream target or a call with
		// no baseline seeds saves nothing.
		try {
			IWorkspace stream = (IWorkspace)itemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
			if (!stream.isStream())
				return;

			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);

			// Both arrays are fetched in full in one call each, keeping their order so that
			// components[i] still matches seeds[i].
			IItem[] components = itemService.fetchItems(componentHandles, IRepositoryItemService.COMPLETE);
			IItem[] seeds = itemService.fetchItems(seedHandles, IRepositoryItemService.COMPLETE);

			// The map is keyed by component, so when two baselines arrive for the same component
			// the later one in the array replaces the earlier and only one event is saved for that
			// component.
			Map<IComponent,IBaseline> baselines = new HashMap<IComponent, IBaseline>();
			for (int i = 0; i < seeds.length; i++) {
				IContextHandle seed = (IContextHandle) seeds[i];
				// Only baseline seeds produce events; other context kinds are dropped, and if none
				// remain the method returns before any event is built.
				if (seed instanceof IBaseline)
					baselines.put((IComponent) components[i], (IBaseline) seed);
			}
			if (baselines.isEmpty())
				return;

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			for (IComponent component : baselines.keySet()) {
				IBaseline baseline = baselines.get(component);
				// Each event is anchored on the baseline itself and uses key 23 for the title and
				// key 24 for the description; both embed the baseline id and the escaped baseline,
				// component and stream names, and the description adds the baseline comment.
				IChangeEvent event = IChangeEvent.FACTORY.newInstance(baseline);
				event.setCategory("com.ibm.team.scm.eventCategory.baselineDelivery");
				
				String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.23", processArea, itemService), new Object[] { XMLString.createFromPlainText(contributor.getName()).getXMLText(), baseline.getId(), XMLString.createFromPlainText(baseline.getName()).getXMLText(), XMLString.createFromPlainText(component.getName()).getXMLText(), XMLString.createFromPlainText(stream.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$
				String desc = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.24", processArea, itemService), new Object[] { XMLString.createFromPlainText(stream.getName()).getXMLText(), XMLString.createFromPlainText(component.getName()).getXMLText(), baseline.getId(), XMLString.createFromPlainText(baseline.getName()).getXMLText(), XMLString.createFromPlainText(baseline.getComment()).getXMLText() }, new Object[] {}); //$NON-NLS-1$
				setTitleAndDescription(event, title, desc.toString());

				// Here the process area is set only when the owner is a process area handle.
				IAuditableHandle owner = stream.getOwner();
				if (owner instanceof IProcessAreaHandle)
					event.setProcessArea(owner);
				event.setStringExtension(IWorkspace.ITEM_TYPE.getName(), stream.getItemId().getUuidValue());
				event.setStringExtension("com.ibm.team.scm.eventCategory.delivery", "true");  //$NON-NLS-1$  //$NON-NLS-2$
				// Baseline deliveries share the two week delivery expiration and the same stream
				// id and delivery flag extensions as change set deliveries.
				event.setExpiration(new Timestamp(System.currentTimeMillis() + DELIVERY_CHANGEEVENT_EXPIRES));

				// The component entry for this component in the stream is looked up so its index
				// can be stored; when the stream has no entry for the component, the index
				// extension is left out.
				List<ComponentEntryHandle> entry = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(stream, Collections.singleton(component), serviceContext.getService(IInternalTransactionService.class), serviceContext.getService(IServerQueryService.class), serviceContext.getService(ITransactionService.class), serviceContext.getService(IComponentMetadataProviderManagerService.class));
				if (!entry.isEmpty()) {
					// Only the first matching entry's index is recorded, written as a decimal
					// string.
					ComponentEntry e = (ComponentEntry) itemService.fetchItem(entry.get(0), IRepositoryItemService.COMPLETE);
					event.setStringExtension("com.ibm.team.scm.eventCategory.delivery.baselines.index",  //$NON-NLS-1$
							Long.toString(e.getIndex()));
				}
				
				saveEvent(serviceContext, event);
			}
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Truncates title and description to the maximum lengths defined for the change event item's
	 * properties before setting them, so overly long text is cut rather than rejected on save.
	 */
	private static void setTitleAndDescription(IChangeEvent event, String title, String description) {
		event.setTitle(ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title));
		event.setDescription(ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, description));
	}

	/**
	 * The label is appended directly after the shared failure message, with no separator added
	 * here.
	 */
	private void handleChangeEventErrors(String whatWasHappening, Log log, Exception e) {
		log.error(LogMessageUtil.getChangeEventFailureMessage() + whatWasHappening, e);
	}

	/**
	 * Runs one unit of work and logs any Exception from it under the given label, so callers of
	 * notifyPostDeliver never see event generation errors.
	 */
	private void run(String name, Log log, IScmChangeEventRunnable r) {
		try {
			r.run();
		} catch (Exception e) {
			handleChangeEventErrors(name, log, e);
		}
	}

	/**
	 * Generate an event when a component is removed from a stream
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param component
	 */
	public static void notifyPostRemoveComponent(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			IWorkspace stream,
			IComponentHandle component) {

		try {
			// Only the name properties of the contributor and component are fetched, since nothing
			// else about them is used.
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});
			IComponent comp = (IComponent) itemService.fetchItem(component, new String[] {IComponent.NAME_PROPERTY});

			// The event is anchored on the stream, not on the component; the component id is
			// stored below as an extension instead.
			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.component.drop");

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String componentName = XMLString.createFromPlainText(comp.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.25", processArea, itemService), new Object[] {  //$NON-NLS-1$
				contributorName,
				componentName,
				streamName
			}, new Object[] {});
			// Title and description are the same key 25 string with contributor, component and
			// stream names in that order.
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			// The removed component's UUID is stored under the component item type name, so a
			// consumer can tell which component was dropped.
			event.setStringExtension(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue());
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate events when components are added/replaced/dropped from a stream
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param operations
	 */
	public static void notifyPostUpdateComponents(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			final IWorkspace stream,
			final IComponentOpDescriptor[] operations) {

		// Each operation produces its own event and the callees log their own repository failures,
		// so one failing operation does not stop events for the rest.
		for (IComponentOpDescriptor op : operations) {
			IComponentHandle component = op.getComponent();
			IContextHandle optionalSeed = op.getReplaceOrAddSeed();
			// Kinds other than 1, 2 and 3 produce no event.
			switch (op.getKind()) {
				case 1: // add
					notifyPostAddComponent(itemService, serviceContext, stream, component, optionalSeed);
					break;
				case 2: // drop
					notifyPostRemoveComponent(itemService, serviceContext, stream, component);
					break;
				case 3: // replace
					notifyPostReplaceComponent(itemService, serviceContext, stream, component, optionalSeed);
			}
		}
	}

	/**
	 * Generate an event when a component is added to a stream or changed its seed
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param component
	 * @param optionalSeedHandle
	 */
	public static void notifyPostAddComponent(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			IWorkspace stream,
			IComponentHandle component,
			IContextHandle optionalSeedHandle) {

		// Builds a component-add event whose title depends on the optional seed. No seed uses key
		// 26, a workspace seed with a non-blank name uses key 27 and a baseline seed with a
		// non-blank name uses key 28. A seed whose escaped name is blank falls back to key 26.
		// When a seed handle is given, its item type name and UUID are stored as extensions.
		try {
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});
    		IComponent comp = (IComponent) itemService.fetchItem(component, new String[] {IComponent.NAME_PROPERTY});

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.component.add");

			String title = null;
			// The seed is fetched only when a handle is given; with a null handle no fetch happens
			// and the no-seed title is used.
			IItem optionalSeed = optionalSeedHandle == null ? null : itemService.fetchItem(optionalSeedHandle, IRepositoryItemService.COMPLETE);

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			String streamName = sanitize(stream.getName());
			String componentName = sanitize(comp.getName());
			String contributorName = sanitize(contributor.getName());
			if (optionalSeed == null) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", processArea, itemService), new Object[] {  //$NON-NLS-1$
						contributorName,
						componentName,
						streamName
				}, new Object[] {});
			} else if (optionalSeed instanceof IWorkspace) {
				// Workspace seeds are cast to the internal Workspace class to read the name, which
				// is escaped before it is tested for blankness.
				String name = sanitize(((Workspace) optionalSeed).getName());
				if (name.trim().length() != 0)
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.27", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName,
							name
					}, new Object[] {});
				else
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName
					}, new Object[] {});
			} else {
				// Any seed that is not a workspace is taken to be a baseline here.
				String name = sanitize(((Baseline) optionalSeed).getName());
				if (name.trim().length() != 0)
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.28", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName,
							name
					}, new Object[] {});
				else
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.26", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName
					}, new Object[] {});
			}
			// The chosen title serves as the description too, and the event uses the 26 week
			// expiration.
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			event.setStringExtension(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue());
			// Seed extensions are taken from the handle, so they are written whenever a handle was
			// passed.
			if (optionalSeedHandle != null) {
				event.setStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.kind",  //$NON-NLS-1$
						optionalSeedHandle.getItemType().getName());
				event.setStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.id",  //$NON-NLS-1$
						optionalSeedHandle.getItemId().getUuidValue());
			}

			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate an event when a component is added/replaced on a stream or changed its seed
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param component
	 * @param optionalSeedHandle
	 */
	public static void notifyPostReplaceComponent(
			final IRepositoryItemService itemService,
			final AbstractScmService serviceContext,
			IWorkspace stream,
			IComponentHandle component,
			IContextHandle optionalSeedHandle) {

		// Builds a component-replace event in the same way as notifyPostAddComponent, using key 29
		// for no seed or a blank seed name, key 30 for a named workspace seed and key 31 for a
		// named baseline seed, and storing seed kind and id extensions when a seed is given.
		try {
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});
    		IComponent comp = (IComponent) itemService.fetchItem(component, new String[] {IComponent.NAME_PROPERTY});

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.component.replace");

			String title = null;
			IItem optionalSeed = optionalSeedHandle == null ? null : itemService.fetchItem(optionalSeedHandle, IRepositoryItemService.COMPLETE);

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String componentName = XMLString.createFromPlainText(comp.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			// Here the branch tests the handle rather than the fetched seed, which gives the same
			// result because the seed is fetched exactly when the handle is non-null.
			if (optionalSeedHandle == null) {
				title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", processArea, itemService), new Object[] {  //$NON-NLS-1$
						contributorName,
						componentName,
						streamName
				}, new Object[] {});
			} else if (optionalSeed instanceof IWorkspace) {
				String seedName = sanitize(((Workspace) optionalSeed).getName());
				if (seedName.trim().length() != 0)
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.30", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName,
							seedName
					}, new Object[] {});
				else
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName
					}, new Object[] {});
			} else {
				String seedName = sanitize(((Baseline) optionalSeed).getName());
				if (seedName.trim().length() != 0)
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.31", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName,
							seedName
					}, new Object[] {});
				else
					title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.29", processArea, itemService), new Object[] {  //$NON-NLS-1$
							contributorName,
							componentName,
							streamName
					}, new Object[] {});
			}
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			event.setStringExtension(IComponent.ITEM_TYPE.getName(), comp.getItemId().getUuidValue());
			// The seed kind extension is read from the fetched seed item and the id from the
			// handle.
			if (optionalSeedHandle != null) {
				event.setStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.kind",  //$NON-NLS-1$
						optionalSeed.getItemType().getName());
				event.setStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.id",  //$NON-NLS-1$
						optionalSeedHandle.getItemId().getUuidValue());
			}

			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate an event when a stream attribute changed
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param attributeName
	 * @param newValue
	 */
	public static void notifyPostStreamAttributeModification(
			final IRepositoryItemService itemService,
			final ScmService serviceContext,
			IWorkspace stream,
			String attributeName,
			Object newValue) {

		// Records a property change on a stream with key 32, binding the contributor name, the
		// attribute name as passed and the stream name. The attribute name is also stored as an
		// extension, so a consumer can find which attribute changed without parsing the title.
		try {
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.propertyChange");

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			String contributorName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			String streamName = XMLString.createFromPlainText(stream.getName()).getXMLText();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.32", processArea, itemService), new Object[] {  //$NON-NLS-1$
					contributorName,
					attributeName,
					streamName
			}, new Object[] {});
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			event.setStringExtension("com.ibm.team.scm.eventCategory.stream.extension.attribute", attributeName);  //$NON-NLS-1$
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate an event when a baseline set is added to a stream
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param baselineSetHandle
	 */
	public static void notifyPostAddBaselineSet(
			final IRepositoryItemService itemService,
			final ScmService serviceContext,
			IWorkspace stream,
			IBaselineSetHandle baselineSetHandle){

		// The baseline set is fetched in full so its name can be used in the key 33 title; its id
		// for the extension comes from the handle.
		try {
			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});
			IBaselineSet b = (IBaselineSet) itemService.fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.baselineset.add");

			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.33", processArea, itemService), new Object[] { XMLString.createFromPlainText(contributor.getName()).getXMLText(), XMLString.createFromPlainText(b.getName()).getXMLText(), XMLString.createFromPlainText(stream.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			// The baseline set UUID is stored under the baseline set item type name, matching the
			// extension written for removals.
			event.setStringExtension(IBaselineSet.ITEM_TYPE.getName(), baselineSetHandle.getItemId().getUuidValue());
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}

	/**
	 * Generate an event when a baseline set is removed from a stream.
	 *
	 * @param itemService
	 * @param serviceContext
	 * @param stream
	 * @param deletedBaselineSet
	 */
	public static void notifyPostRemoveBaselineSet(
			final IRepositoryItemService itemService,
			final ScmService serviceContext,
			IWorkspace stream,
			IBaselineSet deletedBaselineSet) {

		// The removed baseline set is passed as an item, so its name and id are read from it
		// without a fetch; only the contributor is fetched.
		try {
			IContributor contributor = (IContributor)itemService.fetchItem(serviceContext.getAuthenticatedContributor(), new String[] {IWorkspace.NAME_PROPERTY});

			IChangeEvent event = IChangeEvent.FACTORY.newInstance(stream);
			event.setAuthor(serviceContext.getAuthenticatedContributor());
			event.setCategory("com.ibm.team.scm.eventCategory.stream.baselineset.remove");

			IProcessAreaHandle processArea = (IProcessAreaHandle) stream.getOwner();
			String title = NLS.bind(Messages.getProcessAreaString("ScmChangeEventGenerator.34", processArea, itemService), new Object[] { XMLString.createFromPlainText(contributor.getName()).getXMLText(), XMLString.createFromPlainText(deletedBaselineSet.getName()).getXMLText(), XMLString.createFromPlainText(stream.getName()).getXMLText() }, new Object[] {});  //$NON-NLS-1$
			setTitleAndDescription(event, title, title);
			event.setExpiration(new Timestamp(System.currentTimeMillis() + LONG_CHANGEEVENT_EXPIRES));

			event.setProcessArea(processArea);
			// The removed set's UUID is recorded under the same extension key used when a baseline
			// set is added, so add and remove events for one set share that value.
			event.setStringExtension(IBaselineSet.ITEM_TYPE.getName(), deletedBaselineSet.getItemId().getUuidValue());
			saveEvent(serviceContext, event);
		} catch (TeamRepositoryException e) {
			serviceContext.getLog().error(LogMessageUtil.getChangeEventFailureMessage(), e);
		}
	}
}
