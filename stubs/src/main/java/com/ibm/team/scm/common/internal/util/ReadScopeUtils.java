// Stand-in for the source-control API library: read scopes of workspaces and components: the
// markers kept in their custom context, the scope that a read permission mode and context stand
// for, and the comparison of two scopes.
package com.ibm.team.scm.common.internal.util;

import java.util.Objects;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;

public final class ReadScopeUtils {

    /** The custom context of items that only their owner may read. */
    public static final UUID CUSTOM_PRIVATE = UUID.valueOf("_p57xQODvEd2JvqtXLuqiiw"); //$NON-NLS-1$

    /** The custom context of public items: none. */
    public static final UUID CUSTOM_PUBLIC = null;

    /** A marker that stands for "any context that is set" in query filters; never a stored id. */
    public static final UUID NON_NULL_CONTEXT = UUID.generate();

    private ReadScopeUtils() {
    }

    /**
     * The scope that a read permission mode (0 owner or context based, 1 team area private, 2
     * access group) and a custom context stand for, for an item owned by {@code owner}: in mode 0 the
     * private marker comes first, then a process area owner makes a process area scope, else the
     * context tells public or the project area that reading defers to.
     */
    public static IReadScope readScopeFor(int readPermissionMode, UUID customContext, IAuditableHandle owner) {
        if (readPermissionMode == 1) {
            TeamAreaPrivateScope scope = (TeamAreaPrivateScope) IReadScope.FACTORY.createTeamAreaPrivateScope();
            scope.setTeamArea((ITeamAreaHandle) owner);
            return scope;
        }
        if (readPermissionMode == 2) {
            AccessGroupScope scope = (AccessGroupScope) IReadScope.FACTORY.createAccessGroupScope();
            scope.setAccessGroupId(customContext);
            return scope;
        }
        if (CUSTOM_PRIVATE.equals(customContext)) {
            return IReadScope.FACTORY.createPrivateScope();
        }
        if (owner != null && !(owner instanceof IContributorHandle)) {
            ProcessAreaScope scope = (ProcessAreaScope) IReadScope.FACTORY.createProcessAreaScope();
            scope.setProcessArea((IProcessAreaHandle) owner);
            return scope;
        }
        if (customContext == CUSTOM_PUBLIC) {
            return IReadScope.FACTORY.createPublicScope();
        }
        IContributorDeferringScope scope = IReadScope.FACTORY.createContributorDeferringScope();
        scope.setScope((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(customContext, null));
        return scope;
    }

    /** True when both scopes are of the same kind and name the same area, group or scope. */
    public static boolean equals(IReadScope a, IReadScope b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getClass() == b.getClass() && Objects.equals(idOf(a), idOf(b));
    }

    private static UUID idOf(IReadScope scope) {
        if (scope instanceof IProcessAreaScope) {
            return idOf(((IProcessAreaScope) scope).getProcessArea());
        }
        if (scope instanceof ITeamAreaPrivateScope) {
            return idOf(((ITeamAreaPrivateScope) scope).getTeamArea());
        }
        if (scope instanceof IContributorDeferringScope) {
            return idOf(((IContributorDeferringScope) scope).getScope());
        }
        if (scope instanceof IAccessGroupScope) {
            return ((IAccessGroupScope) scope).getAccessGroupId();
        }
        return null;
    }

    private static UUID idOf(IItemHandle handle) {
        return handle == null ? null : handle.getItemId();
    }
}
