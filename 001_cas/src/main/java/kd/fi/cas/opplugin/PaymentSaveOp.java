package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveNewValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.validator.paymentbill.PaymentWriteFrGlPayValidator;

/**
 * 付款单保存操作
 *
 */
public class PaymentSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentSaveOp.class);
    /**
     * Holds the id of every bill's org, with 0 for a bill without one; filled in
     * beforeExecuteOperationTransaction and used to load the cs1047 parameters and the
     * exchange-rate tables.
     */
    private Set<Long> orgIds = new HashSet<>(0);                                      //所有组织
    /**
     * Keyed by sourcebilltype; bills with an empty source type are left out, so batchProcess never
     * passes them to sourceBillHandle or setValueIfPushAndSave.
     */
    private Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(0);           //所有来源单据
    /**
     * Keys are org ids as strings and values are read as booleans; dealMatchInfo looks up the
     * bill's org here and treats a missing entry as false.
     */
    private Map<String, Object> orgCS1047Map = new HashMap<>(0);                      //业务系统-上下游结算处理
    /**
     * Keyed by org id; commonBillHandle and setValueIfPushAndSave fall back to this table when the
     * bill has no exratetable of its own.
     */
    private Map<Long, DynamicObject> orgTableMap = new HashMap<>(0);                  //组织汇率表

    /**
     * Gets every option variable in beforeExecuteOperationTransaction, plus the recognition result
     * strings put again in beginOperationTransaction; batchProcess parses those strings from here.
     */
    private ParamMap opParam = new ParamMap();

    /**
     * 操作前准备数据
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the property keys that the later hooks read, including dotted paths into referenced
        // objects and entry fields, so they are part of the bills this operation receives.
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("currency.amtprecision");
        lst.add("sourcetype");
        lst.add("billno");


        //源单据编号、源单据id
        lst.add("sourcebillnumber");
        lst.add("sourcebillid");
        lst.add("e_sourcebillid");
        //源单据分录id
        lst.add("e_sourcebillentryid");
        //结算金额
        lst.add("e_actamt");
        //是否票据
        lst.add("draftbill");
        //结算总金额
        lst.add("actpayamt");
        lst.add("org");

        //期望日期
        lst.add("expectdate");

        //付款通道
        lst.add("paymentchannel");

        //收款人
        lst.add("payee");
        lst.add("payeename");
        //委托单位
        lst.add("entrustorg");
        //收款人类型
        lst.add("payeetype");
        //付款类型
        lst.add("paymenttype");
        //实际收款人
        lst.add("itempayee");
        lst.add("itempayeetype");
        //是否个人支付
        lst.add("ispersonpay");
        lst.add("payeebanknum");
        lst.add("payeeformid");
        //收款账号
        lst.add("payeebanknum");
        //收款账号id
        lst.add("payeeacctbank");
        //锁定、结算金额
        lst.add("e_lockAmt");
        lst.add("e_unlockAmt");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        lst.add("payeeaccformid");
        //本位币
        lst.add("basecurrency");
        //汇率日期
        lst.add("exratedate");
        //应付本币金额
        lst.add("e_payablelocamt");
        //折扣本币金额
        lst.add("e_discountlocamt");
        //折扣金额
        lst.add("e_discountamt");
        //分录本位币金额
        lst.add("e_localamt");
        //本位币金额
        lst.add("localamt");
        //是否跨境支付
        lst.add("iscrosspay");
        //差异处理后付款额
        lst.add("dpamt");
        lst.add("billno");
        //摘要
        lst.add("description");
        lst.add("isheadpush");
        //来源单据类型
        lst.add("sourcebilltype");
        //来源单据id
        lst.add("sourcebillid");
        //来源分录
        lst.add("sourceentry");
        //付款单分录
        lst.add("entry");
        //单据类型
        lst.add("billtype");
        lst.add("isdiffcur");
        //付款现金账户
        lst.add("payeracctcash");
        //付款银行账户
        lst.add("payeracctbank");
        //开户组织
        lst.add("openorg");
        //结算币别
        lst.add("dpcurrency");
        //代理费
        lst.add("fee");
        //实际付款总额
        lst.add("totalpayamt");
        //未结算本位币金额
        lst.add("e_unsettledlocalamt");
        //汇率
        lst.add("exchangerate");
        //付款折算方式
        lst.add("payquotation");
        //结算币别折算方式
        lst.add("dppayquotation");
        //单据币别折算方式
        lst.add("agreedquotation");


        lst.add("basecurrency");
        //付款币别
        lst.add("currency");
        //付款方式
        lst.add("settletype");
        // Joined to settletype.settlementtype, a path to the settlementtype field of the
        // referenced settle type.
        lst.add(String.join(".", "settletype", "settlementtype"));
        //付款票据号码
        lst.add("settletnumber");
        //是否是单流
        lst.add("singlestream");
        //代理费币别
        lst.add("feecurrency");
        //代理费内扣账户
        lst.add("feeactbank");
        lst.add("settlestatus");

        //未结算
        lst.add("unsettleamount");
        lst.add("unsettleamountbase");

        //已结算
        lst.add("settleamount");
        lst.add("settleamountbase");

        //本位币结算金额
        lst.add("e_settledlocalamt");


        //是否同名账户
        lst.add("relateotherflow");

        //组织
        lst.add("org");

        //收款已匹配金额
        lst.add("matchamountrec");
        //收款未匹配金额
        lst.add("unmatchamountrec");
        //付款已匹配金额
        lst.add("matchamountpay");
        //付款未匹配金额
        lst.add("unmatchamountpay");
        //支付识别码
        lst.add("paymentidentify");
        //匹配标识，1为匹配成功
        lst.add("matchflag");
        //付款单分录
        lst.add("entry");
        // Entry source ids are what writeInfoBeiRecInfoBei keys on for merged manual entries.
        lst.add("entry.e_sourcebillid");
        //源单据类型
        lst.add("sourcebilltype");
        lst.add("bankcheckentity.ebankcheckflag");
        //单据来源入口
        lst.add("entrance");
        lst.add("entrance");
        lst.add("entry.e_paymenttype");

    }

    /**
     * 操作中添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Every validator in this list is attached before the transaction hooks run;
        // PayBillWriteValidator is given the SAVEVALIDATE write-back stage and TxLockValidator is
        // added last.
        super.onAddValidators(e);
        e.getValidators().add(new PaymentSaveNewValidator());
        e.getValidators().add(new PaymentDiffPayEmptyValidator());
        e.getValidators().add(new PaymentBillEndorseSaveValidator());
        e.getValidators().add(new PaymentSaveValidator());
        e.getValidators().add(new BillNoSaveValidator());
        e.getValidators().add(new CrossBorderPayLicenseValidator());
        e.getValidators().add(new PaymentSynSaveValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        e.getValidators().add(new PaymentTypeValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PaymentWriteFrGlPayValidator()); //付款单保存/提交操作回写账簿状态校验器
        e.addValidator(new MainTransferValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
        e.getValidators().add(new TxLockValidator());//交易锁 校验
    }

    /**
     * 事物前
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Loads the per-batch lookups once, so beginOperationTransaction, batchProcess and
        // dealMatchInfo read cached maps rather than querying for each bill.
        super.beforeExecuteOperationTransaction(e);
        //取所有组织
        DynamicObject[] infos = e.getDataEntities();
        // A bill without org contributes id 0, so the cs1047 query and the exchange-rate table
        // lookup can receive 0 among the ids.
        for (DynamicObject info : infos) {
            DynamicObject org = info.getDynamicObject("org");
            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
            orgIds.add(orgId);
        }
        //业务系统-上下游结算处理
        orgCS1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
        //所有来源单据
        srcBillMap = Arrays.stream(infos).parallel().filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype"))).collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));
        //组织汇率表
        orgTableMap = SystemStatusCtrolHelper.getExrateTable(orgIds);

        // Copies every option variable into opParam; batchProcess later checks it for
        // returnDataByOpHolding, returnDataByOpHand and returnDataByOpHandMerge.
        opParam.getParams().putAll(getOption().getVariables());
    }

    /**
     * Records which source transaction detail ids one bill settles and how it was matched. It
     * builds a single map holding the bill's entity name, number and id, entry id 0, empty
     * amttype, ruleWay, ruleName and way "pay", stores that map under each source id in recInfo,
     * and appends each id as a string to ids, which it returns. A source id already in recInfo is
     * overwritten.
     */
    private List<String> writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject bill, HashMap<Long, HashMap<String, Object>> recInfo, List<String> ids) {
        HashMap<String, Object> map = new HashMap<>(8);
        map.put("recedbilltype", bill.getDataEntityType().getName());
        map.put("recedbillnumber", bill.getString("billno"));
        map.put("recedbillid", bill.getLong("id"));
        map.put("recedbillentryid", 0L);
        map.put("amttype", "");
        map.put("ruleWay", ruleWay);
        map.put("ruleName", ruleName);
        map.put("way", "pay");
        // Merged manual entry keys on every entry's e_sourcebillid, all sharing the same map; e.g.
        // entries with source ids 11 and 12 add recInfo keys 11 and 12 and ids "11" and "12".
        // Other ways use only the header sourcebillid.
        if (ReceredWayEnum.HANDMERGE.getValue().equals(ruleWay)) {
            // 合并手工入账
            bill.getDynamicObjectCollection("entry").forEach(e -> {
                recInfo.put(e.getLong("e_sourcebillid"), map);
                ids.add(String.valueOf(e.getLong("e_sourcebillid")));
            });
        } else {
            recInfo.put(bill.getLong("sourcebillid"), map);
            ids.add(String.valueOf(bill.getLong("sourcebillid")));
        }

        return ids;
    }

    /**
     * 根据匹配规则/手工入账/合并手工入账 构造付款单
     *
     * @param returnPay 返回参数
     * @param paymentBill 付款单
     * @param payEntry 付款单分录
     */
    private void setPayValueByRule(Map<String, Object> returnPay, DynamicObject paymentBill, DynamicObject payEntry) {
        // Expects e_paymenttype, and e_fundflowitem if present, to already be DynamicObjects;
        // batchProcess deserializes them before calling, and on the rule path the map comes from
        // RecPayRuleHelper.
        DynamicObject paymenttype = (DynamicObject) returnPay.get("e_paymenttype");
        String payeetype = returnPay.get("e_payeetype") == null ? null : String.valueOf(returnPay.get("e_payeetype"));
        Object e_recer = returnPay.get("e_recer");
        logger.info("收款人类型" + payeetype);
        // With no e_recer in the result, payee details come from validAndSetMatchInfo for the
        // given payee type instead of from the map.
        if (EmptyUtil.isEmpty(e_recer)) {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(paymentBill, payeetype, "pay");
        }
        DynamicObject e_fundflowitem = null;
        if (returnPay.containsKey("e_fundflowitem")) {
            e_fundflowitem = (DynamicObject) returnPay.get("e_fundflowitem");
        }
        String e_remark = "";
        if (returnPay.containsKey("e_remark")) {
            e_remark = String.valueOf(returnPay.get("e_remark"));
        }
        Object payeeacctbank = paymentBill.get("payeeacctbank");
        // A payee bank account id that is neither empty nor "0" marks the account form as
        // bd_accountbanks.
        if (!EmptyUtil.isEmpty(payeeacctbank)) {
            if (!"0".equals(payeeacctbank.toString())) {
                paymentBill.set("payeeaccformid", "bd_accountbanks");
            }
        }
        // Only a non-empty payment type changes paymenttype and billtype; otherwise both stay as
        // they were.
        if (!CasHelper.isEmpty(paymenttype)) {
            paymentBill.set("paymenttype", paymenttype);
            Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            if (ispartpayment) {
                // 部分付款：按付款金额重算未结算金额和未锁定金额
                payEntry.set("e_unsettledamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_settledamt")));
                payEntry.set("e_unlockamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_lockamt")));
            }

            // 获取实际付款单类型
            DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype",
                    "id", new QFilter[]{new QFilter("id", "=",
                            ispartpayment ? BillTypeConstants.PAYBILL_PUR : BillTypeConstants.PAYBILL_OTR)});
            // The bill type is loaded by id: PAYBILL_PUR when the payment type allows partial
            // payment, PAYBILL_OTR otherwise, replacing the bill's previous type.
            paymentBill.set("billtype", billType);
        }
        if (!CasHelper.isEmpty(payeetype)) {
            paymentBill.set("payeetype", payeetype);
            // The payee type string doubles as payeeformid and, below, as the entity name passed
            // to loadSingle with e_recer as the id.
            paymentBill.set("payeeformid", payeetype);
            if (!CasHelper.isEmpty(e_recer)) {
                // For any payee type other than OTHER, e_recer is used as the primary key of a
                // record of that entity, whose pk, name and number fill the payee fields.
                if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_recer, payeetype);
                    paymentBill.set("itempayee", e_payerObj.getPkValue());
                    paymentBill.set("payee", e_payerObj.getPkValue());
                    paymentBill.set("payeename", e_payerObj.getString("name"));
                    paymentBill.set("payeenumber", e_payerObj.getString("number"));
                } else {
                    // For OTHER there is no record to link, so the payee ids and number are
                    // cleared and e_recer itself becomes payeename.
                    paymentBill.set("itempayee", null);
                    paymentBill.set("payee", null);
                    paymentBill.set("payeenumber", null);
                    paymentBill.set("payeename", e_recer);
                }
            }
        }
        // The fund flow item goes only onto the entry passed in, which both callers take as the
        // first entry.
        if (!CasHelper.isEmpty(e_fundflowitem)) {
            payEntry.set("e_fundflowitem", e_fundflowitem);
        }
        // A non-empty remark replaces the bill description.
        if (!CasHelper.isEmpty(e_remark)) {
            paymentBill.set("description", e_remark);
        }
    }

    /**
     * 事物中
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the save transaction: resolves how each new bei_intelpay bill was matched,
        // fills values through batchProcess, queues the transaction detail and claim write-backs,
        // then fills entry payment types.
        logger.info("PaymentSaveOp beginOperationTransaction start");
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // Maps a source transaction detail id to its write-back info; it stays empty unless some
        // bill is a new bei_intelpay bill, and only then is the WRITE_DETAIL session started
        // below.
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(4);
        List<String> detailIds = new ArrayList<>(8);
        for (DynamicObject info : infos) {
            // Repeated for each bill; puts the raw recognition result strings into opParam, where
            // batchProcess parses them.
            if (getOption().containsVariable("returnDataByOpHolding")) {
                String returnDataByOpHolding = getOption().getVariableValue("returnDataByOpHolding");
                opParam.put("returnDataByOpHolding", returnDataByOpHolding);
            }
            if (getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
                opParam.put("returnDataByOpHand", returnDataByOpHand);
            }
            if (getOption().containsVariable("returnDataByOpHandMerge")) {
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHandMerge");
                opParam.put("returnDataByOpHandMerge", returnDataByOpHand);
            }
            String sourceBillType = info.getString("sourcebilltype");
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            // Only bills not yet loaded from the database, i.e. being saved for the first time,
            // and sourced from bei_intelpay are handled here.
            if (!isFromDb && "bei_intelpay".equals(sourceBillType)) {
                String ruleName = null;
                String ruleWay;
                // If returnDataByOpHand is present it wins over returnDataByOpHandMerge; only when
                // neither is set is the bill matched by rule.
                if (getOption().containsVariable("returnDataByOpHand")) {
                    ruleWay = ReceredWayEnum.HAND.getValue();
                } else if (getOption().containsVariable("returnDataByOpHandMerge")) {
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                } else {
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    DynamicObjectCollection payEntrys = info.getDynamicObjectCollection("entry");
                    // The rule path applies the matched values to the first entry only.
                    DynamicObject payEntry = payEntrys.get(0);
                    // A null or empty result leaves the bill unchanged and ruleName null.
                    Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "pay");
                    if (!CasHelper.isEmpty(returnPay)) {
                        if (returnPay.size() > 0) {
                            setPayValueByRule(returnPay, info, payEntry);
                            ruleName = (String) returnPay.get("e_rulesname");
                        }
                    }
                }
                // detailIds is the same list passed in, now extended with this bill's source ids.
                detailIds = writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds);
                // Stores the match way in the operation option; with several bills the last one's
                // value remains, and afterExecuteOperationTransaction reads it for same-name
                // transfer handling.
                getOption().setVariableValue("ruleWay", ruleWay);
            }
        }
        //批量处理
        batchProcess(infos);
        //更新交易明细回写
        if (recInfo != null && recInfo.size() > 0) {
            // Opens a global session named WRITE_DETAIL on the cas route, tagged with business
            // type workbench and the collected detail ids, marked asynchronous, and registers
            // RecPayWriteDetailService with the recInfo map as its parameter.
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService",
                    param, null, "");
        }
        // 认领单回写
        List<DynamicObject> claimList = Arrays.stream(infos).filter(dynamicObject -> !dynamicObject.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
        // Claim write-back covers every new bill in the batch whatever its source type; bills
        // already in the database are skipped.
        if (claimList != null && claimList.size() > 0) {
            RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }

        // Entry payment types are filled after batchProcess, once setPayValueByRule has set
        // paymenttype on matched bills.
        for (DynamicObject info : infos) {
            //填充分录付款类型
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
        }

        logger.info("PaymentSaveOp beginOperationTransaction end");
    }

    /**
     * 事物后--回写逻辑
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Post-commit work: same-name transfer handling and match amounts for bank-sourced bills,
        // write-back tasks for fr_glreim_paybill, an extra save when needed, and the optional
        // audit-and-pay step.
        logger.info("PaymentSaveOp afterExecuteOperationTransaction start");
        // Set only when dealSameNameTrans ran for some bill, and only then are the bills saved a
        // second time below.
        Boolean isSave = false;
        for (DynamicObject paymentBill : e.getDataEntities()) {
            String sourceBillType = paymentBill.getString("sourcebilltype");
            if ("bei_transdetail_cas".equals(sourceBillType)
                    || "bei_transdetail".equals(sourceBillType)
                    || "bei_intelpay".equals(sourceBillType)) {
                //处理同名转账是否生成完整业务
                try {
                    logger.info("业务单据保存时处理同名转账业务");
                    // Needs both relateotherflow, which dealMatchInfo set during the transaction,
                    // and the ruleWay option set in beginOperationTransaction.
                    if (paymentBill.getBoolean("relateotherflow")) {
                        if (getOption().containsVariable("ruleWay")) {
                            DealCasSameTransAndRuleNameHelper.dealSameNameTrans(paymentBill, getOption().getVariableValue("ruleWay"));
                            isSave = true;
                        }
                    }
                } catch (Exception e1) {
                    // Failures are logged and not rethrown, so the match amounts are still
                    // recalculated and the remaining bills processed.
                    logger.error("业务单据保存时处理同名转账业务报错", e1);
                }
                // Recomputes the pay-side match amounts and flag after same-name handling, passing
                // zero as the first amount along with the current pay and receive match amounts.
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, paymentBill.getBigDecimal("matchamountpay"),
                                paymentBill.getBigDecimal("unmatchamountpay"),
                                paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"),
                                paymentBill.getBigDecimal("unmatchamountrec")
                        );
                AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag",
                        "matchflagmsg");
            }
            // fr_glreim_paybill sources get a realtime write-back task with
            // PaymentDisposeConsumer; this check is independent of the bank-source branch above.
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(paymentBill, sourceBillType, WriteBackOperateEnum.SAVE, PaymentDisposeConsumer.class);
            }
        }

        // Only a dealSameNameTrans call triggers this save of all bills in the batch, which also
        // persists their recomputed match fields.
        if (isSave) {
            SaveServiceHelper.save(e.getDataEntities());
        }
        String feepaysave = getOption().getVariableValue("feepaysave", "");
        // When the option feepaysave is "1", every bill is set to audited status, saved, then
        // passed by primary key to the pay operation of cas_paybill; any other value, or no
        // variable (default ""), skips this.
        if ("1".equals(feepaysave)) {
            List<Object> pkIds = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject paymentBill : e.getDataEntities()) {
                paymentBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                pkIds.add(paymentBill.getPkValue());
            }
            SaveServiceHelper.save(e.getDataEntities());
            // 执行付款
            OperateOption create = OperateOption.create();
            // Runs with a fresh OperateOption, so none of this operation's variables reach the pay
            // operation.
            OperateServiceHelper.execOperate("pay", "cas_paybill", pkIds.toArray(), create);
        }
        logger.info("PaymentSaveOp afterExecuteOperationTransaction end");
    }

    /**
     * Fills each bill in order: recognition results for new bank-sourced bills, then
     * commonBillHandle for every bill, and finally sourceBillHandle for each source type group
     * from srcBillMap.
     */
    private void batchProcess(DynamicObject[] payBills) {
        for (DynamicObject payBill : payBills) {
            String sourceBillType = payBill.getString("sourcebilltype");
            // Only new bills whose source is one of the three bank detail types read the
            // recognition result.
            if (("bei_transdetail_cas".equals(sourceBillType)
                    || "bei_transdetail".equals(sourceBillType)
                    || "bei_intelpay".equals(sourceBillType))
                    && !payBill.getDataEntityState().getFromDatabase()) {
                //交易明细新增时
                String returnDataStr = "";
                Map<String, Object> returnData = null;
                DynamicObjectCollection payEntrys = payBill.getDynamicObjectCollection("entry");
                DynamicObject payEntry = payEntrys.get(0);
                // The result strings come from option variables copied into opParam.
                if (!CasHelper.isEmpty(opParam) && opParam.getParams().size() > 0) {
                    //自定义参数获取封装好的交易明细识别结果
                    Map<String, Object> paramMap = opParam.getParams();
                    // Each present key overwrites returnData, so returnDataByOpHandMerge beats
                    // returnDataByOpHand, which beats returnDataByOpHolding.
                    if (paramMap.containsKey("returnDataByOpHolding")) {
                        returnDataStr = String.valueOf(paramMap.get("returnDataByOpHolding"));
                        returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                    }
                    if (paramMap.containsKey("returnDataByOpHand")) {
                        returnDataStr = String.valueOf(paramMap.get("returnDataByOpHand"));
                        returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                    }
                    if (paramMap.containsKey("returnDataByOpHandMerge")) {
                        returnDataStr = String.valueOf(paramMap.get("returnDataByOpHandMerge"));
                        returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                        // 合并手工入账，付款单分录有多条，设置同一条资金流向项目
                        if (returnData.containsKey("e_fundflowitem")) {
                            String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
                            // Only for more than one entry; with a single entry, setPayValueByRule
                            // sets the item on that entry later.
                            if (!CasHelper.isEmpty(fundflowitemSeri) && payEntrys.size() > 1) {
                                DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                                for (DynamicObject entry : payEntrys) {
                                    entry.set("e_fundflowitem", fundflowitem);
                                }
                            }
                        }
                    }
                }

                // A missing or empty result leaves the bill to commonBillHandle only.
                if (null != returnData && returnData.size() > 0) {
                    if (returnData.containsKey("isautoackpay")) {
                        Object isautoackpay = returnData.get("isautoackpay");
                        // isautoackpay is cast to Boolean; true sets billstatus to "D" before any
                        // other value is applied.
                        if ((Boolean) isautoackpay) {
                            payBill.set("billstatus", "D");
                        }
                    }
                    //付款类型
                    String paymenttypeSeri = String.valueOf(returnData.get("e_paymenttype"));
                    // The serialized payment type is replaced in place by a cas_paymentbilltype
                    // object, because setPayValueByRule casts e_paymenttype to DynamicObject.
                    if (!CasHelper.isEmpty(paymenttypeSeri)) {
                        DynamicObject paymenttype = SerializeHelper.deserializeDynamicObj("cas_paymentbilltype", paymenttypeSeri);
                        returnData.put("e_paymenttype", paymenttype);
                    }
                    //资金流向项目
                    if (returnData.containsKey("e_fundflowitem")) {
                        String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
                        if (!CasHelper.isEmpty(fundflowitemSeri)) {
                            // The fund flow item is replaced the same way, deserialized as
                            // cas_fundflowitem.
                            DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                            returnData.put("e_fundflowitem", fundflowitem);
                        }
                    }

                    // Applies the result to the bill and its first entry.
                    if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                        //1v1、1vN 手工入账
                        logger.info("交易明细下推并保存付款单,手工入账,返回信息" + returnData);

                        // 根据条件填写单据值
                        setPayValueByRule(returnData, payBill, payEntry);
                    }
                }
            }
            // 公共字段赋值
            commonBillHandle(payBill);
        }

        // Runs after every bill has been through commonBillHandle, so source handling sees the
        // recalculated totals.
        if (srcBillMap.size() > 0) {
            // 源单据层面的批量处理
            for (Map.Entry<String, List<DynamicObject>> data : srcBillMap.entrySet()) {
                sourceBillHandle(data.getKey(), data.getValue());
            }
        }
    }

    /**
     * 公共字段处理
     *
     * @param payBill 付款单
     */
    private void commonBillHandle(DynamicObject payBill) {
        //付款单分录
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        // A missing exratedate falls back to the current time for the rate lookup.
        Date exrateDate = payBill.getDate("exratedate") == null ? Calendar.getInstance().getTime() : payBill.getDate("exratedate");
        // 取主表的本位币
        Long baseCurrencyId = DynamicObjectHelper.getPk(payBill, "basecurrency");
        // 组织
        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        // 原币ID
        Long currencyId = DynamicObjectHelper.getPk(payBill, "currency");
        // 取不到取组织的本位币
        if (CasHelper.isEmpty(baseCurrencyId)) {
            // Without a basecurrency on the bill, the org's base currency is used here for
            // comparison only and is not stored; an org without one stops the save with an error.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据!", "PaymentSaveImpl_1",
                        "fi-cas-business", new Object[0]));
            }
            baseCurrencyId = baseCurrency.getLong("id");
        }
        //验证是否需要计算汇率
        if (!baseCurrencyId.equals(currencyId)
                && (CasHelper.isEmpty(exchangeRate) || BigDecimal.ONE.compareTo(exchangeRate) == 0)) {
            //根据组织获取汇率表
            DynamicObject exrateTable = payBill.getDynamicObject("exratetable");
            // The bill's own exratetable wins; otherwise the org's cached table from
            // beforeExecuteOperationTransaction is used.
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
            }
            // A rate is looked up only when the currencies differ and the rate is empty or exactly
            // 1; e.g. rate 1.0000 with differing currencies counts as unset.
            if (CasHelper.isEmpty(exchangeRate) || BigDecimal.ONE.compareTo(exchangeRate) == 0) {
                long exrateTableId = exrateTable == null ? 0 : exrateTable.getLong("id");
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(
                        currencyId, baseCurrencyId, exrateTableId, exrateDate);
                // Falls back to 1 at scale 10 when the lookup returns nothing; in this method the
                // rate only feeds the local unsettled amounts below and is not written to
                // exchangerate.
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null
                        && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
            }
        }
        // 本位币精度
        DynamicObject dynamicObject = payBill.getDynamicObject("basecurrency");
        // Precision defaults to 10 when the bill has no basecurrency object.
        int round = 10;
        if (dynamicObject != null) {
            round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
        }

        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
        // 折算方式
        String quotation = payBill.getString("payquotation");
        // e_payableamt, e_lockamt and e_settledamt must be non-null for the subtractions; with no
        // entries all four totals stay zero.
        for (DynamicObject entry : entryColl) {
            //应付金额
            BigDecimal e_payableamt = entry.getBigDecimal("e_payableamt");
            //锁定金额
            BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
            //已结算金额
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");

            //未锁定金额
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_payableamt.subtract(e_lockamt));
            //未结算金额
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_payableamt.subtract(e_settledamt));
            logger.info("应付金额：{}，已锁定金额：{}，已结算金额：{}", e_payableamt, e_lockamt, e_settledamt);
            // 未结算本位币金额：付款币别和本位币的汇率+买卖报价方式+本位币的精度
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(e_payableamt, exchangeRate, quotation, round);
            //未结算本位币金额
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);


            // 结算总金额 = sum(分录结算金额)
            settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
            // 本位币结算金额 = sum(分录本位币结算金额)
            settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            // 未结算金额 = sum(分录应付金额)
            unsettledamt = unsettledamt.add(e_payableamt);
            // 本位币未结算金额 = sum(分录本位币未结算金额)
            unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
        }

        // Header totals are overwritten on every save; unsettleamount sums the payable amounts
        // rather than e_unsettledamt. Example: payable 60 and 40 with settled 60 and 0 give
        // settleamount 60, unsettleamount 100 and status partsettle.
        payBill.set("settleamount", settledamt);
        payBill.set("settleamountbase", settledlocalamt);
        payBill.set("unsettleamount", unsettledamt);
        payBill.set("unsettleamountbase", unsettledlocalamtAll);

        // 结算总金额大于0且未结算金额等于0时，为已结算
        // 结算总金额大于0且未结算金额大于0时，为部分结算
        // 结算总金额等于0且未结算金额大于0时，为未结算
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            // Example: settled 100 with unsettled 0 gives settled; when both are zero none of the
            // three cases match and settlestatus keeps its previous value.
            payBill.set("settlestatus", "settled");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "partsettle");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "unsettle");
        }

        //检验字段长度
        // 源单据编号超长
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // Keeps sourcebillnumber within 255 characters: a 300-character number becomes its first
        // 252 characters plus "...", exactly 255.
        if (StringUtils.isNotEmpty(sourcebillnumber)
                && sourcebillnumber.length() > 255) {
            sourcebillnumber =
                    sourcebillnumber.substring(0, 252).concat("...");
            payBill.set("sourcebillnumber", sourcebillnumber);
        }
        // 付款相关票据号超长
        String settleNumber = payBill.getString("settletnumber");
        // settletnumber goes through StringHelper.subString with limit 2000 on every save.
        payBill.set("settletnumber", StringHelper.subString(
                settleNumber, 2000));

        //反填付款单账号账号id和类型
        DynamicObject billtype = payBill.getDynamicObject("billtype");
        // Account back-fill is skipped for cash-type payment bills and for bills without a
        // billtype.
        if (billtype!=null && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
            String payeebanknum = payBill.getString("payeebanknum");
            String payeeacctbank = payBill.getString("payeeacctbank");
            // When only the payee account number is known, the account is looked up by org,
            // number, payee id and payeeType; a hit sets the account id and bd_accountbanks.
            if ((CasHelper.isEmpty(payeeacctbank) || "0".equals(payeeacctbank))
                    && CasHelper.isNotEmpty(payeebanknum)) {
                //付款单没有账号id，通过账号反填收款账号id
                DynamicObject account = AccountBankHelper.getAccountByNumber(payBill.getDynamicObject("org"),
                        payeebanknum, payBill.getLong("payee"), payBill.getString("payeeType"));
                if (account != null) {
                    payBill.set("payeeacctbank", account.getPkValue());
                    payBill.set("payeeaccformid", "bd_accountbanks");
                }
            }


            // If the account form is still empty, it becomes bd_accountbanks when the payee is the
            // paying org itself or has the same name, and the number matches an account.
            if (CasHelper.isEmpty(payBill.getString("payeeaccformid")) && CasHelper.isNotEmpty(payeebanknum)) {
                //收款人是本单位组织，则设置收款账户类型
                if (payBill.getDynamicObject("org").getPkValue().equals(payBill.getLong("payee"))) {
                    DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
                    if (account != null) {
                        payBill.set("payeeaccformid", "bd_accountbanks");
                    }
                }
                //收款人名称和本单位名称一致，则设置收款账户类型
                ILocaleString localeString = payBill.getDynamicObject("org").getLocaleString("name");
                if (CasHelper.isNotEmpty(localeString)) {
                    String localeValue = localeString.getLocaleValue();
                    if (CasHelper.isNotEmpty(localeValue) && localeValue.equals(payBill.getString("payeename"))) {
                        DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
                        if (account != null) {
                            payBill.set("payeeaccformid", "bd_accountbanks");
                        }
                    }
                }
            }
        }

        //开户组织：取付款银行账户或付款现金账户的开户组织
        DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
        DynamicObject accountCash = payBill.getDynamicObject("payeracctcash");
        // openorg comes from the bank account when present, else from the cash account; with
        // neither it stays as it is.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountCash.get("openorg"));
        }

        // 单据来源入口增加单据保存-SYN
        //单据来源
        long billtypeid = payBill.getLong("billtype.id");
        // Bills of type PAYBILL_SYN get entrance "SYN", overwriting any earlier entry point.
        long synType = BillTypeConstants.PAYBILL_SYN;
        boolean isSame = Long.compare(synType, billtypeid) == 0;
        if (isSame) {
            payBill.set("entrance", "SYN");
        }

        new BillPropertyValueHandle(payBill);
        // Runs last so the match fields use the payee, bill type and amounts set above.
        dealMatchInfo(payBill);
    }

    /**
     * 同一单据类型的源单处理
     *
     * @param srcBillType 源单据类型（相同）
     * @param bills       付款单集合
     */
    private void sourceBillHandle(String srcBillType, List<DynamicObject> bills) {
        // Nothing to do for an empty group.
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }

        // Dispatches by source type; cas_payapplybill, cas_transferapply and lc_arrival share one
        // branch by fall-through.
        switch (srcBillType) {
            case "ar_finarbill":
                //设置锁定金额=应付金额
                lockEntryAmtForArBill(bills);
                // For ar_finarbill this call queues nothing, since writeBackSourceBill skips that
                // type.
                writeBackSourceBill(srcBillType, bills);
                break;
            case "cas_payapplybill":
                //付款申请单、转账申请单、到账通知单
            case "cas_transferapply":
            case "lc_arrival":
                writeBackSourceBill(srcBillType, bills);
                break;
            case "ap_finapbill":
                //设置锁定金额=应付金额
                lockEntryAmtForApBill(bills);
                // ap_finapbill only locks amounts; no write-back is queued for it here.
                break;
            default:
                // Any other type, ap_payapply included, may lock amounts and then goes through
                // batchWrite with the SAVE operation and PaymentSaveOrSubmitWriteBackConsumer.
                lockEntryAmt(srcBillType, bills);
                WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
                break;
        }

        // Every bill in a group, whatever the branch, gets its exchange rate and amount defaults.
        for (DynamicObject bill : bills) {
            // value字段默认值
            setValueIfPushAndSave(bill);
        }
    }

    /**
     * 来源单据为ap_payapply时，按源单判断是否需要设置分录锁定金额=应付金额，其他类型不处理
     *
     * @param sourceBillType
     * @param bills
     */
    private void lockEntryAmt(String sourceBillType, List<DynamicObject> bills) {
        if (!"ap_payapply".equals(sourceBillType)) {
            return;
        }

        // Ids that EmptyUtil deems empty are dropped; if none remain, no lookup is made.
        Set<Long> sourceIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(sourceIds)) {
            return;
        }

        //需要锁定金额的源单
        Set<Long> needLockAmtSourceIds = PaymentServiceHelper.getNeedLockAmtSourceIds(sourceBillType, sourceIds);
        // Only bills whose sourcebillid is in the returned set are locked.
        if (needLockAmtSourceIds.size() > 0) {
            lockEntryAmtForApBill(bills.stream().filter(d -> needLockAmtSourceIds.contains(d.getLong("sourcebillid"))).collect(Collectors.toList()));
        }
    }

    //ar单据，保存时设置锁定金额=应付金额
    private void lockEntryAmtForArBill(List<DynamicObject> bills) {
        // Locks the whole payable amount of each entry, e.g. payable 500 gives locked 500 and
        // unlocked 0; unlike lockEntryAmtForApBill, the unsettled amount is not touched.
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
            }
        }
    }

    //ap单据，保存时设置锁定金额=应付金额
    private void lockEntryAmtForApBill(List<DynamicObject> bills) {
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
                // Also resets unsettled to payable minus settled, e.g. payable 100 and settled 30
                // give 70.
                entry.set("e_unsettledamt", entry.getBigDecimal("e_payableAmt").subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    // 源单据为付款申请单时批量回写，ar单据时不回写，其他单据时直接回写
    private void writeBackSourceBill(String sourceBillType, List<DynamicObject> bills) {
        //回写付款申请单
        if ("cas_payapplybill".equals(sourceBillType)) {
            // The pay-schedule values are read only when isPayScheBack is present; otherwise each
            // task carries empty strings and no backReason.
            OperateOption operateOption = this.getOption();
            String isPayScheBack = "";
            String payScheRelease = "";
            String payScheOPType = "";
            String backReason = null;
            if (operateOption != null && operateOption.containsVariable("isPayScheBack")) {
                isPayScheBack = operateOption.getVariableValue("isPayScheBack");
                payScheRelease = operateOption.getVariableValue("payScheRelease");
                payScheOPType = operateOption.getVariableValue("payScheOPType");
                if (operateOption.containsVariable("backReason")) {
                    backReason = operateOption.getVariableValue("backReason");
                }
            }

            // One task per bill carries the bill id, entity name, source type and a param map with
            // the bill itself under info.
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
                Map<String, Object> param = new HashMap<>();
                param.put("info", bill);
                if (backReason != null) {
                    param.put("backReason", backReason);
                }
                taskInfo.setParam(param);
                taskInfo.setIsPayScheBack(isPayScheBack);
                taskInfo.setPayScheRelease(payScheRelease);
                taskInfo.setPayScheOPType(payScheOPType);
                taskInfos.add(taskInfo);
            }

            // All tasks are added in one batch, then the arrival write-back runs for the same
            // bills.
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
            PayBillHepler.payApplyBillWriteBackArrival(bills, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
        } else if (!"ar_finarbill".equals(sourceBillType)) {
            // Other types, such as cas_transferapply and lc_arrival, get one realtime task per
            // bill with the bill under info; ar_finarbill gets none.
            for (DynamicObject info : bills) {
                Map<String, Object> param = new HashMap<>(1);
                param.put("info", info);
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class, param);
            }
        }
    }

    /**
     * Sets relateotherflow and the receive and pay match amounts, then lets AutoMatchHelper derive
     * the final match fields; called at the end of commonBillHandle for every bill.
     */
    private void dealMatchInfo(DynamicObject paymentBill) {

        //单据类型
        long paytypeid = paymentBill.getLong("billtype.id");
        long cashType = BillTypeConstants.PAYBILL_CASH;
        boolean isNotCash = Long.compare(cashType, paytypeid) != 0;
        //收款类型
        String payeeType = paymentBill.getString("payeetype");
        //付款单位
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        //收款单位
        Long payeeId = paymentBill.getLong("payee");
        // payerId above reads org directly, so the bill's org must be present for this method.
        long orgId = CasHelper.isEmpty(paymentBill.getDynamicObject("org")) ?
                0 : paymentBill.getDynamicObject("org").getLong("id");
        //判断付款组织和收款组织是否一致 一致并且不是现金  就是上下游结算
        if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0 && isNotCash) {
            // relateotherflow is true only when the payee is an org equal to the paying org, the
            // bill type is not cash, and cs1047 is true for that org; a missing parameter counts
            // as false.
            boolean cs1047 = orgCS1047Map.get(String.valueOf(orgId)) == null
                    ? false : (boolean) orgCS1047Map.get(String.valueOf(orgId));
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow", false);
        }

        BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
        //如果收款已匹配金额为0，收款未匹配金额就等于付款单的差异处理后付款额
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
            // Example: matchamountrec 0 and dpamt 800 give unmatchamountrec 800; a nonzero
            // matchamountrec leaves both receive fields as they are.
            paymentBill.set("matchamountrec", BigDecimal.ZERO);
            paymentBill.set("unmatchamountrec", paymentBill.getBigDecimal("dpamt"));
        }

        String sourceBillType = paymentBill.getString("sourcebilltype");
        // 资金接口下推 已匹配金额为付款金额,未匹配金额为0
        if ("bei_intelpay".equals(sourceBillType)
                || "cas_claimcenterbill".equals(sourceBillType)) {
            // For bei_intelpay and cas_claimcenterbill, the whole totalpayamt counts as matched on
            // the pay side.
            paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay", BigDecimal.ZERO);
            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
            if (!paymentBill.getBoolean("relateotherflow")) {
                // 非同名流水直接匹配成功
                paymentBill.set("matchflag", "1");
            } else if (BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0) {
                // Example: a same-name bill with unmatchamountrec 800 gets flag "2"; a same-name
                // bill with 0 keeps its previous flag.
                paymentBill.set("matchflag", "2");
            }
        } else {
            // Other sources reset the pay side only while unmatched (flag empty or "0"), so a bill
            // already matched keeps its amounts when saved again.
            if (StringUtils.isEmpty(paymentBill.getString("matchflag")) || "0".equals(paymentBill.getString("matchflag"))) {
                //非智能收款下推 已匹配金额设置为0,未匹配金额就等于付款单的实际付款总额,匹配标识从0开始
                paymentBill.set("matchamountpay", BigDecimal.ZERO);
                paymentBill.set("unmatchamountpay", paymentBill.getBigDecimal("totalpayamt"));
                paymentBill.set("matchflag", "0");
            }
        }
        //已匹配状态，未匹配状态
        Map<String, Object> tMatchResult =
                AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"), paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"), paymentBill.getBigDecimal("unmatchamountrec"));
        // The helper's result is written to the same four fields, after the source-specific
        // defaults above.
        AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");
    }

    // 如果作为被下推单据保存，判断单位、金额和汇率的关系
    private void setValueIfPushAndSave(DynamicObject paymentBill) {
        // 组织
        Long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
        // 本位币
        Long baseCurrencyId = DynamicObjectHelper.getPk(paymentBill, "basecurrency");
        // 取不到取组织的本位币
        if (CasHelper.isEmpty(baseCurrencyId)) {
            // Unlike commonBillHandle, this stores the org's base currency on the bill; an org
            // without one stops the save.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据!", "PaymentSaveImpl_1",
                        "fi-cas-business", new Object[0]));
            }
            paymentBill.set("basecurrency", baseCurrency);
            baseCurrencyId = baseCurrency.getLong("id");
        }
        // 原币ID
        Long currencyId = DynamicObjectHelper.getPk(paymentBill, "currency");
        BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
        // The current time is used for the lookup when exratedate is empty.
        Date exrateDate = paymentBill.getDate("exratedate") == null ? Calendar.getInstance().getTime() : paymentBill.getDate("exratedate");
        //验证是否需要计算汇率
        if (!baseCurrencyId.equals(currencyId)
                && (CasHelper.isEmpty(exchangeRate)
                || BigDecimal.ONE.compareTo(exchangeRate) == 0)) {
            //根据组织获取汇率表
            DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
                // The fallback org table is also stored on the bill.
                paymentBill.set("exratetable", exrateTable);
            }
            if (CasHelper.isEmpty(exchangeRate)
                    || BigDecimal.ONE.compareTo(exchangeRate) == 0) {
                long exrateTableId = exrateTable == null ? 0 : exrateTable.getLong("id");
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(
                        currencyId, baseCurrencyId, exrateTableId, exrateDate);
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null
                        && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
            }
            // Written only when the currencies differ and the rate was empty or 1, replaced by the
            // looked-up rate or by 1 at scale 10 if none is found; same-currency bills keep their
            // stored rate for the entry math below.
            DynamicObjectHelper.setValue(paymentBill, "exchangerate", exchangeRate);
        }


        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");
        // Entry amounts are filled only where empty, then summed. Example with rate 7: payable 100
        // and discount 5 give payable local 700, discount local 35, act 95 and local 665.
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (DynamicObject rowInfo : entry) {
            // 应付本币金额
            BigDecimal payLocalAmount = rowInfo.getBigDecimal("e_payablelocamt");
            // 应付金额
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            if (payAmount != null && CasHelper.isEmpty(payLocalAmount)) {
                // Products are not rounded here, so local amounts carry the full scale of the
                // rate.
                rowInfo.set("e_payablelocamt", payAmount.multiply(exchangeRate));
            }

            //折扣本币金额
            BigDecimal discountLocalAmt = rowInfo.getBigDecimal("e_discountlocamt");
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null && CasHelper.isEmpty(discountLocalAmt)) {
                rowInfo.set("e_discountlocamt", discountAmt.multiply(exchangeRate));
            }

            // 付款金额
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            // e_actamt is derived only when payable and discount both exist and it is empty.
            if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmount)) {
                // 付款金额 = 应付金额 - 折扣金额
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                rowInfo.set("e_actamt", actAmt);
            }
            // 本位币金额
            BigDecimal actLocalAmount = rowInfo.getBigDecimal("e_localamt");
            // Read again so a value just derived above is summed; e_actamt must be non-null at
            // this point.
            actAmount = rowInfo.getBigDecimal("e_actamt");
            // 累计付款金额总额
            sumAmt = sumAmt.add(actAmount);
            if (CasHelper.isEmpty(actLocalAmount)) {
                // 本位币金额 = 付款金额 * 汇率
                BigDecimal actLocalAmt = actAmount.multiply(exchangeRate);
                rowInfo.set("e_localamt", actLocalAmt);
            }
            BigDecimal localAmount = rowInfo.getBigDecimal("e_localamt");
            // An empty local amount counts as zero in the total.
            localAmount = CasHelper.isEmpty(localAmount) ? BigDecimal.ZERO : localAmount;
            sumLocalAmt = sumLocalAmt.add(localAmount);
        }

        // 结算总金额
        BigDecimal totalActAmount = paymentBill.getBigDecimal("actpayamt");
        // Header totals are filled only when empty, so actpayamt and localamt values already on
        // the bill are kept.
        if (CasHelper.isEmpty(totalActAmount)) {
            paymentBill.set("actpayamt", sumAmt);
        }
        //本位币结算金额
        BigDecimal totalActLocalAmount = paymentBill.getBigDecimal("localamt");
        if (CasHelper.isEmpty(totalActLocalAmount)) {
            paymentBill.set("localamt", sumLocalAmt);
        }
    }
}
