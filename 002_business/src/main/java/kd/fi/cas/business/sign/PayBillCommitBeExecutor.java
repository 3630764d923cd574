/*
 * Commits pay bills or agent pay bills to bank-enterprise payment in stages, driven by the
 * ISignExecutor callbacks. prepareSignData marks the bills as being paid under a guarded status
 * update and asks the remote ebService to generate one bank bill per pay bill. It reverts the
 * bills the service reports as ROLLBACK and returns the ids of the bank bills that were created.
 * doSignOperation runs submit or audit on those bank bills. doSignOperateSuccess then links each
 * signed bank bill back to its pay bill and sends the selected ones to the remote pay service.
 * payBillToBankBillMap and errorMessage carry state between these stages.
 */
package kd.fi.cas.business.sign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ebservice.PayInfoFactory;
import kd.fi.cas.business.ebservice.api.EBServiceFacadeFactory;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.GeneratePayBillResult;
import kd.fi.cas.business.ebservice.bean.PayInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.ebservice.log.PayLogger;
import kd.fi.cas.business.ebservice.log.builder.PayTraceLogPayBillBuilder;
import kd.fi.cas.business.ebservice.log.enums.PayLogLevelEnum;
import kd.fi.cas.business.ebservice.log.enums.PayTraceLogStepEmum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.sign.ISignExecutor;

import org.apache.commons.lang3.tuple.Pair;

public class PayBillCommitBeExecutor implements ISignExecutor {

    private static Log logger = LogFactory.getLog(kd.fi.cas.business.sign.PayBillCommitBeExecutor.class);

    private static PayLogger traceLogger = PayLogger.create(kd.fi.cas.business.sign.PayBillCommitBeExecutor.class);

    /**
     * Pay bills handled by this executor. Rows are matched against them by primary key, and every
     * trace log entry is written for the whole batch.
     */
    private List<DynamicObject> payBillList;
    private String payEntityName;

    /**
     * Pay bill ids, not bank bill ids, chosen for sending to bank-enterprise. doSignOperateSuccess
     * maps them to bank ids through payBillToBankBillMap.
     */
    private List<Object> needCommitBeIdList;

    /**
     * When true, the sign step runs submit on the bank bills; otherwise it runs audit.
     */
    private boolean isBankBillAudit;

    /**
     * Collects failure text across all stages, one message per line. getErrorMessage returns null
     * while it is empty.
     */
    private StringBuilder errorMessage = new StringBuilder();

    /**
     * Maps pay bill id to the id of its generated bank bill. It is filled by prepareSignData, or
     * rebuilt from the bank bills in doSignOperation if still null.
     */
    private Map<Long, Long> payBillToBankBillMap;

    public PayBillCommitBeExecutor(List<DynamicObject> payBillIdList, String payEntityName, List<Object> needCommitBeIdList, boolean isBankBillAudit) {
        this.payBillList = payBillIdList;
        this.payEntityName = payEntityName;
        this.needCommitBeIdList = needCommitBeIdList;
        this.isBankBillAudit = isBankBillAudit;

        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.CREATE.getValue(), "创建签名执行器", String.format("payEntityName:%s, needCommitBeIdList:%s, isBankBillAudit:%s",
                payEntityName, JSON.toJSONString(needCommitBeIdList), String.valueOf(isBankBillAudit)), null).build()
        );
    }

    @Override
    public List<Object> prepareSignData() {
        // Reset on each call so that ids from an earlier run are not returned again.
        payBillToBankBillMap = new HashMap<>();
        // Status changes are committed in their own transaction before the remote call. If the
        // guarded update fails, it throws and no bank bills are generated.
        beforeGeneratePayBill();

        List<GeneratePayBillResult> generateBankBillList = generateBankBill(payBillList);

        List<Pair<Object, String>> rollbackPayBill = new ArrayList<>();

        for (GeneratePayBillResult result: generateBankBillList) {

            // A ROLLBACK result only queues the bill; all queued bills are reverted together after
            // the loop.
            if (EBResultStatusCode.ROLLBACK == result.getStatusCode()) {
                rollbackPayBill.add(Pair.of(result.getPayBillId(), result.getErrMsg()));

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据失败, 执行回滚", JSON.toJSONString(rollbackPayBill),
                        new Exception(EBResultStatusCode.ROLLBACK.name())).build()
                );
                continue;
            }

            // An ERROR result only adds its message. The bill is neither mapped nor reverted here,
            // so it yields no bank id.
            if (EBResultStatusCode.ERROR == result.getStatusCode()) {
                errorMessage.append(result.getErrMsg());

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据失败, 执行回滚", JSON.toJSONString(rollbackPayBill),
                        new Exception(EBResultStatusCode.ERROR.name())).build()
                );
                continue;
            }

            payBillToBankBillMap.put(result.getPayBillId(), result.getBankBillId());
        }

        // Example: for three results of SUCCESS, ROLLBACK and ERROR, only the ROLLBACK bill is
        // reverted, and the map holds one entry.
        if (rollbackPayBill.size() > 0) {
            traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                    PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据失败, 执行回滚", JSON.toJSONString(rollbackPayBill),
                    null).build()
            );
            rollback(rollbackPayBill);
        }

        // Bank bill ids of the successful results only. These become the idList later passed to
        // doSignOperation.
        return new ArrayList<>(payBillToBankBillMap.values());
    }

    /**
     * Puts each bill into BEING status with commit time and current cashier, using the field set
     * of its entity type. Any other entity type throws before the database is touched.
     */
    private void beforeGeneratePayBill() {
        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据前, 修改付款单据状态", null,null).build()
        );

        for (DynamicObject payBill: payBillList) {
            if ("cas_paybill".equals(payEntityName)) {
                payBill.set("iscommitbe", true);
                payBill.set("billstatus", BillStatusEnum.BEING.getValue());
                payBill.set("bankpaystatus", BeBillStatusEnum.OP.getValue());
                payBill.set("commitbetime", new Date());
                payBill.set("cashier", CasHelper.getCurrentUser());
            } else if ("cas_agentpaybill".equals(payEntityName)) {
                payBill.set("iscommitbe", true);
                payBill.set("commitbetime", new Date());
                payBill.set("bankagentpaystatus", BeBillStatusEnum.OP.getValue());
                payBill.set("billstatus", BillStatusEnum.BEING.getValue());
                payBill.set("cashier", CasHelper.getCurrentUser());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持单据:%s",
                        "PayBillCommitBeExecutor_0", "fi-cas-business"), payEntityName));
            }
        }
        // requiresNew gives this update its own transaction, apart from any transaction of the
        // caller.
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                // Takes the table from the first bill, so payBillList must be non-empty and all of
                // one type.
                String tableName = payBillList.get(0).getDynamicObjectType().getAlias();
                List<Long> needCommitIdList = payBillList.stream().map(o -> (Long) o.getPkValue())
                        .collect(Collectors.toList());
                // Only rows still in AUDIT status move to BEING. The status condition makes this
                // update an optimistic check against changes by other users.
                String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(needCommitIdList) + ") and fbillstatus = ?";
                List<Object[]> params = Collections.singletonList(new Object[]{
                        BillStatusEnum.BEING.getValue(), BillStatusEnum.AUDIT.getValue()
                });
                int[] result = DB.executeBatch(DBRouteConst.cas, sql, params);
                // result[0] is the row count of the single parameter set. Example: five ids with
                // only four still in AUDIT give 4, not 5, so the bill status has changed elsewhere
                // and the whole step fails.
                if (result.length < 1 || result[0] != needCommitIdList.size()) {
                    throw new KDBizException(ResManager.loadKDString("单据状态已更新，请刷新最新状态再进行后续操作", "GenerateBankPayBillService_0", "tmc-bei-business"));
                }
                // Saves the other fields set above in the same transaction as the guarded update.
                SaveServiceHelper.save(payBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error(e);

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据前, 修改付款单据状态异常", null, e).build()
                );

                // Rolls back both the update and the save, then rethrows so the caller stops
                // before generating bank bills.
                ignored.markRollback();
                throw e;
            }
        }
    }

    /**
     * 回滚付款单据状态, 并记录错误信息
     */
    private void rollback(List<Pair<Object, String>> rollbackPayBill) {
        // Puts each listed bill back into AUDIT and clears its commit fields. Each reverted bill
        // also gets an entry in errorMessage.
        List<DynamicObject> rollbackPayBillList = new ArrayList<>(rollbackPayBill.size());
        for (Pair<Object, String> result: rollbackPayBill) {
            // Finds the bill by primary key. Ids not present in payBillList are skipped.
            DynamicObject payBill = payBillList.stream()
                    .filter(o -> o.getPkValue().equals(result.getLeft()))
                    .findFirst()
                    .orElse(null);
            if (payBill == null) {
                continue;
            }
            if ("cas_paybill".equals(payEntityName)) {
                payBill.set("bankpayingid", null);
                // For the paybill type, bankpayingid is cleared as well, removing any link to a
                // bank bill.
                payBill.set("iscommitbe", "0");
                payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                payBill.set("bankpaystatus", null);
                payBill.set("commitbetime", null);
                payBill.set("cashier", null);
            } else if ("cas_agentpaybill".equals(payEntityName)) {
                payBill.set("iscommitbe", "0");
                payBill.set("commitbetime", null);
                payBill.set("bankagentpaystatus", null);
                payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                payBill.set("cashier", null);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持单据:%s",
                        "PayBillCommitBeExecutor_0", "fi-cas-business"), payEntityName));
            }
            // The message is keyed by the bill's "id" field, so addErrMsg can prefix it with that
            // bill's number.
            addErrMsg(payBill.getLong("id"), result.getRight());
            rollbackPayBillList.add(payBill);
        }

        // Saves in a separate transaction, and only if at least one listed id matched a loaded
        // bill.
        if (rollbackPayBillList.size() > 0) {
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    logger.error(e);
                    ignored.markRollback();
                    throw e;
                }
            }
        }
    }

    @Override
    public OperationResult doSignOperation(List<Object> idList, OperateOption option) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The map is null when prepareSignData was not run on this instance. It is then
                // rebuilt by loading the bank bills in idList and reading each bill's sourcebillid
                // as the pay bill id.
                if (payBillToBankBillMap == null) {
                    DynamicObject[] tmp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(getBankEntityName()));
                     payBillToBankBillMap = new HashMap<>(tmp.length);
                     for (DynamicObject d: tmp) {
                         payBillToBankBillMap.put(d.getLong("sourcebillid"), (Long) d.getPkValue());
                     }
                }

                String bankEntityNumber = getBankEntityName();
                // Picks submit when isBankBillAudit is true and audit otherwise.
                String signOperate = this.isBankBillAudit ? "submit" : "audit";

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.SIGN.getValue(), "执行银行单据签名操作:" + signOperate, JSON.toJSONString(idList),
                        null).build()
                );

                // The option variable ishasright is set to "true" before the bank bill operation
                // runs.
                option.setVariableValue("ishasright", "true");
                // The OperationResult is returned to the caller unchanged. This method does not
                // inspect it.
                OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow(
                        signOperate, bankEntityNumber, idList.toArray(), option);

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.SIGN.getValue(), "执行签名操作成功", String.format("idList: %s, operate: %s",
                        JSON.toJSONString(idList), DataEntitySerializer.serializerToString(signOperate)), null).build()
                );
                return operationResult;
            } catch (Exception e) {
                // Any exception marks the transaction for rollback and is rethrown after an error
                // trace entry is written.
                txHandle.markRollback();

                traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.SIGN.getValue(), "", null, null).build()
                );
                throw e;
            }
        }
    }

    @Override
    public void doSignOperateFailed(Exception e) {
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {
        // Only the paybill type writes the bank bill id back into the bill's bankpayingid. Agent
        // pay bills skip straight to the bank-enterprise commit.
        if ("cas_paybill".equals(payEntityName)) {

            List<DynamicObject> successPayBillList = new ArrayList<>();
            // For each mapping, finds the pay bill whose bank bill id appears in successIdList.
            // Example: with map {10→100, 11→101} and success [100], only pay bill 10 is collected.
            for (Map.Entry<Long, Long> entry: payBillToBankBillMap.entrySet()) {
                Long payBillId = null;
                for (Object bankId: successIdList) {
                    if (entry.getValue().equals(bankId)) {
                        payBillId = entry.getKey();
                    }
                }

                for (DynamicObject payBill: payBillList) {
                    if (payBill.getPkValue().equals(payBillId)) {
                        successPayBillList.add(payBill);
                    }
                }
            }

            for (DynamicObject payBill: successPayBillList) {
                Long payBillId = (Long) payBill.getPkValue();
                // Stores the bank bill id on the pay bill, which links the two records.
                payBill.set("bankpayingid", payBillToBankBillMap.get(payBillId));
            }

            // 更新到付款单据后, 然后进行提交银企
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // The link is saved in its own transaction before commitBe runs.
                    SaveServiceHelper.save(successPayBillList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    logger.error(e);
                    txHandle.markRollback();
                    throw e;
                }
            }

        }

        // Turns the chosen pay bill ids into bank bill ids and keeps only those that were signed
        // successfully. Example: needCommitBeIdList [10, 11], map {10→100, 11→101}, success [100]
        // gives commitBe([100]).
        Object[] needCommitBeBankIdArr =  needCommitBeIdList.stream().map(payBillToBankBillMap::get)
                .filter(successIdList::contains)
                .toArray();

        if (needCommitBeBankIdArr.length > 0) {
            commitBe(Arrays.asList(needCommitBeBankIdArr));
        }
    }

    @Override
    public String getId() {
        return isBankBillAudit ? "audit" : "submit";
    }

    private void commitBe(List<Object> commitBeList) {
        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), "提交银企付款开始", JSON.toJSONString(commitBeList), null).build()
        );
        // Sends the bank entity name and the JSON list of bank bill ids to the remote pay service.
        // The JSON reply is parsed into a list of SyncStatusInfo.
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "bei", "ebService", "pay",
                new Object[]{getBankEntityName(), SerializationUtils.toJsonString(commitBeList)});

        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), "提交银企付款返回结果", result, null).build()
        );
        List<SyncStatusInfo> syncStatusInfo =
                JSON.parseObject(result, new TypeReference<List<SyncStatusInfo>>() {});

        List<SyncStatusInfo> successInfoList = syncStatusInfo.stream()
                .filter( o -> EBResultStatusCode.SUCCESS == o.getStatusCode())
                .collect(Collectors.toList());

        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), "提交银企后, 根据结果同步付款单状态", JSON.toJSONString(successInfoList), null).build()
        );

        // Status is synced only for SUCCESS entries. A sync result of ROLLBACK or ERROR adds a
        // message but causes no revert here.
        for (SyncStatusInfo s: successInfoList) {
            SyncStatusResult r = EBServiceFacadeFactory.getBankService().syncPayBillStatus(payEntityName, s);

            traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                    PayTraceLogStepEmum.PAY.getValue(), "提交银企后, 根据结果同步付款单状态返回结果", JSON.toJSONString(r), null).build()
            );
            if (EBResultStatusCode.ROLLBACK == r.getStatusCode()
            || EBResultStatusCode.ERROR == r.getStatusCode()) {
                addErrMsg(s.getPayBillId(), r.getErrMsg());
            }
        }

        List<Pair<Object, String>> needRollbackList = new ArrayList<>();
        // A second pass over the original reply: ROLLBACK entries are reverted through rollback,
        // and ERROR entries only add their message.
        for (SyncStatusInfo s: syncStatusInfo) {
            if (EBResultStatusCode.ROLLBACK == s.getStatusCode()) {
                needRollbackList.add(Pair.of(s.getPayBillId(), s.getErrMsg()));
            } else if (EBResultStatusCode.ERROR == s.getStatusCode()) {
                addErrMsg(s.getPayBillId(), s.getErrMsg());
            }
        }
        if (needRollbackList.size() > 0) {
            traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                    PayTraceLogStepEmum.PAY.getValue(), "同步付款单状态后, 执行回滚", JSON.toJSONString(needRollbackList), null).build()
            );
            rollback(needRollbackList);
        }
    }

    /**
     * Returns null rather than an empty string when no failure was recorded.
     */
    public String getErrorMessage() {
        return errorMessage.length() > 0 ? errorMessage.toString() : null;
    }

    /**
     * Adds a newline before every message except the first. When the id matches a loaded bill, the
     * message is prefixed with that bill's billno; otherwise the raw message is appended alone.
     */
    private void addErrMsg(Long payBillId, String msg) {
        if (errorMessage.length() > 0) {
            errorMessage.append('\n');
        }
        Optional<DynamicObject> payBillOption = payBillList.stream().filter(o -> o.getPkValue().equals(payBillId)).findFirst();

        if (payBillOption.isPresent()) {
            DynamicObject payBill = payBillOption.get();
            errorMessage.append(String.format(ResManager.loadKDString("单据%s提交银企失败: ",
                    "PayBillCommitBeExecutor_1", "fi-cas-business")
                    ,  payBill.getString("billno")));
        }
        errorMessage.append(msg);
    }

    /**
     * Builds PayInfo objects from the bills and sends them as JSON to the remote generatePayBill
     * service for the matching bank entity. The reply is parsed into GeneratePayBillResult
     * entries, which prepareSignData reads by status code.
     */
    private List<GeneratePayBillResult> generateBankBill(List<DynamicObject> payBillList) {
        List<PayInfo> payInfoList = PayInfoFactory.createPayInfo(payBillList);

        String payInfoListJson = SerializationUtils.toJsonString(payInfoList);

        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据开始", payInfoListJson, null).build()
        );
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "bei", "ebService", "generatePayBill", new Object[]{getBankEntityName(), payInfoListJson});

        List<GeneratePayBillResult> generateResult = JSON.parseObject(result, new TypeReference<List<GeneratePayBillResult>>() {});

        traceLogger.logBatch(new PayTraceLogPayBillBuilder(payBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.CREATE.getValue(), "生成银行单据结果返回", result, null).build()
        );
        return generateResult;
    }

    /**
     * Each supported pay entity maps to its own bank entity. Any other name throws, which also
     * stops generateBankBill, doSignOperation and commitBe.
     */
    private String getBankEntityName() {
        if ("cas_paybill".equals(payEntityName)) {
            return "bei_bankpaybill";
        } else if ("cas_agentpaybill".equals(payEntityName)) {
            return "bei_bankagentpay";
        }
        throw new KDBizException(String.format(ResManager.loadKDString("暂不支持单据:%s",
                "PayBillCommitBeExecutor_0", "fi-cas-business"), payEntityName));
    }
}
