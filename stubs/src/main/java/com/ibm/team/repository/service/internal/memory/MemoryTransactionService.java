// Stand-in for the host platform: the transaction service. A transaction is a context of the
// current thread that holds its data mediator; the mediator keeps the transaction's changes and
// writes them to the in-memory item store (and the host's database, whose connection it holds)
// when the outermost block ends normally, and drops them (rolling the connection back) when it
// throws. The mediators share the store's state cache. A block run while a transaction runs joins
// it, unless a new one is asked for.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

public class MemoryTransactionService extends AbstractService
        implements IInternalTransactionService, IInternalPrimitiveTransactionService {

    /** Kind of the current transaction: none runs. */
    public static final int NONE = 1;
    /** Kind of the current transaction: it only reads. */
    public static final int READ = 2;
    /** Kind of the current transaction: it writes. */
    public static final int WRITE = 4;

    /** One running transaction. */
    private static final class Txn {
        final boolean readOnly;
        final MemoryTransactionStatus status = new MemoryTransactionStatus();
        final RdbRepositoryDataMediator mediator;
        final List<Object[]> afterTasks = new ArrayList<Object[]>();

        Txn(boolean readOnly, ItemStore store, RdbRepositoryDataMediator.StateCache states,
                IComponentMetadataProviderManagerService cmpms) {
            this.readOnly = readOnly;
            this.mediator = new RdbRepositoryDataMediator(store, cmpms, states, status);
        }
    }

    private final ItemStore store = new ItemStore();
    private final RdbRepositoryDataMediator.StateCache states = new RdbRepositoryDataMediator.StateCache();
    private final ThreadLocal<Deque<Txn>> current = ThreadLocal.withInitial(() -> new ArrayDeque<Txn>());
    private final ReadWriteLock exclusive = new ReentrantReadWriteLock();
    private final Map<String, IPostOutermostTransactionTask> postTasks = new ConcurrentHashMap<String, IPostOutermostTransactionTask>();

    public MemoryTransactionService() {
        RepositoryDatabase.setCurrentDatabase(new RepositoryDatabase() {
            public ITransactionStatus getCurrentTransactionStatus() {
                return MemoryTransactionService.this.getCurrentTransactionStatus();
            }

            public int currentTransactionType() {
                return MemoryTransactionService.this.currentTransactionType();
            }

            public IDbProvider getDbProvider() {
                return getService(IComponentMetadataProviderManagerService.class).getDbProvider();
            }
        });
    }

    /** The store the transactions write to. */
    public ItemStore getStore() {
        return store;
    }

    /** Called by the host: a task that blocks may ask to run after their outermost transaction. */
    public void addPostOutermostTransactionTask(IPostOutermostTransactionTask task) {
        postTasks.put(task.getTaskId(), task);
    }

    /** The mediator of the transaction the current thread runs, or null. */
    public RdbRepositoryDataMediator currentMediator() {
        Txn t = current.get().peek();
        return t == null ? null : t.mediator;
    }

    /**
     * The current states of the items of {@code eClass} (or a subclass) as the current transaction
     * sees them (with its own saves and deletes), or as stored when none runs.
     */
    public List<Item> currentItems(EClass eClass) {
        RdbRepositoryDataMediator m = currentMediator();
        List<Item> result = new ArrayList<Item>();
        Set<UUID> seen = new HashSet<UUID>();
        for (Item stored : store.currentItems()) {
            Item item = m == null ? stored : m.current(stored.getItemId());
            if (item != null && eClass.isSuperTypeOf(((EObject) item).eClass()) && seen.add(item.getItemId())) {
                result.add(item);
            }
        }
        if (m != null) {
            for (IItemHandle h : m.savedStateHandles()) {
                Item item = m.current(h.getItemId());
                if (item != null && eClass.isSuperTypeOf(((EObject) item).eClass()) && seen.add(item.getItemId())) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private interface Work<T> {
        T run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException;
    }

    private <T> T run(boolean readOnly, boolean alwaysNew, boolean isExclusive, Work<T> work)
            throws TeamRepositoryException {
        Deque<Txn> stack = current.get();
        Txn running = stack.peek();
        if (running != null && !alwaysNew) {
            return work.run(running.mediator);
        }
        Txn txn = new Txn(readOnly, store, states, getService(IComponentMetadataProviderManagerService.class));
        if (isExclusive) {
            exclusive.writeLock().lock();
        } else {
            exclusive.readLock().lock();
        }
        stack.push(txn);
        boolean committed = false;
        try {
            T result = work.run(txn.mediator);
            txn.status.ending();
            if (readOnly) {
                txn.mediator.endReadOnly();
            } else {
                txn.mediator.commit();
            }
            committed = true;
            return result;
        } finally {
            stack.pop();
            if (!committed) {
                txn.status.ending();
                txn.mediator.rollback();
            }
            if (isExclusive) {
                exclusive.writeLock().unlock();
            } else {
                exclusive.readLock().unlock();
            }
            txn.status.done(committed);
            runAfterTasks(txn, committed);
        }
    }

    private void runAfterTasks(Txn txn, boolean committed) {
        for (Object[] t : txn.afterTasks) {
            IPostOutermostTransactionTask task = (IPostOutermostTransactionTask) t[0];
            EObject[] arguments = (EObject[]) t[1];
            if (committed) {
                task.transactionSucceeded(arguments, txn.readOnly);
            } else {
                task.transactionFailed(arguments);
            }
        }
    }

    public <T> T runInTransaction(boolean readOnly, final IRepositoryRunnable<T> block) throws TeamRepositoryException {
        return run(readOnly, false, false, m -> block.run(m));
    }

    public <T> T runInTransaction(boolean readOnly, final com.ibm.team.repository.service.ITransactionRunnable<T> block) throws TeamRepositoryException {
        return run(readOnly, false, false, m -> block.run());
    }

    public <T> T runInNewTransaction(boolean readOnly, final com.ibm.team.repository.service.ITransactionRunnable<T> block)
            throws TeamRepositoryException {
        return run(readOnly, true, false, m -> block.run());
    }

    public <T> T runExclusive(final IRepositoryRunnable<T> block) throws TeamRepositoryException {
        if (!current.get().isEmpty()) {
            throw new IllegalStateException("An exclusive block cannot run inside a transaction"); //$NON-NLS-1$
        }
        return run(false, true, true, m -> block.run(m));
    }

    public void checkValidTransaction(int validTypes) {
        if ((currentTransactionType() & validTypes) == 0) {
            throw new IllegalStateException("Transaction of kind " + currentTransactionType() //$NON-NLS-1$
                    + " where one of " + validTypes + " is needed"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public int currentTransactionType() {
        Txn t = current.get().peek();
        return t == null ? NONE : t.readOnly ? READ : WRITE;
    }

    public ITransactionStatus getCurrentTransactionStatus() {
        Txn t = current.get().peek();
        return t == null ? null : t.status;
    }

    /** The host's database (Derby) locks rows; it does not keep row versions for readers. */
    public boolean isDBRowVersioned() {
        return false;
    }

    public void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] arguments)
            throws TeamRepositoryException {
        IPostOutermostTransactionTask task = postTasks.get(taskId);
        if (task == null) {
            throw new TeamRepositoryException("No task " + taskId + " of " + componentId); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Txn outermost = current.get().peekLast();
        if (outermost == null) {
            task.transactionSucceeded(arguments, true);
        } else {
            outermost.afterTasks.add(new Object[] { task, arguments });
        }
    }
}
