/*
 * Fills in the defaulted and derived fields of a payment bill held as a DynamicObject: payee bank
 * details, payer account and bank, country, rate table, date and rate, payment channel, the
 * valuation currency data, and the entry and header amounts. fillProp is the main entry and calls
 * the other helpers in a fixed order, because each step reads fields that an earlier step wrote.
 * For example, country needs payerbank, the valuation data needs exratetable and exratedate, and
 * the amounts need every rate. Most defaults go through setValueIfAbsent, so values already on the
 * bill are kept, but some steps overwrite fields outright. The public helpers can also be called
 * on their own to recompute amounts, fill payee accounts or set lock amounts.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.AdminDivision;
import kd.fi.cas.util.DateUtils;

/**
 * Stateless holder of static methods; apart from the logger it keeps no shared state, and every
 * method works only on the bill passed in.
 */
public class PaymentFillPropHelper {
    /**
     * In the shown code this is used only by setDefaultExratetable, to record a failed rate-table
     * lookup.
     */
    private static Log logger = LogFactory.getLog(PaymentFillPropHelper.class);

    /**
     * 填充付款单中的基础数据属性，根据本位币
     *
     * @param paymentBill
     */
    public static void fillProp(DynamicObject paymentBill) {

        // Runs before the org check, so payee bank details are filled even when the bill has no
        // org; every later step needs the org id.
        supplePayeeInfo(paymentBill);
        // 获取本位币
        DynamicObject org = paymentBill.getDynamicObject("org");
        if (org != null) {
            long orgId = org.getLong("id");
            // Sets basecurrency only when the org has one; a bill without it later gets exchange
            // rate 1 and a rounding scale of 10 in calculateAmt.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency != null) {
                paymentBill.set("basecurrency", baseCurrency);
            }

            // 重新设置币别，利于获取币别中的系统参数的值
            DynamicObject currency = paymentBill.getDynamicObject("currency");
            if (currency != null) {
                // Replaces the reference with the full cached currency record, so later steps can
                // read fields such as amtprecision; a failed load leaves the original reference in
                // place.
                currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(),
                        "bd_currency");
                if(CasHelper.isNotEmpty(currency)) {
                    paymentBill.set("currency", currency);
                }
            }

            // 重新设置币别，利于获取币别中的系统参数的值
            DynamicObject dpCurrency = paymentBill.getDynamicObject("dpcurrency");
            if (dpCurrency != null) {
                dpCurrency = BusinessDataServiceHelper.loadSingleFromCache(dpCurrency.getPkValue(),
                        "bd_currency");
                if(CasHelper.isNotEmpty(dpCurrency)) {
                    paymentBill.set("dpcurrency", dpCurrency);
                }
            }

            // 重新设置结算方式，利于获取结算方式中的系统参数的值
            DynamicObject settletype = paymentBill.getDynamicObject("settletype");
            if (settletype != null) {
                // The reloaded settletype is used just below to detect the money-exchange type,
                // and setPaymentChannelValue reads it again from the bill.
                settletype = BusinessDataServiceHelper.loadSingleFromCache(settletype.getPkValue(),
                        "bd_settlementtype");
                if (CasHelper.isNotEmpty(settletype)) {
                    paymentBill.set("settletype", settletype);
                }
            }

            // 获取本方默认银行账号
            DynamicObject payerAcctBank = paymentBill.getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                // Loads only the fields used here and in setPaymentChannelValue (bank, openorg,
                // isopenbank, issetbankinterface).
                payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks",
                        "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface");
                if(CasHelper.isNotEmpty(payerAcctBank)){
                    setValueIfAbsent(paymentBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                    setValueIfAbsent(paymentBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                    // Must follow the openorg fill, because setSettleorg copies the header openorg
                    // into each entry row that has no settleorg.
                    setSettleorg(paymentBill);
                }
            } else {
                // 如果是货币兑换, 不用给银行账户默认值
                if(settletype != null
                        && SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))){
                }else{
                    // No account is given for the money-exchange type; in every other case the
                    // query looks for the org's normal-status account flagged as default for
                    // payment.
                    QFilter filter = new QFilter("company", "=", org.getPkValue());
                    QFilter recFilter = new QFilter("isdefaultpay", "=", "1");
                    QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                    QFilter currFilter = null;
                    // The currency condition is added only when the bill has a currency, so a bill
                    // with no currency can match a default account in any currency.
                    if(CasHelper.isNotEmpty(currency)){
                        currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                    }
                    DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
                            "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface",
                            new QFilter[] { filter, recFilter, statusFilter, currFilter });
                    if (accountBanks != null && accountBanks.length > 0) {
                        // When several default accounts match, the first one returned is used.
                        payerAcctBank = accountBanks[0];
                        paymentBill.set("payeracctbank", payerAcctBank);
                        setValueIfAbsent(paymentBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                        setValueIfAbsent(paymentBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                        setSettleorg(paymentBill);
                    }
                }
            }
            //默认本方国家
            setPayCountryValue(paymentBill);
            //付款汇率表
            if(CasHelper.isEmpty(paymentBill.getDynamicObject("exratetable"))){
                // Called only when no table is set, so a table the user chose is kept.
                setDefaultExratetable(paymentBill, orgId);
            }
            //付款汇率日期、付款汇率
            setValueIfAbsent(paymentBill, "exratedate", DateUtils.getCurrentDate());

            // A rate of exactly 1 counts as unset, like an empty one. For example, a rate of 1 on
            // a bill whose currency id differs from the base currency id is looked up again, while
            // a rate of 6.5 is kept as entered.
            BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
            if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                // 原币：
                exchangeRate = BigDecimal.ONE;

                // Without both currencies, or when they are the same (for example ids 5 and 5),
                // the rate stays at 1.
                if( currency != null && baseCurrency != null ) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                    if(isCurrencyDifferent){
                        Date exrateDate = paymentBill.getDate("exratedate");
                        DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            // 付款汇率
                            exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                // If the table lookup gives an empty result, the bill's rate is not written and
                // keeps its earlier empty or 1 value.
                if (CasHelper.isNotEmpty(exchangeRate)) {
                    // 本位币：
                    paymentBill.set("exchangerate", exchangeRate);
                }
            }

            // 付款渠道
            if (CasHelper.isEmpty(paymentBill.getString("paymentchannel"))) {
                // Only an empty channel is defaulted. payerAcctBank may still be null here (no
                // account found, or money exchange), which yields the counter channel.
                setPaymentChannelValue(paymentBill, payerAcctBank);
            }

            // 汇兑损益估值相关数据
            setDiffPayInfo(paymentBill, orgId);

            // 实付金额
            calculateAmt(paymentBill,true);

            // 获取付款类型上字段的系统参数值
            DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
            // setDiffPayInfo and calculateAmt have already run, so amounts reflect the final
            // rates. The fund-flow default from the payment type only fills entry rows that have
            // none.
            if (paymentType != null) {
                paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(),
                        "cas_paymentbilltype",
                        "id,fundflowitem");

                // 默认资金流向项目
                fillFundflowItem(paymentBill, paymentType.getDynamicObject("fundflowitem"));
            }
        }
    }

    /**
     * 设置付款渠道默认值
     * @param targetBill 付款单
     * @param payerAcctBank 我方默认银行账号
     */
    public static void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank ){
        // The counter channel is the fallback for every branch that does not reach a bank account
        // feature.
        String defChannel = "";
        DynamicObject settletype = targetBill.getDynamicObject("settletype");
        //网银 B2B直接支付 柜台
        if(payerAcctBank!=null && (settletype==null || SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype")))) {
            // Only with an account and either no settlement type or the COLLECT type are the
            // account flags checked, in this order: online banking first, then the bank interface.
            if (payerAcctBank.getBoolean("isopenbank")) {
                defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
            } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
        }else{
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }
        // Always overwrites paymentchannel; fillProp guards the call by calling it only when the
        // channel is empty.
        targetBill.set("paymentchannel", defChannel);
    }

    /**
     * 设置付款汇率表默认值
     * @param targetBill 付款单
     * @param orgId  公司
     */
    public static void setDefaultExratetable(DynamicObject targetBill, Long orgId){
        DynamicObject exchangeRateTable = null;
        try {
            // Any exception from the lookup is logged and swallowed, so the bill gets a null table
            // instead of the save failing.
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        // This sets the field even when the lookup failed, so an empty table replaces whatever was
        // there.
        targetBill.set("exratetable", exchangeRateTable);
    }

    /**
     * 设置币汇兑损益估值相关数据
     * @param targetBill 付款单
     * @param orgId  公司
     */
    public static void setDiffPayInfo(DynamicObject targetBill, Long orgId){
        // 币汇兑损益估值计价汇率表
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        // 币汇兑损益估值计价汇率日期
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        // dpexratetable and dpexratedate have just been overwritten with the payment table and
        // date, so the valuation lookups below use the same table and date as the payment rate.
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
        // A separate valuation currency is used only when the bill is flagged isdiffcur and has a
        // dpcurrency; otherwise the else branch mirrors the payment currency and rate.
        if(targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)){
            // 币汇兑损益估值计价汇率
            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            // As with exchangerate in fillProp, a value of 1 counts as unset. The valuation rate
            // converts dpcurrency to the base currency.
            if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
                // 原币：
                dpExchangeRate = BigDecimal.ONE;

                DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if(CasHelper.isNotEmpty(baseCurrency)) {
                    long srcCurrencyId = dpCurrency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                    // Equal currency ids keep the rate at 1 without a lookup.
                    if(isCurrencyDifferent){
                        Date exrateDate = targetBill.getDate("dpexratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("dpexratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            // 付款汇率
                            dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }

                if (CasHelper.isNotEmpty(dpExchangeRate)) {
                    // 本位币：
                    targetBill.set("dpexchangerate", dpExchangeRate);
                }
            }

            // 合同汇率
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            // The agreed rate converts the payment currency into dpcurrency. Like the other rates,
            // it is recomputed only when it is empty or exactly 1.
            if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
                // 原币：
                agreedRate = BigDecimal.ONE;

                DynamicObject currency = targetBill.getDynamicObject("currency");
                if(CasHelper.isNotEmpty(currency)) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = dpCurrency.getLong("id");
                    boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                    if(isCurrencyDifferent){
                        // Reads the payment table and date, which match the dp ones copied above.
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            // 付款汇率
                            agreedRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }

                if (CasHelper.isNotEmpty(agreedRate)) {
                    // 本位币：
                    targetBill.set("agreedrate", agreedRate);
                }
            }
        }else{
            // With no separate valuation currency, dpamt later equals actpayamt converted at an
            // agreed rate of 1, so dplocalamt follows the payment rate and lossamt comes out zero
            // except for rounding.
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("agreedrate", BigDecimal.ONE);
        }
    }

    /**
     * 计算付款单中分录的各个付款金额 本币金额直接使用付款汇率*实付金额
     *
     * @param targetBill
     */
    public static void calculateAmt(DynamicObject targetBill) {
        // Same as calculateAmt(targetBill, true); this resets unsettled and unlocked amounts to
        // the payable amount.
        calculateAmt(targetBill,true);
    }

        /**
         * 计算付款单中分录的各个付款金额 本币金额直接使用付款汇率*实付金额
         *
         * @param targetBill
         * @param isSave
         */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave) {

        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        // 付款汇率
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");

        // 获取系统汇率类型标价方式
        String quotation = targetBill.getString("payquotation");
        // A null payquotation is replaced by the quotation derived from the rate table by
        // quoteType; an empty but non-null string is passed through as it is.
        if (null == quotation) {
            quotation = quoteType(targetBill);
        }
        // 使用本位币的保留位数，当每个分录设置不同的币别时，计算本位币金额时四舍五入保留位数，需要依据本位币的小数位数
        int round = 10;
        // Local amounts round to the base currency's precision; with no base currency they keep 10
        // decimal places.
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        // The entry collection is iterated directly, so the bill must carry an entry collection.
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        // 实付总金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        // 总本位币金额
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // Each row computes its local payable and discount separately. Only rows with both amounts
        // count toward the totals: rows of 100 minus 10 and 50 minus 0 give actpayamt 140, while a
        // row with no discount adds nothing.
        for (DynamicObject rowInfo : entry) {
            // 应付金额
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            if (payAmount != null) {
                BigDecimal payablelocamt = QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round);
                rowInfo.set("e_payablelocamt", payablelocamt);
            }
            // 折扣金额
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                BigDecimal discountlocamt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                rowInfo.set("e_discountlocamt", discountlocamt);
            }
            // 实付金额
            if (payAmount != null && discountAmt != null) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                // 本位币=实付金额*汇率
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                sumLocalAmt = sumLocalAmt.add(actLocalAmt);

                rowInfo.set("e_actamt", actAmt);
                rowInfo.set("e_localamt", actLocalAmt);
            }

            // 判断如果是新产生的，需要给未结算金额，未有锁定金额赋默认值（默认值为应付金额）
            if (isSave) {
                // With isSave true, the unsettled and unlocked amounts are reset to the payable
                // amount, even when the row already had other values.
                rowInfo.set("e_unsettledamt", payAmount);
                rowInfo.set("e_unlockamt", payAmount);
            }

            BigDecimal unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
            // Uses the row's current unsettled amount, which is either just reset or kept from
            // before when isSave is false.
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(unsettledamt, exchangeRate, quotation, round);
            rowInfo.set("e_unsettledlocalamt", unsettledlocalamt);
        }
        // 实付金额
        targetBill.set("actpayamt", sumAmt);
        // 本位币金额
        targetBill.set("localamt", sumLocalAmt);
        /**开始计算汇兑损失和汇兑金额**/
        calculateDpAmt( targetBill, isSave);
    }


    /** 币汇兑损益估值相关数据
     * @param isSave
     **/
    private static void calculateDpAmt(DynamicObject targetBill, boolean isSave) {
        // Must run after calculateAmt has written localamt and actpayamt, because both are read
        // here.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        // 估值标价方式
        String dppayquotation = targetBill.getString("dppayquotation");
        // Same fallback as payquotation; quoteType reads the payment currency and rate table, not
        // dpcurrency.
        if (null == dppayquotation) {
            dppayquotation = quoteType(targetBill);
        }
        // 使用本位币的保留位数，当每个分录设置不同的币别时，计算本位币金额时四舍五入保留位数，需要依据本位币的小数位数
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        // 本位币金额
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");

        // With isSave true, dpamt is recomputed from actpayamt and the agreed rate; with isSave
        // false, the stored dpamt is reused.
        BigDecimal dpAmt = BigDecimal.ZERO;
        if(isSave){
            // 原币：
            DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
            String agreedquotation = targetBill.getString("agreedquotation");

            int dppayround = 10;
            if (dpcurrency != null) {
                dppayround = dpcurrency.getInt("amtprecision");
            }

            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            // A zero agreed rate stops the method early and leaves dpamt, dplocalamt and lossamt
            // as they were. A null agreed rate is not checked for.
            if(agreedRate.compareTo(new BigDecimal(0)) == 0) {
                return;
            }
            BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
            if(currency != null){
                // actpayamt is first rounded half-up to the payment currency's precision. For
                // example, 140.005 at precision 2 becomes 140.01 before it is converted into the
                // valuation currency at dpcurrency's precision.
                actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
            }
            dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);
            targetBill.set("dpamt", dpAmt);
        }else{
            dpAmt = targetBill.getBigDecimal("dpamt");
        }
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");

        // 估值本位币=估值金额*估值汇率
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
        // lossamt is the payment local amount minus the valuation local amount. For example,
        // localamt 650.00 and dplocalamt 640.00 give lossamt 10.00.
        targetBill.set("dplocalamt", dpLocalAmt);

        //币汇兑损失=本币金额-估值金额
        targetBill.set("lossamt",localAmt.subtract(dpLocalAmt));
    }

    /**
     * Returns the quotation code "0" unless the rate map for currency to base currency, read from
     * the bill's table and date, flags quoteType as true, in which case it returns "1".
     */
    private static String quoteType(DynamicObject targetBill) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject exRateTable = targetBill.getDynamicObject("exratetable");
        Date exRateDate = (Date) targetBill.get("exratedate");
        String quoteType = "0";
        // All four fields must be present for a lookup; if any is missing, "0" is returned without
        // asking the rate service.
        if (currency != null && baseCurrency != null
                && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules =
                    BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),
                            baseCurrency.getLong("id"),
                            exRateTable.getLong("id"), exRateDate);
            // A missing quoteType entry is treated the same as false.
            if (exchangeRateByRules.get("quoteType") != null
                    && (boolean) exchangeRateByRules.get("quoteType")) {
                quoteType = "1";
            }
        }
        return quoteType;
    }

    /**
     * 默认本方国家
     * @param targetBill
     */
    public static void setPayCountryValue(DynamicObject targetBill){
        // 本方银行
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        // Runs only when a payer bank exists and no country has been chosen, so a country set by
        // the user is kept.
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            // The bank is reloaded as a financial-institution record to read its country; an empty
            // result leaves paycountry untouched.
            payerBank = BusinessDataServiceHelper.loadSingle(payerBank.getPkValue(), "bd_finorginfo", "id,country");
            if(CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry",payerBank.getDynamicObject("country"));
            }
        }
    }

    /**
     * 填充收款方银行账号和开户行等信息
     * @param targetBill
     *
     */
    public static void supplePayeeInfo(DynamicObject targetBill){
        // Payee and payee type are passed as stored, so their shape depends on the bill type. The
        // entity name tells the helper which bill kind is asking.
        Object payee = targetBill.get("payee");
        Object payeeType = targetBill.get("payeetype");
        String billName = targetBill.getDataEntityType().getName();
        // 根据收款方和收款方类型获取银行账号和开户行
        Map<String,Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payee,payeeType,billName);
        // When the map is empty, nothing on the bill changes.
        if(resultMap.size()>0){
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");
            // 没有填充过上次值，进行值的填充，否则不进行值的填充
            setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            setValueIfAbsent(targetBill, "recaccbankname", accountname);
            setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));
            // 开户行为空而开户行名称已有值时，不再填充开户行；开户行已有值时以单据上的为准
            if(targetBill.get("payeebank")==null && targetBill.get("payeebankname")!=null){
                // If the user typed a bank name but chose no bank, the looked-up bank is dropped,
                // so the typed name is not paired with a different bank.
                payeebank = null;
            }else if(targetBill.get("payeebank")!=null){
                // A bank already on the bill wins over the looked-up one, and its details below
                // are filled from that bank.
                payeebank = targetBill.getDynamicObject("payeebank");
            }
            // 开户行
            if(payeebank != null){
                setValueIfAbsent(targetBill, "payeebank", payeebank);
                // Checks for null directly rather than through setValueIfAbsent, so the name is
                // filled only when it is truly unset.
                if(targetBill.get("payeebankname")==null) {
                    // 开户行名称
                    targetBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());
                }

                // 开户行地址带出：国家、省（直辖市、自治区）、市
                AdminDivision adminDivision = BaseDataHelper.getAdminDivision(payeebank);
                // Country, province and city are filled only where the bill has none.
                if(adminDivision != null) {
                    setValueIfAbsent(targetBill, "reccountry", adminDivision.getCountry());
                    setValueIfAbsent(targetBill, "recprovince", adminDivision.getProvince());
                    setValueIfAbsent(targetBill, "reccity", adminDivision.getCity());
                }

                //联行号、SWIFT 代码、ROUTING NUMBER、其他银行代码、开户行地址（英文）
                payeebank = BusinessDataServiceHelper.loadSingleFromCache(payeebank.getPkValue(),"bd_bebank",
                        "union_number,swift_code,routingnum,other_code,address_eng");
                if(CasHelper.isNotEmpty(payeebank)) {
                    // Like the bank name, the interbank number is written only when the field is
                    // null.
                    if(targetBill.get("recbanknumber")==null) {
                        targetBill.set("recbanknumber", payeebank.getString("union_number"));
                    }
                    setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
                    setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
                    setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
                    setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
                }
            }
        }
    }

    /**
     * 设置分录结算组织
     * @param targetBill
     *
     */
    public static void setSettleorg(DynamicObject targetBill){
        // Each entry row without a settleorg gets the header openorg, which may itself be null.
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            setValueIfAbsent(rowInfo, "settleorg", openorg);
        }
    }

    /**
     * 如果没有取过值，设置该值
     * @param targetBill
     * @param key
     * @param value
     */
    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // Writes only when CasHelper.isEmpty reports the current value as empty, so filled fields
        // are never overwritten. The value written may be null.
        if(CasHelper.isEmpty(targetBill.get(key))){
            targetBill.set(key, value);
        }
    }

    /**
     * 更新付款单中的收款方账号信息
     *
     * @param payBill
     */
    public static void fillPayeeAcctInfo(DynamicObject payBill){
        // A payee id of 0 means no payee, and the method then does nothing.
        long payee = payBill.getLong("payee");
        if(payee == 0L) return;
        String payeeacctbank = payBill.getString("payeeacctbank");
        String payeebanknum = payBill.getString("payeebanknum");
        // Works only when no payee account is linked (empty or "0") but an account number was
        // entered, and then tries to find that account.
        if((CasHelper.isEmpty(payeeacctbank) || "0".equals(payeeacctbank))
                && CasHelper.isNotEmpty(payeebanknum)){
            String payeetype = payBill.getString("payeetype");
            Object companyId = null;
            // Suppliers and customers count only when linked to an internal company, whose id is
            // used as the account owner; otherwise the method returns with no change.
            if(AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)){
                DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.SUPPLIER.getValue());
                DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                if(CasHelper.isEmpty(internal_company)) return;
                companyId = internal_company.getPkValue();
            }else if(AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)){
                DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.CUSTOMER.getValue());
                DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                if(CasHelper.isEmpty(internal_company)) return;
                companyId = internal_company.getPkValue();
            }else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)){
                // For a company payee, the payee id itself is the owning company.
                companyId = payee;
            } else {
                // 不是供应商，客户或内部公司
                return;
            }
            QFilter[] qFilters = {
                    new QFilter("bankaccountnumber", "=", payeebanknum),
                    new QFilter("acctstatus", "=", "normal"),
                    new QFilter("company", "=", companyId)
            };
            // Matches a normal-status account with that number owned by the company; if none is
            // found, payeeacctbank stays as it was.
            DynamicObject payeeAccount = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "company,bank", qFilters);
            if (payeeAccount != null){
                payBill.set("payeeacctbank", payeeAccount.getPkValue());
            }
        }
    }

    /**
     * 计算锁定金额
     * @param targetBill
     */
    public static void calSettlAmt(DynamicObject targetBill) {
        String sourceBillType = targetBill.getString("sourcebilltype");
        // Amounts are locked for the two listed source types, or when PaymentServiceHelper says
        // the source bill needs it.
        if("ar_finarbill".equals(sourceBillType)
                || "ap_finapbill".equals(sourceBillType)
                || PaymentServiceHelper.isNeedLockAmt(sourceBillType,targetBill.getLong("sourcebillid"))){
            DynamicObjectCollection entryColl = targetBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                // The whole payable amount is locked and nothing is left unlocked. For example,
                // payable 100 and settled 30 give lock 100, unlock 0 and unsettled 70.
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
                entry.set("e_unsettledamt",entry.getBigDecimal("e_payableAmt").subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    /**
     * 填充付款单分录里为空的资金流向项目
     * @param targetBill
     * @param defaultFundsItem 默认值
     */
    private static void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem){
        // With no default item on the payment type, the rows are not touched.
        if(defaultFundsItem == null) return;
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        // Only rows with an empty fund-flow item get the default, so items already set are kept.
        if(entry!=null && entry.size()>0){
            for (DynamicObject row : entry) {
                setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
        }
    }
}
