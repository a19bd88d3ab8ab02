/*
 * Restores versionable content on the target side of a project move from the stream written by the
 * source helper's writeContentForVersionable. storeContentForVersionable first maps each content
 * hash in the versionable's containment tree to every VersionedContent carrying it, then reads
 * hash, length and byte records until the -1 marker. Each record's bytes are stored once into the
 * first matching content and copied to the rest by fetching that stored content back. A record
 * whose hash the versionable lacks fails the whole call.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.internal.repository.rcp.streams.LengthCheckingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class VersionableProjectMoveTargetHandlerHelperService extends AbstractService implements IVersionableProjectMoveTargetHandlerHelperService {

	public void storeContentForVersionable(final Versionable v, DataInputStream dataIn)
			throws TeamRepositoryException {
		try {
			// Each hash gets a list, because several contents in one versionable can share a hash
			// while the source stream sends each hash only once.
			HashMap contentsToPersist = new HashMap<ContentHash, ArrayList<VersionedContent>>();
			findContents((EObject)v, contentsToPersist);
			
			final IScmInternalServerSideContentService cs = getService(IScmInternalServerSideContentService.class);
			
			while (true){
				String h = readString(dataIn);
				if (h == null)
					break;// finished here
				ContentHash hash = ContentHash.valueOf(h);
				final long len = dataIn.readLong();
				if (len < 0) {
					throw new IOException("Invalid content length: " + len); //$NON-NLS-1$
				}
				ArrayList<VersionedContent> contents = (ArrayList<VersionedContent>)contentsToPersist.get(hash);
				// This content must be there, or this versionable won't persist
				if (contents == null) {
					throw new IOException("Unexpected content: " + h); //$NON-NLS-1$
				}
				// Both wrappers take len, so the store consumes only this record's bytes from the
				// shared dataIn and leaves the next record's header in place.
				LengthCheckingInputStream lin = new LengthCheckingInputStream(new LengthLimitedInputStream(dataIn, len), len);
				if (!contents.isEmpty()){					
					// pick off the first content and send the content directly to the store method
					final VersionedContent vc = contents.get(0);
					cs.storeContentForItemInTransaction(vc, v, lin, false);
					// the remaining contents are stored from the content just stored
					int idx = contents.size()-1;
					// Walks from the last index down to 1, because index 0 was filled from the
					// stream; with three contents, idx takes 2 then 1, and with one content the
					// loop does not run.
					for (;idx != 0;idx--){
						// fetch the stored content back and store it for this content
						final VersionedContent othervc = contents.get(idx);
						// The record stream can be read only once, so each further copy reads back
						// the content just stored under the same hash.
						cs.fetchContentWithReceiverTrusted(v, hash, new IServerSideVersionedContentService.IVersionedContentReceiver(){
	
							public void receiveContent(long length,
									InputStream in) throws TeamRepositoryException {
								cs.storeContentForItemInTransaction(othervc, v, in, false);
							}
						});
					
					}
				}
				// now test if the contents was read up
				do {
					// Draining whatever the store left unread keeps dataIn aligned on the next
					// record's header.
					lin.skip(Long.MAX_VALUE);// throws IOException on premature ending of data
				}while (lin.read() != -1);
	
			}
		}catch (IOException e){
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Makes the same walk as the source helper's findContents, but collects every VersionedContent
	 * per hash through addContent instead of keeping only one.
	 */
	private static void findContents(EObject currentChild, HashMap<ContentHash, ArrayList<VersionedContent>> contents) {
		if (currentChild == null) {
			return;
		}
		List<EReference> features = currentChild.eClass().getEAllReferences();
		List<EObject> values = null;
		for (int i = 0; i < features.size(); i++) {
			EReference reference = features.get(i);
			if (ItemUtil.isPersistent(currentChild.eClass(), reference) && reference.isContainment() && currentChild.eIsSet(reference)) {
				Object value = currentChild.eGet(reference);
				if (reference.isMany()) {
					values = (List<EObject>)value;
					for (int j = 0; j < values.size(); j++) {
						Object child = values.get(j);
						if (child != null){
							if (child instanceof VersionedContent){
								addContent(contents, (VersionedContent)child);
							}else{
								findContents((EObject)child, contents);
							}
						}
					}
				} else {
					if (value instanceof VersionedContent){
						addContent(contents, (VersionedContent)value);
					}else{
						findContents((EObject)value, contents);
					}
				}
			}
		}
	}

	private static void addContent(HashMap contents, VersionedContent vc) {
		ArrayList<VersionedContent> l = (ArrayList<VersionedContent>)contents.get(vc.getHash());
		if (l == null){
			l = new ArrayList<VersionedContent>();
			contents.put(vc.getHash(), l);
		}
		l.add(vc);
	}

	/**
	 * Reads the hash string written by writeChars: an int char count, then that many two-byte
	 * chars, so "ab" arrives as 2 followed by four bytes. A count of -1 is the end marker and
	 * yields null, and other negative counts are rejected.
	 */
	private static String readString(DataInputStream dIn) throws IOException {
		int len = dIn.readInt();
		if (len == -1) {
			return null;
		}
		if (len < 0) {
			throw new IOException("Invalid string length: " + len); //$NON-NLS-1$
		}
		if (len == 0)
			return "";
		StringBuilder b = new StringBuilder();
		for (;len != 0; len--) {
			b.append(dIn.readChar());
		}
		return b.toString();
	}
}
