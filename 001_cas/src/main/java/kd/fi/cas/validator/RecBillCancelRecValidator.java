/*
 * Validates the cancel-receipt operation on receipt bills (cas_recbill) and attaches error
 * messages per bill when a check fails. validate() first runs batch lookups for all selected
 * bills: distributed-transaction locks, settle records that have vouchers, a partial reload of
 * fields, the paid-status check, the journal cancel-books check and downstream BOTP bills. It then
 * checks each bill against those results, plus the per-bill settle and voucher checks. Voucher ids
 * gathered along the way are stored as JSON in the option variable keyed by PARA_VOUCHERIDS.
 * billReverseOpValidate runs last and throws KDBizException instead of adding a message, so the
 * whole operation stops there.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单取消收款操作的校验器
 */
public class RecBillCancelRecValidator extends AbstractValidator {

    /**
     * Option-variable key (the colon is part of the key) under which validate() publishes the JSON
     * list of voucher ids collected by validataVoucher.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    private static final Log logger = LogFactory.getLog(RecBillCancelRecValidator.class);
    /**
     * Supplied by the constructor; validate() calls its validateCancelBooks once for the whole
     * batch.
     */
    private JournalServiceAdapter journalServiceAdapter = null;

    public RecBillCancelRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    public void validate() {
        List<Long> recBillPks = new LinkedList<>();
        Map<String, String> param = this.getOption().getVariables();
        // 仍处于分布式事务中的单据不能操作
        List<String> ids = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        // Only ids reported as still locked are returned; a bill in this list gets an error but is
        // still collected in recBillPks for the later queries.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        for (ExtendedDataEntity data : this.dataEntities) {
            if (lockedIds.contains(data.getDataEntity().getString("id"))){
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
                addMessage(data, error, ErrorLevel.Error);
            }
            recBillPks.add((Long) data.getBillPkId());

            DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
            // A closed collecting bank account blocks cancellation; an empty account reference
            // skips this check.
            if (CasHelper.isNotEmpty(accountbank) && "closed".equals(accountbank.getString("acctstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("收款账户状态是已销户状态不允许操作取消收款", "RecBillCancelRecValidator_5", "fi-cas-opplugin"));
            }
        }
        // 收集结算记录已生成凭证的收款单id
        Set<Long> recPksWithSettleRecordsVouchered = new HashSet<>();
        // Only settle records flagged isvoucher = 1 are considered, so a bill found by either
        // query below already has vouchered settlement.
        QFilter otherFilter = new QFilter("isvoucher", "=", "1");
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ar_settlerecord",
                "cas_recbill", recBillPks.toArray(), otherFilter);
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ar_settlerecord",
                "cas_recbill", recBillPks.toArray(), otherFilter);
        // Union of bills acting as the main bill and as an auxiliary bill in such records;
        // duplicates collapse in the set.
        recPksWithSettleRecordsVouchered.addAll(mainBillIds);
        recPksWithSettleRecordsVouchered.addAll(asstBillIds);
        Set<Object> recIdSet = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // 加载部分字段
        DynamicObject[] infoDts = BusinessDataServiceHelper.load("cas_recbill",
                "isrefund,hotaccount,org,confirmlogo,sourcebilltype,sourcebillid", new QFilter[]{new QFilter("id", "in", recIdSet)});
        // Keyed by id so the per-bill loop can fetch isrefund and hotaccount without another
        // query.
        Map<Long, DynamicObject> infoMap = Arrays.stream(infoDts)
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // Maps each bill id to its in-memory entity; it is shared with the journal check and with
        // billReverseOpValidate for message text.
        Map<Long, DynamicObject> recIdMap = Arrays.stream(this.dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), o -> o.getDataEntity()));
        // Returns the ids that are in PAY status; the loop treats an id missing from this list as
        // not yet received.
        List<Object> rightStatusBatch = BillStatusHelper.isRightStatusBatch("cas_recbill", recIdSet,
            BillStatusEnum.PAY);
        SettleRecordQueryHelperForCas.getSettleRecords("ar_settlerecord", "id,mainbillid",
            "cas_recbill", recIdSet.toArray(new Object[0]), new QFilter("mainbillid", "in", recIdSet));
        SettleRecordQueryHelperForCas.getSettleRecords("ar_settlerecord", "id,entry.billid",
            "cas_recbill", recIdSet.toArray(new Object[0]), new QFilter("entry.billid", "in", recIdSet));
        Map<Long, Exception> errorResult = new HashMap<>();
        // Fills errorResult with one exception per failing bill id; these are reported only inside
        // the info block further down.
        journalServiceAdapter.validateCancelBooks(recIdMap, errorResult, new HashMap<>());
        ArrayList<Long> voucherList = new ArrayList<>();
        Long[] recBillIds = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet()).toArray(new Long[]{});
        // Downstream bills are fetched once for the whole batch and then filtered per source id in
        // the loop.
        List<BotpBackValue> botpValues = CasBotpHelper.getDestBillBySrcBill("cas_recbill", recBillIds);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            // 已收款的才可以取消收款
            if (!rightStatusBatch.contains(recBill.getPkValue())) {
                addErrorMessage(data, ResManager.loadKDString("只有已收款状态的单据允许取消收款！", "ReceivErrorCode_1", "fi-cas-business"));

            }
            // 被使用的单据不能取消收款
            Boolean isUsed = recBill.getBoolean("isused");
            if (isUsed) {
                addErrorMessage(data, ResManager.loadKDString("收款单已被使用，不能取消收款!", "ReceivErrorCode_1_1", "fi-cas-business"));
            }
            // Groups this bill's downstream links by target entity, so several BOTP rows to the
            // same entity merge into one id set.
            Map<String, Set<Long>> map = convert2Map(botpValues.stream().filter(v -> v.getSrcId().equals(recBill.getLong("id"))).collect(Collectors.toList()));
            if (map != null) {
                for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
                    String targetKey = entry.getKey();
                    Set<Long> targetPks = entry.getValue();
                    // Only cdm_receivablebill targets are checked, and only those created from cas
                    // that are not in status A block the cancel; break keeps it to one message per
                    // bill.
                    if ("cdm_receivablebill".equals(targetKey)) {
                        DynamicObject[] draftbills = BusinessDataServiceHelper.load(targetKey, "id", new QFilter[]{
                                new QFilter("id", "in", targetPks).and("source", "=", "cas").and("billstatus", "!=", "A")});
                        if (draftbills != null && draftbills.length > 0) {
                            addErrorMessage(data, ResManager.loadKDString("收款单据存在关联单据不能取消收款！", "ReceivErrorCode_1_2", "fi-cas-business"));
                            break;
                        }
                    }
                }
            }
            // 下拨单生成的收款单不允许取消收款
            if (!"true".equals(param.get("byfca"))
                && "fca_transdownbill".equals(recBill.getString("sourcebilltype"))) {
                addErrorMessage(data,
                    ResManager.loadKDString("下拨单生成的收款单不允许取消收款。",
                        "RecBillCancelRecImpl_0", "fi-cas-business"));
            }
            // 上划单生成的收款单不允许取消收款
            if (!"true".equals(param.get("byfca"))
                && "fca_transupbill".equals(recBill.getString("sourcebilltype"))) {
                addErrorMessage(data,
                    ResManager.loadKDString("上划单生成的收款单不允许取消收款。",
                        "RecBillCancelRecImpl_5", "fi-cas-business"));
            }
            // 校验收款单关联的票据状态是否符合要求
            DynamicObject org = recBill.getDynamicObject("org");
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            // The draft-status check runs only when the bill references at least one draft.
            if (draftbillColl.size() > 0) {
                // Collects the ids of the referenced drafts through each row's fbasedataid base
                // data.
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                QFilter tQFilter = new QFilter("id", "in", draftBillIds);
                QFilter casSource = new QFilter("source", "=", "cas");
                QFilter orCasSource = new QFilter("source", "!=", "cas");
                orCasSource.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                // 取系统参数
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // 允许关联的票据状态范围
                String noticeClaimAllowStatus = (String)SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
                List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                List<String> draftBillStatusList = new ArrayList<>();
                // Blank segments are dropped; for example, "A,,C" yields [A, C].
                for (String allowStatus : allowStatusList) {
                    if (!EmptyUtil.isEmpty(allowStatus)) {
                        draftBillStatusList.add(allowStatus);
                    }
                }
                orCasSource.and("draftbillstatus", "in", draftBillStatusList);
                orCasSource.and("draftbilltranstatus", "=","success");
                // A draft passes if it comes from cas, or if it is audited, in an allowed status
                // and its transaction status is success.
                tQFilter.and(casSource.or(orCasSource));
                DynamicObject[] draftDataArr = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id", new QFilter[]{tQFilter});
                // Any linked draft failing the filter makes the loaded count smaller; for example,
                // 3 linked drafts with 2 loaded gives an error.
                if (draftDataArr == null || draftBillIds.size() != draftDataArr.length) {
                    // String.join uses billno as the delimiter between the two brackets, so billno
                    // "SK001" becomes "【SK001】".
                    addErrorMessage(data, String.format(ResManager.loadKDString("%s不在允许收款关联的票据状态范围内，暂不支持取消收款。",
                        "RecBillCancelRecImpl_6", "fi-cas-business"), String.join(recBill.getString("billno"), "【", "】")));
                }
            }

            // 已关联付款单的收款单不允许取消收款
            Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"), recBill.getDataEntityType().getName(), "cas_paybill");
            // Applies only to bills without a source bill type that still trace back to a
            // cas_paybill.
            if (CasHelper.isEmpty(recBill.getString("sourcebilltype")) && !CasHelper.isEmpty(srcBill)) {
                addErrorMessage(data, ResManager.loadKDString("收款单已关联付款单不允许取消收款。", "RecBillCancelRecImpl_1", "fi-cas-business"));
            }
            // 结算记录反结算校验
            settleValidate(data);
            // voucherList is shared across the loop, so it accumulates voucher ids from every bill
            // that has any.
            boolean validataVoucher = validataVoucher(recBill, voucherList);
            if (!validataVoucher) {
                addErrorMessage(data, ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。",
                        "RecBillCancelRecImpl_4", "fi-cas-business"));
            }
            Long billPkId = (Long) data.getBillPkId();
            // The bill id is matched against the union built before the loop.
            if (recPksWithSettleRecordsVouchered.contains(billPkId)) {
                addErrorMessage(data, ResManager.loadKDString("收款单对应的结算记录已经生成凭证，不能取消收款。", "RecBillCancelRecValidator_1", "fi-cas-opplugin"));
            }
            DynamicObject info = infoMap.get(billPkId);
            // The checks below run only when the partial reload found the bill, including the
            // journal error lookup.
            if (!CasHelper.isEmpty(info)) {
                // 已确认退票的收款单不允许取消收款
                Boolean isrefund = info.getBoolean("isrefund");
                if (isrefund) {
                    addErrorMessage(data, ResManager.loadKDString("已确认退票的收款单不允许取消收款。", "RecBillCancelRecValidator_0", "fi-cas-opplugin"));
                }
                // Both the red-reversing and the red-reversed hot-account values block
                // cancellation.
                if (HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount"))
                    || HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))) {
                    addErrorMessage(data, ResManager.loadKDString("收款单已发生红冲业务，不允许取消收款。", "RecBillCancelRecValidator_6", "fi-cas-opplugin"));
                }
                // 校验e_matchselltag 是真的，则不允许取消收款
                DynamicObjectCollection recEntryCol = data.getDataEntity().getDynamicObjectCollection("entry");
                boolean matchBoolean = false;
                // One matched entry row is enough, so the scan stops at the first true flag.
                for (DynamicObject recEntry : recEntryCol) {
                    if (recEntry.getBoolean("e_matchselltag")) {
                        matchBoolean = true;
                        break;
                    }
                }
                if (matchBoolean){
                    addErrorMessage(data, ResManager.loadKDString("本笔收款已完成与销售订单/销售合同的匹配，不允许取消收款，如需继续操作，请先前往【销售管理】/【合同管理】取消匹配。", "RecBillCancelRecValidator_3", "fi-cas-opplugin"));
                }
                // The message comes from the exception raised by validateCancelBooks for this id.
                Exception exception = errorResult.get(billPkId);
                if (null != exception) {
                    addErrorMessage(data, exception.getMessage());
                }
            }
        }
        // Written after the loop, so the list includes vouchers of bills that also received
        // errors.
        getOption().setVariableValue(PARA_VOUCHERIDS, SerializationUtils.toJsonString(voucherList));
        billReverseOpValidate(recIdSet, recIdMap);
    }



    /**
     * Stops the operation when any selected bill has a downstream bill of the listed types whose
     * billstatus is not "A". The first such bill throws KDBizException, so no other bills are
     * checked and no per-bill message is added.
     */
    public void billReverseOpValidate(Set<Object> recIdSet, Map<Long, DynamicObject> recIdMap) {
        List<String> targetStrings = Arrays.asList("cas_recbill", "cas_paybill", "ap_finapbill");
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_recbill", recIdSet.toArray(new Long[]{}));
        if (CasHelper.isNotEmpty(targetBills)) {
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                String targetKey = entry.getKey();
                HashSet<Long> sourcePks = entry.getValue();
                // Targets not named in targetStrings are ignored entirely.
                if (targetStrings.contains(targetKey)) {
                    DynamicObject[] destBills = BusinessDataServiceHelper.load(sourcePks.toArray(), MetadataServiceHelper.getDataEntityType(targetKey));
                    for (DynamicObject destBill : destBills) {
                        Boolean temp = false;
                        if ("cdm_receivablebill".equals(targetKey)) {
                            if (!"A".equals(destBill.getString("billstatus")) && "cas".equals(destBill.getString("source"))) {
                                temp = true;
                            }
                        } else {
                            if (!("A".equals(destBill.getString("billstatus")))) {
                                temp = true;
                            }
                        }
                        if (temp) {
                            // Traces the blocking bill back to its source receipt bills so the
                            // message can name the one being cancelled.
                            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(targetKey, new Long[]{destBill.getLong("id")});
                            HashSet<Long> recId = sourceBills.get("cas_recbill");
                            String infoBillName = "";
                            String infoBillNumber = "";
                            Iterator<Long> iterator = recId.iterator();
                            // Source ids outside this batch are skipped; if several are in the
                            // batch, the last one iterated supplies the name and number.
                            while (iterator.hasNext()) {
                                DynamicObject infoBill = recIdMap.get(iterator.next());
                                if (infoBill == null) {
                                    continue;
                                }
                                infoBillName = infoBill.getDataEntityType().getDisplayName().getLocaleValue();
                                infoBillNumber = infoBill.getString("billno");
                            }
                            String billno = destBill.getString("billno");
                            // Arguments 4 and 6 are both the downstream bill number and arguments
                            // 5 and 7 its type name, so the text names it twice.
                            throw new KDBizException(ResManager.loadKDString(String.format(ResManager.loadKDString(
                                "%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s",
                                "ValidateReclateOperation_1", "fi-cas-business"), infoBillNumber, infoBillName, destBill.getString("org.name"), billno, destBill.getDataEntityType().getDisplayName(), billno, destBill.getDataEntityType().getDisplayName()), "ValidateReclateOperation_0", "fi-cas-business"));
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs the AP reverse-settlement check only for bills that appear in ar_settlerecord, as main
     * bill or auxiliary bill. A null or non-OperationResult reply adds no error. A failed result
     * is reported with the first validation error, or its first error info when present, falling
     * back to a generic message.
     */
    private void settleValidate(ExtendedDataEntity dataEntity) {
        DynamicObject recBill = (DynamicObject) dataEntity.getDataEntity();
        // 收款单是否存在结算记录
        boolean exists = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord",
                "cas_recbill", new Object[]{recBill.getPkValue()}, null);
        boolean exists2 = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord",
                "cas_recbill", new Object[]{recBill.getPkValue()}, null);
        if (exists || exists2) {
            // 调用应付服务进行反结算校验
            Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "AutoUnSettleValidate", "unSettleValidate", new Object[]{recBill});
            if (result != null) {
                String messages = ResManager.loadKDString("上游单据反写校验异常", "WriteBackTaskHelper_0", "fi-cas-business");
                OperationResult operationResult = null;
                try {
                    // A reply of another type leaves operationResult null, and the return below
                    // ends the check without an error.
                    if (result instanceof OperationResult)
                        operationResult = (OperationResult) result;
                    if (operationResult == null)
                        return;
                    ValidateResultCollection validateResults = operationResult.getValidateResult();
                    // The empty string is passed as the key used to read the validation errors
                    // from the result.
                    List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
                    if (!operationResult.isSuccess()) {
                        logger.info("校验结果集：" + validateErrors.size());
                        if (validateErrors != null && validateErrors.size() > 0) {
                            List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                            messages = validateErrors.get(0).getMessage();
                            if (allErrorInfo != null && allErrorInfo.size() > 0) {
                                logger.info("结果集" + allErrorInfo.get(0).getMessage());
                                messages = allErrorInfo.get(0).getMessage();
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("WriteBackResultDeal" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                if (operationResult != null && !operationResult.isSuccess()) {
                    addErrorMessage(dataEntity, messages);
                }
            }

        }
    }

    /**
     * Returns true when voucher checking is off or no voucher was built; otherwise it adds the
     * built vouchers to voucherList and returns whether they are posted. It reads system
     * parameters for the orgs of all bills in the batch on each call, then picks this bill's org.
     */
    private boolean validataVoucher(DynamicObject recBill, List<Long> voucherList) {
        Set<Long> recOrgIdSet = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(recOrgIdSet));
        String orgId = recBill.getDynamicObject("org").getString("id");
        String CS114 = (String) systemParamsMap.get(orgId).get("cs114");
        // The voucher check runs only when the org's cs114 parameter equals "1".
        if ("1".equals(CS114)) {
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
            if (vouchers == null || vouchers.size() == 0) {
                return Boolean.TRUE;
            }
            voucherList.addAll(vouchers);
            return VoucherBookHelper.checkVoucherIsPost(vouchers);
        }
        return Boolean.TRUE;
    }

    /**
     * Merges the target ids of every BOTP row into one set per target entity; the result is never
     * null, and empty input gives an empty map.
     */
    private Map<String, Set<Long>> convert2Map(List<BotpBackValue> botpValues) {
        Map<String, Set<Long>> returns = new HashMap<>(botpValues.size());
        for (BotpBackValue botpValue : botpValues) {
            Set<Long> backs = returns.computeIfAbsent(botpValue.getTargetEntity(), k -> new HashSet<>(16));
            backs.addAll(botpValue.getTargetIds());
        }
        return returns;
    }
}
