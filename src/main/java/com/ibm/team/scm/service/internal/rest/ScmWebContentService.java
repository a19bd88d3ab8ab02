/*
 * Serves stored content and transcodes text whose declared encoding is not UTF-8. For a non-null,
 * non-UTF-8 encoding, get decodes the content in that charset, re-encodes it as UTF-8 and buffers
 * the result locally while hashing it. It then returns a new TeamContent that carries the buffered
 * stream, a recomputed hash and size, and the original metadata. put forwards content unchanged.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.scm.common.internal.rest.IScmWebContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;

public class ScmWebContentService extends AbstractScmService implements IScmWebContentService {
	private final String UTF8="UTF-8";
	public TeamContent get(String uri) throws IOException, TeamRepositoryException {
		IContentService csvc = getService(IContentService.class);
		final TeamContent originalTeamContent = csvc.get(uri);
		String characterEncoding = originalTeamContent.getCharacterEncoding();
		// The comparison is exact and case-sensitive, so only the string UTF-8 counts as already
		// converted; a null encoding also returns the original content.
		if(characterEncoding!=null && !characterEncoding.equals(UTF8)){
			//force transcode to UTF8
			CharsetDecoder decoder=null;
			try{
				decoder= Charset.forName(characterEncoding).newDecoder();
			}catch(UnsupportedCharsetException cse){
				//can not decode with that charset just return the original
				return originalTeamContent;	
			}
			// With REPORT, malformed or unmappable bytes raise an error while the stream is read
			// instead of being silently replaced.
			decoder.onMalformedInput(CodingErrorAction.REPORT);
			decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			InputStreamReader reader=new InputStreamReader(originalTeamContent.getInputStream(),decoder);
			InputStream is=new ReaderToInputStream(reader,UTF8);
			HashComputingInputStream ferHash=new HashComputingInputStream(is);
			// The hashing stream feeds a local temporary buffer; the hash and size taken
			// afterwards describe the UTF-8 bytes it consumed, not the original bytes.
			final DisposableInputStreamProvider out=TemporaryOutputStream.createLocalBuffer(ferHash,null);
			// Closing the returned stream also disposes the temporary buffer, so callers must
			// close it to release that storage.
			FilterInputStream toReturn=new FilterInputStream(out.getInputStream(null)){
				public void close()throws IOException{
					super.close();
					out.dispose();
				}
			};
			TeamContent result=new TeamContent(uri);
			result.setCharacterEncoding(UTF8);
			result.setMediaType(originalTeamContent.getMediaType());
			result.setInputStream(toReturn);
			result.setContentId(originalTeamContent.getContentId());
			result.setContentHashCode(new HashCode(ferHash.getHash()));
			// The content size is narrowed from long to int.
			result.setSize((int)ferHash.getContentSize());
			result.setLastModified(originalTeamContent.getLastModified());
			result.setLineDelimiter(originalTeamContent.getLineDelimiter());
			result.setPredecessorContentId(originalTeamContent.getPredecessorContentId());
			ferHash.close();
			return result;
		}//else already UTF-8
		return originalTeamContent;
	}
	
	public void put(TeamContent teamContent) throws IOException, TeamRepositoryException {
		getService(IContentService.class).put(teamContent);
	}
}
