package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * Stand-in for the Cosmic platform's operation plug-in base: the events that the host calls in order.
 */
public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;
    protected BillEntityType billEntityType;
    protected OperateOption operateOption;
    private OperateOption option;
    private String operateKey;

    /** Called by the host before the events. */
    public void initialize(BillEntityType billEntityType, String operateKey, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
        this.option = option;
        this.operateOption = option;
        this.operationResult = operationResult;
    }

    /** Called by the host with the result the operation reports into. */
    public void initializeOperationResult(OperationResult result) {
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public BillEntityType getBillEntityType() {
        return billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
