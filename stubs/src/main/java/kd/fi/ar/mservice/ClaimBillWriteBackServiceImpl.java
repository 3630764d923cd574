package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the receivables app's write-back service for claim bills, as a write-back config (cas_writebackconfig)
 * names it: on a validating operation ("...Validate") it checks that the amount that claim rows take from each
 * financial receivable bill (ar_finarbill) is not above that bill's unsettled amount (recamount - settleamount).
 * The rows are those that the cash app's claim write-back consumer builds (amount, corebilltype, corebillid, ...).
 */
public class ClaimBillWriteBackServiceImpl {

    private static final String FINAR = "ar_finarbill";

    public OperationResult execute(List<Map<String, Object>> rows) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        Map<Object, Object> targets = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String operation = String.valueOf(row.get("operation"));
            if (!FINAR.equals(row.get("corebilltype")) || !operation.endsWith("Validate")) {
                continue;
            }
            Object billId = row.get("corebillid");
            amounts.merge(billId, (BigDecimal) row.get("amount"), BigDecimal::add);
            targets.put(billId, row.get("targetpk"));
        }
        for (Map.Entry<Object, BigDecimal> e : amounts.entrySet()) {
            DynamicObject arBill = BusinessDataServiceHelper.loadSingle(e.getKey(), FINAR);
            String message = null;
            if (arBill == null) {
                message = String.format("财务应收单不存在：%s", e.getKey());
            } else {
                BigDecimal unsettled = arBill.getBigDecimal("recamount").subtract(arBill.getBigDecimal("settleamount"));
                if (e.getValue().compareTo(unsettled) > 0) {
                    message = String.format("认领金额%s超过财务应收单%s的未结算金额%s", e.getValue(),
                            arBill.getString("billno"), unsettled);
                }
            }
            if (message != null) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, targets.get(e.getKey()), FINAR);
                info.setMessage(message);
                result.addErrorInfo(info);
                result.setSuccess(false);
            }
        }
        return result;
    }
}
