package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.JobFixture;
import com.ibm.team.scm.service.internal.utils.Merger;

/** REST: a created workspace is listed, searched and read through the REST services and the virtual resource route, as JSON; bad, unknown and refused requests answer 400, 404 and 403. */
public class RestJobTest {

    static void assertAnswer(String status, String text, String path) throws Exception {
        String[] answer = HostSupport.get(path);
        assertEquals(path, status, answer[0]);
        assertTrue(answer[1], answer[1].contains(text));
        if (status.equals("200")) {
            assertEquals(answer[1], answer[1].length(), skip(answer[1], value(answer[1], skip(answer[1], 0))));
        }
    }

    @Test
    public void workspaceOverRest() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        String name = "rws" + System.nanoTime();
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(admin, name, "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        String id = ws.getItemId().getUuidValue();
        // with a component the answers nest deeper than the host writes out
        IComponentHandle comp = (IComponentHandle) HostSupport.internal(scm -> scm.createComponent(name, admin, null, null)).getItemHandle();
        HostSupport.internal(scm -> scm.updateComponents2(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(comp, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));
        String quoted = "\"name\":\"" + name + "\"";
        String search = "searchWorkspaces?workspaceNameKind=exact&maxResultSize=10&workspaceName=" + name;
        assertAnswer("200", quoted, "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspaces?ownerItemId="
                + admin.getItemId().getUuidValue());
        assertAnswer("200", quoted, "/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/" + search);
        assertAnswer("200", "\"itemId\":\"" + id + "\"", "/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/" + search);
        assertAnswer("200", quoted, "/resource/virtual/com.ibm.team.scm.WorkspaceDTO/" + id);
        assertAnswer("400", "missing workspaceItemId", "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspace");
        assertAnswer("400", "/{workspaceItemId}", "/resource/virtual/com.ibm.team.scm.WorkspaceDTO");
        assertAnswer("400", "IllegalArgumentException", "/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/" + search.replace("exact", "bad"));
        String unknown = UUID.generate().getUuidValue();
        assertAnswer("404", unknown, "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspace?workspaceItemId=" + unknown);
        assertAnswer("403", "license", "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/findLocks");
    }

    /** A page of the workspaces found by name starts at the requested index, also within the first count entries. */
    @Test
    public void workspacesByNamePage() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        String prefix = "rwp" + System.nanoTime();
        for (String suffix : new String[] { "a", "b", "c" }) {
            HostSupport.internal(scm -> scm.createWorkspace(admin, prefix + suffix, "", null, null, null, null, null, null));
        }
        String byName = "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspacesByName?matchWorkspaces=true&nameFilter=" + prefix + "%25";
        List<String> all = names(HostSupport.get(byName + "&startIndex=0&count=3")[1], prefix);
        assertEquals(3, all.size());
        assertEquals(all.subList(1, 3), names(HostSupport.get(byName + "&startIndex=1&count=2")[1], prefix));
    }

    /** The project areas listed with a name filter are those whose name matches it. */
    @Test
    public void projectAreasByName() throws Exception {
        String prefix = "rpa" + System.nanoTime();
        for (String name : new String[] { prefix + "a", "other" + prefix }) {
            ProcessArea pa = (ProcessArea) IProjectArea.ITEM_TYPE.createItem();
            pa.setName(name);
            HostSupport.service(IRepositoryItemService.class).saveItem((IProjectArea) pa);
        }
        String[] answer = HostSupport.get("/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/allProjectAreas?nameFilter=" + prefix + "%25");
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"name\":\"" + prefix + "a\""));
        assertFalse(answer[1], answer[1].contains("other" + prefix));
    }

    private static List<String> names(String json, String prefix) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\"name\":\"(" + prefix + ".)\"").matcher(json);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private static int skip(String s, int i) {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        return i;
    }

    private static int expect(String s, int i, char c) {
        assertTrue("'" + c + "' expected at " + i + ": " + s, i < s.length() && s.charAt(i) == c);
        return i + 1;
    }

    /** Where the JSON value (RFC 8259) that starts at i ends; fails where the text is not JSON. */
    private static int value(String s, int i) {
        char c = i < s.length() ? s.charAt(i) : ' ';
        if (c == '"') {
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                assertTrue("control character at " + i + ": " + s, s.charAt(i) >= ' ');
                if (s.charAt(i) == '\\') {
                    i++;
                    assertTrue("bad escape at " + i + ": " + s, s.startsWith("u", i) ? s.substring(i + 1, Math.min(i + 5, s.length())).matches("[0-9a-fA-F]{4}")
                            : i < s.length() && "\"\\/bfnrt".indexOf(s.charAt(i)) >= 0);
                    i += s.startsWith("u", i) ? 4 : 0;
                }
            }
            return expect(s, i, '"');
        } else if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            i = skip(s, i + 1);
            if (i < s.length() && s.charAt(i) == close) {
                return i + 1;
            }
            while (true) {
                if (c == '{') {
                    assertTrue("name expected at " + i + ": " + s, s.startsWith("\"", i));
                    i = skip(s, expect(s, skip(s, value(s, i)), ':'));
                }
                i = skip(s, value(s, i));
                if (i >= s.length() || s.charAt(i) != ',') {
                    return expect(s, i, close);
                }
                i = skip(s, i + 1);
            }
        }
        Matcher m = LITERAL.matcher(s).region(i, s.length());
        assertTrue("value expected at " + i + ": " + s, m.lookingAt());
        return m.end();
    }

    @Test
    public void changeSetsOverRest() throws Exception {
        JobFixture f = new JobFixture("rcs");
        IChangeSetHandle lib = f.addFolder(f.ws, "lib");
        // both change sets of the component are listed with it, as the licensed lists (search, team changes) build them
        ServiceHelperForScm helper = new ServiceHelperForScm((IAbstractScmService) HostSupport.service(IScmRestService.class), Locale.ROOT);
        List<ChangeSetPlusDTO> listed = HostSupport.inContext(rtc -> RestServiceUtil.getChangeSetPlusDTOs(List.of(f.cs, lib), null, true, helper));
        assertEquals(2, listed.size());
        for (ChangeSetPlusDTO dto : listed) {
            assertTrue(f.comp.sameItemId(dto.getChangeSetDTO().getComponent()));
        }
        // a path for each requested parent: the changed folder, and one with no change on the page
        String src = addedFolder(f.cs);
        String[] paths = post("/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/getConsolidatedParentPaths",
                "contextItemType=Workspace&contextItemNamespace=com.ibm.team.scm&contextItemId=" + f.ws.getItemId().getUuidValue()
                + "&changeSetIds=" + f.cs.getItemId().getUuidValue() + "&changeSetIds=" + lib.getItemId().getUuidValue()
                + "&parentIds=" + src + "&parentIds=" + addedFolder(lib) + "&changedParentIds=" + src);
        assertEquals(paths[1], "200", paths[0]);
        assertTrue(paths[1], paths[1].contains("\"/src\"") && paths[1].contains("\"/lib\""));
    }

    /** An item's history in a workspace carries the version identifiers asked for, without state ids or merge graph. */
    @Test
    public void itemHistoryWithVersionIdentifiers() throws Exception {
        JobFixture f = new JobFixture("rhist");
        String[] answer = HostSupport.get("/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/itemHistory?contextItemType=Workspace"
                + "&contextItemNamespace=com.ibm.team.scm&contextItemId=" + f.ws.getItemId().getUuidValue() + "&componentItemId="
                + f.comp.getItemId().getUuidValue() + "&versionableItemType=Folder&versionableItemNamespace=com.ibm.team.scm&versionableItemId="
                + addedFolder(f.cs) + "&includeVersionableIdentifiers=true");
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"versionIdentifier\":{"));
    }

    static String addedFolder(IChangeSetHandle cs) throws Exception {
        IChangeSet stored = (IChangeSet) HostSupport.service(IRepositoryItemService.class).fetchItem(cs, null);
        return stored.changes().get(0).item().getItemId().getUuidValue();
    }

    static String[] post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSupport.host().getPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    /** A change set search as the REST service makes it, run as the query service runs it once its licence check has passed. */
    @Test
    public void changeSetSearch() throws Exception {
        JobFixture f = new JobFixture("rcs");
        IChangeSetHandle lib = f.addFolder(f.ws, "rcs-lib");
        new JobFixture("rcs-other");
        ParmsChangeSetSearchCriteria byComponent = new ParmsChangeSetSearchCriteria();
        byComponent.componentItemId = f.comp.getItemId().getUuidValue();
        Set<UUID> inComponent = found(byComponent);
        assertEquals("the one that adds the root folder, and the two", 3, inComponent.size());
        assertTrue(inComponent.containsAll(Set.of(f.cs.getItemId(), lib.getItemId())));
        ParmsChangeSetSearchCriteria byName = new ParmsChangeSetSearchCriteria();
        byName.name = "rcs-lib";
        assertEquals(Set.of(lib.getItemId()), found(byName));
    }

    private static Set<UUID> found(ParmsChangeSetSearchCriteria parms) throws Exception {
        ChangeSetSearchCriteria criteria = (ChangeSetSearchCriteria) ScmRestServiceUtil.convertSearchCriteria(parms);
        return HostSupport.inContext(rtc -> {
            Set<UUID> ids = new HashSet<>();
            Merger.ScmIterator<IChangeSetHandle> it = rtc.getScmMediator().findChangeSets(criteria, null, 512);
            while (it.hasNext(512)) {
                ids.add(it.next(512).getItemId());
            }
            it.close();
            return ids;
        });
    }
}
