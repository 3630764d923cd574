package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the Cosmic platform's ReturnOperationArgs: the result about to be handed back.
 */
public class ReturnOperationArgs {

    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
