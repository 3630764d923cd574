/*
 * Checks receiving bills at submit time. validate() first loads, in bulk, the data it needs for
 * every bill: org parameters, cashier periods, system status controls, account currencies, stored
 * virtual bills, source bank-transaction rows and visible virtual bank accounts. It then walks
 * each bill once and attaches messages to it. The checks for required fields are gathered by
 * checkEmpty into one message. When they fail, the status and entry-amount checks are skipped, but
 * the later checks still run. A bill stops early if it fails the receiving-type consistency rules,
 * has no org, lacks cashier initialization, or is dated before the open period.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Works over the inherited dataEntities array, one ExtendedDataEntity per bill, and reports
 * problems by adding messages to those entities rather than by returning a value.
 */
public class ReceivingBillSubmitValidator extends AbstractValidator {
    /**
     * Used only to log the bill currency and the account currencies ahead of the currency-support
     * check.
     */
    private static Log logger = LogFactory.getLog(ReceivingBillSubmitValidator.class);

    /**
     * 参与结算的收款类型允许的核心单据类型
     */
    private List<String> settleTypes = Arrays.asList("cas_paybill" /*付款单*/, "ar_finarbill" /*财务应收单*/, "sm_salorder" /*销售订单*/, "conm_salcontract" /*销售合同*/, "ec_contract" /*建筑收入合同*/);
    /**
     * 不参与结算的收款类型允许的核心单据类型
     */
    private List<String> nosettleTypes = Arrays.asList("cas_paybill" /*付款单*/, "fr_glreim_recbill" /*总账收款单*/, "er_repaymentbill" /*还款单*/);

    /**
     * Most lookups are loaded once for the whole batch before the per-bill loop. The pay-bill load
     * for refund rows runs inside the loop, once per bill whose header receiving type takes part
     * in settlement.
     */
    @Override
    public void validate() {
        // Supplies the messages for the wrong-status check and the business-date-before-period
        // check.
        ReceivErrorCode receivErrorCode = new ReceivErrorCode();
        // Distinct ids of bills that carry an org with a non-empty id. If none qualify, the three
        // maps below stay empty and every later lookup returns null.
        Set<Long> orgIds = Arrays.stream(this.dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty((d.getDataEntity()).getDynamicObject("org")) &&
                        EmptyUtil.isNoEmpty((d.getDataEntity()).getDynamicObject("org").getLong("id")))
                .map(d -> ((d.getDataEntity()).getDynamicObject("org")).getLong("id"))
                .collect(Collectors.toSet());
        // The key types differ: orgParamMap and orgCtrlMap are read with String.valueOf of the org
        // id, while casInitMap is read with the Long id. Later lookups must keep to these types or
        // they silently miss.
        Map<String, Object> orgParamMap = new HashMap<>(10);
        Map<Long, DynamicObject> casInitMap = new HashMap<>(10);
        Map<String, DynamicObject> orgCtrlMap = new HashMap<>(10);
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // Reads parameter cs127 per org. Further down, only an explicit Boolean false value
            // turns on the block for bills dated before the period.
            orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs127");
            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);
            orgCtrlMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        }

        // Bank account ids are collected before the bill loop, which may later clear accountbank
        // for cash settlement. So currencies can be fetched for an account the bill ends up not
        // using. Bills without an account are skipped, and duplicates are harmless.
        List<Long> payerAccIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountbank"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        List<Long> cashAccIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Maps each account pk to the currency ids it supports. The map is read back with
        // accountBank.getPkValue(), so the keys must be the same pk objects.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);

        /*查询库中虚拟收款单的原值*/
        Set<Object> idSet = Arrays.stream(this.dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // Only bills already stored with isvirtual = "1" come back. A bill not yet in the database
        // has no row here and skips the unchanged-amount check.
        DynamicObject[] recVirtBill = BusinessDataServiceHelper.load("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt",
                new QFilter[]{new QFilter("id", "in", idSet), new QFilter("isvirtual", "=", "1")});
        //如果是虚拟的单据
        Map<Object, DynamicObject> recVirtBillMap = Arrays.stream(recVirtBill).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        /* 银企联交易明细进来的数据 */
        List<ExtendedDataEntity> fromBeiRecBills = Arrays.stream(this.dataEntities).filter(e -> "bei_intelrec"
                .equals(e.getDataEntity().getString("sourcebilltype"))).collect(Collectors.toList());
        // Stays null when no bill in the batch comes from bei_intelrec, which is why the loop
        // checks it for null before use.
        Map<Long, DynamicObject> beiBillMap = null;
        if (null != fromBeiRecBills && fromBeiRecBills.size() > 0) {
            List<Long> sourceBillIdList = fromBeiRecBills.stream().map(o -> o.getDataEntity().getLong("sourcebillid"))
                    .collect(Collectors.toList());
            // Only creditamount is needed; it is the figure a single-source bill's actrecamt must
            // equal.
            DynamicObject[] beiBills = BusinessDataServiceHelper.load("bei_intelrec", "id,creditamount",
                    new QFilter[]{new QFilter("id", "in", sourceBillIdList)});
            // Keyed by Long id so that the boxed value of getLong("sourcebillid") in the loop
            // finds the row.
            beiBillMap = Arrays.stream(beiBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }

        // Loads every bank account matching the visible-virtual-account filter, whatever bills are
        // in the batch. It is used to check that virtual settlement picks one of these accounts.
        DynamicObject[] visBankIds = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Fresh for each bill; checkEmpty appends one line per missing field into it.
            StringBuffer errMsg = new StringBuffer();
            DynamicObject recBill = dataEntity.getDataEntity();
            String payerType = recBill.getString("payertype");
            // Reported here as its own error; checkEmpty can report the same missing payer type
            // again in the combined message.
            if (CasHelper.isEmpty(payerType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款人类型必填！", "PaymentErrorCode_52", "fi-cas-business", new Object[0]));
            }

            BigDecimal sumAmt = recBill.getBigDecimal("actrecamt");
            // Math.pow(10, 13) is 1.0E13, exactly representable as a double. So 10000000000000.00
            // or more is flagged, while 9999999999999.99 passes.
            if (BigDecimal.valueOf(Math.pow(10, 13)).compareTo(sumAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款金额超过最大值！", "ReceivingBillSaveValidator_15", "fi-cas-opplugin", new Object[0])));
            }

            // A payer reference is required for every payer type except OTHER.
            if (!AsstActTypeEnum.OTHER.getValue().equals(payerType)) {
                if (recBill.get("payer") == null) {
                    addMessage(dataEntity, ResManager.loadKDString("请填写付款人", "ReceivingBillSaveValidator_8", "fi-cas-opplugin", new Object[0]));
                }
            }
            if (recBill.getDynamicObject("accountcash") != null) {
                if (recBill.getDynamicObject("accountbank") != null) {
                    addMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在", "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[0]));
                }
            }
            // checkEmpty returns true when it appended anything. All missing fields then go out as
            // one error, and the entry-amount checks below are skipped because they would read
            // missing values.
            if (checkEmpty(dataEntity, errMsg)){
                addMessage(dataEntity,errMsg.toString(), ErrorLevel.Error);
            }else {
                String billStatus = recBill.getString("billstatus");
                // Only bills still in SAVE status may be submitted; any other status is reported,
                // but the loop continues.
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    String content = receivErrorCode.STATUS_CANNOT_SUBMIT().getMessage();
                    addMessage(dataEntity, content, ErrorLevel.Error);
                }
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                BigDecimal amt = BigDecimal.ZERO;
                // Flags each zero-amount row by its 1-based number and sums all rows. For rows
                // 100, 0 and 50, row 2 is flagged and the sum 150 is compared with the header
                // amount.
                for (int i = 0; i < entrys.size(); i++) {
                    BigDecimal actAmt = entrys.get(i).getBigDecimal("e_actamt");// 实收金额
                    if (actAmt.compareTo(BigDecimal.ZERO) == 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录中的实收金额不能等于0！", "ReceivingBillSaveValidator_5", "fi-cas-opplugin", new Object[0]), i + 1));
                    }
                    amt = amt.add(actAmt);
                }
                // compareTo ignores scale, so a header of 150.00 matches an entry sum of 150.
                if (recBill.getBigDecimal("actrecamt").compareTo(amt) != 0) {// 实收金额
                    addMessage(dataEntity, ResManager.loadKDString("分录中实收金额总和与单据头收款金额不相等！", "ReceivingBillSaveValidator_6", "fi-cas-opplugin", new Object[0]));
                }
            }
            // Read again because the earlier entry variable exists only inside the else branch.
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            boolean noSettleOrg = false;
            // 参与结算的收款类型分录必须填写结算组织
            boolean isFlag = EmptyUtil.isNoEmpty(entrys)
                    && (noSettleOrg = entrys.parallelStream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_receivingtype"))
                    && e.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable")
                    && EmptyUtil.isEmpty(e.getDynamicObject("e_settleorg"))).findFirst().isPresent());
            // Set when any entry has a settlement-participating receiving type but no e_settleorg.
            // In that case this is the only further check for the bill, since everything after it
            // sits in the else branch.
            if (isFlag) {
                addMessage(dataEntity, ResManager.loadKDString("参与结算的收款类型的收款单，结算组织不能为空!", "ReceivingBillSaveValidator_2_1", "fi-cas-opplugin", new Object[0]));
            } else {
                // Distinct receiving types used on the entries; entries without one are left out.
                Set<DynamicObject> entryReceivingTypes = new HashSet<>(4);
                boolean multireceivingtype = recBill.getBoolean("multireceivingtype");//多收款类型标识
                DynamicObject receivingtype = recBill.getDynamicObject("receivingtype");//基本信息中收款类型
                for (DynamicObject entry : entrys) {
                    DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
                    if (e_paymenttype != null) {
                        entryReceivingTypes.add(e_paymenttype);
                    }
                }
                boolean flag = true;
                // The branches run in order and the first match wins. The multi-type flag must
                // agree with the number of distinct entry types, and a header biztype of "110"
                // needs at least two types while any other biztype needs at most one. Otherwise
                // the single entry type must equal the header type. Example: flag off, header type
                // B, every entry type A gives error 22.
                if (multireceivingtype && entryReceivingTypes != null && entryReceivingTypes.size() < 2) {//多收款类型标识
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。", "ReceivingBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]));
                    flag = false;
                } else if (EmptyUtil.isNoEmpty(receivingtype) && "110".equals(receivingtype.getString("biztype"))
                        && entryReceivingTypes != null && entryReceivingTypes.size() < 2) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型，但基本信息中的收款类型的业务类型为综合收款，请检查。", "ReceivingBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]));
                    flag = false;
                } else if (!multireceivingtype && entryReceivingTypes != null && entryReceivingTypes.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种收款类型，请打开多收款类型。", "ReceivingBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]));
                    flag = false;
                } else if (EmptyUtil.isNoEmpty(receivingtype) && !"110".equals(receivingtype.getString("biztype"))
                        && entryReceivingTypes != null && entryReceivingTypes.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种收款类型，但基本信息中的收款类型的业务类型不为综合收款，请检查。", "ReceivingBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]));
                    flag = false;
                } else if ((!multireceivingtype || (entryReceivingTypes != null && entryReceivingTypes.size() == 1)) && EmptyUtil.isNoEmpty(receivingtype)) {
                    // Compares only the first type in the set. The preceding branches leave at
                    // most one type here, and an empty set skips the comparison.
                    Iterator<DynamicObject> iterator = entryReceivingTypes.iterator();
                    if (iterator.hasNext()) {
                        DynamicObject e_receivingtype = iterator.next();
                        if (EmptyUtil.isNoEmpty(e_receivingtype) && e_receivingtype.getLong("id") != receivingtype.getLong("id")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型或者非多收款类型，分录的收款类型必须与基本信息中的收款类型一致，请检查。"
                                    , "ReceivingBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]));
                            flag = false;
                        }
                    }

                }
                // Any consistency failure ends checking for this bill, so the later rules never
                // see inconsistent types.
                if (!flag) {
                    // 数据校验没通过， 跳过当前数据
                    continue;
                }
                // Reports at most once per bill, stopping at the first entry whose receiving type
                // has biztype "110".
                for (DynamicObject entry : entrys) {
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if (e_receivingtype != null && "110".equals(e_receivingtype.getString("biztype"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中不允许含有业务类型为综合收款的收款类型，请检查。", "ReceivingBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]));
                        break;
                    }
                }
                // Rows are matched to settleTypes or nosettleTypes by their receiving type's
                // ispartreceivable flag. Rows with no receiving type or an empty core bill type
                // are not checked, and messages use the 1-based row number.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject e_paymenttype = entrys.get(i).getDynamicObject("e_receivingtype");
                    String e_corebilltype = entrys.get(i).getString("e_corebilltype");
                    if (e_paymenttype != null) {
                        boolean ispartreceivable = e_paymenttype.getBoolean("ispartreceivable");
                        if ((ispartreceivable) && StringUtils.isNotEmpty(e_corebilltype)) {
                            if (!settleTypes.contains(e_corebilltype)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行收款类型参与结算核心单据类型只能选择【财务应收单、销售订单、销售合同、建筑收入合同、付款单】。", "ReceivingBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]), i + 1));
                            }
                        } else if (!ispartreceivable && StringUtils.isNotEmpty(e_corebilltype)) {
                            if (!nosettleTypes.contains(e_corebilltype)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行收款类型不参与结算核心单据类型只能选择【总账收款单、还款单、付款单】。", "ReceivingBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]), i + 1));
                            }
                        }
                    }
                }
                // Every check below depends on the org; a missing org was already reported by
                // checkEmpty.
                if (recBill.getDynamicObject("org") == null) {
                    continue;
                }
                // Looked up by the String form of the org pk, matching how orgCtrlMap is keyed.
                DynamicObject sysStatusCtrl = orgCtrlMap.get(String.valueOf(recBill.getDynamicObject("org").getPkValue()));
                // 未完成出纳初始化或缺少本位币时不允许提交
                if (sysStatusCtrl == null || CasHelper.isEmpty(sysStatusCtrl.getDynamicObject("standardcurrency"))) {
                    KDBizException exception = new KDBizException(ResManager.loadKDString("请您前往出纳初始化设置,再进行当前操作！", "ReceivingBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                    // Reported through exceptionProcess, which also marks the whole validation
                    // result as failed, then checking moves to the next bill.
                    exceptionProcess(dataEntity, exception, ErrorLevel.Error);
                    continue;
                }
                DynamicObject settleType = recBill.getDynamicObject("settletype");
                // For cash settlement the bank account is cleared on the bill itself. The currency
                // check then falls back to the cash account, and the virtual-account check below
                // sees no bank account.
                if (BaseDataHelper.isSettleTypeCash(settleType)) {
                    recBill.set("accountbank", null);
                }
                Collection<Long> supportedCurrencys = null;
                DynamicObject accountBank = recBill.getDynamicObject("accountbank");
                DynamicObject accountCash = recBill.getDynamicObject("accountcash");
                // The bank account takes precedence over the cash account. With neither, or with
                // no map entry, supportedCurrencys stays null and the currency check is skipped.
                if (accountBank != null) {
                    supportedCurrencys = currencyPksMap.get(accountBank.getPkValue());
                } else if (accountCash != null) {
                    supportedCurrencys = cashCurrencyPksMap.get(accountCash.getPkValue());
                }
                logger.info("收款币别" + recBill.getLong("currency.id"));
                if (supportedCurrencys != null) {
                    supportedCurrencys.forEach(curr -> {
                        logger.info("账户币别" + curr);
                    });
                }
                // The list holds Long values, so the long returned by getLong is boxed before
                // contains compares it.
                if (supportedCurrencys != null && !supportedCurrencys.contains(recBill.getLong("currency.id"))) {
                    addMessage(dataEntity, ResManager.loadKDString("收款账户不支持业务币别，请重新选择。", "ReceivingBillSubmitValidator_1", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
                long payee = recBill.getLong("payer");
                String payeename = recBill.getString("payername");
                DynamicObject type = recBill.getDynamicObject("receivingtype");
                // Defaults to true, so a bill without a header receiving type still needs a payer
                // id or a payer name.
                Boolean isPart = Boolean.TRUE;
                if (type != null) {
                    isPart = type.getBoolean("ispartreceivable");
                }
                // Fails only when both the payer reference is 0 and the typed payer name is blank;
                // either one is enough.
                if (isPart && payee == 0L && StringUtils.isBlank(payeename)) {
                    addMessage(dataEntity, ResManager.loadKDString("付款人不能为空！", "ReceivingBillSaveValidator_4", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
                // 校验业务类型是否为空
                CheckUtils.checkBizTypeEmpty(recBill);
                // The limit comes from the txt_description property's own metadata, so changing
                // the field length there changes this check without any code edit.
                String comment = recBill.getString("txt_description");
                TextProp property = (TextProp) recBill.getDataEntityType().getProperties().get("txt_description");
                int maxLenth = property.getMaxLenth();
                if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s: 字段“摘要”输入长度超出限定范围[0,%2$s]", "ReceivingBillSaveValidator_9", "fi-cas-opplugin", new Object[0]), recBill.getString("billno"), maxLenth));
                }
                // The over-amount writeback check on submit is handed to RecBillOverAmountHelper,
                // only for bills that ReceServiceHelper says need it.
                if (ReceServiceHelper.isNeedValidate(recBill)) {
                    logger.info("submitValidate ");
                    RecBillOverAmountHelper.getWriteBackVad(recBill, WriteBackOperateEnum.SUBMITVALIDATE, true);
                }
                String sourceBillType = recBill.getString("sourcebilltype");
                Long sourceBillId = recBill.getLong("sourcebillid");
                /*由收款单生成的虚拟收款单不能修改收款金额*/
                if (null != recVirtBillMap && null != recVirtBillMap.get(recBill.getPkValue())) {
                    boolean isvirtual = recVirtBillMap.get(recBill.getPkValue()).getBoolean("isvirtual");
                    String sourcebilltype = recVirtBillMap.get(recBill.getPkValue()).getString("sourcebilltype");
                    if (isvirtual && !EmptyUtil.isEmpty(sourcebilltype)) {
                        if ("cas_recbill".equals(sourcebilltype)) {
                            BigDecimal actRecAmtDB = recVirtBillMap.get(recBill.getPkValue()).getBigDecimal("actrecamt");
                            BigDecimal actrecamtTemp = recBill.getBigDecimal("actrecamt");
                            if (actrecamtTemp != null && actrecamtTemp.compareTo(actRecAmtDB) != 0) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值【%s】不一致,不能保存", "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), actRecAmtDB));
                            }
                        }
                    }
                }
                DynamicObject currency = recBill.getDynamicObject("currency");
                // Applies only to bills sourced from bei_intelrec with a non-empty source id.
                if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId)) {
                    if ("bei_intelrec".equals(sourceBillType)) {
                        if (null != beiBillMap && null != beiBillMap.get(sourceBillId)) {
                            String sourceBillNumbers = recBill.getString("sourcebillnumber");
                            String[] split = sourceBillNumbers.split(",");
                            // When sourcebillnumber holds several comma-separated numbers, such as
                            // "A,B", the split length is 2 and the amount comparison is skipped.
                            if (split.length <= 1) {
                                BigDecimal creditamount = beiBillMap.get(sourceBillId).getBigDecimal("creditamount");
                                BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
                                // Default sign used in the message when the bill has no currency.
                                String sign = "￥";
                                if (currency != null) {
                                    sign = currency.getString("sign");
                                }
                                // A credit amount of 1000 against an actrecamt of 999.99 gives the
                                // message, showing the currency sign and 1000.
                                if (creditamount.compareTo(actrecamt) != 0) {
                                    addMessage(dataEntity, String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额" +
                                            "（%1$s %2$s）。", "ReceivingBillSaveValidator_11", "fi-cas-opplugin", new Object[0]), sign, creditamount));
                                }
                            }
                        } else {
                            // Reached when the batch load found no row for this bill's source id.
                            addMessage(dataEntity, ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对对应的交易明细数据已不存在。", "ReceivingBillSaveValidator_10", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
                DynamicObject settletype = recBill.getDynamicObject("settletype");
                DynamicObject accountbank = recBill.getDynamicObject("accountbank");
                // Counts how many visible virtual accounts have the bill's bank account pk. Under
                // virtual settlement a count of 0 is reported, and nothing is checked when no such
                // accounts exist at all.
                if (accountbank != null && visBankIds.length > 0) {
                    long count = Arrays.stream(visBankIds)
                            .map(o -> accountbank.getPkValue().equals(o.getPkValue()))
                            .filter(o -> o)
                            .count();
                    if (BaseDataHelper.isSettleTypeVirtual(settletype) && count == 0) {
                        addMessage(dataEntity,
                                ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "ReceivingBillSubmitValidator_11", "fi-cas-opplugin", new Object[0]));
                    }
                }
                // 系统参数是否可以修改初始化期间内的开启日期以前的单据跟期初单据在提交时进行控制
                DynamicObject org = recBill.getDynamicObject("org");
                // Implements the rule from the comment above for bills whose org has a non-empty
                // id.
                if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(org.getLong("id"))) {
                    Long orgId = org.getLong("id");
                    Date bizDate = recBill.getDate("bizDate");
                    Object orgParam = orgParamMap.get(String.valueOf(orgId));
                    DynamicObject casInit = casInitMap.get(orgId);
                    // Uses the cashier current period. If that period is missing but an init
                    // record exists and ExtendConfigHelper.isInitOnlySet() holds, the start period
                    // is used instead.
                    DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null : (EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null : casInit.getDynamicObject("currentperiod"));
                    if (
                            currentperiod == null && !EmptyUtil.isEmpty(casInit) && (ExtendConfigHelper.isInitOnlySet())) {
                        currentperiod = casInit.getDynamicObject("startperiod");
                    }
                    Date beginDate = currentperiod == null ? null : currentperiod.getDate("beginDate");
                    // Blocks only when the org parameter is present and false and both dates
                    // exist. A bizDate one day before the period's beginDate stops the bill here,
                    // while a null parameter lets it through. The cast expects the parameter to be
                    // a Boolean.
                    if (EmptyUtil.isNoEmpty(orgParam)
                            && !((Boolean) orgParam)
                            && EmptyUtil.isNoEmpty(bizDate)
                            && EmptyUtil.isNoEmpty(beginDate)
                            && bizDate.before(beginDate)) {
                        // Like the missing-initialization case, this fails the whole result
                        // through exceptionProcess and skips the refund check.
                        exceptionProcess(dataEntity, new KDBizException(receivErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()), ErrorLevel.Error);
                        continue;
                    }
                }

                /*
                 * 核心单据为付款单（退款场景）时，
                 * 币别一致的情况下实收金额不能大于付款单的实付金额
                 */
                DynamicObjectCollection entryentity = recBill.getDynamicObjectCollection("entry");
                // The refund limit applies only when the header receiving type takes part in
                // settlement; otherwise billnoToObj stays empty and no row is checked.
                DynamicObject recType = recBill.getDynamicObject("receivingtype");
                boolean isAr = recType != null && recType.getBoolean("ispartreceivable");
                Map<String, DynamicObject> billnoToObj = new HashMap<>(2);
                if (isAr) {
                    // 获取付款单
                    List<String> payBillNoList = entryentity.stream().filter(o -> StringUtils.equals(o.getString("e_corebilltype"), ClaimCoreBillTypeEnum.PAYBILL.getValue()))
                            .map(o -> o.getString("e_corebillno")).collect(Collectors.toList());
                    // 初始化付款单对象
                    DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,entry,entry.seq,entry.settleorg,entry.e_localamt,currency", new QFilter[]{
                            new QFilter("billno", "in", payBillNoList)
                    });
                    // If two pay bills share a bill number, the first one loaded is kept instead
                    // of toMap throwing.
                    billnoToObj = Arrays.stream(paybills).collect(Collectors.toMap(o -> o.getString("billno"), Function.identity(), (a, b) -> a));
                }
                // A 1-based row counter. It is incremented on every path, including the skip for
                // an unknown pay bill, so messages name the right row.
                int i = 1;
                for (DynamicObject dynamicObject : entryentity) {
                    String coreBillType = dynamicObject.getString("e_corebilltype");
                    if (isAr && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                        String payBillNo = dynamicObject.getString("e_corebillno");
                        //拿到被选的付款单
                        DynamicObject payBill = billnoToObj.get(payBillNo);
                        if (payBill == null) {
                            i++;
                            continue;
                        }
                        //实收金额
                        BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
                        //结算组织
                        DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                        long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");
                        //拿到被选的付款单的分录
                        DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");

                        BigDecimal localAmt = BigDecimal.ZERO;
                        // A set core entry id picks that single pay-bill entry's e_localamt.
                        // Otherwise the amounts of all entries with the same settle org are
                        // summed: entries of 300 and 200 give 500, so an actAmt of 600 is flagged.
                        if (coreBillEntryId != 0) {
                            localAmt = entryCol.stream().filter(o -> coreBillEntryId == o.getLong("id"))
                                    .map(o -> o.getBigDecimal("e_localamt")).findFirst().orElse(BigDecimal.ZERO);
                        } else {
                            localAmt = entryCol.stream().filter(o -> o.getDynamicObject("settleorg") != null ? o.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue()) : false)
                                    .map(o -> o.getBigDecimal("e_localamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        }
                        DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
                        DynamicObject recBillCurrency = recBill.getDynamicObject("currency");
                        if (payBillCurrency != null && recBillCurrency != null) {
                            // Amounts are compared only when both currencies are present and
                            // equal; bills in different currencies are not compared at all.
                            if (payBillCurrency.getPkValue().equals(recBillCurrency.getPkValue()) && actAmt.compareTo(localAmt) > 0) {
                                String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额必须小于等于付款单的“实付金额”，请检查是否选错付款单。", "ClaimBillSaveValidator_14", "fi-cas-opplugin", new Object[0]), i);
                                addMessage(dataEntity, msg);
                            }
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Appends one newline-terminated message per missing or invalid header field and returns
     * whether anything was appended. The caller's buffer then holds the full combined text.
     */
    private boolean checkEmpty(ExtendedDataEntity info, StringBuffer errMsg) {
        if (StringUtils.isBlank(info.getValue("receivingtype"))) {
            errMsg.append(ResManager.loadKDString("收款类型不能为空！\n", "ReceivingBillSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("payertype"))) {
            errMsg.append(ResManager.loadKDString("付款类型不能为空！\n", "ReceivingBillSubmitValidator_3", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("org"))) {
            errMsg.append(ResManager.loadKDString("收款公司不能为空！\n", "ReceivingBillSubmitValidator_4", "fi-cas-opplugin", new Object[0]));
        }
        DynamicObject settleType = (DynamicObject) info.getValue("settletype");
        //是否现金结算方式
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);

        //是否票据结算方式
        boolean isDraft = DraftHelper.isSettle(settleType);

        //是否虚拟收款类型
        DynamicObject receivingType = (DynamicObject) info.getValue("receivingtype");
        // Recognized by the receiving type's number field rather than its biztype.
        boolean isVirtualRec = receivingType != null && "107".equals(receivingType.getString("number"));

        //是否虚拟结算方式
        DynamicObject settletype = (DynamicObject) info.getValue("settletype");
        boolean isVirtualSettle = settletype != null && SettleMentTypeEnum.VIRTUAL.getValue().equals(settletype.getString("settlementtype"));
        // 现金、票据、虚拟结算方式，虚拟收款类型，代理的及由收款单生成的不校验账户
        if (!isVirtualSettle && !isVirtualRec && !isDraft && !isCash && !(Boolean) info.getValue("isagent") && !"cas_recbill".equals(info.getValue("sourcebilltype"))) {
            if (StringUtils.isBlank(info.getValue("accountbank"))) {
                errMsg.append(ResManager.loadKDString("收款账号不能为空！\n", "ReceivingBillSubmitValidator_5", "fi-cas-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(info.getValue("payeebank"))) {
                errMsg.append(ResManager.loadKDString("收款银行不能为空！\n", "ReceivingBillSubmitValidator_6", "fi-cas-opplugin", new Object[0]));
            }
        }
        //需要现金账户的：现金收款、现金业务
        if ((isCash || "cash".equals(info.getValue("biztype"))) && StringUtils.isBlank(info.getValue("accountcash"))) {
            errMsg.append(ResManager.loadKDString("现金收款单现金账号不能为空！\n", "ReceivingBillSubmitValidator_7", "fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("currency"))) {
            errMsg.append(ResManager.loadKDString("收款币别不能为空！\n", "ReceivingBillSubmitValidator_8", "fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("exchangerate"))) {
            errMsg.append(ResManager.loadKDString("收款汇率不能为空！\n", "ReceivingBillSubmitValidator_9", "fi-cas-opplugin", new Object[0]));
        }
        // A zero amount counts as missing, and compareTo makes 0.00 count too.
        if (StringUtils.isBlank(info.getValue("actrecamt")) || ((BigDecimal) info.getValue("actrecamt")).compareTo(BigDecimal.ZERO) == 0) {
            errMsg.append(ResManager.loadKDString("收款金额不能为空或0。\n", "ReceivingBillSubmitValidator_10", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("settletype"))) {
            errMsg.append(ResManager.loadKDString("结算方式不能为空！\n", "ReceivingBillSubmitValidator_13", "fi-cas-opplugin", new Object[0]));
        }
        // True when at least one message was appended to the buffer.
        return StringUtils.isNotEmpty(errMsg);
    }

    /**
     * Unlike a plain addMessage, this also sets the validation result to unsuccessful. It is
     * protected, so subclasses can change how such failures are reported.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
}
