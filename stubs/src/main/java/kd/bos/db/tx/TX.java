package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.host.MemoryStore;
import kd.bos.host.SqlStore;

/**
 * Stand-in for the Cosmic platform's transactions: a stack of handles a thread, commit listeners run at the close
 * of the outermost one. The outermost handle, a requiresNew one, or a required one under notSupported begins a
 * transaction; a required one joins it, and a rollback marked on it marks the transaction. A transaction that
 * closes rolled back returns the store and the database to what they held when it began.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

    public static TXHandle required() {
        return open("required", false, false);
    }

    public static TXHandle required(String name) {
        return open(name, false, false);
    }

    public static TXHandle requiresNew() {
        return open("requiresNew", true, false);
    }

    public static TXHandle requiresNew(String name) {
        return open(name, true, false);
    }

    public static TXHandle notSupported() {
        return open("notSupported", false, true);
    }

    public static boolean isRollback() {
        for (TXHandle h : STACK.get()) {
            if (h.isRollback()) {
                return true;
            }
        }
        return false;
    }

    public static void addCommitListener(CommitListener listener) {
        if (STACK.get().isEmpty()) {
            listener.onCommitted();
        } else {
            LISTENERS.get().add(listener);
        }
    }

    private static TXHandle open(String name, boolean requiresNew, boolean notSupported) {
        Deque<TXHandle> stack = STACK.get();
        TXHandle h = new TXHandle(name);
        TXHandle top = stack.peek();
        if (notSupported) {
            h.owner = null;
        } else if (requiresNew || top == null || top.owner == null) {
            h.owner = h;
            h.snapshot = MemoryStore.snapshot();
            h.savepoint = SqlStore.begin();
        } else {
            h.owner = top.owner;
        }
        stack.push(h);
        return h;
    }

    static void close(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        if (!stack.remove(handle)) {
            return;
        }
        if (handle.isRollback() && handle.owner != null && handle.owner != handle) {
            handle.owner.markRollback();
        }
        if (handle.owner == handle && handle.isRollback()) {
            MemoryStore.restore(handle.snapshot);
            SqlStore.rollback(handle.savepoint);
        }
        if (stack.isEmpty()) {
            SqlStore.end();
            List<CommitListener> listeners = new ArrayList<>(LISTENERS.get());
            LISTENERS.get().clear();
            for (CommitListener l : listeners) {
                if (handle.isRollback()) {
                    l.onRollbacked();
                } else {
                    l.onCommitted();
                }
            }
        }
    }
}
