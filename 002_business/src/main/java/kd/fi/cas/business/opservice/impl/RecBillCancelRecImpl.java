/*
 * Cancels the "received" state of receipt bills (cas_recbill). validate runs a chain of checks on
 * each bill: status, usage, downstream bills, source type, linked drafts, upstream pay bills,
 * settlement records and voucher posting. Along the way it caches each bill's downstream bill ids
 * in destMap and its voucher ids in param. process then branches on the org parameter cs114: 1
 * reverses vouchers and reverts the bill, 2 creates a red reversal bill, 3 reverts the bill
 * directly. Because process reads what validate cached, validate must run first for the same bill
 * object.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Desc 收款单取消收款
 */
public class RecBillCancelRecImpl extends AbstractOpService {

    /**
     * Prefix joined with the bill pk to key the voucher ids in param, e.g. pk 1001 gives
     * "voucherIds:1001". validataVoucher writes this key and cancelRecReverseVoucher reads it.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    /**
     * 日记账服务适配器
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * Maps a validated bill object to its downstream bills, keyed by target entity name with the
     * set of their pks. validate fills it and cancelProcess reads it. If the lookup misses,
     * cancelProcess deletes no downstream bills.
     */
    private Map<DynamicObject, Map<String, HashSet<Long>>> destMap = new HashMap<>();
    private Log logger = LogFactory.getLog(RecBillCancelRecImpl.class);

    /**
     * Used by draftBillHandle to release the draft amount locks held by a bill whose receipt is
     * cancelled.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
    @Override
    public List<String> getSelector() {
        // Fields loaded for each bill before validate and process run. They cover header, entry,
        // draft bill and draft info data that the later steps read.
        List<String> lst = new ArrayList<String>(40);
        lst.add("billno");
        lst.add("biztype");
        lst.add("bizdate");
        lst.add("billstatus");
        lst.add("txt_description");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("accountbank");
        lst.add("payeebank");
        lst.add("payer");
        lst.add("payerformid");// 付款方
        lst.add("payeracctbank");
        lst.add("payeraccformid");// 付款方银行账号表单
        lst.add("payername");
        lst.add("payeracctbanknum");
        lst.add("f7_payerbank");
        lst.add("cashier");
        lst.add("payeedate");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("isagent");
        lst.add("isrefund");

        lst.add("accountcash");
        lst.add("actrecamt");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("localamt");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("isvoucher");
        lst.add("confirmlogo");

        // 收款单分录字段
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("realreccompany");
        lst.add("e_sourcebillid");// 源单id
        lst.add("e_sourcebillentryid");// 源单分录id
        lst.add("confirmlogo");
        lst.add("sourcetype");
        lst.add("e_settleorg");
        lst.add("e_dividestatus");
        lst.add("recorg");
        lst.add("e_orgsdividebatch");
        lst.add("issupplecontract");
        lst.add("isorgsdivide");
        lst.add("openorg");
        lst.add("draftbill");
        lst.add("isused");
        //票据关联id
        lst.add(String.join(".", "draftbill", "fbasedataid", "id"));
        // Adds every property of the cas_recbill "entry" entry, as listed by the helper.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        // The cas_draftinfo entry, with draftbillinfo and draftbilllogid. draftBillHandle uses it
        // to find the log id for each draft.
        lst.add("cas_draftinfo");
        lst.add("transamount");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        return lst;
    }

    @Override
    public void validate(DynamicObject recBill) throws KDException {
        // Only bills whose status, checked by id through BillStatusHelper, is PAY (received) may
        // be cancelled.
        if (!BillStatusHelper.isRightStatus("cas_recbill", recBill.getLong("id"),
            BillStatusEnum.PAY)) {// 判断单据状态是否是已收款
            throw new KDException(new ReceivErrorCode().STATUS_CANNOT_CANCELREC());
        }

        Boolean isUsed = recBill.getBoolean("isused");
        if (isUsed) {// 判断单据是否已经被使用
            throw new KDException(
                new ReceivErrorCode().USED_CANNOT_CANCELREC(recBill.getString("billno")));
        }
        
        // Downstream entity types that are checked for reverse operations. The resulting map is
        // kept in destMap so that cancelProcess can later delete those bills and their links.
        List<String> targetStrings = Arrays.asList(
            new String[] { "cas_recbill", "cas_paybill", "ap_finapbill" });
        Map<String, HashSet<Long>> targetBills = new ValidateReclateOperation(recBill)
            .targetBillReverseOpValidate(targetStrings);
        destMap.put(recBill, targetBills);
        // Lets the journal adapter refuse the cancel before anything is changed; cancelBook undoes
        // the journal entries later in cancelProcess.
        journalServiceAdapter.validateCancelBook(recBill);

        // 参数byfca不为true时，下拨单、上划单生成的收款单不允许取消收款
        if (!"true"
                .equals(this.param.get("byfca"))
                && "fca_transdownbill".equals(recBill.getString("sourcebilltype"))) {
            throw new KDBizException(ResManager.loadKDString("下拨单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_0",
                    "fi-cas-business", new Object[0]));
        }
        // Same rule as for downward transfer bills. Only the exact string "true" under param key
        // byfca lets bills from fca_transdownbill or fca_transupbill through.
        if (!"true"
                .equals(this.param.get("byfca"))
                && "fca_transupbill".equals(recBill.getString("sourcebilltype"))) {
            throw new KDBizException(ResManager.loadKDString("上划单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_5",
                    "fi-cas-business", new Object[0]));
        }
        // Refused when any downstream cdm_receivablebill created by cas has left the SAVE status.
        if (!canCancelReBill(targetBills)) {
            throw new KDBizException(new ReceivErrorCode().CDM_CANNOT_CANCELREC());
        }
        // 验证能否取消收款
        DynamicObject org = recBill.getDynamicObject("org");
        // Draft checks apply only when the bill has linked drafts. Any draft that appears in a
        // cdm_drafttradebill entry blocks the cancel outright.
        DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
        if (draftbillColl.size() > 0){
            List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,billno", new QFilter[]{
                    new QFilter("entrys.draftbill.id", "in", draftBillIds)
            });
            if(EmptyUtil.isNoEmpty(draftBills)){
                throw new KDBizException(new ReceivErrorCode().CDM_CANNOT_CANCELREC());
            }
            // A draft passes if its source is cas. Otherwise it must be audited, have a draft
            // status in the allowed list and a transfer status of success.
            QFilter tQFilter = new QFilter("id", "in", draftBillIds);
            //cas生成的校验状态
            QFilter casSource = new QFilter("source", "=", "cas");
            //第三方同步的校验状态
            QFilter orCasSource = new QFilter("source", "!=", "cas");
            orCasSource.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            String appId=AppMetadataCache.getAppInfo("cdm").getId();
            // The cdm app parameter for the bill's org is a comma-separated status list. Empty
            // pieces are dropped, so "A,,B" gives [A, B].
            String noticeClaimAllowStatus = (String)SystemParamServiceHelper.getAppParameter(appId,"08",org.getLong("id"),"noticeclaimallowstatus");
            List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
            List<String> draftBillStatusList = new ArrayList<>();
            for (String allowStatus : allowStatusList){
               if (!EmptyUtil.isEmpty(allowStatus)){
                   draftBillStatusList.add(allowStatus);
               }
            }
            orCasSource.and("draftbillstatus", "in", draftBillStatusList);
            orCasSource.and("draftbilltranstatus", "=", "success");
            tQFilter.and(casSource.or(orCasSource));

            DynamicObject[] draftDataArr = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id", new QFilter[]{
                    tQFilter
            });
            // Every linked draft must pass the filter. For example, with 3 draft ids and only 2
            // loaded rows, the counts differ and the cancel is refused.
            if (draftDataArr == null || draftBillIds.size() != draftDataArr.length){
                // String.join uses the bill number as the delimiter between the two brackets, so
                // bill number SK1 becomes 【SK1】 in the message.
                throw new KDBizException(String.format(ResManager.loadKDString("%s不在允许收款关联的票据状态范围内，暂不支持取消收款。","RecBillCancelRecImpl_6", "fi-cas-business", new Object[0]),
                       String.join(recBill.getString("billno"), "【", "】")));
            }
        }

        // A bill with no source bill type that is still linked to an upstream cas_paybill cannot
        // be cancelled.
        Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"),
            recBill.getDataEntityType().getName(), "cas_paybill");
        if (CasHelper.isEmpty(recBill.getString("sourcebilltype"))
            && !CasHelper.isEmpty(srcBill)) {
            throw new KDBizException(
                ResManager.loadKDString("收款单已关联付款单不允许取消收款。", "RecBillCancelRecImpl_1", "fi-cas-business", new Object[0]));
        }

        // 校验核销情况
        settleValidate(recBill);

        // 校验凭证是不是已过账状态
        boolean validataVoucher = validataVoucher(recBill);
        // Only fails when cs114 is 1 and the bill's vouchers are not all posted.
        if (!validataVoucher) {
            throw new KDBizException(ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。",
                "RecBillCancelRecImpl_4", "fi-cas-business", new Object[0]));
        }

    }

    /**
     * 核销校验
     */
    private void settleValidate(DynamicObject recBill) {
        // 1 判断是否关联核销记录
        boolean exists = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord",
            "cas_recbill", new Object[] { recBill.getPkValue() }, null);
        // The bill is looked up both as the main side and as the assistant side of ar_settlerecord
        // records.
        boolean exists2 = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord",
            "cas_recbill", new Object[] { recBill.getPkValue() }, null);
        // The AP unsettle validation service is called only when a settlement record exists.
        // WriteBackResultDeal then handles its result for the UNSETTLEVALIDATE operation.
        if (exists || exists2) {
            // 2 校验核销情况
            Object result = DispatchServiceHelper.invokeBizService("fi", "ap",
                "AutoUnSettleValidate", "unSettleValidate", new Object[] { recBill });

            WriteBackValidateHelper.WriteBackResultDeal(recBill, result,
                recBill.getString("sourcebilltype"), WriteBackOperateEnum.UNSETTLEVALIDATE);
        }
    }

    /**
     * Returns false at the first cdm_receivablebill target whose source is cas and whose status is
     * not SAVE. Targets of other types, non-cas receivables and an empty map all give true.
     */
    private boolean canCancelReBill(Map<String, HashSet<Long>> targetBills) {
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String targetKey = entry.getKey();
            HashSet<Long> targetPks = entry.getValue();
            if ("cdm_receivablebill".equals(targetKey)) {
                DynamicObject[] tarBills = BusinessDataServiceHelper.load(
                    targetPks.toArray(),
                    MetadataServiceHelper.getDataEntityType(targetKey));
                for (DynamicObject tarBill : tarBills) {
                    if (!BillStatusEnum.SAVE.getValue().equals(tarBill.get("billstatus"))
                        && "cas".equals(tarBill.getString("source"))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取参数校验凭证过账状态
     */
    private boolean validataVoucher(DynamicObject recBill) {
        // Vouchers are checked only in mode 1 (voucher reversal); every other cs114 value passes.
        int CS114 = SystemParameterHelper.getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs114");
        if (CS114 == 1) {
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
            //凭证不存在时不校验
            if (vouchers == null || vouchers.size() == 0) {
                return Boolean.TRUE;
            }
            // 存储到参数中，供取消收款时冲销凭证使用
            String voucherKey = PARA_VOUCHERIDS + recBill.getPkValue();
            // Side effect of validation: the voucher id set is saved here so that process can
            // reverse exactly these vouchers.
            this.param.put(voucherKey, vouchers);
            return VoucherBookHelper.checkVoucherIsPost(vouchers);
        } else {
            return Boolean.TRUE;
        }
    }

    @Override
    public void process(DynamicObject recBill) throws KDException {
        // 获取组织下cs114参数设置的值
        int cs = SystemParameterHelper.getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs114");
        // Stays null in mode 3, so a failing cancelProcess has no reversal vouchers to delete.
        List<Long> reverVouIds = null;
        switch (cs) {
            case 1:
                // 1凭证冲销取消收款
                reverVouIds = cancelRecReverseVoucher(recBill);
                cancelProcess(recBill, reverVouIds);
                draftBillHandle(recBill);
                break;
            case 2:
                // 2收款单红字冲销
                DynamicObject revPayIds = redOrderOffset(recBill);
                // Mode 2 leaves the original bill's status and drafts untouched. It only exposes
                // the new reversal bill, possibly null, under param key "newbill".
                this.param.put("newbill", revPayIds);
                break;
            case 3:
                // 3直接取消收款
                cancelProcess(recBill, reverVouIds);
                draftBillHandle(recBill);
                break;
            // Unknown cs114 values change nothing here, but the inner settlement call, the log and
            // the mapping deletion below still run.
            default:
                break;
        }
        // 内结分中心归集类型 直接调用内结服务
        if (recBill.getDynamicObject("receivingtype").get("biztype")
            .equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
            // For settlement-center collection receipts, the inner account cancel service runs
            // after the switch, whatever the cs114 mode.
            DispatchServiceHelper.invokeBizService("tmc", "ifm", "InnerAcctCancelRecService",
                "cancelRec", new Object[] { recBill.getPkValue() });
        }
        // 保存收款单日志信息
        try {
            // A failure to write the operation log is only logged at info level and does not stop
            // the cancel.
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("cancelRecOp");
            settleOpImp.doRecOpLog(recBill);
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Deletes the bill's links to cdm_receivablebill on the TMC route in a new transaction,
        // separate from the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) { //删除收款应收映射关系
            CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[]{},recBill.getLong("id"));
        }
    }

    /**
     * Reverts the bill to AUDIT, clears cashier and payee date, and saves it. It then deletes the
     * downstream bills cached in destMap and cancels the journal entries. On any exception it
     * deletes the reversal vouchers from mode 1 and rethrows only the message as KDBizException.
     */
    private void cancelProcess(DynamicObject recBill, List<Long> reverVouIds) {

        try {
            // 业务操作
            recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            recBill.set("cashier", null);
            recBill.set("payeedate", null);

            SaveServiceHelper.save(new DynamicObject[] { recBill });

            Map<String, HashSet<Long>> map = destMap.get(recBill);
            if (map != null) {
                for (Map.Entry<String, HashSet<Long>> entry : map.entrySet()) {
                    String targetKey = entry.getKey();
                    HashSet<Long> targetPks = entry.getValue();
                    if ("cas_recbill".equals(targetKey) || "cas_paybill".equals(targetKey)
                        || "ap_finapbill".equals(targetKey)) {
                        // Downstream receipt bills, pay bills and AP finance bills are deleted,
                        // then their link records from this bill are removed.
                        DeleteServiceHelper.delete(
                            MetadataServiceHelper.getDataEntityType(targetKey),
                            targetPks.toArray(new Long[] {}));

                        CasBotpHelper.deleteRation(recBill.getPkValue(), new String[] { targetKey });
                    }
                    if ("cdm_receivablebill".equals(targetKey)) {
                        //cas生成的收款票据也做删除
                        DynamicObject[] draftbills = BusinessDataServiceHelper.load(targetKey, "id", new QFilter[]{
                                new QFilter("id", "in", targetPks).and("source", "=", "cas")
                        });
                        // Only receivable drafts whose source is cas are deleted, through the
                        // casdel operation. The bill's settlement number and draft fields are
                        // cleared in memory first.
                        if (draftbills != null && draftbills.length > 0){
                            // 清空票据信息后，删除收款票据
                            recBill.set("settletnumber",null);
                            recBill.set("draftbill",null);
                            OperateServiceHelper.execOperate("casdel",targetKey, Arrays.asList(draftbills).stream().map(item->item.getPkValue()).toArray(), (OperateOption) OperateOption.create(),true);
                        }
                    }
                }
            }
            journalServiceAdapter.cancelBook(recBill);
        } catch (Exception e) {
            // Keeps vouchers consistent: a reversal made before a failed cancel is removed again.
            if (reverVouIds != null && reverVouIds.size() > 0) {// 如果取消收款异常，则删除冲销凭证
                OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(),
                    OperateOption.create());
            }
            throw new KDBizException(e.getMessage());
        }
        // The second save writes the draft fields cleared inside the loop. The first save has
        // already stored the status change.
        SaveServiceHelper.save(new DynamicObject[] { recBill });
    }

    /**
     * Reads the voucher ids stored by validataVoucher and reverses them with the "voucerOp" option
     * from param. Returns null when nothing was stored.
     */
    private List<Long> cancelRecReverseVoucher(DynamicObject recBill) {

        Object voucerOp = this.param.get("voucerOp");
        String voucherKey = PARA_VOUCHERIDS + recBill.getPkValue();
        if (this.param.get(voucherKey) == null) {
            return null;
        }
        Set<Long> voucherIds = (Set<Long>) this.param.get(voucherKey);
        // 冲销凭证
        List<Long> reverVouIds = VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);

        return reverVouIds;
    }

    private DynamicObject redOrderOffset(DynamicObject recBill) {
        // Reloads the bill from the database instead of using the selector-limited copy, then
        // builds a reversal bill from it with RecBillHepler.dealReverse.
        DynamicObject oldRecBill = BusinessDataServiceHelper.loadSingle(recBill.getPkValue(),
            "cas_recbill");
        if (oldRecBill == null) {
            return null;
        }
        DynamicObject newRecBill = RecBillHepler.dealReverse(oldRecBill);

        if (newRecBill == null) {
            return null;
        }
        // 关联关系 将原源单与新生成的单据关联
        CasBotpHelper.saveRelation("cas_recbill", (Long) recBill.getLong("id"), "cas_recbill",
                (Long) newRecBill.getLong("id"));
        return newRecBill;
    }

    /**
     * Builds one lock request for this bill with one sub-entry per distinct draft. Each sub-entry
     * carries the draft's current available amount, its log id, status PROCESS and trade type
     * ENDORSE, and the request goes to releaseOrLockDraft. Returns an empty list when the bill has
     * no drafts.
     */
    private List<LockResult> draftBillHandle(DynamicObject recBillData) {
        List<LockResult> resultList = new ArrayList<>(8);
        DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
        DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
        if (draftDataColl != null && draftDataColl.size() > 0){
            List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>(1);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setSourceBillType(recBillData.getDataEntityType().getName());

            Set<Long> draftIdSet = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7"
                    , "id,availableamount", new QFilter[]{new QFilter("id", "in", draftIdSet)});

            // If a draft id occurs twice, the first value is kept, both here and in the log-id
            // map.
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills)
                    .collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = (HashMap) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : draftIdSet){
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // A draft with no loaded row counts as zero. Only positive amounts are sent:
                // available 500 gives a sub-entry dealing 500, while 0 is skipped.
                BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(availableAmount);
                // A draft with no cas_draftinfo row is sent with log id 0.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                if (availableAmount.compareTo(BigDecimal.ZERO) > 0){
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }
            }
            draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
            lockOrReleaseInfoList.add(draftLockInfo);
            if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)){
                resultList = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            }
        }
        return resultList;
    }
}
