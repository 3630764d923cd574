package kd.bos.db.tx;

import java.sql.Savepoint;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Cosmic platform's transaction handle: a rollback is recorded, and undone when the handle that
 * began the transaction closes (see {@link TX}).
 */
public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;
    /** The handle that began the transaction that this one is in; none under notSupported. */
    TXHandle owner;
    /** Where a transaction that this handle began returns to on rollback. */
    Map<String, Map<Object, DynamicObject>> snapshot;
    Savepoint savepoint;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Commits: the handle closes without a rollback. */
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
