package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/** What the claim tests read from an operation's result. */
public final class ClaimTestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ClaimTestSupport() {
    }

    /** The messages of the result's errors, in order. */
    public static List<String> messages(OperationResult result) {
        return messages(result, false);
    }

    /** The messages of the result's errors, in order, each as "id: message". */
    public static List<String> idMessages(OperationResult result) {
        return messages(result, true);
    }

    /**
     * Covers both error and validation infos. An info without a primary key is prefixed "null: ".
     */
    private static List<String> messages(OperationResult result, boolean withId) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(withId ? info.getPkValue() + ": " + info.getMessage() : info.getMessage());
        }
        return messages;
    }
}
