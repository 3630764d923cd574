/*
 * Submit operation for payment bills. It asks the framework to load a long list of header and
 * entry fields, then registers a chain of validators for the submitted bills. Inside the
 * transaction, each bill's settlement totals, settlement status, match fields and entry types are
 * recomputed first. Bills that have a source bill type are then grouped by that type, so their
 * entry amounts can be locked and write-back tasks can be queued against the source documents.
 * After the transaction, bills whose source is fr_glreim_paybill also get a realtime write-back
 * task handled by PaymentDisposeConsumer.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.opplugin.overdraft.PaymentBillOverDraftValidator;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AccountFreezeSubmitValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBeforeSubmitValidator;
import kd.fi.cas.validator.PaymentBeiValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentBillSubmitValidator;
import kd.fi.cas.validator.PaymentCashSubmitValidator;
import kd.fi.cas.validator.PaymentCrossSubmitValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.PaymentCrossTranValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.validator.paymentbill.PaymentWriteFrGlPayValidator;

/**
 * 付款单提交op
 */
public class PaymentSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by every instance; used to log entry amounts in commonProcess and to record which
     * lock routine ran.
     */
    private static Log logger = LogFactory.getLog(PaymentSubmitOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields read later in this class must appear in this list: exchangerate, payquotation,
        // basecurrency, billtype, org, payee, sourcebilltype, the match amounts and the entry
        // amounts. Keys are appended as plain list entries, so a key may appear more than once.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bilfieldKeysatus");
        fieldKeys.add("bizdate");
        fieldKeys.add("paymenttype");
        fieldKeys.add("payeetype");
        fieldKeys.add("description");
        fieldKeys.add("issingle");
        fieldKeys.add("org");
        fieldKeys.add("payeracctcash");
        fieldKeys.add("payeracctbank");
        //添加付款银行
        fieldKeys.add("payerbank");
        fieldKeys.add("payee");
        fieldKeys.add("payeeformid");
        fieldKeys.add("payeename");
        fieldKeys.add("payeeaccformid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeebank");
        fieldKeys.add("payeebankname");
        fieldKeys.add("entrustorg");
        fieldKeys.add("billno");
        fieldKeys.add("inneraccount");
        //头_实际付款金额
        fieldKeys.add("actpayamt");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("localamt");
        fieldKeys.add("settletype");
        fieldKeys.add("settletnumber");
        fieldKeys.add("fundflowitem");
        fieldKeys.add("usage");
        fieldKeys.add("expectdate");
        fieldKeys.add("reccountry");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("recaccbankname");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("sourcetype");
        fieldKeys.add("entrance");

        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
        fieldKeys.add("draftbill");
        fieldKeys.add("ispersonpay");
        //实际付款金额录入框
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_remark");
        fieldKeys.add("e_payableAmt");
        fieldKeys.add("e_lockAmt");
        fieldKeys.add("e_unlockAmt");
        fieldKeys.add("e_sourcebillid");
        fieldKeys.add("e_sourcebillentryid");
        fieldKeys.add("settleorg");
        fieldKeys.add("payeetype");
        fieldKeys.add("payee");
        fieldKeys.add("modifier");
        fieldKeys.add("paymentchannel");
        //增加收款单位名称，bos收款单位
        fieldKeys.add("payee");
        fieldKeys.add("payeename");
        fieldKeys.add("itempayee");
        fieldKeys.add("itempayeetype");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeeacctbank");

        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpamt");//付款金额
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("dplocalamt");
        //交易损失金额
        fieldKeys.add("lossamt");
        fieldKeys.add("iscrosspay");
        fieldKeys.add("contractno");
        fieldKeys.add("recswiftcode");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("crosstrantype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("creator");
        fieldKeys.add("billno");
        fieldKeys.add("isheadpush");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourceentry");
        fieldKeys.add("entry");
        fieldKeys.add("e_unsettledamt");
        //手续费付款单位
        fieldKeys.add("feepayer");
        fieldKeys.add("feeactbank");
        fieldKeys.add("feecurrency");
        fieldKeys.add("fee");
        //合计付款原币
        fieldKeys.add("totalpayamt");
        //未结算本币金额汇总
        fieldKeys.add("e_unsettledlocalamt");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("e_payablelocamt");
        fieldKeys.add("e_material");
        fieldKeys.add("e_discountamt");
        fieldKeys.add("e_discountlocamt");
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_lockamt");
        fieldKeys.add("e_unlockamt");
        fieldKeys.add("e_settledamt");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_corebilltype");
        fieldKeys.add("e_scheid");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_remark");
        fieldKeys.add("entrustorg");
        fieldKeys.add("e_settleorg");
        fieldKeys.add("payquotation");
        fieldKeys.add("exratedate");
        fieldKeys.add("exratetable");
        fieldKeys.add("exchangerate");
        fieldKeys.add("dpexratedate");
        fieldKeys.add("dpexratetable");
        fieldKeys.add("agreedrate");
        fieldKeys.add("dppayquotation");
        fieldKeys.add("agreedquotation");
        fieldKeys.add("basecurrency");
        fieldKeys.add("settletype");
        // The dotted path loads the settlementtype sub-field of the settletype base data, so the
        // settletype object handed to the cash check in commonProcess carries that sub-field.
        fieldKeys.add(String.join(".", "settletype","settlementtype"));
        fieldKeys.add("settletnumber");
        fieldKeys.add("billtype");
        fieldKeys.add("singlestream");
        fieldKeys.add("paymentterm");
        fieldKeys.add("payernumber");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("inforpayment");
        fieldKeys.add("recemail");
        fieldKeys.add("informrecemail");
        fieldKeys.add("paymentterm");

        fieldKeys.add("paymentfps");
        fieldKeys.add("paymentareacode");
        //结算状态相关字段
        fieldKeys.add("settlestatus");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("unsettleamountbase");
        fieldKeys.add("settleamount");
        fieldKeys.add("settleamountbase");
        fieldKeys.add("e_settledlocalamt");
        fieldKeys.add("payeenumber");
        //关联其它流程
        fieldKeys.add("relateotherflow");
        //匹配金额_收款
        fieldKeys.add("matchamountrec");
        fieldKeys.add("unmatchamountrec");
        //匹配金额_付款
        fieldKeys.add("matchamountpay");
        fieldKeys.add("unmatchamountpay");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("matchflag");

        fieldKeys.add("entry");
        // Dotted paths starting with entry address fields of each row in the entry collection
        // rather than header fields.
        fieldKeys.add("entry.e_sourcebillid");
        fieldKeys.add("entry.e_sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("entrance");

        fieldKeys.add("entrance");
        fieldKeys.add("entry.e_paymenttype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are registered in this order through both addValidator and
        // getValidators().add. Both forms register on the same event, so the choice of form does
        // not change which checks run.
        super.onAddValidators(e);
        //校验账户是否冻结
        e.addValidator(new AccountFreezeSubmitValidator());

        //提交前的校验
        e.addValidator(new PaymentBeforeSubmitValidator());
        //付款金额与累计支付金额相等时，允许付款明细为空，否则报错
        PaymentDiffPayEmptyValidator paymentDiffPayEmptyValidator = new PaymentDiffPayEmptyValidator();
        e.getValidators().add(paymentDiffPayEmptyValidator);

        //保存校验校验
        e.addValidator(new PaymentSaveValidator());
        //付款单透支校验
        e.addValidator(new PaymentBillOverDraftValidator());
        //提交前检查
        e.addValidator(new PaymentBillSubmitValidator());
        //转单保存校验  除了payMentbill直接新增保存不做校验
        e.addValidator(new PaymentBillEndorseSaveValidator());
        //跨行付款单校验
        e.addValidator(new PaymentCrossTranValidator());
        //校验收付款单类型
        PaymentDynamicValidator paymentDynamicValidator = new PaymentDynamicValidator();
        e.getValidators().add(paymentDynamicValidator);
        //跨境付款单提交校验
        PaymentCrossSubmitValidator paymentCrossSubmitValidator = new PaymentCrossSubmitValidator();
        e.getValidators().add(paymentCrossSubmitValidator);

        PaymentCashSubmitValidator paymentCashSubmitValidator = new PaymentCashSubmitValidator();
        e.getValidators().add(paymentCashSubmitValidator);
        PaymentSynSaveValidator paymentSynSaveValidator = new PaymentSynSaveValidator();
        e.getValidators().add(paymentSynSaveValidator);
        //accountbank 组织收付款初始化校验  单据上的现金账户和银行账户组织是否已经初始化
        e.getValidators().add(new OrgFinishinitValidator());
        //北亚支付单保存前校验
        e.getValidators().add(new PaymentBeiValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        //校验结算类型
        e.getValidators().add(new PaymentTypeValidator());
        //fr-冻结金额校验
        e.addValidator(new PaymentBillIsFreezeValidator());
        //fr-企业垫付逻辑
        e.addValidator(new PaymentWriteFrGlPayValidator());

        //付款申请单回写校验器
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));

        //判断是否锁定交易账户或银转银
        TxLockValidator txLockValidator = new TxLockValidator();
        e.getValidators().add(txLockValidator);

        // 主子账户校验器
        e.getValidators().add(new MainTransferValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The grouping is built before commonProcess runs, but it holds references to the same
        // bill objects. specialProcess therefore sees every value that commonProcess and the
        // entry-type fill have already set. Bills with an empty sourcebilltype land in no group
        // and get only the common processing.
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, List<DynamicObject>> dataGroup = Arrays.stream(dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));
        // Every bill goes through the common settlement and match processing, whether or not it
        // has a source bill.
        Arrays.stream(dataEntities).forEach(paybill -> commonProcess(paybill));
        for(DynamicObject info : dataEntities){
            //补充收付款类型
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
        }
        // Source-specific locking and write-back run last, once per distinct source bill type,
        // with all bills of that type in one list.
        if (EmptyUtil.isNoEmpty(dataGroup)) {
            for (Map.Entry<String, List<DynamicObject>> data : dataGroup.entrySet()) {
                specialProcess(data.getKey(), data.getValue());
            }
        }
    }


    /**
     * 单据公共处理
     * @param payBill
     */
    private void commonProcess(DynamicObject payBill ) {
        // Works one bill at a time: entry amounts are rolled up into header settlement totals, the
        // settlement status is derived from them, and then long source numbers, match info and the
        // fee bank are normalised.
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        //结算条目信息如果用户没有录入，则需要从下推源单带过来
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
        //本位币金额精度
        int round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
        String quotation = payBill.getString("payquotation");
        for (DynamicObject entry : entryColl) {
            //应付金额
            BigDecimal ePayableAmt = entry.getBigDecimal("e_payableamt");
            //锁定金额
            BigDecimal eLockamt = entry.getBigDecimal("e_lockamt");
            //已结算金额
            BigDecimal eSettledamt = entry.getBigDecimal("e_settledamt");

            // Derived entry values go through setValueIfAbsent. For example, payable 100 and
            // locked 30 give an unlocked amount of 70; the helper decides whether a value already
            // on the entry is kept.
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", ePayableAmt.subtract(eLockamt));
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", ePayableAmt.subtract(eSettledamt));
            logger.info("应付金额：{}，已锁定金额：{}，已结算金额：{}", ePayableAmt, eLockamt, eSettledamt);
            // The local amount is converted from the full payable amount, not from payable minus
            // settled, using the header exchange rate and quotation and rounded to the base
            // currency precision.
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(ePayableAmt, exchangeRate, quotation, round);
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);
            //计算主表的已结算金额和未结算金额
            settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
            //已结算金额本币
            settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            //未结算金额
            unsettledamt = unsettledamt.add(ePayableAmt);
            //未结算金额本币
            unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
        }
        payBill.set("settleamount", settledamt);
        payBill.set("settleamountbase", settledlocalamt);
        payBill.set("unsettleamount", unsettledamt);
        payBill.set("unsettleamountbase", unsettledlocalamtAll);
        //结算状态
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            payBill.set("settlestatus", "settled");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "partsettle");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "unsettle");
        }
        //源单唯一id拼接字符超过最大长度，截取拼接
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // A number longer than 255 characters keeps its first 252 characters and gains "...", so
        // the stored value is exactly 255 characters long; for example, 300 characters become 252
        // plus 3.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            payBill.set("sourcebillnumber", sourcebillnumber);
        }

        // The object is built only for the work its constructor does on payBill; no reference to
        // it is kept.
        new BillPropertyValueHandle(payBill);

        //匹配信息处理
        dealMatchInfo(payBill);

        //校验手续费付款银行
        boolean isCash = BaseDataHelper.isSettleTypeCash(payBill.getDynamicObject("settletype"));
        //isCash 为true ，就是现金 ，就清空手续费付款银行
        if (isCash) {
            payBill.set("feeactbank", null);
        }
    }

    /**
     * 对一些数据的特殊处理
     * @param sourceBillType
     * @param bills
     */
    private void specialProcess(final String sourceBillType, final List<DynamicObject> bills){
        // Dispatches on source bill type. ar_finarbill locks amounts and then calls
        // writeBackSourceBill, which queues nothing for that type. cas_payapplybill,
        // cas_transferapply and lc_arrival fall through to the same write-back call.
        switch (sourceBillType){
            case "ar_finarbill":    //应收单
                //锁定金额
                lockEntryAmtForArBill(bills);
                writeBackSourceBill(sourceBillType, bills);
                break;
            case "cas_payapplybill":
                //回写付款申请
            case "cas_transferapply":
                //转账申请单
            case "lc_arrival":
                //到单
                writeBackSourceBill(sourceBillType, bills);
                break;
            // There is no break here, so ap_finapbill bills are locked and then fall into default.
            // In default, lockEntryAmt returns at once for this type, and batchWrite runs with the
            // submit write-back consumer.
            case "ap_finapbill":
                //锁定金额
                lockEntryAmtForApBill(bills);
            // Every other source type, such as ap_payapply or fr_glreim_paybill, reaches this
            // branch: lockEntryAmt filters on type itself, and the batch write-back always runs.
            default:
                lockEntryAmt(sourceBillType, bills);
                WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
        }
    }

    /**
     * 只有应付付款申请单且源单需要锁定金额时才更新锁定信息
     * @param sourceBillType
     * @param bills
     */
    private void lockEntryAmt(final String sourceBillType, final List<DynamicObject> bills){
        // Only ap_payapply sources take part. Bills without a sourcebillid are dropped, and the
        // service helper reports which of the remaining source ids need their amounts locked.
        if(!"ap_payapply".equals(sourceBillType))
            return;
        Set<Long> sourceIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        if(EmptyUtil.isEmpty(sourceIds))
            return;
        Set<Long> needLockAmtSourceIds = PaymentServiceHelper.getNeedLockAmtSourceIds(sourceBillType, sourceIds);
        if(needLockAmtSourceIds.size() > 0){
            // Only bills whose sourcebillid the helper returned are locked, using the same
            // full-lock routine as ap_finapbill.
            lockEntryAmtForApBill(bills.stream().filter(d -> needLockAmtSourceIds.contains(d.getLong("sourcebillid"))).collect(Collectors.toList()));
        }
    }

    /**
     * 回写源单
     * @param sourceBillType
     * @param bills
     */
    private void writeBackSourceBill(String sourceBillType, List<DynamicObject> bills) {
        //付款申请单回写之前特殊处理
        if ("cas_payapplybill".equals(sourceBillType)) {
            Map<String, Object> param = new HashMap<>();
            DynamicObject[] billArrary = bills.toArray(new DynamicObject[]{});
            param.put("infos", billArrary);
            WriteBackTaskHelper.batchAddRealtimeTask(billArrary, "cas_payapplybill", WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class, param);


            //回写付款申请单的其他申请单
            for (DynamicObject info : bills) {
                PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
            }
        } else if (!"ar_finarbill".equals(sourceBillType)) {
            //统一回写逻辑处理
            for(DynamicObject info : bills){
                Map<String, Object> param = new HashMap<>(1);
                param.put("info", info);
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class, param);
            }
        }
    }

    /**
     * Locks each entry in full: the locked amount becomes the payable amount and the unlocked
     * amount becomes zero. Unlike the ap routine, it leaves e_unsettledamt unchanged.
     */
    private void lockEntryAmtForArBill(List<DynamicObject> bills) {
        logger.info("ar_finarbill is disposed!");
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 处理匹配信息
     * @param paymentBill
     */
    private void dealMatchInfo(DynamicObject paymentBill) {
        // Both flags compare the bill type id with fixed constants: isSame is true only for the
        // PAYBILL_SYN type, and isNotCash is true for any type other than PAYBILL_CASH.
        final boolean isSame = Long.compare(BillTypeConstants.PAYBILL_SYN.longValue(), paymentBill.getLong("billtype.id")) == 0;
        final boolean isNotCash = Long.compare(BillTypeConstants.PAYBILL_CASH.longValue(), paymentBill.getLong("billtype.id")) != 0;
        String payeeType = paymentBill.getString("payeetype");
        // org must be set on the bill. payee is read as an id so that it can be compared with the
        // paying org's id.
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        Long payeeId = paymentBill.getLong("payee");

        //关联其它流程
        if (isSame || (isNotCash && "bos_org".equals(payeeType) && (payeeId.compareTo(payerId) == 0))) {
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(paymentBill.getDynamicObject("org").getLong("id"), "cs1047");
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow", Boolean.FALSE);
        }

        //收款匹配信息处理
        BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
        // When no receipt amount is matched, the whole dpamt counts as unmatched receipt. For
        // example, dpamt 500 gives matchamountrec 0 and unmatchamountrec 500.
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
            paymentBill.set("matchamountrec", BigDecimal.ZERO);
            paymentBill.set("unmatchamountrec", paymentBill.getBigDecimal("dpamt"));
        }
        String sourceBillType = paymentBill.getString("sourcebilltype");
        // For bei_intelpay sources, the payment side counts as fully matched. matchflag becomes
        // "1" when the bill does not relate to another flow, or "2" when it does and unmatched
        // receipt is above zero. In any other case matchflag keeps its previous value.
        if(EmptyUtil.isNoEmpty(sourceBillType) && "bei_intelpay".equals(sourceBillType)){
            paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay", BigDecimal.ZERO);

            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");

            if(!paymentBill.getBoolean("relateotherflow")){
                paymentBill.set("matchflag", "1");
            }else if(BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0){
                //关联其它流程，未匹配收款大于零
                paymentBill.set("matchflag", "2");
            }
        }else if(kd.fi.cas.util.StringUtils.isEmpty(paymentBill.getString("matchflag")) || "0".equals(paymentBill.getString("matchflag"))){
            paymentBill.set("matchamountpay", BigDecimal.ZERO);
            paymentBill.set("unmatchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("matchflag", "0");
        }
    }

    /**
     * 锁定金额
     * @param bills
     */
    private void lockEntryAmtForApBill(List<DynamicObject> bills) {
        // Besides locking the full payable amount, this recomputes e_unsettledamt as payable minus
        // settled, for example 100 minus 40 gives 60. It overwrites whatever commonProcess left
        // there, and it also runs for ap_payapply bills selected by lockEntryAmt.
        logger.info("ap_finapbill is disposed!");
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
                entry.set("e_unsettledamt",entry.getBigDecimal("e_payableAmt").subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // Runs after the transaction work for the same bills. fr_glreim_paybill bills already
        // received a batch write-back in specialProcess's default branch; here each one also gets
        // a realtime task with the dispose consumer and no parameter map.
        for(DynamicObject paymentBill : e.getDataEntities()){
            String sourceBillType = paymentBill.getString("sourcebilltype");
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(paymentBill, sourceBillType, WriteBackOperateEnum.SUBMIT, PaymentDisposeConsumer.class);
            }
        }
    }
}
