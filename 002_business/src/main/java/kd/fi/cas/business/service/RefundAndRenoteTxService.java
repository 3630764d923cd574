/*
 * Follow-up step in an eventual-consistency flow that runs after a payment bill is refunded or
 * re-noted against a receipt bill. execute loads both bills from paybillid and recbillid in the
 * context and decides whether the refund is full. For payment types marked as partial payment, it
 * cancels the payment settlement and settles the payment against the receipt. When the refund is
 * not full, it also settles the payment bill again. It then writes back to the source bill,
 * directly for ap_finapbill and ar_finarbill sources and through a realtime task otherwise. Every
 * helper Result goes through isResultFail, so a failing step stops the remaining ones.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;

public class RefundAndRenoteTxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(RefundAndRenoteTxService.class);

    @Override
    public DtxResponse execute(Object context, Object extraParam) throws Exception {
        CommonParam commonParam = (CommonParam) context;
        Object payBillId = commonParam.get("paybillid");
        Object recBillId = commonParam.get("recbillid");
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");

        BigDecimal refundAmt = recBill.getBigDecimal("actrecamt");
        //收款实收金额加上所退手续费
        BigDecimal actRecAmtFee = refundAmt.add(recBill.getBigDecimal("fee"));
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        //全额退款标识
        Boolean isfullrefund = Boolean.TRUE;
        //未退款完成标识
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            isfullrefund = Boolean.FALSE;
        }

        //是否核销
        Boolean isSettle = Boolean.FALSE;
        DynamicObject payType = payBill.getDynamicObject("paymenttype");
        if (payType != null && payType.getBoolean("ispartpayment")) {
            isSettle = Boolean.TRUE;
        }

        //是否存在核销
        if (isSettle) {
            //反核销生成反付款核销
            Result apPayUnSettleResult = ArWriteBackHelper.cancelSettle(payBill);
            isResultFail(apPayUnSettleResult);
            //退款单款核销收款单
            Result payRecSettleResult = ArWriteBackHelper.payRecSettle(payBill, recBill);
            isResultFail(payRecSettleResult);
            //未退款完成，生成正付款核销
            if (!isfullrefund) {
                //生成付款单款核销付款单
                Result apPaySettleResult = ArWriteBackHelper.apPaySettle(payBill);
                isResultFail(apPaySettleResult);

            }
        }
        WriteBackOperateEnum writeBackOperateEnum;
        // A payment bill in status REFUND selects the refund write-back; any other status is
        // treated as a re-note.
        if (BillStatusEnum.REFUND.getValue().equals(payBill.getString("billstatus"))) {
            writeBackOperateEnum = WriteBackOperateEnum.REFUND;
        } else {
            writeBackOperateEnum = WriteBackOperateEnum.RENOTE;
        }
        String sourcebilltype = payBill.getString("sourcebilltype");
        // No write-back happens when the payment bill has no source bill type.
        if (CasHelper.isNotEmpty(sourcebilltype)) {

            if ("ap_finapbill".equals(sourcebilltype) || "ar_finarbill".equals(sourcebilltype)) {
                Result apDisposeLockResult = ArWriteBackHelper.writerBackAP(payBill);
                isResultFail(apDisposeLockResult);
            } else {
                // Only this path passes the operation and the full-refund flag; the direct AP/AR
                // write-back receives just the payment bill.
                Map<String, Object> param = new HashMap<>();
                param.put("isfullrefund", isfullrefund);
                WriteBackTaskHelper.addRealtimeTask(payBill, sourcebilltype, writeBackOperateEnum, PaymentDisposeConsumer.class,param);
            }
        }
        // Returns null on success; failures surface as exceptions instead.
        return null;
    }
    /**
     * Code "0" means success; any other code throws a KDBizException carrying the helper's error
     * info, which ends execute.
     */
    private void isResultFail(Result result) {
        if (!"0".equals(result.getCode())) {
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
