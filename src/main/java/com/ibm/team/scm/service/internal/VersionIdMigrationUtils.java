/*
 * Assigns, exports and imports version identifiers for versionable items in the SCM repository
 * database, running each unit of work through the transaction service obtained from a
 * ServiceLocator. assignVersionIdToExistObjects goes through each versionable type in turn. For
 * each type it drains item ids from a queue in transactions of up to 1000, then assigns ids in
 * further transactions capped at 0x800 counted completions. exportVersionIds does all its work in
 * one transaction. importVersionIds wraps the caller's reader in a fresh SubReader per
 * transaction, so each transaction consumes at most 1000 records. All three use the
 * VersionIdentifierMediator of the "com.ibm.team.scm" metadata provider.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.service.internal.db.metadata.MediatorUtil;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.identifiers.VersionIdentifierMediator;
import com.ibm.team.scm.service.internal.replication.VersionableIdentifierWrapper;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class VersionIdMigrationUtils {
    
    /**
     * Every service these methods need (transaction, component metadata, mapping) is looked up
     * through this interface, so callers decide where the services come from.
     */
    public static interface ServiceLocator {
        public <T> T getService(Class<T> serviceClass);
    }
    
    public static interface IVersionIdExportWriter {
        void write(VersionableIdentifierWrapper versionWrapper) throws IOException;
    }
    
    public static interface IVersionIdImportReader {
        
        VersionableIdentifierWrapper read() throws IOException;
        
    }
    
    /**
     * Passed unchanged to the mediator during import, which reports identifiers through it.
     */
    public static interface IMessageHandler {
        
        void warning(String unmatchedIdentifier) throws IOException;
        
    }

    /**
     * Holds only static entry points and is never instantiated.
     */
    private VersionIdMigrationUtils() {
        
    }
    
    /**
     * Casts whatever provider is registered for "com.ibm.team.scm" to
     * ScmVerticalMetadataProvider2, so a provider of another type fails here with
     * ClassCastException.
     */
    private static VersionIdentifierMediator getVersionIdentifierMediator(ServiceLocator serviceLocator) throws TeamRepositoryException {
        IComponentMetadataProviderManagerService cmpms = serviceLocator.getService(IComponentMetadataProviderManagerService.class);
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2)cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        return scmVerticalMetadataProvider2.getVersionIdentifierMediator();
    }
    
    
    public static void assignVersionIdToExistObjects(final ServiceLocator serviceLocator, final ScmProgressMonitor scmMonitor, IProgressMonitor monitor) throws TeamRepositoryException {        
        // The bar is scaled to 10000 ticks. Each batch resets the remaining work to 10000, and
        // each child takes one tick, so the bar never runs out of room however many items there
        // are.
        final SubMonitor progress = SubMonitor.convert(monitor, 10000);
        progress.newChild(1);
        IInternalTransactionService transactionService = serviceLocator.getService(IInternalTransactionService.class);
        // The repository root id is read once in its own transaction and reused as localRepoId for
        // every assignment.
        final UUID localRepoId = transactionService.runInTransaction(true, new IRepositoryRunnable<UUID>() {
            @Override
            public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IComponentMetadataProviderManagerService cmpms = serviceLocator.getService(IComponentMetadataProviderManagerService.class);
                IMappingService mappingService = serviceLocator.getService(IMappingService.class);
                return txMediator.getRepositoryRoot(cmpms, mappingService).getItemId();
            }
        });
        final VersionIdentifierMediator mediator = getVersionIdentifierMediator(serviceLocator);
        List<Integer> versionableTypes = MediatorUtil.getVersionableTypes();
        // A one-element array lets the anonymous runnables add to a running total, because
        // captured locals must be effectively final.
        final int[] versionedStates = new int[1];
        for (Integer type : versionableTypes) {
            // Cancellation is only checked before each type starts, not between the batches of a
            // type.
            if (progress.isCanceled())
                throw new TeamRepositoryException(Messages.getString("VersionIdMigrationUtils_OPERATION_CANCELED")); //$NON-NLS-1$
            final IQueryResultQueue<UUID> itemIdQueue = mediator.getItemIdsForDBIDTypes(type);
            final LinkedList<UUID> itemIds = new LinkedList<UUID>();
            while (true) {
                progress.setWorkRemaining(10000);
                progress.newChild(1);
                transactionService.runInTransaction(true, new IRepositoryRunnable<Object>() {
                    @Override
                    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                        // Peeking before polling ends the batch as soon as the queue is empty,
                        // with at most 1000 ids fetched per transaction.
                        for (int i = 0; i < 1000; i++) {
                            if (itemIdQueue.peek(connection) != null)
                                itemIds.add(itemIdQueue.poll(connection));
                            else
                                break;
                        }
                        return null;
                    }
                });
                // An empty fetch means this type's queue is exhausted, so the loop moves on to the
                // next type.
                if (itemIds.isEmpty())
                    break;
                while (!itemIds.isEmpty()) {
                    transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
                        @Override
                        public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                            Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                            int completed = 0;
                            // The cap counts the values returned by the mediator, not items. For
                            // example, if each item returns 3, 682 items give 2046, which is still
                            // below 2048, so a 683rd runs and the total reaches 2049. Items
                            // returning 0 are bounded only by the list size.
                            while (completed < 0x800 && !itemIds.isEmpty()) {
                                completed += mediator.assignVersionIdForExistObjects(connection, itemIds.removeFirst(), localRepoId, progress.newChild(1));
                            }
                            // The total is updated once per write transaction, after its loop
                            // ends.
                            versionedStates[0] += completed;
                            return null;
                        }
                    });
                }
                // The message shows the cumulative count across all types processed so far,
                // refreshed once per fetched batch.
                if (scmMonitor != null) {
                    scmMonitor.setMessage(NLS.bind(Messages.getString("VersionIdMigrationUtils_ASSIGN_PROGRESS_MESSAGE"), String.valueOf(versionedStates[0]))); //$NON-NLS-1$
                }
            }
        }
   }
    
    
   public static void exportVersionIds(final ServiceLocator serviceLocator, final IVersionIdExportWriter writer, final IProgressMonitor monitor) throws TeamRepositoryException, IOException {        
        final VersionIdentifierMediator mediator = getVersionIdentifierMediator(serviceLocator);
        IInternalTransactionService transactionService = serviceLocator.getService(IInternalTransactionService.class);
        // The writer and monitor are handed straight to the mediator, so the whole export happens
        // inside this single transaction.
        transactionService.runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                mediator.exportVersionIds(connection, writer, monitor);
               return null;
            }
        });
   }
    
   public static void importVersionIds(final ServiceLocator serviceLocator, final IVersionIdImportReader reader, final boolean overwrite, final IMessageHandler messageHandler, final IProgressMonitor monitor) throws TeamRepositoryException, IOException {
       final VersionIdentifierMediator mediator = getVersionIdentifierMediator(serviceLocator);
       IInternalTransactionService transactionService = serviceLocator.getService(IInternalTransactionService.class);
       while (true) {
           // Each pass reads at most 1000 records. The loop ends only when the underlying reader
           // returns null. With exactly 1000 records left, the first pass reads them all and a
           // second pass finds null at once and stops.
           final SubReader subreader = new SubReader(reader, 1000);
           transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
                @Override
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                    mediator.importVersionIds(connection, subreader, overwrite, messageHandler, monitor);
                    return null;
                }
           });
           if (subreader.reachEof()) {
               break;
           }
       }
   }

    
    /**
     * Caps how many records one transaction can pull from the shared reader. It tells a
     * cap-reached null apart from a genuine end of data.
     */
    private static class SubReader implements IVersionIdImportReader {
        
        private final IVersionIdImportReader reader;
        private final int maxReadCount;
        private int readCount = 0;
        private boolean isEof = false;

        private SubReader(IVersionIdImportReader reader, int maxReadCount) {
            this.reader = reader;
            this.maxReadCount = maxReadCount;
        }

        @Override
        public VersionableIdentifierWrapper read() throws IOException {
            // Once the cap is reached it returns null without calling the underlying reader. The
            // next record therefore stays for the next SubReader, and isEof stays false.
            if (readCount >= maxReadCount)
                return null;
            else {
                VersionableIdentifierWrapper result = reader.read();
                if (result == null)
                    isEof = true; // reach end
                else
                    readCount++;
                return result;
            }
        }
        
        /**
         * True only after the underlying reader itself has returned null, which is what stops the
         * import loop.
         */
        public boolean reachEof() {
            return isEof;
        }
    }
}
