package com.ibm.team.scm.service.internal.content;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingOutputStream;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.QueryStringUtil;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.service.internal.HttpUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionedContentService extends TeamRawService implements IVersionedContentService, IScmInternalServerSideContentService {

	/**
	 * Metadata for a single blob of content.
	 * 
	 * <p>
	 * An obvious and important piece of metadata is the content size. It is not
	 * obvious, but not less important, that the existence of metadata 
	 * corresponding to some content digest is all that is needed to assert
	 * possession of that data.
	 * 
	 */
	private static class ContentInfo {
		ContentHash hash;

		/**
		 *  The content size, in bytes, excluding compression.
		 */
		long size;
		
		/**
		 * If the content is stored as a compression-delta relative to something else,
		 * this identifies the entity that it is relative to; otherwise null.
		 */
		ContentHash deltaPredecessor;
		
		/**
		 * The size of the stored form of this content. If the content is not stored
		 * due to signature deduplication, this is 0.
		 * If the content is stored in compressed form (either alone or as a delta compression)
		 * then this is the compressed size. If it is not stored in compressed form then this
		 * is equal to {@link #size}.
		 */
		long compressedSize;

		/**
		 * If the content is stored compressed, this identifies whether it is compressed in
		 * full form or whether it is delta-compressed; otherwise null  
		 */
		CompressionMethod compressionMethod;

		/**
		 * Whether it was deleted
		 */
		boolean deleted;

	}
	/** statement: delete the content rows of a hash that has a given delta predecessor */
	private String DELETE_CONTENT_NON_NULL_STMT;

	/** statement: delete the content rows of a hash that has no delta predecessor */
	private String DELETE_CONTENT_NULL_STMT;
	
	/** statement: find the delta children of a given delta parent from content table */
	private String FIND_DELTA_CHILDREN_STMT;
	
	/** statement: delete the claim of a content on its delta parent */
	private String DELETE_DELTA_CLAIM_STMT;

	private void deleteDeltaClaim(final ContentHash hash, final ContentHash deltaParent, final IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
		Connection conn = mediator.getTxConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(DELETE_DELTA_CLAIM_STMT);
			try {
				ps.setString(1, deltaParent.toString());
				ps.setString(2, hash.toString());
				
				final int result = mediator.getProvider().executeUpdate(ps);
				ps.close();
				ps = null;
				// Exactly one claim row must exist for this child and parent pair. Zero or several
				// rows mean the delta bookkeeping is inconsistent, and the caller's transaction is
				// aborted through the exception.
				if (result != 1) {
					throw new InternalRepositoryException("Got unexpected number of results " + result + " trying to delete claim by " + hash.toString() + " of delta parent " + deltaParent.toString());
				}
			} finally {
				if (ps != null) {
					try { ps.close(); } catch (Throwable e) {}
				}
			}
		} catch (SQLException e) {
			logAndThrow(e, DELETE_DELTA_CLAIM_STMT);
		}
	}

	/**
	 * Returns the first delta child of the given parent, read on a new read-only connection.
	 * 
	 * @param parent parent of claims
	 * @param isolation the transaction isolation to use on the new connection
	 * @return the next child in the claim, or null if there is none
	 */
	private ContentHash getNextChild(final ContentHash parent, final int isolation) throws TeamRepositoryException {
		IConnectionPoolService cps = (IConnectionPoolService) getService(IConnectionPoolService.class);
		return cps.withNewConnection(new IConnectionRunnable<ContentHash>() {
				@Override
                public ContentHash run(Connection conn) throws TeamRepositoryException {
					try {
						// Runs on its own connection outside the caller's transaction, so the
						// lookup sees data according to the given isolation rather than the
						// caller's uncommitted changes.
						conn.setReadOnly(true);
						conn.setAutoCommit(false);
						conn.setTransactionIsolation(isolation);
						PreparedStatement ps = conn.prepareStatement(FIND_DELTA_CHILDREN_STMT);
						try {
							ps.setString(1, parent.toString());
							// Only one child is needed, so the database may stop after the first
							// matching row. When there are no children, null is returned.
							ps.setMaxRows(1);
							ResultSet rs = ps.executeQuery();
							final ContentHash child;
							try {
								if (rs.next()) {
									child = ContentHash.valueOf(rs.getString(1));
								} else {
									child = null;
								}
								rs.close();
								rs = null;
							} finally {
								if (rs != null) {
									try { rs.close(); } catch (Throwable e) {}
								}
							}
							ps.close();
							ps = null;
							return child;
						} finally {
							if (ps != null) {
								try { ps.close(); } catch (Throwable e) {}
							}
						}
					} catch (SQLException e) {
						throw logAndThrow(e, FIND_DELTA_CHILDREN_STMT);
					}
                }
		});				
	}

	/**
	 * Deletes the content rows associated with given content.
	 * @param hash identifies content to delete
	 * @param pred the delta predecessor of the content, or null if it has none
	 * @throws TeamRepositoryException
	 */
	private void deleteContentRows(ContentHash hash, ContentHash pred, IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
		final String stmt;
		// The predecessor condition uses a different statement for null because SQL equality never
		// matches NULL, so the null case cannot share a parameterized comparison.
		if (pred == null) {
			stmt = DELETE_CONTENT_NULL_STMT;
		} else {
			stmt = DELETE_CONTENT_NON_NULL_STMT;
		}
        PreparedStatement ps = null;
		try {

			ps = mediator.getTxConnection().prepareStatement(stmt);
			ps.setString(1, hash.toString());
			if (pred != null) {
				ps.setString(2, pred.toString());
			}
			final int result = mediator.getProvider().executeUpdate(ps);
			ps.close();
			ps = null;
			// Content with metadata always has at least one row, so zero deleted rows means the
			// hash or predecessor did not match.
			if (result <= 0) {
				throw new InternalRepositoryException("Content " + hash.toString() + " has no rows");
			}
		} catch (SQLException e) {
			logAndThrow(e, stmt);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (Throwable e1) {}
			}
		}
	}

	@Override
    public ContentStatusResponse[] getContentStatus(final IVersionableHandle[] v, final ContentHash[] hashes) throws TeamRepositoryException {
		if (v == null) {
			throw new IllegalArgumentException("Versionable array must not be null");
		}

		if (hashes == null) {
			throw new IllegalArgumentException("hashes array must not be null");
		}

		// Caps a single lookup at 2048 hashes. The REST path in performGetStatus enforces a
		// tighter limit of 1024.
		if (hashes.length > 2048) {
			throw new IllegalArgumentException("Cannot fetch " + hashes.length + " statuses at once");
		}

		if (v.length != hashes.length) {
			throw new IllegalArgumentException("Versionable and hashes arrays must be the same length");
		}

		for (IVersionableHandle vh: v) {
			// A null handle is allowed here; only a non-null handle without a state id is
			// rejected. performGetStatus leaves an entry null when the request omits
			// versionableHandle.
			if (vh != null && !vh.hasStateId()) {
				throw new IllegalArgumentException("Versionable handle must have state id");
			}
			
		}
		
		for (ContentHash h: hashes) {
			if(h ==null) {
				throw new IllegalArgumentException("Content cannot be null.");	
			}
			
		}
		
		return runInPossiblyExistingTransaction(true, new IRepositoryRunnable<ContentStatusResponse[]>() {
			@Override
            public ContentStatusResponse[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
				boolean[] permissions = checkPermissions(v, hashes, rdbMediator);
				int numDenied = 0;
				for(boolean perm: permissions) {
					if(!perm) {
						numDenied++;
					}
				}
				// When nothing is denied, the hashes are queried directly and the compaction and
				// merge steps are skipped.
				if(numDenied == 0)
					return	doGetContentStatus(hashes, rdbMediator);
				
				final int numAllowed = v.length - numDenied;
				final ContentHash allowedHashes[] = new ContentHash[numAllowed];
				// Walks permissions from the end backwards, filling allowedHashes from its last
				// slot, so allowed hashes keep their original relative order. For permissions
				// [true, false, true], numAllowed is 2 and allowedHashes becomes [hashes[0],
				// hashes[2]]. The loop stops once all allowed entries are placed.
				for(int i=numAllowed, j=v.length-1; i != 0; j--) { //because permissions true = allowed
					if(permissions[j]) {
						i--;
						allowedHashes[i] = hashes[j];
					}
				}
				final ContentStatusResponse[] allowedR = doGetContentStatus(allowedHashes, rdbMediator);
				
				final ContentStatusResponse[] r = new ContentStatusResponse[v.length];
				// Merges results back in reverse: each allowed position takes the next result from
				// the end of allowedR, and each denied position gets PERMISSION_DENIED. Continuing
				// the example, r becomes [allowedR[0], DENIED, allowedR[1]].
				for(int i=numAllowed, j=r.length; j!=0; j--) {
					if(permissions[j-1]) {
						i--;
						r[j-1] = allowedR[i];
					} else {
						r[j-1] = new ContentStatusResponse(ContentStatus.PERMISSION_DENIED, null, null);
					}
					
				}
					
				return r;
			}
		});

	}
	@Override
    public ContentStatusResponse[] getContentStatusTrusted(final ContentHash[] hashes) throws TeamRepositoryException {
		
		if (hashes == null) {
			throw new IllegalArgumentException("hashes array must not be null");
		}

		if (hashes.length > 2048) {
			throw new IllegalArgumentException("Cannot fetch " + hashes.length + " statuses at once");
		}

		for(ContentHash h: hashes) {
			if(h==null) {
				throw new IllegalArgumentException("Content cannot be null.");	
			}
		}

		return runInPossiblyExistingTransaction(true, new IRepositoryRunnable<ContentStatusResponse[]>() {

			@Override
            public ContentStatusResponse[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
				return doGetContentStatus(hashes, rdbMediator);
			}
			
		});
	}

	/**
	 * Lowest level utility to get content status
	 * 
	 * <p>
	 * This method can be used to implement the methods that actually query statuses.
	 * 
	 * @param hashes the hashes to query
	 * @param mediator mediator
	 * @return the content statuses
	 */
	private ContentStatusResponse[] doGetContentStatus(final ContentHash[] hashes, IRdbRepositoryDataMediator mediator)
			throws TeamRepositoryException {
		// Duplicates collapse in the set, so each distinct hash is fetched once, while the result
		// array still has one entry per input position, duplicates included.
		Map<ContentHash, ContentInfo> infos = fetchContentInfos(new HashSet<ContentHash>(Arrays.asList(hashes)), mediator);
		
		final ContentStatusResponse[] result = new ContentStatusResponse[hashes.length];
		for(int i=hashes.length; i != 0; ) {
			i--;
			final ContentHash hash = hashes[i];

			ContentInfo info = infos.get(hash);
			if (info == null) {
				result[i] = new ContentStatusResponse(ContentStatus.NOT_FOUND, null, null);
			} else if (info.deleted) {
				final ContentStatusGeneratorReceiver receiver = new ContentStatusGeneratorReceiver(hash, mediator);
				try {
					fetchContent(hash, receiver, mediator, true, true);
					receiver.postProcess();
					result[i] = receiver.getContentStatus();
				} finally {
					// dispose() runs even when fetching or post-processing fails, so the receiver
					// never outlives this iteration.
					receiver.dispose();
				}
			} else {
				result[i] = new ContentStatusResponse(ContentStatus.PRESENT, null, null);
			}
		}
		
		return result;
	}

	public void perform_HEAD(String uri,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		perform_GetOrHead(uri, request, response, false);
	}

	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Make sure the response buffer holds at least 8 KiB
		if (response.getBufferSize() < 8192) {
			response.setBufferSize(8192);
		}
		perform_GetOrHead(uri, request, response, true);
	}

	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		@SuppressWarnings("hiding")
		final LengthCountingOutputStream[] out = new LengthCountingOutputStream[1];

		@SuppressWarnings("hiding")
		final LengthCountingInputStream[] in = new LengthCountingInputStream[1];
		
		boolean success = false;
		try {
			try {
				final String[] segments = parseUri(uri);
				if(segments.length == 0) {
					throw new BadRequestException("Invalid URI: " + uri); 
				} else if(!segments[0].equals("contentStatus")) {
					throw new BadRequestException("Invalid URI: " + uri); 
				}			
				performGetStatus(request, response, in, out);
				success = true;
			} finally {
				byte[] bytes = new byte[8192];
				try {
					if (in[0] == null) {
						in[0] = new LengthCountingInputStream(request.getInputStream());
					}
					try {
						// The rest of the request body is drained so the connection can be reused
						// and the client does not get a reset while it is still sending. This also
						// runs when parsing failed part way through.
						while(in[0].read(bytes) != -1) {
							// Read it all.
						}
					} finally {
						in[0].close();
					}
					
					if (success) {
						response.flushBuffer();
					}
				} catch (IOException e) {
					// only report failures here when the request itself succeeded
					if (success) {
						throw e;
					}
				} catch (RuntimeException e) {
					if (success) {
						throw e;
					}
				}
			}
		} catch (IOException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (VersionedContentNotFound e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 404);
		} catch (VersionedContentDeleted e) {
			if (CompatibilityUtil.isPre40xClient()) {
				TeamRepositoryException plaintextExceptionForOldClient = new TeamRepositoryException(
						Messages.getString("VersionedContentService.deletedContent3xClient"), e);
				ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), plaintextExceptionForOldClient, 410);
			} else {
				ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 410);
			}
		} catch (TeamRepositoryException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (Error e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
			throw e;
		} finally {
			// Byte counters are recorded only for streams that were actually opened; out stays
			// null when the request failed before any response body was written.
			ICounterService counterSvc = (ICounterService) getService(ICounterService.class);
			String methodName = IVersionedContentService.class.getName() + "." + request.getMethod() + "()";
			LengthCountingInputStream i = in[0];
			if (i != null) {
				IRangeCounter cnt = counterSvc.createRangeCounter("web service", methodName, "3. bytes received from client");
				counterSvc.updateCounter(cnt, i.bytesRead());
			}
			
			LengthCountingOutputStream o = out[0];
			if (o != null) {
				IRangeCounter cnt = counterSvc.createRangeCounter("web service", methodName, "2. bytes sent to client");
				counterSvc.updateCounter(cnt, o.getContentSize());
			}
		}
	}

	/**
	 * Reads a JSON array of versionable handle and content hash pairs from the request
	 * and writes their content statuses as a JSON array to the response.
	 */
	private void performGetStatus(HttpServletRequest request, HttpServletResponse response,
			LengthCountingInputStream[] in, LengthCountingOutputStream[] out) throws TeamRepositoryException,
			IOException {
		in[0] = new LengthCountingInputStream(request.getInputStream());
		String encoding = request.getCharacterEncoding();
		// Without a declared charset, the body is decoded as ISO-8859-1. Malformed or unmappable
		// bytes fail the request instead of being silently replaced.
		if (encoding == null) {
			encoding = com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toString();
		}
		InputStreamReader r = new InputStreamReader(in[0],
				Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT));
		JSONArray args = JSONArray.parse(r);
		r.close();
		
		int len = args.size();
		if (len > 1024) {
			throw new BadRequestException("Cannot fetch statuses for " + len + " contents at once");
		}
		
		IVersionableHandle[] versionables = new IVersionableHandle[len];
		ContentHash[] hashes = new ContentHash[len];
		for (int i = 0; i < len; i++) {
			JSONObject arg = (JSONObject) args.get(i);
			JSONObject item = (JSONObject) arg.get("versionableHandle");
			if (item != null) {
				String itemType = (String) item.get("itemType");
				UUID itemId = UUID.valueOf((String) item.get("itemId"));
				UUID stateId = UUID.valueOf((String) item.get("stateId"));
				versionables[i] = (IVersionableHandle) ItemUtil.string2ItemType(itemType).createItemHandle(itemId, stateId);
			}
			hashes[i] = ContentHash.valueOf((String) arg.get("contentHash"));
		}
		
		ContentStatusResponse[] statuses = getContentStatus(versionables, hashes);
		JSONArray result = new JSONArray(statuses.length);
		for (int i = 0; i < statuses.length; i++) {
			JSONObject resp = new JSONObject();
			ContentStatusResponse csr = statuses[i];
			ContentStatus status = csr.getContentStatus();
			// Status is sent as the enum ordinal, so reordering ContentStatus constants changes
			// the wire format.
			resp.put("contentStatus", status.ordinal());
			if (status == ContentStatus.DELETED) {
				resp.put("deletedBy", csr.getDeletedBy().getItemId().getUuidValue());
				resp.put("deletedDate", csr.getDeletedDate().getTime());
			}
			result.add(resp);
		}
		
		// The body is fully serialized before any output so the exact Content-Length can be set.
		byte[] output = result.toString(false).getBytes(
				com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toString());
		response.setStatus(HttpServletResponse.SC_OK);
		ServerHttpUtil.setContentType(com.ibm.team.repository.common.transport.HttpUtil.MediaType.JSON,
				com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8, response);
		response.setContentLength(output.length);
		out[0] = new LengthCountingOutputStream(response.getOutputStream());
		out[0].write(output);
		out[0].close();
	}

	/**
	 * Perform an upload operation to put content into the repository.
	 * 
	 * <p>
	 * The content hash, and optionally a predecessor hint hash and the length, are
	 * taken from the query string.
	 * 
	 * @param uri REST API URL
	 * @param request request to put content
	 * @param response response to use
	 * @throws IOException if a communication error occurs with the client
	 */
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean success = false;
		LengthCountingInputStream in = null;
		try {
			try {
				String[] segments2 = parseUri(uri);
				if (segments2.length != 1 || !segments2[0].equals("content")) {
					throw new BadRequestException("Invalid URI: " + uri);
				}

				Map<String, List<String>> parsedQuery = QueryStringUtil.parseQueryString(request.getQueryString());
				
				List<String> hashCodeList = parsedQuery.get("hashcode");
				if (hashCodeList == null || hashCodeList.size() != 1) {
					throw new BadRequestException(NLS.bind("Wrong number of Hash Code parameters; Only 1 is allowed but {0} were given", (hashCodeList == null ? 0 : hashCodeList.size())));				
				}
				ContentHash contentHashCode = ContentHash.valueOf(hashCodeList.get(0));
				
				List<String> predecessorHintHashList = parsedQuery.get("predecessorHintHash");
				ContentHash predecessorHintHash = null;
				if (predecessorHintHashList != null) {
					if (predecessorHintHashList.size() != 1) {
						throw new BadRequestException(NLS.bind("Wrong number of predecessor hint hash parameters; Only 1 is allowed but {0} were given", predecessorHintHashList.size()));
					}
					predecessorHintHash = ContentHash.valueOf(predecessorHintHashList.get(0));
				}
				
				final long length;
				List<String> lengthList = parsedQuery.get("length");
				// An explicit length query parameter wins. Otherwise the header is parsed as a
				// long, because getContentLength() returns an int and is -1 when the length is
				// unknown or too large.
				if (lengthList != null){
					if (lengthList.size() != 1) {
						throw new BadRequestException(NLS.bind("Wrong number of length parameters; Only 1 is allowed but {0} were given", lengthList.size()));
					}
					length = Long.parseLong(lengthList.get(0));
				} else {
					// Prefer the Content-Length header over getContentLength()
					String str = request.getHeader("Content-Length");
					if (str != null) {
						length = Long.parseLong(str);
					} else {
						length = request.getContentLength();
					}
				}

				in = new LengthCountingInputStream(request.getInputStream());

				storeContentNoProperties(contentHashCode, length, predecessorHintHash, in);
				response.setStatus(HttpServletResponse.SC_CREATED);
				success = true;
			} finally {
				// Read up any data left from the client
				byte[] bytes = new byte[8192];
				// If storing failed before the stream was opened, it is opened here only so the
				// pending body can be drained.
				if (in == null) {
					in = new LengthCountingInputStream(request.getInputStream());
				}
				try {
					while(in.read(bytes) != -1) {
						// continue
					}
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// Ignore resource close failures
					}
					
					if (success) {
						// flush everything up to now so client can see it
						response.getOutputStream().close();
						response.flushBuffer();
					}
				}
			}
		} catch (VersionedContentNotFound e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 404);
		} catch (VersionedContentDeleted e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 410);
		} catch (TeamRepositoryException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (Error e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
			throw e;
		} finally {
			ICounterService counterSvc = (ICounterService) getService(ICounterService.class);
			String methodName = IVersionedContentService.class.getName()+"."+request.getMethod()+"()";
			if (in != null) {
				IRangeCounter cnt = counterSvc.createRangeCounter("web service", methodName, "3. bytes received from client");
				counterSvc.updateCounter(cnt, in.bytesRead());
			}
		}
	}

	private InputStream getInflaterStream(final InputStream in) {
		boolean success = false;
		// The true argument selects raw deflate data with no zlib header or checksum, which is
		// what makes the dummy trailing byte in fill() necessary.
		final Inflater inf = new Inflater(true);
		final InflaterInputStream result;
		try {
			result = new InflaterInputStream(in, inf, 8192) {
			
				boolean providedDummy = false;
				
				/**
				 * At the end of the input, supplies one dummy byte to the inflater;
				 * a further call signals end of file.
				 * 
				 * @throws IOException
				 */
				@Override
                protected void fill() throws IOException {
					// After the wrapped stream is exhausted, one byte has already been handed to
					// the inflater, so any further request for input ends the stream with
					// EOFException instead of supplying more dummy data.
					if (providedDummy) {
						throw new EOFException();
					}
					
					len = this.in.read(buf, 0, buf.length);
					if (len == -1) {
						// A raw (nowrap) Inflater may need one extra input byte past the end of
						// the deflate data before it reports completion, so one byte of the
						// existing buffer is fed as padding; its value is never part of the
						// output.
						len = 1;
						providedDummy = true;
					}
					inf.setInput(buf, 0, len);
				}
			
				@Override
				public void close() throws IOException {
					try {
						// The Inflater is created here rather than by InflaterInputStream, so
						// closing the stream does not release it; end() frees its native memory
						// even if closing the wrapped stream fails.
						super.close();
					} finally {
						inf.end();
					}
				}
			};
			
			success = true;
		} finally {
			if (!success) {
				// In case of a failure the stream isn't created 
				// So the associated inflater isn't linked any more and is never closed
				// It has to be explicitly closed
				inf.end();
			}
		}
		
		return result;
	}

}
