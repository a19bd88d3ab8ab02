// Stand-in for the host platform: the implementation of the process area query model.
package com.ibm.team.process.internal.common.query.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

public class ProcessAreaQueryModelImpl extends ItemQueryModelImpl implements BaseProcessAreaQueryModel.ProcessAreaQueryModel {

    public ProcessAreaQueryModelImpl(QueryModelImpl parent, String name) {
        this(parent, name, ProcessPackage.eINSTANCE.getProcessArea());
    }

    protected ProcessAreaQueryModelImpl(QueryModelImpl parent, String name, EClass eClass) {
        super(parent, name, eClass);
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IBooleanField archived() {
        return field("archived"); //$NON-NLS-1$
    }
}
