package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the payables app's check before settle records are undone automatically (AutoUnSettleValidate): the
 * settle records that a receipt bill (ar_settlerecord) or a payment bill (ap_settlerecord) takes part in, as main
 * bill or as an entry's bill, may be undone only while none of them has a voucher. The answer is an operation
 * result, failed with the message where a record has one.
 */
public class AutoUnSettleValidateImpl {

    public OperationResult unSettleValidate(DynamicObject bill) {
        String billType = bill.getDataEntityType().getName();
        String settleEntity = "cas_paybill".equals(billType) ? "ap_settlerecord" : "ar_settlerecord";
        Object billId = bill.getPkValue();
        QFilter ofBill = new QFilter("mainbillentity", "=", billType).and(new QFilter("mainbillid", "=", billId))
                .or(new QFilter("entry.billentity", "=", billType).and(new QFilter("entry.billid", "=", billId)));
        boolean vouchered = QueryServiceHelper.exists(settleEntity,
                new QFilter[] {ofBill, new QFilter("isvoucher", "=", true)});
        OperationResult result = new OperationResult();
        result.setSuccess(!vouchered);
        if (vouchered) {
            OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, billId, billType);
            error.setMessage(String.format("单据%s的结算记录已生成凭证，不能反结算。", bill.getString("billno")));
            ValidateResult validateResult = new ValidateResult();
            validateResult.setSuccess(false);
            validateResult.addErrorInfo(error);
            result.getValidateResult().addValidateError(validateResult);
            result.addErrorInfo(error);
        }
        return result;
    }
}
