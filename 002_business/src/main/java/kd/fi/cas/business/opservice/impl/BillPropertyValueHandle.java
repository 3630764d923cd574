/*
 * Normalises a payment, receipt, agent payment or currency exchange bill in place before it is
 * saved, and picks a branch by the bill's entity type name. Each branch copies header values into
 * mirrored fields or cleans text, then fills exchange rates and quotation modes through
 * getRateAndSet, which only looks a rate up when the stored rate or quotation is empty. When any
 * rate was refilled, the branch's helper recalculates amounts. Exchange bills also initialise buy,
 * sell and fee match amounts and then update their base-currency data. All work runs in the
 * constructor, so creating the object is the call.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.MatchAmountDealHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据保存前的属性处理（付款单、收款单、代理付款单、外币兑换单）
 */
public class BillPropertyValueHandle {

    /**
     * Mutates the passed bill and keeps no state of its own; a bill of any other entity type is
     * left untouched.
     */
    public BillPropertyValueHandle(DynamicObject bill) {
        String formID = bill.getDataEntityType().getName();
        // 付款单
        if ("cas_paybill".equals(formID)) {

            // 单据头
            setValue(bill, "itempayeetype", bill.get("payeetype"));
            setValue(bill, "itempayee", bill.get("payee"));
            setValue(bill, "itempayee_id", bill.get("payee"));
            // Fills the payer number from the organisation only when it is empty; the bill must
            // carry an org here or this line fails.
            setValueIfAbsent(bill, "payernumber", bill.getDynamicObject("org").getString("number"));
            setValue(bill, "payeebanknum", CheckUtils.bankNumberCheck(bill.getString("payeebanknum")));
            setValue(bill, "payeebankname", CheckUtils.removeSpaces(bill.getString("payeebankname")));
            setValue(bill, "recaccbankname", CheckUtils.removeSpaces(bill.getString("recaccbankname")));

            // 汇率初始化
            Boolean isDiffCur = bill.getBoolean("isdiffcur");
            // Same-currency payment: the payment-currency fields always mirror the original
            // currency, rate and amounts, and the exchange loss is zeroed. Cross-currency payment:
            // values already entered are kept and only empty ones are seeded.
            if (!isDiffCur) {
                setValue(bill, "dpcurrency", bill.get("currency"));
                setValue(bill, "dpexchangerate", bill.get("exchangerate"));
                setValue(bill, "dpamt", bill.get("actpayamt"));
                setValue(bill, "dplocalamt", bill.get("localamt"));
                setValue(bill, "lossamt", BigDecimal.ZERO);
            } else {
                setValueIfAbsent(bill, "dpcurrency", bill.get("currency"));
                setValueIfAbsent(bill, "dpamt", bill.get("actpayamt"));
                setValueIfAbsent(bill, "dplocalamt", bill.get("localamt"));
                setValueIfAbsent(bill, "dpexchangerate", bill.get("exchangerate"));
            }

            // 字符属性超长
            DynamicObjectHelper.subStringPropMaxLenth(bill, "description");
            DynamicObjectHelper.subStringPropMaxLenth(bill, "usage");

            // 手续费默认值
            if (!FeePayerEnum.REC.getValue().equals(bill.getString("feepayer"))) {

                DynamicObject feecurrency = null;
                if (isDiffCur) {
                    feecurrency = bill.getDynamicObject("dpcurrency");
                } else {
                    feecurrency = bill.getDynamicObject("currency");
                }

                boolean iscrosspay = bill.getBoolean("iscrosspay");
                boolean singlestream = bill.getBoolean("singlestream");
                // For an ordinary payment the fee account and currency are always overwritten;
                // cross-border or single-stream payments keep any value already set.
                if (!iscrosspay && !singlestream) {
                    setValue(bill, "feeactbank", bill.get("payeracctbank"));
                    setValue(bill, "feecurrency", feecurrency);
                } else {
                    setValueIfAbsent(bill, "feeactbank", bill.get("payeracctbank"));
                    setValueIfAbsent(bill, "feecurrency", feecurrency);
                }

            }

            // 总计订单金额(手续费单流不加手续费)
            if (bill.getBoolean("singlestream")) {
                setValue(bill, "totalpayamt", bill.getBigDecimal("dpamt"));
            } else {
                setValue(bill, "totalpayamt", bill.getBigDecimal("dpamt").add(bill.getBigDecimal("fee")));
            }



            // 汇率处理
            Long orgId = DynamicObjectHelper.getPk(bill, "org");

            DynamicObject currency = bill.getDynamicObject("currency");
            // A missing base currency is taken from the organisation; an organisation without one
            // stops the save with a business error.
            if (CasHelper.isEmpty(bill.getDynamicObject("basecurrency"))) {
                DynamicObject baseCur = OrgHelper.getBaseCurrency(orgId);
                if (baseCur == null) {
                    throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据!", "PaymentSaveImpl_1", "fi-cas-business", new Object[0]));
                }
                setValue(bill, "basecurrency", baseCur);
            }
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            // getRate records whether any of the rate lookups refilled a value; each call is
            // written before the || so every lookup runs even after an earlier one returned true.
            Boolean getRate = Boolean.FALSE;
            //原币-本位币
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate", "payquotation", currency, baseCurrency);
            // Cross-currency bills also need the payment-to-base rate and the agreed rate from the
            // original to the payment currency, each with its own quotation field.
            if (isDiffCur) {
                DynamicObject dpCurrency = bill.getDynamicObject("dpcurrency");
                //付款币-本位币
                getRate = getRateAndSet(bill, orgId, "dpexchangerate", "dpexratetable", "dpexratedate", "dppayquotation", dpCurrency, baseCurrency) || getRate;
                //原币-付款币
                getRate = getRateAndSet(bill, orgId, "agreedrate", "exratetable", "exratedate", "agreedquotation", currency, dpCurrency) || getRate;
            }
            // Amounts are recalculated only when a rate was refilled, so rates the user entered
            // leave the amounts as they are.
            if (getRate) {
                PaymentFillPropHelper.calculateAmt(bill);
            }

            // 领域核心-fill
            String payeeNumber = getPayeeNumber(bill.get("payee"), bill.getString("payeetype"));
            // payeenumber is always overwritten, with an empty string when the payee type is not
            // one of the listed types or the payee cannot be loaded.
            setValue(bill, "payeenumber", payeeNumber);

        } else if ("cas_recbill".equals(formID)) {

            // 单据头
            setValue(bill, "itempayertype", bill.get("payertype"));
            setValue(bill, "itempayer", bill.get("payer"));
            setValue(bill, "itempayer_id", bill.get("payer"));

            // 汇率处理
            Long orgId = DynamicObjectHelper.getPk(bill, "org");

            DynamicObject currency = bill.getDynamicObject("currency");
            // Unlike the payment branch, basecurrency is not filled here; if it is empty and a
            // lookup is needed, getRateAndSet stores rate 1 and quotation "0".
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            Boolean getRate = Boolean.FALSE;
            //原币-本位币
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate", "quotation", currency, baseCurrency);
            if (getRate) {
                RecFillPropHelper.fillProp(bill);
            }

        } else if ("cas_agentpaybill".equals(formID)) {

            // 汇率处理
            Long orgId = DynamicObjectHelper.getPk(bill, "org");

            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            Boolean getRate = Boolean.FALSE;
            //原币-本位币
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate", "payquotation", currency, baseCurrency);
            // The payment-to-base rate here reuses exratetable and exratedate, where the payment
            // bill uses its own dpexratetable and dpexratedate.
            if (bill.getBoolean("isdiffcur")) {
                DynamicObject dpCurrency = bill.getDynamicObject("dpcurrency");
                //付款币-本位币
                getRate = getRateAndSet(bill, orgId, "dpexchangerate", "exratetable", "exratedate", "dppayquotation", dpCurrency, baseCurrency) || getRate;
                //原币-付款币
                getRate = getRateAndSet(bill, orgId, "agreedrate", "exratetable", "exratedate", "agreedquotation", currency, dpCurrency) || getRate;
            }
            if (getRate) {
                AgentFillPropHelper.calculateAmt(bill);
            }
        } else if ("cas_exchangebill".equals(formID)) {
            // 汇率处理
            Long orgId = DynamicObjectHelper.getPk(bill, "org");

            // The three rates are refreshed independently and their results are ignored; the
            // base-currency update at the end runs regardless.
            DynamicObject buyingcurrency = bill.getDynamicObject("buyingcurrency");
            DynamicObject sellingcurrency = bill.getDynamicObject("sellingcurrency");
            DynamicObject commissioncurrency = bill.getDynamicObject("commissioncurrency");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            //买入币种
            getRateAndSet(bill, orgId, "buyingexchangerate", "exratetable", "exratedate", "quotation", buyingcurrency, baseCurrency);
            //卖出币种
            getRateAndSet(bill, orgId, "sellingexchangerate", "exratetable", "exratedate", "salequotation", sellingcurrency, baseCurrency);
            //手续费币种
            getRateAndSet(bill, orgId, "commissionexchangerate", "exratetable", "exratedate", "otherquotation", commissioncurrency, baseCurrency);
            //初始化匹配金额
            AutoMatchHelper.initMatchAmount(bill, bill.getBigDecimal("buyamount"), "buymatchamount", "buyunmatchamount", "buymatchflag", "buymatchflagmsg");
            AutoMatchHelper.initMatchAmount(bill, bill.getBigDecimal("sellamount"), "sellmatchamount", "sellunmatchamount", "sellmatchflag", "sellmatchflagmsg");
            AutoMatchHelper.initMatchAmount(bill, bill.getBigDecimal("commissionamount"), "feematchamount", "feeunmatchamount", "feematchflag", "feematchflagmsg");
            //更新本位币金额等数据
            MatchAmountDealHelper.updataExchangeBill(bill);
        }

    }

    private void setValue(DynamicObject obj, String prop, Object value) {
        obj.set(prop, value);
    }

    /**
     * Writes only when CasHelper.isEmpty reports the current value empty, so a value already on
     * the bill is preserved.
     */
    private void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        if (CasHelper.isEmpty(obj.get(prop))) {
            setValue(obj, prop, value);
        }
    }

    /**
     * 设置汇率和报价，汇率或报价为空时才重新取数，返回是否已重新设置
     */
    private Boolean getRateAndSet(DynamicObject bill, Long orgId, String rateField, String rateTableField, String rateDateField, String quotationField, DynamicObject srcCurrency, DynamicObject destCurrency) {
        Boolean getRate = Boolean.FALSE;
        BigDecimal rate = bill.getBigDecimal(rateField);
        // Example: a USD bill with a CNY base currency and an empty rate reads the bill's rate
        // table on its rate date and writes that table's rate and quotation. The same currency on
        // both sides, a missing currency, or no table at all yields rate 1 and quotation "0".
        // Returns TRUE whenever it wrote, even when the written rate is 1.
        if(CasHelper.isEmpty(rate) || CasHelper.isEmpty(bill.getString(quotationField))){
            rate = BigDecimal.ONE;
            String quotation = "0";
            if (CasHelper.isNotEmpty(srcCurrency) && CasHelper.isNotEmpty(destCurrency)) {
                long srcCurrencyId = srcCurrency.getLong("id");
                long destCurrencyId = destCurrency.getLong("id");
                boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                if (isCurrencyDifferent) {
                    Date exrateDate = bill.getDate(rateDateField);
                    DynamicObject exrateTable = bill.getDynamicObject(rateTableField);
                    // A table taken from the organisation is stored on the bill, so later calls
                    // that share this table field find it already set.
                    if (exrateTable == null) {
                        exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
                        bill.set(rateTableField, exrateTable);
                    }
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        Pair<String, BigDecimal> exchangeRateByTable = getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        rate = exchangeRateByTable.getRight();
                        quotation = exchangeRateByTable.getLeft();
                    }
                }
            }
            bill.set(rateField, rate);
            bill.set(quotationField, quotation);
            getRate = Boolean.TRUE;
        }
        return getRate;
    }

    /**
     * 通过汇率表查汇率，返回报价方式和汇率
     */
    private Pair<String, BigDecimal> getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date exratedate, Long exchangeRateTableId) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quteType = "0";
        // Missing, zero or equal currency ids return rate 1 with quotation "0" without consulting
        // any table.
        if (sourceCurrencyId == null || sourceCurrencyId.longValue() == 0l || targetCurrencyId == null || targetCurrencyId.longValue() == 0l || sourceCurrencyId.equals(targetCurrencyId)) {
            return Pair.of(quteType, exchangeRate);
        }
        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return Pair.of(quteType, exchangeRate);
        }
        // A zero table id falls back to the organisation's default table.
        if (exchangeRateTableId.longValue() == 0l || CasHelper.isEmpty(exchangeRateTableId)) {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        }
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId, targetCurrencyId, exchangeRateTableId, exratedate);
        Object qt = exchangeRateMap.get("quoteType");
        Object er = exchangeRateMap.get("exchangeRate");
        // The service's boolean quoteType becomes quotation "1" when true and stays "0" otherwise;
        // a missing rate in the map leaves 1.
        if (qt != null && (Boolean) qt) {
            quteType = "1";
        }
        if (er != null) {
            exchangeRate = (BigDecimal) er;
        }
        return Pair.of(quteType, exchangeRate);
    }

    /**
     * 获取基础资料编号字段值
     */
    private static String getPayeeNumber(Object id, String type) {
        List<String> list = Arrays.asList("bos_org", "bd_supplier", "bd_customer", "bos_user");
        // Any type outside the four listed, an OTHER type, an empty id or no cached record gives
        // an empty string instead of a number.
        if (!list.contains(type)) {
            return "";
        }
        if (CasHelper.isEmpty(type) || AsstActTypeEnum.OTHER.getValue().equals(type) || CasHelper.isEmpty(id)) {
            return "";
        }
        DynamicObject payeeDO = BusinessDataServiceHelper.loadSingleFromCache(id, type, "number");
        if (!CasHelper.isEmpty(payeeDO)) {
            return payeeDO.getString("number");
        }
        return "";
    }

}
