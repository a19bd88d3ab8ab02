/*
 * Renders a change set for link previews in two forms. The first is an XML compact-rendering
 * document with a title, an icon, an abbreviation and the URIs of a small and a large preview. The
 * second is the HTML preview itself, which HTMLChangeSetRepresentation builds. The static helpers
 * let a caller choose between them: one checks the Accept header for the compact-rendering media
 * type, the other checks the preview query parameter. The preview URIs written by serialize carry
 * that same preview parameter. Any item that is not a change set gets a 404 on both paths.
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.oslc.OSLCDocument;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.Messages;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompactRenderer {
	public static final String MEDIA_TYPE_X_JAZZ_COMPACT_RENDERING = "application/x-jazz-compact-rendering"; //$NON-NLS-1$
	public static final String PREVIEW_ARG = "preview"; //$NON-NLS-1$
	public static final String SMALL_PREVIEW_VALUE = "small"; //$NON-NLS-1$
	public static final String LARGE_PREVIEW_VALUE = "large"; //$NON-NLS-1$

	/**
	 * Returns true as soon as any parsed Accept range's type equals the media type constant. The
	 * match is exact and case-sensitive, and no wildcard matching is done here.
	 */
	public static boolean isContentTypeJazzCompactRendering(HttpServletRequest request) {
		MediaRange[] media = ServletRequestUtil.parseAcceptContentHeaders(request);

		for (MediaRange value : media) {
			if (value.getType().equals(CompactRenderer.MEDIA_TYPE_X_JAZZ_COMPACT_RENDERING))
				return true;
		}

		return false;
	}

	/**
	 * Only the presence of the preview key matters, so "?preview" with any value, even empty,
	 * counts. Among item types, only the change set type yields true.
	 */
	public static boolean isCompactPreview(Location loc, IItemType itemType)
	{
		Map parms = loc.getQueryParms();

		// Preview must be requested.
		if (parms.get(PREVIEW_ARG) == null)
			return false;

		if (IChangeSet.ITEM_TYPE.equals(itemType))
			return true;

		return false;
	}

	/**
	 * Maximum length that shortString keeps before truncating the abbreviation text.
	 */
	final static int HTML_SHORT_STRING_LENGTH = 64;
	
	/**
	 * Resolved once when the class loads. It replaces a null or empty change set comment in the
	 * abbreviation.
	 */
	final static String NO_COMMENT_LABEL = Messages.getString("CompactRenderer.ChangeSetNoComment"); //$NON-NLS-1$
	
	/**
	 * Passed on to HTMLChangeSetRepresentation, which uses it to read the change set's link
	 * summaries.
	 */
	IScmService scmService;

	public CompactRenderer(IScmService scmService) {
		this.scmService = scmService;
	}

	/**
	 * Writes the compact-rendering XML for a change set. The request, response, location and item
	 * are required. abstractScmService is used to fetch the change set's component and author for
	 * the title.
	 */
	public void serialize(HttpServletRequest request,
			HttpServletResponse response, Location loc, IItem item,
			IAbstractScmService abstractScmService) throws IOException {
		if (request == null)
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		if (response == null)
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		if (loc == null)
			throw new IllegalArgumentException("loc must not be null"); //$NON-NLS-1$
		if (item == null)
			throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$

		// Currently, we only serialize a change set.
		if (!(item instanceof IChangeSet)) {
			// Otherwise we return 404 NOT FOUND.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String result;

		// Fixed skeleton that the code below fills in by element path. The empty rdf:about is
		// replaced with the change set's URI. The two preview elements advertise sizes of 600x200
		// and 600x400.
		final String rendering =
		// @formatter:off
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + //$NON-NLS-1$
			"<jp:CompactRendering " + //$NON-NLS-1$
			"xmlns:dcterms=\"http://purl.org/dc/terms/\" " + //$NON-NLS-1$
			"xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/\" " + //$NON-NLS-1$
			"xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" " + //$NON-NLS-1$
			"rdf:about=\"\">" + //$NON-NLS-1$
			"<dcterms:title></dcterms:title>" + //$NON-NLS-1$
			"<jp:icon/>" + //$NON-NLS-1$
			"<jp:abbreviation></jp:abbreviation>" + //$NON-NLS-1$
			"<jp:smallPreview jp:preferred_height=\"200\" jp:preferred_width=\"600\"/>" + //$NON-NLS-1$
			"<jp:largePreview jp:preferred_height=\"400\" jp:preferred_width=\"600\"/>" + //$NON-NLS-1$
			"</jp:CompactRendering>"; //$NON-NLS-1$
			// @formatter:on
		IChangeSet changeSet = (IChangeSet) item;
		try {
			// A malformed repository URI throws MalformedURLException. That is an IOException, so
			// it leaves the method without wrapping.
			URL repoURL = new URL(loc.getRepoUri());

			OSLCDocument document = new OSLCDocument(rendering);

			// Set rdf:about on "jp:CompactRendering"
			NodeList nodes = document.getNodes("jp:CompactRendering"); //$NON-NLS-1$
			// The template holds exactly one element for each path queried, so item(0) is always
			// present.
			Element jpCompactRendering = (Element) nodes.item(0);
			// The request's query string is passed along, so rdf:about keeps the same query
			// parameters the request carried.
			Location csLocation = Location.itemLocation(changeSet, repoURL.toString(), loc.getQueryString(), null);
			String csLocationString = csLocation.toAbsoluteUri().toString();
			jpCompactRendering.setAttribute("rdf:about", csLocationString); //$NON-NLS-1$

			// Set dcterms:title
			nodes = document.getNodes("jp:CompactRendering/dcterms:title"); //$NON-NLS-1$
			Element dcTitle = (Element) nodes.item(0);

			IRepositoryItemService repositoryItemService = abstractScmService.getRepositoryItemServiceForScm();
			// Both handles are fetched in one call. The casts below rely on the result order:
			// items[0] is the component and items[1] is the author.
			IItem[] items = repositoryItemService.fetchItems(new IItemHandle[] { changeSet.getComponent(), changeSet.getAuthor() },
					IRepositoryItemService.COMPLETE);
			dcTitle.setTextContent(XMLString.createFromPlainText(ChangeSetLocationFactory.getDescription(changeSet, (IComponent) items[0], (IContributor) items[1])).getXMLText());

			// Set jp:icon
			nodes = document.getNodes("jp:CompactRendering/jp:icon"); //$NON-NLS-1$
			Element jpIcon = (Element) nodes.item(0);
			jpIcon.setAttribute("rdf:resource", getIconURI(repoURL, changeSet)); //$NON-NLS-1$

			// Set jp:abbreviation
			nodes = document.getNodes("jp:CompactRendering/jp:abbreviation"); //$NON-NLS-1$
			Element jpAbbreviation = (Element) nodes.item(0);

			// A null or empty comment becomes NO_COMMENT_LABEL. A long comment is cut by
			// shortString.
			jpAbbreviation.setTextContent(
					XMLString.createFromPlainText(shortString(changeSet.getComment(), NO_COMMENT_LABEL)).getXMLText());

			// Set jp:smallPreview
			nodes = document.getNodes("jp:CompactRendering/jp:smallPreview"); //$NON-NLS-1$
			Element jpSmallPreview = (Element) nodes.item(0);
			// Both preview URIs point back at this change set, differing only in the preview
			// parameter value.
			jpSmallPreview.setAttribute("rdf:resource", getPreviewURI(loc, repoURL, item, SMALL_PREVIEW_VALUE)); //$NON-NLS-1$

			// Set jp:largePreview
			nodes = document.getNodes("jp:CompactRendering/jp:largePreview"); //$NON-NLS-1$
			Element jpLargePreview = (Element) nodes.item(0);
			jpLargePreview.setAttribute("rdf:resource", getPreviewURI(loc, repoURL, item, LARGE_PREVIEW_VALUE)); //$NON-NLS-1$

			// The whole document is turned into a string before the response is touched. Any
			// failure above therefore surfaces before a status or body is written.
			result = xmlNodeToString(document.getDocument());
		} catch (OSLCDocument.DocumentParseException e) {
			// serialize declares only IOException, so each checked failure is wrapped with the
			// original kept as its cause.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (TransformerException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (TeamRepositoryException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
		
		// Construct a writer out of this response.
		HttpUtil.CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		// The content type set below names no charset, but the writer still encodes with the
		// charset chosen from the request.
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
		Writer writer = HttpUtil.createWriter(oStream, charset);

		// Transmit the representation.
		response.setContentType(MEDIA_TYPE_X_JAZZ_COMPACT_RENDERING);
		response.setStatus(HttpServletResponse.SC_OK);
		writer.write(result);
		// Closing the writer flushes the buffered stream; without it, buffered output might never
		// reach the client.
		writer.close();
	}

	String getIconURI(URL repoURL, IItem item) throws MalformedURLException {
		// The path is of the form: "/ccm/web/com.ibm.....";
		return new URL(repoURL, repoURL.getPath() + "/web/com.ibm.team.scm.web/graphics/icons/change_obj.gif").toString(); //$NON-NLS-1$
	}

	/**
	 * Builds the change set's own URI and appends preview=small or preview=large. Any other value,
	 * including null, throws IllegalArgumentException.
	 */
	String getPreviewURI(Location location, URL repoURL, IItem item, String previewValue) {
		if (previewValue == null)
			throw new IllegalArgumentException("preview arg should not be null"); //$NON-NLS-1$
		if (!previewValue.equals(SMALL_PREVIEW_VALUE) && !previewValue.equals(LARGE_PREVIEW_VALUE))
			throw new IllegalArgumentException("unexpected value for preview: " + previewValue); //$NON-NLS-1$

		// First get the URI for the resource.
		Location csLocation = Location.itemLocation(item, repoURL.toString(), location.getQueryString(), null);
		String csLocationString = csLocation.toAbsoluteUri().toString();
		// Append the query to pick the preview mode. If there were query parms, a "&" is needed, otherwise a "?" starts the query.
		return csLocationString + (location.getQueryString().length() == 0 ? "?" : "&") + PREVIEW_ARG + "=" + previewValue; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
	}

	/**
	 * Chooses the preview size from the query, then hands change sets to
	 * HTMLChangeSetRepresentation; other items get a 404. The request, response, location and item
	 * are required.
	 */
	public void serializeCompactPreview(HttpServletRequest request,
			HttpServletResponse response, Location loc, IItem item, IAbstractScmService abstractScmService)
			throws IOException {
		if (request == null)
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		if (response == null)
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		if (loc == null)
			throw new IllegalArgumentException("loc must not be null"); //$NON-NLS-1$
		if (item == null)
			throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		// Large is the default.
		boolean smallPreview = false;

		// Make sure the request was for a preview.
		Map parms = loc.getQueryParms();
		// The parameter value is expected as a String[]. Any other type, or a missing key, leaves
		// the default of large.
		Object preview = parms.get(PREVIEW_ARG);
		if (preview instanceof String[]) {
			String[] value = (String[]) preview;
			// Small is chosen only for exactly one value equal to "small". For example,
			// "preview=small&preview=small" gives two values and so stays large.
			smallPreview = (value.length == 1 && SMALL_PREVIEW_VALUE.equals(value[0]));
			if (value.length == 1 && LARGE_PREVIEW_VALUE.equals(value[0]))
				smallPreview = false;
		}

		if (item instanceof IChangeSet) {
			IChangeSet changeSet = (IChangeSet) item;
			// A new representation object is made per call, holding this request's state and this
			// renderer.
			HTMLChangeSetRepresentation html = new HTMLChangeSetRepresentation(abstractScmService, scmService, this, request, response, loc, changeSet);
			html.serializeCompactPreview(smallPreview);
			return;
		}

		// Not a ChangeSet, respond with a 404.
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		return;
	}

	/**
	 * Runs an identity transform with default output settings, creating a fresh factory and
	 * transformer on each call.
	 */
	static String xmlNodeToString(Node node) throws TransformerException {
		Source source = new DOMSource(node);
		StringWriter sw = new StringWriter();
		Result result = new StreamResult(sw);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.transform(source, result);
		return sw.getBuffer().toString();
	}

	/**
	 * Returns defaultString for null or empty input. For example, a 100-character comment yields
	 * its first 63 characters, while one of exactly 64 is returned unchanged.
	 */
	static String shortString(String longString, String defaultString) {
		if (longString == null || longString.length() == 0) {
			return defaultString;
		}
		if (longString.length() > HTML_SHORT_STRING_LENGTH)
			return longString.substring(0, HTML_SHORT_STRING_LENGTH - 1);
		return longString;
	}
}
