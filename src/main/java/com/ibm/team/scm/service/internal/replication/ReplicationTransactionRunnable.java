/*
 * Applies one replicated workspace payload inside a single transaction. run() hands an
 * IRepositoryRunnable to the internal transaction service. That runnable suspends mediator
 * flushing. When an operation descriptor is present, it calls committer.begin and feeds the
 * initial skeleton through ReplicationUtil. It then walks the tar stream entry by entry, routing
 * each entry by its name, and for generic entries by its decoded type, to the matching
 * ItemCommitter method. Finally it returns whatever committer.transactionComitted produces. All
 * inputs are fixed at construction and are shared between the committer, ReplicationUtil and the
 * marshaller for the whole run.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntryInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * The transaction runner that encapsulates the workspace replication code.
 * It runs its work through IInternalTransactionService and explicitly passes
 * the datamediator to the work routine.
 *
 */
class ReplicationTransactionRunnable implements
		ITransactionRunnable<ReplicationSkeleton> {
	private final IInternalTransactionService transactionService;
	/**
	 * May be null; then committer.begin and the initial skeleton step are skipped, and only tar
	 * entries are applied before committing.
	 */
	private final WorkspaceOperationDescriptor op;
	private final ItemCommitter committer;
	private final ReplicationSkeleton skeleton;
	/**
	 * Raw list passed to ReplicationUtil.handleReplicationSkeleton for every skeleton handled,
	 * both the initial one and any additional ones found in the tar, so it accumulates across the
	 * whole run.
	 */
	private final ArrayList allLiveData;
	/**
	 * May be null; then no entries are read, and the committer is asked to commit straight after
	 * the initial skeleton step.
	 */
	private final TarInputStream tarInputStream;
	private final ScmProgressMonitor monitor;
	private final ReplicationMarshallingContext marshallingContext;

	ReplicationTransactionRunnable(
			IInternalTransactionService service,
			WorkspaceOperationDescriptor descriptor,
			ItemCommitter committer,
			ReplicationSkeleton skeleton,
			ArrayList list,
			TarInputStream stream,
			ScmProgressMonitor monitor,
			ReplicationMarshallingContext context) {
		this.transactionService = service;
		this.op = descriptor;
		this.committer = committer;
		this.skeleton = skeleton;
		this.allLiveData = list;
		this.tarInputStream = stream;
		this.monitor = monitor;
		this.marshallingContext = context;
	}
			

	/**
	 * The runnable is given to runInTransaction with false as its first flag, unlike the read-side
	 * calls in ScmReplicationService, which pass true. Any TeamRepositoryException raised inside,
	 * including wrapped IOExceptions and decoded Throwables, propagates out of this call.
	 */
	public ReplicationSkeleton run() throws TeamRepositoryException {
		return transactionService.runInTransaction(false, new IRepositoryRunnable<ReplicationSkeleton>() {
			public ReplicationSkeleton run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
						
				// The committer and ReplicationUtil calls below receive this cast mediator, so the
				// transaction service must supply an RdbRepositoryDataMediator or the cast throws
				// ClassCastException.
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				TarEntry tarEntry = null;
				try
				{
					// Flushing is re-enabled in the finally block, so it is restored even when an
					// entry fails, cancellation is raised or the commit throws.
					FlushingMediatorService.disableFlush();
					if (op != null) {
						committer.begin(op);
							
						ReplicationUtil.handleReplicationSkeleton(skeleton, committer, allLiveData, mediator);
					}
					if (tarInputStream != null) {
						// Entries are handled strictly in stream order. Each TarEntryInputStream
						// wraps the shared tarInputStream and is consumed within the same
						// iteration, before getNextEntry advances past it.
						while ((tarEntry = tarInputStream.getNextEntry()) != null) {
							// Cancellation is polled once per entry, before that entry's data is
							// read.
							monitor.checkCancelled();
							final InputStream dataInputStream;
							final String tarEntryName = tarEntry.getName();
							// Type flag '5' marks a directory entry, which carries no data
							if (tarEntry.getTypeFlag() == 53) {
								continue;
							}
							else if (tarEntryName.equals(ReplicationUtil.ADDITIONAL_SKELETON_METATAG)) {
								// This local skeleton shadows the field; an additional skeleton
								// goes through the same handler, and into the same allLiveData
								// list, as the initial one.
								ReplicationSkeleton skeleton = (ReplicationSkeleton) ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(new TarEntryInputStream(tarInputStream), marshallingContext);
								ReplicationUtil.handleReplicationSkeleton(skeleton, committer, allLiveData, mediator);
							}
							else if (ReplicationUtil.isContent(tarEntryName)) {
								// The key is the text between the length of CONTENTS_DIR_PATH and
								// the name length minus the length of CONTENT_FILE_EXTENSION, so
								// the name must really start and end with those two strings.
								String key = tarEntryName.substring(ReplicationUtil.CONTENTS_DIR_PATH.length(), tarEntryName.length()-ReplicationUtil.CONTENT_FILE_EXTENSION.length());
								// The key is first parsed as a ContentHash; only when that throws
								// IllegalArgumentException is it parsed as a UUID. The resulting
								// type then selects versioned content or repository content below.
								Object hash; 
								try { hash = ContentHash.valueOf(key); }
								catch (IllegalArgumentException e) { hash = UUID.valueOf(key); }
								
								if (hash instanceof ContentHash)
									committer.addVersionedContent((ContentHash) hash, new TarEntryInputStream(tarInputStream), mediator);
								else committer.addRepoContent((UUID) hash, new TarEntryInputStream(tarInputStream), mediator);
								
							} else if(ReplicationUtil.isDeletedContent(tarEntryName)) {
								// Deleted-content keys are parsed only as a ContentHash, with no
								// UUID fallback.
								String key = tarEntryName.substring(ReplicationUtil.DELETED_CONTENTS_DIR_PATH.length(), tarEntryName.length()-ReplicationUtil.CONTENT_FILE_EXTENSION.length());
								ContentHash hash = ContentHash.valueOf(key);
								committer.addDeletedContent( hash, new TarEntryInputStream(tarInputStream), mediator);
							} else if (ChangeSetLink.isLinkType(tarEntryName)) {
								dataInputStream = new TarEntryInputStream(tarInputStream);
								// Link entries are the only kind whose decode failures are caught.
								// An object of the wrong type, or any exception, goes to
								// handleInvalidChangeSetLink instead of leaving the loop, so the
								// committer decides whether a bad link ends the import.
								try {
									Object obj = ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(dataInputStream, marshallingContext);
									if (obj instanceof ChangeSetLink) {
										ChangeSetLink link = (ChangeSetLink)obj;
										committer.addChangeSetLink(link);
									} else { 
										committer.handleInvalidChangeSetLink(NLS.bind(Messages.getString("ReplicationUtil.UNEXPECTED_LINK_TYPE"), tarEntryName, obj.getClass().getName()), null); //$NON-NLS-1$
									}
								} catch(Exception e) {
									committer.handleInvalidChangeSetLink(NLS.bind(Messages.getString("ReplicationUtil.FAILURE_READING_LINK"), tarEntryName), e); //$NON-NLS-1$
								}
							} else if (ReplicationUtil.isHistoryGraphNode(tarEntryName)) {
								HistoryGraphNodeDTO dto = (HistoryGraphNodeDTO) ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(new TarEntryInputStream(tarInputStream), marshallingContext);
								// The flag is true only when the node carries a change set state
								// id.
								committer.addHistoryGraphNode(dto, dto.getChangeSetStateId() != null);
							} else if (ReplicationUtil.isVersionIdNode(tarEntryName)) {
								VersionableIdentifierWrapper viw = (VersionableIdentifierWrapper) ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(new TarEntryInputStream(tarInputStream), marshallingContext);
								committer.addVersionableIdentifier(viw);
							} else {

								// Every other entry name is read as a marshalled object and
								// dispatched by its runtime type. Anything that is not an
								// ExportedAuditable, SimpleItem or Throwable is cast to
								// Versionable, so an unrelated type fails with ClassCastException.
								dataInputStream = new TarEntryInputStream(tarInputStream);
								Object obj = ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(dataInputStream, marshallingContext);
								if (obj instanceof ExportedAuditable) {
									ExportedAuditable exportedItem = (ExportedAuditable)obj;
									committer.addAuditable((Auditable)exportedItem.getItem(), exportedItem.isCurrent(), false);
								}
								else if( obj instanceof SimpleItem ){
								    committer.addSimpleItem((SimpleItem)obj, false);
								}
								else if( obj instanceof Throwable ){
									Throwable throwable = (Throwable) obj;
									throw new TeamRepositoryException( Messages.getString("ReplicationUtil.2"), throwable);
								}
								else committer.addVersionable((Versionable) obj);
							}
						}
					}
					// Reached after the last entry, or directly when there is no tar stream; the
					// committer's returned skeleton is the result of run().
					return committer.transactionComitted(mediator);
				}
				catch (IOException io)
				{
					// Tar read failures are wrapped so that runInTransaction sees only
					// TeamRepositoryException.
					throw new TeamRepositoryException(io);
				}
				finally
				{
					FlushingMediatorService.enableFlush();
				}
			}
		});
	}
}
