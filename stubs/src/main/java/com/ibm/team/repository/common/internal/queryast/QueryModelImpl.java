// Stand-in for the host platform: query AST implementation: a query model. A root model (no
// parent) stands for the stored objects of its EClass (and subclasses); any other model stands for
// the objects its parent's feature {@code name} refers to. Subclasses (one per modelled class) add
// their fields with field(name) and their references with reference(name, modelClass); each must
// have a constructor (QueryModelImpl parent, String name).
package com.ibm.team.repository.common.internal.queryast;

import java.lang.reflect.Constructor;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

public class QueryModelImpl implements ISingleItemQueryModel {

    private final QueryModelImpl parent;
    private final String name;
    private final EClass eClass;

    protected QueryModelImpl(QueryModelImpl parent, String name, EClass eClass) {
        this.parent = parent;
        this.name = name;
        this.eClass = eClass;
    }

    /** The model this one is reached from, or null for a root. */
    public QueryModelImpl getParent() {
        return parent;
    }

    /** The feature of the parent's objects that leads here, or null for a root. */
    public String getName() {
        return name;
    }

    /** The class of the objects this model stands for. */
    public EClass getEClass() {
        return eClass;
    }

    protected Field field(String featureName) {
        return new Field(this, featureName);
    }

    protected <M extends QueryModelImpl> M reference(String featureName, Class<M> modelClass) {
        return newModel(modelClass, this, featureName);
    }

    private static <M extends QueryModelImpl> M newModel(Class<M> modelClass, QueryModelImpl parent, String name) {
        try {
            Constructor<M> constructor = modelClass.getDeclaredConstructor(QueryModelImpl.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(parent, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Query model " + modelClass.getName() + " lacks a (QueryModelImpl, String) constructor", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public IPredicate _eq(Object handle) {
        return new Predicate("_eq", this, handle); //$NON-NLS-1$
    }

    public IPredicate _in(Object[] handles) {
        return new Predicate("_in", this, handles); //$NON-NLS-1$
    }

    public IPredicate _isNull() {
        return new Predicate("_isNull", this); //$NON-NLS-1$
    }

    public IPredicate _isTypeOf(IItemType type) {
        return new Predicate("_isTypeOf", this, type); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    public <T extends IQueryModel> T _target(T targetRoot) {
        return (T) newModel(((QueryModelImpl) targetRoot).getClass(), parent, name);
    }

    @Override
    public String toString() {
        return parent == null ? eClass.getName() : parent + "." + name; //$NON-NLS-1$
    }
}
