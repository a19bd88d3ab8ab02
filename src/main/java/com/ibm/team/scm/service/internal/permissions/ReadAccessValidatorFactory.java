/*
 * Chooses the validator by what the caller holds: a transaction context gives a new StcValidator,
 * and a ServerItemProvider gives a new ProviderValidator.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

public class ReadAccessValidatorFactory implements IReadAccessValidatorFactory {

    @Override
    public IScmReadAccessValidator getValidator(ScmTransactionContext rtc) {
        return new StcValidator(rtc);
    }

    @Override
    public IScmReadAccessValidator getValidator(ServerItemProvider provider) {
        return new ProviderValidator(provider);
    }

}
