/*
 * Undoes the payment of pay bills (cas_paybill) and rolls back what the payment produced. Phases
 * share state through instance fields, so they depend on the platform calling them in order.
 * First, validation fills the maps held by payNewValidator. The pre-transaction phase then
 * reverses vouchers or creates red bills per the org's cs116 parameter. Inside the transaction,
 * bills are reset and the generated receipts, drafts, fee bills, books and AR bills are removed.
 * Settlement, voucher-check cancellation and purchase conversion run afterwards, and draft locks
 * are released last.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentCancelPayNewValidator;
import kd.fi.cas.validator.PaymentCancelPayRecValidator;
import kd.fi.cas.validator.PaymentCancelPayValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:付款单取消支付插件
 */
public class PaymentCancelPayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentCancelPayOp.class);
    /**
     * The same adapter instance is handed to payNewValidator and later used to cancel journal
     * books in batchCancelPayProcess.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * Kept as a field because endOperationTransaction releases draft locks through it and
     * rollbackOperation rolls back through the same instance.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    public PaymentCancelPayOp() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Ids of every data entity reaching the transaction; afterExecuteOperationTransaction
     * re-queries their status by these ids.
     */
    private Set<Long> ids;//取消校验通过的记录
    /**
     * Filled only for bills whose applyorg is set and whose source bill type is cas_paybill.
     */
    private Set<Long> sourceIds = new HashSet<>();//源单id
    /**
     * Stays null when sourceIds is empty; batchCancelSrcPayProcess checks it with
     * CasHelper.isEmpty before use.
     */
    private DynamicObject[] srcPayBills;//源付款单
    /**
     * Keyed by org id as a String; the value is a String parsed to an int, where 1 selects voucher
     * reversal and 2 selects a red pay bill.
     */
    private Map<String, Object> orgSysMap;//公司参数
    /**
     * Pay bill id to the reversing voucher ids made before the transaction; batchCancelProcess
     * deletes these vouchers if cancellation throws.
     */
    private Map<Long, List<Long>> reverseVoucherMap = new HashMap<>();//记账模式凭证充正
    /**
     * Pay bill id to the red bill created in mode 2; batchCancelSettle reads it after the
     * transaction to settle each pair.
     */
    private Map<Long, DynamicObject> redPayBillMap = new HashMap<>();//凭证模式红字单据汇总map
    /**
     * This map and the next two are keyed by pay bill id and are copied from payNewValidator in
     * beforeExecuteOperationTransaction.
     */
    private Map<Long, Set<Long>> payCdmPayMap;//付款单生成的应付草稿数据id
    private Map<Long, Set<Long>> payCdmTransMap;//付款单生成的应付流转草稿数据id
    private Map<Long, Set<Long>> payRecMap;//付款单对应的生成的收款单id
    /**
     * Held as a field, not created inline in onAddValidators, so the maps it gathers can be read
     * from this same instance later.
     */
    private PaymentCancelPayNewValidator payNewValidator = new PaymentCancelPayNewValidator(journalServiceAdapter);
    /**
     * 属性准备
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys added here are the properties the later phases read from the data entities, so
        // a property used below needs its key in this list.
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sourcetype");
        list.add("sourcebilltype");
        list.add("sourcebillid");
        list.add("cashier");
        list.add("paydate");
        list.add("iscommitbe");//已提交银行
        list.add("bankpayingid");
        list.add("entrance");
        list.add("paymenttype");
        list.add("isvoucher");
        list.add("applyorg");
        list.add("entrustorg");
        list.add("e_settledamt");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");
        list.add("e_actamt");
        list.add("e_sourcebillid");
        list.add("e_corebillid");
        list.add("e_corebillentryid");
        list.add("e_corebilltype");
        list.add("e_payableamt");
        list.add("draftbill");
        list.add("settletype");
        list.add("isvoucher");
        list.add("conbillid");
        list.add("conbillentryid");
        list.add("fee");
        list.add("hotaccount");
        list.add("org");
        list.add("settletype");
        // Dotted keys name a property of a referenced object or of an entry row, here the
        // settlement type of the settle type.
        list.add(String.join(".", "settletype", "settlementtype"));
        list.add("settletnumber");
        list.add("billtype");
        list.add("paymentidentify");
        list.add("singlestream");
        list.add("basecurrency");
        list.add("feepaydate");
        list.add("payeracctbank");
        list.add("payee");
        list.add("acctstatus");
        list.add("payeetype");
        list.add("bankcheckflag_tag");
        list.add("sourcebilltype");
        list.add("entry");

        list.add(String.join(".", "entry", "e_sourcebillid"));
        // These cas_draftinfo entry fields feed updateCancelCompleteDraftBill: the draft, its
        // transferred amount and its flow log id.
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        list.add(String.join(".", "entry", "e_scheid"));
    }

    /**
     * 校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        //付款单取消支付逻辑校验器
        validators.add(new PaymentCancelPayValidator());
        //付款退款单取消支付逻辑校验器
        validators.add(new PaymentCancelPayRecValidator());
        // The field instance is registered, not a new one, so the maps it holds belong to this
        // operation's validation.
        validators.add(payNewValidator);
        // Added through addValidator with the CANCELPAYVALIDATE write-back operation, unlike the
        // three validators added to the list above.
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.CANCELPAYVALIDATE));
    }

    /**
     * 单据处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] paybills = e.getDataEntities();
        // Bills arriving here have passed validation; their ids are kept for the status query
        // after the transaction.
        this.ids = Arrays.stream(paybills).map(d -> d.getLong("id")).collect(Collectors.toSet());
        Set<Long> orgIds = new HashSet<>();
        Arrays.stream(paybills).forEach(d -> {
            if (EmptyUtil.isNoEmpty(Long.valueOf((d.getDynamicObject("org")).getLong("id")))) {
                orgIds.add(d.getDynamicObject("org").getLong("id"));
            }
            // Only a bill with an applyorg and a pay bill as its source contributes a source id,
            // so only those source bills are cancelled in turn.
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("applyorg")) && ("cas_paybill").equals(d.getString("sourcebilltype"))) {
                sourceIds.add(d.getLong("sourcebillid"));
            }
        });
        // One call fetches the cs116 parameter for all orgs in the batch instead of once per bill.
        this.orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs116");
        //凭证操作参数
        Object voucerOp = getOption().getVariables().get("voucerOp");
        for (DynamicObject paybill : paybills) {
            long id = paybill.getLong("id");
            long orgId = paybill.getDynamicObject("org").getLong("id");
            // A missing or empty parameter counts as 0, so the bill gets neither reversal nor red
            // bill; for example "1" gives 1 and takes the voucher branch.
            int orgSysParam = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 : Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));
            if (1 == orgSysParam) {
                // Vouchers built from this single bill are reversed at once, and the reversing ids
                // are recorded so the failure path in batchCancelProcess can delete them.
                Set<Long> voucherIds = DapVoucherUtil.getBuildVch(Collections.singleton(paybill.getLong("id")), "cas_paybill");
                List<Long> rvIds = VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
                reverseVoucherMap.put(id, rvIds);
            } else if (2 == orgSysParam) {
                // The red bill is linked to the original as a cas_paybill to cas_paybill relation
                // and kept for auto-settlement after the transaction.
                DynamicObject redPayBill = PayBillHepler.dealReverse(paybill);
                CasBotpHelper.saveRelation("cas_paybill", Long.valueOf(paybill.getLong("id")), "cas_paybill", Long.valueOf(redPayBill.getLong("id")));
                redPayBillMap.put(id, redPayBill);
            }
        }
        //源单
        if (this.sourceIds.size() > 0) {
            this.srcPayBills = BusinessDataServiceHelper.load(this.sourceIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        }
        //CDM单据判断
        this.payCdmPayMap = this.payNewValidator.getPayCdmPayMap();
        this.payCdmTransMap = this.payNewValidator.getPayCdmTranMap();
        //收款单判断
        this.payRecMap = this.payNewValidator.getPayRecMap();
    }


    /**
     * 事务开始
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] paybills = e.getDataEntities();
        // Runs first, so source bills are cancelled and these bills reset and saved before the CDM
        // links and write-back tasks below.
        batchCancelProcess(paybills, reverseVoucherMap);
        // Computed once for the batch; when the call comes through from a bill, links to CDM
        // payable drafts are left in place.
        boolean isFromBillData = isFromCdm();
        //取消CDM关系
        for (DynamicObject paybill : e.getDataEntities()) {
            // Each bill's link removal runs in its own new transaction, closed by
            // try-with-resources at the end of each iteration.
            try (TXHandle tx = TX.requiresNew()) {
                //删除关联的应收票据关系
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], Long.valueOf(paybill.getLong("id")));
                DynamicObject settleType = paybill.getDynamicObject("settletype");
                if (EmptyUtil.isNoEmpty(settleType) && !isFromBillData) {
                    settleType.getString("settlementtype");
                    //删除关联的应付草稿
                    CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_payablebill", new Long[0], Long.valueOf(paybill.getLong("id")));
                }
            }
        }
        //来源为付款申请单的单据
        List<DynamicObject> writeBackBills = new ArrayList<>();
        // Only bills whose source is a payment application get their arrival status written back.
        for (DynamicObject info : paybills) {
            if ("cas_payapplybill".equals(info.getString("sourcebilltype"))) {
                writeBackBills.add(info);
            }
        }
        if (EmptyUtil.isNoEmpty(writeBackBills)) {
            //更新付款申请单到账状态
            PayBillHepler.batchPayApplyBillWriteBackArrival(writeBackBills.toArray(new DynamicObject[0]), WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }
        //生成结算反写任务
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        // One task per bill with ap_settle as source entity, queued together with the CANCELPAY
        // operation and PaymentDisposeConsumer.
        for (DynamicObject payBill : paybills) {
            WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
            taskInfo.setBillId((Long) payBill.getPkValue());
            taskInfo.setDataEntity(payBill.getDataEntityType().getName());
            taskInfo.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo);
        }
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
    }

    /**
     * 付款单、源头单据、前端收款单处理
     *
     * @param paybills          付款单
     * @param reverseVoucherMap 付款单对应的冲正凭证id，处理失败时删除
     */
    private void batchCancelProcess(DynamicObject[] paybills, Map<Long, List<Long>> reverseVoucherMap) {
        // Any non-empty cancelvalid option skips the whole block, so source bills, these bills and
        // their AR bills are then left unprocessed here.
        String cancelvalid = getOption().getVariables().get("cancelvalid");
        if (EmptyUtil.isEmpty(cancelvalid)){
            try {
                // 取消源付款单付款
                batchCancelSrcPayProcess(srcPayBills);
                //处理付款单、收款单
                batchCancelPayProcess(paybills);
                // AR bills are found by bill number, not id: each ar_finarbill whose sourcebillno
                // matches a bill number here is deleted with app set to cas.
                Set<String> srcBillNos = Arrays.stream(paybills).parallel().map(d -> d.getString("billno")).collect(Collectors.toSet());
                if (!EmptyUtil.isEmpty(srcBillNos)) {
                    QFilter[] filters = {new QFilter("sourcebillno", "in", srcBillNos)};
                    DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill", "id", filters);
                    if (EmptyUtil.isNoEmpty(arBills)) {
                        Long[] arBillIds = arBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("app", "cas");
                        OperateServiceHelper.execOperate("delete", "ar_finarbill", arBillIds, create);
                    }
                }
            } catch (Exception e) {
                // On any failure, every reversing voucher id recorded before the transaction is
                // gathered; for example {10:[501,502], 11:[]} deletes vouchers 501 and 502.
                Set<Long> reverVouIds = new HashSet<>();
                if (reverseVoucherMap.size() > 0){
                    Collection<List<Long>> values = reverseVoucherMap.values();
                    for (List<Long> value : values) {
                        if (CasHelper.isNotEmpty(value)) {
                            reverVouIds.addAll(value);
                        }
                    }
                }
                if (reverVouIds.size() > 0){
                    OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(), OperateOption.create());
                }
                // Rethrown as a KDBizException built from the message alone, so the operation
                // fails after the voucher cleanup.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Status is re-read from the database because batchCancelPayProcess set it to audit, or to
        // drafting when isfrombill is "y".
        DynamicObjectCollection bills =
            QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[] {new QFilter("id", "in", ids)});
        Map<Long, String> statusMap =
            bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus")));
        //凭证模式红字单据自动结算
        batchCancelSettle(e.getDataEntities(), redPayBillMap);
        //取消核销处理
        List<DynamicObject> cancelCheckBills = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            String status = statusMap.get(info.getLong("id"));
            // Only bills now in audit status go to voucher-check cancellation; bills reset to
            // drafting are skipped.
            if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                cancelCheckBills.add(info);
            }
        }
        if (EmptyUtil.isNoEmpty(cancelCheckBills)){
            //取消核销处理
            VoucherCheckHepler.batchoCancelCoucherCheck(cancelCheckBills);
        }
        //支付转采购的付款单处理
        OperateServiceHelper.execOperate("delpurpay", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //取消支付自动转采购
        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), false);

        Map<String, String> paramMap = getOption().getVariables();
        // A non-empty fromdraw option skips the draft status update entirely; otherwise the drafts
        // are processed below.
        if (paramMap.containsKey("fromdraw") && EmptyUtil.isNoEmpty(paramMap.get("fromdraw"))) {
            logger.info("is from draw");
        } else {
            //更新草票状态
            updateCancelCompleteDraftBill(e.getDataEntities());
        }
    }

    /**
     * 取消支付完成，更新草票状态
     */
    private void updateCancelCompleteDraftBill(DynamicObject[] payBills) {
        logger.info("deal billlog start");
        // Collects one lock info per bill that has drafts to release, so the release service is
        // called once for the batch.
        List<DraftLockInfo> lockDraftAmountLockInfos = new ArrayList<>(10);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // Parsed as (!draft && !check) || fromCdm: a draft or check settle type goes on unless
            // the source is cdm_drafttradebill, which is always skipped.
            if (!isDraftSettleType && !checkDraft || isFromcdm) {
                logger.info("is not draftType or is from cdm" + payBill.getString("billno"));
                continue;
            }
            //取消流水的草票id
            Set<Long> needLockDraftIds = new HashSet<>(8);
            //取消流水草票对应的处理金额
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            //取消流水草票对应的日志id
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            //需要反写状态的logids
            Set<Long> logIds = new HashSet<>(8);
            //有草票分录时取分录数据，否则取草票字段
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            // Draft ids come from the cas_draftinfo entries when present, otherwise from the
            // draftbill multi-select field.
            if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                Set<Long> draftBillSet = new HashSet<>();
                DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                // Items of the multi-select field whose base-data reference is null are skipped.
                newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).forEach(o ->draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                    new QFilter[] {new QFilter("id", "in", needLockDraftIds)});
                draftIdDealAmountMap = Arrays.stream(draftArr).collect(
                    Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                // In this branch draftIdLogIdMap and logIds stay empty, and the draft ids are
                // those of the multi-select field.
                needLockDraftIds = draftBillSet;
            } else {
                //草票需要流转解锁的草票
                needLockDraftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
                    .collect(Collectors.toSet());
                //草票对应的处理金额
                draftIdDealAmountMap = draftInfoEntrys.stream().collect(
                    Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"),
                        (o1, o2) -> o1, HashMap::new));
                //草票与logid的关系
                draftIdLogIdMap = draftInfoEntrys.stream().collect(
                    Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"),
                        (o1, o2) -> o1, HashMap::new));
                // Collects the flow log ids whose status must be checked before a draft is
                // released.
                logIds = draftInfoEntrys.stream().map(o -> o.getLong("draftbilllogid")).collect(Collectors.toSet());
            }
            //验证草票对应的最后流转日志状态
            QFilter idQf = new QFilter("id", "in", logIds);
            // Loads the referenced flow logs with their business status; logs are then indexed by
            // id, keeping the first on duplicates.
            DynamicObject[] draftLogArr =
                BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid", new QFilter[]{idQf});
            HashMap<Long,DynamicObject> draftLogsMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(v -> v.getLong("id"), o ->o, (o1, o2) -> o1, HashMap::new));
            // One lock info per bill, carrying the bill's entity name, number and id as the source
            // of the release.
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payBill.getString("billno"));
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : needLockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // A draft without an amount is sent with zero; one without a log id gets 0, which
                // later prevents any log lookup.
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(dealAmount);
                //草票的操作日志id
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? Long.valueOf(0L) : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                //背书
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                DynamicObject draftLog = null;
                //查找对应流水
                if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0L) {
                    draftLog = draftLogsMap.get(billLogId);
                }
                //仅处理流转日志状态为成功的草票
                if (draftLog != null && StringUtils.equals(draftLog.getString("bizstatus"), "success")) {
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }
            }
            // Bills whose drafts all fail the log check add no lock info.
            if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                lockDraftAmountLockInfos.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(lockDraftAmountLockInfos)) {
            // A single call for all bills; rollbackOperation calls rollback on this same helper.
            draftLockServiceHelper.releaseOrLockDraft(lockDraftAmountLockInfos);

        }
        logger.info("deal billlog end");
    }

    /**
     * 事务回滚，也就是操作失败时回滚
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        //回滚草票锁定处理
        draftLockServiceHelper.rollback();
    }

    /**
     * 付款单与红字付款单自动结算
     * @param bills           付款单据
     * @param redPayBillMap   付款单对应的红字付款单
     */
    private void batchCancelSettle(DynamicObject[] bills, Map<Long, DynamicObject> redPayBillMap) {
        // The keys are pay bill ids that received a red bill before the transaction; with none,
        // nothing is settled.
        Set<Long> payIds = redPayBillMap.keySet();
        if (EmptyUtil.isNoEmpty(payIds)) {
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                DynamicObject redPaybill = redPayBillMap.get(id);
                if (EmptyUtil.isNoEmpty(redPaybill)) {
                    // Each pair is settled in its own new transaction; a failure marks only that
                    // transaction for rollback and is logged, not rethrown, so later bills still
                    // settle.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            // Calls the ap payself autoSettle service with the bill and its red
                            // bill, each wrapped in a one-element array.
                            Object result = DispatchServiceHelper.invokeBizService("fi",
                                "ap", "payself", "autoSettle", new Object[]{new DynamicObject[]{bill}, new DynamicObject[]{redPaybill}});
                            // The service result is serialized to JSON only for logging.
                            String message = SerializationUtils.toJsonString(result);
                            logger.info("payBill autoSettle result:" + message);
                        } catch (Exception exc) {
                            tx.markRollback();
                            logger.error("payBill autoSettle error:", exc);
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否CDM穿透
     */
    private boolean isFromCdm() {
        // True only when isfrombill is present, non-empty and equals "y" ignoring case; "Y" gives
        // true, while "n" or a missing key gives false.
        Map<String, String> paramMap = getOption().getVariables();
        if (paramMap.containsKey("isfrombill") && EmptyUtil.isNoEmpty(paramMap.get("isfrombill"))
            && "y".equalsIgnoreCase(paramMap.get("isfrombill"))) {
            logger.info("is from bill");
            return true;
        } else {
            logger.info("is not from bill");
            return false;
        }
    }

    /**
     * 取消支付
     */
    private void batchCancelPayProcess(DynamicObject[] paybills) {
        // Read once for the batch; it decides the new status and whether CDM drafts are deleted.
        boolean fromCdm = isFromCdm();
        String invalidcdm = getOption().getVariables().get("invalidcdm");
        Set<Long> delRecIds = new HashSet<>();
        Set<Long> delCdmPayIds = new HashSet<>();
        Set<Long> delCdmTransIds = new HashSet<>();
        List<Long> cancelBookIds = new ArrayList<>();
        List<DynamicObject> upBills = new ArrayList<>();
        for (DynamicObject paybill : paybills) {
            Long id = paybill.getLong("id");
            // A bill goes back to drafting when called through a bill with isfrombill "y",
            // otherwise to audit; cashier and pay date are cleared either way.
            String newStatus = fromCdm ?
                BillStatusEnum.DRAFTING.getValue() :
                BillStatusEnum.AUDIT.getValue();
            paybill.set("billstatus", newStatus);
            paybill.set("cashier", null);
            paybill.set("paydate", null);
            //付款单对应的生成的收款单id
            Set<Long> recIds = payRecMap.get(id);
            if (EmptyUtil.isNoEmpty(recIds)) {
                //删除关联关系
                CasBotpHelper.deleteRation(paybill.getPkValue(), new String[]{"cas_recbill"});
                //清空支付单生成的收款单
                delRecIds.addAll(recIds);
            }
            Set<Long> cdmPayIds = payCdmPayMap.get(id);
            // Only payable drafts with source cas are deleted, and only when isfrombill is not
            // "y"; the bill's draft field is then reset to an empty collection.
            if (EmptyUtil.isNoEmpty(cdmPayIds) && !fromCdm) {
                QFilter[] cdmFilters = {new QFilter("id", "in", cdmPayIds), new QFilter("source", "=", "cas")};
                DynamicObjectCollection draftbills = QueryServiceHelper.query("cdm_payablebill", "id", cdmFilters);
                if (EmptyUtil.isNoEmpty(draftbills)) {
                    //清空应付草稿单据
                    paybill.set("draftbill", generateMultiPropValue());
                    Set<Long> draftIds = draftbills.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                    delCdmPayIds.addAll(draftIds);
                }
            }
            Set<Long> cdmTransIds = payCdmTransMap.get(id);
            if (EmptyUtil.isNoEmpty(cdmTransIds)  && !fromCdm ) {
                delCdmTransIds.addAll(cdmTransIds);
            }
            // Books are cancelled only for bills with no entrust org.
            if (CasHelper.isEmpty((Object) paybill.get("entrustorg"))) {
                cancelBookIds.add(id);
            }
            // Bills with a source type are written back after saving so the source shows as
            // unpaid.
            if (EmptyUtil.isNoEmpty(paybill.getString("sourcebilltype"))){
                upBills.add(paybill);
            }
        }
        if (delRecIds.size() > 0) {
            OperateServiceHelper.execOperate("delete", "cas_recbill", delRecIds.toArray(new Long[0]), OperateOption.create());
        }
        if (delCdmPayIds.size() > 0 ) {
            OperateOption delOp = OperateOption.create();
            // Any non-null invalidcdm option, even an empty one, is forwarded to the draft
            // deletion.
            if (Objects.nonNull(invalidcdm)) {
                delOp.setVariableValue("invalidcdm", "invalidcdm");
            }
            // The casdel operation on payable drafts and on trade bills passes true as its extra
            // argument.
            OperateServiceHelper.execOperate("casdel", "cdm_payablebill", delCdmPayIds.toArray(new Long[0]), delOp, true);
        }
        if (delCdmTransIds.size() > 0 ) {
            OperateServiceHelper.execOperate("casdel", "cdm_drafttradebill", delCdmTransIds.toArray(new Long[0]), OperateOption.create(), true);
        }
        if (cancelBookIds.size() > 0) {
            journalServiceAdapter.cancelBooks(cancelBookIds);
        }
        //取消支付后 需要删除 付款单 生成的手续费付款单
        Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
        QFilter[] feeFilter = {new QFilter("sourcebillid", "in", feeIds), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("feepay", "=",true)};
        DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id", feeFilter);
        if (EmptyUtil.isNoEmpty(feePayBills)) {
            Long[] delFeeIds = feePayBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("feepaydelete","1");
            OperateServiceHelper.execOperate("delete", "cas_paybill", delFeeIds, operate);
        }
        // Saves the status, cashier, pay date and draft field changes made in the loop, after the
        // dependent records are deleted.
        SaveServiceHelper.save(paybills);
        // 取消付款业务 反写源单已付款状态
        if (EmptyUtil.isNoEmpty(upBills)){
            // Each task uses the bill's own source bill type as source entity, unlike the
            // ap_settle tasks queued in beginOperationTransaction.
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(upBills.size());
            for (DynamicObject upbill : upBills) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) upbill.getPkValue());
                taskInfo.setDataEntity(upbill.getDataEntityType().getName());
                taskInfo.setSourceEntity(upbill.getString("sourcebilltype"));
                taskInfos.add(taskInfo);
            }
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }
    }

    /**
     * 取消源付款单的支付
     * @param srcPayBills   源付款单
     */
    private void batchCancelSrcPayProcess(DynamicObject[] srcPayBills) {
        // Nothing to cancel when no source bills were loaded.
        if (CasHelper.isEmpty(srcPayBills)) {
            return;
        }
        // The isfrombill value is passed down as "y" or "n" so the nested cancelpay on source
        // bills takes the same CDM branch as this call.
        boolean isfromCdm = isFromCdm();
        String isfromCdmValue = null;
        if (isfromCdm) {
            isfromCdmValue = "y";
        } else {
            isfromCdmValue = "n";
        }
        OperateOption create = OperateOption.create();
        create.setVariableValue("isfrombill", isfromCdmValue);
        create.setVariableValue("app", "cas");
        OperateServiceHelper.execOperate("cancelpay", "cas_paybill", srcPayBills, create);
    }

    /**
     * Builds an empty collection of the item type of the draftbill property of cas_paybill;
     * assigning it clears the bill's selected drafts.
     */
    public static DynamicObjectCollection generateMultiPropValue() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        DynamicCollectionProperty prop = (DynamicCollectionProperty) entityType.getProperty("draftbill");
        DynamicObjectCollection collection =
                new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), "cas_paybill");
        return collection;
    }
}
