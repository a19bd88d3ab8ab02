/*
 * Adds HTML helpers to XMLBuilder for links, bold text, images and image labels. Each helper
 * appends to the same builder, putting raw markup through xml and text through plain. Each one
 * returns a MarkupBuilder so calls can be chained. The overrides at the end narrow the inherited
 * return types to MarkupBuilder, which keeps chains like xml(...).plain(...) typed as this class.
 * The link variants share the same anchor prologue and differ in how they close it.
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

import com.ibm.team.foundation.common.internal.util.XMLBuilder;
import com.ibm.team.foundation.common.text.XMLString;

import java.net.URI;

public class MarkupBuilder extends XMLBuilder {
	public MarkupBuilder link(URI href, String name, String alt) {
		return link(href, name, alt, false);
	}

	/**
	 * The href is normalized, removing "." and ".." segments, and written as ASCII, so non-ASCII
	 * characters are percent-encoded. A title is added only when alt is non-null. isBidi adds the
	 * btd class.
	 */
	public MarkupBuilder link(URI href, String name, String alt, boolean isBidi) {
		href = href.normalize();
		MarkupBuilder result = xml("<a href=\"").plain(href.toASCIIString()).xml("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (alt != null) {
			result = result.xml(" title=\"").plain(alt).xml("\""); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}
		// Note: the class="btd" makes it so the bidi rendering in the control behaves.
		return result.xml((isBidi ? " class=\"btd\">" : ">")).plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The name builder's content is appended as raw markup, so markup it already holds is kept as
	 * is. The anchor gets an inline-block style.
	 */
	public MarkupBuilder link(URI href, MarkupBuilder name, String alt) {
		href = href.normalize();
		MarkupBuilder result = xml("<a href=\"").plain(href.toASCIIString()).xml("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (alt != null) {
			result = result.xml(" title=\"").plain(alt).xml("\""); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}
		// Patch for effect of spanning across lines.
		result = result.xml(" style=\"display: inline-block;\">"); //$NON-NLS-1$
		return result.xml(name.toString()).xml("</a>"); //$NON-NLS-1$
	}

	/**
	 * A null href gives the name as plain text with no anchor.
	 */
	public MarkupBuilder linkConditional(URI href, String name) {
		if (href == null)
			return plain(name);
		return link(href, name, null);
	}

	public MarkupBuilder linkConditional(URI href, String name, String alt) {
		if (href == null)
			return plain(name);
		return link(href, name, alt);
	}

	public MarkupBuilder bold(String text) {
		return xml("<strong>").plain(text).xml("</strong>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Both src and alt are appended as text, and the image has a zero border.
	 */
	public MarkupBuilder image(String src, String alt) {
		return xml("<img border=\"0\" src=\"").plain(src).xml("\" alt=\"").plain(alt).xml("\" />"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
	}

	public MarkupBuilder imageLabel(String text) {
		return xml("<span style=\"padding-left:3px;vertical-align:top;\">").plain(text).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public MarkupBuilder imageLink(String href, String name) {
		return xml("<a style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
	}

	public MarkupBuilder imageStrikeThroughLink(String href, String name) {
		return xml("<a style=\"padding-left:3px;vertical-align:top;text-decoration: line-through;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
	}

	/**
	 * Casts the inherited result so chained calls keep the MarkupBuilder helpers.
	 */
	@Override
	public MarkupBuilder plain(String plain) {
		return (MarkupBuilder) super.plain(plain);
	}

	@Override
	public MarkupBuilder xml(String xml) {
		return (MarkupBuilder) super.xml(xml);
	}

	@Override
	public MarkupBuilder append(XMLString xml) {
		return (MarkupBuilder) super.append(xml);
	}
}
