/*
 * Confirms payment for a batch of payment bills as an operation plug-in. It declares the fields
 * the steps need, adds validators, and locks each bill through a mutex before the transaction.
 * Inside the transaction it marks bills paid, applies the exchange, fee or currency-difference
 * options named in the cs1046 variable, saves and books them, queues write-back tasks, generates
 * receiving bills and pushes AP settlement. pkIds and orgIds are filled in
 * beginOperationTransaction and read later by batchUpdateValue and
 * afterExecuteOperationTransaction, while succLockSet carries the locks taken before the
 * transaction to onReturnOperation, which frees them. Drafts passed in the draftids variable are
 * linked before processing and released again if processing throws. Once the transaction ends,
 * draft amounts on draft-settled bills are completed through draftLockServiceHelper, whose
 * rollback is invoked by rollbackOperation.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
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
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.overdraft.PaymentBillOverDraftValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayJournalServiceValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayPreValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPrePayForDraftValidator;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Module: CAS
 * @Desc: 付款单确认付款操作类
 */
public class PaymentPayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentPayOp.class);
    /**
     * Mutex keys of the form "pay" + bill id that beforeExecuteOperationTransaction locked; filled
     * only when every key in the batch locked, and emptied in the finally block of
     * onReturnOperation.
     */
    private Set<String> succLockSet = new HashSet<>();

    /**
     * Shared with the journal-service validator added in onAddValidators and used for regular
     * booking in batchPayProcess; the cs1046 booking branch there creates its own adapter instead.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * 票据锁定释放服务
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Ids of the operated bills, set in beginOperationTransaction;
     * afterExecuteOperationTransaction reloads bills by these ids, so it depends on
     * beginOperationTransaction having run first.
     */
    private Long[] pkIds;
    /**
     * Distinct non-empty org ids of the operated bills, set in beginOperationTransaction before
     * batchPayProcess calls batchUpdateValue, which reads it for the non-entrust pay-date
     * parameter lookup.
     */
    private Set<Long> orgIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key added here is a field that a later step reads or writes on the entities handed
        // to the transaction; if a new step reads another field, it must be added to this list as
        // well.
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("id");
        list.add("billstatus");
        list.add("bizdate");
        list.add("billtype");
        list.add("paymenttype");
        list.add("payeetype");
        list.add("description");
        list.add("issingle");
        list.add("org");
        list.add("payeracctcash");
        list.add("payeracctbank");
        list.add("payerbank");
        list.add("payee");
        list.add("payeeformid");
        list.add("payeename");
        list.add("payeeaccformid");
        list.add("payeeacctbank");
        list.add("payeebanknum");
        list.add("payeebank");
        list.add("payeebankname");
        list.add("actpayamt");
        list.add("currency");
        list.add("exchangerate");
        list.add("localamt");
        list.add("settletype");
        list.add("settletnumber");
        list.add("fundflowitem");
        list.add("usage");
        list.add("expectdate");
        list.add("reccountry");
        list.add("recprovince");
        list.add("reccity");
        list.add("recaccbankname");
        list.add("recbanknumber");

        list.add("sourcetype");
        list.add("sourcebilltype");
        list.add("sourcebillid");
        list.add("cashier");
        list.add("paydate");
        list.add("bankcheckflag");
        list.add("bankcheckflag_tag");
        list.add("entrance");
        list.add("entrustorg");
        list.add("applyorg");
        list.add("e_actamt");
        list.add("e_localamt");
        list.add("e_fundflowitem");
        list.add("e_remark");
        list.add("e_payableAmt");
        list.add("e_payablelocamt");
        list.add("e_discountamt");
        list.add("e_discountlocamt");
        list.add("e_sourcebillentryid");
        list.add("e_unsettledamt");
        list.add("e_settledamt");
        list.add("e_unsettledlocalamt");
        list.add("e_unlockamt");
        list.add("e_material");
        list.add("e_expenseitem");

        list.add("e_corebillno");
        list.add("e_corebillentryseq");
        list.add("e_sourcebillid");
        list.add("e_corebillid");
        list.add("e_corebillentryid");
        list.add("e_corebilltype");
        list.add("conbillid");
        list.add("conbillentryid");


        list.add("settleorg");
        list.add("paymentchannel");
        list.add("payeetype");
        list.add("payee");
        list.add("isvoucher");
        list.add("isdiffcur");
        list.add("dpamt");
        list.add("agreedrate");
        list.add("fee");
        list.add("dpcurrency");
        list.add("iscrosspay");
        list.add("dplocalamt");
        list.add("dpexchangerate");
        list.add("feecurrency");
        list.add("feeactbank");
        list.add("lossamt");
        list.add("draftbill");
        list.add("exratetable");
        list.add("exratedate");
        list.add("inneraccount");
        list.add("acttradedate");//多账户暂存记账确认部分实际业务日期
        list.add("feepayer");
        list.add("createtime");
        list.add("payeeacctcash");
        list.add("openorg");
        list.add("totalpayamt");
        list.add("payquotation");
        list.add("dppayquotation");
        list.add("agreedquotation");
        list.add("settletype");
        // A dotted key loads a property of a referenced object; batchPayProcess reads
        // settlementtype from the settletype object to detect promissory settlement.
        list.add(String.join(".", "settletype", "settlementtype"));
        list.add("settletnumber");
        list.add("singlestream");
        list.add("basecurrency");
        list.add("paymentidentify");
        list.add("feepaydate");
        list.add("feepay");
        list.add("matchamountpay");
        list.add("unmatchamountpay");
        list.add("unmatchamountrec");
        list.add("matchamountrec");
        list.add("matchflag");
        list.add("auditdate");

        list.add("sourcebilltype");
        list.add("entry");
        list.add(String.join(".", "entry", "e_sourcebillid"));

        // 票据摘要
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));

        // transamount and draftbilllogid of the cas_draftinfo entries become the deal amount and
        // log id per draft in updateCompleteDraftBill.
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));

        list.add(String.join(".", "entry", "e_scheid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Takes the operate key and name from the first validator already in the list, so at least
        // one validator must be registered before this plug-in runs; both are stored as operation
        // variables.
        getOption().getVariables().put("operateKey", ((AbstractValidator) e.getValidators().get(0)).getOperateKey());
        getOption().getVariables().put("operateCNName", ((AbstractValidator) e.getValidators().get(0)).getOperationName());
        // 预付款给供应商收票 业务校验
        e.addValidator(new PaymentPrePayForDraftValidator());
        // 处理预付款是否需要业务校验
        e.addValidator(new PaymentPayPreValidator());
        // 冻结校验
        e.addValidator(new PaymentBillIsFreezeValidator());
        // 日记账服务校验
        e.addValidator(new PaymentPayJournalServiceValidator(journalServiceAdapter));

        Map<String, String> opParams = getOption().getVariables();
        Object byfcaParam = opParams.get("byfca");
        // Overdraft and positive-amount checks are skipped only when byfca is exactly the string
        // "true"; an absent variable or any other value keeps both validators.
        if (!"true".equals(byfcaParam)) {
            // 透支校验
            e.addValidator(new PaymentBillOverDraftValidator());
            // 大于0元校验
            e.addValidator(new PaymentPayValidator());
        }

        // 回写检查器
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
    }



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 同一单据由于存在并发，需要确保当前时间段只有一个能对其进行相同的操作
        // 获取id和单据编号，并存储到map
        Map<String, String> mapOfIdAndbillno = Arrays.stream(args.getDataEntities()).parallel().filter(Objects::nonNull).collect(Collectors.toMap(item -> "pay" + item.getString("id"), item -> item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        // 异常的错误信息拼接串
        StringJoiner errorMsg = new StringJoiner(";");
        // 加锁成功id集合
        List<String> requestIds = new ArrayList<>();
        // 加锁失败id集合
        List<String> requestFailIds = new ArrayList<>();

        // Lock type passed to both batchRequest and batchRelease; onReturnOperation repeats the
        // same literal, so the two must stay equal for releases to match requests.
        String billType = "paylockcas_paybill";
        try {
            logger.info("billno is that:" + SerializationUtils.toJsonString(mapOfIdAndbillno.values()) + " and billType is: " + billType + " and id is:" + SerializationUtils.toJsonString(idSet));
            List<String> billids = new ArrayList<>(idSet);
            // One Boolean per key comes back; false means that key could not be locked for this
            // lock type.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "fi-cas-business", billType);
            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Boolean> next = iterator.next();

                String key = next.getKey();

                if (Boolean.TRUE.equals(next.getValue())) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // All-or-nothing: if any key failed, the keys just obtained are released and nothing
            // enters succLockSet, so onReturnOperation later finds nothing to free.
            if (!requestFailIds.isEmpty()) {
                // 部分单据加锁失败时整批不执行，释放本次已加锁成功的单据
                MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    // One message per failed bill, joined by semicolons, e.g. two failed bills
                    // give "msg1;msg2".
                    errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business"), billno));
                }
            } else {
                succLockSet.addAll(requestIds);
            }


        } catch (Exception e) {
            // Any exception from the mutex service is reduced to one generic message for the user.
            logger.error("to get lock Exception is:", e);
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试", "ReceivErrorCode_33", "fi-cas-business"));
        }


        // A non-empty message means either a lock failed or locking threw; the exception stops the
        // operation for the whole batch.
        if (errorMsg.length() > 0) {
            logger.info("is pay eror is:" + errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }

    }

    /**
     * @param args
     * @Description 解锁
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // Frees the locks recorded in beforeExecuteOperationTransaction; an empty set means
        // locking failed or there was nothing to lock.
        super.onReturnOperation(args);
        logger.info("onReturnOperation");

        if (CollectionUtils.isEmpty(succLockSet)) {
            logger.info("pay afterExecuteOperationTransaction stringList is null");
            return;
        }
        try {
            logger.info("release paylock：" + JSON.toJSONString(succLockSet));
            String billType = "paylockcas_paybill";

            List<String> listRelease = new ArrayList<>(succLockSet);
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(listRelease, "fi-cas-business", billType);
            logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e) {
            logger.error("pay eror is:", e);
            // A failed release is reported to the caller as a failed payment confirmation, yet the
            // finally block still clears the set, so a second call would not try to release again.
            throw new KDBizException(ResManager.loadKDString("确认付款失败", "ReceivErrorCode_31", "fi-cas-business"));
        } finally {
            succLockSet.clear();
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("beginOperationTransaction");
        super.beginOperationTransaction(e);
        Map<String, String> opParams = getOption().getVariables();
        Object opDraftIds = opParams.get("draftids");
        List<Long> draftIds = null;
        DynamicObject[] draftTradeBills = null;
        DynamicObject[] payDraftF7s = null;
        if (opDraftIds != null) {
            // draftids is a JSON array of longs, e.g. "[11,12]" gives [11, 12]; the endorsement
            // trade bills and pay/receive draft F7 objects for these ids are loaded once here for
            // linking and for the rollback path.
            draftIds = JSON.parseArray(opDraftIds.toString(), Long.class);
            // 背书单
            draftTradeBills = queryDraftTradeBills(draftIds);
            // 票据
            payDraftF7s = queryPayRecDraftF7(draftIds);
        }
        // A draftbillno variable marks a call from the draft module; the draft F7 is loaded only
        // when endorse is absent, and batchUpdateValue attaches it to bills under the same
        // condition.
        boolean isFromCdm = opParams.containsKey("draftbillno");
        boolean isEndorse = opParams.containsKey("endorse");

        Object draftBillId = opParams.get("draftbillno");
        DynamicObject draftBill = null;
        if (isFromCdm && !isEndorse) {
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }

        DynamicObject[] payBills = e.getDataEntities();

        //获取单据pkID
        pkIds = Arrays.stream(payBills).parallel().
                map(d -> d.getLong("id")).toArray(Long[]::new);

        // Source bills are the cas_paybill records that operated bills with an applyorg were
        // generated from; they are processed first with isEntrust true.
        DynamicObject[] sourceBills = querySourceBills(pkIds);

        //查询控制资金传递
        orgIds = Arrays.stream(payBills).parallel().filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org"))
                && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Maps org id as a string to the cs088 parameter value; batchPushAp reads it for each
        // bill's org.
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs088");


        // Linking runs before processing so that the catch block below can undo it by releasing
        // the drafts and deleting the relations.
        if (CasHelper.isNotEmpty(draftIds)) {
            // 关联关系构建
            batchLockDraftBill(payBills, draftIds, draftTradeBills, payDraftF7s);
        }
        try {
            // 生成应收和预收
            batchPayProcess(sourceBills, draftBill, true);
            batchPayProcess(payBills, draftBill, false);
            // 推AP
            batchPushAp(payBills, pushMap);
        } catch (Exception ex) {
            logger.error("确认付款处理失败", ex);
            if (CasHelper.isNotEmpty(draftIds)) {
                batchDraftBillRollBack(payBills, draftIds, draftTradeBills);
            }
            // Rethrows so the operation fails; the draft release above runs only when draft ids
            // were supplied.
            throw ex;
        }
        // Bills are reloaded after batchUpdateValue saved them, and only those whose source is a
        // payment application bill are written back as arrived.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        List<DynamicObject> list = new ArrayList<>(dbPaybills.length);
        for (DynamicObject paybill : dbPaybills) {
            if ("cas_payapplybill".equals(paybill.getString("sourcebilltype"))) {
                list.add(paybill);
            }
        }
        PayBillHepler.payApplyBillWriteBackArrival(list, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);

    }

    /**
     * 批量生成应收和预收
     *
     * @param paybills   付款单以及资金调度的付款单
     * @param draftBill  如果是直接从票据过来的payBills中的票据和它相等
     * @param isEntrust
     */
    private void batchPayProcess(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust) {
        // Returns early on empty input, which occurs on the source-bill pass when querySourceBills
        // finds nothing and returns an empty array.
        if (CasHelper.isEmpty(paybills)) {
            logger.info("=======deal with a batch of draft bill, but pay bills is null");
            return;
        }
        Map<String, String> params = getOption().getVariables();
        // 付款单参数制单的时候会删除
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        // All of these are raw strings from operation variables; the helpers parse dpamt and fee
        // with new BigDecimal, so those must hold numbers whenever their option is chosen.
        String agreeRateStr = params.get("agreedrate");
        String dpAmtStr = params.get("dpamt");
        String feeStr = params.get("fee");
        String singleStreamStr = params.get("singlestream");
        String feeactbankStr = params.get("feeactbank");
        String feecurrencyStr = params.get("feecurrency");
        String feepaydateStr = params.get("feepaydate");
        String dpchgrate = params.get("dpexchangerate");
        Boolean updateBool = false;
        // The cs1046 options apply only to the operated bills, not the source bills; since
        // contains is used, several options can run in sequence, DIFF then FEE then FOREIGN, each
        // updating the same bills.
        if (!isEntrust) {
            //外汇换汇、支付手续费走这个----------Start------------

            // 汇兑损益先做吧（目前外汇换汇、汇兑损益、支付手续费，三选一）
            if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
                // The currency-difference path requires agreedrate; without it DIFF does nothing
                // and updateBool stays false.
                if (CasHelper.isNotEmpty(agreeRateStr)) {
                    diffCurPay(paybills, agreeRateStr, dpAmtStr, feeStr);
                    updateBool = true;
                }
            }

            // 支付手续费
            if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                payFeePay(paybills, singleStreamStr, feeStr, feeactbankStr, feecurrencyStr, feepaydateStr);
                updateBool = true;
            }

            // 外汇换汇
            if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                exChgRatePay(paybills, dpchgrate);
                updateBool = true;
            }

            // ------------End------------
        }
        //付款日期、状态tag、票据信息
        batchUpdateValue(paybills, draftBill, isEntrust);

        //生应收和预收
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        // Each bill gets an ap_settle task; a second task for its source type is added only when
        // sourcebilltype is set, so one bill yields one or two tasks.
        for (DynamicObject paybill : paybills) {
            String sourcebilltype = paybill.getString("sourcebilltype");
            if (CasHelper.isNotEmpty(sourcebilltype)) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) paybill.getPkValue());
                taskInfo.setDataEntity(paybill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourcebilltype);
                taskInfos.add(taskInfo);
            }

            WriteBackTaskInfo taskInfo2Ap = new WriteBackTaskInfo();
            taskInfo2Ap.setBillId((Long) paybill.getPkValue());
            taskInfo2Ap.setDataEntity(paybill.getDataEntityType().getName());
            taskInfo2Ap.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo2Ap);
        }
        // Tasks are queued in one call for the whole batch, with PaymentDisposeConsumer handling
        // them.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        PaymentServiceHelper.genReceivingBill(paybills);
        //极速收款推凭证、记账
        if (updateBool) {
            List<DynamicObject> bizBills = new ArrayList<>(10);
            boolean isFromCdm = getOption().getVariables().containsKey("draftbillno");
            boolean cdmBook = getOption().getVariables().containsKey("cdmbook");
            Set<Long> ids = new HashSet<>(paybills.length);
            for (DynamicObject paybill : paybills) {
                //加贝付款的暂时不需要凭证
                if (!"bei".equals(paybill.getString("paymentchannel")) || !PaymentBillPluginHelper.paymentIdentify(paybill)) {
                    DynamicObject settleType = paybill.getDynamicObject("settletype");
                    //付款单结算方式是托收、转账，且托收结算号参数为不强制的，走之前的记账逻辑
                    boolean isPromissory = settleType != null ? SettleMentTypeEnum.PROMISSORY.getValue().equals(settleType.getString("settlementtype")) : false;
                    // Promissory bills are still booked here when the call comes from the draft
                    // module.
                    if (isFromCdm || !isPromissory) {
                        // Same booking rule as batchUpdateValue: no entrustorg, and either not
                        // from the draft module or cdmbook present; e.g. a draft-module call
                        // without cdmbook books nothing.
                        boolean isNeedBook = CasHelper.isEmpty(paybill.get("entrustorg")) && (!isFromCdm || cdmBook);
                        if (isNeedBook && PayBillHepler.isNeedBookJournal(paybill)) {
                            bizBills.add(paybill);
                            ids.add(paybill.getLong("id"));
                        }
                    }
                }
            }

            JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
            Map<Long, Exception> errorResult = new HashMap<>();

            PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
            builder.setIsValidata(Boolean.TRUE);
            // The builder runs in validation mode over the selected bills, and validateBooks
            // records failures by bill id in errorResult.
            journalServiceAdapter.validateBooks(builder, bizBills.toArray(new DynamicObject[0]), errorResult);

            // 极速收款付款记账
            journalServiceAdapter.bookBatch(ids);
        } else {
            //常规付款记账+推凭证
            Set<Long> ids = Arrays.stream(paybills).map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Regular booking uses the field adapter, the same instance given to the
            // journal-service validator.
            journalServiceAdapter.bookBatch(ids);
        }

    }

    /**
     * 批量推AP结算
     *
     * @param paybills
     * @param pushMap
     */
    private void batchPushAp(DynamicObject[] paybills, Map<String, Object> pushMap) {
        List<DynamicObject> pushBills = new ArrayList<>();
        for (DynamicObject paybill : paybills) {
            long sourceId = paybill.getLong("sourcebillid");
            String orgId = paybill.getDynamicObject("org").getString("id");
            // The cs088 value is looked up by the bill's org id string; a bill whose org id is
            // empty is never pushed.
            boolean isPush = EmptyUtil.isEmpty(orgId) ? false : ((Boolean) pushMap.get(orgId)).booleanValue();
            // A bill is pushed only when it has a source id, its org enables the push, and its
            // source type is cas_paybill.
            if (CasHelper.isNotEmpty(sourceId) && isPush && "cas_paybill".equals(paybill.get("sourcebilltype"))) {
                pushBills.add(paybill);
            }
        }

        if (pushBills.size() > 0) {
            // Runs paypusharandsave once for all selected bills as a separate operation with
            // default options.
            OperateServiceHelper.execOperate("paypusharandsave", "cas_paybill", pushBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        logger.info("afterExecuteOperationTransaction");
        // Reloads the operated bills by pkIds so the checks below see the stored status and
        // amounts rather than the in-memory entities.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));

        // Collects source ids of paid bills that carry an applyorg and come from another
        // cas_paybill, the same selection querySourceBills makes but on stored data.
        Long[] sourceBillIds = Arrays.stream(dbPaybills).parallel().filter(paybill -> BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))
                && !CasHelper.isEmpty(paybill.get("applyorg"))
                && "cas_paybill".equals(paybill.get("sourcebilltype"))
                && !CasHelper.isEmpty(paybill.get("sourcebillid")))
                .map(paybill -> paybill.get("sourcebillid")).toArray(Long[]::new);
        DynamicObject[] dbSrcPayBills = null;
        if (CasHelper.isNotEmpty(sourceBillIds)) {
            dbSrcPayBills = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        }
        // handleBills is dbPaybills followed by any source bills, e.g. three bills and one source
        // give length 4 with the source at index 3.
        int arrayLength = 0;
        if (dbSrcPayBills == null || dbSrcPayBills.length == 0) {
            arrayLength = dbPaybills.length;
        } else {
            arrayLength = dbPaybills.length + dbSrcPayBills.length;
        }
        DynamicObject[] handleBills = new DynamicObject[arrayLength];
        System.arraycopy(dbPaybills, 0, handleBills, 0, dbPaybills.length);
        if (dbSrcPayBills != null && dbSrcPayBills.length > 0) {
            System.arraycopy(dbSrcPayBills, 0, handleBills, dbPaybills.length, dbSrcPayBills.length);
        }
        // pregenpurpay runs on both the operated bills and their source bills in one call.
        OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", handleBills, OperateOption.create());

        //凭证检查---对有凭证的数据进行更新
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        Boolean singleStreamBool = false;
        // singleStreamBool becomes true if any reloaded bill has singlestream set, which alone is
        // enough to look for fee payments below.
        for (DynamicObject paybill : dbPaybills) {
            if (paybill.getBoolean("singlestream")) {
                singleStreamBool = true;
            }
            if (BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))) {
                batchCheckBills.add(paybill);
            }
        }
        // Voucher checks run only on bills whose stored status is paid.
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);


        Map<String, String> params = getOption().getVariables();
        // parseBoolean returns false for a missing variable, so generatepay is true only when the
        // variable is "true" in any case.
        Boolean generatepay = Boolean.parseBoolean(params.get("generatepay"));
        if (generatepay || singleStreamBool) {
            //生成支付手续费
            DynamicObject[] feePayBills = Arrays.stream(dbPaybills.clone()).parallel().filter(paybill -> paybill.getBoolean("singlestream") && paybill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0 && !paybill.getBoolean("feepay")).toArray(DynamicObject[]::new);
            if (feePayBills.length > 0) {
                OperateOption create = OperateOption.create();
                // feepaysave set to "1" is passed as an operation variable to pushfeepay.
                create.setVariableValue("feepaysave", "1");
                OperateServiceHelper.execOperate("pushfeepay", "cas_paybill", feePayBills, create);
            }
        }

        //同步预算参数
        OperateServiceHelper.execOperate("synctrigger", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        // 调接口释放现金转固
        PaymentSaleServiceHelper.convertPur(args.getDataEntities(), true);

        Map<String, String> params = getOption().getVariables();
        // Draft completion is skipped only when fromdraw is present and non-empty; an absent or
        // empty value runs it.
        if (!params.containsKey("fromdraw") || !CasHelper.isNotEmpty(params.get("fromdraw"))) {
            updateCompleteDraftBill(args.getDataEntities());
        } else {
            logger.info("is from draw");
        }
    }

    /**
     * 付款背书当期完结更新当期余额
     *
     * @param payBills
     */
    private void updateCompleteDraftBill(DynamicObject[] payBills) {
        logger.info("deal billlog start");
        List<DraftLockInfo> releaseDraftAmountLockInfos = new ArrayList<>(8);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // Only bills settled by draft or check whose source is not cdm_drafttradebill are
            // handled; the rest are only logged.
            if ((!isDraftSettleType && !checkDraft) || isFromcdm) {
                logger.info("is not draftType or is from cdm" + payBill.getString("billno"));
            } else {
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                Set<Long> needReleaseDraftIds = new HashSet<>(8);
                HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
                //付款没有流水id的，以该单下面的票据F7来更新票据
                HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
                DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");

                // 没有从票据汇总那里来的走下面的清空逻辑
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    Set<Long> needLockDraftIds = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                            .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    // Loads id and amount of those drafts; an empty id set yields an empty array
                    // and so an empty amount map.
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"),
                            (o1, o2) -> o1, HashMap::new));
                    needReleaseDraftIds = needLockDraftIds;
                } else {
                    // 从票据汇总那来付款的走下面的对应逻辑

                    needReleaseDraftIds = (Set) draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    // 取实际处理金额
                    draftIdDealAmountMap = (HashMap) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"),
                            (o1, o2) -> o1, HashMap::new));
                    draftIdLogIdMap = (HashMap) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"),
                            (o1, o2) -> o1, HashMap::new));
                }

                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (Long releaseDraftId : needReleaseDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(releaseDraftId);
                    // Missing values fall back to zero amount and log id 0, e.g. a draft id with
                    // no loaded record is completed with amount 0.
                    BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId) == null ? BigDecimal.ZERO :
                            draftIdDealAmountMap.get(releaseDraftId);
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    Long billLogId = draftIdLogIdMap.get(releaseDraftId) == null ? 0L : draftIdLogIdMap.get(releaseDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    // Every sub-record is sent as an endorsement completion.
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }
                // A bill without any drafts adds nothing, so no empty lock info is sent.
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                    releaseDraftAmountLockInfos.add(draftLockInfo);
                }
            }

        }

        if (!CollectionUtils.isEmpty(releaseDraftAmountLockInfos)) {
            // All bills' completions go to the draft lock helper in a single call, and only when
            // at least one bill contributed.
            draftLockServiceHelper.releaseOrLockDraft(releaseDraftAmountLockInfos);
        }
        logger.info("deal billlog end");
    }


    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Delegates to the draft lock helper's rollback, using the same instance that
        // updateCompleteDraftBill called.
        draftLockServiceHelper.rollback();
    }


    private DynamicObject[] querySourceBills(Long[] ids) {
        if (EmptyUtil.isEmpty(ids)) {
            return new DynamicObject[0];
        }

        // Keeps operated ids whose source type is cas_paybill and whose applyorg is set and
        // non-zero, e.g. bill 5 with sourcebillid 3 gives source bill 3, then loads the full
        // source bills.
        QFilter qFilters[] = {new QFilter("id", "in", ids),
                new QFilter("sourcebilltype", "=", "cas_paybill"),
                new QFilter("applyorg", "is not null", null),
                new QFilter("applyorg", "!=", 0)};
        DynamicObjectCollection srcPayBills = QueryServiceHelper.query("cas_paybill", "sourcebillid", qFilters);
        if (CasHelper.isNotEmpty(srcPayBills)) {
            Long[] sourceBillIds = srcPayBills.parallelStream().map(d -> d.getLong("sourcebillid")).toArray(Long[]::new);
            DynamicObject[] list = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
            return list;
        }
        return new DynamicObject[0];
    }

    private DynamicObject[] queryDraftTradeBills(List<Long> draftIds) {
        if (EmptyUtil.isEmpty(draftIds)) {
            return new DynamicObject[0];
        }
        // Finds audited endorsement trade bills whose entries hold any of the given draft ids;
        // they are loaded fully so relations can be saved against them.
        QFilter qFilters[] = {
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("tradetype", "=", "endorse"),
                new QFilter("entrys.draftbill.id", "in", draftIds)};
        DynamicObjectCollection drafttrans = QueryServiceHelper.query("cdm_drafttradebill", "id", qFilters);
        if (CasHelper.isNotEmpty(drafttrans)) {
            Long[] drafttranIds = drafttrans.parallelStream().map(d -> d.getLong("id"))
                    .toArray(Long[]::new);
            return BusinessDataServiceHelper.load(drafttranIds,
                    MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));

        }
        return new DynamicObject[0];
    }

    private DynamicObject[] queryPayRecDraftF7(List<Long> draftIds) {
        if (EmptyUtil.isEmpty(draftIds)) {
            return new DynamicObject[0];
        }
        // The draft ids are used directly as primary keys of the pay/receive draft F7 entity.
        return BusinessDataServiceHelper.load(draftIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
    }

    /**
     * 批量票据关联关系构建
     *
     * @param payBills 付款单以及资金调度的付款单
     */
    private void batchLockDraftBill(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] draftTradeBills, DynamicObject[] payDraftF7s) {
        // Every operated bill is linked to every trade bill, so 2 bills and 3 trade bills save 6
        // relations; each bill's draftbill field is then set to all the loaded F7 objects.
        for (DynamicObject payBill : payBills) {
            // 上游单据背书单
            for (DynamicObject tradeBill : draftTradeBills) {
                // Each relation is saved in its own new transaction, closed by try-with-resources,
                // so it does not share the outer operation transaction.
                try (TXHandle h = TX.requiresNew()) {
                    CasBotpHelper.saveRelation(DBRouteConst.TMC, payBill, tradeBill);
                }
            }
            //设置票据F7
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(payBill, "draftbill", payDraftF7s);
            payBill.set("draftbill", draftDataColl);
        }
    }

    /**
     * Builds one lock info per bill listing every draft id for release, sends them as a JSON
     * string to the draft module's lock service, then deletes the relations of each trade bill in
     * new transactions.
     */
    private void batchDraftBillRollBack(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] draftTradeBills) {
        List<DraftLockInfo> lockInfoList = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.getReleaseBillIdList().addAll(draftIds);
            lockInfoList.add(draftLockInfo);
        }

        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        for (DynamicObject tradeBill : draftTradeBills) {
            try (TXHandle h = TX.requiresNew()) {
                CasBotpHelper.deleteRation("cas_paybill", new Long[]{}, tradeBill.getLong("id"));
            }
        }
    }

    private void batchUpdateValue(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust) {
        Map<String, String> params = getOption().getVariables();
        // 付款单参数制单的时候会删除
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";

        boolean isFromCdm = params.containsKey("draftbillno");
        boolean cdmBook = params.containsKey("cdmbook");
        boolean endorse = params.containsKey("endorse");
        // The current user becomes cashier on bills that need booking.
        long currUserId = RequestContext.get().getCurrUserId();

        // 查询付款日取值参数
        Map<String, Object> paydateMap = null;
        // The source-bill pass builds its own org set because orgIds holds only the operated
        // bills' orgs; the operated pass reuses orgIds.
        if (isEntrust) {
            Set<Long> sourceOrgIds = Arrays.stream(paybills).parallel().filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org"))
                    && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                    .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(sourceOrgIds), "selectpaydate");
        } else {
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "selectpaydate");
        }

        for (DynamicObject paybill : paybills) {
            // 付款日期
            Date payDate = confirmPayDate(paybill, cs1046, params, paydateMap);
            paybill.set("paydate", payDate);

            // 已付款状态
            paybill.set("billstatus", BillStatusEnum.PAY.getValue());
            /*如果是集团归集中心发起的付款，所有单据不再走收款处理，等待归集中心收款，登记流水记账
             */
            boolean isNeedBook = CasHelper.isEmpty(paybill.get("entrustorg")) && (!isFromCdm || cdmBook);
            logger.info("---->>> this bill[{}] needbook={}", paybill.getString("billno"), isNeedBook);
            if (isNeedBook) {
                // 经办人
                paybill.set("cashier", currUserId);
            }

            // For draft-module calls without endorse, the draft loaded in
            // beginOperationTransaction becomes the bill's draftbill value.
            if (isFromCdm && !endorse) {
                // 来自票据，设置票据F7
                DynamicObjectCollection draftColl = MultiBaseDataHelper.generateMultiPropValue(paybill, "draftbill", new DynamicObject[]{draftBill});
                logger.info("=======开票登记反写结算号，billno:{}", paybill.getString("billno"));
                paybill.set("draftbill", draftColl);
            }

        }

        // One save persists status, dates, cashier, drafts and any changes the cs1046 helpers made
        // earlier.
        SaveServiceHelper.save(paybills);
    }

    private Date confirmPayDate(DynamicObject payBill, String casParam1046, Map<String, String> params, Map<String, Object> paydateMap) {
        Date payDate = null;
        String paydateStr = "";
        // With the PAYDATE option in cs1046, the paydate variable is parsed as yyyy-MM-dd
        // HH:mm:ss; a blank or missing value leaves null here.
        if (casParam1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
            Object payDateObj = params.get("paydate");
            if (payDateObj != null && StringUtils.isNotBlank(payDateObj.toString())) {
                payDate = DateUtils.stringToDate(payDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
            }
        } else {
            // Otherwise the org's selectpaydate value picks the source field; an absent or unknown
            // value falls back to expectdate, e.g. "sysdate" gives the current time.
            String orgId = payBill.getDynamicObject("org").getString("id");
            Object value = (String) paydateMap.get(orgId);
            paydateStr = value == null ? "expectdate" : value.toString();
            switch (paydateStr) {
                case "expectdate":
                    payDate = payBill.getDate("expectdate");
                    break;
                case "bizdate":
                    payDate = payBill.getDate("bizdate");
                    break;
                case "sysdate":
                    payDate = new Date();
                    break;
                case "auditdate":
                    payDate = payBill.getDate("auditdate");
                    break;
                default:
                    payDate = payBill.getDate("expectdate");
                    break;
            }
        }
        // 如果参数没有配置时间不为空的 时间  默认为期望日期
        if (payDate == null) {
            payDate = payBill.getDate("expectdate");
            if ((payDate == null) && "fca_transupbill".equalsIgnoreCase(payBill.getString("sourcebilltype"))) {
                payDate = payBill.getDate("paydate");
            }
        }

        //下游传过来的付款日期
        if (params.containsKey("bizFinishDate") && CasHelper.isNotEmpty(params.get("bizFinishDate"))) {
            logger.info("bizFinishDate is that:" + params.get("bizFinishDate"));
            payDate = DateUtils.stringToDate(params.get("bizFinishDate"), "yyyy-MM-dd");
        }

        return payDate;
    }


    private void diffCurPay(DynamicObject[] paybills, String agreeRate, String dpAmtStr, String fee) {
        // dpamt, agreedrate and fee from the variables are written only to bills flagged
        // isdiffcur; other bills keep their values.
        BigDecimal dpAmt = new BigDecimal(dpAmtStr);

        for (DynamicObject paybill : paybills) {
            // 目前外币账戶支付时
            if (paybill.getBoolean("isdiffcur")) {
                paybill.set("dpamt", dpAmt);
                paybill.set("agreedrate", agreeRate);
                paybill.set("fee", fee);
                BigDecimal dpEcr = paybill.getBigDecimal("dpexchangerate");
                DynamicObject baseCy = paybill.getDynamicObject("basecurrency");
                String dpQta = paybill.getString("dppayquotation");
                // dplocalamt is dpamt converted with dpexchangerate and the dppayquotation mode,
                // rounded to the base currency's amtprecision; lossamt is localamt minus
                // dplocalamt, e.g. 700.00 - 695.50 = 4.50.
                BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpEcr, dpQta, baseCy.getInt("amtprecision"));
                BigDecimal localAmt = paybill.getBigDecimal("localamt");
                paybill.set("dplocalamt", dpLocalAmt);
                paybill.set("lossamt", localAmt.subtract(dpLocalAmt));
                updateMatchAmt(paybill);
            }
        }
    }

    private void payFeePay(DynamicObject[] paybills, String singleStreamStr, String feeStr, String feeactbankStr, String feecurrencyStr, String feepaydateStr) {
        BigDecimal fee = new BigDecimal(feeStr);

        boolean isSingle = Boolean.parseBoolean(singleStreamStr);


        // A blank fee pay date clears feepaydate on every bill.
        Date feePayDate = StringUtils.isNoneBlank(feepaydateStr) ? DateUtils.stringToDate(feepaydateStr, "yyyy-MM-dd HH:mm:ss") : null;

        // Bank account and fee currency are loaded only for a non-empty, non-zero id string;
        // otherwise null clears the field.
        DynamicObject bank = CasHelper.isNotEmpty(feeactbankStr) && Long.parseLong(feeactbankStr) != 0 ? BusinessDataServiceHelper.loadSingle(feeactbankStr, "bd_accountbanks") : null;
        DynamicObject feeCurrency = CasHelper.isNotEmpty(feecurrencyStr) && Long.parseLong(feecurrencyStr) != 0 ? BusinessDataServiceHelper.loadSingle(feecurrencyStr, "bd_currency") : null;

        for (DynamicObject paybill : paybills) {
            paybill.set("feepaydate", feePayDate);
            // 是否包含手续费
            paybill.set("singlestream", isSingle);
            paybill.set("fee", fee);
            paybill.set("feeactbank", bank);
            paybill.set("feecurrency", feeCurrency);
            // With singlestream the fee is excluded from totalpayamt; otherwise totalpayamt is
            // dpamt plus fee, e.g. 1000 + 5 = 1005.
            if (isSingle) {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt"));
            } else {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt").add(fee));
            }
            // 修改匹配金额和未匹配金额，以及匹配状态
            updateMatchAmt(paybill);
        }

    }

    private void exChgRatePay(DynamicObject[] paybills, String dpchr) {
        // Runs only for a non-blank, non-zero rate; a non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        if (StringUtils.isNotBlank(dpchr) && BigDecimal.ZERO.compareTo(new BigDecimal(dpchr)) != 0) {
            for (DynamicObject paybill : paybills) {
                paybill.set("dpexchangerate", dpchr);
                // Bills not flagged isdiffcur take the same rate as their exchangerate too, before
                // calculateAmt recomputes the amounts from it.
                if (!paybill.getBoolean("isdiffcur")) {
                    paybill.set("exchangerate", dpchr);
                }
                PaymentFillPropHelper.calculateAmt(paybill, false);
                // 修改匹配金额和未匹配金额，以及匹配状态
                updateMatchAmt(paybill);
            }
        }
    }

    /**
     * 修改匹配金额和未匹配金额，以及匹配状态
     *
     * @param payBill
     */
    private void updateMatchAmt(DynamicObject payBill) {
        // 还未匹配的金额
        boolean isSingle = payBill.getBoolean("singlestream");
        // Unmatched pay amount is dpamt minus matchamountpay, plus the fee unless singlestream,
        // e.g. dpamt 1000, matched 400, fee 5, not single gives 605.
        BigDecimal fee = payBill.getBigDecimal("fee");
        //付款单
        BigDecimal matchAmountPay = payBill.getBigDecimal("matchamountpay");
        BigDecimal umMatchPay = payBill.getBigDecimal("dpamt").subtract(matchAmountPay);
        if (!isSingle) {
            umMatchPay = umMatchPay.add(fee);
        }

        // matchflag becomes 2 only when both the unmatched and matched amounts are non-zero;
        // otherwise the stored flag is left unchanged.
        if (BigDecimal.ZERO.compareTo(umMatchPay) != 0 && BigDecimal.ZERO.compareTo(matchAmountPay) != 0) {
            // 部分匹配
            payBill.set("matchflag", "2");
        }
        payBill.set("unmatchamountpay", umMatchPay);

        BigDecimal matchAmountRec = payBill.getBigDecimal("matchamountrec");
        // The receive side uses the same formula with matchamountrec, and either side alone can
        // set the partial flag.
        BigDecimal umMatchRec = payBill.getBigDecimal("dpamt").subtract(matchAmountRec);
        if (!isSingle) {
            umMatchRec = umMatchRec.add(fee);
        }

        payBill.set("unmatchamountrec", umMatchRec);

        if (BigDecimal.ZERO.compareTo(umMatchRec) != 0 && BigDecimal.ZERO.compareTo(matchAmountRec) != 0) {
            // 部分匹配
            payBill.set("matchflag", "2");
        }
    }

}
