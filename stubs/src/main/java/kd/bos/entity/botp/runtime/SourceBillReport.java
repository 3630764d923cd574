package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Cosmic platform's conversion report of one source bill.
 */
public class SourceBillReport {

    private final Object billId;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.billId = billId;
        this.success = success;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billId + (success ? ": ok" : ": " + failMessage);
    }
}
