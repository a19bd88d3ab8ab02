package com.ibm.team.scm.service.internal.rest.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsSearchBaselines;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsSearchWorkspaces;

/** Validation of the REST search parameters and their conversion to search criteria. */
public class SearchRestUtilTest {

    private static final String ID = UUID.generate().getUuidValue();

    private static void workspaceSearch(boolean valid, Consumer<ParmsSearchWorkspaces> set) {
        ParmsSearchWorkspaces p = new ParmsSearchWorkspaces();
        set.accept(p);
        try {
            SearchRestUtil.validate(p);
            assertTrue("accepted", valid);
        } catch (TeamRepositoryException e) {
            assertTrue("rejected", !valid && e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void workspaceSearchParameters() {
        workspaceSearch(true, p -> { });
        workspaceSearch(true, p -> p.workspaceNameKind = "bogus"); // a kind without a name is ignored
        workspaceSearch(true, p -> { p.workspaceName = "w"; p.workspaceNameKind = "partial ignorecase"; });
        workspaceSearch(false, p -> p.workspaceName = "w");
        workspaceSearch(false, p -> { p.ownerName = "o"; p.ownerNameKind = "Exact"; });
        workspaceSearch(true, p -> p.workspaceKind = "streams");
        workspaceSearch(false, p -> p.workspaceKind = "stream");
        workspaceSearch(true, p -> { p.flowFilterItemId = ID; p.flowType = "ACCEPT"; });
        workspaceSearch(true, p -> { p.flowFilterItemId = ID; p.flowType = "DELIVER"; });
        workspaceSearch(true, p -> { p.ownerItemItemId = new String[] { ID }; p.ownerItemType = new String[] { "Contributor" };
            p.ownerItemTypeNamespace = new String[] { "com.ibm.team.repository" }; });
        workspaceSearch(false, p -> { p.ownerItemItemId = new String[] { ID }; p.ownerItemType = new String[] { "Contributor" }; });
        workspaceSearch(false, p -> { p.ownerItemItemId = new String[] { ID }; p.ownerItemType = new String[1];
            p.ownerItemTypeNamespace = new String[] { "com.ibm.team.repository" }; });
        workspaceSearch(true, p -> { p.readScopeType = new String[] { "public_scope", "process_area_scope" };
            p.readScopeContextId = new String[] { null, ID }; });
        workspaceSearch(false, p -> { p.readScopeType = new String[] { "access_group_scope" }; p.readScopeContextId = new String[1]; });
        workspaceSearch(false, p -> { p.readScopeType = new String[] { "public_scope" }; p.readScopeContextId = new String[] { "x" }; });
    }

    @Test
    public void baselineSearchNeedsAComponentAndPageSizeIsClamped() throws Exception {
        ParmsSearchBaselines b = new ParmsSearchBaselines();
        try {
            SearchRestUtil.validate(b);
            fail();
        } catch (TeamRepositoryException expected) {
        }
        b.componentId = ID;
        b.creatorItemItemId = new String[] { ID };
        SearchRestUtil.validate(b);
        b.creatorItemItemId = new String[] { ID, "x" };
        try {
            SearchRestUtil.validate(b);
            fail();
        } catch (TeamRepositoryException expected) {
        }
        assertEquals(512, SearchRestUtil.getMaxResultSize(0));
        assertEquals(100, SearchRestUtil.getMaxResultSize(100));
        assertEquals(512, SearchRestUtil.getMaxResultSize(2000));
    }

    @Test
    public void readScopesAreBuiltInOrder() throws Exception {
        UUID id = UUID.valueOf(ID);
        List<IReadScope> scopes = SearchRestUtil.getReadScopes(new String[] { "private_scope", "deferring_project", "access_group_scope" },
                new String[] { "", ID }, null);
        assertEquals(4, scopes.size());
        assertEquals(IReadScope.FACTORY.createPrivateScope().getScopeType(), scopes.get(0).getScopeType());
        assertEquals(id, ((IContributorDeferringScope) scopes.get(1)).getScope().getItemId());
        assertEquals(id, ((IProcessAreaScope) scopes.get(2)).getProcessArea().getItemId());
        assertEquals(null, ((AccessGroupScope) scopes.get(3)).getAccessGroupId());
        try {
            SearchRestUtil.getReadScopes(new String[] { "team_scope" }, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
