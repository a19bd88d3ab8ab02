// Stand-in for the host platform: the implementation of team areas.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessPackage;

public class TeamAreaImpl extends ProcessAreaImpl implements ITeamArea {

    public TeamAreaImpl() {
        this(ProcessPackage.eINSTANCE.getTeamArea());
    }

    protected TeamAreaImpl(EClass eClass) {
        super(eClass);
    }
}
