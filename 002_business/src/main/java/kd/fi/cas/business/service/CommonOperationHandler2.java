/*
 * Runs the server-side operations on claim notices (cas_claimcenterbill) and their claim bills
 * (cas_claimbill). These cover merging several notices into a new one, cancelling a merge, the
 * checks before claim, appeal, change, adjust and confirm, adding claimers to notices, and
 * rejecting claim bills. Public methods report through an InvokeResult: a success flag, a tip,
 * warning or error message, and extra keys that tell the caller what to show or open next.
 * mergeClaimAnnounceBill validates the bills and gathers their shared fields for claimMerge, which
 * writes margeid on each child; doCancelMerge later uses margeid to find those children.
 * Multi-bill writes run in TX.requiresNew and roll back if anything throws.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Holds only static methods and keeps no state of its own. Every call loads what it needs. The one
 * table shared between merge and cancel-merge is cas_claim_category, whose rows are keyed by the
 * current user's id and a notice id.
 */
public class CommonOperationHandler2 {
    /***
     * cas_claim_category---收到回单列表页面的缓存
     */
    public static final String CAS_CLAIM_CATEGORY = "cas_claim_category";

    /****
     * 合并通知单
     * @param ids 通知单id
     * @param isNotComfirm 业务日期不一致时是否需要用户确认
     */
    public static InvokeResult mergeClaimAnnounceBill(Object[] ids, boolean isNotComfirm) {
        // Returns early at the first failed check with an error message. When business dates
        // differ and isNotComfirm is true, it returns a warning with needUserConfirm=true and
        // nothing is saved; a second call with isNotComfirm false skips that warning. On success
        // the result also holds the generateNumber and pkId keys produced by claimMerge.
        InvokeResult ret = new InvokeResult();
        // 查询通知单
        DynamicObject[] recClaimBill = BusinessDataServiceHelper
                .load(ids, EntityMetadataCache.getDataEntityType(
                        "cas_claimcenterbill"));
        // The first bill's values are kept in these variables and each later bill's values in the
        // matching *Temp variables. Index 0 only fills the references; every later index is
        // compared against them.
        String businessType = "";
        DynamicObject org = null;
        String oppUnit = "";
        DynamicObject currency = null;
        Boolean isaddfee = Boolean.FALSE;
        BigDecimal fee = BigDecimal.ZERO;
        Date bizdate = null;
        DynamicObject accountbank = null;
        DynamicObject bank = null;
        String settlementtype = "";
        String businessTypeTemp = "";
        DynamicObject orgTemp = null;
        String oppUnitTemp = "";
        DynamicObject currencyTemp = null;
        Boolean isaddfeeTemp = Boolean.FALSE;
        Date bizdateTemp = null;
        DynamicObject accountbankTemp = null;
        DynamicObject bankTemp = null;
        String settlementtypeTemp = "";
        // isNotMerge marks a mismatch of business type, org, currency, bank account, bank or
        // settlement type. oppUnitNotSame is tracked apart because whether a different
        // counterparty blocks the merge depends on a system parameter checked after the loop.
        // infoNotSame and infoPayNotSame mark differing public claim data.
        boolean isNotMerge = false;
        boolean infoNotSame = false;// 公共信息是否不一致
        boolean infoPayNotSame = false;
        boolean oppUnitNotSame = false;
        Boolean isNotSameDate = false;// 业务日期是否不一致
        DynamicObject recDy = null;
        // Collects the partly or fully claimed bills. Their claim-related public fields (receiving
        // or payment type, payer or payee data) must agree with one another before the merge can
        // go on.
        List<DynamicObject> unClaims = new ArrayList<>();
        for (int i = 0; i < recClaimBill.length; i++) {
            // Each bill is checked for merge status, the unclaimed-posting flag and claim status
            // before any comparison. So a bill already merged into another notice fails at once,
            // even when it is the first in the array.
            recDy = recClaimBill[i];
            // 校验被合并的通知单
            if (StringUtils.equals(MergeStatusEnum.MARFED.getValue(),
                    recDy.getString("mergestatus"))) {
                ret.setErrorMsg(
                        String.format(ResManager.loadKDString("通知单%1$s为已被合并，请刷新重新操作合并"
                                , "CommonOperationHandler_0", "fi-cas-formplugin")
                                , recDy.getString("billno")));
                return ret;
            }
            // 校验未认领入账通知单
            if (recDy.getBoolean("isunclaim")) {
                ret.setErrorMsg(
                        String.format(ResManager.loadKDString("通知单%1$s已未认领入账，不允许合并。"
                                , "CommonOperationHandler_1", "fi-cas-formplugin")
                                , recDy.getString("billno")));
                return ret;
            }
            // Only waiting, partly claimed or claimed bills may be merged. Any other claim status
            // ends the call with a message that names no bill.
            if (!StringUtils.equals(ClaimStatusEnum.WAIT.getValue(),
                    recDy.getString("claimstatus")) && !StringUtils
                    .equals(ClaimStatusEnum.PART.getValue(),
                            recDy.getString("claimstatus")) && !StringUtils
                    .equals(ClaimStatusEnum.CLAIMED.getValue(),
                            recDy.getString("claimstatus"))) {
                ret.setErrorMsg(ResManager.loadKDString("只有可认领页签的单据才能合并"
                        , "CommonOperationHandler_2", "fi-cas-formplugin"));
                return ret;
            }
            // From the second bill on, each key field is compared with the first bill. An empty
            // value on either side counts as a mismatch, so two bills that both lack a business
            // type, org or bank account still cannot be merged.
            if (i > 0) {
                businessTypeTemp = recDy.getString("businesstype");
                if (EmptyUtil.isEmpty(businessType) || EmptyUtil.isEmpty(businessTypeTemp)
                        || !StringUtils.equals(businessType, businessTypeTemp)) {
                    isNotMerge = true;
                    break;
                }
                orgTemp = recDy.getDynamicObject("org");
                if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(orgTemp)
                        || org.getLong("id") != orgTemp.getLong("id")) {
                    isNotMerge = true;
                    break;
                }
                currencyTemp = recDy.getDynamicObject("currency");
                if (EmptyUtil.isEmpty(currency) || EmptyUtil.isEmpty(currencyTemp)
                        || currency.getLong("id") != currencyTemp.getLong("id")) {
                    isNotMerge = true;
                    break;
                }
                // For non-pay bills whose add-fee flags differ, the fee data is inconsistent only
                // if a fee exists on the side that adds it. Example: first bill isaddfee=true and
                // this bill isaddfee=false with fee 0 passes, but fee 5 fails. A first bill with
                // fee 3 and this bill isaddfee=true also fails.
                if (!StringUtils.equals(businessType, "pay")
                        && isaddfee.booleanValue() != recDy.getBoolean("isaddfee")) {

                    if ((isaddfee && recDy.getBigDecimal("fee")
                            .compareTo(BigDecimal.ZERO) != 0) ||
                            (fee.compareTo(BigDecimal.ZERO) != 0 && recDy
                                    .getBoolean("isaddfee"))) {
                        infoNotSame = true;
                        break;
                    }
                }
                // isaddfeeTemp starts as the first bill's flag and becomes true once any compared
                // non-pay bill has the flag. This value, not the first bill's flag, is later
                // written to the merged notice.
                if (!StringUtils.equals(businessType, "pay")
                        && recDy.getBoolean("isaddfee")) {
                    isaddfeeTemp = recDy.getBoolean("isaddfee");
                }
                // Bill-type business ("recticket") is matched on settlement type. Every other
                // business type is matched on bank account and then bank.
                if (!StringUtils.equals(businessType, "recticket")) {
                    accountbankTemp = recDy.getDynamicObject("accountbank");
                    if (EmptyUtil.isEmpty(accountbank) || EmptyUtil
                            .isEmpty(accountbankTemp)
                            || accountbank.getLong("id") != accountbankTemp
                            .getLong("id")) {
                        isNotMerge = true;
                        break;
                    }
                    bankTemp = recDy.getDynamicObject("bank");
                    if (EmptyUtil.isEmpty(bank) || EmptyUtil.isEmpty(bankTemp)
                            || bank.getLong("id") != bankTemp.getLong("id")) {
                        isNotMerge = true;
                        break;
                    }
                } else {
                    settlementtypeTemp = recDy.getString("settlementtype");
                    if (EmptyUtil.isEmpty(settlementtype) || EmptyUtil
                            .isEmpty(settlementtypeTemp) || !StringUtils
                            .equals(settlementtype, settlementtypeTemp)) {
                        isNotMerge = true;
                        break;
                    }
                }
                // A counterparty difference stops the loop but is only reported by the
                // parameter-aware checks after it. The business date of that bill is therefore
                // never compared.
                oppUnitTemp = recDy.getString("oppUnit");
                if (!StringUtils.equals(oppUnit, oppUnitTemp)) {
                    oppUnitNotSame = true;
                    break;
                }
                // Both dates are cut to the day before comparing, and the later one is kept as the
                // merged business date. Example: dates on the 10th, 12th and 11th end with bizdate
                // on the 12th and isNotSameDate true.
                bizdateTemp = recDy.getDate("bizdate");
                if (bizdate != null && bizdateTemp != null) {
                    bizdate = DateUtils.truncateDate(bizdate);
                    bizdateTemp = DateUtils.truncateDate(bizdateTemp);
                    if (bizdateTemp.compareTo(bizdate) != 0) {
                        isNotSameDate = true;
                    }
                    if (bizdateTemp.after(bizdate)) {
                        bizdate = bizdateTemp;
                    }
                } else {
                    // If the running date is missing it takes this bill's date, which may itself
                    // be null. A non-null running date is kept when this bill has none.
                    if (bizdate == null) {
                        bizdate = bizdateTemp;
                    }
                    // 存在空的业务日期时，视为日期不一致
                    isNotSameDate = true;
                }
            } else {
                // The first bill supplies every reference the later bills are compared with. Its
                // isaddfee also seeds isaddfeeTemp.
                businessType = recDy.getString("businesstype");
                org = recDy.getDynamicObject("org");
                oppUnit = recDy.getString("oppunit");
                currency = recDy.getDynamicObject("currency");
                isaddfee = recDy.getBoolean("isaddfee");
                isaddfeeTemp = isaddfee;
                fee = recDy.getBigDecimal("fee");
                accountbank = recDy.getDynamicObject("accountbank");
                bank = recDy.getDynamicObject("bank");
                settlementtype = recDy.getString("settlementtype");
                bizdate = recDy.getDate("bizdate");
            }
            // Runs for every bill reached, including the first. So unClaims can hold the first
            // bill, and the public fields are then taken from it.
            if (StringUtils
                    .equals(recDy.getString("claimstatus"), ClaimStatusEnum.PART.getValue())
                    || StringUtils.equals(recDy.getString("claimstatus"),
                    ClaimStatusEnum.CLAIMED.getValue())) {
                unClaims.add(recDy);
            }
        }
        // Both parameters are read for the first bill's org. payernotcliam is passed for receipts
        // and payeenotunique for payments. When the matching parameter is on, bills with different
        // counterparties may still merge.
        boolean payerNotUnique = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "payernotcliam");
        boolean payeeNotUnique = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "payeenotunique");
        if (StringUtils.equals(businessType, "rec")) {
            Boolean resultBool = getResultByParameter(ret, payerNotUnique, isNotMerge, oppUnitNotSame);
            if (resultBool) {
                return ret;
            }
        } else if (StringUtils.equals(businessType, "pay")) {
            Boolean resultBool = getResultByParameter(ret, payeeNotUnique, isNotMerge, oppUnitNotSame);
            if (resultBool) {
                return ret;
            }
        } else if (isNotMerge || oppUnitNotSame) {
            ret.setErrorMsg(ResManager.loadKDString(
                    "只有相同业务类型（票据的话还要求是相同类别）、资金组织、银行账号、对方户名、币别的通知单才能合并。"
                    , "NoticeListPlugin_18", "fi-cas-formplugin"));
            return ret;
        }
        // This is the fee mismatch found in the loop. The same flag is reused below for receipt
        // public-field mismatches, with a different message.
        if (infoNotSame) {
            ret.setErrorMsg(ResManager.loadKDString(
                    "所合并单据的公共信息（收款类型、付款类型、付款人、手续费信息）不一致，不允许合并。"
                    , "NoticeListPlugin_19", "fi-cas-formplugin"));
            return ret;
        }
        // sameFiled carries every shared value to claimMerge so it does not reload the bills. Its
        // keys must match the names claimMerge reads.
        Map<String, Object> sameFiled = new HashMap<>(10);
        DynamicObject unClaim = null;
        // Public fields come from the first partly or fully claimed bill and the others must match
        // it. Receipts compare receiving type, payment type and payer; payments compare payment
        // type, payee type and payee. An empty reference gives id 0.
        if (!unClaims.isEmpty()) {
            unClaim = unClaims.get(0);
            Long recpaytype = 0L;
            if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("recpaytype"))) {
                recpaytype = unClaim.getDynamicObject("recpaytype").getLong("id");
            }
            Long payType = 0L;
            if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("paytype"))) {
                payType = unClaim.getDynamicObject("paytype").getLong("id");
            }
            Long recbasepayee = 0L;
            if (EmptyUtil.isNoEmpty(unClaim.getDynamicObject("recbasepayee"))) {
                recbasepayee = unClaim.getDynamicObject("recbasepayee").getLong("id");
            }
            String payeetype = unClaim.getString("payeetype");
            String recviewpayer = unClaim.getString("recviewpayer");
            String recpayee = unClaim.getString("recpayee");

            String paymenttype = unClaim.getString("paymenttype");
            String recpayer = unClaim.getString("recpayer");
            String type = unClaim.getString("businesstype");
            // Only runs when at least two bills are already claimed. A single claimed bill
            // supplies the public fields with nothing to compare.
            if (unClaims.size() > 1) {
                for (int j = 1; j < unClaims.size(); j++) {
                    unClaim = unClaims.get(j);
                    if ("rec".equals(type)) {
                        if (recpaytype.compareTo(Long.valueOf(
                                unClaim.getDynamicObject("recpaytype").getLong("id")))
                                != 0 || !StringUtils
                                .equals(paymenttype, unClaim.getString("paymenttype"))
                                || !StringUtils
                                .equals(recpayer, unClaim.getString("recpayer"))) {
                            infoNotSame = true;
                            break;
                        }
                    } else if ("pay".equals(type)) {
                        if (payType.compareTo(Long
                                .valueOf(unClaim.getDynamicObject("payType").getLong("id")))
                                != 0 || !StringUtils
                                .equals(payeetype, unClaim.getString("payeetype")) ||
                                !StringUtils.equals(recviewpayer,
                                        unClaim.getString("recviewpayer"))) {
                            infoPayNotSame = true;
                            break;
                        }
                    }
                }
            }
            // These keys are filled only when some bill is claimed. Otherwise claimMerge reads
            // null for them and the merged notice has no receiving type, payer or payee data.
            sameFiled.put("recpaytype", recpaytype);
            sameFiled.put("paymenttype", paymenttype);
            sameFiled.put("recpayer", recpayer);
            sameFiled.put("paytype", payType);
            sameFiled.put("recbasepayee", recbasepayee);
            sameFiled.put("payeetype", payeetype);
            sameFiled.put("recviewpayer", recviewpayer);
            sameFiled.put("recpayee", recpayee);
        }
        // Payment mismatches are reported before receipt ones. Only one of the two flags can be
        // set for a given business type, since each branch checks only its own type.
        if (infoPayNotSame) {
            ret.setErrorMsg(ResManager
                    .loadKDString("所合并单据的公共信息（付款类型、收款人类型、收款人）不一致，不允许合并"
                            , "CommonOperationHandler_5", "fi-cas-formplugin"));
            return ret;
        }
        if (infoNotSame) {
            ret.setErrorMsg(ResManager
                    .loadKDString("所合并单据的公共信息（收款类型、付款人类型、付款人、手续费信息）不一致，不允许合并"
                            , "CommonOperationHandler_3", "fi-cas-formplugin"));
            return ret;
        }

        // The warning is raised only after all hard checks pass, so confirming it cannot skip any
        // of them.
        if (isNotComfirm && isNotSameDate) {
            ret.setWarningMsg(ResManager.loadKDString(
                    "您要合并的通知单业务日期不一致，将以最晚的日期作为统一的业务日期，是否继续？"
                    , "CommonOperationHandler_4", "fi-cas-formplugin"));
            ret.put("needUserConfirm", true);
            return ret;
        }
        // 校验认领单
        List<String> billno = Arrays.stream(recClaimBill)
                .map(o -> o.getString("billno")).collect(Collectors.toList());
        // Counts the current user's claim-type bills whose claimno is one of the selected notice
        // numbers. More than one blocks the merge. claimMerge later points every claim bill with
        // these numbers at the merged notice.
        QFilter qFilter = new QFilter("claimno", "in", billno);
        QFilter creatorQf = new QFilter("creator", "=",
                Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtypeQf = new QFilter("claimtype", "=",
                ClaimTypeEnum.CLAIM.getValue());
        DynamicObject[] claimblls = BusinessDataServiceHelper
                .load("cas_claimbill", "id",
                        new QFilter[]{qFilter, creatorQf, claimtypeQf});
        // CasHelper.isNotEmpty guards the length check. Exactly one existing claim bill is allowed
        // and is carried over by claimMerge.
        if (CasHelper.isNotEmpty(claimblls) && claimblls.length > 1) {
            ret.setErrorMsg(
                    ResManager.loadKDString("所选认领通知单中，已存在多笔认领单，不允许合并认领"
                            , "NoticeListPlugin_28", "fi-cas-formplugin"));
            return ret;
        }

        // 公共信息
        sameFiled.put("businessType", businessType);
        // org and currency are passed as primary keys. accountbank and bank are added only when
        // present, so claimMerge sets them to null otherwise; settlementtype is always passed and
        // may be empty.
        sameFiled.put("org", org.getPkValue());
        sameFiled.put("oppUnit", oppUnit);
        sameFiled.put("currency", currency.getPkValue());
        sameFiled.put("isaddfee", isaddfeeTemp);
        if (EmptyUtil.isNoEmpty(accountbank)) {
            sameFiled.put("accountbank", accountbank.getPkValue());
        }
        if (EmptyUtil.isNoEmpty(bank)) {
            sameFiled.put("bank", bank.getPkValue());
        }
        sameFiled.put("settlementtype", settlementtype);
        sameFiled.put("bizdate", bizdate);
        // claimMerge saves everything in its own transaction before returning. Its map holds
        // generateNumber and pkId, and each entry is copied into the result for the caller.
        Map claimMergeRet = claimMerge(recClaimBill, sameFiled);
        Set<Map.Entry> entrySet = claimMergeRet.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            ret.put(entry.getKey(), entry.getValue());
        }
        ret.setSuccess(true);
        return ret;
    }

    /***
     * 合并
     * @param recClaimBills 被合并的通知单
     * @param sameFiled 被合并单据相同的字段，避免重复查询（
     * businessType、org、oppUnit、currency、isaddfee、accountbank、bank、settlementtype、bizdate）
     */
    public static Map claimMerge(DynamicObject[] recClaimBills, Map<String, Object> sameFiled) {
        // The merged notice is a new object of the first source bill's type. recClaimBills must
        // therefore hold at least one bill.
        DynamicObject mergeClaim = new DynamicObject(
                recClaimBills[0].getDynamicObjectType());
        // 合并信息
        mergeClaim.set("org", sameFiled.get("org"));
        // Only org is set before the number is generated, because the new bill is what
        // CodeRuleHelper.generateNumber receives. The rest of the data is filled in afterwards.
        String generateNumber = CodeRuleHelper
                .generateNumber(recClaimBills[0].getDataEntityType().getName(),
                        mergeClaim, null, null);
        // The id is created up front because it is written as margeid on each child and as
        // sourceid on each claim bill before anything is saved.
        Long pkId = DB.genGlobalLongId();
        mergeClaim.set("id", pkId);
        mergeClaim.set("billno", generateNumber);
        mergeClaim.set("billstatus", "A");
        mergeClaim.set("mergestatus", MergeStatusEnum.ALMARGE.getValue());// 已合并
        mergeClaim.set("createtime", new Date());
        mergeClaim.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        mergeClaim.set("businessType", sameFiled.get("businessType"));
        mergeClaim.set("oppunit", sameFiled.get("oppUnit"));
        mergeClaim.set("currency", sameFiled.get("currency"));
        mergeClaim.set("isaddfee", sameFiled.get("isaddfee"));
        mergeClaim.set("accountbank", sameFiled.get("accountbank"));
        mergeClaim.set("bank", sameFiled.get("bank"));
        mergeClaim.set("settlementtype", sameFiled.get("settlementtype"));
        mergeClaim.set("bizdate", sameFiled.get("bizdate"));
        //公共信息
        mergeClaim.set("recpaytype", sameFiled.get("recpaytype"));
        mergeClaim.set("paymenttype", sameFiled.get("paymenttype"));
        mergeClaim.set("recpayer", sameFiled.get("recpayer"));
        mergeClaim.set("paytype", sameFiled.get("paytype"));
        mergeClaim.set("recbasepayee", sameFiled.get("recbasepayee"));
        mergeClaim.set("payeetype", sameFiled.get("payeetype"));
        mergeClaim.set("recviewpayer", sameFiled.get("recviewpayer"));
        mergeClaim.set("recpayee", sameFiled.get("recpayee"));
        //总金额
        BigDecimal reamount = BigDecimal.ZERO;
        // All amounts are summed over the source bills. The merged claim status starts as waiting
        // and becomes partly claimed if any source is partly or fully claimed, never fully
        // claimed. Example: a waiting source and a claimed one give partly claimed.
        BigDecimal payamount = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal claimedamount = BigDecimal.ZERO;
        BigDecimal unClaimedamount = BigDecimal.ZERO;
        //折扣金额
        BigDecimal e_discountamt = BigDecimal.ZERO;
        //是否单流
        Boolean singleStream = false;
        //认领状态默认待认领
        String claimstatus = ClaimStatusEnum.WAIT.getValue();
        //明细
        DynamicObjectCollection entry = mergeClaim
                .getDynamicObjectCollection("entryentity");
        // Entry rows are copied field by field, using the property names EntityPropertyHelper
        // returns for each entry prefix of cas_claimcenterbill. Receipt rows, payment rows and
        // claimer rows each use their own set.
        Set<String> claimFields = EntityPropertyHelper.getEntryPropertys(
                "cas_claimcenterbill", "entryentity.");

        DynamicObjectCollection payentity = mergeClaim
                .getDynamicObjectCollection("payentity");
        Set<String> payClaimFields = EntityPropertyHelper.getEntryPropertys(
                "cas_claimcenterbill", "payentity.");
        //认领人字段通知单与认领单是一样的
        DynamicObjectCollection typeEntry = mergeClaim
                .getDynamicObjectCollection("entryentity1");
        Set<String> typeFields = EntityPropertyHelper.getEntryPropertys(
                "cas_claimcenterbill", "entryentity1.");
        DynamicObject recClaimBill = null;
        Set<String> joinclaim = new HashSet<>(10);
        Set<String> joinunit = new HashSet<>(10);
        Set<String> joinrule = new HashSet<>(10);
        // addUserMap groups claimer ids by claimer type. It ensures an entryentity1 row is copied
        // only once per type and id across all source bills.
        Map<String, Set<String>> addUserMap = new HashMap<>();
        Set<String> adduser = new HashSet<>();
        // The first pass over the sources copies entries, adds up amounts and gathers joins and
        // claimers. The sources themselves are changed only in the second pass below.
        for (int i = 0; i < recClaimBills.length; i++) {
            recClaimBill = recClaimBills[i];
            //明细
            DynamicObjectCollection recEntry = recClaimBill
                    .getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(recEntry)) {
                for (DynamicObject dynamicObject : recEntry) {
                    DynamicObject newEntry = entry.addNew();
                    for (String chgField : claimFields) {
                        newEntry.set(chgField, dynamicObject.get(chgField));
                    }
                    e_discountamt = e_discountamt
                            .add(dynamicObject.getBigDecimal("e_discountamt"));
                }
            }
            DynamicObjectCollection payEntry = recClaimBill
                    .getDynamicObjectCollection("payentity");
            if (EmptyUtil.isNoEmpty(payEntry)) {
                for (DynamicObject dynamicObject : payEntry) {
                    DynamicObject newEntry = payentity.addNew();
                    for (String chgField : payClaimFields) {
                        newEntry.set(chgField, dynamicObject.get(chgField));
                    }
                }
            }
            // 存在部分认领或已认领的通知单时，合并后为部分认领
            if (ClaimStatusEnum.PART.getValue()
                    .equals(recClaimBill.getString("claimstatus")) ||
                    ClaimStatusEnum.CLAIMED.getValue()
                            .equals(recClaimBill.getString("claimstatus"))) {
                claimstatus = ClaimStatusEnum.PART.getValue();
            }
            if (recClaimBill.getBoolean("singlestream")) {
                singleStream = true;
            }
            reamount = reamount.add(recClaimBill.getBigDecimal("reamount"));
            payamount = payamount.add(recClaimBill.getBigDecimal("payamount"));
            fee = fee.add(recClaimBill.getBigDecimal("fee"));

            claimedamount = claimedamount.add(
                    recClaimBill.getBigDecimal("claimedamount"));
            unClaimedamount = unClaimedamount.add(
                    recClaimBill.getBigDecimal("unclaimamount"));
            // joinclaim, joinunit and joinrule are comma-separated lists. They are split into sets
            // to drop duplicates and joined again later, so their original order is not kept.
            if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinclaim"))) {
                joinclaim.addAll(Arrays.asList(recClaimBill.getString("joinclaim").split(",")));
            }
            if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinunit"))) {
                joinunit.addAll(
                        Arrays.asList(recClaimBill.getString("joinunit").split(",")));
            }
            if (EmptyUtil.isNoEmpty(recClaimBill.getString("joinrule"))) {
                joinrule.addAll(Arrays.asList(recClaimBill.getString("joinrule").split(",")));
            }
            DynamicObjectCollection claimtypeEntry = recClaimBill
                    .getDynamicObjectCollection("entryentity1");
            if (EmptyUtil.isNoEmpty(claimtypeEntry)) {
                for (DynamicObject dynamicObject : claimtypeEntry) {
                    // A type seen for the first time gets a new set that is put into the map only
                    // when its first id is added.
                    adduser = addUserMap.get(dynamicObject.getString("claimtype"));
                    if (adduser == null) {
                        adduser = new HashSet<>();
                    }
                    if (!adduser.contains(dynamicObject.getString("claimtypeid"))) {
                        adduser.add(dynamicObject.getString("claimtypeid"));
                        addUserMap.put(dynamicObject.getString("claimtype"), adduser);
                        DynamicObject newEntry = typeEntry.addNew();
                        for (String chgField : typeFields) {
                            newEntry.set(chgField, dynamicObject.get(chgField));
                        }
                    }
                }
            }
        }

        //认领人
        String claimusersStr = "";
        // Claimer ids of every type are resolved to user ids: type 1 uses them directly, type 2
        // takes enabled user-group members, type 3 takes the org's users, and type 4 takes the
        // role's users.
        Set<Object> allUserIds = new HashSet<>();
        Set<String> adduserTemp = new HashSet<>();
        for (Map.Entry<String, Set<String>> userType : addUserMap.entrySet()) {
            adduserTemp = userType.getValue();
            if (EmptyUtil.isNoEmpty(adduserTemp)) {
                if (StringUtils.equals("1", userType.getKey())) {
                    // 个人
                    allUserIds.addAll(adduserTemp.stream().map(userid -> Long.valueOf(userid))
                            .collect(Collectors.toSet()));
                } else if (StringUtils.equals("2", userType.getKey())) {
                    //用户组
                    Set<Long> collect = adduserTemp.stream().map(Long::valueOf)
                            .collect(Collectors.toSet());
                    DynamicObjectCollection query = QueryServiceHelper
                            .query("fbd_usergroup", "entryentity.userfield",
                                    new QFilter[]{new QFilter("id", "in", collect)
                                            .and("enable", "=", "1")}, null);
                    allUserIds.addAll((Collection) query.stream()
                            .map(o2 -> o2.getLong("entryentity.userfield"))
                            .collect(Collectors.toList()));
                } else if (StringUtils.equals("3", userType.getKey())) {
                    //组织
                    allUserIds.addAll(UserServiceHelper.getAllUsersOfOrg(0,
                            userType.getValue().stream().map(org -> Long.valueOf(org))
                                    .collect(Collectors.toList()), true, false));
                } else if (StringUtils.equals("4", userType.getKey())) {
                    //角色
                    Iterator<String> roleIt = adduserTemp.iterator();
                    while (roleIt.hasNext()) {
                        allUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(
                                String.valueOf(roleIt.next())));
                    }

                }
            }
        }
        // Names are loaded from bos_user for all resolved ids. Only when no id resolves does
        // claimusers stay empty.
        if (!EmptyUtil.isEmpty(allUserIds)) {
            DynamicObjectCollection userNames = QueryServiceHelper
                    .query("bos_user", "id,name", new QFilter[]{
                            new QFilter("id", "in", allUserIds)});
            // Names go through a HashSet, so two users with the same name appear once and the
            // joined order is arbitrary.
            claimusersStr = String.join(",", (Iterable) userNames.stream()
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.toCollection(HashSet::new)));
        }
        // Same-type values from different sources collapse here. Example: "a,b" and "b,c" become
        // three items.
        String joinclaimStr = String.join(",", joinclaim);
        String joinunitStr = String.join(",", joinunit);
        String joinruleStr = String.join(",", joinrule);
        // Each joined text is cut to 1024 characters. Example: a 1,500-character claimer list
        // keeps its first 1,024 characters, which may cut a name or id in half.
        mergeClaim.set("claimusers", claimusersStr.length() > 1024 ? claimusersStr.substring(0, 1024) : claimusersStr);
        mergeClaim.set("joinclaim", joinclaimStr.length() > 1024 ? joinclaimStr.substring(0, 1024) : joinclaimStr);
        mergeClaim.set("joinunit", joinunitStr.length() > 1024 ? joinunitStr.substring(0, 1024) : joinunitStr);
        mergeClaim.set("joinrule", joinruleStr.length() > 1024 ? joinruleStr.substring(0, 1024) : joinruleStr);
        mergeClaim.set("payamount", payamount);
        mergeClaim.set("reamount", reamount);
        mergeClaim.set("fee", fee);
        mergeClaim.set("singleStream", singleStream);
        mergeClaim.set("claimedamount", claimedamount);
        mergeClaim.set("unclaimamount", unClaimedamount);
        mergeClaim.set("claimstatus", claimstatus);

        // updateRec holds the plain sources and deleteRec the sources that are themselves merge
        // results. sourceClaimId is used to find the children of those merge results.
        List<String> claimNos = new ArrayList<>(10);
        List<String> bankcheckflagList = new ArrayList<>(10);
        DynamicObject[] childClaim = null;
        List<Long> sourceClaimId = new ArrayList<>(10);
        List<DynamicObject> updateRec = new ArrayList<>(10);
        List<DynamicObject> deleteRec = new ArrayList<>(10);
        // 查询子单
        Set<Long> allSingDetailBill = new HashSet<>();
        // The second pass decides for each source whether it becomes a child of the new notice or
        // is replaced by it. Every source's number is added to claimNos.
        for (int i = 0; i < recClaimBills.length; i++) {
            recClaimBill = recClaimBills[i];
            // A source that is already a merge result is not kept. Its id is recorded so its
            // children can be moved, and it is deleted inside the transaction.
            if (StringUtils.equals(recClaimBill.getString("mergestatus"),
                    MergeStatusEnum.ALMARGE.getValue())) {
                sourceClaimId.add(recClaimBill.getLong("id"));
                deleteRec.add(recClaimBill);
            } else {
                // A plain source becomes a child of the new notice. It is marked merged under
                // pkId, loses its claim entries, and is reset to waiting with nothing claimed. Its
                // unclaimed amount is restored to its full pay or receipt amount, and its fee and
                // add-fee are cleared.
                allSingDetailBill.add(recClaimBill.getLong("id"));
                recClaimBill.set("mergestatus", MergeStatusEnum.MARFED.getValue());
                recClaimBill.set("margeid", pkId);
                recClaimBill.set("entryentity", null);
                recClaimBill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                recClaimBill.set("claimedamount", BigDecimal.ZERO);
                if ("pay".equals(recClaimBill.getString("businessType"))) {
                    recClaimBill.set("unclaimamount", recClaimBill.getBigDecimal("payamount"));
                } else {
                    recClaimBill.set("unclaimamount", recClaimBill.getBigDecimal("reamount"));
                }
                recClaimBill.set("fee", BigDecimal.ZERO);
                recClaimBill.set("isaddfee", false);

                // Bank check flags of every child are gathered so the merged notice carries them
                // all.
                DynamicObjectCollection entryEntity = recClaimBill
                        .getDynamicObjectCollection("bankcheckentity");
                for (DynamicObject bankEntry : entryEntity) {
                    bankcheckflagList.add(bankEntry.getString("ebankcheckflag"));
                }
                updateRec.add(recClaimBill);
            }
            claimNos.add(recClaimBill.getString("billno"));
        }
        // The children of merged sources need only their number, link and bank check flags. Each
        // is moved to the new id, counted for the trade data and added to claimNos.
        List<DynamicObject> updateChildRec = new ArrayList<>();
        QFilter margeid = new QFilter("margeid", "in", sourceClaimId);
        childClaim = BusinessDataServiceHelper
                .load("cas_claimcenterbill",
                        "billno,margeid,bankcheckentity.ebankcheckflag",
                        new QFilter[]{margeid});
        // Children collected here are also saved inside the transaction, after the new notice and
        // the plain sources.
        if (EmptyUtil.isNoEmpty(childClaim)) {
            for (DynamicObject child : childClaim) {
                allSingDetailBill.add(child.getLong("id"));
                child.set("margeid", pkId);
                claimNos.add(child.getString("billno"));
                DynamicObjectCollection childEntryEntity = child
                        .getDynamicObjectCollection("bankcheckentity");
                for (DynamicObject bankEntry : childEntryEntity) {
                    bankcheckflagList
                            .add(bankEntry.getString("ebankcheckflag"));
                }
                updateChildRec.add(child);
            }
        }

        // One bank check row is added per gathered flag, in source order and then child order,
        // with duplicates kept.
        if (bankcheckflagList.size() > 0) {
            DynamicObjectCollection bankCheckEntity = mergeClaim
                    .getDynamicObjectCollection("bankcheckentity");
            for (String item : bankcheckflagList) {
                DynamicObject entryEntity = bankCheckEntity.addNew();
                entryEntity.set("ebankcheckflag", item);
            }
        }
        //填充认领单
        DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimbill",
                "id,claimno,sourceid,claimstatus,billstatus,isnoticemerge,reamount",
                new QFilter[]{new QFilter("claimno", "in", claimNos)});
        // Every claim bill numbered after a source or child now points to the new notice. Its
        // claimno, sourceid, claim status and receipt amount follow the merged notice, and
        // isnoticemerge is set unless billstatus is "C".
        if (EmptyUtil.isNoEmpty(load)) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("claimno", generateNumber);
                dynamicObject.set("sourceid", pkId);
                dynamicObject.set("claimstatus", claimstatus);
                dynamicObject.set("reamount", reamount);
                if (!StringUtils
                        .equals(dynamicObject.getString("billstatus"), "C")) {
                    dynamicObject.set("isnoticemerge", true);
                }
            }
        }

        // Copies the trade and draft data of whichever source or child has the latest tradetime.
        // bizdate is left as chosen in mergeClaimAnnounceBill.
        if (allSingDetailBill.size() > 0) {
            //此处直接查询合并后的所有通知单明细,isCancelMerge 设置false表示不是取消合并
            getLastestDate(mergeClaim, allSingDetailBill, false);
        }

        //拷贝收到回单的缓存
        DynamicObjectCollection claimBillCategoryRecords = QueryServiceHelper.query(CAS_CLAIM_CATEGORY, "id,type",
                new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and("noticeid", "=", recClaimBills[0].getLong("id"))});
        // The current user's category row for the first source is copied to the new notice,
        // keeping its type. No row is made when the first source has none.
        DynamicObject categoryRecord = null;
        if (!CollectionUtils.isEmpty(claimBillCategoryRecords) && claimBillCategoryRecords.get(0) != null) {
            categoryRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType(CAS_CLAIM_CATEGORY));
            categoryRecord.set("userid", Long.valueOf(RequestContext.get().getUserId()));
            categoryRecord.set("noticeid", mergeClaim.getLong("id"));
            categoryRecord.set("type", claimBillCategoryRecords.get(0).getLong("type"));
        }
        // Saves and deletes share one new transaction. The merged notice is saved before the bills
        // that reference it, and the replaced merge results and their category rows are removed
        // last. Any exception marks rollback and is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{mergeClaim});
                SaveServiceHelper.save(updateRec.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(updateChildRec.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(load);
                if (categoryRecord != null) {
                    SaveServiceHelper.save(new DynamicObject[]{categoryRecord});
                }
                //删除被再次合并的合并通知单
                DeleteServiceHelper.delete(
                        MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"),
                        deleteRec.stream().map(DataEntityBase::getPkValue).toArray());
                //更新缓存
                DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY, new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()))
                        .and("noticeid", "in", deleteRec.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()))});
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Returns the new notice's number and id. mergeClaimAnnounceBill copies both into its
        // InvokeResult.
        Map ret = new HashMap<>();
        ret.put("generateNumber", generateNumber);
        ret.put("pkId", pkId);
        return ret;
    }

    /**
     * @param mergeClaim        合并后的通知单
     * @param allSingDetailBill 需要处理的所有通知单id，取交易时间最晚的通知单信息
     * @param isCancelMerge     是否是取消合并
     */
    private static void getLastestDate(DynamicObject mergeClaim, Set<Long> allSingDetailBill, boolean
            isCancelMerge) {
        // Loads only the one bill with the latest tradetime among the ids (sorted desc, limit 1).
        // Its trade, draft and detail fields are copied onto mergeClaim, which the caller saves.
        QFilter allsingleBillIdsQfilter = new QFilter("id", "in", allSingDetailBill);

        DynamicObject[] valiaDateBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                "tradetime,drawbilldate,draftbillexpiredate,bizdate,tradedetailno,draftbilltype,drawername,detailid",
                new QFilter[]{allsingleBillIdsQfilter}, "tradetime desc", 1);
        // With no matching bill, mergeClaim keeps whatever trade data it already had.
        if (null != valiaDateBills && valiaDateBills.length > 0) {
            DynamicObject valiaDateBill = valiaDateBills[0];
            mergeClaim.set("tradetime", valiaDateBill.getDate("tradetime"));
            mergeClaim.set("draftbillexpiredate", valiaDateBill.getDate("draftbillexpiredate"));
            mergeClaim.set("drawbilldate", valiaDateBill.getDate("drawbilldate"));
            //通知单汇总明细流水号
            mergeClaim.set("tradedetailno", valiaDateBill.getString("tradedetailno"));
            //汇票型号
            mergeClaim.set("draftbilltype", valiaDateBill.getDynamicObject("draftbilltype"));
            //出票人
            mergeClaim.set("drawername", valiaDateBill.getString("drawername"));
            mergeClaim.set("detailid", valiaDateBill.getString("detailid"));
            // bizdate is copied only on cancel. Merging keeps the latest business date chosen in
            // mergeClaimAnnounceBill.
            if (isCancelMerge) {
                //业务日期
                mergeClaim.set("bizdate", valiaDateBill.getDate("bizdate"));
            }
        }
    }

    /**
     * 取消合并的前验证
     */
    public static InvokeResult beforeCancleMerge(Object primaryKeyValue) {
        // Only a merge result whose claim status is not confirmed, under appeal or being changed
        // can be split. On success the loaded bill is returned under the claimCenterBill key.
        InvokeResult ret = new InvokeResult();
        DynamicObject claimCenterBill = BusinessDataServiceHelper
                .loadSingle(primaryKeyValue, "cas_claimcenterbill");
        // The notice is loaded by primary key with all fields, and the same object is handed back
        // to the caller.
        Object mergestatus = claimCenterBill.getString("mergestatus");
        if (!MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
            ret.setTipsMsg(ResManager.loadKDString("通知单不是合并生成的,无法取消合并"
                    , "ClaimNoticeEditPlugin_25", "fi-cas-formplugin"));
            return ret;
        }
        // The same status rule is checked again in doCancelMerge against a freshly loaded bill.
        String claimstatus = claimCenterBill.getString("claimstatus");
        if (ClaimStatusEnum.SURE.getValue().equals(claimstatus) ||
                ClaimStatusEnum.APPEAL.getValue().equals(claimstatus) ||
                ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
            ret.setTipsMsg(ResManager
                    .loadKDString("“已确认”、“申诉中”和“变更中”状态的认领通知单不能直接做取消合并"
                            , "ClaimNoticeEditPlugin_26", "fi-cas-formplugin"));
            return ret;
        }
        // Only this key is added on success; failures set a tip message and leave success false.
        ret.put("claimCenterBill", claimCenterBill);
        ret.setSuccess(true);
        return ret;
    }

    /***
     * 取消合并
     * @param selectPKs 选中的id
     * @param selectId 源头通知单
     * @return InvokeResult
     */
    public static InvokeResult doCancelMerge(Collection selectPKs, Object selectId) {
        // selectId is the merged notice's id and selectPKs holds the child ids to detach. Children
        // are loaded, the merged notice checked, detached amounts subtracted and claim status
        // recomputed. Everything is then saved in one transaction, or the merged notice is deleted
        // when it would no longer hold a merge.
        InvokeResult ret = new InvokeResult();
        DynamicObjectType type = EntityMetadataCache
                .getDataEntityType("cas_claimcenterbill");
        // Children are found by margeid equal to selectId. An empty result means the merge data is
        // gone, and the call returns a tip.
        QFilter margeid = new QFilter("margeid", "=", selectId);
        DynamicObject[] childClaim = BusinessDataServiceHelper
                .load("cas_claimcenterbill",
                        "reamount,payamount,billno,margeid,mergestatus,bankcheckflag,bankcheckentity.ebankcheckflag",
                        new QFilter[]{margeid});
        if (EmptyUtil.isEmpty(childClaim)) {
            ret.setTipsMsg(ResManager.loadKDString("选择操作的数据被删除"
                    , "ClaimNoticeEditPlugin_27", "fi-cas-formplugin"));
            return ret;
        }
        // childPk starts with every child and loses each selected one. What remains decides
        // whether the merged notice survives and which children supply its trade data.
        List<Long> childPk = Arrays.asList(childClaim).stream()
                .map(dy1 -> dy1.getLong("id")).collect(Collectors.toList());
        // The merged notice is reloaded through the first child's margeid, which equals selectId
        // because of the filter above.
        DynamicObject selectDy = childClaim[0];
        DynamicObject[] sourceDys = BusinessDataServiceHelper
                .load(new Object[]{selectDy.get("margeid")}, type);

        if (EmptyUtil.isEmpty(sourceDys)) {
            ret.setTipsMsg(ResManager.loadKDString("合并的通知单已经被删除"
                    , "ClaimNoticeEditPlugin_28", "fi-cas-formplugin"));
            return ret;
        }

        // The checks from beforeCancleMerge are repeated here, since the bill may have changed
        // since then.
        DynamicObject sourceDy = sourceDys[0];
        String mergestatus = sourceDy.getString("mergestatus");
        if (!MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
            ret.setTipsMsg(ResManager.loadKDString("通知单不是合并生成的,无法取消合并"
                    , "ClaimNoticeEditPlugin_25", "fi-cas-formplugin"));
            return ret;
        }
        String claimstatus = sourceDy.getString("claimstatus");
        if (ClaimStatusEnum.SURE.getValue().equals(claimstatus) ||
                ClaimStatusEnum.APPEAL.getValue().equals(claimstatus) ||
                ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
            ret.setTipsMsg(ResManager
                    .loadKDString("“已确认”、“申诉中”和“变更中”状态的认领通知单不能直接做取消合并"
                            , "ClaimNoticeEditPlugin_26", "fi-cas-formplugin"));
            return ret;
        }

        //查询合并通知单对应的认领单
        DynamicObject[] loads = BusinessDataServiceHelper
                .load("cas_claimbill",
                        "payentity.e_payableamt,payentity.e_payactamt,fee,claimstatus,"
                                + "entryentity.e_receivableamt,entryentity.e_discountamt,entryentity.e_fee,reamount,payamount,"
                                + "bankcheckentity.ebankcheckflag",
                        new QFilter[]{
                                new QFilter("claimno", "=",
                                        sourceDy.getString("billno"))});
        // removeReamount and payRemoveReamount add up the receipt and pay amounts of the detached
        // children. removeIds collects every child that leaves the merge.
        BigDecimal removeReamount = BigDecimal.ZERO;
        BigDecimal payRemoveReamount = BigDecimal.ZERO;
        Long pk = 0L;
        List<String> bankcheckflagList = new ArrayList<>();
        Set<Long> removeIds = new HashSet<>();// 需要移除的合并的单据集合
        // A selected child that is not in merged state aborts the whole call before anything is
        // saved.
        for (DynamicObject dy : childClaim) {
            pk = dy.getLong("id");
            if (selectPKs.contains(pk)) {
                if (!StringUtils
                        .equals(MergeStatusEnum.MARFED.getValue(), dy.getString("mergestatus"))) {
                    ret.setTipsMsg(String.format(ResManager.loadKDString("选择的通知单%s不是被合并状态"
                            , "ClaimNoticeEditPlugin_29", "fi-cas-formplugin"), dy.getString("billno")));
                    return ret;
                }
                dy.set("mergestatus", MergeStatusEnum.UNMARGE.getValue());
                dy.set("margeid", null);
                removeReamount = removeReamount.add(dy.getBigDecimal("reamount"));
                payRemoveReamount = payRemoveReamount.add(dy.getBigDecimal("payamount"));
                // pk is a Long object, so remove(Object) drops it by value rather than by index.
                childPk.remove(pk);
                removeIds.add(pk);
            } else {
                DynamicObjectCollection entryEntity = dy
                        .getDynamicObjectCollection("bankcheckentity");
                for (DynamicObject entry : entryEntity) {
                    bankcheckflagList.add(entry.getString("ebankcheckflag"));
                }
            }
        }

        // Deleting the merged notice is considered only when it has no claim bills. It is deleted
        // when no child remains, or when one remains, in which case that child is freed too.
        // Example: children A, B and C with A and B selected leaves C alone, so all three are
        // detached.
        boolean isDelete = false;
        if (EmptyUtil.isEmpty(loads)) {
            if (childPk.isEmpty()) {
                isDelete = true;
            } else if (childPk.size() == 1) {
                isDelete = true;
                // 只剩一条子单时，整体取消合并
                for (DynamicObject dy : childClaim) {
                    dy.set("mergestatus", MergeStatusEnum.UNMARGE.getValue());
                    dy.set("margeid", null);
                    removeIds.add(dy.getLong("id"));
                }
            }
        }

        // claimstatus is cleared here. It stays empty only on the delete path, where it is never
        // written.
        String businesstype = sourceDy.getString("businesstype");
        claimstatus = "";
        DynamicObject currency = sourceDy.getDynamicObject("currency");
        // The currency's amount precision is used only to format the two amounts in the refusal
        // tip.
        int scale = currency.getInt("amtprecision");
        if (!isDelete) {
            // For payments the still-unclaimed amount is rebuilt from the claim bills' payment
            // rows. The payable total is added and subtracted, so the result is pay amount minus
            // fee minus amount actually paid.
            if ("pay".equals(businesstype)) {
                //校验能不能移除
                Boolean singleStream = sourceDy.getBoolean("singlestream");
                BigDecimal allunclaimamount = BigDecimal.ZERO;
                BigDecimal payableamt = BigDecimal.ZERO;
                BigDecimal payactamt = BigDecimal.ZERO;
                // The pay amount is the merged notice's value before any detached amount is
                // subtracted.
                BigDecimal payAmount = sourceDy.getBigDecimal("payamount");
                for (DynamicObject load : loads) {
                    DynamicObjectCollection payentity = load
                            .getDynamicObjectCollection("payentity");
                    payableamt = payentity.stream()
                            .map(dy1 -> dy1.getBigDecimal("e_payableamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO).add(payableamt);
                    payactamt = payentity.stream()
                            .map(dy1 -> dy1.getBigDecimal("e_payactamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO).add(payactamt);
                }
                // Example: payamount 1000, fee 10 and paid 600 give 390, or 400 with single
                // stream, where the fee is added back.
                allunclaimamount = payAmount.subtract(sourceDy.getBigDecimal("fee"))
                        .add(payableamt).subtract(payactamt).subtract(payableamt);
                //如果勾选单流了，就要加上手续费
                if (singleStream) {
                    allunclaimamount = allunclaimamount.add(sourceDy.getBigDecimal("fee"));
                }
                // Both fields are set before the check. On refusal the method returns before the
                // transaction, so the changed values are not saved.
                BigDecimal reamount = sourceDy.getBigDecimal("payamount");
                BigDecimal unclaimamount = sourceDy.getBigDecimal("unclaimamount");
                sourceDy.set("payamount", reamount.subtract(payRemoveReamount));
                sourceDy.set("unclaimamount", allunclaimamount.subtract(payRemoveReamount));//操作后的未认领

                // 移除的金额大于未认领金额时，不支持移除
                if (payRemoveReamount.compareTo(allunclaimamount) > 0) {
                    // Detaching more than remains unclaimed is refused. A negative remainder is
                    // shown as zero. Example: removing 500 when 390 is unclaimed shows 500 and 390
                    // in the tip.
                    if (allunclaimamount.compareTo(BigDecimal.ZERO) < 0) {
                        allunclaimamount = BigDecimal.ZERO;
                    }
                    // The remainder takes the detached amount's scale first, and then both take
                    // the currency precision for display.
                    allunclaimamount = allunclaimamount.setScale(payRemoveReamount.scale());
                    String amt1 = String.valueOf(payRemoveReamount.setScale(scale));
                    String amt2 = String.valueOf(allunclaimamount.setScale(scale));
                    ret.setTipsMsg(String.format(ResManager
                            .loadKDString(
                                    "您要取消合并的明细金额合计%1$s已超过未被认领的金额合计%2$s，无法取消合并。"
                                    , "ClaimNoticeEditPlugin_30"
                                    , "fi-cas-formplugin"), amt1, amt2));
                    return ret;
                } else {
                    //1、所有明细未认领，认领状态：待认领；
                    if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
                        // No payable amount on any claim bill leaves the notice waiting.
                        claimstatus = ClaimStatusEnum.WAIT.getValue();
                    }
                    //2、存在已认领的，且所有明细已认领，认领状态：已认领；
                    else if (payableamt.compareTo(BigDecimal.ZERO) > 0
                            && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) {
                        claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                    }
                    //3、存在已认领的，且存在未认领，认领状态：部分认领
                    else {
                        claimstatus = ClaimStatusEnum.PART.getValue();
                    }
                }
            } else {
                // For receipts the claimed receivable, discount and fee are summed over every
                // claim bill's receipt rows.
                BigDecimal sumclaimedamount = BigDecimal.ZERO;
                BigDecimal sumdiscountamt = BigDecimal.ZERO;
                BigDecimal sumfee = BigDecimal.ZERO;
                for (DynamicObject load : loads) {
                    DynamicObjectCollection dyColl = load
                            .getDynamicObjectCollection("entryentity");
                    sumclaimedamount = dyColl.stream()
                            .map(dy1 -> dy1.getBigDecimal("e_receivableamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO).add(sumclaimedamount);
                    sumdiscountamt = dyColl.stream()
                            .map(dy1 -> dy1.getBigDecimal("e_discountamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO).add(sumdiscountamt);
                    sumfee = dyColl.stream().map(dy1 -> dy1.getBigDecimal("e_fee"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO).add(sumfee);
                }
                //勾选手续费时取通知单的手续费
                if (sourceDy.getBoolean("isaddfee")) {
                    // When the notice adds the fee itself, its own fee replaces the summed row
                    // fees.
                    sumfee = sourceDy.getBigDecimal("fee");
                }
                // reamount and unclaimamount are the values before removal. The new values are set
                // on the notice before the refusal check, so a refusal discards them unsaved.
                BigDecimal reamount = sourceDy.getBigDecimal("reamount");
                BigDecimal unclaimamount = sourceDy.getBigDecimal("unclaimamount");
                sourceDy.set("reamount", reamount.subtract(removeReamount));
                sourceDy.set("unclaimamount", unclaimamount.subtract(removeReamount));//操作后的未认领
                //校验能不能移除
                BigDecimal sumunclaimamount = reamount.add(sumdiscountamt)
                        .add(sumfee).subtract(sumclaimedamount);
                // 移除的金额大于未认领金额时，不支持移除
                if (removeReamount.compareTo(sumunclaimamount) > 0) {
                    // Still unclaimed = receipt + discounts + fee - claimed receivable. Example:
                    // reamount 1000, discount 20, fee 5 and claimed 600 give 425, so detaching 500
                    // is refused and 400 is allowed.
                    if (sumunclaimamount.compareTo(BigDecimal.ZERO) < 0) {
                        sumunclaimamount = BigDecimal.ZERO;
                    }
                    sumunclaimamount = sumunclaimamount.setScale(removeReamount.scale());
                    String amt1 = String.valueOf(removeReamount.setScale(scale));
                    String amt2 = String.valueOf(sumunclaimamount.setScale(scale));
                    ret.setTipsMsg(String.format(ResManager
                            .loadKDString(
                                    "您要取消合并的明细金额合计%1$s已超过未被认领的金额合计%2$s，无法取消合并。"
                                    , "ClaimNoticeEditPlugin_30"
                                    , "fi-cas-formplugin"), amt1, amt2));
                    return ret;
                } else {
                    // The new status comes from the merged notice's own receipt rows. None claimed
                    // means waiting; claimed at least receipt + fee + discount - removed means
                    // claimed; anything else is partial. Example: 1000 receipt, no fee or
                    // discount, 400 removed and 600 claimed gives claimed.
                    BigDecimal claimedamount = sourceDy.getDynamicObjectCollection("entryentity")
                            .stream().map(dy1 -> dy1.getBigDecimal("e_receivableamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    BigDecimal discountamt = sourceDy.getDynamicObjectCollection("entryentity")
                            .stream().map(dy1 -> dy1.getBigDecimal("e_discountamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    // A zero claimed sum, including a notice with no receipt rows, always gives
                    // waiting.
                    if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
                        claimstatus = ClaimStatusEnum.WAIT.getValue();
                    } else {
                        //已认领金额不小于移除后的应认领金额时为已认领
                        if (claimedamount.compareTo(
                                reamount.add(sourceDy.getBigDecimal("fee"))
                                        .add(discountamt).subtract(removeReamount)) >= 0) {
                            claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                        } else {
                            claimstatus = ClaimStatusEnum.PART.getValue();
                        }
                    }
                }
            }

            // The bank check flags of the children that stay are added after the merged notice's
            // existing bank check rows.
            if (bankcheckflagList.size() > 0) {
                DynamicObjectCollection bankCheckEntity = sourceDy
                        .getDynamicObjectCollection("bankcheckentity");
                for (String item : bankcheckflagList) {
                    DynamicObject entryEntity = bankCheckEntity.addNew();
                    entryEntity.set("ebankcheckflag", item);
                }
            }
            // The merged notice and all its claim bills get the same status and amounts, so claim
            // bills match the notice.
            sourceDy.set("claimstatus", claimstatus);
            // Pay and receipt amounts are copied together, even though each path changes only one
            // of them.
            for (DynamicObject load : loads) {
                load.set("claimstatus", claimstatus);
                load.set("reamount", sourceDy.getBigDecimal("reamount"));
                load.set("payamount", sourceDy.getBigDecimal("payamount"));
            }
        }
        //1、需要获取源头通知单的缓存数据，
        DynamicObjectCollection sourceClaimBillCategoryRecords = QueryServiceHelper.query(CAS_CLAIM_CATEGORY, "id,type",
                new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())).and("noticeid", "=", sourceDy.getLong("id"))});
        // One category row is made per freed child, typed like the merged notice's row. The array
        // is filled only when that row exists.
        DynamicObject[] categoryRecords = new DynamicObject[removeIds.size()];
        // The check is repeated in the transaction to choose between saving these rows and
        // deleting any existing ones.
        if (!CollectionUtils.isEmpty(sourceClaimBillCategoryRecords) && sourceClaimBillCategoryRecords.get(0) != null) {
            for (int i = 0; i < removeIds.size(); i++) {
                DynamicObject categoryRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType(CAS_CLAIM_CATEGORY));
                categoryRecord.set("userid", Long.valueOf(RequestContext.get().getUserId()));
                // A new list is built from the set on every pass. The set is not changed inside
                // the loop, so its order stays the same and each index gets a different id.
                categoryRecord.set("noticeid", new ArrayList<>(removeIds).get(i));
                categoryRecord.set("type", sourceClaimBillCategoryRecords.get(0).getLong("type"));
                categoryRecords[i] = categoryRecord;
            }
        }
        // Children are saved first. The freed children's category rows are then added or cleared.
        // The merged notice and its category row are deleted, or the notice is updated from its
        // remaining children and saved with its claim bills.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Saving all children stores the cleared margeid and merge status of the freed
                // ones; the others are saved unchanged.
                SaveServiceHelper.save(childClaim);
                //如果源头通知单有缓存就新增，没有就说明不是收到回单列表合并的就删除
                if (!CollectionUtils.isEmpty(sourceClaimBillCategoryRecords) && sourceClaimBillCategoryRecords.get(0) != null) {
                    SaveServiceHelper.save(categoryRecords);
                } else {
                    DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY, new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()))
                            .and("noticeid", "in", removeIds)});
                }
                // On delete, the notice's claim bills are not saved, because the delete path runs
                // only when there are none.
                if (isDelete) {
                    DeleteServiceHelper.delete(
                            MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"),
                            new Object[]{sourceDy.getPkValue()});
                    //2、删除源头通知单的缓存
                    DeleteServiceHelper.delete(CAS_CLAIM_CATEGORY, new QFilter[]{new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()))
                            .and("noticeid", "=", sourceDy.getLong("id"))});
                } else {
                    // Remaining children supply the trade data and, since this is a cancel, the
                    // business date as well.
                    if (null != childPk && childPk.size() > 0) {
                        Set<Long> ids = new HashSet<>(childPk);
                        //此处直接查询剩余的所有通知单明细，isCancelMerge 设置true表示是取消合并
                        getLastestDate(sourceDys[0], ids, true);
                    }
                    SaveServiceHelper.save(sourceDys);
                    SaveServiceHelper.save(loads);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        ret.setSuccess(true);
        return ret;
    }

    /***
     * 认领前校验：原收款单已结算/已匹配业务单据时不允许认领，并检查已提交或暂存的认领单
     */
    public static InvokeResult beforeClaim(Object claimNoticePk) {
        // Fails when a linked receipt bill is settled or matched, then requires a claimable
        // status. A submitted claim bill by the current user gets a tip to withdraw it; a saved
        // one is returned under recentDateId so the caller can open it. Otherwise the call
        // succeeds.
        InvokeResult ret = new InvokeResult();
        // claimNoticePk must be a Long, since it is cast for recValidate.
        if (recValidate((Long) claimNoticePk)) {
            ret.setTipsMsg(ResManager.loadKDString("认领失败。原收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起认领。"
                    , "ClaimNoticeEditPlugin_41", "fi-cas-formplugin"));
            return ret;
        }
        // A notice id that matches nothing skips every later check and the method succeeds.
        DynamicObject[] loads = BusinessDataServiceHelper
                .load("cas_claimcenterbill", "id,claimstatus,billno",
                        new QFilter[]{new QFilter("id", "=", claimNoticePk)});
        // The status rule is the same as for merging: waiting, partly claimed or claimed only.
        if (!EmptyUtil.isEmpty(loads)) {
            if (!StringUtils.equals(loads[0].getString("claimstatus"),
                    ClaimStatusEnum.WAIT.getValue()) &&
                    !StringUtils.equals(loads[0].getString("claimstatus"),
                            ClaimStatusEnum.PART.getValue()) &&
                    !StringUtils.equals(loads[0].getString("claimstatus"),
                            ClaimStatusEnum.CLAIMED.getValue())) {
                ret.setTipsMsg(ResManager.loadKDString("只有可认领的记录，才能进行认领操作"
                        , "ClaimNoticeEditPlugin_31", "fi-cas-formplugin"));
                return ret;
            }
            // 先获取所有认领单id
            QFilter qFilter2 = new QFilter("claimno", "=", loads[0].getString("billno"));
            // Only claim-type bills created by the current user count. Other users' submitted or
            // saved bills do not stop a new claim.
            QFilter billstatusQf = new QFilter("billstatus", "=",
                    BillStatusEnum.SUBMIT.getValue());
            QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
            QFilter claimtypeQf = new QFilter("claimtype", "=",
                    ClaimTypeEnum.CLAIM.getValue());
            DynamicObject[] claimblls = BusinessDataServiceHelper
                    .load("cas_claimbill", "id",
                            new QFilter[]{qFilter2, billstatusQf, creatorQf, claimtypeQf});
            // Submitted bills are checked before saved ones, so a submitted bill wins even if
            // saved ones also exist.
            if (claimblls.length > 0) {
                ret.setTipsMsg(ResManager.loadKDString("存在已提交的认领单，请撤销提交后修改，无需新增新认领单。"
                        , "ClaimNoticeEditPlugin_32", "fi-cas-formplugin"));
                return ret;
            }

            // The same filters are reused with only the status switched to saved.
            billstatusQf = new QFilter("billstatus", "=",
                    BillStatusEnum.SAVE.getValue());
            claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,createtime", new QFilter[]{qFilter2, billstatusQf, creatorQf,
                            claimtypeQf});
            // Any saved claim bill stops a new one. One of their ids is returned for the caller to
            // open.
            if (claimblls.length >= 1) {
                Object recentDateId = null;// 最近新增单据id
                Date recentDate = null;// 最近新增单据日期
                for (DynamicObject claimbill : claimblls) {
                    Date createtime = claimbill.getDate("createtime");
                    if (recentDate == null) {
                        recentDate = createtime;
                        recentDateId = claimbill.getPkValue();
                    }
                    recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() :
                            recentDateId;
                }
                // The result stays unsuccessful, so the caller shows the tip instead of creating a
                // bill.
                ret.setTipsMsg(ResManager.loadKDString("存在暂存的认领单，已帮您打开，无需新增新认领单。"
                        , "ClaimNoticeEditPlugin_33", "fi-cas-formplugin"));
                ret.put("recentDateId", recentDateId);
                return ret;
            }
        }
        ret.setSuccess(true);
        return ret;
    }

    /**
     * Allows an appeal only for a receipt notice that is confirmed or already under appeal. No
     * linked receipt bill may be settled or matched, no submitted and still unhandled appeal by
     * the current user may exist, and the appeal period must still be open. A saved appeal is
     * offered through recentDateId.
     */
    public static InvokeResult beforeAppeal(Object claimNoticePk) {
        InvokeResult ret = new InvokeResult();
        // The receipt-bill check comes first, so it wins over the status checks.
        if (recValidate((Long) claimNoticePk)) {
            ret.setTipsMsg(ResManager.loadKDString("申诉失败。原收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起申诉"
                    , "ClaimNoticeEditPlugin_39", "fi-cas-formplugin"));
            return ret;
        }
        // Only the fields needed for status, pay amount and appeal period are loaded.
        DynamicObject[] loads = BusinessDataServiceHelper
                .load("cas_claimcenterbill",
                        "id,claimstatus,billno,payamount,confirmdate",
                        new QFilter[]{new QFilter("id", "=", claimNoticePk)});
        if (!EmptyUtil.isEmpty(loads)) {
            if (!StringUtils.equals(loads[0].getString("claimstatus"),
                    ClaimStatusEnum.SURE.getValue()) &&
                    !StringUtils.equals(loads[0].getString("claimstatus"),
                            ClaimStatusEnum.APPEAL.getValue())) {
                ret.setTipsMsg(ResManager.loadKDString("只有已确认和申诉中的，且在申诉期内才可以进行申诉操作"
                        , "ClaimNoticeEditPlugin_34", "fi-cas-formplugin"));
                return ret;
            }
            // A positive pay amount marks a payment notice, which cannot be appealed.
            if (loads[0].getBigDecimal("payamount").compareTo(BigDecimal.ZERO) > 0) {
                ret.setTipsMsg(ResManager.loadKDString("付款认领不支持申诉操作"
                        , "ClaimNoticeEditPlugin_43", "fi-cas-formplugin"));
                return ret;
            }
            // 先获取所有认领单id
            QFilter qFilter = new QFilter("claimno", "=", loads[0].getString("billno"));
            // Only appeals whose handle status is not yet claimed count as pending.
            QFilter billstatusQf = new QFilter("billstatus", "=",
                    BillStatusEnum.SUBMIT.getValue());
            // The handle-status condition is joined onto the creator filter, so both apply
            // together.
            QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()))
                    .and(new QFilter("handlestatus", "=",
                            ClaimHandleStatusEnum.NOTCLAIM.getValue()));
            QFilter claimtypeQf = new QFilter("claimtype", "=",
                    ClaimTypeEnum.APPEAL.getValue());
            DynamicObject[] claimblls = BusinessDataServiceHelper
                    .load("cas_claimbill", "id",
                            new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
            if (claimblls.length > 0) {
                ret.setTipsMsg(ResManager.loadKDString("存在已提交的申诉单，请撤销提交后修改，无需新增新申诉单"
                        , "ClaimNoticeEditPlugin_35", "fi-cas-formplugin"));
                return ret;
            }

            billstatusQf = new QFilter("billstatus", "=",
                    BillStatusEnum.SAVE.getValue());
            // Saved appeals are searched with the same creator and handle-status filter.
            claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,createtime", new QFilter[]{qFilter, billstatusQf, creatorQf,
                            claimtypeQf});
            if (claimblls.length >= 1) {
                Object recentDateId = null;// 最近新增单据id
                Date recentDate = null;// 最近新增单据日期
                for (DynamicObject claimbill : claimblls) {
                    Date createtime = claimbill.getDate("createtime");
                    if (recentDate == null) {
                        recentDate = createtime;
                        recentDateId = claimbill.getPkValue();
                    }
                    recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() :
                            recentDateId;
                }
                ret.setTipsMsg(ResManager.loadKDString("存在暂存的申诉单，已帮您打开，无需新增新申诉单"
                        , "ClaimNoticeEditPlugin_36", "fi-cas-formplugin"));
                ret.put("recentDateId", recentDateId);
                return ret;
            }
            //获取申诉期的限制数
            int number = SystemParameterHelper.getParameterInteger(RequestContext.get().getOrgId(),
                    "cs111");
            // The period is parameter cs111 in hours, or in days when cs112 is 1, both read for
            // the current org. Example: cs111 = 3 and cs112 = 1 give 3 × 3,600,000 × 24 =
            // 259,200,000 ms, so a bill confirmed more than three days ago is refused.
            long limitTime = 3600000L * number;
            // Any other value of cs112 leaves the limit counted in hours.
            int unit = SystemParameterHelper
                    .getParameterInteger(RequestContext.get().getOrgId(), "cs112");
            //按天计算时间要 * 24
            if (1 == unit) {
                limitTime = limitTime * 24;
            }
            // The period is counted from the notice's confirm date to the current server time.
            Date confirmdate = new Date(loads[0].getDate("confirmdate").getTime() + limitTime);
            if (confirmdate.before(new Date())) {
                ret.setTipsMsg(ResManager.loadKDString("只有已确认和申诉中的，且在申诉期内才可以进行申诉操作"
                        , "ClaimNoticeEditPlugin_34", "fi-cas-formplugin"));
                return ret;
            }
        }
        ret.setSuccess(true);
        return ret;
    }

    /**
     * 详情变更校验
     */
    public static InvokeResult beforeChangeClaimBill(Object claimBillPk) {
        // claimBillPk is a claim bill id, not a notice id. recValidateByClaimNotice maps it to its
        // notice before the receipt check.
        InvokeResult ret = new InvokeResult();
        // The receipt check runs before the claim bill is loaded.
        if (recValidateByClaimNotice((Long) claimBillPk)) {
            ret.setTipsMsg(ResManager.loadKDString("变更失败。原收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。"
                    , "ClaimNoticeEditPlugin_42", "fi-cas-formplugin"));
            return ret;
        }


        // Only the fields used by the status and pending-bill checks are loaded.
        String properties = "billno,claimtype,billstatus,claimstatus,handlestatus";
        DynamicObject claimBillObj = BusinessDataServiceHelper.loadSingle("cas_claimbill",
                properties, new QFilter[]{new QFilter("id", "=", claimBillPk)});

       /*
       单据状态为已审核
       认领通知单的状态为已确认、变更中
       单据不是待认领状态
        */
        if (!StringUtils.equals("C", claimBillObj.getString("billstatus")) ||
                (!StringUtils.equals(ClaimStatusEnum.SURE.getValue(), claimBillObj.getString("claimstatus"))
                && !StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimBillObj.getString("claimstatus")))) {
            // 变更的单必须满足：单据状态为已审核、认领通知单状态为已确认或变更中
            ret.setTipsMsg(ResManager.loadKDString("变更的单必须满足：单据状态为已审核、认领通知单状态为已确认或变更中",
                    "ClaimHandleListPlugin_1", "fi-cas-formplugin"));
            return ret;
        }
        // A bill that is itself still unhandled cannot be changed through a new change bill.
        if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claimBillObj.getString("handlestatus"))) {
            ret.setTipsMsg(ResManager.loadKDString("本次变更中的单不能变更，如需变更，请反审核后修改此单信息即可"
                    , "ClaimHandleListPlugin_7", "fi-cas-formplugin"));
            return ret;
        }
        // Pending change bills are found through sourceclaimid, the claim bill they were created
        // from. Only the current user's unhandled ones count.
        QFilter qFilter = new QFilter("sourceclaimid", "=", claimBillObj.getLong("id"));
        QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())).and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
        QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CHANGE.getValue());
        // Submitted change bills block, and the tip asks to withdraw them first.
        DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
        if (claimblls.length > 0) {
            ret.setTipsMsg(ResManager.loadKDString("存在已提交的变更单，请撤销提交后修改，无需新增新变更单"
                    , "ClaimHandleListPlugin_3", "fi-cas-formplugin"));
            return ret;
        } else {
            // Saved change bills are searched with the same filters.
            billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            DynamicObject[] claimbllsSave = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
            // With no saved change bill the call succeeds and the caller may create a new one.
            if (claimbllsSave.length < 1) {
                ret.setSuccess(true);
                return ret;
            }

            if (claimbllsSave.length >= 1) {
                Object recentDateId = null;// 最近新增单据id
                Date recentDate = null;// 最近新增单据日期
                for (DynamicObject claimbill : claimbllsSave) {
                    Date createtime = claimbill.getDate("createtime");
                    if (recentDate == null) {
                        recentDate = createtime;
                        recentDateId = claimbill.getPkValue();
                    }
                    // 取最新的单据
                    recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
                }
                ret.setTipsMsg(ResManager.loadKDString("存在暂存的变更单，已帮您打开，无需新增新变更单"
                        , "ClaimHandleListPlugin_4", "fi-cas-formplugin"));
                ret.put("recentDateId", recentDateId);
                return ret;
            }
            ret.setSuccess(true);
            return ret;
        }
    }


    /**
     * 通知认领人
     * @param userIdNames userId,userName
     * @param selectids 通知单id
     */
    public static InvokeResult transpond(Map<Object, String> userIdNames, Object[] selectids) {
        // For each notice, adds a personal claimer row (claimtype 1) for every given user not yet
        // listed as a personal claimer, and appends that user's name to claimusers. Added ids are
        // recorded per notice; all notices are saved in one call and then messaged. Users already
        // listed are neither added nor notified.
        InvokeResult ret = new InvokeResult();
        DynamicObject[] notices = new DynamicObject[selectids.length];
        Object noticeid = null;
        DynamicObject notice = null;
        EntryProp prop = null;
        DynamicObjectType dt = null;
        Set<Long> haveUserId = null;
        StringBuilder claimusers = new StringBuilder();
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(1);
        Map<String, List<Object>> typeValue = null;
        List<Object> userList = null;
        // Notices are loaded one at a time by id, each with all its fields.
        for (int i = 0; i < selectids.length; i++) {
            userList = new ArrayList<>();
            typeValue = new HashMap<>();
            // The builder is reused and cleared for each notice so names do not leak between
            // notices.
            claimusers.setLength(0);
            noticeid = selectids[i];
            notice = BusinessDataServiceHelper
                    .loadSingle(noticeid, "cas_claimcenterbill");
            claimusers.append(notice.getString("claimusers"));
            // Only personal claimers are compared. Users already reached through a group, org or
            // role are added again as persons.
            haveUserId = notice.getDynamicObjectCollection("entryentity1")
                    .stream().filter(dy -> StringUtils.equals("1", dy.getString("claimtype")))
                    .map(dy -> dy.getLong("claimtypeid"))
                    .collect(Collectors.toCollection(HashSet::new));
            // The entry row type is taken from the notice's own entryentity1 property, so new rows
            // fit that collection.
            prop = (EntryProp) EntityMetadataCache
                    .getDataEntityType(notice.getDataEntityType().getName())
                    .findProperty("entryentity1");
            dt = prop.getDynamicCollectionItemPropertyType();
            // Matching compares each map key with a Long using equals, so keys must be Long values
            // to be seen as already present.
            for (Map.Entry<Object, String> userIdName : userIdNames.entrySet()) {
                // New names are appended after the existing text with a comma, unless that text is
                // empty.
                if (!haveUserId.contains(userIdName.getKey())) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", 1);
                    entryObject.set("claimtypeid", userIdName.getKey());
                    userList.add(userIdName.getKey());
                    notice.getDynamicObjectCollection("entryentity1")
                            .add(entryObject);
                    if (claimusers.length() != 0) {
                        claimusers.append(',');
                    }
                    claimusers.append(userIdName.getValue());
                }
            }
            typeValue.put("userids", userList);
            claimTypeMap.put(noticeid, typeValue);
            // Cut to 1024 characters like the merged notice's claimer list. Example: a
            // 1,030-character list loses its last 6 characters.
            notice.set("claimusers",
                    claimusers.toString().length() > 1024 ?
                            claimusers.toString().substring(0, 1024) :
                            claimusers.toString());
            notices[i] = notice;
        }
        // Everything is saved before messaging. A notice whose users were all present gets an
        // empty userids list in the message map.
        SaveServiceHelper.save(notices);
        // 调用通知
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
        ret.setSuccess(true);
        return ret;
    }


    /**
     * Compares the inner account of the first receipt bill passed in with the one taken from the
     * latest appeal or change claim. Returns true when exactly one is empty or their ids differ,
     * and false when no receipt bill is given or both are empty.
     */
    private static boolean innerAccountBool(DynamicObject[] recBill, DynamicObject innerAccount) {
        // With no receipt bill there is nothing to compare, so it returns false.
        if ((null != recBill) && (recBill.length > 0)) {
            DynamicObject recInnerAccount = recBill[0].getDynamicObject("inneraccount");
            if (null == innerAccount && null != recInnerAccount) return true;
            if (null != innerAccount && null == recInnerAccount) return true;
            // Ids are compared as Long values with compareTo, so equal ids are seen as the same
            // account.
            if (null != innerAccount && null != recInnerAccount) {
                Long innerAccountId = innerAccount.getLong("id");
                Long recInnerAccountId = recInnerAccount.getLong("id");
                if (innerAccountId.compareTo(recInnerAccountId) != 0) return true;
                else return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs before a claim result is confirmed. The inner account must not differ from the one on
     * the generated receipt bill unless the notice was posted as unclaimed, and linked receipts
     * must be unsettled. For appeal or change, audited claim bills must agree. Receipt notices are
     * then re-synced with their bank transaction amount.
     */
    public static InvokeResult beforeAccount(Object primaryKeyValue) {
        InvokeResult ret = new InvokeResult();
        DynamicObject claimNoticeBill = BusinessDataServiceHelper
                .loadSingle(primaryKeyValue, "cas_claimcenterbill");
        // Claim bills are loaded in audit-date order. The inner account therefore comes from the
        // first qualifying appeal or change bill.
        DynamicObject[] claimDts = BusinessDataServiceHelper
                .load("cas_claimbill",
                        "inneraccount,handlestatus,billstatus,claimtype",
                        new QFilter[]{
                                new QFilter("sourceid", "=",
                                        primaryKeyValue.toString())}, " auditdate asc ");
        // Only receipt bills generated from this notice with billstatus "D" are compared.
        DynamicObject[] recBill = BusinessDataServiceHelper
                .load("cas_recbill", "id,inneraccount,billstatus",
                        new QFilter[]{
                                new QFilter("billstatus", "=", "D").and(
                                        new QFilter("sourcebillid", "=",
                                                primaryKeyValue))});

        // Stays null when there is no qualifying appeal or change bill. A receipt bill that has an
        // inner account then counts as a difference.
        DynamicObject innerAccount = null;
        // Unhandled audited claim bills are marked handled on the loaded objects. The loop stops
        // at the first such bill of appeal or change type.
        for (DynamicObject claim : claimDts) {
            if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(),
                    claim.getString("handlestatus"))
                    && StringUtils.equals(claim.getString("billstatus"),
                    BillStatusEnum.AUDIT.getValue())) {
                claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                if (StringUtils.equals(claim.getString("claimtype"),
                        ClaimTypeEnum.APPEAL.getValue()) ||
                        StringUtils.equals(claim.getString("claimtype"),
                                ClaimTypeEnum.CHANGE.getValue())) {
                    // The break means only that bill's account is compared, not any later one.
                    innerAccount = claim.getDynamicObject("inneraccount");
                    break;
                }
            }
        }
        // A notice posted as unclaimed skips the inner-account rule.
        if (innerAccountBool(recBill, innerAccount) &&
                !claimNoticeBill.getBoolean("isunclaim")) {
            ret.setTipsMsg(ResManager.loadKDString("结算中心收款已生成成员单位交易明细，不允许修改‘关联内部账户’字段。"
                    , "ClaimNoticeEditPlugin_46", "fi-cas-formplugin"));
            ret.put("showMessge", true);
            return ret;
        }
        // The settled-or-matched check uses the notice id directly.
        if (recValidate((Long) primaryKeyValue)) {
            ret.setTipsMsg(ResManager.loadKDString("确认失败。原收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再确认。"
                    , "ClaimNoticeEditPlugin_40", "fi-cas-formplugin"));
            ret.put("showMessge", true);
            return ret;
        }
        // The extra checks apply only while the notice is under appeal or being changed.
        String claimstatus = claimNoticeBill.getString("claimstatus");
        if (StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), claimstatus) ||
                StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimstatus)) {
            //校验变更，申诉的通知单的信息
            String claimtype = "";
            String typestr = "";
            if (StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), claimstatus)) {
                claimtype = ClaimTypeEnum.APPEAL.getValue();
                typestr = ResManager.loadKDString("申诉"
                        , "ClaimNoticeEditPlugin_13", "fi-cas-formplugin");
            } else if (StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimstatus)) {
                claimtype = ClaimTypeEnum.CHANGE.getValue();
                typestr = ResManager.loadKDString("变更"
                        , "ClaimNoticeEditPlugin_14", "fi-cas-formplugin");
            }
            // 获取 申诉，变更状态的数据
            QFilter filter = new QFilter("sourceid", "=", claimNoticeBill.getPkValue().toString())
                    .and(new QFilter("sourcetype", "=", claimNoticeBill.getDataEntityType().getName()))
                    .and(new QFilter("claimtype", "=", claimtype))
                    .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
            // Loads the audited, still unhandled appeal or change bills in audit order. After the
            // loop the new* values and lastid belong to the last one.
            DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,billno,recpaytype,paymenttype,recpayer,bizdate", new QFilter[]{filter}, " auditdate asc ");
            // They stay null or empty when no such bill exists, and both later comparisons are
            // then skipped.
            Long newrecpaytype = null;
            String newpaymenttype = "";
            String newrecpayer = "";
            Date newbizdate = null;
            Long lastid = null;
            // Each pass overwrites the values, so only the last bill's data is used.
            if (EmptyUtil.isNoEmpty(claims)) {
                for (DynamicObject claim : claims) {
                    //取出最新的审核状态的单据
                    newrecpaytype = claim.getDynamicObject("recpaytype").getLong("id");
                    newpaymenttype = claim.getString("paymenttype");
                    newrecpayer = claim.getString("recpayer");
                    newbizdate = claim.getDate("bizdate");
                    lastid = claim.getLong("id");
                }
            }

            //原认领单数据校验
            filter = new QFilter("sourceid", "=", claimNoticeBill.getPkValue().toString())
                    .and(new QFilter("sourcetype", "=", claimNoticeBill.getDataEntityType().getName()))
                    .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                    .and(new QFilter("id", "!=", lastid));
            // Other audited claim bills of this notice, excluding the last one, are compared with
            // it.
            DynamicObject[] otherclaims = BusinessDataServiceHelper
                    .load("cas_claimbill", "recpaytype,paymenttype,recpayer,bizdate,billno,claimtype", new QFilter[]{filter});
            //校验其他已审核单据的收款类型是否与最后一次已审核的申诉/变更单一致
            Long recpaytype = null;
            String paymenttype = "";
            String recpayer = "";
            Date bizdate = null;
            // Only runs when there are other bills and a last appeal or change bill exists.
            if (EmptyUtil.isNoEmpty(otherclaims) && newrecpaytype != null) {
                List<String> backclaims = new ArrayList<>(otherclaims.length);
                for (DynamicObject otherclaim : otherclaims) {
                    // In change status, plain claim bills are skipped, so only appeal and change
                    // bills are compared. In appeal status every other audited bill is compared.
                    // Only the receiving type must match; bills that differ are listed by number.
                    if (!StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())
                            || !StringUtils.equals(otherclaim.getString("claimtype"), ClaimTypeEnum.CLAIM
                            .getValue())) {
                        recpaytype = otherclaim.getDynamicObject("recpaytype").getLong("id");
                        paymenttype = otherclaim.getString("paymenttype");
                        recpayer = otherclaim.getString("recpayer");
                        bizdate = otherclaim.getDate("bizdate");
                        if (recpaytype.compareTo(newrecpaytype) != 0) {
                            backclaims.add(otherclaim.getString("billno"));
                        }
                    }
                }
                // Any listed bill blocks confirmation, and the message lists one number per line.
                if (!backclaims.isEmpty()) {
                    StringBuilder messageStr = new StringBuilder();
                    messageStr.append(String.format(ResManager.loadKDString(
                            "如下认领单与最后一次已审核的%s单收款类型不一致，请逐一驳回修改成一致后确认认领结果。"
                            , "ClaimNoticeEditPlugin_16", "fi-cas-formplugin"), typestr));
                    messageStr.append("\n");
                    messageStr.append(String.join("\n", backclaims));
                    ret.setErrorMsg(messageStr.toString());
                    ret.put("showMessge", true);
                    return ret;
                }
            }
            //校验通知单的公共信息与最新单据是否一致
            recpaytype = claimNoticeBill.getDynamicObject("recpaytype").getLong("id");
            // Next, the notice's own receiving type, payer type, payer and business date are
            // compared with the last audited bill. Any difference gives a confirm prompt rather
            // than an error.
            paymenttype = claimNoticeBill.getString("paymenttype");
            recpayer = claimNoticeBill.getString("recpayer");
            bizdate = claimNoticeBill.getDate("bizdate");
            // Dates are compared exactly, including the time of day.
            if (newrecpaytype != null && newbizdate != null) {
                if (recpaytype.compareTo(newrecpaytype) != 0
                        || !StringUtils.equals(paymenttype, newpaymenttype)
                        || !StringUtils.equals(recpayer, newrecpayer)
                        || bizdate.compareTo(newbizdate) != 0) {
                    ret.setTipsMsg(String.format(ResManager
                            .loadKDString("%1$s与原认领单的公共信息（收款类型、付款人类型、付款人、业务日期）不一致，将以最后一次已审核%2$s的为准确认结果，是否继续？"
                                    , "ClaimNoticeEditPlugin_24"
                                    , "fi-cas-formplugin"), typestr, typestr));
                    ret.put("showConfirm", true);
                    return ret;
                }
            }

        }
        // For receipt notices, each child's amount is compared with the credit amount of its
        // source bank transaction (bei_transdetail, found by sourceid). Differences are summed.
        // Example: 100 vs 120 gives +20 and 50 vs 40 gives -10, so the total is +10.
        if (StringUtils.equals(claimNoticeBill.getString("businesstype"), "rec")) {
            // 获取到子单据
            List<DynamicObject> allChildNoticeBill = RecClaimHelper.getAllChildNoticeBill(primaryKeyValue);
            // isNeedUpdate is set by any difference, even when the total nets to zero.
            boolean isNeedUpdate = false;
            BigDecimal totalAmount = BigDecimal.ZERO;
            boolean isMarge = StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(), claimNoticeBill.getString("mergestatus"));
            // Each child's source transaction is loaded in its own call.
            for (DynamicObject dy : allChildNoticeBill) {
                // 原单据
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dy.getString("sourceid"), "bei_transdetail");
                // reamount -- creditamount  不等 需要修改的单据--待认领金额
                if (dy.getBigDecimal("reamount").compareTo(loadSingle.getBigDecimal("creditamount")) != 0) {
                    // totalAmount is credit minus current amount, so a rise in the bank amount is
                    // positive.
                    totalAmount = totalAmount.add(loadSingle.getBigDecimal("creditamount").subtract(dy.getBigDecimal("reamount")));
                    isNeedUpdate = true;
                    // 如果是合并的 需要在循环里面更新金额
                    if (isMarge) {
                        // Child amounts change only when the notice is a merge result. Otherwise
                        // only the notice's totals are updated.
                        dy.set("reamount", loadSingle.getBigDecimal("creditamount"));
                    }
                }
            }
            // The net difference is added to both the receipt and unclaimed amounts. Example: +10
            // raises 1000/300 to 1010/310.
            if (isNeedUpdate) {
                // 更新总单的金额
                claimNoticeBill.set("reamount", claimNoticeBill.getBigDecimal("reamount").add(totalAmount));
                // unclaimamount moves with reamount, so the claimed amount stays the same.
                claimNoticeBill.set("unclaimamount", claimNoticeBill.getBigDecimal("unclaimamount").add(totalAmount));
                // 开启事务
                try (TXHandle tx = TX.requiresNew()) {
                    // The status change and every save share one new transaction and roll back
                    // together.
                    try {
                        // A net rise makes the notice partly claimed; a fall keeps its status.
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                            claimNoticeBill.set("claimstatus", ClaimStatusEnum.PART.getValue());
                        }
                        // 获取通知单对应的认领单，同步状态
                        QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
                        // Claim bills carrying this notice's number get its status and receipt
                        // amount.
                        DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus,reamount", new QFilter[]{qFilter});
                        for (DynamicObject dynamicObject : colls) {
                            dynamicObject.set("claimstatus", claimNoticeBill.getString("claimstatus"));
                            dynamicObject.set("reamount", claimNoticeBill.getString("reamount"));
                            SaveServiceHelper.save(colls);
                        }
                        // 更新子单据的金额
                        if (isMarge) {
                            // Children are saved only when their amounts were changed above.
                            SaveServiceHelper.save(allChildNoticeBill.toArray(new DynamicObject[]{}));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{claimNoticeBill});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;

                    }
                }
                // Returns a tip without success after a resync, so the confirmation does not go on
                // in this call.
                ret.setTipsMsg(ResManager.loadKDString("银行交易明细信息有更新，当前认领通知单的收款金额已同步更新"
                        , "ClaimNoticeEditPlugin_37", "fi-cas-formplugin"));
                ret.put("showMessge", true);
                return ret;
            }
        }
        ret.setSuccess(true);
        return ret;
    }


    /**
     * 驳回认领前获取可驳回的认领单
     */
    public static InvokeResult beforeRejectClaim(String billNo) {
        // Lists the claim bills that can be rejected as [claim bill number, claimer name] pairs
        // under rejectData. Receipt notices use their receipt rows; payment notices, with a
        // nonzero pay amount, use their payment rows.
        InvokeResult ret = new InvokeResult();
        List<Object[]> rejectData = new ArrayList<>();
        // 通知单值
        QFilter claimno = new QFilter("billno", "=", billNo);
        // The notice is found by bill number, and only the first match is used.
        DynamicObject[] claimBills = BusinessDataServiceHelper
                .load("cas_claimcenterbill", "claimstatus,payamount,payentity.e_payclaimbill,payentity.e_payclaimperson,payentity.e_paybillstatus,"
                                + "entryentity.e_claimtype,entryentity.e_billstatus,entryentity.e_claimbill,entryentity.e_claimperson",
                        new QFilter[]{claimno});
        // flag is cleared whenever a notice is found. The "nothing to reject" tip therefore shows
        // only when no notice matches billNo, even if the list is empty.
        Boolean flag = true;
        if (EmptyUtil.isNoEmpty(claimBills)) {
            DynamicObject dynamicObject = claimBills[0];
            BigDecimal payAmount = dynamicObject.getBigDecimal("payamount");
            // A zero pay amount marks a receipt notice.
            if (payAmount.compareTo(BigDecimal.ZERO) == 0) {
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isNoEmpty(entrys)) {
                    for (DynamicObject entry : entrys) {
                        if (!entry.getBoolean("e_billstatus")) {
                            // Only rows with e_billstatus false are offered. When the notice is
                            // being changed, only change-type rows are offered.
                            if (StringUtils.equals(dynamicObject.getString("claimstatus"),
                                    ClaimStatusEnum.CHANGE.getValue())) {
                                if (StringUtils.equals(entry.getString("e_claimtype"),
                                        ClaimTypeEnum.CHANGE.getValue())) {
                                    String e_claimbill = entry.getString("e_claimbill");
                                    String e_claimperson = entry.getDynamicObject("e_claimperson").getString("name");
                                    rejectData.add(new Object[]{e_claimbill, e_claimperson});
                                }
                            } else {
                                // In any other status, every row with e_billstatus false is
                                // offered.
                                String e_claimbill = entry.getString("e_claimbill");
                                String e_claimperson = entry.getDynamicObject("e_claimperson").getString("name");
                                rejectData.add(new Object[]{e_claimbill, e_claimperson});
                            }
                        }
                    }
                    flag = false;
                }
            } else {
                // Payment rows are offered whenever e_paybillstatus is false, with no status
                // filter.
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("payentity");
                for (DynamicObject entry : entrys) {
                    if (!entry.getBoolean("e_paybillstatus")) {
                        String e_claimbill = entry.getString("e_payclaimbill");
                        String e_claimperson = entry.getDynamicObject("e_payclaimperson").getString("name");
                        rejectData.add(new Object[]{e_claimbill, e_claimperson});
                    }
                }
            }
            // This applies to both receipt and payment notices.
            flag = false;
        }
        // Only true when no notice was found.
        if (flag) {
            ret.setTipsMsg(ResManager.loadKDString("不存在可驳回的数据,请检查"
                    , "ClaimNoticeEditPlugin_23", "fi-cas-formplugin"));
            return ret;
        }
        ret.put("rejectData", rejectData);
        ret.setSuccess(true);
        return ret;
    }

    /**
     * returnDataMap holds rejectbill (comma-separated claim bill numbers) and rejectreason, and
     * pkValue is the notice id. Rejected rows leave the notice, and rejected bills become void if
     * handled or saved if not. The notice's amounts, status and types are rebuilt from the
     * remaining rows, then write-backs and saves follow.
     */
    public static InvokeResult rejectClaim(Map returnDataMap, Object pkValue) {
        InvokeResult ret = new InvokeResult();
        //获取默认的类型回写用
        QFilter qFilter = new QFilter("biztype", "=", "110").and(
                new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        // Loads the enabled default payment bill type for this biztype. It is used only when the
        // remaining payment rows mix several types.
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load(
                "cas_paymentbilltype",
                "id,biztype,ispartpayment", new QFilter[]{qFilter});

        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load(
                "cas_receivingbilltype",
                "id,biztype,ispartreceivable", new QFilter[]{qFilter});

        // Numbers are split on commas with no trimming, so "A, B" does not match bill "B".
        String rejectbill = (String) returnDataMap.get("rejectbill");
        List<String> rejestBillNos = Arrays.asList(rejectbill.split(","));

        //加载通知单，更新通知单的金额等字段
        DynamicObject claimcenterbill = BusinessDataServiceHelper
                .loadSingle(pkValue, "cas_claimcenterbill");
        // 老单据的状态
        String oldclaimstatus = claimcenterbill.getString("claimstatus");

        // oldclaimstatus is read before any row changes. It decides below whether the receipt
        // status is recomputed at all.
        DynamicObjectCollection entryentity = claimcenterbill
                .getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryentity.iterator();
        ArrayList<DynamicObject> dataList = new ArrayList<>();
        // updatefeezero is set when a handled receipt row is rejected. Together with isaddfee it
        // moves entry fees into actual amounts.
        boolean isaddfee = claimcenterbill.getBoolean("isaddfee");
        boolean updatefeezero = false;

        // Rows of rejected bills are removed from the notice's receipt entries.
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            if (rejestBillNos.contains(entry.getString("e_claimbill"))) {
                // A handled row is flagged with e_billstatus true and added back at the end, so it
                // stays on the notice but drops out of the sums that skip flagged rows.
                if (entry.getBoolean("e_handlestatus")) {
                    entry.set("e_billstatus", true);
                    dataList.add(entry);
                    updatefeezero = true;
                }
                // Unhandled rejected rows are removed for good.
                iterator.remove();
            }
        }

        //通知单的付款单据
        DynamicObjectCollection payentity = claimcenterbill
                .getDynamicObjectCollection("payentity");
        // Payment rows of rejected bills are always removed. The flag set on handled ones is lost
        // with the row, as they are not added back.
        Iterator<DynamicObject> iteratorPay = payentity.iterator();
        while (iteratorPay.hasNext()) {
            DynamicObject entry = iteratorPay.next();
            // The same exact number match is used as for receipt rows.
            if (rejestBillNos
                    .contains(entry.getString("e_payclaimbill"))) {
                if (entry.getBoolean("e_payhandlestatus")) {
                    entry.set("e_paybillstatus", true);
                }
                iteratorPay.remove();
            }
        }

        // The status starts as the old one and is replaced only by the recalculation below.
        String claimstatus = oldclaimstatus;
        //获取通知单发送认领人
        ClaimNoticeMesParam param = new ClaimNoticeMesParam();
        param.setTag(ResManager
                .loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11",
                        "fi-cas-formplugin"));
        param.setTitle(ResManager.loadKDString("收款认领结果被驳回，请尽快查看和处理"
                , "ClaimNoticeEditPlugin_5", "fi-cas-formplugin"));
        param.setContent(String.format(ResManager.loadKDString("驳回原因 : %1$s"
                , "ClaimNoticeEditPlugin_6", "fi-cas-formplugin"), returnDataMap.get("rejectreason")));

        // One message object is reused; the creator and pk are replaced before each send.
        param.setNoticeType("reject");
        // Every claim bill with this notice number is loaded, not only the rejected ones. All of
        // them receive the new status later.
        QFilter billnoQf = new QFilter("claimno", "=", claimcenterbill.getString("billno"));
        //获取所有的数据
        DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill",
                "id,sourceclaimid,billstatus,claimtype,handlestatus,claimstatus,rejectreason,billno,creator,"
                        + "entryentity.claimdimension,entryentity.claimcomtrol,"
                        + "entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity.e_receivableamt,"
                        + "entryentity,entryentity.e_actamt,entryentity.e_fee", new QFilter[]{billnoQf});

        // Collects the rejected bills that were not yet handled. They are validated again after
        // the saves.
        List<Object> relClaimbillIds = new ArrayList<>(claimbills.length);
        // Rejected bills are updated and messaged. Fee changes apply to every claim bill of the
        // notice.
        for (DynamicObject claimbill : claimbills) {
            //更新认领单数据
            if (rejestBillNos.contains(claimbill.getString("billno"))) {
                // A handled bill is voided; an unhandled one goes back to saved.
                if (StringUtils.equals(ClaimHandleStatusEnum.CLAIMED.getValue(),
                        claimbill.getString("handlestatus"))) {
                    //已处理的改为作废
                    claimbill.set("billstatus", BillStatusEnum.DEAD.getValue());
                } else {
                    // Only bills returned to saved are checked again after the saves.
                    relClaimbillIds.add(claimbill.getPkValue());
                    // 未认领的改成暂存的
                    claimbill.set("billstatus", BillStatusEnum.SAVE.getValue());
                    // Rejecting a change bill restores its source claim bill to audited and clears
                    // the flag on that bill's notice row.
                    if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(),
                            claimbill.getString("claimtype"))) {
                        // The source is found by comparing sourceclaimid with the id of each
                        // loaded claim bill of this notice.
                        for (DynamicObject sourcebill : claimbills) {
                            if (claimbill.getLong("sourceclaimid") == sourcebill
                                    .getLong("id")) {
                                sourcebill
                                        .set("billstatus", BillStatusEnum.AUDIT.getValue());
                                entryentity.forEach(dy -> {
                                    if (StringUtils.equals(dy.getString("e_claimbill"),
                                            sourcebill.getString("billno"))) {
                                        dy.set("e_billstatus", false);
                                    }
                                });
                            }
                        }
                    }
                }
                // The reason is written to every rejected bill, whatever its handle status.
                claimbill.set("rejectreason", returnDataMap.get("rejectreason"));
                // The bill's creator is messaged about the rejection, one message per rejected
                // bill.
                param.setUserIds(Collections.singleton(claimbill.getDynamicObject("creator").getLong("id")));
                // 设置认领单的pkid
                param.setPkId(claimbill.getLong("id"));
                RecClaimHelper.sendNoticeMessage(param);
            }

            // Moves each entry's fee into its actual amount. Example: e_actamt 95 and e_fee 5
            // become 100 and 0.
            if ((isaddfee && updatefeezero)) {
                claimbill.getDynamicObjectCollection("entryentity").forEach(dy -> {
                    dy.set("e_actamt", dy.getBigDecimal("e_actamt")
                            .add(dy.getBigDecimal("e_fee")));
                    dy.set("e_fee", BigDecimal.ZERO);

                });
            }
        }

        // Kept rows get sequence numbers after the current rows, and claimEntryOrder then
        // renumbers the whole collection.
        int size = entryentity.size();
        for (DynamicObject dynamicObject : dataList) {
            dynamicObject.set("seq", size++);
            entryentity.add(dynamicObject);
        }
        // The renumbering runs after the kept rows are re-added, so every row ends with a fresh
        // number.
        RecClaimBillHelper.claimEntryOrder(entryentity);//重新给序号赋值
        // Notice rows get the same fee-to-actual move as the claim bill entries.
        if ((isaddfee && updatefeezero)) {
            entryentity.forEach(dy -> {
                dy.set("e_actamt", dy.getBigDecimal("e_actamt")
                        .add(dy.getBigDecimal("e_fee")));
                dy.set("e_fee", BigDecimal.ZERO);

            });
        }
        // A nonzero pay amount marks a payment notice. The unclaimed amount is then rebuilt from
        // its unflagged payment rows.
        BigDecimal payAmount = claimcenterbill.getBigDecimal("payamount");
        if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Single stream adds the fee back to the unclaimed amount.
            Boolean singleStream = claimcenterbill.getBoolean("singlestream");
            DynamicObjectCollection claimNoticeEntry = claimcenterbill
                    .getDynamicObjectCollection("payentity");
            BigDecimal unclaimamount = BigDecimal.ZERO;
            // Only payment rows whose e_paybillstatus is false count.
            BigDecimal payableamt = claimNoticeEntry.stream()
                    .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                    .map(dy -> dy.getBigDecimal("e_payableamt")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            BigDecimal payactamt = claimNoticeEntry.stream()
                    .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                    .map(dy -> dy.getBigDecimal("e_payactamt")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

            // 未认领金额 = 付款金额 - 手续费 - 已认领实付金额
            unclaimamount = payAmount.subtract(claimcenterbill.getBigDecimal("fee"))
                    .add(payableamt).subtract(payactamt).subtract(payableamt);
            // Example: payamount 1000, fee 10 and paid 600 give 390, or 400 with single stream.
            if (singleStream) {
                //单流时加回手续费
                unclaimamount = unclaimamount.add(claimcenterbill.getBigDecimal("fee"));
            }
            // The claimed amount of a payment notice is the sum of its payable amounts.
            claimcenterbill.set("unclaimamount", unclaimamount);
            claimcenterbill.set("claimedamount", payableamt);
            // With nothing claimed, the payee data and payment type are cleared along with the
            // waiting status.
            if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
                //所有明细未认领
                claimcenterbill.set("paytype", null);
                claimcenterbill.set("payeetype", null);
                claimcenterbill.set("recpayee", null);
                claimcenterbill.set("recbasepayee", null);
                claimcenterbill.set("recbasetype", null);
                claimcenterbill.set("recviewpayer", null);
                claimstatus = ClaimStatusEnum.WAIT.getValue();
            } else if (payableamt.compareTo(BigDecimal.ZERO) > 0
                    && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) {
                //存在已认领的，且所有明细已认领，认领状态：已认领
                claimstatus = ClaimStatusEnum.CLAIMED.getValue();
            } else {
                //存在已认领的，且存在未认领，认领状态：部分认领
                claimstatus = ClaimStatusEnum.PART.getValue();
            }
            // The notice and every claim bill of this notice get the new status.
            claimcenterbill.set("claimstatus", claimstatus);
            for (DynamicObject claimbill : claimbills) {
                claimbill.set("claimstatus", claimstatus);
            }
            // Counts distinct e_paymenttype values over every remaining payment row. One type is
            // copied to the notice; several set multipaymenttype and the default type; none clears
            // the type.
            long disTypeNum = claimNoticeEntry.stream()
                    .map(o -> o.getDynamicObject("e_paymenttype")).distinct().count();
            // One distinct value is read from the first row, which holds it.
            if (disTypeNum == 1) {
                claimcenterbill.set("multipaymenttype", Boolean.FALSE);
                DynamicObject ePaymentType = claimNoticeEntry.get(0)
                        .getDynamicObject("e_paymenttype");
                claimcenterbill.set("paytype", ePaymentType);
            } else if (disTypeNum > 1) {
                claimcenterbill.set("multipaymenttype", Boolean.TRUE);
                if (paymentBillType != null && paymentBillType.length != 0) {
                    claimcenterbill.set("paytype", paymentBillType[0]);
                }
            } else if (disTypeNum == 0) {
                claimcenterbill.set("multipaymenttype", Boolean.FALSE);
                claimcenterbill.set("paytype", null);
            }
        } else {
            // For receipts, every sum skips flagged rows (e_billstatus true).
            BigDecimal oldrec = entryentity.stream()
                    .filter(dy -> !dy.getBoolean("e_billstatus"))
                    .map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            BigDecimal olddis = entryentity.stream()
                    .filter(dy -> !dy.getBoolean("e_billstatus"))
                    .map(dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            BigDecimal actAmt = entryentity.stream()
                    .filter(dy -> !dy.getBoolean("e_billstatus"))
                    .map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            BigDecimal oldfee = entryentity.stream()
                    .filter(dy -> !dy.getBoolean("e_billstatus"))
                    .map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            // The receipt amount is used for the unclaimed and total-to-claim figures.
            BigDecimal reamount = claimcenterbill.getBigDecimal("reamount");// 收款金额
            // Without the notice's own fee, its fee becomes the sum of the unflagged row fees.
            if (!isaddfee) {
                //未勾选手续费时，手续费取有效明细的合计
                claimcenterbill.set("fee", oldfee);
            }
            // Unclaimed works out to receipt + fee - row fees - actual amounts. Example: reamount
            // 1000 with isaddfee off, so fee equals row fees, and actual 600 give 400.
            BigDecimal unclaimamount = BigDecimal.ZERO;
            //得到总单的未认领的值
            unclaimamount = unclaimamount.add(reamount)
                    .add(claimcenterbill.getBigDecimal("fee"))
                    .subtract(oldfee)
                    .add(oldrec).subtract(actAmt)
                    .subtract(oldrec);
            // 应认领总额 = 收款金额 + 手续费 + 折扣金额
            reamount = reamount.add(claimcenterbill.getBigDecimal("fee"));
            // Total to claim = receipt + fee + discount. Example: 1000 + 10 + 20 = 1030, so a
            // claimed amount of 1030 or more means claimed.
            reamount = reamount.add(olddis);
            // 已认领总计=所有有效明细的应收加总
            BigDecimal claimedamount = oldrec;
            // The claimed amount is the receivable sum of the unflagged rows.
            claimcenterbill.set("claimedamount", claimedamount);
            claimcenterbill.set("unclaimamount", unclaimamount);
            // 根据驳回前的状态 -- 判断是否达到 全额认领
            if (StringUtils.equals(ClaimStatusEnum.WAIT.getValue(), oldclaimstatus) ||
                    StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), oldclaimstatus) ||
                    StringUtils.equals(ClaimStatusEnum.PART.getValue(), oldclaimstatus)) {
                // The status is recomputed only when the old status was waiting, claimed or partly
                // claimed. A confirmed, appealed or changing notice keeps its status.
                if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
                    claimstatus = ClaimStatusEnum.WAIT.getValue();
                    //所有明细未认领,则通知单的收款类型,付款人类型,付款人都要清空
                    claimcenterbill.set("recpaytype", null);
                    claimcenterbill.set("paymenttype", null);
                    claimcenterbill.set("recpayer", null);
                } else if (claimedamount.compareTo(reamount) >= 0) {
                    claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                } else {
                    claimstatus = ClaimStatusEnum.PART.getValue();
                }
            }
            // The notice and every claim bill of this notice get the status.
            claimcenterbill.set("claimstatus", claimstatus);
            for (DynamicObject claimbill : claimbills) {
                claimbill.set("claimstatus", claimstatus);
            }
            //收款类型的改变
            DynamicObjectCollection claimNoticeEntry = claimcenterbill
                    .getDynamicObjectCollection("entryentity");
            // The receiving type follows the same rule as the payment type, over every remaining
            // receipt row.
            long disTypeNum = claimNoticeEntry.stream()
                    .map(o -> o.getDynamicObject("e_receivingtype")).distinct().count();
            if (disTypeNum == 1) {
                claimcenterbill.set("multireceivingtype", Boolean.FALSE);
                DynamicObject eReceivingType = claimNoticeEntry.get(0)
                        .getDynamicObject("e_receivingtype");
                claimcenterbill.set("recpaytype", eReceivingType);
            } else if (disTypeNum > 1) {
                claimcenterbill.set("multireceivingtype", Boolean.TRUE);
                if (receivingBillType != null && receivingBillType.length != 0) {
                    claimcenterbill.set("recpaytype", receivingBillType[0]);
                }
            } else if (disTypeNum == 0) {
                claimcenterbill.set("multireceivingtype", Boolean.FALSE);
                claimcenterbill.set("recpaytype", null);
            }
        }

        // Gathers core-bill write-back data from each rejected bill that is now void.
        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        // Only voided bills are gathered; bills returned to saved are checked below instead.
        for (DynamicObject claimbill : claimbills) {
            if (rejestBillNos.contains(claimbill.getString("billno")) && BillStatusEnum.DEAD.getValue().equals(claimbill
                    .get("billstatus")))
                RecClaimHelper.getDelClaimCoreInfo(claimbill, claimCoreInfoList);//获取回写核心单据的信息
        }
        //调用其他单据的已认领金额更新接口
        RecClaimHelper.writeBackAmt(claimCoreInfoList);

        // The write-back runs before these saves, and both happen outside any transaction opened
        // in this method.
        SaveServiceHelper.save(claimbills);
        SaveServiceHelper.save(new DynamicObject[]{claimcenterbill});

        // Bills returned to saved are reloaded in full inside a new transaction. Those linked to
        // the listed core bill types get an UNSUBMIT write-back check.
        if (relClaimbillIds.size() > 0) {
            try (TXHandle tx = TX.requiresNew()) {
                // The bills are reloaded after the saves, so the check sees their saved state.
                DynamicObject[] relClaimbills = BusinessDataServiceHelper
                        .load(relClaimbillIds.toArray(),
                                EntityMetadataCache
                                        .getDataEntityType("cas_claimbill"));
                // Only bills with a matching core bill type are checked.
                for (DynamicObject relClaimbill : relClaimbills) {
                    // isNeedValidate decides per bill from its entry rows.
                    if (isNeedValidate(relClaimbill)) {
                        RecBillOverAmountHelper.getWriteBackVad(relClaimbill, WriteBackOperateEnum.UNSUBMIT, false);
                    }
                }
            }
        }
        ret.setSuccess(true);
        return ret;
    }

    /**
     * 是否需要校验
     *
     * @param info 认领单
     * @return true需要校验，false不需要校验
     */
    private static boolean isNeedValidate(DynamicObject info) {
        // Returns true as soon as any entry's core bill type is fr_glreim_paybill,
        // fr_glreim_recbill or ar_finarbill. A bill with no entries returns false.
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        // Only the first matching row matters; later rows are not read.
        for (DynamicObject entry : entrys) {
            if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype"))
                    || "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            } else if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            }
        }
        return false;
    }


    private static boolean recValidateByClaimNotice(Long id) {
        // 先根据id获取认领单的编号
        QFilter qFilter1 = new QFilter("id", "=", id);
        // Maps a claim bill id to its claim number, that number to a notice id, and the notice id
        // to recValidate. Either lookup finding nothing returns false.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno", new QFilter[]{qFilter1});
        // With no claim bill, it returns false and the change check passes.
        if (EmptyUtil.isNoEmpty(claimBills)) {
            // 再根据编号获取通知单
            QFilter qFilter = new QFilter("billno", "=", claimBills[0].getString("claimno"));
            // Only the first notice with the number is checked.
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimcenterbill", "id", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(ids)) {
                return recValidate(ids[0].getLong("id"));
            }
        }
        return false;
    }

    private static boolean recValidate(Long id) {
        // Uses the bill tracker to find cas_recbill bills made from this notice. It returns true
        // at the first row that has a nonzero settled amount or the sales-match flag.
        Map<String, HashSet<Long>> targetRecBills = BFTrackerServiceHelper.findTargetBills("cas_claimcenterbill", new Long[]{id});
        // No tracked receipt bills means nothing is settled, and it returns false.
        HashSet<Long> targetEntityRecIds = targetRecBills.get("cas_recbill");
        if (!CollectionUtils.isEmpty(targetEntityRecIds)) {
            // Receipt bills are loaded with all fields so their entry rows can be read.
            DynamicObject[] recBills = BusinessDataServiceHelper.load(targetEntityRecIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("cas_recbill"));
            // Bills with hotaccount "1" or "2" are skipped entirely.
            for (DynamicObject recBill : recBills) {
                //热启动校验
                if ("1".equals(recBill.getString("hotaccount")) || "2".equals(recBill.getString("hotaccount"))) {
                    continue;
                }
                // Each row must have zero settled amount and no match flag to pass.
                DynamicObjectCollection entryCol = recBill.getDynamicObjectCollection("entry");
                // 收款单明细已结算或已匹配销售时不允许操作
                for (DynamicObject entry : entryCol) {
                    BigDecimal SettledAmt = entry.getBigDecimal("e_settledamt");
                    Boolean matchSellTag = entry.getBoolean("e_matchselltag");
                    // 实际结算金额为0 匹配销售没有勾选
                    if ((BigDecimal.ZERO.compareTo(SettledAmt) == 0) && !matchSellTag) {
                        // compareTo treats 0.00 as zero, so a scale difference does not count as
                        // settled.
                        continue;
                    } else {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    // 按参数校验通知单能否合并
    private static Boolean getResultByParameter(InvokeResult ret, boolean parameter, boolean isNotMerge, boolean oppUnitNotSame) {
        // Sets the merge error message and returns true when the merge must stop. With the
        // parameter on, only key-field mismatches block; with it off, a different counterparty
        // also blocks. Example: same bank and currency but a different oppUnit passes only when
        // the parameter is on.
        Boolean temp = false;
        // Both branches give the same message, whichever mismatch caused it.
        if (parameter) {
            if (isNotMerge) {
                temp = true;
                ret.setErrorMsg(ResManager.loadKDString("只有相同业务类型（票据的话还要求是相同类别）、资金组织、银行账号、对方户名、币别的通知单才能合并。"
                        , "NoticeListPlugin_18", "fi-cas-formplugin"));
            }
        } else {
            // With the parameter off, either flag blocks the merge.
            if (isNotMerge || oppUnitNotSame) {
                temp = true;
                ret.setErrorMsg(ResManager.loadKDString("只有相同业务类型（票据的话还要求是相同类别）、资金组织、银行账号、对方户名、币别的通知单才能合并。"
                        , "NoticeListPlugin_18", "fi-cas-formplugin"));
            }
        }
        return temp;
    }

    /***
     * 调整前校验：是否已存在当前用户已提交或暂存的调整单
     */
    public static InvokeResult beforeAdjust(Object claimBillId) {
        // claimBillId is the claim bill that adjustment bills are created from (sourceclaimid). A
        // submitted, unhandled adjustment by the current user blocks. A saved one is returned
        // under recentDateId; otherwise the call succeeds.
        InvokeResult ret = new InvokeResult();
        // Pending adjustments are found through sourceclaimid, like change bills.
        QFilter qFilter = new QFilter("sourceclaimid", "=", claimBillId);
        QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        // Only the current user's adjustments whose handle status is not yet claimed count.
        QFilter creatorQf = new QFilter("creator", "=",
                Long.valueOf(RequestContext.get().getUserId())).and(
                new QFilter("handlestatus", "=",
                        ClaimHandleStatusEnum.NOTCLAIM.getValue()));
        QFilter claimtypeQf = new QFilter("claimtype", "=",
                ClaimTypeEnum.ADJUST.getValue());
        // Submitted adjustments are checked first and win over saved ones.
        DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                "id", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
        // The tip asks to withdraw the submitted adjustment instead of creating another.
        if (claimblls.length > 0) {
            ret.setTipsMsg(ResManager.loadKDString("存在已提交的调整单，请撤销提交后修改，无需新增新调整单"
                    , "ClaimHandleListPlugin_5", "fi-cas-formplugin"));
            return ret;
        } else {
            // Saved adjustments use the same filters with only the status switched.
            billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            DynamicObject[] claimbllsSave = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime", new QFilter[]{qFilter,
                    billstatusQf, creatorQf, claimtypeQf});
            // Any saved adjustment stops a new one. One id is returned for the caller to open.
            if (claimbllsSave.length >= 1) {
                Object recentDateId = null;// 最近新增单据id
                Date recentDate = null;// 最近新增单据日期
                for (DynamicObject claimbill : claimbllsSave) {
                    Date createtime = claimbill.getDate("createtime");
                    if (recentDate == null) {
                        recentDate = createtime;
                        recentDateId = claimbill.getPkValue();
                    }
                    // 取最新的单据
                    recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
                }
                ret.setTipsMsg(ResManager.loadKDString("存在暂存的调整单，已帮您打开，无需新增新调整单"
                        , "ClaimHandleListPlugin_6", "fi-cas-formplugin"));
                ret.put("recentDateId", recentDateId);
                return ret;
            }
        }
        ret.setSuccess(true);
        return ret;
    }


}
