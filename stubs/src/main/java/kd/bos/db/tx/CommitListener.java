package kd.bos.db.tx;

/**
 * Stand-in for the Cosmic platform's commit listener: told when the outermost transaction commits.
 */
public interface CommitListener {

    void onCommitted();

    default void onRollbacked() {
    }
}
