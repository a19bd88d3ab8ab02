package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

/**
 * A factory provider for creation of the read validator.
 * Will return the validator based on the given providers.
 */
public interface IReadAccessValidatorFactory {

    /**
     * Returns the read access validator for the given transaction context.
     * @param rtc - the transaction context
     * @return an instance of the read validator
     */
    public IScmReadAccessValidator getValidator(ScmTransactionContext rtc);
    
    /**
     * Returns the read access validator for the given item provider.
     * @param provider - the item provider
     * @return an instance of the read validator
     */
    public IScmReadAccessValidator getValidator(ServerItemProvider provider);
    
}
