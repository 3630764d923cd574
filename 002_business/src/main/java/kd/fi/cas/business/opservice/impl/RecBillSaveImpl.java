/*
 * Checks and fills in a receipt bill when it is saved. validate rejects a blank or zero actrecamt.
 * For a bill sourced from bei_intelrec with a single source number, validate also requires the
 * amount to equal the source record's creditamount. prepare stores the operation parameters in
 * param, which process reads later, so prepare must run first. process derives entry amounts,
 * header settlement totals and status, currency data (through setValueIfPushAndSave), hand-entry
 * payload data (through setRecValueByRule, on first save only) and match amounts (through
 * dealMatchInfo), in that order.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * 收款业务单据校验
 *
 */
public class RecBillSaveImpl extends AbstractOpService {

    /**
     * Logger for the parameter checks and the push-save branch in process.
     */
    private static final Log logger = LogFactory.getLog(RecBillSaveImpl.class);

    /**
     * Starts as an empty map and is replaced in prepare. process reads thisRecOptype,
     * returnDataByOpHand and returnDataByOpHandMerge from it.
     */
    private ParamMap param = new ParamMap();

    /**
     * Lists the header, entry and match-amount field keys this operation declares it needs,
     * covering the fields read or written later in this class.
     */
    @Override
    public List<String> getSelector() {
        // 20 is only the initial capacity; the list grows past it as keys are added.
        List<String> lst = new ArrayList<>(20);
        lst.add("currency.amtprecision");
        lst.add("sourcetype");
        lst.add("billno");
        lst.add("sourcebillnumber");
        lst.add("sourcebillid");
        lst.add("payer");
        lst.add("payername");
        lst.add("payertype");
        lst.add("itempayer");
        lst.add("itempayertype");
        lst.add("payeracctbanknum");
        lst.add("txt_description");
        lst.add("e_unlockAmt");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        lst.add("settletype");
        lst.add("payeracctbank");
        //初始化使用
        lst.add("openorg");
        //初始化使用
        lst.add("e_settleorg");
        lst.add("e_dividestatus");
        lst.add("recorg");
        lst.add("e_orgsdividebatch");
        lst.add("e_lockAmt");
        lst.add("basecurrency");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("exratedate");
        lst.add("exratetable");
        lst.add("e_receivableamt");
        lst.add("e_receivablelocamt");
        lst.add("e_discountamt");
        lst.add("e_discountlocamt");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("actrecamt");
        lst.add("localamt");
        lst.add("e_unsettledlocalamt");
        lst.add("inneraccount");
        lst.add("exchangerate");
        lst.add("paymentterm");
        lst.add("payernumber");
        lst.add("settlestatus");
        lst.add("unsettleamount");
        lst.add("unsettleamountbase");
        lst.add("settleamount");
        lst.add("settleamountbase");
        lst.add("e_settledlocalamt");
        lst.add("relateotherflow");
        lst.add("org");
        lst.add("matchamountpay");
        lst.add("unmatchamountpay");
        lst.add("actrecamt");
        lst.add("matchamountrec");
        lst.add("unmatchamountrec");
        lst.add("matchflag");
        // Dotted keys such as this one and currency.amtprecision name a property of a related
        // object rather than a field of the bill itself.
        lst.add("bankcheckentity.ebankcheckflag");
        return lst;
    }


    /**
     * Runs the base checks first, then applies the amount rule and the bei_intelrec source
     * comparison.
     */
    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
        // The blank check catches a missing amount. compareTo catches zero at any scale, so 0.00
        // is rejected just like 0.
        if (StringUtils.isBlank(info.getBigDecimal("actrecamt")) || info.getBigDecimal("actrecamt").compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("收款金额不能为空或0。\n", "ReceivingBillSubmitValidator_10", "fi-cas-opplugin"));
        }
        String sourceBillType = info.getString("sourcebilltype");
        long sourceBillId = info.getLong("sourcebillid");
        String sourceBillNumbers = info.getString("sourcebillnumber");
        // sourcebillnumber holds comma-separated numbers. For example, "A,B" gives length 2, which
        // skips the single-source amount check below, while a value with no comma gives length 1.
        String[] split = sourceBillNumbers.split(",");

        // The source lookup runs only when the type and id are both present and the type is
        // bei_intelrec.
        if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId) && "bei_intelrec".equals(sourceBillType)) {
            DynamicObject intelrecObj = null;
            // Any runtime failure while loading is turned into a business error saying the
            // transaction detail behind this bill no longer exists.
            try {
                intelrecObj = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
            } catch (RuntimeException e) {
                throw new KDBizException(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对对应的交易明细数据已不存在。", "RecBillSaveImpl_3", "fi-cas-business", new Object[0]));
            }
            if (intelrecObj != null) {
                BigDecimal creditamount = intelrecObj.getBigDecimal("creditamount");
                BigDecimal actrecamt = info.getBigDecimal("actrecamt");

                DynamicObject currency = info.getDynamicObject("currency");
                // This is the currency symbol shown in the error message; it falls back to the
                // yuan sign when the bill has no currency.
                String sign = "￥";
                if (currency != null) {
                    sign = currency.getString("sign");
                }
                BigDecimal totalactrecamt = new BigDecimal("0");
                //只对应单张来源单据时，实收金额须等于交易明细的收款金额
                if (split.length <= 1 && creditamount.compareTo(actrecamt) != 0) {
                    // The message quotes the symbol and the credit amount. For example,
                    // creditamount 100.00 against actrecamt 99.00 fails, while 100.0 against
                    // 100.00 passes because compareTo ignores scale.
                    throw new KDBizException(String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额（%1$s %2$s）。", "RecBillSaveImpl_4", "fi-cas-business", new Object[0]), sign, creditamount));
                }
            }
        }

    }

    /**
     * Keeps the parameter map for process; without this call process sees the empty default map.
     */
    @Override
    public void prepare(DynamicObject[] dataEntities, ParamMap param) {
        super.prepare(dataEntities, param);
        this.param = param;
    }

    /**
     * Steps run in a fixed order: entry defaults, header totals and status, text trimming,
     * currency data, account and settlement org, then hand-entry data for new pushed bills, and
     * finally the match amounts.
     */
    @Override
    public void process(final DynamicObject recBill) throws KDException {
        String sourceBillType = recBill.getString("sourcebilltype");
        recBill.getBigDecimal("exchangerate");
        recBill.getString("quotation");
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        DynamicObjectCollection entryColl = recBill.getDynamicObjectCollection("entry");
        // Logs whether the thisRecOptype flag is absent, which decides whether the entry defaults
        // below are applied.
        logger.info("参数中是否没有thisRecOptype：{}",!"thisRecOptype".equals(param.get("thisRecOptype")));
        // Unless the caller set thisRecOptype, each entry passes unlocked = receivable - locked
        // and unsettled = receivable - settled to setValueIfAbsent. For example, receivable 100,
        // locked 30 and settled 20 give 70 and 80.
        if (!"thisRecOptype".equals(param.get("thisRecOptype"))){
            for (DynamicObject entry : entryColl) {
                BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
                BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
                BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
                DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_receivableamt.subtract(e_lockamt));
                DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_receivableamt.subtract(e_settledamt));
            }
        }

        //对以下字段的值做处理
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        DynamicObjectCollection entryRecColl = recBill.getDynamicObjectCollection("entry");
        // Entry amounts roll up into settleamount, settleamountbase and unsettleamount. For
        // example, settled 40 and 0 with unsettled 60 and 100 give header totals of 40 settled and
        // 160 unsettled.
        for (DynamicObject entryRec : entryRecColl) {
            settledamt = settledamt.add(entryRec.getBigDecimal("e_settledamt"));
            settledlocalamt = settledlocalamt.add(entryRec.getBigDecimal("e_settledlocalamt"));
            unsettledamt = unsettledamt.add(entryRec.getBigDecimal("e_unsettledamt"));
        }
        recBill.set("settleamount", settledamt);
        recBill.set("settleamountbase", settledlocalamt);
        recBill.set("unsettleamount", unsettledamt);

        // Status follows the totals: settled > 0 with unsettled 0 gives settled; both > 0 gives
        // partsettle; settled 0 with unsettled > 0 gives unsettle. The 40/160 example yields
        // partsettle. Both zero, or any negative total, leaves settlestatus unchanged.
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            recBill.set("settlestatus", "settled");
        }

        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            recBill.set("settlestatus", "partsettle");
        }

        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            recBill.set("settlestatus", "unsettle");
        }

        String sourcebillnumber = recBill.getString("sourcebillnumber");
        // A value longer than 255 characters keeps its first 252 characters plus three dots, so
        // the result is exactly 255 long.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            recBill.set("sourcebillnumber", sourcebillnumber);
        }
        String settleNumber = recBill.getString("settletnumber");
        // settletnumber is passed through StringHelper.subString with a limit of 2000.
        recBill.set("settletnumber", StringHelper.subString(settleNumber, 2000));

        // Only bills that carry a source type get their base currency, rate and local amounts
        // derived here.
        if (!CasHelper.isEmpty(sourceBillType)) {
            setValueIfPushAndSave(recBill);
        }

        //当结算方式为现金时，银行账号 置空
        DynamicObject settleType = recBill.getDynamicObject("settletype");
        // Cash settlement clears accountbank, so the openorg default below then comes from
        // accountcash.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            recBill.set("accountbank", null);
        }
        DynamicObject accountBank = recBill.getDynamicObject("accountbank");
        DynamicObject accountCash = recBill.getDynamicObject("accountcash");
        // The bank account takes precedence over the cash account as the source of openorg. This
        // must follow the cash clearing above, or a cash bill would take its org from the bank
        // account.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountCash.get("openorg"));
        }
        for (DynamicObject entry : entryColl) {
            // An entry with an empty settlement org takes the header openorg, which is itself
            // still empty if neither account was set.
            if (CasHelper.isEmpty((Object) entry.get("e_settleorg"))) {
                entry.set("e_settleorg", recBill.get("openorg"));
            }
        }
        // *****************下推前面的操作**************

        //下推后面的逻辑，仅在首次保存时处理
        if (("bei_transdetail_cas".equals(sourceBillType) ||
                "bei_transdetail".equals(sourceBillType) ||
                "bei_intelrec".equals(sourceBillType) ||
                ("cas_claimcenterbill".equals(sourceBillType) && param.getParams().get("returnDataByOpHand") != null))
                && !recBill.getDataEntityState().getFromDatabase()) {
            // This branch runs only for a bill not yet loaded from the database, and only for the
            // bei_transdetail_cas, bei_transdetail or bei_intelrec sources, or for
            // cas_claimcenterbill when returnDataByOpHand is present. Later saves therefore do not
            // reapply the hand-entry data.
            logger.info("RecBillSaveImpl首次由交易明细下推收款单,保存操作的业务");
            // The single-entry updates in setRecValueByRule go to the first entry only, so the
            // bill needs at least one entry here.
            DynamicObject entry = recBill.getDynamicObjectCollection("entry").get(0);
            Map<String, Object> handReturnData = null;
            Map<String, Object> handMergeReturnData = null;
            // Both hand-entry payloads arrive as JSON strings in the parameters and are parsed
            // into maps; an absent key leaves its map null.
            if (!CasHelper.isEmpty(param) && param.getParams().size() > 0) {
                Map<String, Object> params = param.getParams();
                Object returnDataByOpHand = params.get("returnDataByOpHand");
                Object returnDataByOpHandMerge = params.get("returnDataByOpHandMerge");
                if (returnDataByOpHand != null) {
                    String returnDataStr = String.valueOf(returnDataByOpHand);
                    handReturnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
                if (returnDataByOpHandMerge != null) {
                    String returnDataStr = String.valueOf(returnDataByOpHandMerge);
                    handMergeReturnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
            }

            // The single payload takes precedence; the merged payload is used only when the single
            // one is missing or empty. In both cases e_receivingtype and e_fundflowitem arrive
            // serialized and are replaced by deserialized objects, because later code casts them
            // to DynamicObject.
            if (!CasHelper.isEmpty(handReturnData) && handReturnData != null && handReturnData.size() > 0) {
                String receivingtypeSeri = String.valueOf(handReturnData.get("e_receivingtype"));
                if (!CasHelper.isEmpty(receivingtypeSeri)) {
                    DynamicObject receivingtype = SerializeHelper.deserializeDynamicObj("cas_receivingbilltype", receivingtypeSeri);
                    handReturnData.put("e_receivingtype", receivingtype);
                }
                Object e_fundflowitem = handReturnData.get("e_fundflowitem");
                if (e_fundflowitem != null) {
                    String fundflowitemSeri = String.valueOf(e_fundflowitem);
                    DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                    handReturnData.put("e_fundflowitem", fundflowitem);
                }
                logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handReturnData);
                setRecValueByRule(handReturnData, recBill, entry, sourceBillType);
                // For a claim center source, the source claim bill id is passed to
                // RecClaimBillHelper.unClaimAccount after the payload has been applied.
                if ("cas_claimcenterbill".equals(sourceBillType)) {
                    RecClaimBillHelper.unClaimAccount(new Object[]{recBill.get("sourcebillid")});
                }
            } else if (!CasHelper.isEmpty(handMergeReturnData) && handMergeReturnData != null && handMergeReturnData.size() > 0) {
                String receivingtypeSeri = String.valueOf(handMergeReturnData.get("e_receivingtype"));
                if (!CasHelper.isEmpty(receivingtypeSeri)) {
                    DynamicObject receivingtype = SerializeHelper.deserializeDynamicObj("cas_receivingbilltype", receivingtypeSeri);
                    handMergeReturnData.put("e_receivingtype", receivingtype);
                }
                Object e_fundflowitem = handMergeReturnData.get("e_fundflowitem");
                if (e_fundflowitem != null) {
                    String fundflowitemSeri = String.valueOf(e_fundflowitem);
                    DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                    handMergeReturnData.put("e_fundflowitem", fundflowitem);
                }
                logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handMergeReturnData);

                // Unlike setRecValueByRule, which updates only the first entry, this merged branch
                // updates every entry. With a part-receivable type, each entry's unsettled =
                // e_actamt - settled and unlocked = e_actamt - locked; for example, actual 100,
                // settled 0 and locked 10 give 100 and 90.
                DynamicObject receivingtype = (DynamicObject) handMergeReturnData.get("e_receivingtype");
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                if (!CasHelper.isEmpty(receivingtype)) {
                    recBill.set("receivingtype", receivingtype);
                    QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
                    // The receiving type is reloaded by number only to read its ispartreceivable
                    // flag.
                    DynamicObject recType = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
                    logger.info("recType是否有ispartreceivable：{}", recType != null && recType.getBoolean("ispartreceivable"));
                    if (recType != null && recType.getBoolean("ispartreceivable")) {
                        for (int i = 0; i < entrys.size(); i++) {
                            entrys.get(i).set("e_unsettledamt", ((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) entrys.get(i).get("e_settledamt")));
                            entrys.get(i).set("e_unlockamt", ((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) entrys.get(i).get("e_lockamt")));
                        }
                        recBill.set("biztype", RecTypeEnum.SalesRec.getValue());
                    }
                }
                DynamicObject ee_fundflowitem = null;
                Object o_fundflowitem = handMergeReturnData.get("e_fundflowitem");
                if (o_fundflowitem != null) {
                    ee_fundflowitem = (DynamicObject) o_fundflowitem;
                }
                // The payload's fund flow item is copied to every entry, not just the first.
                if (!CasHelper.isEmpty(ee_fundflowitem)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        entrys.get(i).set("e_fundflowitem", ee_fundflowitem);
                    }
                }
                // setRecValueByRule then runs as well; it sets receivingtype again and can
                // overwrite the first entry's amounts and fund flow item.
                setRecValueByRule(handMergeReturnData, recBill, entry, sourceBillType);
            }
        }

        DynamicObjectHelper.setValue(recBill, "payeracctbanknum", CheckUtils.bankNumberCheck(recBill.getString("payeracctbanknum"))); //去除银行账号的空格

        //处理单据属性值
        new BillPropertyValueHandle(recBill);

        //处理自动匹配
        dealMatchInfo(recBill);

        // 处理文本过长
        DynamicObjectHelper.subStringPropMaxLenth(recBill,"txt_description");
    }

    /**
     * Sets relateotherflow and the pay-side and receive-side matched and unmatched amounts, then
     * lets AutoMatchHelper compute the final receive-side values and flag. The bill's org must be
     * set, because its id is read directly.
     */
    private void dealMatchInfo(final DynamicObject recBill) {
        String payerType = recBill.getString("payertype");
        Long payerId = recBill.getLong("payer");
        Long payeeId = recBill.getDynamicObject("org").getLong("id");
        //资金组织-单据-客户
        if ("bos_org".equals(payerType) && payeeId.compareTo(payerId) == 0) {
            // relateotherflow takes the org parameter cs1047 only when the payer type is bos_org
            // and the payer id equals the bill's org id; in every other case it is false.
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(recBill.getDynamicObject("org").getLong("id"), "cs1047");
            recBill.set("relateotherflow", cs1047);
        } else {
            recBill.set("relateotherflow", false);
        }
        // A zero matchamountpay, at any scale, is reset to ZERO and the whole actrecamt becomes
        // unmatched. For example, actrecamt 500 gives unmatchamountpay 500.
        BigDecimal matchPayAmt = recBill.getBigDecimal("matchamountpay");
        //未匹配金额
        if (matchPayAmt.compareTo(BigDecimal.ZERO) == 0) {
            recBill.set("matchamountpay", BigDecimal.ZERO);
            recBill.set("unmatchamountpay", recBill.getBigDecimal("actrecamt"));
        }
        String sourceBillType = recBill.getString("sourcebilltype");
        // Bills from bei_intelrec or cas_claimcenterbill count as fully matched on the receive
        // side (matched = actrecamt, unmatched 0, flag "1"). Other bills with a blank or "0" flag
        // reset to matched 0, unmatched = actrecamt and flag "0". Any other flag value keeps the
        // amounts already present.
        if ("bei_intelrec".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
            //已匹配金额
            recBill.set("matchamountrec", recBill.getBigDecimal("actrecamt"));
            //未匹配金额
            recBill.set("unmatchamountrec", BigDecimal.ZERO);
            recBill.set("matchflag", "1");
        } else if (kd.fi.cas.util.StringUtils.isEmpty(recBill.getString("matchflag")) || "0".equals(recBill.getString("matchflag"))) {
            //已匹配金额
            recBill.set("matchamountrec", BigDecimal.ZERO);
            //未匹配金额
            recBill.set("unmatchamountrec", recBill.getBigDecimal("actrecamt"));
            recBill.set("matchflag", "0");
        }

        // The first argument is passed as zero; the receive and pay amounts and relateotherflow
        // come from the fields set above, and initMatchAmount writes the resulting map back into
        // the four named fields.
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                recBill.getBigDecimal("matchamountrec"), recBill.getBigDecimal("unmatchamountrec"),
                recBill.getBoolean("relateotherflow"),
                recBill.getBigDecimal("matchamountpay"), recBill.getBigDecimal("unmatchamountpay"));

        AutoMatchHelper.initMatchAmount(recBill, tMatchResult, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");
    }

    /**
     * Applies a returned payload map to the bill and to the given entry: receiving type, payer,
     * fund flow item, remark and inner account. Transaction-detail sources whose payload has no
     * payer go through ValidAndSetMatchInfoHelper first.
     */
    private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType) {
        DynamicObject receivingtype = (DynamicObject) returnRec.get("e_receivingtype");
        // payertype is null when the key is absent; otherwise it is the string form of the value.
        String payertype = returnRec.get("e_payertype") == null ? null : String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        //获取交易明细信息：对手户，金额；
        //校验收款信息，是否可根据对手户，金额去自动匹配相关单据；
        //交易明细只有在没有匹配上时走智能匹配
        if (("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) && EmptyUtil.isEmpty(e_payer)) {
            // Called with the "rec" side, and only for the three transaction sources when the
            // payload has no payer, so matching does not overwrite a payer chosen by hand.
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec");
        }

        DynamicObject e_fundflowitem = null;
        Object o_fundflowitem = returnRec.get("e_fundflowitem");
        if (o_fundflowitem != null) {
            e_fundflowitem = (DynamicObject) o_fundflowitem;
        }

        String e_remark = "";
        // e_remark is taken in string form only when the payload holds a value.
        Object o_remark = returnRec.get("e_remark");
        if (o_remark != null) {
            e_remark = String.valueOf(o_remark);
        }
        if (!CasHelper.isEmpty(receivingtype)) {
            recBill.set("receivingtype", receivingtype);
            QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
            DynamicObject recType = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
            // A part-receivable type resets only the passed entry: unsettled and unlocked both
            // become e_receivableamt (300 receivable gives 300 and 300), and biztype becomes
            // SalesRec.
            if (recType != null && recType.getBoolean("ispartreceivable")) {
                entry.set("e_unsettledamt", entry.get("e_receivableamt"));
                entry.set("e_unlockamt", entry.get("e_receivableamt"));
                recBill.set("biztype", RecTypeEnum.SalesRec.getValue());
            }
        }
        if (!CasHelper.isEmpty(payertype)) {
            // The payer type is written to both payertype and payerformid, and below it is also
            // used as the entity key when loading the payer record.
            recBill.set("payertype", payertype);
            recBill.set("payerformid", payertype);

            if (!CasHelper.isEmpty(e_payer)) {
                if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                    // A typed payer is loaded by id from the entity named by payertype, and its
                    // primary key, name and number fill the four payer fields.
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_payer, payertype);
                    recBill.set("itempayer", e_payerObj.getPkValue());
                    recBill.set("payer", e_payerObj.getPkValue());
                    recBill.set("payername", e_payerObj.getString("name"));
                    recBill.set("payernumber", e_payerObj.getString("number"));
                } else {
                    // An OTHER payer is free text: the raw e_payer value becomes payername, and
                    // the reference fields are cleared.
                    recBill.set("itempayer", null);
                    recBill.set("payer", null);
                    recBill.set("payername", e_payer);
                    recBill.set("payernumber", "");
                }
            }
        }

        if (!CasHelper.isEmpty(e_fundflowitem)) {
            entry.set("e_fundflowitem", e_fundflowitem);
        }
        if (!CasHelper.isEmpty(e_remark)) {
            recBill.set("txt_description", e_remark);
        }

        // The inner account is resolved in two lookups: ifm_inneracct by id to get its number,
        // then am_accountbank whose bankaccountnumber equals that number. The first match becomes
        // inneraccount; no match leaves the field unchanged.
        Long innerAcct = (Long) returnRec.get("inneracct");
        if (!CasHelper.isEmpty(innerAcct)) {
            DynamicObject[] iaccount = BusinessDataServiceHelper.load("ifm_inneracct", "id,number", new QFilter[]{new QFilter("id", "=", innerAcct)});
            if (iaccount != null && iaccount.length > 0) {
                DynamicObject[] account = BusinessDataServiceHelper.load("am_accountbank", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", iaccount[0].getString("number"))});
                if (account != null && account.length != 0) {
                    recBill.set("inneraccount", account[0]);
                }
            }
        }
    }

    /**
     * For bills with a source, fills the base currency, exchange-rate table, rate and quotation,
     * then each entry's local amounts, then the header totals. Each value is filled only when it
     * is empty.
     */
    private void setValueIfPushAndSave(DynamicObject recBill) {
        Long orgId = DynamicObjectHelper.getPk(recBill, "org");
        Long baseCurrencyId = DynamicObjectHelper.getPk(recBill, "basecurrency");
        if (CasHelper.isEmpty(baseCurrencyId)) {
            // A missing base currency is taken from the org; when the org has none, saving stops
            // with a business error saying the org has not completed initial setup.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据",
                        "RecBillSaveImpl_1", "fi-cas-business"));
            }
            recBill.set("basecurrency", baseCurrency);
            baseCurrencyId = baseCurrency.getLong("id");
        }

        Long currencyId = DynamicObjectHelper.getPk(recBill, "currency");
        // The rate date falls back to the current time when exratedate is empty.
        Date exrateDate = recBill.getDate("exratedate") == null ? Calendar.getInstance().getTime() : recBill.getDate("exratedate");
        DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
        if (exrateTable == null) {
            exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
            recBill.set("exratetable", exrateTable);
        }

        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        String quotation = recBill.getString("quotation");

        // An empty rate, or a rate of exactly 1, is recomputed: it starts at 1 with scale 10 and
        // quotation "0". If the bill currency differs from the base currency, the table rate is
        // used, and quotation becomes "1" when quoteType is true. A rate such as 7.2 is kept, and
        // only an empty quotation defaults to "0".
        if (CasHelper.isEmpty(exchangeRate) || BigDecimal.ONE.compareTo(exchangeRate) == 0) {
            exchangeRate = BigDecimal.ONE.setScale(10);
            quotation = "0";//直接标价法

            if (!baseCurrencyId.equals(currencyId)) {
                // 0 is passed as the table id when no exchange-rate table could be found.
                long exrateTableId = (exrateTable == null ? 0 : exrateTable.getLong("id"));
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);

                if (exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
                if (exchangeRateByRules.get("quoteType") != null && (Boolean) exchangeRateByRules.get("quoteType")) {
                    quotation = "1"; //间接标价法
                }
            }
            DynamicObjectHelper.setValue(recBill, "exchangerate", exchangeRate);
            DynamicObjectHelper.setValue(recBill, "quotation", quotation);
        } else if (CasHelper.isEmpty(quotation)) {
            quotation = "0";//直接标价法
            recBill.set("quotation", quotation);
        }
        DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
        DynamicObject currency = recBill.getDynamicObject("currency");
        // Local amounts are rounded to the base currency's amtprecision, or to 10 places when
        // there is no base currency.
        int round = 10;
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        BigDecimal sumUnSettledLocAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            //原币收款金额
            BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
            //本位币收款金额
            BigDecimal receivableLocAmt = entry.getBigDecimal("e_receivablelocamt");
            // Each local amount is converted from its original amount through callToCurrency with
            // the rate, quotation and precision worked out above.
            if (receivableAmt != null && CasHelper.isEmpty(receivableLocAmt)) {
                BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt, exchangeRate, quotation, round);
                entry.set("e_receivablelocamt", recLocAmt);
            }

            //原币折扣金额
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
            //本位币折扣金额
            BigDecimal discountLocAmt = entry.getBigDecimal("e_discountlocamt");
            if (discountAmt != null && CasHelper.isEmpty(discountLocAmt)) {
                BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                entry.set("e_discountlocamt", disLocAmt);
            }

            //实收金额
            BigDecimal actAmt = entry.getBigDecimal("e_actamt");
            // e_actamt = receivable - discount - fee, rounded half-up to the currency's precision
            // when a currency is set. For example, 100 - 5 - 0.5 = 94.5, which becomes 94.50 at
            // precision 2. e_fee must be non-null here.
            if (receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                if (currency != null) {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee")).setScale(currency.getInt("amtprecision"),
                            BigDecimal.ROUND_HALF_UP);
                } else {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
                }
                entry.set("e_actamt", actAmt);
            }
            // Re-read so the sum uses either the existing value or the one just derived.
            actAmt = entry.getBigDecimal("e_actamt");
            sumAmt = sumAmt.add(actAmt);
            //本位币实收金额
            BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
            if (CasHelper.isNotEmpty(actAmt) && CasHelper.isEmpty(actLocalAmt)) {
                BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                entry.set("e_localamt", actLocAmt);
            }

            //统计单据本位币实收金额
            actLocalAmt = entry.getBigDecimal("e_localamt");
            // An empty local amount counts as zero in the header total.
            actLocalAmt = CasHelper.isEmpty(actLocalAmt) ? BigDecimal.ZERO : actLocalAmt;
            sumLocalAmt = sumLocalAmt.add(actLocalAmt);

            //获取本位币未核销金额并填入单据
            BigDecimal unSettledAmt = entry.getBigDecimal("e_unsettledamt");
            BigDecimal unSettledLocalAmt = entry.getBigDecimal("e_unsettledlocalamt");
            if (unSettledAmt != null && CasHelper.isEmpty(unSettledLocalAmt)) {
                entry.set("e_unsettledlocalamt", QuotationHelper.callToCurrency(unSettledAmt, exchangeRate, quotation, round));
            }

            // Re-read so the total includes either the existing value or the one just converted.
            unSettledLocalAmt = entry.getBigDecimal("e_unsettledlocalamt");
            sumUnSettledLocAmt = sumUnSettledLocAmt.add(unSettledLocalAmt);
        }

        //实收金额
        BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
        // Header totals fill only empty fields. For example, entries of 94.50 and 50.00 give
        // actrecamt 144.50, while an actrecamt already entered is kept.
        if (CasHelper.isEmpty(actrecamt)) {
            recBill.set("actrecamt", sumAmt);
        }
        //本位币实收金额
        BigDecimal localamt = recBill.getBigDecimal("localamt");
        if (CasHelper.isEmpty(localamt)) {
            recBill.set("localamt", sumLocalAmt);
        }
        BigDecimal unsettleamountbase = recBill.getBigDecimal("unsettleamountbase");
        if (CasHelper.isEmpty(unsettleamountbase)) {
            recBill.set("unsettleamountbase", sumUnSettledLocAmt);
        }
    }
}
