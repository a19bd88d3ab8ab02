// Stand-in for the source-control API library: data-transfer object IReadScope.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.impl.AccessGroupScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.ContributorDeferringScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.PrivateScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.ProcessAreaScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.PublicScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.TeamAreaPrivateScopeImpl;
import com.ibm.team.scm.common.internal.dto.impl.UnknownScopeImpl;

public interface IReadScope {
    String getScopeType();

    Factory FACTORY = new Factory();

    /** Creates the read scopes. */
    final class Factory {
        public IPublicScope createPublicScope() {
            return new PublicScopeImpl();
        }

        public IPrivateScope createPrivateScope() {
            return new PrivateScopeImpl();
        }

        public IUnknownScope createUnknownScope() {
            return new UnknownScopeImpl();
        }

        public IContributorDeferringScope createContributorDeferringScope() {
            return new ContributorDeferringScopeImpl();
        }

        public IContributorDeferringScope createContributorDeferringScope(IAuditableHandle scope) {
            IContributorDeferringScope result = new ContributorDeferringScopeImpl();
            result.setScope(scope);
            return result;
        }

        public IAccessGroupScope createAccessGroupScope() {
            return new AccessGroupScopeImpl();
        }

        public IProcessAreaScope createProcessAreaScope() {
            return new ProcessAreaScopeImpl();
        }

        public IProcessAreaScope createProcessAreaScope(IAuditableHandle processArea) {
            ProcessAreaScope scope = new ProcessAreaScopeImpl();
            scope.setProcessArea(processArea);
            return scope;
        }

        public ITeamAreaPrivateScope createTeamAreaPrivateScope() {
            return new TeamAreaPrivateScopeImpl();
        }

        public ITeamAreaPrivateScope createTeamAreaPrivateScope(IAuditableHandle teamArea) {
            TeamAreaPrivateScope scope = new TeamAreaPrivateScopeImpl();
            scope.setTeamArea(teamArea);
            return scope;
        }
    }
}
