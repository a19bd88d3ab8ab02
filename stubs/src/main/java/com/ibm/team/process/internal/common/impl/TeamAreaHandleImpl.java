// Stand-in for the host platform: the implementation of handles to team areas.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;

public class TeamAreaHandleImpl extends ProcessAreaHandleImpl implements ITeamAreaHandle {

    public TeamAreaHandleImpl() {
        this(ProcessPackage.eINSTANCE.getTeamAreaHandle());
    }

    protected TeamAreaHandleImpl(EClass eClass) {
        super(eClass);
    }
}
