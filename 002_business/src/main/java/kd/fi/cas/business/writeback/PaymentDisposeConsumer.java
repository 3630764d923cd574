/*
 * Turns payment bills (cas_paybill) and their entry rows into write-back parameter maps, one map
 * per entry row, returned through the getInvokeParams hooks this class overrides from
 * WriteBackConfigInvoker. A task with a list of bill keys goes to batchBillProcess, a task with
 * one key goes to singleBillProcess, and getInvokeParamsList merges many single-key tasks into one
 * load. Each path loads the bills with BILL_FIELDS, finds the source receipt bills for re-pay or
 * refund cases, loads optional extension fields through a configured PaymentExtendConsumer class,
 * and then copies header, entry and custom-parameter values into each row map. invoke runs calls
 * to services outside the fi cloud in their own new transaction.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Holds no per-instance state beyond what it inherits, and every method works only on its
 * arguments and freshly loaded bills.
 */
public class PaymentDisposeConsumer extends WriteBackConfigInvoker {

    private static final Log logger = LogFactory.getLog(PaymentDisposeConsumer.class);

    /**
     * These are the properties selected when the pay bill is loaded; the e_-prefixed names are
     * entry-row fields. The builders below read settletype, payeracctbank, draftbill and
     * paymentidentify as base data, so a new bill property that a builder reads needs adding here
     * first.
     */
    private static final String BILL_FIELDS = "billno,bizdate,paydate,sourcebillid,org,openorg,entrustorg,settletype,payeracctbank"
            + ",payerbank,exchangerate,iscommitbe,billstatus,bankpaystatus,currency,sourcebilltype,agreedrate"
            + ",dpcurrency,dpexchangerate,isdiffcur,dpamt,dplocalamt,lossamt,fee,feecurrency,paymentchannel"
            + ",e_sourcebillid,e_sourcebillentryid,e_actamt,e_localamt,e_refundamt,e_refunddes,e_corebilltype"
            + ",e_corebillno,e_corebillentryseq,e_payableamt,e_payablelocamt,reason,bankreturnmsg,settletnumber,draftbill"
            + ",description,actpayamt,paymentidentify";

    /**
     * Picks the path by the task's shape: a non-empty bill-key array is handled in batch, and
     * otherwise the single key from getBillPk is used.
     */
    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        Long[] billPks = task.getBillPks();
        if (EmptyUtil.isNoEmpty(billPks)) {
            return batchBillProcess(task);
        } else {
            return singleBillProcess(task);
        }
    }

    /**
     * Merges many tasks into one result list, but the operation and custom parameters come only
     * from the first task and are applied to every bill. The list must be non-empty, because
     * get(0) is called on it.
     */
    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
        // 1.批量加载单据
        List<Object> billPks = task.stream().map(o -> o.getBillPk()).collect(Collectors.toList());
        WriteBackOperateEnum wbopEnum = task.get(0).getOperation();
        Map<String, Object> customParams = task.get(0).getCustomParams();
        // All bills are loaded in one query with an "in" filter rather than one load per task.
        DynamicObject[] paybills =
                BusinessDataServiceHelper.load("cas_paybill", BILL_FIELDS, new QFilter[] { new QFilter("id", "in", billPks) });
        // Keyed by primary key so that each task can find its bill. If two tasks carry the same
        // key, that bill's rows are generated once for each task.
        Map<Object, DynamicObject> paymentBillMap = Arrays.stream(paybills).collect(Collectors.toMap(K -> K.getPkValue(), V -> V));
        // 2.封装数据
        // 2.1 通过下游重付单查询源单收款单
        Map<Long, Set<Long>> renotRecIdMap = getRenoteRecBills(paybills, wbopEnum);
        // Collects the row maps of every task in task order, then returns them as the single
        // element of the argument array.
        List<Map<String, Object>> listAll = new ArrayList<>();
        for (WriteBackTask writeBackTask : task) {
            // Relies on the key from the task matching the loaded bill's primary key value, since
            // paybill is dereferenced directly.
            DynamicObject paybill = paymentBillMap.get(writeBackTask.getBillPk());
            // 获取单据的扩展信息
            long pkId = paybill.getLong("id");
            // The extension consumer is created and queried once for each bill, not once for the
            // whole batch.
            Map<Long, Map<String, Object>> extendInfo = loadExtendInfo(pkId);
            List<Map<String, Object>> maps = genDisposeData(paybill, wbopEnum, customParams, renotRecIdMap, extendInfo);
            listAll.addAll(maps);
        }
        return new Object[] { listAll };
    }

    /**
     * For the two pay-validate operations, success is decided by the operation alone: PAYVALIDATE
     * gives true and CANCELPAYVALIDATE gives false. For any other operation, success means the
     * bill's current status equals the PAY status value.
     */
    private boolean isSuccess(DynamicObject paymentBill, WriteBackTask task) {
        if (WriteBackOperateEnum.PAYVALIDATE == task.getOperation() || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()) {
            return WriteBackOperateEnum.PAYVALIDATE == task.getOperation();
        } else {
            String billStatus = paymentBill.getString("billstatus");
            if (BillStatusEnum.PAY.getValue().equals(billStatus)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Calls to the fi cloud go to the inherited invoke unchanged. Any other cloud is called
     * through DispatchServiceHelper inside a new transaction, so its work commits or rolls back
     * apart from the caller's transaction.
     */
    @Override
    protected <T> T invoke(String cloud, String app, String service, String method, Object... args) {

        if ("fi".equals(cloud)) {
            return super.invoke(cloud, app, service, method, args);
        } else {
            // try-with-resources closes the transaction handle on both the normal return and the
            // exception path.
            try (final TXHandle h = TX.requiresNew("payinvokeScmc")) {
                try {
                    return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
                } catch (Exception e) {
                    // 标记自己需要回滚,让在tx scope的上层就捕获该异常
                    h.markRollback();
                    // 由于标记需要回滚自己，这里的异常让上层做记录处理
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                    // The exception is logged, the nested transaction is marked for rollback, and
                    // the exception is rethrown so the enclosing scope still sees the failure.
                    throw e;
                }
            }
        }
    }

    /**
     * 加载扩展信息
     *
     * @param payBillId 付款单ID
     */
    private Map<Long, Map<String, Object>> loadExtendInfo(Long payBillId) {
        // The returned map is keyed by pay bill entry-row id, and each value holds extra fields
        // that are merged last into that row's write-back map.
        Map<Long, Map<String, Object>> extendInfos = new HashMap<>();
        try {
            // The consumer class name is read from the extension configuration; a missing config
            // or a blank configvalue leaves the map empty.
            DynamicObject payWriteConfig = ExtendConfigHelper.getExtendConfig("fi.cas.writeback.payconsumer");
            if (payWriteConfig != null && StringUtils.isNotBlank(payWriteConfig.getString("configvalue"))) {
                // The named class is created by reflection with its no-argument constructor and
                // must implement PaymentExtendConsumer, or the cast fails.
                PaymentExtendConsumer payExtConsumer = (PaymentExtendConsumer)Class.forName(payWriteConfig.getString("configvalue")).newInstance();
                extendInfos.putAll(payExtConsumer.loadExtendInfo(payBillId));
            }
        } catch (Exception e) {
            // Any failure here, such as an unknown class name, a failed cast or an error inside
            // the consumer, is logged and swallowed, so write-back carries on without the
            // extension fields.
            logger.info("加载扩展服务异常，%s", e.toString());
        }
        return extendInfos;
    }

    /**
     * Builds one parameter map per entry row of a single bill. It fetches the source receipt bills
     * only for a re-pay status or a refund operation, and otherwise passes an empty set.
     */
    private Object[] singleBillProcess(WriteBackTask task) {
        Object pk = task.getBillPk();
        // Loads the bill by the task's single key with only the BILL_FIELDS properties.
        DynamicObject paymentBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill", BILL_FIELDS);
        boolean isSuccess = isSuccess(paymentBill, task);
        Set<Long> renoteRecBill = new HashSet<>();
        // Re-pay bills get their source receipt bills from the BOTP link lookup. For a REFUND
        // operation, the lookup below replaces this result with the same query.
        if (BillStatusEnum.RENOTE.getValue().equals(paymentBill.getString("billstatus"))) {
            // 重付时，获取作为源单的收款单
            renoteRecBill = CasBotpHelper.getSrcBillByDestBill(paymentBill.getLong("id"), "cas_paybill", "cas_recbill");
        }
        String operate = task.getOperation().getValue();

        if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
            // "退款"时，获取产生退款的收款单
            renoteRecBill = CasBotpHelper.getSrcBillByDestBill(paymentBill.getLong("id"), "cas_paybill", "cas_recbill");
        }

        List<Map<String, Object>> disposeData = new ArrayList<>();
        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");
        Long billId;
        // The key may arrive as a String or as a Long. It is turned into a Long here because the
        // extension consumer takes a Long id.
        if (pk instanceof String) {
            billId = Long.parseLong(pk.toString());
        } else {
            billId = (Long)pk;
        }
        // 获取单据的扩展信息
        Map<Long, Map<String, Object>> extendInfos = loadExtendInfo(billId);
        // 部分退款金额
        Map<Long, BigDecimal> refundAMTMap = new HashMap<>();
        // 反写参数
        Map<String, Object> customParams = task.getCustomParams();
        // 定制支付计划相关参数
        Map<String, Object> payScheParams = new HashMap<>(4);
        // refundrowamts, when it is a Map, is expected to map entry-row id to partial refund
        // amount. The three payment-schedule values are copied only when isPayScheBack is present,
        // and payScheOPType or payScheRelease may still be null.
        if (null != customParams) {
            Object refundrowamts = customParams.get("refundrowamts");
            if (refundrowamts instanceof Map) {
                refundAMTMap.putAll((Map)refundrowamts);
            }
            // 定制支付计划
            Object isPayScheBack = customParams.get("isPayScheBack");
            if (isPayScheBack != null) {
                payScheParams.put("isPayScheBack", customParams.get("isPayScheBack"));
                payScheParams.put("payScheOPType", customParams.get("payScheOPType"));
                payScheParams.put("payScheRelease", customParams.get("payScheRelease"));
            }
        }
        // A bill with no entry rows yields an empty list. Header values are copied into every
        // row's map, so each map stands alone for the receiving service.
        for (DynamicObject row : entry) {
            Map<String, Object> disposeRowInfo = new HashMap<>(50);
            disposeRowInfo.put("issuccess", isSuccess);
            String srcBillType = paymentBill.getString("sourcebilltype");
            disposeRowInfo.put("sourceentity", srcBillType);
            disposeRowInfo.put("sourcebillid", paymentBill.getLong("sourcebillid"));
            disposeRowInfo.put("sourcepk", row.getLong("e_sourcebillid"));
            disposeRowInfo.put("sourceentrypk", row.getLong("e_sourcebillentryid"));
            disposeRowInfo.put("sourceentryno", row.getLong("e_corebillentryseq"));
            disposeRowInfo.put("currencypk", paymentBill.getLong("currency.id"));
            BigDecimal amount = row.getBigDecimal("e_actamt");
            logger.info("------反写参数：amount：" + amount);
            // The sign flips for pm_purorderbill and ap_payapply sources when the operation string
            // is cancelPay, refund or renote, or is a trailing part of one of those words, because
            // the literal's endsWith is tested. Example: a pm_purorderbill row with e_actamt 100
            // under "refund" sends -100.
            if (("cancelPay".endsWith(operate) || "refund".endsWith(operate) || "renote".endsWith(operate)) && ("pm_purorderbill".equals(srcBillType) || "ap_payapply".equals(srcBillType))) {
                amount = amount.negate();
            }
            // 付款申请单，红蓝冲，取红冲申请金额的负数
            if (StringUtils.isNotEmpty(operate) && ((WriteBackOperateEnum.REFUND.getValue().equals(operate) || (WriteBackOperateEnum.RENOTE.getValue().equals(operate)))) && "ap_payapply".equals(srcBillType)) {
                // For ap_payapply with the REFUND or RENOTE operation, the row's refund amount,
                // negated, replaces the computed amount. Example: e_actamt 100 and e_refundamt 30
                // send -30, not -100.
                disposeRowInfo.put("amount", row.getBigDecimal("e_refundamt").negate());
            } else {
                disposeRowInfo.put("amount", amount);
            }
            disposeRowInfo.put("localamt", row.getBigDecimal("e_localamt"));
            disposeRowInfo.put("payableamt", row.getBigDecimal("e_payableamt"));
            disposeRowInfo.put("payablelocamt", row.getBigDecimal("e_payablelocamt"));
            // Cancelling a refund or re-pay sends the negated partial amount from refundrowamts
            // for this row id, and zero when the row is absent. Example: {row 5 -> 20} gives -20
            // for row 5 and 0 for any other row.
            if (StringUtils.isNotEmpty(operate) && (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate))) {
                BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
                disposeRowInfo.put("refundamt", (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal.negate());
            } else if (StringUtils.isNotEmpty(operate) && (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate))) {
                // The validate variants send the partial amount as given, and zero when the row
                // has no entry.
                BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
                disposeRowInfo.put("refundamt", (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal);
            } else {
                // Any other operation falls back to the refund amount stored on the entry row
                // itself.
                disposeRowInfo.put("refundamt", row.getBigDecimal("e_refundamt"));
            }
            disposeRowInfo.put("refunddes", row.getString("e_refunddes"));
            disposeRowInfo.put("targetentity", "cas_paybill");
            disposeRowInfo.put("targetpk", paymentBill.getPkValue());
            disposeRowInfo.put("targetentrypk", row.getPkValue());
            disposeRowInfo.put("operate", operate);
            disposeRowInfo.put("reason", paymentBill.getString("reason"));
            // When CasHelper reports paymentidentify as empty, the empty value itself is sent;
            // otherwise only its id is sent.
            disposeRowInfo.put("paymentidentify", CasHelper.isEmpty(paymentBill.getDynamicObject("paymentidentify")) ? paymentBill.getDynamicObject("paymentidentify")
                    : paymentBill.getDynamicObject("paymentidentify").getLong("id"));
            // The same set of source receipt bill ids is attached to every row of the bill, and it
            // is empty unless the re-pay or refund lookup ran.
            disposeRowInfo.put("renote_recbill", renoteRecBill);
            if (null != customParams) {
                Object isfullrefund = customParams.get("isfullrefund");
                if (isfullrefund != null) {
                    disposeRowInfo.put("isfullrefund", isfullrefund);
                }
            }
            // 付款单头相关信息
            disposeRowInfo.put("targetbillno", paymentBill.getString("billno"));
            disposeRowInfo.put("bizdate", paymentBill.getDate("bizdate"));
            disposeRowInfo.put("paydate", paymentBill.getDate("paydate"));
            // Base-data references are sent as primary keys, and 0L stands for an empty reference
            // so that the receiver never sees null for these keys.
            disposeRowInfo.put("org", null == paymentBill.getDynamicObject("org") ? 0L : paymentBill.getDynamicObject("org").getPkValue());
            disposeRowInfo.put("openorg", null == paymentBill.getDynamicObject("openorg") ? 0L : paymentBill.getDynamicObject("openorg").getPkValue());
            disposeRowInfo.put("payeracctbank", null == paymentBill.getDynamicObject("payeracctbank") ? 0L : paymentBill.getDynamicObject("payeracctbank").getPkValue());
            // The bank account number is added only when a payer account is set, so the key is
            // absent rather than null otherwise.
            if (null != paymentBill.getDynamicObject("payeracctbank")) {
                disposeRowInfo.put("payeracctbankno", paymentBill.getDynamicObject("payeracctbank").getString("bankaccountnumber"));
            }
            disposeRowInfo.put("payerbank", null == paymentBill.getDynamicObject("payerbank") ? 0L : paymentBill.getDynamicObject("payerbank").getPkValue());
            disposeRowInfo.put("exchangerate", paymentBill.getBigDecimal("exchangerate"));
            disposeRowInfo.put("entrustorg", null == paymentBill.getDynamicObject("entrustorg") ? 0L : paymentBill.getDynamicObject("entrustorg").getPkValue());
            disposeRowInfo.put("settletype", null == paymentBill.getDynamicObject("settletype") ? 0L : paymentBill.getDynamicObject("settletype").getPkValue());
            disposeRowInfo.put("agreedrate", paymentBill.getBigDecimal("agreedrate"));
            disposeRowInfo.put("dpcurrency", null == paymentBill.getDynamicObject("dpcurrency") ? 0L : paymentBill.getDynamicObject("dpcurrency").getPkValue());
            disposeRowInfo.put("dpexchangerate", paymentBill.getBigDecimal("dpexchangerate"));
            disposeRowInfo.put("isdiffcur", paymentBill.getBoolean("isdiffcur"));
            disposeRowInfo.put("dpamt", paymentBill.getBigDecimal("dpamt"));
            disposeRowInfo.put("dplocalamt", paymentBill.getBigDecimal("dplocalamt"));
            disposeRowInfo.put("lossamt", paymentBill.getBigDecimal("lossamt"));
            disposeRowInfo.put("fee", paymentBill.getBigDecimal("fee"));
            disposeRowInfo.put("feecurrency", null == paymentBill.getDynamicObject("feecurrency") ? 0L : paymentBill.getDynamicObject("feecurrency").getPkValue());
            disposeRowInfo.put("iscommitbe", paymentBill.getBoolean("iscommitbe"));
            disposeRowInfo.put("bankreturnmsg", paymentBill.getString("bankreturnmsg"));

            // 票据号拼接为结算号
            DynamicObjectCollection draftBillColl = paymentBill.getDynamicObjectCollection("draftbill");
            if (!CollectionUtils.isEmpty(draftBillColl)) {
                // Draft bill numbers are joined with commas into the settlement number, and draft
                // rows without base data are skipped. Example: drafts D1 and D2 give "D1,D2".
                List<String> numberList = draftBillColl.stream().filter(draftRow -> draftRow.getDynamicObject("fbasedataid") != null)
                            .map(draftRow -> draftRow.getDynamicObject("fbasedataid"))
                            .map(basedata -> basedata.getString("draftbillno")).collect(Collectors.toList());
                String settleNumber = String.join(",", numberList);
                logger.info("=======1.单笔付款单的反写务处理，添加反写结算号:{}", settleNumber);
                disposeRowInfo.put("settletnumber", settleNumber);
            }
            // 信用结算方式时补充单据信息
            if (PayBillHepler.isCreditSettlement(paymentBill.getDynamicObject("settletype"))) {
                // Under credit settlement, the bill's own settletnumber overwrites the
                // draft-number string built above, and billno, actpayamt and description are
                // added.
                disposeRowInfo.put("billno", paymentBill.getString("billno"));
                disposeRowInfo.put("actpayamt", paymentBill.getBigDecimal("actpayamt"));
                logger.info("=======2.单笔付款单的反写务处理，添加反写结算号:{}", paymentBill.getString("settletnumber"));
                disposeRowInfo.put("settletnumber", paymentBill.getString("settletnumber"));
                disposeRowInfo.put("description", paymentBill.getString("description"));
            }
            // 定制支付计划相关参数
            if (payScheParams.size() > 0) {
                // The payment-schedule values are sent under camel-case keys here; the batch
                // builder writes the same values under all-lowercase keys.
                disposeRowInfo.put("isPayScheBack", payScheParams.get("isPayScheBack"));
                disposeRowInfo.put("payScheRelease", payScheParams.get("payScheRelease"));
                disposeRowInfo.put("payScheOPType", payScheParams.get("payScheOPType"));
            }
            logger.info("=======单笔付款单的反写务处理，反写参数信息: targetbillno:{}, settletnumber:{}",
                    disposeRowInfo.get("targetbillno"), disposeRowInfo.get("settletnumber"));
            // 保存扩展的字段信息
            Map<String, Object> extendInfo = extendInfos.get(row.getLong("id"));
            // Extension fields are merged after every standard key, so an extension field with the
            // same name replaces the standard value.
            if (extendInfo != null && extendInfo.size() > 0) {
                disposeRowInfo.putAll(extendInfo);
            }
            disposeData.add(disposeRowInfo);
            logger.info("------反写参数：isSuccess：" + isSuccess + ",sourceentity:" + srcBillType + ",金额：" + amount + "源单ID:"
                    + disposeRowInfo.get("sourcepk"));
            logger.info("------反写参数：map：" + SerializationUtils.toJsonString(disposeRowInfo));
        }
        // Wraps the row list as the single element of the argument array, matching the shape
        // returned by the batch paths.
        return new Object[] { disposeData };
    }

    /**
     * Handles a task that carries many bill keys: it loads them all in one query and builds rows
     * for each bill under the task's shared operation and custom parameters.
     */
    private Object[] batchBillProcess(WriteBackTask task) {
        // 1.批量加载单据
        Long[] billPks = task.getBillPks();
        WriteBackOperateEnum wbopEnum = task.getOperation();
        // 反写参数
        Map<String, Object> customParams = task.getCustomParams();
        // Keys that match no bill are dropped silently, and the bills are processed in the order
        // the load returns them.
        DynamicObject[] paybills =
                BusinessDataServiceHelper.load("cas_paybill", BILL_FIELDS, new QFilter[] { new QFilter("id", "in", billPks) });
        // 2.封装数据
        // 2.1 通过下游重付单查询源单收款单
        Map<Long, Set<Long>> renotRecIdMap = getRenoteRecBills(paybills, wbopEnum);

        List<Map<String, Object>> list = new ArrayList<>();
        // The rows of each bill are appended in turn, so the result is flat across bills.
        for (int i = 0; i < paybills.length; i++) {
            DynamicObject paybill = paybills[i];
            // 获取单据的扩展信息
            long pkId = paybill.getLong("id");
            // The configured extension consumer is created and asked again for every bill.
            Map<Long, Map<String, Object>> extendInfo = loadExtendInfo(pkId);
            list.addAll(genDisposeData(paybill, wbopEnum, customParams, renotRecIdMap, extendInfo));
        }

        return new Object[] { list };
    }

    /**
     * Builds one map per entry row for a bill that is already loaded, using a source-receipt map
     * shared across the batch. It follows the same per-row rules as singleBillProcess, so a change
     * to one usually needs matching in the other.
     */
    private List<Map<String, Object>> genDisposeData(DynamicObject paybill, WriteBackOperateEnum wbopEnm, Map<String, Object> customParams,
                                                     Map<Long, Set<Long>> renotRecIdMap, Map<Long, Map<String, Object>> extendInfo) {
        List<Map<String, Object>> disposeData = new ArrayList<>();
        long pkId = paybill.getLong("id");
        String billStatus = paybill.getString("billStatus");
        String srcBillType = paybill.getString("sourcebilltype");
        Long sourceBillId = paybill.getLong("sourcebillid");
        Long currenyId = paybill.getLong("currency.id");
        String reason = paybill.getString("reason");
        DynamicObjectCollection entry = paybill.getDynamicObjectCollection("entry");
        // Null when this bill is absent from the shared map, such as a non-re-pay bill in a batch
        // with re-pay bills; renote_recbill is then null, not an empty set.
        Set<Long> recIds = renotRecIdMap.get(pkId);
        // Uses the same success rule as isSuccess: the operation decides for the pay-validate
        // pair, and the bill status decides for every other operation.
        boolean isSuccess = (WriteBackOperateEnum.PAYVALIDATE == wbopEnm || WriteBackOperateEnum.CANCELPAYVALIDATE == wbopEnm)
                ? WriteBackOperateEnum.PAYVALIDATE == wbopEnm : BillStatusEnum.PAY.getValue().equals(billStatus);
        String operation = wbopEnm.getValue();
        //部分退款金额
        Map<Long, BigDecimal> refundAMTMap = new HashMap<>();
        // 定制支付计划相关参数
        Map<String, Object> payScheParams = new HashMap<>(4);

        // Reads the partial refund amounts and the payment-schedule values from the shared custom
        // parameters, in the same way as the single-bill path.
        if (null != customParams) {
            Object refundrowamts = customParams.get("refundrowamts");
            if (refundrowamts instanceof Map) {
                refundAMTMap.putAll((Map)refundrowamts);
            }
            // 定制支付计划
            Object isPayScheBack = customParams.get("isPayScheBack");
            if (isPayScheBack != null) {
                payScheParams.put("isPayScheBack", customParams.get("isPayScheBack"));
                payScheParams.put("payScheOPType", customParams.get("payScheOPType"));
                payScheParams.put("payScheRelease", customParams.get("payScheRelease"));
            }
        }

        for (DynamicObject row : entry) {
            Map<String, Object> disposeRowInfo = new HashMap<>(50);
            disposeRowInfo.put("issuccess", isSuccess);
            disposeRowInfo.put("sourceentity", srcBillType);
            disposeRowInfo.put("sourcebillid", sourceBillId);
            disposeRowInfo.put("sourcepk", row.getLong("e_sourcebillid"));
            disposeRowInfo.put("sourceentrypk", row.getLong("e_sourcebillentryid"));
            disposeRowInfo.put("sourceentryno", row.getLong("e_corebillentryseq"));
            disposeRowInfo.put("currencypk", currenyId);
            // The same negation rule as the single-bill path, including the literal-endsWith test
            // on the operation string.
            BigDecimal amount = row.getBigDecimal("e_actamt");
            logger.info("------反写参数：amount：" + amount);
            if (("cancelPay".endsWith(operation) || "refund".endsWith(operation) || "renote".endsWith(operation)) && ("pm_purorderbill".equals(srcBillType) || "ap_payapply".equals(srcBillType))) {
                amount = amount.negate();
            }
            // 付款申请单，红蓝冲，取红冲申请金额的负数
            if (StringUtils.isNotEmpty(operation) && ((WriteBackOperateEnum.REFUND.getValue().equals(operation) || (WriteBackOperateEnum.RENOTE.getValue().equals(operation)))) && "ap_payapply".equals(srcBillType)) {
                // For ap_payapply under REFUND or RENOTE, the negated entry refund amount is sent
                // in place of the actual-pay amount.
                disposeRowInfo.put("amount", row.getBigDecimal("e_refundamt").negate());
            } else {
                disposeRowInfo.put("amount", amount);
            }
            disposeRowInfo.put("localamt", row.getBigDecimal("e_localamt"));
            disposeRowInfo.put("payableamt", row.getBigDecimal("e_payableamt"));
            disposeRowInfo.put("payablelocamt", row.getBigDecimal("e_payablelocamt"));
            // The lookup is done before the branch but is used only by the cancel and validate
            // refund cases below.
            BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
            if (StringUtils.isNotEmpty(operation) && (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operation) || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operation))) {
                disposeRowInfo.put("refundamt", (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal.negate());
            } else if (StringUtils.isNotEmpty(operation) && (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operation) || WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operation))) {
                disposeRowInfo.put("refundamt", (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal);
            } else {
                disposeRowInfo.put("refundamt", row.getBigDecimal("e_refundamt"));
            }
            disposeRowInfo.put("refunddes", row.getString("e_refunddes"));
            disposeRowInfo.put("targetentity", "cas_paybill");
            disposeRowInfo.put("targetpk", pkId);
            disposeRowInfo.put("targetentrypk", row.getPkValue());
            disposeRowInfo.put("operate", operation);
            disposeRowInfo.put("reason", reason);
            // Sends the empty value unchanged when CasHelper reports paymentidentify as empty, and
            // otherwise sends its id.
            disposeRowInfo.put("paymentidentify",CasHelper.isEmpty(paybill.getDynamicObject("paymentidentify"))
                    ? paybill.getDynamicObject("paymentidentify") : paybill.getDynamicObject("paymentidentify").getLong("id"));
            disposeRowInfo.put("renote_recbill", recIds);
            if (null != customParams) {
                Object isfullrefund = customParams.get("isfullrefund");
                if (isfullrefund != null) {
                    disposeRowInfo.put("isfullrefund", isfullrefund);
                }
            }
            // 付款单头相关信息
            disposeRowInfo.put("targetbillno", paybill.getString("billno"));
            disposeRowInfo.put("bizdate", paybill.getDate("bizdate"));
            disposeRowInfo.put("paydate", paybill.getDate("paydate"));
            // Empty base-data references become 0L, the same convention as the single-bill
            // builder.
            disposeRowInfo.put("org", null == paybill.getDynamicObject("org") ? 0L : paybill.getDynamicObject("org").getPkValue());
            disposeRowInfo.put("openorg", null == paybill.getDynamicObject("openorg") ? 0L : paybill.getDynamicObject("openorg").getPkValue());
            disposeRowInfo.put("payeracctbank", null == paybill.getDynamicObject("payeracctbank") ? 0L : paybill.getDynamicObject("payeracctbank").getPkValue());
            if (null != paybill.getDynamicObject("payeracctbank")) {
                disposeRowInfo.put("payeracctbankno", paybill.getDynamicObject("payeracctbank").getString("bankaccountnumber"));
            }
            disposeRowInfo.put("payerbank", null == paybill.getDynamicObject("payerbank") ? 0L : paybill.getDynamicObject("payerbank").getPkValue());
            disposeRowInfo.put("exchangerate", paybill.getBigDecimal("exchangerate"));
            disposeRowInfo.put("entrustorg", null == paybill.getDynamicObject("entrustorg") ? 0L : paybill.getDynamicObject("entrustorg").getPkValue());
            disposeRowInfo.put("settletype", null == paybill.getDynamicObject("settletype") ? 0L : paybill.getDynamicObject("settletype").getPkValue());
            disposeRowInfo.put("agreedrate", paybill.getBigDecimal("agreedrate"));
            disposeRowInfo.put("dpcurrency", null == paybill.getDynamicObject("dpcurrency") ? 0L : paybill.getDynamicObject("dpcurrency").getPkValue());
            disposeRowInfo.put("dpexchangerate", paybill.getBigDecimal("dpexchangerate"));
            disposeRowInfo.put("isdiffcur", paybill.getBoolean("isdiffcur"));
            disposeRowInfo.put("dpamt", paybill.getBigDecimal("dpamt"));
            disposeRowInfo.put("dplocalamt", paybill.getBigDecimal("dplocalamt"));
            disposeRowInfo.put("lossamt", paybill.getBigDecimal("lossamt"));
            disposeRowInfo.put("fee", paybill.getBigDecimal("fee"));
            disposeRowInfo.put("feecurrency", null == paybill.getDynamicObject("feecurrency") ? 0L : paybill.getDynamicObject("feecurrency").getPkValue());
            disposeRowInfo.put("iscommitbe", paybill.getBoolean("iscommitbe"));
            disposeRowInfo.put("bankreturnmsg", paybill.getString("bankreturnmsg"));

            DynamicObjectCollection draftBillColl = paybill.getDynamicObjectCollection("draftbill");
            // Joins the non-null draft bill numbers with commas, so an empty draft list leaves
            // settletnumber unset unless the credit branch below sets it.
            if (!CollectionUtils.isEmpty(draftBillColl)) {
                String settleNumber = draftBillColl.stream().filter(draftRow -> draftRow.getDynamicObject("fbasedataid") != null)
                            .map(draftRow -> draftRow.getDynamicObject("fbasedataid"))
                            .map(basedata -> basedata.getString("draftbillno")).collect(Collectors.joining(","));
                logger.info("=======1.批量付款单的反写的业务处理，添加反写结算号:{}", settleNumber);
                disposeRowInfo.put("settletnumber", settleNumber);
            }
            // Under credit settlement, settletnumber is replaced with the bill's own value,
            // overriding the joined draft numbers.
            if (PayBillHepler.isCreditSettlement(paybill.getDynamicObject("settletype"))) {
                disposeRowInfo.put("billno", paybill.getString("billno"));
                disposeRowInfo.put("actpayamt", paybill.getBigDecimal("actpayamt"));
                logger.info("=======2.批量付款单的反写的业务处理，添加反写结算号:{}",paybill.getString("settletnumber"));
                disposeRowInfo.put("settletnumber", paybill.getString("settletnumber"));
                disposeRowInfo.put("description", paybill.getString("description"));
            }
            // 定制支付计划相关参数
            if (payScheParams.size() > 0) {
                // The payment-schedule values go under lowercase keys in this path.
                disposeRowInfo.put("ispayscheback", payScheParams.get("isPayScheBack"));
                disposeRowInfo.put("payscheoptype", payScheParams.get("payScheOPType"));
                disposeRowInfo.put("payscherelease", payScheParams.get("payScheRelease"));
            }

            // 保存扩展的字段信息
            Map<String, Object> infoMap = extendInfo.get(row.getLong("id"));
            // Extension fields are merged last and take precedence over standard keys of the same
            // name.
            if (infoMap != null && infoMap.size() > 0) {
                disposeRowInfo.putAll(infoMap);
            }

            logger.info("=======批量付款单的反写的业务处理，反写参数信息: targetbillno:{}, settletnumber:{}",
                        disposeRowInfo.get("targetbillno"), disposeRowInfo.get("settletnumber"));
            logger.info("=======批量付款单的反写的业务处理，反写参数对象信息："+SerializationUtils.toJsonString(disposeRowInfo));
            disposeData.add(disposeRowInfo);
        }

        // Returns an empty list for a bill without entry rows.
        return disposeData;
    }

    /**
     * 获取付款单对应的源单收款单
     *
     * @param paybills  付款单
     * @param wbopEnum 操作
     */
    private Map<Long, Set<Long>> getRenoteRecBills(DynamicObject[] paybills, WriteBackOperateEnum wbopEnum) {
        // 2.1 通过下游重付单查询源单收款单
        Long[] ids = Arrays.stream(paybills).parallel().map(d -> d.getLong("id")).toArray(Long[]::new);
        // Only bills whose status is RENOTE are collected here, and the parallel stream still
        // keeps the array order.
        Long[] renoteIds = Arrays.stream(paybills).parallel()
                .filter(d -> BillStatusEnum.RENOTE.getValue().equals(d.getString("billstatus")))
                .map(d -> d.getLong("id")).toArray(Long[]::new);
        // The result maps pay bill id to its source receipt bill ids and is read per bill in
        // genDisposeData.
        Map<Long, Set<Long>> result = new HashMap<>();
        // 不存在重付单时，退款操作取全部付款单的源收款单
        if (EmptyUtil.isEmpty(renoteIds)) {
            // With no re-pay bills, a REFUND operation looks up source receipt bills for all the
            // bills, while any other operation gets an empty map.
            if (WriteBackOperateEnum.REFUND.getValue().equals(wbopEnum.getValue())) {
                result =
                        CasBotpHelper.batchGetSrcBillByDestBill(ids, "cas_paybill", "cas_recbill");
            }
        } else {
            // Once any re-pay bill is present, only re-pay bills are looked up, even for a REFUND
            // operation, so the other bills get no entry.
            result =
                    CasBotpHelper.batchGetSrcBillByDestBill(renoteIds, "cas_paybill", "cas_recbill");
        }
        return result;
    }
}
