/*
 * Checks the static text helpers of CompactRenderer, the preview and icon links it builds for a
 * change set, and the escaping done by MarkupBuilder. It also checks how ScmWebUIRedirector treats
 * item locations. Links are built against the fixed REPO root. The redirector checks show that a
 * change set location asking for a compact preview is left to the renderer instead of being sent
 * to the web UI.
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.service.internal.webui.ScmWebUIRedirector;

/** The compact rendering of change sets: abbreviation, preview and icon links, markup, and which links it takes over. */
public class CompactRendererTest {

    private static final String REPO = "https://host:9443/ccm";

    @Test
    public void abbreviationAndLinks() throws Exception {
        // Empty text and null text both fall back to the given default.
        assertEquals(CompactRenderer.NO_COMMENT_LABEL, CompactRenderer.shortString("", CompactRenderer.NO_COMMENT_LABEL));
        assertEquals("d", CompactRenderer.shortString(null, "d"));
        String s64 = "x".repeat(64);
        assertEquals(s64, CompactRenderer.shortString(s64, "d"));
        // Text of 64 characters comes back unchanged. The 65-character input is expected back as
        // its first 63 characters.
        assertEquals(s64.substring(1), CompactRenderer.shortString(s64 + "y", "d"));

        CompactRenderer r = new CompactRenderer(null);
        URL repo = new URL(REPO);
        IItem cs = IChangeSet.ITEM_TYPE.createItem();
        String csUri = Location.itemLocation(cs, REPO).toAbsoluteUri().toString();
        // The preview size goes into the query as preview=small. When the location already has a
        // query, it is appended after an ampersand.
        assertEquals(csUri + "?preview=small", r.getPreviewURI(Location.itemLocation(cs, REPO), repo, cs, "small"));
        Location withQuery = Location.itemLocation(cs, REPO, "a=1", null);
        assertEquals(csUri + "?a=1&preview=large", r.getPreviewURI(withQuery, repo, cs, "large"));
        try {
            // Only small and large are accepted, and medium raises IllegalArgumentException.
            r.getPreviewURI(withQuery, repo, cs, "medium");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The icon link is built under the repository root's web path, whatever the change set is.
        assertEquals("https://host:9443/ccm/web/com.ibm.team.scm.web/graphics/icons/change_obj.gif", r.getIconURI(repo, cs));

        // The link normalizes the URI, dropping the dot segment, and escapes the ampersand, the
        // less-than sign and the quote in href, text and title.
        assertEquals("<a href=\"http://h/a/b?x=1&amp;y=2\" title=\"t&quot;\">n&lt;1</a>",
                new MarkupBuilder().link(new URI("http://h/a/./b?x=1&y=2"), "n<1", "t\"").toString());
        // A null URI yields only the escaped text, with no anchor.
        assertEquals("n&lt;1", new MarkupBuilder().linkConditional(null, "n<1").toString());
    }

    @Test
    public void previewRequestsAreRenderedNotRedirected() throws Exception {
        IItem cs = IChangeSet.ITEM_TYPE.createItem();
        Location preview = Location.itemLocation(cs, REPO, "preview=small", null);
        // Only a preview query checked against the change set's own item type counts as a compact
        // preview. The same location checked as a workspace type does not.
        assertTrue(CompactRenderer.isCompactPreview(preview, cs.getItemType()));
        assertFalse(CompactRenderer.isCompactPreview(Location.itemLocation(cs, REPO), cs.getItemType()));
        assertFalse(CompactRenderer.isCompactPreview(preview, IWorkspace.ITEM_TYPE));

        ScmWebUIRedirector redirector = new ScmWebUIRedirector();
        // The redirector declines the change set preview, with no web UI and a null URI, but takes
        // a plain change set location and a workspace location even when it asks for a preview.
        assertFalse(redirector.hasWebUI(preview));
        assertNull(redirector.getWebUIURI(preview));
        assertTrue(redirector.hasWebUI(Location.itemLocation(cs, REPO)));
        assertTrue(redirector.hasWebUI(Location.itemLocation(IWorkspace.ITEM_TYPE.createItem(), REPO, "preview=small", null)));
        try {
            // A repeated preview parameter raises IllegalArgumentException.
            redirector.getWebUIURI(Location.itemLocation(cs, REPO, "preview=small&preview=large", null));
            fail("repeated parameter");
        } catch (IllegalArgumentException expected) {
        }
    }
}
