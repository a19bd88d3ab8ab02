/*
 * Checks how RestServiceUtil validates parameters, how it parses versionable oids, and which
 * visibility strings it reports for read contexts; a further test covers the scope names
 * ScmRestService2 gives to component owners. Validation failures surface as
 * IllegalArgumentException, which the rejected helper expects from the action it runs.
 */
package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

/** Parameter rules of the REST services and the visibility they report. */
public class RestServiceUtilTest {

    /**
     * Fails the test if the action returns normally; any exception other than
     * IllegalArgumentException escapes and errors the test instead.
     */
    private static void rejected(Runnable r) {
        try {
            r.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void badParametersAreRejected() throws Exception {
        // The versionable parameters are filled in step by step. Validation fails with no
        // component, then with an empty path, then with a relative path; it passes with an
        // absolute path, and also with an oid and no path.
        IScmRestService.ParmsGetVersionable v = new IScmRestService.ParmsGetVersionable();
        rejected(() -> RestServiceUtil.validate(v));
        v.componentItemId = "_c";
        rejected(() -> RestServiceUtil.validate(v));
        v.path = "";
        rejected(() -> RestServiceUtil.validate(v));
        v.path = "src/a";
        rejected(() -> RestServiceUtil.validate(v));
        v.path = "/src/a";
        RestServiceUtil.validate(v);
        v.path = null;
        v.oid = "x";
        RestServiceUtil.validate(v);
        // The literal text "null" as a workspace id yields no handle rather than an error.
        v.workspaceItemId = "null";
        assertNull(RestServiceUtil.getWorkspaceHandle(v));

        // The four target arrays are parallel, one entry per change request. Validation fails when
        // one length differs (2 against 1) or when one array is missing, and passes when every
        // array has length 1.
        IScmRestService2.ParmsAddChangeRequests a = new IScmRestService2.ParmsAddChangeRequests();
        a.changeSetItemId = "_cs";
        a.targetLabels = new String[1];
        a.targetOslcResourceUris = new String[1];
        a.targetRepoIds = new String[1];
        a.targetRepositoryURIs = new String[2];
        rejected(() -> RestServiceUtil.validate(a));
        a.targetRepositoryURIs = new String[1];
        RestServiceUtil.validate(a);
        a.targetRepoIds = null;
        rejected(() -> RestServiceUtil.validate(a));

        try {
            // A non-numeric string in the fourth argument raises IllegalArgumentException even
            // though every other argument is null.
            RestServiceUtil.getHistory0(null, null, null, "ten", null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void oidNamesAVersionableAndOptionallyItsState() {
        IItemType folder = IFolder.ITEM_TYPE; // loads the model package, as the server's start does
        UUID item = UUID.generate();
        UUID state = UUID.generate();
        // An oid is the item type's full name, a slash and the item UUID, optionally followed by a
        // slash and a state UUID; without the state part the handle carries no state id.
        IVersionableHandle h = RestServiceUtil.handleFromOid("com.ibm.team.scm.Folder/" + item);
        assertEquals(folder, h.getItemType());
        assertEquals(item, h.getItemId());
        assertFalse(h.hasStateId());
        assertEquals(state, RestServiceUtil.handleFromOid("com.ibm.team.scm.Folder/" + item + "/" + state).getStateId());
        // Rejected forms: no UUID, a short type name, a workspace type instead of a versionable
        // one, and a third UUID.
        for (String bad : new String[] { "com.ibm.team.scm.Folder", "Folder/" + item, "com.ibm.team.scm.Workspace/" + item,
                "com.ibm.team.scm.Folder/" + item + "/" + state + "/" + state }) {
            rejected(() -> RestServiceUtil.handleFromOid(bad));
        }
    }

    @Test
    public void visibilityFollowsContextAndOwnerRecord() throws Exception {
        // Null and the public context both give "public", the custom private context gives
        // "private", and any other UUID is reported as "project".
        assertEquals("public", RestServiceUtil.getVisibility(null));
        assertEquals("public", RestServiceUtil.getVisibility(IContext.PUBLIC));
        assertEquals("private", RestServiceUtil.getVisibility(ReadAccessUtils.CUSTOM_PRIVATE));
        assertEquals("project", RestServiceUtil.getVisibility(UUID.generate()));

        // For a component owner the scope name comes from the owner kind, the custom context and
        // the read permission mode. Private and public contexts map directly. Another context
        // under a contributor owner gives contributor_deferring_scope, or access_group_scope in
        // mode 2. A project area owner gives process_area_scope in mode 0 and
        // team_area_private_scope in mode 1.
        ScmRestService2 service = new ScmRestService2();
        ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
        owner.setOwner((IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
        owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        assertEquals("private_scope", service.getVisiblity(owner, null));
        owner.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
        assertEquals("public_scope", service.getVisiblity(owner, null));
        owner.setCustomContext(UUID.generate());
        assertEquals("contributor_deferring_scope", service.getVisiblity(owner, null));
        owner.setReadPermissionMode(2);
        assertEquals("access_group_scope", service.getVisiblity(owner, null));
        owner.setOwner((IAuditableHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.generate(), null));
        owner.setReadPermissionMode(0);
        assertEquals("process_area_scope", service.getVisiblity(owner, null));
        owner.setReadPermissionMode(1);
        assertEquals("team_area_private_scope", service.getVisiblity(owner, null));
    }
}
