// Stand-in for the host platform: creates the base model objects of the repository package.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

public class RepositoryFactory implements IChangeEvent.IFactory {

    public static final RepositoryFactory eINSTANCE = new RepositoryFactory();

    public Contributor createContributor() {
        return (Contributor) EcoreUtil.create(RepositoryPackage.eINSTANCE.getContributor());
    }

    public Content createContent() {
        return (Content) EcoreUtil.create(RepositoryPackage.eINSTANCE.getContent());
    }

    /** A new change event (new item id, working copy) about {@code item}. */
    public IChangeEvent newInstance(IItemHandle item) {
        ChangeEvent event = (ChangeEvent) RepositoryPackage.eINSTANCE.getChangeEventType().createItem();
        event.setItem(item instanceof IItem ? ((IItem) item).getItemHandle() : item);
        return event;
    }
}
