/*
 * Serializes the stored content of a versionable for a project move and answers two lookups the
 * move needs. writeContentForVersionable walks the versionable's containment tree with
 * findContents, then streams each distinct content as a record of hash string, size and bytes,
 * ending with a -1 marker.
 * VersionableProjectMoveTargetHandlerHelperService.storeContentForVersionable reads that exact
 * layout. Each of the other two methods runs one repository transaction that builds a
 * ScmTransactionContext for the authenticated contributor and delegates to an SCM utility class.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class VersionableProjectMoveSourceHandlerHelperService extends AbstractScmService implements IVersionableProjectMoveSourceHandlerHelperService {

	public void writeContentForVersionable(Versionable v, DataOutputStream dataOut)
			throws TeamRepositoryException {
		// The map is keyed by hash, so contents that share a hash are written only once, and the
		// target side recreates the duplicates from that single copy.
		HashMap contents = new HashMap<ContentHash, VersionedContent>();
		findContents((EObject)v, contents);
		IServerSideVersionedContentService cs = getService(IServerSideVersionedContentService.class);
		try {
			for (Iterator entries = contents.values().iterator(); entries.hasNext();){
				VersionedContent vc = (VersionedContent)entries.next();
				// for each content dump the hash (as a string) and then the length of the content and finally the content itself.
				ContentHash hash = vc.getHash();
				String hv = hash.toString();
				// The length counts chars, not bytes, because writeChars emits two bytes per char,
				// and readString on the target reads back this count with readInt and then makes
				// that many readChar calls.
				dataOut.writeInt(hv.length());
				dataOut.writeChars(hv);
				// The size lets the reader bound the bytes that follow, and fetchContentTrusted
				// then writes those bytes straight into dataOut.
				dataOut.writeLong(vc.getSize());
				cs.fetchContentTrusted(v, hash, dataOut);
			}
			// write null marker
			dataOut.writeInt(-1);
		}catch (IOException e){
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Recursively visits every set, persistent containment reference of the object. A
	 * VersionedContent found there is recorded and not descended into, any other child is walked
	 * in turn, and null children are skipped. When two contents share a hash, the later one
	 * replaces the earlier in the map.
	 */
	private static void findContents(EObject currentChild, HashMap<ContentHash, VersionedContent> contents) {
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
								VersionedContent vc = (VersionedContent)child;
								contents.put(vc.getHash(), vc);						
							}else{
								findContents((EObject)child, contents);
							}
						}
					}
				} else {
					if (value instanceof VersionedContent){
						VersionedContent vc = (VersionedContent)value;
						contents.put(vc.getHash(), vc);						
					}else{
						findContents((EObject)value, contents);
					}
				}
			}
		}
	}
	
	public List<ChangeHistoryHandle> getHistoryAndAllPredecessors(final ChangeHistoryHandle h) throws TeamRepositoryException
	{
		return runInTransaction(true,
				new IRepositoryRunnable<List<ChangeHistoryHandle>>() {
					public List<ChangeHistoryHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						// Returns the handle list that ChangeHistoryUtils computes for h and its
						// predecessors, inside one transaction.
						return ChangeHistoryUtils.getHistoryAndAllPredecessorHandles(h, new ScmTransactionContext((ContributorHandle)getAuthenticatedContributor(), txMediator, true,VersionableProjectMoveSourceHandlerHelperService.this));
					}
				});
	}

	public IAuditableHandle getComponentOwner(final IComponentHandle c) throws TeamRepositoryException
	{
		return runInTransaction(true,
				new IRepositoryRunnable<IAuditableHandle>() {
					public IAuditableHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						ComponentOwnerHandle coh = ComponentUtils.findOwner(c, new ScmTransactionContext((ContributorHandle)getAuthenticatedContributor(), txMediator, true, VersionableProjectMoveSourceHandlerHelperService.this));
						// findOwner yields only a handle, so the ComponentOwner item is fetched
						// complete to read its owner field, which is what the method returns.
						ComponentOwner co = (ComponentOwner)getRepositoryItemServiceForScm().fetchItem(coh, IRepositoryItemService.COMPLETE);
						return co.getOwner();
					}
				});
	}
}
