package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IReadOnlyModeService;

/**
 * The two methods must agree: if isReadOnly returns true, assertWritesAllowed is expected to
 * throw.
 */
public interface IReadOnlyModeProvider {

    /*
     * Returns true if the provider is read only.
     */
    boolean isReadOnly() throws TeamRepositoryException;

    /*
     * Throws if the provider does not allow write operations
     */
    public void assertWritesAllowed() throws TeamRepositoryException;

    /**
     *  Provides IReadOnlyModeProvider implementation instances
     */
    public static final IReadOnlyModeProviderFactory FACTORY = new IReadOnlyModeProviderFactory() {

        @Override
        public IReadOnlyModeProvider forReadOnlyModeService(final IReadOnlyModeService service) {
            // Both answers are delegated to the read-only mode service on every call. Nothing is
            // cached, so they reflect the service's current mode.
            return new IReadOnlyModeProvider() {

                @Override
                public boolean isReadOnly() throws TeamRepositoryException {
                    return service.isReadOnlyMode();
                }

                @Override
                public void assertWritesAllowed() throws TeamRepositoryException {
                    service.assertNotReadOnlyMode();
                }
            };
        }

        @Override
        public IReadOnlyModeProvider forReadAccess() {
            // This provider always reports read only and rejects every write, regardless of the
            // server's actual mode.
            return new IReadOnlyModeProvider() {

                @Override
                public boolean isReadOnly() {
                    return true;
                }

                @Override
                public void assertWritesAllowed() throws TeamRepositoryException {
                    // The message comes from a resource key. The exception is thrown
                    // unconditionally.
                    throw new InternalRepositoryException(Messages.getString("IReadOnlyModeProvider.1")); //$NON-NLS-1$
                }
            };
        }

    };


    /**
     *  FACTORY for IReadonlyModeProvider implementations
     */
    public interface IReadOnlyModeProviderFactory {
        /**
         * Returns a read access only implementation which always flags read only and never allow writes
         */
        public IReadOnlyModeProvider forReadAccess();
        /**
         * Returns an implementation which wraps a IReadOnlyModeService
         */
        public IReadOnlyModeProvider forReadOnlyModeService(IReadOnlyModeService service) ;

    }

}
