package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the Cosmic platform's result of one validator.
 */
public class ValidateResult {

    private boolean success = true;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public String getMessage() {
        return errorInfos.isEmpty() ? null : errorInfos.get(0).getMessage();
    }
}
