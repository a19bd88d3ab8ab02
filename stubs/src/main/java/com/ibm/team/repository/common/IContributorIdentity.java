// Stand-in for the host platform: one identity (an id) under which a contributor is known.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.impl.ContributorIdentityImpl;

public interface IContributorIdentity {

    IFactory FACTORY = new IFactory() {
        public IContributorIdentity create(UUID id) {
            ContributorIdentityImpl identity = new ContributorIdentityImpl();
            identity.setId(id);
            return identity;
        }
    };

    interface IFactory {
        IContributorIdentity create(UUID id);
    }

    UUID getId();
}
