/*
 * Saves collection or payment bills and then runs the receive or pay operation on them, undoing
 * partial work when any step fails. It also builds main-transfer apply bills from entry rows, and
 * saves or submits them. push runs outside a transaction, so each successful save or pay stays in
 * effect. Its catch block compensates by calling cancelPay, which cancels and deletes paid bills
 * in its own new transaction, and then deletes bills that were only saved. pushTransferApply
 * handles every entry inside one new transaction and returns one result map per entry, in entry
 * order.
 */
package kd.fi.cas.business.fundtrans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferOperateEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Holds no instance fields, so one instance can serve any number of calls; only the static logger
 * is shared.
 */
public class FundTransPushService {
    private static final Log logger = LogFactory.getLog(FundTransPushService.class);

    /**
     * 收/付款单下推
     * */
    public List<Long> push(DynamicObject[] billObjs) {
        // Returned as is, empty, for null or empty input; otherwise filled only after both save
        // and pay succeed for every saved bill.
        List<Long> resultBillIds = new ArrayList<>(5);
        if (billObjs == null || billObjs.length == 0) {
            return resultBillIds;
        }
        // Save and pay are not wrapped in a transaction, so bills already saved or paid when a
        // later step fails must be removed explicitly in the catch block below.
        try (TXHandle tx = TX.notSupported()) {// 不支持事务
            // These two lists drive the compensation in the catch block, so they start empty and
            // are replaced only by what each operation reports.
            List<Object> saveSuccessPkIds = new ArrayList<>(10);// 记录保存成功的收、付款单
            List<Object> paySuccessPkIds = new ArrayList<>(10);// 记录付款成功的收、付款单
            // The entity name of the first bill is used for every bill, so all bills passed in
            // must be of that same type.
            String entityName = billObjs[0].getDataEntityType().getName();
            try {
                entityName = billObjs[0].getDataEntityType().getName();
                OperateOption opOption = OperateOption.create();
                opOption.setVariableValue("byfca", "true");
                opOption.setVariableValue("currbizappid", "cas");
                opOption.setVariableValue("ishasright", "true");
                // One save call covers all bills; a partial failure still returns the ids that did
                // save, which the catch block later deletes.
                OperationResult saveOpResult = OperationServiceHelper.executeOperate("save",
                        entityName,
                        billObjs,
                        opOption);

                // A null id list from the result leaves the empty list in place, so the checks and
                // loops below never see null.
                saveSuccessPkIds = saveOpResult.getSuccessPkIds() == null ? saveSuccessPkIds : saveOpResult.getSuccessPkIds();
                if (!saveOpResult.isSuccess()) {
                    String errMsg = extractResultErrorMessage(saveOpResult);
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName) + errMsg);
                }

                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
                // The saved bills are reloaded by primary key so the pay operation acts on the
                // stored data rather than the objects passed in.
                DynamicObject[] bills = BusinessDataServiceHelper.load(saveSuccessPkIds.toArray(), type);
                // Collection bills get the receivingrec operation; only cas_paybill switches to
                // pay.
                String opName = "receivingrec";
                if ("cas_paybill".equals(entityName)) {
                    opName = "pay";
                }
                OperationResult payOpResult = OperationServiceHelper.executeOperate(opName,
                        entityName,
                        bills,
                        opOption);
                paySuccessPkIds = payOpResult.getSuccessPkIds() == null ? paySuccessPkIds : payOpResult.getSuccessPkIds();
                if (!payOpResult.isSuccess()) {
                    String errMsg = extractResultErrorMessage(payOpResult);
                    logger.error(errMsg);
                    logger.error(payOpResult.getMessage());
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName) + errMsg);
                }
                // Catches pay results that report success but cover fewer bills than were saved;
                // throwing here sends control to the compensation path. For example, 3 saved and 2
                // paid throws, cancels and deletes the 2 paid bills, then deletes the 1 left.
                if (saveSuccessPkIds.size() != paySuccessPkIds.size()) {
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName));
                }
                for (Object id : saveSuccessPkIds) {
                    // The cast assumes primary keys are Long; another key type would throw here
                    // and trigger compensation.
                    resultBillIds.add((Long)id);
                }


            } catch (Exception e) {
                tx.markRollback();
                logger.error("error:", e);

                // Non-empty only if the pay operation ran and succeeded for some bills.
                if (paySuccessPkIds.size() > 0) {
                    try {
                        cancelPay(entityName, paySuccessPkIds.toArray(new Long[0]));
                        // Paid bills are already deleted by cancelPay, so they are dropped from
                        // the list to avoid deleting them twice. If cancelPay throws, this line is
                        // skipped and the delete below also covers the paid ids.
                        saveSuccessPkIds.removeAll(paySuccessPkIds);
                    } catch (Exception cancelerr) {
                        logger.error("cancel error:", cancelerr);
                    }
                }
                if (saveSuccessPkIds.size() > 0) {
                    OperateOption opOption = OperateOption.create();
                    opOption.setVariableValue("byfca", "true");
                    opOption.setVariableValue("currbizappid", "cas");
                    opOption.setVariableValue("ishasright", "true");
                    opOption.setVariableValue("isLock", "true");
                    // Deletes bills that were saved but never paid, by primary key; a failure here
                    // is only logged so the original exception still reaches the caller.
                    OperationResult deleteOpResult = OperationServiceHelper.executeOperate("delete", entityName, saveSuccessPkIds.toArray(), opOption);
                    if (!deleteOpResult.isSuccess()) {
                        logger.error("delete error:" + extractResultErrorMessage(deleteOpResult));
                    }
                }
                // Rethrown so the caller sees the failure; the id list is not returned in this
                // case.
                throw e;
            }
            return resultBillIds;
        }
    }

    /**
     * FCA 调拨申请单保存或提交
     * */
    public List<Map<String, Object>> pushTransferApply(DynamicObjectCollection entries, String pushType) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (entries == null || entries.size() == 0) {
            return resultList;
        }
        // All entries share one new transaction, so any exception in one entry marks the whole
        // batch for rollback, including entries saved earlier.
        try (TXHandle tx = TX.requiresNew()) {
            // Single-element arrays let the lambda below update the flag and message, because
            // captured locals must be effectively final.
            boolean[] rolledBack = {false};
            String[] rollbackMsg = new String[1];
            entries.forEach(entry -> {
                // Each entry yields one map that holds either billno or errorMessage; the map is
                // empty when pushType matches neither save nor submit.
                Map<String, Object> resultMap = new HashMap<>(3);
                try {
                    DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("cas_transferapply");
                    billObj.set("applydate", new Date());
                    billObj.set("transfertype", TransferTypeEnum.MAIN_TRANSFER.getValue());
                    billObj.set("billstatus", BillStatusEnum.SAVE.getValue());
                    billObj.set("creator", entry.get("e_creator"));
                    billObj.set("applyorg", entry.get("e_applyorg"));
                    // 付款状态
                    billObj.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());
                    DynamicObject currency = entry.getDynamicObject("e_paycurrency");
                    billObj.set("paycurrency", currency);
                    billObj.set("payeecurrency", currency);
                    // Pay and payee currency are the same object, so the rate is fixed at 1 and
                    // both amounts equal the entry's transfer amount.
                    billObj.set("exchangerate", 1); // 汇率
                    BigDecimal amount = entry.getBigDecimal("e_transferamt");
                    billObj.set("payeeamount", amount);
                    billObj.set("payamount",amount);
                    DynamicObjectCollection transferApplyEntry = billObj.getDynamicObjectCollection("cas_transferapply_entry");
                    DynamicObject transferApply = transferApplyEntry.addNew();
                    DynamicObject payOrg = entry.getDynamicObject("e_payorg");
                    transferApply.set("e_payorg", payOrg);
                    DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
                    String settlementType = defaultSettleType.getString("settlementtype");
                    // The default settlement type is set only when it is neither cash nor virtual;
                    // for those two the entry's settlement type stays unset.
                    if (!SettleMentTypeEnum.MONEY.getValue().equals(settlementType)
                        && !SettleMentTypeEnum.VIRTUAL.getValue().equals(settlementType)) {
                        transferApply.set("e_settlementtype", defaultSettleType);
                    }
                    // 付款账号
                    DynamicObject payerAcctBank = entry.getDynamicObject("e_payeraccbank");
                    transferApply.set("e_payeraccbank", payerAcctBank);
                    // The payer account must be present; a null account throws here and rolls back
                    // the batch.
                    transferApply.set("e_acctshort", payerAcctBank.get("name"));
                    transferApply.set("e_payerbank", payerAcctBank.get("bank"));
                    BigDecimal balance = AcctBalanceHelper.getAccountBankCurrBalance(payOrg.getLong("id"),
                        payerAcctBank.getLong("id"),
                        currency.getLong("id"),
                        new Date());
                    // A missing balance is stored as zero rather than left empty.
                    if (EmptyUtil.isEmpty(balance)) {
                        balance = BigDecimal.ZERO;
                    }
                    transferApply.set("e_balance", balance);
                    transferApply.set("e_lastmodifytime", new Date());
                    // The order of checks sets precedence: an account flagged both as open bank
                    // and as having a bank interface gets the online bank channel.
                    if (payerAcctBank.getBoolean("isopenbank")) {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.ONLINEBANK.getValue());
                    } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.BEI.getValue());
                    } else {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.COUNTER.getValue());
                    }
                    transferApply.set("e_expectdate", new Date());
                    transferApply.set("e_payeeamount", amount);
                    transferApply.set("e_payee", entry.get("e_payee"));
                    // 收款人类型固定为企业
                    transferApply.set("e_payeetype", AsstActTypeEnum.COMPANY.getValue());
                    // 收款账号
                    DynamicObject payeeAccountBank = entry.getDynamicObject("e_payeeaccbank");
                    transferApply.set("e_payeeaccbank", payeeAccountBank);
                    transferApply.set("e_payeeaccbankid", payeeAccountBank.getPkValue());
                    transferApply.set("e_accountname", payeeAccountBank.get("name"));
                    transferApply.set("e_payeeaccbanknum", payeeAccountBank.get("bankaccountnumber"));
                    transferApply.set("e_payeebank", payeeAccountBank.get("bank"));

                    transferApply.set("e_paystatus", PayStatusEnum.NOTPAYING.getValue());
                    transferApply.set("e_usage",entry.get("e_usage"));
                    transferApply.set("e_priority", PriorityEnum.PUBLIC.getValue());

                    OperateOption opOption = OperateOption.create();
                    opOption.setVariableValue("byfca", "true");
                    opOption.setVariableValue("currbizappid", "cas");
                    opOption.setVariableValue("ishasright", "true");
                    // A failed save or submit only records its error text; it throws nothing, so
                    // it does not mark the batch for rollback.
                    if (TransferOperateEnum.SAVE_TRANSFER_APPLY.getValue().equals(pushType)) {
                        OperationResult saveOpResult = OperationServiceHelper.executeOperate("save",
                                "cas_transferapply",
                                new DynamicObject[]{billObj},
                                opOption);
                        if (saveOpResult.isSuccess()) {
                            // The bill number is read under the key "0", matching the single bill
                            // passed to the operation.
                            resultMap.put("billno", saveOpResult.getBillNos().get("0"));
                        } else {
                            resultMap.put("errorMessage", extractResultErrorMessage(saveOpResult));
                        }
                    } else if (TransferOperateEnum.SUBMIT_TRANSFER_APPLY.getValue().equals(pushType)) {
                        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                                "cas_transferapply",
                                new DynamicObject[]{billObj},
                                opOption);
                        if (submitResult.isSuccess()) {
                            resultMap.put("billno", submitResult.getBillNos().get("0"));
                        } else {
                            String errMsg = extractResultErrorMessage(submitResult);
                            resultMap.put("errorMessage", errMsg);
                        }
                    }
                    resultList.add(resultMap);
                } catch (Exception e) {
                    // Only the first exception message is kept, and it is later shown for every
                    // entry whose save had seemed to succeed.
                    tx.markRollback();
                    if (!rolledBack[0]) {
                        rolledBack[0] = true;
                        rollbackMsg[0] = e.getMessage();
                    }
                    resultMap.put("errorMessage", e.getMessage());
                    resultList.add(resultMap);
                    logger.error("pushTransfer():", e);
                }
            });
            // Once the batch is rolled back, any bill numbers already reported are no longer
            // valid, so each is replaced with the rollback message. Entries that already failed
            // keep their own error text.
            if (rolledBack[0]) {
                for (Map<String, Object> result : resultList) {
                    if (result.remove("billno") != null) {
                        result.put("errorMessage", rollbackMsg[0]);
                    }
                }
            }
            return resultList;
        }
    }

    public void cancelPay(String entityName, Long[] billIds) {
        // Runs in its own new transaction, so a failed cancel or delete rolls back only this work,
        // and push can log it and go on.
        try (TXHandle tx = TX.requiresNew()) {// 独立事务
            try {
                // Collection bills use cancelrec; only cas_paybill switches to cancelpay.
                String opName = "cancelrec";
                if ("cas_paybill".equals(entityName)) {
                    opName = "cancelpay";
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
                DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, type);
                OperateOption cancelOpOption = OperateOption.create();
                cancelOpOption.setVariableValue("byfca", "true");
                cancelOpOption.setVariableValue("currbizappid", "cas");
                cancelOpOption.setVariableValue("ishasright", "true");
                List<DynamicObject> paidBills = new ArrayList<>(5);
                List<DynamicObject> otherStatusBills = new ArrayList<>(5);
                // Bills in paid status are reversed and then deleted; bills in any other status
                // are deleted directly without a cancel step.
                for (DynamicObject billData : bills) {
                    String billStatus = billData.getString("billstatus");
                    if (BillStatusEnum.PAY.getValue().equals(billStatus)) {
                        paidBills.add(billData);
                    } else {
                        otherStatusBills.add(billData);
                    }
                }
                OperationResult cancelOpResult = null;
                OperateOption delOpOption = OperateOption.create();
                delOpOption.setVariableValue("byfca", "true");
                // The delete options carry only byfca and isLock, unlike the cancel options, which
                // carry the full set used elsewhere in this class.
                delOpOption.setVariableValue("isLock", "true");
                if (paidBills.size() > 0) {
                    DynamicObject[] paidBillArray = paidBills.toArray(new DynamicObject[0]);
                    // Cancel runs before delete, and a failed cancel throws before any paid bill
                    // is deleted.
                    cancelOpResult = OperationServiceHelper.executeOperate(opName, entityName, paidBillArray, cancelOpOption);
                    if (!cancelOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(cancelOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                    OperationResult deleteOpResult = OperationServiceHelper.executeOperate("delete", entityName, paidBillArray, delOpOption);
                    if (!deleteOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(deleteOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                }

                if (otherStatusBills.size() > 0) {
                    OperationResult deleteOpResult = OperationServiceHelper.executeOperate("delete", entityName, otherStatusBills.toArray(new DynamicObject[0]), delOpOption);
                    if (!deleteOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(deleteOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                }
            } catch (Exception e) {
                // Marks the independent transaction for rollback and rethrows so push can log the
                // cancel failure.
                tx.markRollback();
                logger.error("error:", e);
                throw e;
            }
        }
    }

    private String extractResultErrorMessage(OperationResult opResult) {
        // Messages are joined with no separator, in the order the result lists them.
        List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : opInfoList) {
            stringBuilder.append(info.getMessage());
        }
        // Falls back to the result's overall message when no item message gives any text, so the
        // caller always gets some error text if the result has one.
        if (StringUtils.isEmpty(stringBuilder.toString())) {
            stringBuilder.append(opResult.getMessage());
        }
        return stringBuilder.toString();
    }

    private String errorOfCancelPayMsgTip(String entityName) {
        // Defaults to the collection-bill wording and switches to the payment-bill wording only
        // for cas_paybill.
        String msg = ResManager.loadKDString("取消删除收款单失败。", "FundTransPushService_Err_1", "fi-cas-business", new Object[0]);
        if ("cas_paybill".equals(entityName)) {
            msg = ResManager.loadKDString("取消删除付款单失败。", "FundTransPushService_Err_0", "fi-cas-business", new Object[0]);
        }
        return msg;
    }

    private String errorOfPushAndPayMsgTip(String entityName) {
        // Prefix for push failures, placed before the detailed operation messages; it is the whole
        // message for the count mismatch in push.
        String msg = ResManager.loadKDString("下推收款单失败。", "FundTransPushService_Err_3", "fi-cas-business", new Object[0]);
        if ("cas_paybill".equals(entityName)) {
            msg = ResManager.loadKDString("下推付款单失败。", "FundTransPushService_Err_2", "fi-cas-business", new Object[0]);
        }
        return msg;
    }

}
