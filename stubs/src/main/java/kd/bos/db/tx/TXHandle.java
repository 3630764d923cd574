package kd.bos.db.tx;

/**
 * Stand-in for the Cosmic platform's transaction handle. The in-memory store has no undo: a rollback is recorded,
 * and the commit listeners run when the outermost handle closes without one.
 */
public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Commits: the handle closes without a rollback (the store writes at once). */
    public void commit() {
        rollback = false;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.close(this);
    }
}
