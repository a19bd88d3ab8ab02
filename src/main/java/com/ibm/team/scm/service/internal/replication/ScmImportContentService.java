/*
 * Extends ContentService with a public doPut that delegates unchanged, and with a check, run in
 * its own transaction, of whether a content id is already stored.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.internal.ContentService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;

import java.io.IOException;
import java.io.InputStream;

public class ScmImportContentService extends ContentService implements IScmImportContentService {

	/**
	 * Delegates every argument, including the precomputed digest and the isUpdate flag, to
	 * ContentService.doPut exactly as given.
	 */
	@Override
	public Content doPut(String mimeType, String encoding, LineDelimiter lineDelimiter,
			UUID contentId, UUID parentContent, InputStream inputStream, long length,
			HashCode digest, boolean isUpdate) throws IOException, TeamRepositoryException {
		
            return super.doPut(mimeType, encoding, lineDelimiter, contentId,
                    parentContent, inputStream, length, digest, isUpdate);
	}

	/**
	 * Each call opens a separate transaction through the primitive transaction service, with the
	 * flag true, rather than using a caller's mediator. The Boolean returned by that transaction
	 * is unwrapped on return.
	 */
	public boolean contentExists(final UUID contentId) throws TeamRepositoryException {
            IInternalPrimitiveTransactionService transactionService= getService(IInternalPrimitiveTransactionService.class);
            Boolean result = transactionService.runInTransaction(true, new IRepositoryRunnable<Boolean>() {
                public Boolean run(IRepositoryDataMediator mediator)
                            throws TeamRepositoryException {
                            
                    return mediator.contentExists(contentId)?Boolean.TRUE:Boolean.FALSE;
                }
            });
            
            return result.booleanValue();
	}

}
