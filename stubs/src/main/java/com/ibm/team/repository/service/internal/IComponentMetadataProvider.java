// Stand-in for the host platform: the storage metadata of one component's model: its schema and
// the mediator service of each of its item classes.
package com.ibm.team.repository.service.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

public interface IComponentMetadataProvider {

    /** The mediator service of the items of {@code eClass}, created on first use. */
    IMediatorService getMediatorService(EClass eClass);
}
