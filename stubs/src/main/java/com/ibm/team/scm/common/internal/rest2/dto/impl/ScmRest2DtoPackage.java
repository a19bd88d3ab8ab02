// Stand-in for the source-control API library: the EMF classes of the virtuals (REST resources) of
// the second REST API; the virtual type of each is named after its class.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelPackage;

import org.eclipse.emf.ecore.EClass;

public class ScmRest2DtoPackage extends ModelPackage {

    public static final ScmRest2DtoPackage eINSTANCE = new ScmRest2DtoPackage();

    private final EClass changeSetPlusDTO;
    private final EClass historyPlusDTO;
    private final EClass snapshotDTO;
    private final EClass versionablePlusDTO;

    private ScmRest2DtoPackage() {
        super("scmrest2dto", "com.ibm.team.scm.rest2.dto"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass virtual = RepositoryPackage.eINSTANCE.getVirtual();
        changeSetPlusDTO = newClass("ChangeSetPlusDTO", ChangeSetPlusDTOImpl::new, virtual); //$NON-NLS-1$
        historyPlusDTO = newClass("HistoryPlusDTO", HistoryPlusDTOImpl::new, virtual); //$NON-NLS-1$
        snapshotDTO = newClass("SnapshotDTO", SnapshotDTOImpl::new, virtual); //$NON-NLS-1$
        versionablePlusDTO = newClass("VersionablePlusDTO", VersionablePlusDTOImpl::new, virtual); //$NON-NLS-1$
    }

    public EClass getChangeSetPlusDTO() {
        return changeSetPlusDTO;
    }

    public EClass getHistoryPlusDTO() {
        return historyPlusDTO;
    }

    public EClass getSnapshotDTO() {
        return snapshotDTO;
    }

    public EClass getVersionablePlusDTO() {
        return versionablePlusDTO;
    }
}
