// Stand-in for the source-control API library: creates the source-control items, handles and helpers of ScmPackage.
package com.ibm.team.scm.common.internal;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class ScmFactory {

    public static final ScmFactory eINSTANCE = new ScmFactory();

    public Workspace createWorkspace() {
        return (Workspace) EcoreUtil.create(ScmPackage.eINSTANCE.getWorkspace());
    }

    public WorkspaceHandle createWorkspaceHandle() {
        return (WorkspaceHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getWorkspaceHandle());
    }

    public Component createComponent() {
        return (Component) EcoreUtil.create(ScmPackage.eINSTANCE.getComponent());
    }

    public ComponentHandle createComponentHandle() {
        return (ComponentHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentHandle());
    }

    public ComponentOwner createComponentOwner() {
        return (ComponentOwner) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentOwner());
    }

    public ComponentOwnerHandle createComponentOwnerHandle() {
        return (ComponentOwnerHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentOwnerHandle());
    }

    public ChangeSet createChangeSet() {
        return (ChangeSet) EcoreUtil.create(ScmPackage.eINSTANCE.getChangeSet());
    }

    public ChangeSetHandle createChangeSetHandle() {
        return (ChangeSetHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getChangeSetHandle());
    }

    public Change createChange() {
        return (Change) EcoreUtil.create(ScmPackage.eINSTANCE.getChange());
    }

    public MergeState createMergeState() {
        return (MergeState) EcoreUtil.create(ScmPackage.eINSTANCE.getMergeState());
    }

    public MergeDetail createMergeDetail() {
        return (MergeDetail) EcoreUtil.create(ScmPackage.eINSTANCE.getMergeDetail());
    }

    public Conflict createConflict() {
        return (Conflict) EcoreUtil.create(ScmPackage.eINSTANCE.getConflict());
    }

    public StateSelection createStateSelection() {
        return (StateSelection) EcoreUtil.create(ScmPackage.eINSTANCE.getStateSelection());
    }

    public Configuration createConfiguration() {
        return (Configuration) EcoreUtil.create(ScmPackage.eINSTANCE.getConfiguration());
    }

    public ConfigurationHandle createConfigurationHandle() {
        return (ConfigurationHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getConfigurationHandle());
    }

    public ChangeHistory createChangeHistory() {
        return (ChangeHistory) EcoreUtil.create(ScmPackage.eINSTANCE.getChangeHistory());
    }

    public ChangeHistoryHandle createChangeHistoryHandle() {
        return (ChangeHistoryHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getChangeHistoryHandle());
    }

    public ChangeHistoryEntry createChangeHistoryEntry() {
        return (ChangeHistoryEntry) EcoreUtil.create(ScmPackage.eINSTANCE.getChangeHistoryEntry());
    }

    public ComponentEntry createComponentEntry() {
        return (ComponentEntry) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentEntry());
    }

    public ComponentEntryHandle createComponentEntryHandle() {
        return (ComponentEntryHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentEntryHandle());
    }

    public ComponentFlow createComponentFlow() {
        return (ComponentFlow) EcoreUtil.create(ScmPackage.eINSTANCE.getComponentFlow());
    }

    public CurrentFlows createCurrentFlows() {
        return (CurrentFlows) EcoreUtil.create(ScmPackage.eINSTANCE.getCurrentFlows());
    }

    public FlowEntry createFlowEntry() {
        return (FlowEntry) EcoreUtil.create(ScmPackage.eINSTANCE.getFlowEntry());
    }

    public RemoteDescriptor createRemoteDescriptor() {
        return (RemoteDescriptor) EcoreUtil.create(ScmPackage.eINSTANCE.getRemoteDescriptor());
    }

    public CrossComponentLink createCrossComponentLink() {
        return (CrossComponentLink) EcoreUtil.create(ScmPackage.eINSTANCE.getCrossComponentLink());
    }

    public HistoricBasis createHistoricBasis() {
        return (HistoricBasis) EcoreUtil.create(ScmPackage.eINSTANCE.getHistoricBasis());
    }

    public FolderLastModifiedInWorkspaceEntry createFolderLastModifiedInWorkspaceEntry() {
        return (FolderLastModifiedInWorkspaceEntry) EcoreUtil.create(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry());
    }

    public Baseline createBaseline() {
        return (Baseline) EcoreUtil.create(ScmPackage.eINSTANCE.getBaseline());
    }

    public BaselineHandle createBaselineHandle() {
        return (BaselineHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getBaselineHandle());
    }

    public BaselineSet createBaselineSet() {
        return (BaselineSet) EcoreUtil.create(ScmPackage.eINSTANCE.getBaselineSet());
    }

    public HierarchyBaseline createHierarchyBaseline() {
        return (HierarchyBaseline) EcoreUtil.create(ScmPackage.eINSTANCE.getHierarchyBaseline());
    }

    public Suspended createSuspended() {
        return (Suspended) EcoreUtil.create(ScmPackage.eINSTANCE.getSuspended());
    }

    public SuspendedHandle createSuspendedHandle() {
        return (SuspendedHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getSuspendedHandle());
    }

    public ContributorSCMRecord createContributorSCMRecord() {
        return (ContributorSCMRecord) EcoreUtil.create(ScmPackage.eINSTANCE.getContributorSCMRecord());
    }

    public ContributorSCMRecordHandle createContributorSCMRecordHandle() {
        return (ContributorSCMRecordHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getContributorSCMRecordHandle());
    }

    public CustomAttribute createCustomAttribute() {
        return (CustomAttribute) EcoreUtil.create(ScmPackage.eINSTANCE.getCustomAttribute());
    }

    public VersionableHandle createVersionableHandle() {
        return (VersionableHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getVersionableHandle());
    }

    public Folder createFolder() {
        return (Folder) EcoreUtil.create(ScmPackage.eINSTANCE.getFolder());
    }

    public FolderHandle createFolderHandle() {
        return (FolderHandle) EcoreUtil.create(ScmPackage.eINSTANCE.getFolderHandle());
    }

    public RepositoryProgressMonitor createRepositoryProgressMonitor() {
        return (RepositoryProgressMonitor) EcoreUtil.create(ScmPackage.eINSTANCE.getRepositoryProgressMonitor());
    }

}
