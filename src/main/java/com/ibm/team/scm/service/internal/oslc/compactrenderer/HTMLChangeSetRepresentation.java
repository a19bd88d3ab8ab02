/*
 * Builds and sends the HTML preview page for one change set. The page shows the author, as a
 * mailto link when the e-mail address forms a valid URI, plus the last change date and the
 * comment. It then lists linked work items and change requests. The constructor captures one
 * request's state, and serializeCompactPreview fetches the author and link items before assembling
 * the page with MarkupBuilder. The page is written to the response only after the whole markup is
 * built. Repository failures are rethrown as IOException.
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLChangeSetRepresentation {
	/**
	 * Each field holds state for a single request and response, set once by the constructor.
	 */
	IAbstractScmService abstractService;
	IScmService scmService;
	CompactRenderer renderer;
	HttpServletRequest request;
	HttpServletResponse response;
	Location location;
	IChangeSet changeSet;

	/**
	 * The request, response, location and changeSet must be non-null. The services and renderer
	 * are stored as given.
	 */
	public HTMLChangeSetRepresentation(IAbstractScmService abstractService,
			IScmService scmService, CompactRenderer renderer,
			HttpServletRequest request, HttpServletResponse response, Location location,
			IChangeSet changeSet) {
		if (request == null)
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		if (response == null)
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		if (location == null)
			throw new IllegalArgumentException("location must not be null"); //$NON-NLS-1$
		if (changeSet == null)
			throw new IllegalArgumentException("changeSet must not be null"); //$NON-NLS-1$
		this.renderer = renderer;
		this.abstractService = abstractService;
		this.scmService = scmService;
		this.request = request;
		this.response = response;
		this.location = location;
		this.changeSet = changeSet;
	}

	public void serializeCompactPreview(boolean smallPreview) throws IOException {
		try {
			URL repoURL = new URL(location.getRepoUri());
			IContributorHandle contributorHandle = changeSet.getAuthor();
			
			IRepositoryItemService itemService = abstractService.getRepositoryItemServiceForScm();
			// The full contributor item is needed because the page shows its name and e-mail
			// address.
			IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
			
			// Only one handle is passed, so the only entry is summaries[0]. A null summary means
			// there are no links, and the empty array stays in place.
			IChangeSetLinkSummary[] summaries = scmService.getChangeSetLinkSummaries(new IChangeSetHandle[] { changeSet }, null, null);
			IChangeSetLinkSummary summary = summaries[0];

			IItem[] links = new IItem[0];
			if (summary != null) {
				List<ILinkHandle> linkHandles = summary.getLinks();
				links = itemService.fetchItems(linkHandles.toArray(new ILinkHandle[linkHandles.size()]), IRepositoryItemService.COMPLETE);
			}

			MarkupBuilder builder = new MarkupBuilder();
			builder.xml("<html>"); //$NON-NLS-1$
			builder.xml("<head>"); //$NON-NLS-1$
			// The script path is server-relative and built from the repository path. For example,
			// a repository at /ccm gives /ccm/web/jazz.app/iframeI18n.js.
			String jsPath = new StringBuilder(repoURL.getPath()).append("/web/jazz.app/iframeI18n.js").toString(); //$NON-NLS-1$
			builder.xml(new StringBuilder("\n<script src=\"").append(jsPath).append("\"></script>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			builder.xml("</head>"); //$NON-NLS-1$
			// The onLoad handler calls a function defined by the script loaded in the head.
			builder.xml("<body onLoad=\"jazz.app.iframeI18n.updateBidiStyles();\">"); //$NON-NLS-1$

			builder.xml(Messages.getString("HTMLChangeSetRepresentation_0")); //$NON-NLS-1$
			URI mailtoLink = null;
			try {
				// An address with characters illegal in a URI, such as a space, throws
				// URISyntaxException. The name is then shown as plain text instead.
				mailtoLink = new URI(new StringBuilder("mailto:").append(contributor.getEmailAddress()).toString()); //$NON-NLS-1$
			} catch (URISyntaxException e) {
				mailtoLink = null;
			}
			// Without a valid mail address, show the name as plain text.
			if (mailtoLink != null)
				builder.link(mailtoLink, contributor.getName(), null, true);
			else
				builder.plain(contributor.getName());
			builder.xml("<br/>"); //$NON-NLS-1$

			// Set last updated date time and message.
			Date date = changeSet.getLastChangeDate();
			// Uses medium date and short time styles in the server's default locale. The formatted
			// text is escaped before being bound into the message.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			XMLString dateString = XMLString.createFromPlainText(dateFormat.format(date));
			builder.xml(NLS.bind(Messages.getString("HTMLChangeSetRepresentation.0"), dateString.getXMLText())); //$NON-NLS-1$

			builder.xml("<br/>"); //$NON-NLS-1$
			// The comment is escaped and wrapped in an inline-block span with the btd class. The
			// closing tag is appended after the bound message, not inside the argument.
			builder.xml(NLS.bind(Messages.getString("HTMLChangeSetRepresentation.1"),
					"<span style=\"display: inline-block;\" class=\"btd\">" + XMLString.createFromPlainText(changeSet.getComment()).getXMLText())
					+ "</span>"); //$NON-NLS-1$

			// The heading and link list appear only when the change set has at least one link.
			if (links.length > 0) {
				builder.xml("<br/>"); //$NON-NLS-1$
				builder.bold(Messages.getString("HTMLChangeSetRepresentation.2")); //$NON-NLS-1$
				// The first pass emits only work item links and the second only change request
				// links. All work items therefore come first, whatever order the links were
				// fetched in.
				for (IItem elt : links) {
					ILink link = (ILink) elt;
					if (link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) { //$NON-NLS-1$
						if (link.getTargetRef().isItemReference()) {
							// Only item references are resolved and fetched in full. Unresolved or
							// missing work items are skipped without output.
							IItemHandle workItemHandle = (IItemHandle) link.getTargetRef().resolve();
							if (workItemHandle != null) {
								IItem workItem = itemService.fetchItem(workItemHandle, IRepositoryItemService.COMPLETE);
								if (workItem != null) {
									builder.xml(" "); //$NON-NLS-1$
									String wiSummary = ChangeSetLinks.describe(workItem);
									// Splits the description at ": ". For "123: Fix bug", the
									// first link text is "123: " and the second is "Fix bug".
									// Without ": ", ind is -1, so the first link gets one
									// character and the second gets the rest.
									final int ind = wiSummary.indexOf(": "); //$NON-NLS-1$
									// We build this filler result to get the number + hyperlink in the same span field.
									MarkupBuilder linkBuilder = new MarkupBuilder();
									// The number part goes through a separate builder so it lands
									// in its own inline-block anchor. The summary part is then
									// linked to the same URI with the bidi class.
									linkBuilder.link(RestServiceUtil.getLocation(workItem, repoURL.toString()).toAbsoluteUri(), wiSummary.substring(0, ind + 2), null);

									builder.xml(linkBuilder.toString());
									builder.link(RestServiceUtil.getLocation(workItem, repoURL.toString()).toAbsoluteUri(), wiSummary.substring(ind + 2), null, true);
								}
							}
						}
					}
				}
				for (IItem elt : links) {
					ILink link = (ILink) elt;
					if (link.getLinkTypeId().equals("com.ibm.team.filesystem.oslc_cm.change_request.change_set")) { //$NON-NLS-1$
						if (link.getTargetRef().isURIReference()) {
							IURIReference target = (IURIReference) link.getTargetRef();
							// A change request is shown as a link whose text is the reference's
							// comment, with no title.
							builder.link(target.getURI(), target.getComment(), null);
						}
					}
				}
			}

			builder.xml("</body>"); //$NON-NLS-1$
			builder.xml("</html>"); //$NON-NLS-1$

			// Construct a writer out of this response.
			HttpUtil.CharsetEncoding charset = ServerHttpUtil.getCharset(request);
			OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
			Writer writer = HttpUtil.createWriter(oStream, charset);

			// Transmit the representation.
			response.setContentType("text/html;charset=" + charset.toString()); //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_OK);
			writer.write(builder.toString());
			// Closing flushes the buffered stream to the response.
			writer.close();
		} catch (TeamRepositoryException e) {
			// Repository failures are rethrown as IOException with the cause kept, matching the
			// declared signature.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}
}
