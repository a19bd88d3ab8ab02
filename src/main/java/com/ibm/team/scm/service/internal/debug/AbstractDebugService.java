/*
 * Writes debug data for a repository item into a tar archive, one entry per marshalled object.
 * marshal builds a MarshallingContext and dispatches on the item's concrete class. Each handler
 * writes its item and, when the deep property is set, follows related items such as owners,
 * authors, changes, links, component entries, current patches, the configuration tree and history
 * graph nodes. Every entry except the workspace component list goes through basicMarshal, which
 * names the entry with getFilename and skips any name already recorded in the context. The
 * context's properties map carries flags that workspace marshalling sets to steer later component
 * entry handling.
 */
package com.ibm.team.scm.service.internal.debug;

import com.ibm.team.internal.repository.rcp.tar.TarEntry;
import com.ibm.team.internal.repository.rcp.tar.TarOutputStream;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.Messages;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.util.DebugMarshaller;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractDebugService extends TeamRawService implements ITeamRestService {

	/**
	 * Keys looked up in the request's properties; every value is read with Boolean.parseBoolean,
	 * so an absent key or anything other than "true" (ignoring case) counts as false.
	 */
	public static final String PROP_CONFIG = "config"; //$NON-NLS-1$
	public static final String PROP_DEEP = "deep"; //$NON-NLS-1$
	public static final String PROP_HISTORY = "history"; //$NON-NLS-1$
	public static final String PROP_SKIP_WORKSPACE = "skipWorkspace";   //$NON-NLS-1$
	public static final String PROP_WORKSPACE_ID = "workspaceItemId";  //$NON-NLS-1$
     
	/**
	 * Archive folder prefixes; each ends in a slash, so getFilename prepends them without adding a
	 * separator.
	 */
	private static final String FOLDER_HISTORY_GRAPH_NODES= "changehgn/"; //$NON-NLS-1$
	private static final String FOLDER_CHANGESETS= "changesets/";			//$NON-NLS-1$
	private static final String FOLDER_CONTRIBUTORS= "contributors/";		//$NON-NLS-1$
	private static final String FOLDER_COMPONENTS= "components/";			//$NON-NLS-1$
	private static final String FOLDER_HISTORY= "history/";					//$NON-NLS-1$
	private static final String FOLDER_LINKS= "links/";						//$NON-NLS-1$
	private static final String FOLDER_WORKSPACES= "workspaces/";			//$NON-NLS-1$
	private static final String FOLDER_CURRENT_MERGES= "currentMerges/";	//$NON-NLS-1$
    
	/**
	 * Per-call state passed through every handler; alreadyMarshalled holds entry names already
	 * written or attempted, so each name reaches the archive at most once.
	 */
	static class MarshallingContext {
		IPath path = Path.EMPTY;
		DebugMarshaller marshaller;
		boolean deep = false;
		Map<String,String> properties = new HashMap<String,String>();
		Set<String> alreadyMarshalled = new HashSet<String>();
		TarOutputStream output;
	}
    
	/**
	 * Rejects any null argument before reading properties; I/O failures while writing or flushing
	 * are rethrown as TeamRepositoryException.
	 */
	public void marshal(IItemHandle handle, TarOutputStream output, DebugServiceInfo info) 
		throws TeamRepositoryException {
		if(handle == null || output == null || info == null) throw new IllegalArgumentException();
		Map<String,String> properties = info.getProperties();
		boolean deep = Boolean.parseBoolean(properties.get(PROP_DEEP));
		DebugMarshaller marshaller = new DebugMarshaller(null);
		MarshallingContext context = new MarshallingContext();
		context.marshaller = marshaller;
		context.output = output;
		context.deep = deep;
		// Replaces the context's default map with the map returned by info.getProperties(), so the
		// flags that workspace marshalling puts are written into that map.
		context.properties = properties;
		try {
			internalMarshal(handle, context);
			output.flush();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Only ChangeSet, Workspace and Component trigger traversal; any other item, including
	 * contributors and links, is written alone under a name chosen by getFilename.
	 */
	private void internalMarshal(IItemHandle handle, MarshallingContext context) throws TeamRepositoryException {
		if (handle instanceof ChangeSet) {
			internalMarshal((ChangeSet)handle, context);
		} else if (handle instanceof Workspace) {
			internalMarshal((Workspace)handle, context);
		} else if (handle instanceof Component) {
			internalMarshal((Component)handle, context);
		} else {
			basicMarshal(handle, context);
		}
	}

	/**
	 * A component is written only through its entry in a named workspace; without the
	 * workspaceItemId property nothing at all is written for it.
	 */
	private void internalMarshal(IComponent component, MarshallingContext context) throws TeamRepositoryException {
		String workspaceId= context.properties.get(PROP_WORKSPACE_ID);
		if (workspaceId == null) return;
		
		try {
			// The type id is split at its last dot by parseNSandName, giving namespace
			// "com.ibm.team.scm" and name "Workspace".
			IWorkspace ws= (IWorkspace)fetch("com.ibm.team.scm.Workspace", workspaceId, null); //$NON-NLS-1$
			IScmService scm= getService(IScmService.class);
			ComponentEntry entry= scm.getComponentEntry(ws, component, null);
			internalMarshal(entry, context);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Always writes the entry and its component; the workspace, current patch, configuration tree
	 * and history are added only in deep mode.
	 */
	private void internalMarshal(ComponentEntry entry, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(entry, context);
		IComponent component= (IComponent) fetch(entry.getComponent());
		basicMarshal(fetch(component), context);
		if (!context.deep) return;
		
		IWorkspace ws= (IWorkspace) fetch(entry.getWorkspace());
		// skipWorkspace is set by workspace marshalling, which has already written the workspace
		// before it reaches its entries.
		if(!Boolean.parseBoolean(context.properties.get(PROP_SKIP_WORKSPACE))) basicMarshal(ws, context);
		IScmService scm= getService(IScmService.class);
		ICurrentPatch[] patches= scm.getCurrentPatches(entry.getWorkspace(), new IComponentHandle[] { entry.getComponent() }, null);
		// Only one component handle is passed, so only the first slot of the result is examined.
		if (patches != null && patches[0] != null) {
			internalMarshal(patches[0], context);
		}
		
		if (Boolean.parseBoolean(context.properties.get(PROP_CONFIG))) {
			IFolderHandle root= component.getRootFolder();
			ServiceConfigurationProvider wsProvider= ServiceConfigurationProvider.FACTORY.create(ws, component);
			// Uses the component's basic filename as the prefix, so configuration entries are
			// stored under a folder named after the component's id and state.
			recursive(getBasicFilename(component), scm, wsProvider, new IFolderHandle[] { root }, context);
		}
        
		if (Boolean.parseBoolean(context.properties.get(PROP_HISTORY))) {
			IScmHistoryGraphNodeService hgnSvc= getService(IScmHistoryGraphNodeService.class);
			String hgnId= entry.getHistoryGraphNode();
			// Each fetch returns a batch of nodes, and the next fetch starts at the ancestor hash
			// of the batch's last node; for example, if nodes A, B and C come back and C's
			// ancestor is D, the next batch starts at D.
			while (hgnId != null) {
				HistoryGraphNodesDTO dto= hgnSvc.fetchHistoryGraphNodes(hgnId, null);
				@SuppressWarnings("unchecked") List<HistoryGraphNodeDTO> nodes= dto.getNodes();
				// Reset before the loop so that an empty batch, or a last node with no ancestor,
				// ends the walk.
				hgnId= null;
				for (Iterator<HistoryGraphNodeDTO> iter= nodes.iterator(); iter.hasNext();) {
					HistoryGraphNodeDTO node= iter.next();
					internalMarshal(node, context);
					hgnId= node.getAncestorHash();
				}
			} 
		}
	}

	/**
	 * Uses the three-argument form with a null prefix, so getFilename places the patch under
	 * currentMerges/.
	 */
	private void internalMarshal(ICurrentPatch patch, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(null, patch, context);
	}

	/**
	 * Writes the node under its hash, then builds a change set handle with the node's change set
	 * id and state and marshals the fetched change set through the dispatcher.
	 */
	private void internalMarshal(HistoryGraphNodeDTO dto, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(dto, context);
		ChangeSetHandle csh= ScmFactory.eINSTANCE.createChangeSetHandle();
		csh.setItemId(dto.getChangeSetId());
		csh.setStateId(dto.getChangeSetStateId());
		internalMarshal(fetch(csh), context);
	}

	/**
	 * Walks the tree depth first with one batched child query per folder; each child is written
	 * under the prefix, and a child folder named "src" under prefix "X" recurses with prefix
	 * "X/src".
	 */
	private void recursive(String prefix, IScmService scm, ServiceConfigurationProvider wsProvider, IFolderHandle[] folders, MarshallingContext context) throws TeamRepositoryException {
		FolderEntryReport[] reports= scm.configurationChildEntriesMultiple(wsProvider, folders, null, null);
		for (FolderEntryReport report : reports) {
			Map<String, IVersionableHandle> map= report.getEntries();
			for (IVersionableHandle value : map.values()) {
				IVersionable item = fetch(value);
				basicMarshal(prefix, item, context);
				if (item instanceof IFolder) {
					IFolder folder= (IFolder) item;
					recursive(prefix + '/' + folder.getName(), scm, wsProvider, new IFolderHandle[] { (IFolderHandle) value }, context);
				}
			}
		}
	}

	/**
	 * Yields "itemId" or, when a state id is present, "itemId-stateId".
	 */
	private String getBasicFilename(IItemHandle item) {
		String name= item.getItemId().getUuidValue();
		UUID stateId= item.getStateId();
		if (stateId != null) {
			name+= "-" + stateId.getUuidValue(); //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * This method calculates the name by which to store an object in the archive.
	 *
	 * @param prefix The prefix to use, can be null
	 * @param object
	 * @return Filename to use, cannot be null
	 */
	private String getFilename(String prefix, Object object) {
		// A non-null prefix takes precedence over every type folder for item handles; otherwise
		// the folder follows the first matching type test.
		if (object instanceof HistoryGraphNodeDTO) {
			HistoryGraphNodeDTO dto= (HistoryGraphNodeDTO) object;
			return FOLDER_HISTORY_GRAPH_NODES + dto.getHashIdentifier();
		} else if (object instanceof IItemHandle) {
			IItemHandle item = (IItemHandle) object;
			String name= getBasicFilename(item);
			if (prefix != null) {
				return prefix.endsWith("/") ? prefix + name : prefix + '/' + name;
			} else if (object instanceof Workspace) {
				return FOLDER_WORKSPACES + name;
			} else if (object instanceof Component || object instanceof ComponentEntry) {
				return FOLDER_COMPONENTS + name;
			} else if (object instanceof IContributor) {
				return FOLDER_CONTRIBUTORS + name;
			} else if (object instanceof ChangeSet) {
				return FOLDER_CHANGESETS + name;
			} else if (object instanceof ILink) {
				return FOLDER_LINKS + name;
			}
			return name;
		} else if (object instanceof ICurrentPatch) {
			// The name is the workspace id, a space, then the component id.
			String name= ((ICurrentPatch) object).getWorkspace().getItemId().getUuidValue() + " " + //$NON-NLS-1$
						((ICurrentPatch) object).getComponent().getItemId().getUuidValue();
			if (prefix == null) prefix= FOLDER_CURRENT_MERGES;
			return prefix.endsWith("/") ? prefix + name : prefix + '/' + name;
		}
		// Objects of any other kind get a fresh random name, so duplicates of them are never
		// detected.
		return UUID.generate().getUuidValue();
	}
    
	/**
	 * Marshal an object to the output. The filename is chosen automatically.
	 * 
	 * @param object Marshalled to bytes and put in the output unless it was already done before
	 * @param context {@link MarshallingContext} which also serves as state
	 * @throws TeamRepositoryException
	 */
	private void basicMarshal(Object object, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(null, object, context);
	}
	
	/**
	 * Marshal an object to the output
	 * 
	 * @param object Marshalled to bytes and put in the output unless it was already done before
	 * @param context {@link MarshallingContext} which also serves as state
	 * @throws TeamRepositoryException
	 */
	private void basicMarshal(String prefix, Object object, MarshallingContext context) throws TeamRepositoryException {
		String name= getFilename(prefix, object);
		// Repeated names return here without marshalling the object again.
		if (context.alreadyMarshalled.contains(name)) return;
		try {
			// Marshals into memory first so the full byte count is known when the tar header is
			// built.
			ByteArrayOutputStream os= new ByteArrayOutputStream();
			context.marshaller.marshal(object, os);
			os.close();
			ByteArrayInputStream is= new ByteArrayInputStream(os.toByteArray());
			addToArchive(name, is, context.output);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			// The name is recorded even when writing fails, so a failed object is not attempted
			// again in the same call.
			context.alreadyMarshalled.add(name);
		}
	}

	private void addToArchive(String filename, InputStream source, TarOutputStream output) throws TeamRepositoryException {
		try {
			long ts= System.currentTimeMillis();
			// The entry size comes from source.available(), which for the in-memory streams passed
			// here equals the full content length.
			TarEntry entry= new TarEntry(filename, 0644, 0L, 0L, source.available(), ts, (byte) 48, "", "", "", 0, 0, ts, ts);
			output.putNextEntry(entry, source, TarOutputStream.nullFilter);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				// The entry is closed even when adding it failed; errors while closing are
				// ignored.
				output.closeEntry();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Serializes the exception as plain text, using the request's charset and URL, into a single
	 * archive entry named "EXCEPTION".
	 */
	protected void serializeException(Exception e, TarOutputStream output, HttpServletRequest req) 
		throws TeamRepositoryException {
		// first serialize the exception separately
		try {
			ByteArrayOutputStream os= new ByteArrayOutputStream();
			HttpUtil.CharsetEncoding charset= ServerHttpUtil.getCharset(req);
			ISerializer2 serializer= ISerializer2.FACTORY.newInstance(HttpUtil.MediaType.TEXT_PLAIN, req.getRequestURL().toString(), true, null);
			Writer writer= HttpUtil.createWriter(os, charset);
			serializer.serializeException(e, null, writer);
			writer.close();
			os.close();
			ByteArrayInputStream is= new ByteArrayInputStream(os.toByteArray());
			addToArchive("EXCEPTION", is, output);
		} catch (IOException ioe) {
			throw new TeamRepositoryException(ioe);
		}
	}
    
	/**
	 * Resolves the type id to a registered item type; versionable handles are fetched through the
	 * SCM service and all others through the repository item service. A null stateId yields a
	 * handle without a state.
	 */
	public IItem fetch(String typeId, String id, String stateId) throws IOException, TeamRepositoryException {
		if (typeId == null || id == null) throw new IllegalArgumentException();
		String[] nsAndName= parseNSandName(typeId);
		IItemType type= IItemType.IRegistry.INSTANCE.getItemType(nsAndName[1], nsAndName[0]);
		if (type == null) {
			String msg= NLS.bind(Messages.getString("DebugRestService.UNKNOWN_TYPE"), nsAndName[0], nsAndName[1]); //$NON-NLS-1$
			throw new BadRequestException(msg);
		}
		IItemHandle handle= type.createItemHandle(UUID.valueOf(id), stateId == null ? null : UUID.valueOf(stateId));
		if (handle instanceof IVersionableHandle) {
			return fetch((IVersionableHandle) handle);
		}
		return fetch(handle);		
	}
    
	private IItem fetch(IItemHandle handle) throws TeamRepositoryException {
		IRepositoryItemService svc= getService(IRepositoryItemService.class);
		return svc.fetchItem(handle, null);
	}

	private IVersionable fetch(IVersionableHandle handle) throws TeamRepositoryException {
		IScmService scm= getService(IScmService.class);
		return scm.fetchState(handle, null, null);
	}

	/**
	 * Writes the workspace; in deep mode it also writes the owner, each component entry and a list
	 * file with one component basic filename per line.
	 */
	private void internalMarshal(Workspace ws, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(ws, context);
        
		if (!context.deep) return;
        
		IAuditableHandle owner= ws.getOwner();
		if (owner != null) {
			internalMarshal(fetch(owner), context);
		}
        
		// Now add the component entries explicitly
		context.properties.put(PROP_WORKSPACE_ID, ws.getItemId().getUuidValue());
		// Both flags stay in the properties map after this method returns, so later handling of
		// component entries within the same call sees them as well.
		context.properties.put(PROP_SKIP_WORKSPACE, Boolean.TRUE.toString());
		IScmService scm= getService(IScmService.class);
		StringWriter buffer= new StringWriter();
		BufferedWriter bw= new BufferedWriter(buffer);
		// Each entry is fully marshalled before its component name is appended to the list.
		for (ComponentEntry entry : scm.getComponentEntries(ws, null)) {
			internalMarshal(entry, context);
			IComponent component= (IComponent) fetch(entry.getComponent());
			try {
				bw.append(getBasicFilename(component));
				bw.newLine();
				bw.flush();
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
        
		// now add a file with the names of the components to the output stream.
		String name= FOLDER_COMPONENTS + getBasicFilename(ws) + ".components"; //$NON-NLS-1$
		byte[] bytes;
		try {
			bytes= buffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should not happen
			bytes= buffer.toString().getBytes();
		}
		// Added directly rather than through basicMarshal, so this entry is not recorded in
		// alreadyMarshalled.
		InputStream source= new BufferedInputStream(new ByteArrayInputStream(bytes));
		addToArchive(name, source, context.output);
	}

	/**
	 * Writes the change set; in deep mode it also writes the owner, author, every change and every
	 * link found for it.
	 */
	private void internalMarshal(ChangeSet changeSet, MarshallingContext context) throws TeamRepositoryException {
		basicMarshal(changeSet, context);
		if(!context.deep) return;
        
		IContributorHandle owner= changeSet.getOwner();
		if(owner != null) {
			internalMarshal(fetch(owner), context);
		}
        
		IContributorHandle author= changeSet.getAuthor();
		if(author != null) {
			internalMarshal(fetch(author), context);
		}
        
		for (Iterator<Change> iter= changeSet.changes().iterator(); iter.hasNext();) {
			Change change= iter.next();
			internalMarshal(change, context);
		}
        
		// Queries links for this single change set only.
		ILink[] links= getLinks(new ChangeSet[] { changeSet });
		for (ILink link : links) {
			internalMarshal(link, context);
		}
	}

	/**
	 * Before and after states are written with the history/ prefix, giving names such as
	 * history/itemId-stateId. The change's item is fetched and dispatched only when it carries a
	 * state id.
	 */
	private void internalMarshal(Change change, MarshallingContext context) throws TeamRepositoryException {
		IVersionableHandle before= change.beforeState();
		if (before != null) {
			IVersionable ver= fetch(before);
			basicMarshal(FOLDER_HISTORY, ver, context);
		}
		IVersionableHandle after= change.afterState();
		if (after != null) {
			IVersionable ver= fetch(after);
			basicMarshal(FOLDER_HISTORY, ver, context);
		}
		IVersionableHandle item= change.getItem();
		if (item != null && item.getStateId() != null) {
			IVersionable ver= fetch(item);
			// The fetched versionable goes through the dispatcher and, not being a change set,
			// workspace or component, is written under its default name.
			internalMarshal(ver, context);
		}
	}

	/**
	 * Builds one item reference per change set and finds all of their links in a single service
	 * call.
	 */
	private ILink[] getLinks(ChangeSet[] changeSets) throws TeamRepositoryException {
        ILinkService linkService = getService(ILinkService.class);
        int nbrItems = changeSets.length;
        IReference[] queries = new IReference[nbrItems];
        for (int i = 0; i < nbrItems; i++) {
        	queries[i] = IReferenceFactory.INSTANCE.createReferenceToItem(changeSets[i]);
        }
        return linkService.findAuditableLinks(null, false, queries, null, false, null, null, false);
	}

	/**
	 * Splits at the last dot, so "com.ibm.team.scm.Workspace" becomes namespace "com.ibm.team.scm"
	 * and name "Workspace"; a type id without a dot is rejected as a bad request.
	 */
	private static String[] parseNSandName(String typeId) throws IOException {
		int cut= typeId.lastIndexOf('.');
		if (cut == -1) {
			String msg= NLS.bind(Messages.getString("DebugRestService.BAD_TYPE"), typeId); //$NON-NLS-1$
			throw new BadRequestException(msg);
		}
		String itemTypeName= typeId.substring(cut+1);
		String itemTypeNS=   typeId.substring(0,cut);
		return new String[] {itemTypeNS, itemTypeName};    	
	}
}
