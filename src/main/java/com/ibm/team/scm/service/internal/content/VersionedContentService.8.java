package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class VersionedContentService extends TeamRawService implements
		IVersionedContentService, IScmInternalServerSideContentService
{

	private long MAX_CONTENT_SIZE;

	

	/**
	 * Runs one query built by buildNextQueryForUploadedContentValidation and removes every
	 * (content hash, properties hash) pair it returns from hashMap. Anything left afterwards was
	 * not claimed by the contributor, so the method fails with a permission error naming the first
	 * leftover hash. The hashMap is changed in place.
	 */
	private static void validateUploadedContentBatch(
			IContributor loggedInContributor, String query,
			List<String> parameters, Map<ContentHash, HashSet<String>> hashMap,
			IRdbRepositoryDataMediator txMediator)
			throws TeamRepositoryException
	{
		Connection conn = txMediator.getTxConnection();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(query);
			int i = 1;
			for (String s : parameters)
			{
				ps.setString(i, s);
				i++;
			}
			ResultSet rs = ps.executeQuery();
			try
			{
				while (rs.next())
				{
					ContentHash contentHash = ContentHash.valueOf(rs
							.getString(1));
					String hash = rs.getString(2);
					HashSet<String> hashes = hashMap.get(contentHash);
					// Rows for content hashes outside this batch are ignored, and a row whose
					// properties hash was not asked for changes nothing.
					if (hashes != null)
					{
						hashes.remove(hash);
						// An entry whose set was empty from the start is never removed here. It
						// survives and leads to the permission error below.
						if (hashes.isEmpty())
						{
							hashMap.remove(contentHash);
						}
					}
				}
				// rs is set to null after a clean close so the finally block does not close it a
				// second time. The same pattern is used for ps below.
				rs.close();
				rs = null;
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException ex)
					{
					}
				}
			}
			ps.close();
			ps = null;
		}
		catch (SQLException e)
		{
			// Retrieve all SQLExceptions as strings for logging.
			String msg = DbUtil.sqlExceptionString(e);

			throw new InternalRepositoryException(
					"SQLException(s) while processing statement: " + query
							+ "; " + msg, e);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					// If we have failed to close, there is nothing we can do
					// about it.
				}
			}
		}
		if (!hashMap.isEmpty())
		{
			// Did not find a match for some of the uploaded content, throw
			// exception
			throw new PermissionDeniedException(NLS.bind(
					Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
					new Object[]
					{ loggedInContributor.getUserId(),
							hashMap.keySet().iterator().next().toString() }));
		}
	}

	/**
	 * Appends one SELECT over the claim table to stmt and fills parameters and currentBatch for
	 * it, consuming uploadedHashes as it goes. Call it repeatedly with fresh builders until
	 * uploadedHashes is empty. The first parameter is always the contributor's UUID, matched
	 * against the claimer column.
	 */
	private static void buildNextQueryForUploadedContentValidation(
			Map<ContentHash, HashSet<String>> uploadedHashes,
			IContributor loggedInContributor,
			StringBuilder stmt,
			List<String> parameters,
			Map<ContentHash, HashSet<String>> currentBatch,
			IComponentMetadataProviderManagerService cmpms)
			throws TeamRepositoryException
	{
		Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
		String claimedContentHashCol = claimTable
				.getColumnName("CLAIMED_CONTENT_HASH"); //$NON-NLS-1$
		String claimerId = claimTable.getColumnName("CLAIMER_ID"); //$NON-NLS-1$
		String hashCol = claimTable.getColumnName("PROPERTIES_HASH"); //$NON-NLS-1$
		// Every bound parameter counts toward blockSize, including the contributor id, so one
		// statement never binds more than blockSize values. For example, with a block size of 5
		// and one content hash with six property hashes, the first call binds id, content hash and
		// three property hashes. The remaining three property hashes stay in uploadedHashes for
		// the next call.
		int blockSize = cmpms.getDbProvider().getBlockSize();
		stmt.append("SELECT "); //$NON-NLS-1$
		stmt.append(claimedContentHashCol);
		stmt.append(", "); //$NON-NLS-1$
		stmt.append(hashCol);
		stmt.append(" FROM "); //$NON-NLS-1$
		stmt.append(claimTable.getQualifiedName());
		stmt.append(" WHERE "); //$NON-NLS-1$
		stmt.append(claimerId);
		stmt.append(" = ? AND ("); //$NON-NLS-1$
		boolean first = true;
		parameters.add(loggedInContributor.getItemId().getUuidValue());
		int currentSize = 1;
		Iterator<Map.Entry<ContentHash, HashSet<String>>> it = uploadedHashes
				.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<ContentHash, HashSet<String>> e = it.next();
			if (!first)
			{
				stmt.append(" OR ("); //$NON-NLS-1$
			}
			else
			{
				first = false;
				stmt.append("("); //$NON-NLS-1$
			}
			stmt.append(claimedContentHashCol);
			stmt.append(" = ?"); //$NON-NLS-1$
			ContentHash contentHash = e.getKey();
			parameters.add(contentHash.toString());
			currentSize++;
			// currentBatch gets only the property hashes bound in this statement, so the later
			// validation checks this batch alone. The entries still left in uploadedHashes are
			// checked by later queries.
			HashSet<String> propHashesToLookFor = new HashSet<String>();
			currentBatch.put(contentHash, propHashesToLookFor);
			Set<String> propHashes = e.getValue();
			if (!propHashes.isEmpty())
			{
				stmt.append(" AND "); //$NON-NLS-1$
				stmt.append(hashCol);
				stmt.append(" IN ("); //$NON-NLS-1$
				boolean firstHash = true;
				Iterator<String> it2 = propHashes.iterator();
				while (it2.hasNext())
				{
					if (firstHash)
					{
						stmt.append("?"); //$NON-NLS-1$
						firstHash = false;
					}
					else
					{
						stmt.append(", ?"); //$NON-NLS-1$
					}
					String propHash = it2.next();
					parameters.add(propHash);
					propHashesToLookFor.add(propHash);
					currentSize++;
					// Removing the property hash from the caller's set is what lets a content hash
					// that spans several blocks pick up where it left off in the next statement.
					it2.remove();
					if (currentSize >= blockSize)
					{
						break;
					}
				}
				stmt.append("))"); //$NON-NLS-1$
				// The entry is dropped from uploadedHashes only once all its property hashes have
				// been bound. If the loop stopped early, the entry stays so the rest can go in the
				// next statement.
				if (propHashes.isEmpty())
				{
					it.remove();
				}
			}
			else
			{
				stmt.append(")"); //$NON-NLS-1$
				// An entry with no property hashes is matched on the content hash alone and is
				// fully consumed by a single clause.
				it.remove();
			}
			// Stop while at least two more parameters can still fit: one content hash and one
			// property hash. That keeps the next clause within blockSize.
			if (currentSize > blockSize - 2)
			{
				break;
			}
		}
		stmt.append(")"); //$NON-NLS-1$
	}

	

	/**
	 * Checks that each content with an original containing state really appears in that state as
	 * visible to the caller: same hash and size, and the same properties hash when the target has
	 * properties. Content without an original state is skipped. The original-state marker is unset
	 * on every content that is checked, whatever the outcome.
	 */
	private static void validateExistingContent(List<VersionedContent> content, IContributor loggedInContributor, IScmItemService scmItemService, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException
	{
		// Keyed by state id, so content that shares a predecessor state fetches it only once.
		HashMap<UUID,IVersionableHandle> stateHandles = new HashMap<UUID,IVersionableHandle>();
		for (VersionedContent c : content)
		{
			IVersionableHandle original = c.getOriginalContainingState();
			if (original != null)
			{
				if (original.getItemId() == null)
				{
					throw new IllegalArgumentException();
				}
				if (original.getStateId() == null)
				{
					throw new IllegalArgumentException();
				}
				stateHandles.put(original.getStateId(), original);
			}
		}
		List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(stateHandles.values());
		stateHandles = null;
		int size = handles.size();
		int left = size;
		int from = 0;
		Map<UUID,IVersionable> stateMap = new HashMap<UUID, IVersionable>(size * 4 / 3); //our original states
		while (left != 0)
		{
			// States are fetched at most 2048 at a time. For example, 5000 handles are fetched as
			// 2048, 2048 and 904.
			int toFetch = Math.min(2048, left);
			IVersionable[] states = scmItemService.fetchStates(handles.subList(from, from + toFetch).toArray(new IVersionableHandle[toFetch]), IScmItemService.COMPLETE);
			//any visible versionables
			for (IVersionable v : states)
			{
				// A null entry is a state the caller cannot see. Content pointing at such a state
				// fails below with a permission error.
				if (v != null)
				{
					stateMap.put(v.getStateId(), v);
				}
			}
			left -= toFetch;
			from += toFetch;
		}
		handles = null;
		ArrayList<VersionedContent> stateContent = new ArrayList<VersionedContent>();
		//now that we have all the states, go through the content, and see if it is contained by any of them.
		nextContent: for (VersionedContent c : content)
		{
			IVersionableHandle originalState = c.getOriginalContainingState();
			if (originalState != null)
			{
				c.unsetOriginalContainingState();
				IVersionable v = stateMap.get(originalState.getStateId());
				if (v == null)
				{
					//could not get given preceeding state
					throw new PermissionDeniedException(NLS.bind(
							Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
							new Object[]
							{ loggedInContributor.getUserId(), c.getHash()}));
				}
				EObject o = (EObject) c;
				//find the IVersionable it is in and get it's hash and it's metadata
				do
				{
					if (o instanceof IVersionable)
					{
						AbstractVersionableMetadataProvider targetProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(o.eClass());
						AbstractVersionableMetadataProvider srcProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(((EObject)v).eClass());
						String targetHash = null;
						if (targetProvider.hasProperties(c))
						{
							targetHash = targetProvider.getPropertiesHash(c);
						}
						stateContent.clear();
						collectAllContent((EObject)v,stateContent);
						boolean seenContent = false;
						boolean claimAllowed = false;
						for (VersionedContent sc : stateContent)
						{
							if (sc.getHash().equals(c.getHash()) && sc.getSize() == c.getSize())
							{
								seenContent = true;
								// When the target has no properties, a matching hash and size is
								// enough to allow the claim.
								if (targetHash == null)
								{
									claimAllowed = true;
									break;
								}
								else if (srcProvider.hasProperties(sc))
								{
									String hash = srcProvider.getPropertiesHash(sc);
									if (targetHash.equals(hash))
									{
										claimAllowed = true;
										break;
									}
								}
							}
						}
						if (claimAllowed)
						{
							//next content;
							continue nextContent;
						}
						// The content exists in the predecessor, but only with different
						// properties. This is reported separately from plain lack of access.
						if (seenContent)
						{
							throw new TeamRepositoryException("The provided predecessor doesn't reference content with the same properties");
						}
						//let them know they cannot access it
						throw new PermissionDeniedException(NLS.bind(
								Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
								new Object[]
								{ loggedInContributor.getUserId(), c.getHash()}));						
					}
					o = o.eContainer();
				} while (o != null);
				//not inside a versionable
				throw new IllegalArgumentException(c + " is not inside a versionable"); //$NON-NLS-1$
			}
		}		
	}
	/**
	 * Recursively gathers every VersionedContent reachable through persistent, set containment
	 * references. It does not descend into a VersionedContent once found.
	 */
	private static void collectAllContent(EObject currentChild, List<VersionedContent> containedContent)
    {
        List<EReference> features = currentChild.eClass().getEAllReferences();  // Include inherited features
        List<?> values = null;
        for (int i = 0; i < features.size(); i++)
        {
            EReference reference = (EReference) features.get(i);
            if (!ItemUtil.isPersistent(currentChild.eClass(), reference)){
                continue;
            }
            // Skip transient containment references and unset references.
            boolean isContainment = reference.isContainment(); 
            if (isContainment && currentChild.eIsSet(reference))
            {
                Object value = currentChild.eGet(reference);
                if (reference.isMany())
                {
                    values = (List<?>) value;
                    for (int j = 0; j < values.size(); j++)
                    {
                        Object child = values.get(j);
                        if (child != null)
                        {
                        	if (child instanceof VersionedContent)
                        	{
                        		containedContent.add((VersionedContent)child);
                        	}
                        	else
                        	{
                        		collectAllContent((EObject)child, containedContent);
                        	}
                        }
                    }
                }
                else
                {
                	if (value instanceof VersionedContent)
                	{
                		containedContent.add((VersionedContent)value);
                	}
                	else
                	{
                		collectAllContent((EObject)value, containedContent);
                	}
                }
            }
        }
    }

	/**
	 * Claims every distinct content hash contained in item, using one insert per hash on conn. The
	 * same hash with two different sizes is rejected before anything is inserted. An item with no
	 * content does nothing.
	 */
	public static void claimContent(Versionable item, boolean validateClaim,
			IComponentMetadataProviderManagerService cmpms, Connection conn)
			throws TeamRepositoryException {
		EObject eitem = (EObject)item;
		Map<ContentHash, Long> contentToClaim = new HashMap<ContentHash, Long>();
		ArrayList<VersionedContent> containedContent = new ArrayList<VersionedContent>();
		collectAllContent(eitem,containedContent);
		for (VersionedContent vc : containedContent) {
			// A duplicate hash is fine only if its size matches the earlier one. The later value
			// replaces the earlier one in the map, but the sizes are equal.
			Long oldSize = contentToClaim.put(vc.getHash(), vc.getSize());
			if (oldSize != null && oldSize.longValue() != vc.getSize()) {
				throw new TeamRepositoryException("Wrong size specified");
			}
		}
		if (contentToClaim.isEmpty()) {
			return;
		}
		Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
		StringBuilder insertStmt = new StringBuilder();
		insertStmt.append("INSERT INTO "); //$NON-NLS-1$
		insertStmt.append(claimTable.getQualifiedName());
		insertStmt.append("("); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMER_ID")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMER_TYPE")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt
				.append(claimTable.getColumnName("CLAIMED_CONTENT_HASH")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMED_DATE")); //$NON-NLS-1$
		insertStmt.append(") VALUES (?, ?, ?, ?)"); //$NON-NLS-1$

		StringBuilder queryStmt = new StringBuilder();
		Table contentTable = s.getTable("CONTENT"); //$NON-NLS-1$
		queryStmt.append("SELECT "); //$NON-NLS-1$
		queryStmt
				.append(contentTable.getColumnName("HASH_CODE")); //$NON-NLS-1$
		queryStmt.append(", "); //$NON-NLS-1$
		queryStmt.append(contentTable
				.getColumnName("EXPANDED_SIZE")); //$NON-NLS-1$
		queryStmt.append(" FROM "); //$NON-NLS-1$
		queryStmt.append(contentTable.getQualifiedName());
		queryStmt.append(" WHERE "); //$NON-NLS-1$
		queryStmt.append(contentTable.getColumnName("SEQUENCE")); //$NON-NLS-1$
		queryStmt.append(" = 0 AND "); //$NON-NLS-1$
		queryStmt
				.append(contentTable.getColumnName("HASH_CODE")); //$NON-NLS-1$
		// The IN list is left open here, so the value list is appended later for each hash.
		queryStmt.append(" IN "); //$NON-NLS-1$
		for (Map.Entry<ContentHash, Long> content : contentToClaim.entrySet()) {
			claimContent(item, content.getKey(), content.getValue().longValue(),
					insertStmt.toString(), queryStmt.toString(), validateClaim,
					cmpms, conn);
		}
	}
	
	/**
	 * Collects the hashes of all of the contained VersionedContent.
	 */
	private static void collectAllContent(EObject currentChild, Set<ContentHash> containedContent)
    {
        List<EReference> features = currentChild.eClass().getEAllReferences();  // Include inherited features
        List<?> values = null;
        for (int i = 0; i < features.size(); i++)
        {
            EReference reference = (EReference) features.get(i);
            if (!ItemUtil.isPersistent(currentChild.eClass(), reference)){
                continue;
            }
            // Skip transient containment references and unset references.
            boolean isContainment = reference.isContainment(); 
            if (isContainment && currentChild.eIsSet(reference))
            {
                Object value = currentChild.eGet(reference);
                if (reference.isMany())
                {
                    values = (List<?>) value;
                    for (int j = 0; j < values.size(); j++)
                    {
                        Object child = values.get(j);
                        if (child != null)
                        {
                        	if (child instanceof VersionedContent)
                        	{
                        		containedContent.add(((VersionedContent)child).getHash());
                        	}
                        	else
                        	{
                        		collectAllContent((EObject)child, containedContent);
                        	}
                        }
                    }
                }
                else
                {
                	if (value instanceof VersionedContent)
                	{
                		containedContent.add(((VersionedContent)value).getHash());
                	}
                	else
                	{
                		collectAllContent((EObject)value, containedContent);
                	}
                }
            }
        }
    }

	/**
	 * Queues a single claim row for one content hash with the row receiver of conn. All rows carry
	 * the receiver's transaction time as their claim date.
	 */
	private static void claimContent(Versionable item, ContentHash contentHash,
			long expandedSize, String insertStmt, String queryStmt,
			boolean validateClaim,
			IComponentMetadataProviderManagerService cmpms, Connection conn)
			throws TeamRepositoryException {
		IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn,
				cmpms.getMediatorDependencies());

		InsertContentClaimRow row = new InsertContentClaimRow(item,
				contentHash, expandedSize, insertStmt, queryStmt,
				validateClaim, receiver.transactionTime(),
				cmpms.getDbProvider(), conn, receiver);

		receiver.receiveInsert(row);
	}

	public void storeContentInTransaction(ContentHash hash, long length,
			ContentHash predecessorHintHash, final InputStream in,
			final boolean writtenClaimThisTransaction)
			throws TeamRepositoryException
	{
		IReadOnlyModeService readOnlyService = (IReadOnlyModeService) getService(IReadOnlyModeService.class);
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(readOnlyService)
				.assertWritesAllowed();
		if (in == null)
		{
			throw new IllegalArgumentException(
					"Input Stream cannot be null."); //$NON-NLS-1$
		}
		if (length < 0)
		{
			throw new IllegalArgumentException("Length cannot be negative."); //$NON-NLS-1$
		}
		if (hash == null)
		{
			throw new IllegalArgumentException();
		}
		// The size limit is checked against the declared length before any transaction is opened.
		if (length > MAX_CONTENT_SIZE)
		{
			throw new TeamRepositoryException(NLS.bind(
					Messages.getString("VersionedContentService.ContentTooLarge" ), Long.valueOf(length), //$NON-NLS-1$
					new Object[]
					{ Long.valueOf(MAX_CONTENT_SIZE) }));
		}
		runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
		{

			public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException
			{
				try
                {
	                internalStoreContent(hash, length, predecessorHintHash, null,
	                		in, (IRdbRepositoryDataMediator) txMediator, true, writtenClaimThisTransaction);
						return null;
	                
                }
                catch (IOException e)
                {
	                throw new TeamRepositoryException(e);
                }
			}
		});
    }

	public void storeContentForItemInTransaction(final VersionedContent vc,
			IVersionable v, InputStream in, final boolean writtenClaimThisTrasaction) throws TeamRepositoryException
	{
		IReadOnlyModeService readOnlyService = (IReadOnlyModeService) getService(IReadOnlyModeService.class);
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(readOnlyService)
				.assertWritesAllowed();
		// The caller must already be inside a valid transaction. This is checked before the
		// content is validated.
		getInternalTransactionService().checkValidTransaction(4);
		if (vc.getSize() < 0)
		{
			throw new IllegalArgumentException("Length cannot be negative."); //$NON-NLS-1$
		}
		if (vc.getHash() == null)
		{
			throw new IllegalArgumentException();
		}
		
		if (vc.getSize() > MAX_CONTENT_SIZE)
		{
			throw new TeamRepositoryException(NLS.bind(
					Messages.getString("VersionedContentService.ContentTooLarge" ), //$NON-NLS-1$
					Long.valueOf(vc.getSize()), new Object[]
					{ Long.valueOf(MAX_CONTENT_SIZE) }));
		}
		
		IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
		AbstractVersionableMetadataProvider targetProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(((EObject)v).eClass());
		try {
		    // Only content that has properties gets a stream that validates them during import.
		    // Otherwise the raw stream is stored as given.
		    if (targetProvider.hasProperties(vc)) {
		        in = targetProvider.wrapWithValidatingInputStreamForImport(in, vc);
		    }
		} catch (IOException e) {
		    throw new TeamRepositoryException(e);
		}

		// Copied to a final local so the anonymous runnable can capture the stream, possibly
		// wrapped.
		final InputStream contentStream = in;
		
		runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
		{
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				try
				{
					internalStoreContent(vc.getHash(), vc.getSize(), vc.getPredecessorHintHash(), null, contentStream, (IRdbRepositoryDataMediator) txMediator, true, writtenClaimThisTrasaction);
					return null;
				}
				catch (IOException e)
				{
					throw new TeamRepositoryException(e);
				}
			}
		});
	}

	
    /**
     * Stores already-encoded content as is. For DELTA, a predecessor different from the hash is
     * required, the stored length must be strictly smaller than the real length, and the entry
     * cannot be deleted. For every other method, no predecessor is allowed. RAW content that is
     * not deleted must have a stored length equal to the real length.
     */
    public void storeContentForMigration(final ContentHash hash, final long storedLength,
            final long realLength, final ContentHash deltaPredecessor,
            final CompressionMethod method, final boolean deleted,
            final InputStream contentStream) throws TeamRepositoryException
    {
        if (hash == null)
        {
            throw new IllegalArgumentException();
        }
        if (realLength < 0 || storedLength < 0)
        {
            throw new IllegalArgumentException();
        }
        if (method == CompressionMethod.DELTA)
        {
            if (deltaPredecessor == null || deltaPredecessor.equals(hash))
            {
                throw new IllegalArgumentException();
            }
            if (storedLength >= realLength)
            {
                throw new IllegalArgumentException();
            }
            if (deleted)
            {
               //delta contents cannot be undeleted 
                throw new IllegalArgumentException(); 
            }
        }
        else
        {
            if (deltaPredecessor != null)
            {
                throw new IllegalArgumentException();
            }
            if (!deleted && (method == CompressionMethod.RAW && realLength != storedLength))
            {
                throw new IllegalArgumentException();
            }
        }
        runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
        {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                try
                {
                    persistStream(contentStream, hash, storedLength, realLength, deltaPredecessor, method, deleted, false, false, (IRdbRepositoryDataMediator)txMediator);
                    return null;
                }
                catch (IOException e)
                {
                    throw new TeamRepositoryException(e);
                }
            }
        });
    }
	
	private static class InsertRowsInfo
	{

		public int count;

		public Map<ContentHash, Long> hashes;

		public IRowReceiver receiver;

		public ITransactionStatus txStatus;
	}
}
