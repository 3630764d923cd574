package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's transactions: a stack of handles a thread, commit listeners run at the close
 * of the outermost one.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

    public static TXHandle required() {
        return open("required");
    }

    public static TXHandle required(String name) {
        return open(name);
    }

    public static TXHandle requiresNew() {
        return open("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return open(name);
    }

    public static TXHandle notSupported() {
        return open("notSupported");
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

    private static TXHandle open(String name) {
        TXHandle h = new TXHandle(name);
        STACK.get().push(h);
        return h;
    }

    static void close(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(handle);
        if (stack.isEmpty()) {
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
