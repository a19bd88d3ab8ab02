package com.ibm.team.scm.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalSuspendException;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.operations.CrossComponentMoveOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Serves several SCM service interfaces over a single transaction context; every read, write and
 * lock in this class goes through rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,  IScmHistoryValidationService {
    
    private final ScmTransactionContext rtc;

    /**
     * Both flags are read once, when the class loads. Only the value "true", in any letter case,
     * turns a flag on; a missing or other value leaves it false, and later changes to the property
     * have no effect.
     */
    public static boolean FETCH_CHANGE_SETS_NOT_CHANGES;
    private static boolean INCLUDE_HIDDEN_COMPONENTS;
    
    static {
        String prop = "com.ibm.team.scm.fetchChangeSetsNotChanges"; //$NON-NLS-1$
        String defaultValue = "false"; //$NON-NLS-1$
        String value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            FETCH_CHANGE_SETS_NOT_CHANGES = true;
        } else {
            FETCH_CHANGE_SETS_NOT_CHANGES = false;
        }
        
        prop = "com.ibm.team.scm.includeHiddenComponents"; //$NON-NLS-1$
        value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            INCLUDE_HIDDEN_COMPONENTS = true;
        } else {
            INCLUDE_HIDDEN_COMPONENTS = false;
        }
    }

    protected IRepositoryDataMediator getTxMediator() {
        return rtc.getMediator();
    }
    
    public ScmServiceInternal(ScmTransactionContext rtc) {
        this.rtc = rtc;
    }
    
    @Override
    public IComponent createComponent(String componentName, IAuditableHandle ownerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        rtc.checkCancelled(monitor);

        Component c = ScmFactory.eINSTANCE.createComponent();
        // The component is added to the transaction before its name is checked, so a rejected name
        // fails the call after the item already exists in it.
        rtc.initAndAddNewItem(c);
        // Passes null where renameComponent passes the component's own handle.
        ComponentUtils.checkComponentName(rtc, null, componentName);
        c.setRealName(componentName);
        
        ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
        rtc.initAndAddNewItem(owner);
        owner.setComponent(c);
        owner.setOwner(ownerHandle);
        // Only components owned by a contributor start private, and not for a pure 3.0 client;
        // process-area owners leave the custom context unset.
        if ( ownerHandle instanceof IContributorHandle && !CompatibilityUtil.isPure30Client()) {
            owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
        
        // setup the initial root folder
        Folder folder = ScmFactory.eINSTANCE.createFolder();
        // The root folder is not added with initAndAddNewItem; it is persisted by
        // internalSaveVersionable below, after it is attached to the component.
        folder.initNew();
        folder.setContextId(IContext.APPLICATION_MANAGED);

        c.setRootFolder(folder);
        ContributorHandle contributor = rtc.getLoggedInContributorHandle();
        VersionableHandle folderHandle = internalSaveVersionable(rtc, folder, contributor, false);
        
        ChangeSet changeSet = ScmFactory.eINSTANCE.createChangeSet();
        rtc.initAndAddNewItem(changeSet);
        // The component's first change set is created already inactive, holding only the root
        // folder addition.
        changeSet.setActive(false);
        changeSet.setComponent(c);
        changeSet.setComment(NLS.bind(Messages.getString("ScmServiceInternal.0"), componentName)); //$NON-NLS-1$
        changeSet.setOwner(contributor);
        changeSet.setLastUpdatedDate(rtc.getTransactionTime());
        
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(folderHandle);
        change.setKind(1); // addition of the root folder
        change.setAfter(folderHandle.getStateId());
        changeSet.changes().add(change);
        // The root folder state gets its version number here, because it never passes through a
        // normal check-in.
        rtc.assignVersionIdentifier(folderHandle.getItemId(), folderHandle.getStateId(), StateUtils.getNextVersionNumber(rtc, folderHandle.getItemId()));
        
        // A null parent makes this change set the first node of the component's history graph; the
        // configuration and the initial baseline both hang off it.
        HistoryGraphNode hgn = rtc.createGraphNode(changeSet, null);
        
        // create a configuration based on this
        Configuration config = rtc.createConfiguration(hgn, true);
        
        // create our initial state selection
        StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        ss.setItem(folderHandle);
        ss.setState(folderHandle.getStateId());
        
        // The initial configuration selects exactly one state, the root folder, with nothing
        // deleted or modified.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            @Override
            public Collection<StateSelection> getAdditions() {
                return Collections.singletonList(ss);
            }
            @Override
            public List<StateSelection> getDeletions() {
                return Collections.<StateSelection>emptyList();
            }
            @Override
            public List<StateSelection> getModifications() {
                return Collections.<StateSelection>emptyList();
            }
        });
        
        Baseline bl = ScmFactory.eINSTANCE.createBaseline();
        rtc.initAndAddNewItem(bl);
        bl.setComponent(c);
        bl.setRealName(Messages.getString("ScmServiceInternal.15")); //$NON-NLS-1$
        bl.setComment(NLS.bind(Messages.getString("ScmServiceInternal.1"), componentName)); //$NON-NLS-1$
        ChangeHistoryHandle changeHistoryHandle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // The baseline points at the graph node twice: by item id through the history handle, and
        // by hash identifier.
        changeHistoryHandle.setItemId(hgn.getId());
        bl.setHistory(changeHistoryHandle);
        bl.setHistoryGraphNode(hgn.getHashIdentifier());
        bl.setId(BaselineUtils.computeMaxid(c, rtc));
        bl.setOwner(ownerHandle);
        
        bl.setCreator(contributor);
        bl.setCreationDate(rtc.getTransactionTime());
        
        c.setInitialBaseline(bl);

        // Constraints are checked only after every property is set, so the baseline must be
        // checked before the component that references it is.
        ValidationUtils.checkPropertyConstraints(bl);
        ValidationUtils.checkPropertyConstraints(c);
        
        // Only process-area owners get a change event; a contributor-owned component is created
        // silently.
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest(ownerHandle);
            // Names are escaped as XML text before binding, and the bound title is truncated to
            // the change event title limit.
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.16"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(c.getName()) }));
            ScmChangeEventUtils.createChangeEvent(rtc, c, "com.ibm.team.scm.eventCategory.newComponent", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
        }
        // Checked again at the end so a cancel during the work above still aborts the transaction
        // before anything is returned.
        rtc.checkCancelled(monitor);

        // Well then return our new guy
        return c;
    }

    @Override
    public IComponent renameComponent(IComponentHandle componentHandle, final String newName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        // only bother to check the name if it has changed
        String oldName = component.getName();
        Component workingCopy = (Component)rtc.getWorkingCopy(component);
        // Skipping the check for an unchanged name keeps a rename to the same name from clashing
        // with the component itself; the comparison is case-sensitive, so a change of case is
        // still checked.
        if ( !oldName.equals(newName)) {
            ComponentUtils.checkComponentName(rtc, componentHandle, newName);
        }
        // Set even when unchanged, so the property constraints below always run against the
        // requested name.
        workingCopy.setRealName(newName);
        ValidationUtils.checkPropertyConstraints(workingCopy);
        rtc.checkCancelled(monitor);

        ComponentOwnerHandle ownerHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner owner = (ComponentOwner) rtc.fetchLatest(ownerHandle);
        // The event goes to the current owner's process area; a contributor owner gets none.
        if (owner.getOwner() instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest((IAuditableHandle) owner.getOwner());
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.17"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(oldName), sanitize(newName) }));
            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.name", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
        }
        return workingCopy;
    }    
    /**
     * Turns plain text into its XML text form so a name containing markup characters is shown as
     * text in the event title.
     */
    private String sanitize(String s) {
        return XMLString.createFromPlainText(s).getXMLText();
    }
    @Override
    public IComponent setComponentOwner(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        ComponentOwnerHandle coHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(rtc.fetchLatest(coHandle));
        // Captured before the overwrite so the previous project area can still be notified below.
        IAuditableHandle previousOwner = workingCopy.getOwner();
        workingCopy.setOwner(newOwnerHandle);
        
        ValidationUtils.checkPropertyConstraints(workingCopy);
        rtc.checkCancelled(monitor);
        
        if (newOwnerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest(newOwnerHandle);
            // Null when the previous owner was a contributor, in which case only the new owner's
            // area is notified.
            IProcessArea oldArea = ((previousOwner instanceof IProcessAreaHandle)?(IProcessArea)rtc.fetchLatest(previousOwner):null);
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.18"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(processArea.getName()) }));
            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
            if (oldArea != null && !oldArea.getProjectArea().sameItemId(processArea.getProjectArea())) {
                // The component is being moved between different project areas - notify both.
                ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, title, //$NON-NLS-1$
                        oldArea, 15724800000L, null, null);
            }
        }
        
        // Returns the component, not the updated owner record.
        return component;
    }
    
    @Override
    public IComponent setComponentVisibility(IComponentHandle componentHandle, CustomVisibility visibility,
            IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(ownerRecord);
        
        // Public means no custom context; any visibility other than the three literals leaves the
        // record unchanged.
        if ( visibility.equals(CustomVisibility.PUBLIC_LITERAL) ) {
            workingCopy.setCustomContext(null);
        } else if ( visibility.equals(CustomVisibility.PRIVATE_LITERAL) ) {
            workingCopy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        } else if ( visibility.equals(CustomVisibility.PROJECT_LITERAL)) {
            // For PROJECT visibility, optionalContext must be a non-null project area handle; any
            // other handle type fails this cast.
            IProjectAreaHandle project = (IProjectAreaHandle)optionalContext;
            rtc.fetchLatest(project);  // the fetched copy is not needed, only the fetch of the project area
            workingCopy.setCustomContext(optionalContext.getItemId());
        }
        return component;
    }
    
    @Override
    public WorkspaceUpdateReportResult moveFoldersWithHistory(IWorkspaceHandle workspaceHandle, IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle,
            IFolderHandle[] foldersToMove, IFolderHandle[] newParents, String sourceChangeSetComment, String targetChangeSetComment, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {sourceComponentHandle, targetComponentHandle});
        // Both components are locked in the workspace before the access check and the move, so no
        // other update to either can interleave.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null,
                Collections.EMPTY_LIST, null, null);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, sourceComponentHandle, targetComponentHandle);
        
        // Built before the move runs, so the refresh below covers what the move changed.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        
        validateSyncTimes(syncTimes);

        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, sourceComponentHandle, targetComponentHandle, foldersToMove, newParents, rtc, sourceChangeSetComment, targetChangeSetComment);
        // The operation's result is always used as a WorkspaceUpdateReportResult; the refresh
        // result is attached to it afterwards.
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult)op.run(null);
        
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
        result.setRefreshResult(refreshResult);
        
        return result;
    }

    @Override
    public IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle scopeHandle,
                                                        String workspaceName, 
                                                        String description,
                                                        ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(false);
        ws.setTime(1);
        // The workspace starts with an empty flow table rather than none.
        ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
        setNewWorkspaceToPrivate(ws);
        rtc.checkCancelled(monitor);
        // Only a handle is returned; the workspace item itself stays in the transaction.
        return (WorkspaceHandle) ItemUtil.newItemHandle(ws, false);
    }

    private void setNewWorkspaceToPrivate(Workspace ws) {
        // For a pure 3.0 client the workspace keeps no custom context.
        if ( CompatibilityUtil.isPure30Client() ) 
            return;
        ws.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
    }

    @Override
    public WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle scopeHandle, String workspaceName, String description,
            IBaselineSetHandle sourceBaselineSet, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        
        // source must be readable by the user
        validator.checkReadAccess(sourceBaselineSet);
        IBaselineSet source = rtc.fetchLatest(sourceBaselineSet);
        
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(false);
        ws.setTime(1);
        setNewWorkspaceToPrivate(ws);
        // The result is three parallel arrays: [0] component handles, [1] baselines, [2] history
        // graph node hashes, with one index per component.
        Object[] componentInfo = copyComponentEntryInfo(source, true, rtc);
        IComponentHandle[] componentHandles = (IComponentHandle[]) componentInfo[0];
        BaselineHandle[] bases = (BaselineHandle[]) componentInfo[1];
        String[] hgns = (String[]) componentInfo[2];
        // Bounded by the baseline count; the other two arrays must be at least as long.
        for (int i = 0; i< bases.length;i++) {
            ConfigurationHandle sourceConfiguration = rtc.getConfigForHistoryGraphNode(hgns[i]);
            // Each component entry gets its own empty flow table, separate from the workspace's
            // own table set below.
            addComponentEntry(sourceConfiguration, true, ws, componentHandles[i], hgns[i], bases[i], ScmFactory.eINSTANCE.createCurrentFlows());
        }
        CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
        ws.setCurrentFlows(currentFlows); 
        rtc.checkCancelled(monitor);
        // With no refresh parameter or component list, the refresh is computed for the whole new
        // workspace.
        return WorkspaceUtils.refresh(ws, null, null, false, rtc);
    }

    /**
     * Shared zero-length arrays; being empty, they can be handed out without risk of changes
     * through them.
     */
    private static final IBaselineHandle[] EMPTY_BASELINES = { };

    private static final IVState[] EMPTY_VSTATE_ARRAY = { };
    private final static IExceptionFactory OUTSTANDING_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new OutstandingConflictsException(message);
        }
    };

    private final static IExceptionFactory INTRODUCES_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new DeliveryIntroducesConflictsException(message);
        }
        @Override
        protected boolean assertData(Object data) {
            // This factory accepts only IItemInfoData as exception data; anything else is reported
            // as invalid by the base factory.
            if ( data instanceof IItemInfoData)
                return true;
            return false;
        }
    };
  
    private final static IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new IllegalSuspendException(message);
        }
    };

}
